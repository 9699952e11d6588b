/*
 * Plays the whole widget story end to end and prints what a user would see, rather than asserting.
 * The run method reads the point and place from system properties and gives the geocoder shadow
 * one matching address. It enables the network location provider and starts NwsServer on the
 * checked-in forecast table. It then hands over to play. Play places the widget through the
 * manifest's own receiver and configure activity, grants location, confirms a fix and runs the
 * geocoding service. It taps Save and waits for the background fetch to fill the widget before
 * printing its five columns. printSettings, printDialog and image only format views for that
 * output.
 */
package co.velvirio.bikeweather;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Locale;

import nws.NwsServer;

/**
 * The start: plays a phone's home screen and its user, from placing the widget to its forecast.
 * Run by the README's start command only:
 * mvn -q test -Dtest=HomeScreen -Dlat=47.6062 -Dlon=-122.3321 -Dplace=Seattle,Washington
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowHostAppWidgetManager.class, ShadowHostGeocoder.class})
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HomeScreen {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // Each property falls back to the Seattle defaults when it is not given on the command
        // line.
        double lat = Double.parseDouble(System.getProperty("lat", "47.6062"));
        double lon = Double.parseDouble(System.getProperty("lon", "-122.3321"));
        // The limit of 2 splits only at the first comma: "Seattle,Washington" gives "Seattle" and
        // "Washington", and "A,B,C" gives "A" and "B,C".
        String[] place = System.getProperty("place", "Seattle,Washington").split(",", 2);
        Address address = new Address(Locale.getDefault());
        address.setLocality(place[0].trim());
        // With no comma in the place, the admin area stays null.
        address.setAdminArea(place.length > 1 ? place[1].trim() : null);
        // Every Geocoder under this test now answers with this one address, whatever point it is
        // asked about.
        ShadowHostGeocoder.setAddresses(Collections.singletonList(address));
        // The fix delivered later comes from the network provider, so that provider is enabled
        // before anything listens for it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The server must be running before play, because Save starts a fetch against it.
        NwsServer nws = new NwsServer(Path.of("stubs/nws/forecast.csv")).start();
        try {
            play(lat, lon);
        } finally {
            // Stopping in finally frees port 443 even when play throws.
            nws.stop();
        }
    }

    void play(double lat, double lon) throws Exception {
        // The home screen places the widget and opens its configure activity, as the manifest names them.
        ShadowAppWidgetManager host = Shadow.extract(AppWidgetManager.getInstance(app));
        // The provider is looked up the way the launcher would: the first receiver in this package
        // that takes ACTION_APPWIDGET_UPDATE. get(0) throws if the manifest declares none.
        Class<?> provider = Class.forName(app.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()), 0)
                .get(0).activityInfo.name);
        int widgetId = host.createWidget(provider.asSubclass(android.appwidget.AppWidgetProvider.class), R.layout.widget);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(app.getPackageName());
        // The configure activity is likewise the first activity in the package answering
        // ACTION_APPWIDGET_CONFIGURE, and it is given the new widget id.
        configure.setClassName(app, app.getPackageManager().queryIntentActivities(configure, 0).get(0).activityInfo.name)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        SettingsActivity act = Robolectric.buildActivity(SettingsActivity.class, configure).setup().get();
        System.out.println("== Widget #" + widgetId + " placed; settings screen");
        printSettings(act);

        System.out.println("== Tap Location");
        // Row 2 is the Location preference; without the permission the tap only asks for it.
        SettingsActivityTest.tapRow(act, 2);
        ShadowActivity.PermissionsRequest request = shadowOf(act).getLastRequestedPermission();
        System.out.println("Permission asked: " + String.join(", ", request.requestedPermissions) + " -> Allow");
        // The shadow only records the request, so the test grants the permission and then calls
        // back itself with the recorded code and permissions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        act.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        System.out.println("== Tap Location again");
        // With the permission held, the same row now opens the location dialog.
        AlertDialog dialog = SettingsActivityTest.tapRow(act, 2);
        printDialog(dialog);
        LocationPreferenceTest.deliverFix(lat, lon);
        System.out.println("-- network fix at " + lat + ", " + lon);
        // Printed again so the output shows the dialog before and after the fix arrives.
        printDialog(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // OK may start FetchAddressIntentService; Robolectric only records the start, so the
        // service is run by hand here. When no service was started, this step is skipped.
        Intent geocode = shadowOf(app).getNextStartedService();
        if (geocode != null) {
            Robolectric.buildIntentService(FetchAddressIntentService.class, geocode).handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== After OK and the geocoder's answer");
        printSettings(act);

        System.out.println("== Tap Save");
        act.findViewById(R.id.preference_save_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int result = shadowOf(act).getResultCode();
        Intent data = shadowOf(act).getResultIntent();
        // If the result carries no widget id extra, -1 is printed.
        System.out.println("Result: " + (result == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
                + ", widget id " + data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        View widget = host.getViewFor(widgetId);
        // The fetch runs in the background over HTTPS. This waits up to 200 × 50 ms (ten seconds)
        // for the first time label to fill, idling the main looper each round so posted view
        // updates land.
        for (int i = 0; i < 200 && MyWidgetProviderTest.text(widget, "label_time_1").isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== Widget");
        for (int col = 1; col <= 5; col++) {
            View day = widget.findViewById(MyWidgetProviderTest.id("label_day_" + col));
            // A day label is printed only while it is visible, and is blank otherwise.
            System.out.printf("%d | %-3s | %-4s | %-6s | wind image %s | weather image %s%n", col,
                    day.getVisibility() == View.VISIBLE ? MyWidgetProviderTest.text(widget, "label_day_" + col) : "",
                    MyWidgetProviderTest.text(widget, "label_time_" + col),
                    MyWidgetProviderTest.text(widget, "label_temp_" + col),
                    image(widget, "icon_wind_" + col), image(widget, "icon_weather_" + col));
        }
    }

    void printSettings(SettingsActivity act) {
        PreferenceScreen screen = act.settingsFragment.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            // Rows without a title are skipped.
            if (p.getTitle() != null) {
                System.out.println(p.getTitle() + ": " + p.getSummary());
            }
        }
        Button save = act.findViewById(R.id.preference_save_btn);
        System.out.println("[" + save.getText() + "]" + (save.isEnabled() ? "" : " (disabled)"));
    }

    void printDialog(AlertDialog dialog) {
        for (int id : new int[]{R.id.current_location_coords, R.id.current_location_name,
                R.id.new_location_coords, R.id.new_location_time}) {
            TextView line = dialog.findViewById(id);
            // Only lines that are shown and non-empty are printed, so the output changes once the
            // fix fills the new-location lines.
            if (line.isShown() && line.getText().length() > 0) {
                System.out.println("Dialog: " + line.getText());
            }
        }
    }

    String image(View widget, String name) {
        // Reports only whether the provider set a drawable, not which one.
        return ((ImageView) widget.findViewById(MyWidgetProviderTest.id(name))).getDrawable() != null ? "set" : "none";
    }
}
