/*
 * Keeps the small home-screen widget fed by WidgetService. Enabling the first instance schedules
 * an hourly repeating alarm that starts the service. Disabling the last instance cancels that
 * alarm and stops the service. On each update the service is started once per widget id. That
 * widget's layout then gets two tap targets: one opens Dispatcher and one starts WidgetService
 * with the widget id.
 */
package com.dalmeria.meteos;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.dalmeria.zap.Dispatcher;

import java.util.Calendar;

public class MeteosWidget extends AppWidgetProvider {
    /**
     * Each updateAppWidget call overwrites this, so it holds only the start intent for the latest
     * widget id.
     */
    static Intent intent;
    private PendingIntent pendingIntent;

    @Override
    public void onEnabled(Context context) {
        Intent alarmIntent = new Intent(context, WidgetService.class);

        pendingIntent = PendingIntent.getService(context, 0, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        // RTC does not wake the device, so a tick due while asleep fires at the next wake; the
        // first run is now and then every hour.
        alarmManager.setRepeating(AlarmManager.RTC,
                cal.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, pendingIntent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        ComponentName thisWidget = new ComponentName(context,
                MeteosWidget.class);

        appWidgetManager.getAppWidgetIds(thisWidget);
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, appWidgetId);
            RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_layout);
            // Create an intent
            Intent aboutIntent = new Intent(context, Dispatcher.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0, aboutIntent, 0);
            // Associate the pendingIntent with a widget layout item
            updateViews.setOnClickPendingIntent(R.id.widget_center, pendingIntent);
            Intent refresh_intent = new Intent(context, WidgetService.class);
            refresh_intent.putExtra("appWidgetId", appWidgetId);
            // The id is logged as text by concatenating it with an empty string.
            Log.d("appWidgetId", "" + appWidgetId);
            PendingIntent pendingSyncIntent = PendingIntent.getService(context,
                    0, refresh_intent, 0);
            updateViews.setOnClickPendingIntent(R.id.refresh_image,
                    pendingSyncIntent);
            // This replaces the widget's whole view set, so both click targets must already be set
            // on updateViews.
            appWidgetManager.updateAppWidget(appWidgetId, updateViews);
        }

    }

    /**
     * Stops any running WidgetService and then starts it again, so the start reaches a freshly
     * created service. A failure to stop is swallowed and the start still runs. The extras carry
     * the "initial" flag and the widget id, and appWidgetManager is not read.
     */
    public static void updateAppWidget(Context context,
            AppWidgetManager appWidgetManager, int appWidgetId) {

        intent = new Intent(context, WidgetService.class);
        intent.putExtra("initial", true);
        intent.putExtra("appWidgetId", appWidgetId);
        try {
            context.stopService(intent);
        } catch (Exception e) {
        }
        context.startService(intent);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // An intent for the same service component with request code 0 matches the PendingIntent
        // built in onEnabled. That lets cancel remove the hourly alarm without relying on the
        // pendingIntent field set there.
        Intent myIntent = new Intent(context, WidgetService.class);
        pendingIntent = PendingIntent.getService(context, 0, myIntent, 0);
        alarmManager.cancel(pendingIntent);
        try {
            // Stopping after the cancel leaves no scheduled tick that could start the service
            // again.
            context.stopService(myIntent);
        } catch (Exception e) {
        }

    }

}
