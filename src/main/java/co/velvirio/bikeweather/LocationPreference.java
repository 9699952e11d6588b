/*
 * Provides a settings dialog that captures the device's current position and stores it as a
 * tab-separated string. Opening the dialog inflates its view, shows the stored location and
 * requests one network fix. The listener stores that fix in newLocation and refreshes the dialog
 * with its coordinates and how long ago it was taken. Closing the dialog cancels any pending fix;
 * a confirmed close with a new location persists its string form and reloads it as currentSetting.
 * ShortLocation is the value type, and its toString/fromString pair defines the stored format that
 * the widget provider also parses.
 */
package co.velvirio.bikeweather;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.DialogPreference;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

class LocationPreference extends DialogPreference {
    View currentLocationLayout;
    TextView currentLocationCoords;
    TextView currentLocationName;
    TextView newLocationCoords;
    TextView newLocationTime;
    /**
     * Parsed from the persisted value; null when nothing is stored or the string does not parse.
     */
    ShortLocation currentSetting = null;
    /**
     * Latest fix from the listener or from setNewLocation; it is persisted only by a positive
     * onDialogClosed.
     */
    ShortLocation newLocation = null;
    /**
     * Receives the single network fix and redraws the dialog. updateLayout tolerates the views not
     * existing yet.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                ShortLocation shortLocation = new ShortLocation();
                shortLocation.latitude = location.getLatitude();
                shortLocation.longitude = location.getLongitude();
                // The fix's own timestamp is used, so the "ago" text measures the age of the fix,
                // not when it arrived.
                shortLocation.whenSet = new Date(location.getTime());
                newLocation = shortLocation;
                updateLayout();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogIcon(android.R.drawable.ic_menu_mylocation);
    }

    void fetchLocation() {
        requestLocation();
    }

    void requestLocation() {
        // Without fine location permission no request is made, and the dialog keeps whatever text
        // it already shows.
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.w("LP", "Fine location access not granted.");
            return;
        }

        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        Location lastLocation;

        Log.i("LP", "Fetching last known location");
        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Log.i("LP", "Last known location from network: " + lastLocation);

        int seconds = 30;
        if ((lastLocation == null) || (new DateTime().getMillis() / 1000L - lastLocation.getTime() / 1000L > seconds)) {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Log.i("LP", "Last known location from gps: " + lastLocation);
        }

        Log.i("LP", "Starting single update search with NETWORK..");
        showSearching();
        // With a null Looper the fix is delivered on the calling thread's looper. The request is
        // one-shot, and onDialogClosed removes the listener if no fix has arrived.
        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
    }

    /**
     * Sets a location from outside the dialog and saves it right away, following the same path as
     * a confirmed dialog, including removing the listener.
     */
    public void setNewLocation(ShortLocation loc) {
        this.newLocation = loc;
        onDialogClosed(true);
    }

    void showSearching() {
        // The views exist only after onCreateDialogView, so this is a no-op before then.
        if (newLocationCoords != null) {
            newLocationCoords.setText(R.string.pref_location_searching);
        }
    }

    /**
     * Redraws both the stored-location and new-location sections. Nothing happens until the dialog
     * view has been created.
     */
    void updateLayout() {
        if (currentLocationCoords != null) {
            Log.d("LP", "updateLayout currentSetting: " + currentSetting);
            if (currentSetting != null) {
                currentLocationCoords.setText(currentSetting.formatCoords());
                if (currentSetting.name != null) {
                    currentLocationName.setText(currentSetting.name);
                }
                currentLocationLayout.setVisibility(View.VISIBLE);
            } else {
                currentLocationLayout.setVisibility(View.GONE);
            }
            Log.d("LP", "updateLayout shortLoc: " + newLocation);
            // A location without whenSet has no time to report, so the new-location text is left
            // unchanged.
            if ((newLocation != null) && (newLocation.whenSet != null)) {
                newLocationCoords.setText(newLocation.formatCoords());
                DateTime now = new DateTime();
                DateTime then = new DateTime(newLocation.whenSet);
                // Years and weeks, which the formatter does not print, are counted as months and days.
                Period period = new Period(then, now, PeriodType.standard().withYearsRemoved().withWeeksRemoved());
                Log.d("LP", "Updating dialog; location whenSet: " + newLocation.whenSet + "; period: " + period);
                Context context = getContext();
                // printZeroNever drops zero fields along with their separators. For example, 0
                // months, 2 days, 0 hours, 5 minutes and 0 seconds prints only the days and
                // minutes, joined by ", " and followed by the suffix_ago string. Each appendSuffix
                // uses its first string when the value is 1 and its second string otherwise.
                PeriodFormatter formatter = new PeriodFormatterBuilder()
                        .printZeroNever()
                        .appendMonths().appendSuffix(
                                context.getString(R.string.suffix_month),
                                context.getString(R.string.suffix_months))
                        .appendSeparator(", ")
                        .appendDays().appendSuffix(
                                context.getString(R.string.suffix_day),
                                context.getString(R.string.suffix_days))
                        .appendSeparator(", ")
                        .appendHours().appendSuffix(
                                context.getString(R.string.suffix_hour),
                                context.getString(R.string.suffix_hours))
                        .appendSeparator(", ")
                        .appendMinutes().appendSuffix(
                                context.getString(R.string.suffix_minute),
                                context.getString(R.string.suffix_minutes))
                        .appendSeparator(", ")
                        .appendSeconds().appendSuffix(
                                context.getString(R.string.suffix_second),
                                context.getString(R.string.suffix_seconds))
                        .appendLiteral(context.getString(R.string.suffix_ago))
                        .toFormatter();
                newLocationTime.setText(formatter.print(period));
            }
        }
    }

