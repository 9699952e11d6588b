/*
 * Downloads the hourly forecast for a latitude/longitude from the api.weather.gov points endpoint
 * and turns its JSON into an array of Period2 values. fetchPeriods builds the URL, opens the
 * connection and logs any error body, then streams the response into parsePeriods. parsePeriods
 * walks to properties.periods and calls parsePeriod once per array element. parsePeriod normalises
 * each period to a future hour and weekday, Fahrenheit, miles per hour, compass degrees and a
 * short icon name, and drops periods that have already started. Period2.loadIcon later resolves
 * that icon name to a bundled JPEG asset.
 */
package co.velvirio.bikeweather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.JsonReader;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

public class NwsParser {

    public static NwsParser newInstance() {
        return new NwsParser();
    }

    /**
     * One forecast hour, filled by parsePeriod: hour and dayOfWeek stay -1 unless the start time
     * lies in the future, temperature is Fahrenheit, windSpeed is mph, and windDegrees counts
     * clockwise from north at 0, all held as whole numbers.
     */
    public static class Period2 {
        int hour = -1;
        int dayOfWeek = -1;
        float temperature;
        float windSpeed, windDegrees;
        String iconName;

        /**
         * Builds the asset path from iconName, e.g. "nra" becomes icons/nws/zip0/nra.jpg; a
         * missing asset is logged and null is returned, so callers must allow for no bitmap.
         */
        public Bitmap loadIcon(Context context) {
            String filename = "icons/nws/zip0/" + iconName + ".jpg";
            try (InputStream in = context.getAssets().open(filename)) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                Log.w("Conditions", "Icon file for hour " + hour + " not found: " + filename);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public String toString() {
            return String.format("dow %d.%dh: %.1fF %.1f@%.1fdeg %s", dayOfWeek, hour, temperature, windSpeed, windDegrees, iconName);
        }
    }

