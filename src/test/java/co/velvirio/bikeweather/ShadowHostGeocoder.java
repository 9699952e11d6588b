/*
 * Stands in for every Geocoder in tests that list it: each instance answers getFromLocation from
 * one static list, which tests fill through setAddresses before the app asks.
 */
package co.velvirio.bikeweather;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The geocoding service of the host: every Geocoder, the one FetchAddressIntentService makes among
 * them, answers the addresses that the host has set.
 */
@Implements(Geocoder.class)
public class ShadowHostGeocoder {
    /**
     * Static, so every Geocoder instance shares the answer.
     */
    static List<Address> addresses = new ArrayList<>();

    public static void setAddresses(List<Address> answer) {
        addresses = answer;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Out-of-range points throw, so a swapped pair such as latitude −122.3 fails the test.
        if (latitude < -90 || latitude > 90) {
            throw new IllegalArgumentException("latitude == " + latitude);
        }
        if (longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("longitude == " + longitude);
        }
        // The list is cut to maxResults (0 gives an empty list) and copied, so callers cannot
        // change the stored answer.
        return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
    }
}