    @Override
    protected View onCreateDialogView() {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.location_preference, null);

        currentLocationLayout = view.findViewById(R.id.current_location);
        currentLocationCoords = view.findViewById(R.id.current_location_coords);
        currentLocationName = view.findViewById(R.id.current_location_name);

        newLocationCoords = view.findViewById(R.id.new_location_coords);
        newLocationTime = view.findViewById(R.id.new_location_time);

        // The stored location is filled in before the search starts, so it is visible while the
        // fix is pending.
        updateLayout();

        // Each opening of the dialog starts a new one-shot location request.
        fetchLocation();

        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // A fix still pending is no longer wanted.
        ((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        // A negative close, or a close with no fix yet, leaves the stored value untouched.
        if (positiveResult && (newLocation != null)) {
            String s = newLocation.toString();
            Log.i("LP", "Persisting: " + s);
            callChangeListener(s);
            persistString(s);
            // Calling this with restore=true reads back the string just persisted, so
            // currentSetting and the layout reflect what was stored.
            onSetInitialValue(true, s);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // With restoreValue, an absent preference yields null and therefore a null currentSetting.
        // Otherwise a null default becomes the text "null", which fails the tag check and also
        // yields null.
        if (restoreValue) {
            currentSetting = ShortLocation.fromString(getPersistedString(null));
        } else {
            currentSetting = ShortLocation.fromString(String.valueOf(defaultValue));
        }
        updateLayout();
    }

    /**
     * Value type holding a position, the time it was taken and an optional place name.
     */
    public static class ShortLocation {
        public double latitude = 0d;
        public double longitude = 0d;
        public Date whenSet = null;
        public String name = "";

        /**
         * Parses "ShortLocation:\tlat\tlon\tmillis[\tname]". For example,
         * "ShortLocation:\t40.5\t-105.1\t1000\tTown" gives 40.5, -105.1, time 1000 ms and name
         * "Town". A malformed number throws NumberFormatException.
         */
        public static ShortLocation fromString(String str) {
            if (str == null) {
                return null;
            }
            // split drops trailing empty fields, so a string written with an empty name has four
            // pieces and gets the name "".
            String[] pieces = str.split("\t");
            if ((pieces.length < 4) || !"ShortLocation:".equals(pieces[0])) {
                Log.w("LP", "Bad string shortloc: " + pieces.length + " /" + Arrays.toString(pieces) + " from " + str);
                return null;
            }
            ShortLocation sl = new ShortLocation();
            sl.latitude = Double.valueOf(pieces[1]);
            sl.longitude = Double.valueOf(pieces[2]);
            sl.whenSet = new Date(Long.valueOf(pieces[3]));
            sl.name = (pieces.length > 4) ? pieces[4] : "";
            return sl;
        }

        /**
         * Three decimals per value, so 40.5 and -105.1 give "40.500, -105.100". The default locale
         * decides the decimal separator.
         */
        public String formatCoords() {
            return String.format("%5.3f, %5.3f", this.latitude, this.longitude);
        }

        /**
         * A location without a time counts as unset and shows "none". Otherwise the name is shown
         * when allowed and non-empty, and the coordinates are shown in all other cases.
         */
        public String getDisplayText(boolean allowName) {
            if (whenSet != null) {
                if (allowName && (name != null) && (name.length() > 0)) {
                    return name;
                } else {
                    return formatCoords();
                }
            }
            return "none";
        }

        @Override
        public String toString() {
            // An empty result splits into a single piece, so fromString turns it back into null.
            if (whenSet == null) {
                return "";
            }
            return "ShortLocation:\t" + latitude + "\t" + longitude + "\t" + whenSet.getTime()
                    + "\t" + name;
        }
    }
}
