/*
 * Replaces AppWidgetManager.partiallyUpdateAppWidget for tests that list this shadow in their
 * Config. The RemoteViews are reapplied onto the view the shadow already hosts for the id, so
 * earlier values survive.
 */
package co.velvirio.bikeweather;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The widget host's part that Robolectric lacks: a partial update is applied onto the hosted widget
 * view, as a launcher does, keeping every view it does not set.
 */
@Implements(AppWidgetManager.class)
public class ShadowHostAppWidgetManager extends ShadowAppWidgetManager {
    @Implementation
    protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
        View hosted = getViewFor(appWidgetId);
        // The id must come from createWidget so getViewFor has a view. reapply changes that view
        // in place instead of inflating a new one.
        views.reapply(hosted.getContext(), hosted);
    }
}
