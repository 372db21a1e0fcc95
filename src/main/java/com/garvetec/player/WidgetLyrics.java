/*
 * The lyrics home-screen widget's provider (the lines around the current one).
 * Widgets builds and animates every placed widget; this only asks it to repaint them all when
 * the system wants the widgets updated or one's size changed.
 */
package com.garvetec.player;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

public class WidgetLyrics extends AppWidgetProvider {

    @Override public void onUpdate(Context ctx, AppWidgetManager am, int[] ids) { Widgets.updateAll(ctx); }

    @Override public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager am, int id, Bundle options) {
        Widgets.updateAll(ctx);
    }
}
