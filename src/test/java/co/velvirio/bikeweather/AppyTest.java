/*
 * Checks that an exception handed to ACRA's error reporter ends up as a mail intent. The test
 * first makes sure Robolectric built the application as Appy. It then reports an
 * IllegalStateException and polls the shadow application for the next started activity. Finally it
 * checks the mailto target and that the text names the exception and its message.
 */
package co.velvirio.bikeweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// A sandbox of its own, so ACRA's static state starts with this test's application.
@Config(instrumentedPackages = "org.acra")
public class AppyTest {

    @Test
    public void crashIsMailedToTheReportAddress() throws InterruptedException {
        // The assertions below depend on whatever Appy sets up, so the test fails here first if
        // the manifest names another application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Appy);
        ACRA.getErrorReporter().handleException(new IllegalStateException("widget exploded"));

        Intent mail = null;
        // The mail may start after handleException returns, so this polls every 50 ms for at most
        // 100 tries (about five seconds) before the null check fails.
        for (int i = 0; i < 100 && mail == null; i++) {
            Thread.sleep(50);
            mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("crashes@app.example", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: widget exploded"));
    }
}
