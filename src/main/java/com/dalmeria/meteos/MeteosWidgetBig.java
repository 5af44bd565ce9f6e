/*
 * Drives the big widget the same way MeteosWidget drives the small one, but with widget_layout_big
 * and WidgetServiceBig. Enabling the first instance schedules an hourly alarm that starts the
 * service, and disabling the last instance cancels it and stops the service. Each update starts
 * the service per widget id. That widget then gets a tap target opening Dispatcher and another
 * starting WidgetServiceBig with its id.
 */
package com.dalmeria.meteos;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.dalmeria.zap.Dispatcher;

import java.util.Calendar;

public class MeteosWidgetBig extends AppWidgetProvider {
    /**
     * Overwritten by every updateAppWidget call, so only the most recent widget id's start intent
     * is kept here.
     */
    static Intent intent;
    private PendingIntent pendingIntent;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Intent alarmIntent = new Intent(context, WidgetServiceBig.class);

        pendingIntent = PendingIntent.getService(context, 0, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        // RTC_WAKEUP wakes the device for each hourly tick, unlike the small widget's RTC alarm;
        // the first tick is now.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                cal.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, pendingIntent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        ComponentName thisWidget = new ComponentName(context,
                MeteosWidgetBig.class);

        appWidgetManager.getAppWidgetIds(thisWidget);
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, appWidgetId);
            RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_layout_big);
            // Create an intent
            Intent aboutIntent = new Intent(context, Dispatcher.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0, aboutIntent, 0);
            // Associate the pendingIntent with a widget layout item
            updateViews.setOnClickPendingIntent(R.id.widget_center, pendingIntent);
            Intent refresh_intent = new Intent(context, WidgetServiceBig.class);
            refresh_intent.putExtra("appWidgetId", appWidgetId);
            PendingIntent pendingSyncIntent = PendingIntent.getService(context,
                    0, refresh_intent, 0);
            updateViews.setOnClickPendingIntent(R.id.refresh_image,
                    pendingSyncIntent);
            // Pushes the complete new view set for this id, so both click targets have to be
            // attached beforehand.
            appWidgetManager.updateAppWidget(appWidgetId, updateViews);
        }

    }

    /**
     * Stops WidgetServiceBig if it is running and then starts it, so the start goes to a newly
     * created service. An exception from stopping is ignored and the start still happens. Only the
     * "initial" flag and the widget id are passed, and appWidgetManager goes unused.
     */
    public static void updateAppWidget(Context context,
            AppWidgetManager appWidgetManager, int appWidgetId) {

        intent = new Intent(context, WidgetServiceBig.class);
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
        // A fresh intent for WidgetServiceBig with request code 0 matches the one scheduled in
        // onEnabled. This is what alarmManager.cancel needs, independent of the pendingIntent
        // field.
        Intent myIntent = new Intent(context, WidgetServiceBig.class);
        pendingIntent = PendingIntent.getService(context, 0, myIntent, 0);
        alarmManager.cancel(pendingIntent);
        try {
            // The service is stopped only after the alarm is cancelled, so no pending tick
            // restarts it.
            context.stopService(myIntent);
        } catch (Exception e) {
        }

    }

}
