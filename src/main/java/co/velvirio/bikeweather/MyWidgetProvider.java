/*
 * Runs a home-screen widget that shows forecast conditions for the stored location at up to five
 * selected hours. onUpdate parses the "location" preference and hands a WidgetUpdater to a
 * ForecastTask. When the task calls onForecastLoaded, every widget id gets a RemoteViews built
 * from the conditions and is partially updated. Between 22:00 and 04:59, this provider instance
 * skips updates once it has completed one. Rendering picks periods at the morning, midday and
 * evening hours taken from preferences, converts units, and draws a wind bitmap with the speed and
 * a rotated marker.
 */
package co.velvirio.bikeweather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

public class MyWidgetProvider extends AppWidgetProvider {
    /**
     * Set by WidgetUpdater after a completed update. The flag is per provider instance and starts
     * out false.
     */
    boolean updatedOnce = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Widget", "onReceive: intent action: " + intent.getAction());
        // The superclass dispatches widget update broadcasts to onUpdate.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (isNightTime() && updatedOnce) {
            Log.d("Widget", "Update inhibited by time");
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String locationPref = prefs.getString("location", null);
        // A missing or unparseable preference gives null, and the widgets are then left as they
        // are.
        LocationPreference.ShortLocation loc = LocationPreference.ShortLocation.fromString(locationPref);

        if (loc == null) {
            Log.w("Widget", "No location; pref str: " + locationPref);
            return;
        }

        WidgetUpdater updater = new WidgetUpdater(context, prefs, appWidgetManager, appWidgetIds);

