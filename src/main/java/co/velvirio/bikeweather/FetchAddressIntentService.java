/*
 * Reverse-geocodes a latitude and longitude passed in the intent into a place name, and sends that
 * name to the ResultReceiver carried in the same intent. The name is built from the first Geocoder
 * match as "locality, admin area", or from whichever of the two is present. The caller's checksum
 * extra is echoed back unchanged, so the receiver can match the reply to its request. Nothing is
 * sent when coordinates are missing, when no match is found, or when geocoding throws.
 */
package co.velvirio.bikeweather;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Converts the given coordinates into a human-readable location name.
 */
public class FetchAddressIntentService extends IntentService {
    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // 999 marks a missing extra. Real coordinates never exceed 180 in magnitude, so the check
        // below treats anything above 900 as absent.
        double lat = intent.getDoubleExtra("co.velvirio.bikeweather.LOCATION_DATA_LATITUDE", 999.);
        double lon = intent.getDoubleExtra("co.velvirio.bikeweather.LOCATION_DATA_LONGITUDE", 999.);
        ResultReceiver rec = intent.getParcelableExtra("co.velvirio.bikeweather.RECEIVER");

        if (lat > 900. || lon > 900.) {
            // Invalid coordinates received.
            return;
        }

        Geocoder geocode = new Geocoder(this, Locale.getDefault());

        List<Address> addresses = null;
        try {
            // Asks for at most one match. An empty list means no address is known for this point.
            addresses = geocode.getFromLocation(lat, lon, 1);
            if (addresses.size() > 0) {
                Address a = addresses.get(0);
                String locStr = a.getLocality();
                String admin = a.getAdminArea();
                // For example, locality "Springfield" and admin area "Illinois" give "Springfield,
                // Illinois", and a null locality gives "Illinois". An empty admin area leaves the
                // locality as it is, which may be null.
                if (admin != null && admin.length() > 0) {
                    if (locStr != null && locStr.length() > 0) {
                        locStr = locStr + ", " + admin;
                    } else {
                        locStr = admin;
                    }
                }
                Log.i("FetchAddressService", "Sending geocode response to receiver " + locStr);
                Bundle bundle = new Bundle();
                bundle.putString("co.velvirio.bikeweather.RESULT_DATA_KEY", locStr);
                bundle.putString("co.velvirio.bikeweather.LOCATION_DATA_CHECKSUM", intent.getStringExtra("co.velvirio.bikeweather.LOCATION_DATA_CHECKSUM"));
                // Result code 0 is the only code this service sends.
                rec.send(0, bundle);
            }
        } catch (IOException ioe) {
            Log.e("FetchAddressService", ioe.getMessage());
        } catch (IllegalArgumentException iae) {
            // Geocoder throws this for a latitude outside ±90 or a longitude outside ±180.
            // Negative out-of-range values pass the 900 check and end up here.
            Log.e("FetchAddressService", iae.getMessage() + ". Latitude = " + lat + ", Longitude = " + lon);
        }
    }
}
