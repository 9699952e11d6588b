/*
 * Starts ACRA crash reporting when the application's base context is attached, ahead of the rest
 * of app startup.
 */
package co.velvirio.bikeweather;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(mailTo = "crashes@app.example")
public class Appy extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // ACRA is initialised only after the superclass has attached the base context.
        ACRA.init(this);
    }
}
