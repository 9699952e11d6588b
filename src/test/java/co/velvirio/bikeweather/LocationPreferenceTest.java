/*
 * Tests the Location preference of the settings screen. Before each test, the geocoder shadow
 * answers Seattle and the network provider is enabled. tapLocation opens a fresh SettingsActivity
 * and taps row 2. deliverFix feeds a network fix through the LocationManager shadow. The tests
 * cover four things: the permission request, storing a confirmed fix and naming it through
 * FetchAddressIntentService, cancel and a location replaced before the name returns, and parsing
 * of the stored ShortLocation string.
 */
package co.velvirio.bikeweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostGeocoder.class)
public class LocationPreferenceTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same default store the preference writes its "location" key to, so the tests
     * read results from it directly.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    SettingsActivity act;

    @Before
    public void geocoderKnowsSeattle() {
        Address seattle = new Address(Locale.US);
        seattle.setLocality("Seattle");
        seattle.setAdminArea("Washington");
        ShadowHostGeocoder.setAddresses(Collections.singletonList(seattle));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Each call launches a new activity and replaces act, so permission requests and results are
     * read from the latest one.
     */
    AlertDialog tapLocation() {
        act = SettingsActivityTest.launch();
        return SettingsActivityTest.tapRow(act, 2);
    }

    /** Delivers a network fix taken five seconds ago, as the platform does. */
    static void deliverFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Setting the time five seconds back makes the dialog show "5 seconds ago". The looper is
        // idled so listener callbacks posted to the main thread run before the caller checks the
        // dialog.
        fix.setTime(System.currentTimeMillis() - 5000);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutPermissionTheTapAsksForItAndTheGrantIsToasted() {
        AlertDialog dialog = tapLocation();
        ShadowActivity.PermissionsRequest request = shadowOf(act).getLastRequestedPermission();
        // 100 is the request code the activity uses, and the test replays it below.
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // tapRow returns the latest dialog, which must exist here but must not be showing while
        // permission is missing.
        assertFalse(dialog.isShowing());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        act.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.location_perm_granted_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aConfirmedFixIsStoredAndNamedByTheGeocoder() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AlertDialog dialog = tapLocation();
        assertTrue(dialog.isShowing());
        assertEquals("Searching…", text(dialog, R.id.new_location_coords));

        deliverFix(47.6062, -122.3321);
        // The dialog rounds to three decimals (47.6062 becomes 47.606, -122.3321 becomes
        // -122.332).
        assertEquals("47.606, -122.332", text(dialog, R.id.new_location_coords));
        assertEquals("5 seconds ago", text(dialog, R.id.new_location_time));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The stored string keeps the exact coordinates, hence a delta of 0; only the display is
        // rounded.
        LocationPreference.ShortLocation stored = LocationPreference.ShortLocation.fromString(prefs.getString("location", null));
        assertEquals(47.6062, stored.latitude, 0);
        assertEquals(-122.3321, stored.longitude, 0);
        // Until the geocoder answers, the summary shows the coordinates.
        assertEquals("47.606, -122.332", SettingsActivityTest.summary(act, "location").toString());

        // The app asks FetchAddressIntentService for the name; Android runs it.
        Intent geocode = shadowOf(app).getNextStartedService();
        assertNotNull(geocode);
        // handleIntent runs the service's work on the test thread. The idle then delivers whatever
        // it posted back to the main looper.
        Robolectric.buildIntentService(FetchAddressIntentService.class, geocode).handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Seattle, Washington", LocationPreference.ShortLocation.fromString(prefs.getString("location", null)).name);
        assertEquals("Seattle, Washington", SettingsActivityTest.summary(act, "location").toString());
    }

    @Test
    public void cancelStoresNothingAndAStaleNameIsDropped() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AlertDialog dialog = tapLocation();
        deliverFix(47.6062, -122.3321);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel leaves the key absent rather than writing an empty value.
        assertNull(prefs.getString("location", null));

        dialog = tapLocation();
        deliverFix(47.6062, -122.3321);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent geocode = shadowOf(app).getNextStartedService();
        // The location changes before the name comes back.
        String moved = "ShortLocation:\t45.5\t-122.6\t" + System.currentTimeMillis() + "\tPortland, Oregon";
        prefs.edit().putString("location", moved).commit();
        Robolectric.buildIntentService(FetchAddressIntentService.class, geocode).handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // The answer for the earlier fix must not overwrite the newer stored location.
        assertEquals(moved, prefs.getString("location", null));
    }

    @Test
    public void shortLocationStringsRoundTripAndOthersAreRejected() {
        LocationPreference.ShortLocation loc = LocationPreference.ShortLocation.fromString(
                "ShortLocation:\t47.6062\t-122.3321\t1700000000000\tSeattle, Washington");
        // getDisplayText(true) gives the name and getDisplayText(false) gives the rounded
        // coordinates.
        assertEquals("Seattle, Washington", loc.getDisplayText(true));
        assertEquals("47.606, -122.332", loc.getDisplayText(false));
        LocationPreference.ShortLocation again = LocationPreference.ShortLocation.fromString(loc.toString());
        assertEquals(loc.toString(), again.toString());
        // The epoch milliseconds survive a round trip.
        assertEquals(1700000000000L, again.whenSet.getTime());
        // A prefix other than "ShortLocation:" parses to null.
        assertNull(LocationPreference.ShortLocation.fromString("Location:\t47.6\t-122.3\t1700000000000"));
        // Even the string of a fresh, unset ShortLocation does not parse back.
        assertNull(LocationPreference.ShortLocation.fromString(new LocationPreference.ShortLocation().toString()));
    }
}
