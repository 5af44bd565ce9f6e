/*
 * Runs the start-up sync screen: while a sun or, at night, moon progress drawable spins, a
 * background task downloads data for the nearest city when getTimeDif reports none or stale data,
 * then the index screen opens. The first run needs a network; without one a message is shown and
 * the activity closes after 3000 ms. Later offline starts show an error, clear the static work
 * flag and continue with stored data.
 */
package com.dalmeria.meteos;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalmeria.meteos.models.LocationModel;
import com.dalmeria.zap.Global;
import com.dalmeria.zap.data.Record;
import com.dalmeria.zap.data.RecordSet;

public class Sinhronizacija extends AppActivity {

	float angle = 30.0f;

	MeteosCommon common = new MeteosCommon(context);

	/**
	 * Static, so it outlives this activity; this class only clears it, on an offline start that is
	 * not the first.
	 */
	public static boolean work = true;

	public void actionSync() {

		setContentView(R.layout.sinhro_screen);
		if (common.dayNight().equals("night")) {
			ProgressBar animationBar = findViewById(R.id.sun);
			animationBar.setIndeterminateDrawable(getResources().getDrawable(
					R.drawable.progress_bar_moon));
		}

		// Read on the UI thread before the task starts, so doInBackground works on this one
		// record.
		final Record record = common.getNearestCity();

		new AsyncTask<Object, Integer, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Object... params) {
				String message = "";
				if (Global.getNetworkConnection() == Global.NETWORK_NONE
						|| Global.getNetworkConnection() == -1) {
					message = "0";
				} else {
					long dif = common.getTimeDif(record);
					// A dif of -1 or at least 3600 triggers the download; for example 1200 skips
					// it and returns an empty message.
					if (dif == -1 || dif >= 3600) {
						getAllData();
						putShared("first_time", false);
						message = "Podaci su ažurirani";
					}
				}

				return message;
			}

			@Override
			protected void onPostExecute(String message) {
				// "0" marks an offline start; on the first run it ends here without opening the
				// index screen.
				if (message.equals("0") && ifFirstTime()) {
					Toast.makeText(
							context,
							"Potrebno je imati internet konekciju pri prvom pokretanju aplikacije.",
							Toast.LENGTH_LONG).show();
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							context.finish();
						}
					}, 3000);
				} else {
					if (message.equals("0")) {
						Toast.makeText(context,
								"Došlo je do greške u internet konekciji",
								Toast.LENGTH_LONG).show();
						work = false;
					} else if (message.length() > 0) {
						// Tells that the download ran; fresh data leaves the message empty.
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					}

					// Runs on every path except the first-run offline one, so widgets redraw from
					// whatever data is stored before the index screen opens.
					refreshWidgets();
					triggerAction(IndexActivity.class, "Index");
					setSettings();
					finish();
				}
			}

			// Calls onUpdate on new provider instances for each widget kind that has placed
			// widgets, instead of waiting for a system update broadcast.
			private void refreshWidgets() {
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(getApplicationContext());

				ComponentName componentNamesmall = new ComponentName(context,
						MeteosWidget.class);
				int[] appWidgetIdsSmall = appWidgetManager
						.getAppWidgetIds(componentNamesmall);
				if (appWidgetIdsSmall.length > 0) {
					MeteosWidget myWidget = new MeteosWidget();
					myWidget.onUpdate(context, appWidgetManager,
							appWidgetIdsSmall);
				}

				ComponentName componentNamebig = new ComponentName(context,
						MeteosWidgetBig.class);
				int[] appWidgetIdsBig = appWidgetManager
						.getAppWidgetIds(componentNamebig);
				if (appWidgetIdsBig.length > 0) {
					MeteosWidgetBig myWidgetBig = new MeteosWidgetBig();
					myWidgetBig.onUpdate(context, appWidgetManager,
							appWidgetIdsBig);
				}
			}
		}.execute();
	}

	protected boolean ifThereIsData() {
		RecordSet rs = new LocationModel(this)
				.query("SELECT COUNT(*) AS 'count' FROM "
						+ new LocationModel(this).table);
		return rs.get(0).getInt("count") != 0;
	}

	/**
	 * Defaults to true, so the app counts as on its first run until doInBackground stores false
	 * after a download.
	 */
	protected boolean ifFirstTime() {
		return getSharedBoolean("first_time", true);
	}
}
