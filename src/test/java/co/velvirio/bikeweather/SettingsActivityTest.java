/*
 * Tests the settings screen opened from the launcher. launch, tapRow and summary are shared
 * helpers that the location and widget tests also use. The tests check the default summaries, that
 * a summary and the stored value follow a choice made in a list dialog, and that a stored value
 * outside the list leaves no summary.
 */
package co.velvirio.bikeweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    static SettingsActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Every caller of launch thereby also checks that the manifest's launcher entry is
        // SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, launcher).setup().get();
    }

    /** Taps row `row` of the settings list and returns the dialog it opens. */
    static AlertDialog tapRow(SettingsActivity act, int row) {
        // getChildAt counts only the list's visible children, so the row must be on screen.
        ListView list = act.settingsFragment.getView().findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        // This returns the latest dialog, which can be one from an earlier tap when the row opens
        // none.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static CharSequence summary(SettingsActivity act, String key) {
        return act.settingsFragment.findPreference(key).getSummary();
    }

    @Test
    public void launcherOpensSettingsWithSummariesThatFollowChanges() {
        SettingsActivity act = launch();
        assertNotNull(act.findViewById(androidx.appcompat.R.id.action_bar));
        // These are the defaults shown when nothing is stored.
        assertEquals("8 am", summary(act, "morning_hour").toString());
        assertEquals("5 pm", summary(act, "evening_hour").toString());
        assertEquals("Location not set", summary(act, "location").toString());
        assertEquals("Fahrenheit (°F)", summary(act, "temp_unit").toString());
        assertEquals("Miles per hour", summary(act, "speed_unit").toString());
        assertNotNull(act.findViewById(R.id.preference_save_btn));

        // The user taps "Temperature unit" and picks Celsius.
        AlertDialog dialog = tapRow(act, 3);
        // Item 1 of the temperature list is Celsius, stored as "C".
        shadowOf(dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Celsius (°C)", summary(act, "temp_unit").toString());
        assertEquals("C", PreferenceManager.getDefaultSharedPreferences(act).getString("temp_unit", null));
    }

    @Test
    public void storedValueOutsideTheListClearsTheSummary() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("speed_unit", "furlongs").commit();
        SettingsActivity act = launch();
        // "furlongs" matches no entry, so the summary is null rather than text.
        assertNull(summary(act, "speed_unit"));
    }
}
