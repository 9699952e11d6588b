/*
 * Tests NwsParser.parsePeriods on hand-built hourly forecasts. period writes one JSON period whose
 * start time is offset in hours from a fixed now, and parse wraps periods in a Feature document.
 * The first test checks that past periods are dropped and units converted to Fahrenheit and mph.
 * The second checks the wind degrees for each of the 16 compass points and the asset name chosen
 * for each icon path.
 */
package co.velvirio.bikeweather;

import static org.junit.Assert.assertEquals;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class NwsParserTest {
    /**
     * Fixed once so the times written into periods and the expected hour and weekday agree.
     */
    final DateTime now = new DateTime();

    String period(int hoursFromNow, int temp, String unit, String wind, String direction, String icon) {
        // DateTime's toString gives an ISO date-time with offset.
        return "{\"startTime\":\"" + now.plusHours(hoursFromNow) + "\",\"isDaytime\":true,\"temperature\":" + temp
                + ",\"temperatureUnit\":\"" + unit + "\",\"windSpeed\":\"" + wind + "\",\"windDirection\":\""
                + direction + "\",\"icon\":\"https://api.weather.gov/icons/land/" + icon + "?size=small\"}";
    }

    NwsParser.Period2[] parse(String... periods) throws IOException {
        String json = "{\"type\":\"Feature\",\"properties\":{\"units\":\"us\",\"periods\":["
                + String.join(",", periods) + "]}}";
        return NwsParser.newInstance().parsePeriods(new StringReader(json));
    }

    @Test
    public void pastPeriodsAreDroppedAndUnitsBecomeFahrenheitAndMph() throws IOException {
        NwsParser.Period2[] p = parse(
                period(-1, 40, "F", "5 mph", "N", "day/skc"),
                period(1, 50, "F", "10 mph", "N", "day/skc"),
                period(2, 20, "C", "10 to 15 mph", "N", "day/skc"),
                period(3, 293, "K", "10 kt", "N", "day/skc"),
                period(4, -1, "C", "10 kts", "N", "day/skc"),
                period(5, 50, "F", "10 knots", "N", "day/skc"),
                period(6, 50, "F", "16 kph", "N", "day/skc"),
                period(7, 50, "F", "5 m/s", "N", "day/skc"));

        // The period one hour in the past is dropped, so 7 of the 8 remain.
        assertEquals(7, p.length);
        assertEquals(now.plusHours(1).getHourOfDay(), p[0].hour);
        assertEquals(now.plusHours(1).getDayOfWeek(), p[0].dayOfWeek);
        // Fractions are dropped. 20 C is 68 F. 293 K is 19.85 C, or 67.7 F, giving 67. −1 C is
        // 30.2 F, giving 30.
        float[] temperatures = {50, 68, 67, 30, 50, 50, 50};
        // "10 to 15 mph" takes the upper 15. 10 kt is 11.5 mph, giving 11. 16 kph is 9.9 mph,
        // giving 9. 5 m/s is 11.2 mph, giving 11.
        float[] speeds = {10, 15, 11, 11, 11, 9, 11};
        for (int i = 0; i < p.length; i++) {
            assertEquals("temperature " + i, temperatures[i], p[i].temperature, 0);
            assertEquals("wind " + i, speeds[i], p[i].windSpeed, 0);
        }
    }

    @Test
    public void compassPointsBecomeDegreesAndIconsAssetNames() throws IOException {
        String[] points = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
        // Points are 22.5° apart and rounded, so NNE (22.5) gives 23 and ENE (67.5) gives 68.
        float[] degrees = {0, 23, 45, 68, 90, 113, 135, 158, 180, 203, 225, 248, 270, 293, 315, 338};
        String[] icons = {"day/fog", "night/fog", "day/rain_showers,40", "night/snow,60", "day/hail", "day/ice",
                "night/fumes", "day/tsra_hi,20", "night/bkn", "day/skc", "day/few", "day/sct", "day/ovc",
                "day/wind_skc", "night/sleet", "day/haze"};
        // Night icons gain an "n" prefix and text after a comma is dropped. Some codes are merged
        // or shortened: hail and ice both give ip, tsra_hi gives tsra, and wind_skc gives wind.
        String[] assets = {"fg", "nfg", "ra", "nsn", "ip", "ip", "nfu", "tsra", "nbkn", "skc", "few", "sct", "ovc",
                "wind", "nsleet", "haze"};
        String[] periods = new String[points.length];
        for (int i = 0; i < points.length; i++) {
            periods[i] = period(i + 1, 50, "F", "5 mph", points[i], icons[i]);
        }
        NwsParser.Period2[] p = parse(periods);
        for (int i = 0; i < points.length; i++) {
            assertEquals(points[i], degrees[i], p[i].windDegrees, 0);
            assertEquals(icons[i], assets[i], p[i].iconName);
        }
    }
}
