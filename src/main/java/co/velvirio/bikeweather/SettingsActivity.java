/*
 * Hosts the app's preference screen and also serves as the configuration activity for the
 * home-screen widget. onCreate reads the widget id from the launching intent, sets a cancelled
 * result and installs SettingsFragment, which loads the preference XML and binds each summary to
 * preferenceChangeListener. When a location without a name is chosen, the listener starts
 * FetchAddressIntentService. Its reply comes back through GeocodeReceiver to the fragment, which
 * stores the name only if the saved location is still the one that was sent. The save button calls
 * updateWidget, which broadcasts a widget update and finishes with a result that depends on
 * whether a valid location is stored.
 */
package co.velvirio.bikeweather;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.List;

public class SettingsActivity extends AppCompatBaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Stays INVALID_APPWIDGET_ID when the activity is opened without a widget id extra;
     * updateWidget uses this to pick its branch.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;


    SettingsFragment settingsFragment = null;
    /**
     * Built with the activity on the main thread, so its Handler uses the main looper and
     * onReceiveResult runs where the fragment can be touched.
     */
    GeocodeReceiver geocodeReceiver = new GeocodeReceiver();

    class GeocodeReceiver extends ResultReceiver {
        public GeocodeReceiver() {
            super(new Handler());
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            Log.i("Act", "Got geocode response " + resultData);
            // Only result code 0 is handled; other codes are logged and dropped. The checksum is
            // the string sent in startReverseGeocode, passed on so the fragment can reject stale
            // replies.
            if (resultCode == 0) {
                String result = resultData.getString("co.velvirio.bikeweather.RESULT_DATA_KEY");
                String checksum = resultData.getString("co.velvirio.bikeweather.LOCATION_DATA_CHECKSUM");
                settingsFragment.addAddressToLocation(result, checksum);
            }
        }
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue;
            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                CharSequence[] entries = listPreference.getEntries();
                CharSequence[] entryValues = listPreference.getEntryValues();
                String needle = String.valueOf(value);
                List<CharSequence> entryValuesList = Arrays.asList(entryValues);
                // Values are matched as strings; a stored value missing from entryValues sets the
                // summary to null instead of showing the raw value.
                int index = entryValuesList.indexOf(needle);
                if (index >= 0) {
                    stringValue = String.valueOf(entries[index]);
                } else {
                    stringValue = null;
                    Log.w("Act", "Couldn't find list preference new value " + value + " in values " + Arrays.toString(entryValues));
                }

            } else if (preference instanceof LocationPreference) {
                // A value that fromString can't parse counts as no location: the summary shows the
                // not-set text, and the save button is disabled and relabelled.
                LocationPreference.ShortLocation shortLocation = LocationPreference.ShortLocation.fromString(String.valueOf(value));
                int buttonLabel;

                if (shortLocation != null) {
                    stringValue = shortLocation.getDisplayText(true);
                    buttonLabel = R.string.save;
                } else {
                    stringValue = getString(R.string.pref_location_not_set);
                    buttonLabel = R.string.pref_location_not_set;
                }
                Log.d("Act", "Location pref changed: " + shortLocation + "; value: " + value + "; label: " + stringValue);
                if (shortLocation != null) {
                    // Only a location with a null or empty name starts a reverse-geocode lookup.
                    if (shortLocation.name == null || shortLocation.name.length() == 0) {
                        startReverseGeocode(shortLocation);
                    }
                }

                // The button may be absent from the current layout, so a null lookup is skipped.
                Button btn = findViewById(R.id.preference_save_btn);
                if (btn != null) {
                    btn.setEnabled(shortLocation != null);
                    btn.setText(getString(buttonLabel));
                }
            } else if (preference.getKey() == "show_on_lockscreen") {
                stringValue = (boolean) value ? "Enabled" : "Disabled";
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                stringValue = String.valueOf(value);
            }

            Log.d("Act", "Preference changed: " + preference.getKey() + "; value: " + stringValue);
            preference.setSummary(stringValue);
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #preferenceChangeListener
     */
    void bindPreference(Preference preference, boolean runOnce) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(preferenceChangeListener);

        // Reads the stored value as a string, defaulting to "" when unset, so the summary is
        // filled before the user changes anything.
        if (runOnce) {
            // Trigger the listener immediately with the preference's
            // current value.
            preferenceChangeListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }
    }

    /**
     * A location is valid when the stored "location" string parses; an unset preference is read as
     * "" and judged by fromString.
     */
    boolean isLocationValid() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        LocationPreference.ShortLocation loc = LocationPreference.ShortLocation.fromString(prefs.getString("location", ""));
        return loc != null;
    }

    public void startReverseGeocode(LocationPreference.ShortLocation loc) {
        Log.i("Act", "Starting reverse geocode for " + loc);
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra("co.velvirio.bikeweather.RECEIVER", geocodeReceiver);
        // loc.toString() travels with the request as a checksum and comes back in the result, so
        // addAddressToLocation can check that the reply still belongs to the stored location.
        intent.putExtra("co.velvirio.bikeweather.LOCATION_DATA_CHECKSUM", loc.toString());
        intent.putExtra("co.velvirio.bikeweather.LOCATION_DATA_LATITUDE", loc.latitude);
        intent.putExtra("co.velvirio.bikeweather.LOCATION_DATA_LONGITUDE", loc.longitude);
        startService(intent);
    }

    /**
     * Broadcasts ACTION_APPWIDGET_UPDATE with the ids of every placed widget of this provider, so
     * all of them refresh, not only the one being configured.
     */
    void sendWidgetUpdate() {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        Intent updateIntent = new Intent(this, MyWidgetProvider.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(this, MyWidgetProvider.class));
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(updateIntent);
    }

    /**
     * When launched for a widget, it resets that widget to the bare widget layout, broadcasts the
     * update, and returns the widget id with RESULT_OK only if a location is stored; otherwise the
     * result is RESULT_CANCELED. Without a widget id it still broadcasts and finishes under the
     * same result rule. The return value tells which case ran.
     */
    boolean updateWidget() {

        boolean hasLocation = isLocationValid();
        Log.i("Act", "updateWidget: settings valid: " + hasLocation + "; widgetId: " + widgetId);

        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {

            AppWidgetManager wm = AppWidgetManager.getInstance(this);
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget);
            wm.updateAppWidget(widgetId, views);

            sendWidgetUpdate();

            Intent result = new Intent();
            result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(hasLocation ? RESULT_OK : RESULT_CANCELED, result);
            finish();
            return true;
        } else {
            sendWidgetUpdate();
            setResult(hasLocation ? RESULT_OK : RESULT_CANCELED, new Intent());
            finish();
            return false;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting RESULT_CANCELED first means that backing out before saving leaves the widget
        // host with a cancelled configuration.
        setResult(RESULT_CANCELED);

        // Find the widget id
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                widgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
            }
        }
        Log.d("Act", "onCreate; Widget id: " + widgetId);

        // false makes the XML defaults apply only once, so they never overwrite values the user
        // has already set.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);


        settingsFragment = new SettingsFragment();
        // The fragment is kept in settingsFragment because the geocode receiver and the permission
        // callback call into it.
        getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // 100 is the request code used by hasLocationPermission; results are paired by index
        // across the permissions and grantResults arrays.
        if (requestCode == 100) {
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // The toast is shown only while no valid location is stored.
                    if (!isLocationValid()) {
                        settingsFragment.showPermissionGrantedToast();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    public void preferencesSaveButtonClicked(View view) {
        updateWidget();
    }

    @Override
    public boolean hasHeaders() {
        return false;
    }

    @Override
    public boolean onIsMultiPane() {
        return false;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SettingsFragment extends PreferenceFragment {
        /**
         * More than a check: when the permission is missing it also starts the request with code
         * 100 and returns false, and the answer arrives in the activity's
         * onRequestPermissionsResult.
         */
        boolean hasLocationPermission() {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                return false;
            }
            return true;
        }

        public void addAddressToLocation(String name, String checksum) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            LocationPreference.ShortLocation loc = LocationPreference.ShortLocation.fromString(prefs.getString("location", ""));
            // Comparing toString with the checksum ignores replies for a location that has since
            // been replaced or cleared; on a match the name is added and stored through
            // setNewLocation.
            if (loc != null && loc.toString().equals(checksum)) {
                Log.i("Act", "Adding address " + name + " to location " + loc);
                loc.name = name;
                LocationPreference pref = (LocationPreference) findPreference("location");
                pref.setNewLocation(loc);
            } else {
                Log.w("Act", "Checksum doesn't match: " + checksum + " vs " + (loc != null ? loc.toString() : loc));
            }
        }

        public void showPermissionGrantedToast() {
            Toast.makeText(getContext(), R.string.location_perm_granted_toast, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            setHasOptionsMenu(false);

            SettingsActivity act = ((SettingsActivity) getActivity());
            final LocationPreference locationPref = (LocationPreference) findPreference("location");

            // runOnce is true for each preference, so every summary is filled from stored values
            // as soon as the screen opens.
            act.bindPreference(findPreference("morning_hour"), true);
            act.bindPreference(findPreference("evening_hour"), true);
            act.bindPreference(locationPref, true);
            act.bindPreference(findPreference("temp_unit"), true);
            act.bindPreference(findPreference("speed_unit"), true);

            // Dismiss the location selection popup until we obtain permission to use location APIs
            locationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Returning false lets the preference open its dialog as usual; otherwise any
                    // dialog already showing is cancelled, and true marks the click as handled.
                    if (hasLocationPermission()) {
                        return false;
                    }
                    Dialog dlg = locationPref.getDialog();
                    if (dlg != null) {
                        dlg.cancel();
                    }
                    return true;
                }
            });
        }
    }

}
