/*
 * Background service that draws the small home-screen widget and downloads forecast data for it.
 * onStart picks one of three paths: an "initial" start first paints the widget from stored rows,
 * then downloads through buildUpdate if the city's data is at least 3600 old; a plain start with a
 * network downloads at once and refreshes the notification; a plain start offline only shows a
 * toast. buildUpdate toggles the refresh image and wrapper around getAllData, which rewrites
 * forecast and location rows in one database transaction. The chosen city comes from the
 * "widget_city" preference, where 0 or an unset key means the nearest city.
 */
package com.dalmeria.meteos;

import android.annotation.SuppressLint;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.dalmeria.meteos.models.AppModel;
import com.dalmeria.meteos.models.ForecastModel;
import com.dalmeria.meteos.models.LocationModel;
import com.dalmeria.zap.Dispatcher;
import com.dalmeria.zap.Global;
import com.dalmeria.zap.RemoteContent;
import com.dalmeria.zap.data.Record;
import com.dalmeria.zap.data.RecordSet;
import com.dalmeria.zap.data.SQLModel;
import com.dalmeria.zap.data.XMLNode;

import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class WidgetService extends Service {

	MeteosCommon common = new MeteosCommon(this);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Hands the intent to common.startInBackground; START_STICKY asks the system to restart
		// the service if it is killed.
		common.startInBackground(this, intent, startId);
		return START_STICKY;
	}

	@Override
	public void onStart(Intent intent, int startId) {

		final SharedPreferences mySharedPreferences = getSharedPreferences(
				"auto_sync", Context.MODE_PRIVATE);

		// Other code reads Global.context; this sets it only when no context has been stored yet.
		if (Global.context == null) {
			Global.context = this;
		}
		try {

			// Both the key and a true value are needed; an intent with "initial" false takes the
			// download or offline branch below.
			if (intent != null && intent.getExtras() != null
					&& intent.getExtras().containsKey("initial")
					&& intent.getBooleanExtra("initial", true)) {

				ComponentName thisWidget = new ComponentName(this,
						MeteosWidget.class);

				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(this);

				RemoteViews remoteViews = new RemoteViews(
						getBaseContext().getPackageName(),
						R.layout.widget_layout);

				RecordSet city_for_show = null;

				RecordSet city_forecast = null;

				try {

					int id = 0;

					// Stored 0 and a missing key both resolve to the nearest city's id, because
					// the default passed to getInt is that id.
					if (mySharedPreferences.getInt("widget_city",
							common.getNearestCity().getInt("id")) == 0) {

						id = common.getNearestCity().getInt("id");
					} else {

						id = mySharedPreferences.getInt("widget_city",
								common.getNearestCity().getInt("id"));
					}

					city_for_show = new LocationModel(this).find(
							new String[] { "*" }, "id='" + id + "'");

					city_forecast = new ForecastModel(this).find(
							new String[] { "*" },
							"location_id='"
									+ city_for_show.get(0).get("id")
									+ "'");

				} catch (Exception e) {

					// If the stored city or its forecasts cannot be read, the Dispatcher activity
					// is started in a new task and nothing is drawn.
					Intent widgetIntent = new Intent(getBaseContext(),
							Dispatcher.class);

					widgetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getBaseContext().startActivity(widgetIntent);
					return;
				}

				// Index 0 of the forecast rows is used for the min and max values shown as
				// today's.
				Record today_forecast = city_forecast.get(0);

				Integer[] imageArray = common.getProperWeatherImage(city_for_show
						.get(0).get("symbol"), "", false);

				remoteViews.setTextViewText(R.id.city_name,
						city_for_show.get(0).get("name"));

				remoteViews.setTextViewText(R.id.temp,
						city_for_show.get(0).get("temperature") + "°C");

				remoteViews.setImageViewResource(R.id.weather_image,
						imageArray[0]);

				// kad zavrsi restartuj image
				remoteViews.setImageViewResource(R.id.refresh_image,
						R.drawable.mm_btn_refresh);

				remoteViews.setTextViewText(R.id.city_date,
						city_for_show.get(0).get("datetime"));

				remoteViews.setTextViewText(R.id.max_value,
						today_forecast.get("max") + "°C");

				remoteViews.setTextViewText(R.id.min_value,
						today_forecast.get("min") + "°C");

				// The widget is painted from stored rows before any download, so it shows data
				// even when the network check below fails.
				appWidgetManager.updateAppWidget(thisWidget,
						remoteViews);

				if (Global.getNetworkConnection() == Global.NETWORK_NONE
						|| Global.getNetworkConnection() == -1) {

					// Offline: the refresh image is shown and the wrapper hidden, so the widget is
					// left in its idle state.
					remoteViews.setViewVisibility(R.id.refresh_image,
							View.VISIBLE);

					remoteViews.setViewVisibility(R.id.refresh_wrapper,
							View.INVISIBLE);

					appWidgetManager.updateAppWidget(thisWidget,
							remoteViews);

				} else {

					Record city = null;
					if (mySharedPreferences.getInt("widget_city", common
							.getNearestCity().getInt("id")) == 0) {

						city = common.getNearestCity();
					} else {

						int id = mySharedPreferences.getInt(
								"widget_city", common
										.getNearestCity()
										.getInt("id"));
						city = new LocationModel(this).read(
								new String[] { "*" }, id);
					}

					long dif = common.getTimeDif(city);

					// Only data at least 3600 old is downloaded again; newer data keeps the stored
					// rows already painted above.
					if (dif >= 3600) {

						remoteViews = buildUpdate(this, appWidgetManager,
								thisWidget);

						appWidgetManager.updateAppWidget(thisWidget,
								remoteViews);
					}
				}

			} else if (Global.getNetworkConnection() != Global.NETWORK_NONE
					&& Global.getNetworkConnection() != -1) {

				ComponentName thisWidget = new ComponentName(this,
						MeteosWidget.class);
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(this);

				// Without "initial" the download always runs when a network exists, with no age
				// check.
				RemoteViews remoteViews = buildUpdate(this, appWidgetManager,
						thisWidget);

				appWidgetManager
						.updateAppWidget(thisWidget, remoteViews);
				
				common.updateNotification();
			} else {

				common.toast("Došlo je greške u internet vezi!");
			}

		} catch (Exception e) {
		}
	}

	/**
	 * The first updateAppWidget swaps the refresh image for the wrapper while getAllData runs on
	 * this thread. The later update flips them back before the date and min and max texts are set,
	 * so the caller must push the returned views for those texts to appear.
	 */
	public RemoteViews buildUpdate(Context context,
			AppWidgetManager appWidgetManager, ComponentName thisWidget) {
		RemoteViews remoteViews = new RemoteViews(getBaseContext()
				.getPackageName(), R.layout.widget_layout);

		remoteViews.setViewVisibility(R.id.refresh_image, View.INVISIBLE);

		remoteViews.setViewVisibility(R.id.refresh_wrapper, View.VISIBLE);

		appWidgetManager.updateAppWidget(thisWidget, remoteViews);

		SharedPreferences mySharedPreferences = getSharedPreferences(
				"auto_sync", Context.MODE_PRIVATE);

		int id = 0;

		if (mySharedPreferences.getInt("widget_city",
				common.getNearestCity().getInt("id")) == 0) {

			id = common.getNearestCity().getInt("id");
		} else {

			id = mySharedPreferences.getInt("widget_city",
					common.getNearestCity().getInt("id"));
		}

		Record city = new LocationModel(this).read(new String[] { "*" },
				"id='" + id + "'");

		// Runs the download before the reads below, so they see the rows getAllData just stored.
		getAllData(city);

		// Rows are re-read by id after the download rather than taken from city, which holds the
		// values from before it.
		RecordSet city_for_show = new LocationModel(
				getApplicationContext()).find(new String[] { "*" }, "id='"
				+ city.get("id") + "'");

		RecordSet city_forecast = new ForecastModel(context).find(
				new String[] { "*" },
				"location_id='" + city_for_show.get(0).get("id") + "'");

		Record today_forecast = city_forecast.get(0);

		Integer[] imageArray = common.getProperWeatherImage(city_for_show.get(0)
				.get("symbol"), "", false);

		remoteViews.setTextViewText(R.id.city_name, city_for_show.get(0)
				.get("name"));

		remoteViews.setTextViewText(R.id.temp,
				city_for_show.get(0).get("temperature") + "°C");

		remoteViews.setImageViewResource(R.id.weather_image, imageArray[0]);

		remoteViews.setViewVisibility(R.id.refresh_image, View.VISIBLE);

		remoteViews.setViewVisibility(R.id.refresh_wrapper, View.INVISIBLE);

		appWidgetManager.updateAppWidget(thisWidget, remoteViews);

		remoteViews.setTextViewText(R.id.city_date, city_for_show.get(0)
				.get("datetime"));

		remoteViews.setTextViewText(R.id.max_value,
				today_forecast.get("max") + "°C");

		remoteViews.setTextViewText(R.id.min_value,
				today_forecast.get("min") + "°C");

		return remoteViews;
	}

	/**
	 * Replaces the stored forecasts for the city's id with those parsed from the XML at URL_ONE
	 * plus the id. The delete runs in the transaction, so a failed save keeps the old forecasts.
	 */
	public void getAllData(Record nearest_city) {

		String URL = AppActivity.URL_ONE + nearest_city.get("id");

		XMLNode root = RemoteContent.readXML(URL);

		ArrayList<XMLNode> locations = null;
		Record r;

		try {
			// If the XML cannot be read or has no such path, the method returns before opening the
			// database, so stored rows stay untouched.
			locations = root.getChildren("countries/country/location");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		try {
			ForecastModel forecastModel = new ForecastModel(getBaseContext());

			SQLModel.openHandle();

			SQLModel.handle.beginTransaction();

			// drop the stored forecasts of this location before saving fresh ones
			String query = "DELETE FROM `" + forecastModel.table
					+ "` WHERE `location_id` = " + nearest_city.get("id");

			AppModel appModel = new AppModel(this);
			appModel.query(query);

			RecordSet cities = new RecordSet();

			// Only locations with an observation node are kept; a location without one contributes
			// neither a city row nor forecasts.
			for (XMLNode location : locations) {

				r = location.toRecord();
				RecordSet forecasts = null;

				if (location.getChild("observations/observation") != null) {

					cities.add(getCityInfo(r));

					forecasts = location.toRecordSet("forecasts/forecast");

					// Forecasts are saved under each location's own id from the XML, while the
					// delete above clears only the requested city's id.
					GetForecastInfo(forecasts, r.get("id"));
				}
			}

			new LocationModel(this).saveAll(cities);

			// Any exception from parsing or saving skips this call, so endTransaction in finally
			// rolls back the delete as well.
			SQLModel.handle.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SQLModel.handle.endTransaction();
		}

		SQLModel.closeHandle();
	}

	/**
	 * Strips four fields from each forecast, tags the row with location_id and saves all of them;
	 * an exception from saveAll reaches getAllData's catch and undoes the whole transaction.
	 */
	private RecordSet GetForecastInfo(RecordSet forecasts, String id)
			throws Exception {

		for (Record rsRecord : forecasts) {

			rsRecord.remove("windspeed");
			rsRecord.remove("mslp");
			rsRecord.remove("uvindex");
			rsRecord.remove("winddir");
			rsRecord.put("location_id", id);
		}

		new ForecastModel(this).saveAll(forecasts);

		return forecasts;
	}

	/**
	 * Builds one location row from the XML record: each value comes from the observation when
	 * present, otherwise from the first forecast. Latitude and longitude are parsed as doubles and
	 * written back with String.valueOf, so "44" is stored as "44.0"; a value that does not parse
	 * throws NumberFormatException into getAllData's catch.
	 */
	private Record getCityInfo(Record r) {

		Record record = new Record();

		double lat = Double.parseDouble(r.get("lat"));
		double lon = Double.parseDouble(r.get("lon"));

		double lat_1 = lat * 100;

		double lat_2 = lat_1 / 100;

		double lon_1 = lon * 100;

		double lon_2 = lon_1 / 100;

		record.put("id", r.get("id"));
		record.put("name", r.get("name"));
		record.put("lat", String.valueOf(lat_2));
		record.put("lon", String.valueOf(lon_2));
		record.put("height", r.get("height"));

		if (r.getRecord("observations").getRecord("observation")
				.get("windspeed") == null) {

			String windspeed = r.getRecord("forecasts")
					.getRecordSet("forecast").get(0).get("windspeed");

			record.put("windspeed", windspeed);
		} else {

			record.put("windspeed",
					r.getRecord("observations").getRecord("observation")
							.get("windspeed"));
		}

		if (r.getRecord("observations").getRecord("observation")
				.get("mslp") == null) {

			String mslp = r.getRecord("forecasts").getRecordSet("forecast")
					.get(0).get("mslp");

			record.put("mslp", mslp);
		} else {

			record.put("mslp",
					r.getRecord("observations").getRecord("observation")
							.get("mslp"));
		}

		if (r.getRecord("observations").getRecord("observation")
				.get("winddir") == null) {

			// With no observed wind direction, "-1" is stored; an observed "180" is stored as
			// "180.0".
			record.put("winddir", "-1");
		} else {

			double dir = Double.parseDouble(r.getRecord("observations")
					.getRecord("observation").get("winddir"));

			record.put("winddir", String.valueOf(dir));
		}

		if (r.getRecord("observations").getRecord("observation")
				.get("humid") == null) {

			String hum = r.getRecord("forecasts").getRecordSet("forecast")
					.get(0).get("humid");
			record.put("humid", hum);
		} else {

			record.put("humid",
					r.getRecord("observations").getRecord("observation")
							.get("humid"));
		}

		if (r.getRecord("observations").getRecord("observation")
				.get("symbol") == null) {

			String symbol = r.getRecord("forecasts").getRecordSet("forecast")
					.get(0).get("symbol");

			record.put("symbol", symbol);
		} else {

			record.put("symbol",
					r.getRecord("observations").getRecord("observation")
							.get("symbol"));
		}

		if (r.getRecord("observations").getRecord("observation")
				.get("datetime") == null) {

			String date = r.getRecord("forecasts").getRecordSet("forecast")
					.get(0).get("datetime");

			record.put("datetime", date);
		} else {

			// Only the observed datetime passes through common.dealWithDate; the forecast fallback
			// is stored exactly as it appears in the XML.
			String dateToShow = common.dealWithDate(r.getRecord("observations")
					.getRecord("observation").get("datetime"));

			record.put("datetime", dateToShow);
		}

		if (r.getRecord("observations").getRecord("observation")
				.get("temperature") == null) {

			String temp = r.getRecord("forecasts").getRecordSet("forecast")
					.get(0).get("temperature");

			record.put("temperature", temp);
		} else {

			record.put("temperature",
					r.getRecord("observations").getRecord("observation")
							.get("temperature"));
		}

		return record;
	}
}
