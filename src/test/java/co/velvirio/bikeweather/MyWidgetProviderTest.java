/*
 * Tests MyWidgetProvider against a local forecast server that serves one repeating row. The server
 * starts once for the class and stops after all tests. Before each test, AsyncTask work is routed
 * to a paused executor, and the widget host shadow is taken, so each test decides when the fetch
 * runs and can count it. A widget is placed through the host and configured, Save is tapped, and
 * then background work runs and the main looper idles. The hosted view is then checked column by
 * column. id and text look widget views up by name and are shared with HomeScreen.
 */
package co.velvirio.bikeweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import nws.NwsServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostAppWidgetManager.class)
// The JDK's TLS, which the in-process stand-in serves with, fails to start beside Robolectric's Conscrypt.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MyWidgetProviderTest {
    /**
     * Static so one server serves every test in the class.
     */
    static NwsServer nws;
    Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds submitted tasks until runAll, which runs them and returns how many ran.
     */
    PausedExecutorService background = new PausedExecutorService();
    ShadowAppWidgetManager host;
    int widgetId;

    @BeforeClass
    public static void startNws() throws Exception {
        // Every hour: 50 F (10 C), wind 10 to 15 mph from the south-west, rain.
        Path table = Files.createTempFile("forecast", ".csv");
        // The header line is skipped by NwsServer, and this single row repeats for all 48 hours.
        // 50 F is (50 − 32) × 5 / 9 = 10 C.
        Files.writeString(table, "temperature,temperatureUnit,windSpeed,windDirection,icon\n50,F,10 to 15 mph,SW,rain\n");
        nws = new NwsServer(table).start();
    }

    @AfterClass
    public static void stopNws() {
        nws.stop();
    }

    @Before
    public void runForecastTasksOnDemand() {
        // With AsyncTask work held here, runAll returning 0 proves nothing was fetched.
        ShadowPausedAsyncTask.overrideExecutor(background);
        host = Shadow.extract(AppWidgetManager.getInstance(context));
    }

    /** Places a widget as a launcher does, then runs its configure activity and taps Save. */
    Activity placeAndConfigure() {
        // Registers a widget for the provider and inflates its layout, as a launcher would.
        widgetId = host.createWidget(MyWidgetProvider.class, R.layout.widget);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(context, SettingsActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, configure).setup();
        controller.get().findViewById(R.id.preference_save_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    void storeSeattleAndCelsius() {
        LocationPreference.ShortLocation seattle = new LocationPreference.ShortLocation();
        seattle.latitude = 47.6062;
        seattle.longitude = -122.3321;
        seattle.whenSet = new java.util.Date();
        seattle.name = "Seattle, Washington";
        // Written before the activity opens, so Save finds a location and Celsius.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("location", seattle.toString()).putString("temp_unit", "C").commit();
    }

    @Test
    public void configuredWidgetShowsTheForecastAtTheChosenHours() {
        storeSeattleAndCelsius();
        Activity configure = placeAndConfigure();
        assertTrue(configure.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        // Save must have started at least one background task. The idle then applies its result on
        // the main thread.
        assertTrue(background.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();

        // The stand-in's periods start at the next whole hour; the columns are its 8am, 12pm and 5pm.
        View widget = host.getViewFor(widgetId);
        // Starting at the current whole hour and adding one before each check makes the first hour
        // tried the server's first period.
        DateTime hour = new DateTime().hourOfDay().roundFloorCopy();
        int lastHour = -1;
        for (int col = 1; col <= 5; ) {
            hour = hour.plusHours(1);
            int h = hour.getHourOfDay();
            if (h != 8 && h != 12 && h != 17) {
                continue;
            }
            TextView day = widget.findViewById(id("label_day_" + col));
            // A day label shows only when the hour wraps below the previous column's. Run at
            // 14:20, the columns are 5pm (no day), then 8am next day (day shown), 12pm, 5pm, then
            // 8am (day shown).
            assertEquals(lastHour > h ? View.VISIBLE : View.GONE, day.getVisibility());
            if (lastHour > h) {
                assertEquals(hour.dayOfWeek().getAsShortText(Locale.ENGLISH), day.getText().toString());
            }
            assertEquals(h == 8 ? "8am" : h == 12 ? "12pm" : "5pm", text(widget, "label_time_" + col));
            assertEquals("10°C", text(widget, "label_temp_" + col));
            assertNotNull(((ImageView) widget.findViewById(id("icon_wind_" + col))).getDrawable());
            assertNotNull(((ImageView) widget.findViewById(id("icon_weather_" + col))).getDrawable());
            lastHour = h;
            col++;
        }

        // Tapping the widget opens the settings.
        widget.findViewById(R.id.grid).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    // A device that writes decimal commas asks for the same point.
    @Config(qualifiers = "+de-rDE")
    public void saveFromTheSettingsUpdatesThePlacedWidget() {
        // The widget is placed but never configured; only the settings opened from the launcher
        // save.
        widgetId = host.createWidget(MyWidgetProvider.class, R.layout.widget);
        storeSeattleAndCelsius();
        SettingsActivity settings = SettingsActivityTest.launch();
        settings.findViewById(R.id.preference_save_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());
        assertTrue(background.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10°C", text(host.getViewFor(widgetId), "label_temp_1"));
    }

    @Test
    public void withoutALocationConfigurationIsCanceledAndNothingIsFetched() {
        Activity configure = placeAndConfigure();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
        // Without a location, Save cancels and submits no fetch, and the first time label stays
        // empty.
        assertEquals(0, background.runAll());
        assertEquals("", text(host.getViewFor(widgetId), "label_time_1"));
    }

    /** The id of a widget view that MyWidgetProvider looks up by name. */
    static int id(String name) {
        Context context = RuntimeEnvironment.getApplication();
        // getIdentifier returns 0 for a name the resources do not define.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    static String text(View widget, String name) {
        return ((TextView) widget.findViewById(id(name))).getText().toString();
    }
}