    public Period2 [] fetchPeriods(double latitude, double longitude) throws IOException {
        // Coordinates are formatted with Locale.US so the decimal separator is a dot; %f gives six
        // decimals, e.g. 47.6,-122.3 becomes points/47.600000,-122.300000/forecast/hourly.
        Uri builtUri = new Uri.Builder()
                .scheme("https")
                .authority("api.weather.gov")
                .appendEncodedPath("points")
                .appendEncodedPath(String.format(Locale.US, "%f,%f", latitude, longitude))
                .appendEncodedPath("forecast")
                .appendEncodedPath("hourly")
                .build();

        try {
            String url = builtUri.toString();
            URL realUrl = new URL(url);
            Log.d("NwsParser", "Getting " + url);
            HttpURLConnection con = (HttpURLConnection) realUrl.openConnection();
            // The service is sent an explicit User-Agent and asked for JSON.
            con.setRequestProperty("User-agent", "BikeWeather android widget");
            con.setRequestProperty("Accept", "application/json");
            Log.d("NwsParser", "Response: " + con.getResponseCode() + ", " + con.getResponseMessage());
            // For error statuses the headers and error body are only logged; execution still falls
            // through to getInputStream, which throws an IOException for such a status, and that
            // exception propagates to the caller.
            if (con.getResponseCode() >= 400) {
                Map<String, List<String>> headers = con.getHeaderFields();
                Log.w("NwsParser", "Response headers: " + headers);
                InputStream err = con.getErrorStream();
                if (err != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(err));
                    String line;
                    do {
                        line = br.readLine();
                        Log.w("NwsParser", "ERR: " + line);
                    } while (line != null);
                }
            }
            return parsePeriods(new BufferedReader(new InputStreamReader(con.getInputStream())));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Streaming walk: every top-level key except "properties" and every key inside it except
     * "periods" is skipped whole, so unknown fields don't disturb parsing. Periods for which
     * parsePeriod returns null are left out, so the result can be shorter than the JSON array, or
     * empty.
     */
    Period2 [] parsePeriods(Reader r) throws IOException {
        List<Period2> periods = new ArrayList<Period2>();
        Log.d("NwsParser", "Beginning parse");
        JsonReader json = new JsonReader(r);
        json.beginObject();
        while (json.hasNext()) {
            String key = json.nextName();
            if (!key.equals("properties")) {
                json.skipValue();
                continue;
            }
            json.beginObject();
            while (json.hasNext()) {
                key = json.nextName();
                if (key.equals("periods")) {
                    json.beginArray();
                    while (json.hasNext()) {
                        Period2 p = parsePeriod(json);
                        if (p != null) {
                            periods.add(p);
                        }
                    }
                    json.endArray();
                } else {
                    json.skipValue();
                }
            }
            json.endObject();
        }
        json.endObject();
        json.close();

        return periods.toArray(new Period2[0]);
    }

    /**
     * Reads one period object field by field in whatever order the keys arrive; temperature and
     * its unit are held in locals and combined only after the object ends, since the unit may come
     * after the value.
     */
    Period2 parsePeriod(JsonReader json) throws IOException {
        Period2 out = new Period2();
        // -999 marks a missing temperature; it passes through unconverted unless the unit is C or
        // K.
        int myTemp = -999;
        String tempUnit = "";
        // Dividing by these factors converts to mph: 1 kph is 1/1.60934 mph, 1 knot is 1/0.86898
        // mph and 1 m/s is 1/0.44704 mph.
        double kph = 1.60934;
        double mps = 0.44704;
        double knots = 0.86898;

        json.beginObject();
        while (json.hasNext()) {
            String key = json.nextName();
            switch (key) {
                case "startTime":
                    DateTime time = new DateTime(json.nextString());
                    // Only future start times fill hour and dayOfWeek; a period already under way
                    // keeps dayOfWeek at -1 and is discarded once the object is read. Joda
                    // weekdays run from 1 (Monday) to 7.
                    if (time.isAfterNow()) {
                        out.hour = time.getHourOfDay();
                        out.dayOfWeek = time.getDayOfWeek();
                    }
                    break;
                case "windSpeed":
                    String wind = json.nextString();
                    // The last two tokens give the value and the unit, so a range like "5 to 10
                    // mph" uses the upper bound 10, and "20 kph" gives (int)(20/1.60934) = 12. A
                    // non-numeric value token throws NumberFormatException out of the parse, and
                    // an unknown unit leaves windSpeed at 0.
                    String [] splits = wind.split(" ");
                    if (splits.length >= 2) {
                        int value = Integer.parseInt(splits[splits.length - 2]);
                        String unit = splits[splits.length - 1].toLowerCase();
                        switch (unit) {
                            case "mph":
                                out.windSpeed = value;
                                break;
                            case "knots":
                            case "kt":
                            case "kts":
                                out.windSpeed = (int) (value / knots);
                                break;
                            case "kph":
                                out.windSpeed = (int) (value / kph);
                                break;
                            case "mps":
                            case "m/s":
                                out.windSpeed = (int) (value / mps);
                                break;
                        }
                    }
                    break;
                case "temperature":
                    myTemp = json.nextInt();
                    break;
                case "temperatureUnit":
                    tempUnit = json.nextString();
                    break;
                case "windDirection":
                    String windDir = json.nextString();
                    // Three-letter points sit at 22.5-degree steps rounded to whole degrees, e.g.
                    // NNE at 22.5 becomes 23 and WSW at 247.5 becomes 248; unknown directions are
                    // logged and leave windDegrees at 0.
                    switch (windDir.toUpperCase()) {
                        case "N":
                            out.windDegrees = 0;
                            break;
                        case "S":
                            out.windDegrees = 180;
                            break;
                        case "E":
                            out.windDegrees = 90;
                            break;
                        case "W":
                            out.windDegrees = 270;
                            break;
                        case "NE":
                            out.windDegrees = 45;
                            break;
                        case "NW":
                            out.windDegrees = 270 + 45;
                            break;
                        case "SE":
                            out.windDegrees = 90 + 45;
                            break;
                        case "SW":
                            out.windDegrees = 180 + 45;
                            break;
                        case "NNE":
                            out.windDegrees = 23;
                            break;
                        case "NNW":
                            out.windDegrees = 338;
                            break;
                        case "SSE":
                            out.windDegrees = 158;
                            break;
                        case "SSW":
                            out.windDegrees = 203;
                            break;
                        case "ENE":
                            out.windDegrees = 68;
                            break;
                        case "ESE":
                            out.windDegrees = 113;
                            break;
                        case "WNW":
                            out.windDegrees = 293;
                            break;
                        case "WSW":
                            out.windDegrees = 248;
                            break;
                        default:
                            Log.e("NwsParser", "Unknown wind direction: " + windDir);
                    }
                    break;
                case "icon":
                    String iconPath = json.nextString();
                    // In format https://api.weather.gov/icons/land/day/fog?size=medium
                    int q = iconPath.indexOf("?");
                    if (q >= 0) {
                        iconPath = iconPath.substring(0, q);
                    }
                    // Worked example: .../icons/land/night/rain,40?size=medium loses its query
                    // string, the second-to-last segment gives "night", and the last gives
                    // "rain,40". That becomes "rain", is renamed "ra", and gets the night prefix
                    // to end as "nra".
                    String [] iconBits = iconPath.split("/");
                    String daynight = iconBits[iconBits.length - 2];
                    // A probability after a comma, as in rain,40, is dropped.
                    String iconName = iconBits[iconBits.length - 1].split(",")[0];
                    // iconName may have a suffix like fg_hi -- truncate at _
                    int underscore = iconName.indexOf("_");
                    // The check is > 0, so a name that starts with "_" is kept whole.
                    if (underscore > 0) {
                        iconName = iconName.substring(0, underscore);
                    }
                    // Only these names are renamed; any other name passes through unchanged and
                    // must already match an asset filename for loadIcon to find it.
                    switch (iconName) {
                        case "fog":
                            iconName = "fg";
                            break;
                        case "hail":
                        case "ice":
                            iconName = "ip";
                            break;
                        case "rain":
                            iconName = "ra";
                            break;
                        case "snow":
                            iconName = "sn";
                            break;
                        case "fumes":
                            iconName = "fu";
                            break;
                    }
                    if ("night".equals(daynight)) {
                        iconName = "n" + iconName;
                    }
                    out.iconName = iconName;
                    break;
                default:
                    json.skipValue();
                    break;
            }
        }
        json.endObject();

        // Drops periods whose start time was past or absent.
        if (out.dayOfWeek < 1) {
            return null;
        }

        // The unit is matched case-insensitively, e.g. 20 C gives (int)(9*20/5 + 32) = 68 F; any
        // other unit, including "F" or none, is taken as Fahrenheit.
        switch (tempUnit.toLowerCase()) {
            case "c":
                out.temperature = (int) (9.0 * myTemp / 5.0 + 32.0);
                break;
            case "k":
                out.temperature = (int) (9.0 * myTemp / 5.0 - 459.67);
                break;
            default:
                out.temperature = myTemp;
                break;
        }

        return out;
    }
}