        Log.i("Widget", "Fetching weather conditions for " + loc.getDisplayText(false));
        // The forecast loads asynchronously, and the updater receives the result.
        new ForecastTask(updater, loc.latitude, loc.longitude).execute(0);
    }

    /**
     * Night covers 22:00 through 04:59 local time: hours 23 and 4 count as night, hour 5 does not.
     */
    boolean isNightTime() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        return (hour >= 22 || hour < 5);
    }

    /**
     * Turns a loaded forecast into widget views. It keeps what onUpdate received so the callback
     * can update the same widget ids.
     */
    class WidgetUpdater implements ForecastTask.OnForecastListener {
        /**
         * Scratch rectangle reused by drawCenteredText, so no new one is allocated per call.
         */
        private final Rect textBounds = new Rect();
        Context context;
        SharedPreferences prefs;
        AppWidgetManager widgetManager;
        int[] widgetIds;

        public WidgetUpdater(Context context, SharedPreferences prefs, AppWidgetManager widgetManager, int[] widgetIds) {
            this.context = context;
            this.prefs = prefs;
            this.widgetManager = widgetManager;
            this.widgetIds = widgetIds;
        }

        @Override
        public void onForecastLoaded(NwsParser.Period2[] conditions) {
            Log.i("Widget", "Got conditions: " + ((conditions == null) ? "NULL" : conditions.length));
            for (int widgetId : widgetIds) {
                Bundle wOpts = widgetManager.getAppWidgetOptions(widgetId);
                int category = wOpts.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);

                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

                Log.d("Widget", "Configuring widget #" + widgetId);

                // When conditions is null, only the click intent is set. partiallyUpdateAppWidget
                // merges these changes into the existing views, so slots not set here keep their
                // earlier content.
                populateViews(context, views, conditions);
                Log.i("Widget", "Updating widget #" + widgetId);

                widgetManager.partiallyUpdateAppWidget(widgetId, views);
            }
            // Sets the outer provider's flag, which lets the night check skip later updates.
            updatedOnce = true;
        }

        void populateViews(Context context, RemoteViews views, NwsParser.Period2[] conditions) {
            if (conditions != null) {
                Resources res = context.getResources();
                String pkg = context.getPackageName();
                int colorHi = res.getColor(R.color.timeHighlight);
                int colorDef = res.getColor(R.color.timeDefault);
                float textSize = res.getDimensionPixelSize(R.dimen.widget_text);
                float textSizeHi = res.getDimensionPixelSize(R.dimen.widget_text_highlight);
                String tempUnit = prefs.getString("temp_unit", "F");
                String speedUnit = prefs.getString("speed_unit", "mph");
                // Hours are stored as strings, and a non-numeric value throws
                // NumberFormatException here.
                int morningHour = Integer.parseInt(prefs.getString("morning_hour", "8"));
                int afternoonHour = Integer.parseInt(prefs.getString("evening_hour", "17"));
                // Integer midpoint: 8 and 17 give 8 + 9/2 = 12.
                int middayHour = morningHour + (afternoonHour - morningHour) / 2;
                Log.d("Widget", "Hours: " + morningHour + " - " + middayHour + " - " + afternoonHour);
                int cap = 5;
                int col = 0;
                int lastHour = -1;
                // Periods are scanned in order, and only those at one of the three hours fill a
                // column. The loop stops after five columns, numbered 1 to cap and matched to view
                // ids by name, so column 2 uses label_time_2 and so on.
                for (int i = 0; i < conditions.length && col < cap; i++) {
                    NwsParser.Period2 p = conditions[i];
                    if (p.hour == morningHour || p.hour == middayHour || p.hour == afternoonHour) {
                        boolean isMorning = p.hour == morningHour;
                        boolean isAfternoon = p.hour == afternoonHour;
                        // Only the morning and evening hours are highlighted; midday uses the
                        // default size and colour.
                        boolean isHighlight = isMorning || isAfternoon;
                        Log.d("Widget", "Conditions @ " + p);
                        col++;
                        int dayId = res.getIdentifier("label_day_" + col, "id", pkg);
                        int timeId = res.getIdentifier("label_time_" + col, "id", pkg);
                        int tempId = res.getIdentifier("label_temp_" + col, "id", pkg);
                        int windId = res.getIdentifier("icon_wind_" + col, "id", pkg);
                        int wdrawId = res.getIdentifier("icon_weather_" + col, "id", pkg);

                        // lastHour starts at -1, so the first column never shows a day. A sequence
                        // of 17 then 8 shows the day name above the 8 column.
                        if (lastHour > p.hour) { // show the day name only when the hour wraps to a new day
                            String[] daynames = context.getResources().getStringArray(R.array.day_names);
                            // dayOfWeek runs from 1 to 7 and indexes day_names from 0. Values
                            // outside that range hide the label.
                            if (p.dayOfWeek >= 1 && p.dayOfWeek <= 7) {
                                views.setViewVisibility(dayId, View.VISIBLE);
                                views.setTextViewText(dayId, daynames[p.dayOfWeek - 1]);
                            } else {
                                views.setViewVisibility(dayId, View.GONE);
                            }
                        } else {
                            views.setViewVisibility(dayId, View.GONE);
                        }
                        views.setTextViewText(timeId, formatHour(p.hour));
                        views.setTextViewTextSize(timeId, TypedValue.COMPLEX_UNIT_PX, isHighlight ? textSizeHi : textSize);
                        views.setTextColor(timeId, isHighlight ? colorHi : colorDef);
                        // 68 in Celsius gives 5*(68-32)/9 = 20, displayed as "20°C".
                        views.setTextViewText(tempId, String.format("%d%s%s", convertTemp(p.temperature, tempUnit), "°", tempUnit));
                        views.setImageViewBitmap(windId, createWindIcon(p, speedUnit));
                        Bitmap wdraw = p.loadIcon(context);
                        // A null icon leaves the previous image in that slot.
                        if (wdraw != null) {
                            views.setImageViewBitmap(wdrawId, wdraw);
                        }
                        lastHour = p.hour;
                    }
                }
            }

            // Tapping the widget grid opens the settings screen.
            Intent intent = new Intent(context, SettingsActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            views.setOnClickPendingIntent(R.id.grid, pendingIntent);
        }

        /**
         * Input is in Fahrenheit, and the result is truncated toward zero. 212 in K gives
         * 5*671.67/9 = 373.15, which becomes 373. Any other unit returns the Fahrenheit value.
         */
        int convertTemp(float degF, String dest) {
            switch (dest) {
                case "K":
                    return (int) (5 * (degF + 459.67) / 9);
                case "C":
                    return (int) (5 * (degF - 32) / 9);
                default:
                    return (int) degF;
            }
        }

        /**
         * Input is in mph, and the result is truncated: 10 mph in kph gives 16.09, which becomes
         * 16. "mph" and any unlisted unit return the input unchanged apart from truncation.
         */
        int convertSpeed(float mph, String dest) {
            switch (dest) {
                case "knots":
                    return (int) (mph * 0.86898);
                case "kph":
                    return (int) (mph * 1.60934);
                case "m/s":
                    return (int) (mph * 0.44704);
                default:
                    return (int) mph;
            }
        }

        public void drawCenteredText(Canvas bmp, Paint paint, String text, float x, float y) {
            // Bounds are measured relative to the baseline origin, so subtracting their centre
            // puts the visual centre of the glyphs at (x, y).
            paint.getTextBounds(text, 0, text.length(), textBounds);
            x -= textBounds.exactCenterX();
            y -= textBounds.exactCenterY();
            bmp.drawText(text, x, y, paint);
        }

        /**
         * 12-hour clock: 0 becomes 12am, 11 stays 11am, 12 becomes 12pm, and 15 becomes 3pm.
         */
        String formatHour(int hour) {
            boolean isPm = false;
            if (hour == 0) {
                hour = 12;
            } else if (hour >= 12) {
                isPm = true;
                if (hour != 12) {
                    hour -= 12;
                }
            }
            return String.format("%d%s", hour, context.getString(isPm ? R.string.t_pm : R.string.t_am));
        }

        int windColor(NwsParser.Period2 period) {
            float mph = period.windSpeed;
            // Thresholds are in mph whatever the display unit: above 20 is high, above 10 up to 20
            // is medium, and anything else is low.
            if (mph > 20) {
                return context.getResources().getColor(R.color.windIndicatorHigh);
            } else if (mph > 10) {
                return context.getResources().getColor(R.color.windIndicatorMedium);
            } else {
                return context.getResources().getColor(R.color.windIndicatorLow);
            }
        }

        /**
         * Draws a 64×64 bitmap with the converted speed centred, a ring around it and a filled
         * triangle rotated about the centre. Any exception returns null.
         */
        Bitmap createWindIcon(NwsParser.Period2 period, String unit) {
            try {
                int sz = 64;
                Bitmap bmp = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                float cx = sz, cy = sz;
                cx /= 2;
                cy /= 2;
                String str = String.format("%d", convertSpeed(period.windSpeed, unit));
                TextPaint textPaint = new TextPaint();
                textPaint.setTextSize(30);
                drawCenteredText(canvas, textPaint, str, cx, cy);

                // With cx = 32: imHi ≈ 9.14, imWid ≈ 13.71 and the ring radius is 32 - 9.14 ≈
                // 22.86. The triangle's apex sits at (32, 0) and its base spans y ≈ 9.14.
                float imHi = cx / 3.5f;
                float imWid = 3 * imHi / 2;
                Paint imPaint = new Paint();
                imPaint.setColor(windColor(period));
                imPaint.setAntiAlias(true);
                imPaint.setStyle(Paint.Style.STROKE);
                float limbWid = 2.8f;
                imPaint.setStrokeWidth(limbWid);
                float margRad = cx - imHi;
                canvas.drawCircle(cx, cy, margRad, imPaint);
                imPaint.setStyle(Paint.Style.FILL);
                Path triangle = new Path();
                float tx = cx, ty = 0;
                triangle.moveTo(tx, ty);
                float lx = tx + imWid / 2;
                float ly = ty + imHi;
                triangle.lineTo(lx, ly);
                lx = tx - imWid / 2;
                ly = ty + imHi;
                triangle.lineTo(lx, ly);
                triangle.close();
                canvas.save();
                // windDegrees 0 rotates by -180, which puts the apex at the bottom edge; 90
                // rotates by -90, which puts it on the left. save and restore confine the rotation
                // to the triangle.
                canvas.rotate(period.windDegrees - 180, cx, cy);
                canvas.drawPath(triangle, imPaint);
                canvas.restore();
                return bmp;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
