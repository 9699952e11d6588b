/*
 * Fetches the hourly forecast for one coordinate off the main thread and hands the parsed periods
 * to a listener on the main thread; the execute arguments are ignored and the coordinates come
 * from the constructor.
 */
package co.velvirio.bikeweather;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

public class ForecastTask extends AsyncTask<Integer, Integer, NwsParser.Period2[]> {

    OnForecastListener listener;
    double latitude;
    double longitude;

    public interface OnForecastListener {
        void onForecastLoaded(NwsParser.Period2 periods[]);
    }

    public ForecastTask(OnForecastListener listener, double latitude, double longitude) {
        this.listener = listener;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    protected NwsParser.Period2 [] doInBackground(Integer... args) {
        try {
            Log.i("ConditionsTask", "Background: Fetching forecast");
            return NwsParser.newInstance().fetchPeriods(latitude, longitude);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(NwsParser.Period2 periods []) {
        listener.onForecastLoaded(periods);
    }
}
