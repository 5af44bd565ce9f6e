/*
 * Keeps a large home-screen weather widget up to date for one location. With an explicit "initial"
 * start, onStart first draws the widget from the location and forecast rows already stored. If a
 * network is present and that data is at least an hour old, it calls buildUpdate. buildUpdate
 * shows the loading state and calls getAllData, which downloads XML and rewrites the rows in one
 * database transaction using getCityInfo and GetForecastInfo. It then reads the rows back and
 * renders them, with showForecastsForDays and getDayNameWidget filling the next-day slots. The
 * chosen city comes from the "widget_city" preference, where 0 means the nearest city.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressLint("DefaultLocale")
public class WidgetServiceBig extends Service{
	
	/**
	 * Shared helper used by every method here for the nearest city, image lookup, data age, date
	 * handling, toasts and notification updates.
	 */
	MeteosCommon common = new MeteosCommon(this);
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// START_STICKY lets the system recreate the service after it is killed, possibly with a
		// null intent, which onStart routes to its network branch.
		common.startInBackground(this, intent, startId);
		return START_STICKY;
	}
	@Override
	public void onStart(Intent intent, int startId){
		// The "auto_sync" preferences hold "widget_city", the id of the city the widget shows.
		SharedPreferences settings = this.getSharedPreferences("auto_sync", Context.MODE_PRIVATE);
			// Global.context is filled only when empty, so later calls such as
			// Global.getNetworkConnection and new AppModel(Global.context) have a context.
			if(Global.context == null){
				Global.context = this;
			}			
			
			try{
				// Only an explicit initial=true extra takes this cache-first path; a null intent,
				// a missing extra or false goes to the refresh branch further down.
				if(intent != null && intent.getExtras() != null && intent.getExtras().containsKey("initial") && intent.getBooleanExtra("initial", true)){
					
				ComponentName thisWidget = new ComponentName(this, MeteosWidgetBig.class);
				AppWidgetManager manager = AppWidgetManager.getInstance(this);
				RemoteViews views = new RemoteViews(this.getBaseContext().getPackageName(), R.layout.widget_layout_big);
			
				RecordSet city_for_show, city_forecast;
				try{
					// A missing preference defaults to the nearest city's id, and a stored 0 is
					// also mapped to it. For example, stored 0 gives the nearest id, while stored
					// 17 gives 17.
					int id =  (settings.getInt("widget_city", common.getNearestCity().getInt("id")) == 0) ? common.getNearestCity().getInt("id") : settings.getInt("widget_city", common.getNearestCity().getInt("id"));
					city_for_show = new LocationModel(this.getBaseContext()).
							find(new String[]{"*"}, "id='"+id+"'");					
					city_forecast = new ForecastModel(this.getBaseContext()).
							find(new String[]{"*"}, "location_id='"+city_for_show.get(0).get("id")+"'");
				} catch (Exception e){
					// Any failure loading the stored rows opens the Dispatcher activity and stops.
					// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
					// service context.
					Intent intentDis = new Intent(this.getBaseContext(), Dispatcher.class);
					intentDis.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.getBaseContext().startActivity(intentDis);
					return;
				}
				// Row 0 is treated as today, with its min and max shown below; rows 1 to 4 fill
				// the next-day slots.
				Record today_forecast = city_forecast.get(0);
				Integer[] imageArray = common.getProperWeatherImage(city_for_show.get(0).get("symbol"),"_small", false);
				
				showForecastsForDays(city_forecast, views);
				views.setTextViewText(R.id.city_name, city_for_show.get(0).get("name"));
				views.setTextViewText(R.id.temp, city_for_show.get(0).get("temperature")+"°C");
				views.setImageViewResource(R.id.weather_image, imageArray[0]);
				views.setImageViewResource(R.id.refresh_image, R.drawable.mm_btn_refresh);
				
				views.setTextViewText(R.id.city_date, city_for_show.get(0).get("datetime"));
				views.setTextViewText(R.id.max_value, today_forecast.get("max")+"°C");
				views.setTextViewText(R.id.min_value, today_forecast.get("min")+"°C");
				
				// The cached data is pushed first, so the widget shows something before any
				// network work starts.
				manager.updateAppWidget(thisWidget, views);		
				// A connection value of -1 is treated the same as no network.
				if(Global.getNetworkConnection() != Global.NETWORK_NONE && Global.getNetworkConnection() != -1){
					Record city = new Record();
					if(settings.getInt("widget_city", common.getNearestCity().getInt("id")) == 0){
						city = common.getNearestCity();
					} else {
						int id = settings.getInt("widget_city", common.getNearestCity().getInt("id")); 
						city = new LocationModel(this).read(new String[]{"*"}, id);
						
					}
					// Refresh from the network only when the stored data is at least an hour old
					long timeInSeconds = common.getTimeDif(city);
					if (timeInSeconds >= 3600){
						// buildUpdate pushes the widget itself before setting date and min/max.
						// This push of its returned views is what makes those fields appear.
						RemoteViews updateViews = buildUpdate(this, manager, thisWidget);
						manager.updateAppWidget(thisWidget, updateViews);
					}
				} else {
					// Offline: the refresh button is shown and the progress wrapper hidden, so the
					// user sees the cached data and can retry.
					views.setViewVisibility(R.id.refresh_image, View.VISIBLE);
					views.setViewVisibility(R.id.refresh_wrapper_big, View.INVISIBLE);
					manager.updateAppWidget(thisWidget, views);
				}	
			} else if(Global.getNetworkConnection() != Global.NETWORK_NONE && Global.getNetworkConnection() != -1){
				ComponentName thisWidget = new ComponentName(this, MeteosWidgetBig.class);
				AppWidgetManager manager = AppWidgetManager.getInstance(this);
				RemoteViews updateViews = buildUpdate(this, manager, thisWidget);
				manager.updateAppWidget(thisWidget, updateViews);
				common.updateNotification();
			} else {
				common.toast("Došlo je greške u internet vezi!");
			}
			} catch (Exception e){
				e.printStackTrace();
			}
		

	}
	
	/**
	 * Runs the download synchronously on the calling thread and returns views that the caller must
	 * push again to show the date and min/max fields.
	 */
	public RemoteViews buildUpdate(Context context, AppWidgetManager manager, ComponentName thisWidget){
		RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.widget_layout_big);
		updateViews.setViewVisibility(R.id.refresh_image, View.INVISIBLE);
		updateViews.setViewVisibility(R.id.refresh_wrapper_big, View.VISIBLE);
		// This first push switches the widget to its loading state before the download blocks.
		manager.updateAppWidget(thisWidget, updateViews);
										
		SharedPreferences settings = this.getSharedPreferences("auto_sync", Context.MODE_PRIVATE);		
		int id =  (settings.getInt("widget_city", common.getNearestCity().getInt("id")) == 0) ? common.getNearestCity().getInt("id") : settings.getInt("widget_city", common.getNearestCity().getInt("id")); 
		Record city = new LocationModel(this).read(new String[]{"*"}, "id='"+id+"'");

		// getAllData logs and swallows its own errors, so after a failed download the lines below
		// render the rows that were already stored.
		getAllData(city);		

		RecordSet city_for_show, city_forecast;
		city_for_show = new LocationModel(this.getApplicationContext())
				.find(new String[]{"*"}, "id='"+city.get("id")+"'");
		city_forecast = new ForecastModel(context)
				.find(new String[]{"*"}, "location_id='"+city_for_show.get(0).get("id")+"'");
		
		Record today_forecast = city_forecast.get(0);
		// An empty suffix selects a different image variant than the "_small" one onStart uses for
		// the same view.
		Integer[] imageArray = common.getProperWeatherImage(city_for_show.get(0).get("symbol"),"", false);
		
		showForecastsForDays(city_forecast, updateViews);
		updateViews.setTextViewText(R.id.city_name, city_for_show.get(0).get("name"));
		updateViews.setTextViewText(R.id.temp, city_for_show.get(0).get("temperature")+"°C");
		updateViews.setImageViewResource(R.id.weather_image, imageArray[0]);
		updateViews.setViewVisibility(R.id.refresh_image, View.VISIBLE);
		updateViews.setViewVisibility(R.id.refresh_wrapper_big, View.INVISIBLE);
		// The progress state ends here, but date, max and min are set only after this push. They
		// reach the widget only through the caller's update.
		manager.updateAppWidget(thisWidget, updateViews);
		
		updateViews.setTextViewText(R.id.city_date, city_for_show.get(0).get("datetime"));
		updateViews.setTextViewText(R.id.max_value, today_forecast.get("max")+"°C");
		updateViews.setTextViewText(R.id.min_value, today_forecast.get("min")+"°C");
		
		return updateViews;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Builds the request URL from the city id and replaces that city's stored forecast rows with
	 * what the server returns.
	 */
	public void getAllData(Record nearest_city){				
		final String URL = AppActivity.URL_ONE+nearest_city.get("id");
		XMLNode node = RemoteContent.readXML(URL);
		ArrayList<XMLNode> children;
		try{
			// If the download or XML shape fails here, including a null node, the method returns
			// before any database work.
			children = node.getChildren("countries/country/location");
		} catch (Exception e){
			e.printStackTrace();
			return;
		}
		
		try{
			ForecastModel forecastModel = new ForecastModel(getBaseContext());
			// openHandle must precede the transaction, and closeHandle runs after endTransaction,
			// even when the body threw.
			SQLModel.openHandle();
			SQLModel.handle.beginTransaction();
			// Old forecast rows are deleted in the transaction, so a later failure keeps them.
			String query = "DELETE FROM `"+forecastModel.table+"` WHERE `location_id` = "+nearest_city.get("id");
			AppModel model = new AppModel(Global.context);
			model.query(query);
				
				RecordSet locations = new RecordSet();
				for(XMLNode location : children){
					Record fields = location.toRecord();
					
					// Locations without an observation element are skipped, so neither their
					// location row nor their forecasts are saved.
					if (location.getChild("observations/observation") != null)
					{
						locations.add(getCityInfo(fields));
						RecordSet forecasts = location.toRecordSet("forecasts/forecast");
						GetForecastInfo(forecasts, fields.get("id"));
					}
										
				}
				LocationModel locationModel = new LocationModel(this);
				locationModel.saveAll(locations);
				
				// endTransaction commits only when this line was reached; otherwise the delete and
				// all saves are rolled back together.
				SQLModel.handle.setTransactionSuccessful();
				
			} catch (Exception e){
				e.printStackTrace();
			} finally{
				SQLModel.handle.endTransaction();
			}
			SQLModel.closeHandle();
	}
	
	
	/**
	 * Mutates the given records in place. It drops windspeed, mslp, uvindex and winddir from each
	 * forecast and tags it with the location id before saving.
	 */
	private RecordSet GetForecastInfo(RecordSet forecasts, String location_id) throws Exception {
		for(Record forecast : forecasts){
			forecast.remove("windspeed");
			forecast.remove("mslp");
			forecast.remove("uvindex");
			forecast.remove("winddir");
			forecast.put("location_id", location_id);
		}
		ForecastModel model = new ForecastModel(this);
		model.saveAll(forecasts);
		return forecasts;
	}

	/**
	 * Flattens one XML location into a location row. Each observation value is preferred, and the
	 * first forecast supplies it when missing.
	 */
	private Record getCityInfo(Record record) {
		Record city = new Record();
		double lat = Double.parseDouble(record.get("lat"));			
		double lon = Double.parseDouble(record.get("lon"));		
		double temp_lat = lat * 100;
		temp_lat = temp_lat / 100; 
		double temp_lon = lon * 100;
		temp_lon = temp_lon / 100; 
		
		city.put("id", record.get("id"));	
		city.put("name", record.get("name"));
		city.put("lat", String.valueOf(temp_lat));
		city.put("lon", String.valueOf(temp_lon));
		city.put("height", record.get("height"));
		if(record.getRecord("observations").getRecord("observation").get("windspeed") == null){
			String windspeed = record.getRecord("forecasts").getRecordSet("forecast").get(0).get("windspeed");
			city.put("windspeed", windspeed);
		} else {
			city.put("windspeed", record.getRecord("observations").getRecord("observation").get("windspeed"));
		}
		
		if(record.getRecord("observations").getRecord("observation").get("mslp") == null){
			String mslp = record.getRecord("forecasts").getRecordSet("forecast").get(0).get("mslp");
			city.put("mslp", mslp);
		} else {
			city.put("mslp", record.getRecord("observations").getRecord("observation").get("mslp"));
		}
		
		if(record.getRecord("observations").getRecord("observation").get("winddir") == null){
			// Wind direction has no forecast fallback, so "-1" marks a missing value.
			city.put("winddir", "-1");
		} else {
			// Parsing and re-printing normalises the text, for example "270" becomes "270.0". A
			// non-numeric value throws, and getAllData's transaction rolls back.
			String winddir = String.valueOf(Double.parseDouble(record.getRecord("observations").getRecord("observation").get("winddir")));
			city.put("winddir", winddir);
		}
		
		if(record.getRecord("observations").getRecord("observation").get("humid") == null){
			String humid = record.getRecord("forecasts").getRecordSet("forecast").get(0).get("humid");
			city.put("humid", humid);
		} else {
			city.put("humid", record.getRecord("observations").getRecord("observation").get("humid"));
		}
		
		if(record.getRecord("observations").getRecord("observation").get("symbol") == null){
			String symbol = record.getRecord("forecasts").getRecordSet("forecast").get(0).get("symbol");
			city.put("symbol", symbol);
		} else {
			city.put("symbol", record.getRecord("observations").getRecord("observation").get("symbol"));
		}
		
		if(record.getRecord("observations").getRecord("observation").get("datetime") == null){
			String datetime = record.getRecord("forecasts").getRecordSet("forecast").get(0).get("datetime");
			city.put("datetime", datetime);
		} else {
			// Only the observed datetime goes through common.dealWithDate; the forecast fallback
			// above is stored unchanged.
			city.put("datetime", common.dealWithDate(record.getRecord("observations").getRecord("observation").get("datetime")));
		}
		
		if(record.getRecord("observations").getRecord("observation").get("temperature") == null){
			String temperature = record.getRecord("forecasts").getRecordSet("forecast").get(0).get("temperature");
			city.put("temperature", temperature);
		} else{
			city.put("temperature", record.getRecord("observations").getRecord("observation").get("temperature"));
		}
		
		return city;
	}
	
	/**
	 * Fills slots 1 to 4 from rows 1 to 4. With 3 rows only slots 1 and 2 are filled, and the
	 * others keep whatever the views already held.
	 */
	public void showForecastsForDays(RecordSet list, RemoteViews updateViews) {
			if(list.size() > 1){
				Record day = list.get(1);
				if(day != null){
					updateViews.setImageViewResource(R.id.weather_image_spec_day1, common.getProperWeatherImage(day.get("symbol"),"_small", true)[0]);
					// Shows min before max, for example "12° / 20°".
					updateViews.setTextViewText(R.id.temp_forecast1, day.get("min")+ "°" + " / "+day.get("max")+"°");
					updateViews.setTextViewText(R.id.week_day1, getDayNameWidget(day.get("datetime")));
				}
			}		
			
			if(list.size() > 2){
			
				Record day = list.get(2);
			
				if(day != null){
					updateViews.setImageViewResource(R.id.weather_image_spec_day2, common.getProperWeatherImage(day.get("symbol"),"_small", true)[0]);
					updateViews.setTextViewText(R.id.temp_forecast2, day.get("min")+ "°" + " / "+day.get("max")+"°");
					updateViews.setTextViewText(R.id.week_day2, getDayNameWidget(day.get("datetime")));
				}
			}

		
			if(list.size() > 3){
				Record day = list.get(3);
				if(day != null){
					updateViews.setImageViewResource(R.id.weather_image_spec_day3, common.getProperWeatherImage(day.get("symbol"),"_small", true)[0]);
					updateViews.setTextViewText(R.id.temp_forecast3, day.get("min")+ "°" + " / "+day.get("max")+"°");
					updateViews.setTextViewText(R.id.week_day3, getDayNameWidget(day.get("datetime")));
				}
			}

			if(list.size() > 4){
				Record day = list.get(4);
				if(day != null){
					updateViews.setImageViewResource(R.id.weather_image_spec_day4, common.getProperWeatherImage(day.get("symbol"),"_small", true)[0]);
					updateViews.setTextViewText(R.id.temp_forecast4, day.get("min")+ "°" + " / "+day.get("max")+"°");
					updateViews.setTextViewText(R.id.week_day4, getDayNameWidget(day.get("datetime")));
				}
			}
			
		}
	
	@SuppressLint("SimpleDateFormat")
	public String getDayNameWidget(String time){
		String dayName = "";
		try {
			// Expects a 14-digit timestamp running from year to seconds. A parse failure is logged
			// and the method returns an empty name.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			Date date = formatter.parse(time);
			// Date.getDay reads the day in the device's time zone, 0 for Sunday through 6 for
			// Saturday, and each value maps to a Serbian day name.
			switch (date.getDay()){
			case 0:{
				dayName = "Nedelja";
				break;
			}
			case 1:{
				dayName = "Ponedeljak";
				break;
			}
			case 2:{
				dayName = "Utorak";
				break;
			}
			case 3:{
				dayName = "Sreda";
				break;
			}
			case 4:{
				dayName = "Četvrtak";
				break;
			}
			case 5:{
				dayName = "Petak";
				break;
			}
			
			case 6:{
				dayName = "Subota";
				break;
			}
			}
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return dayName;
	}

}
