/*
 * Helpers shared by the screens and services. They map forecast symbol codes and wind degrees to
 * drawable ids, format timestamps with local day and month names, find the stored location nearest
 * the device, and build the persistent weather notification. getNearestCity calls getLocation and
 * then distFrom for every stored location. updateNotification builds on getNearestCity,
 * getProperWeatherImage and getIconId. getProperWeatherImage and dayNight depend on the current
 * clock and the auto_sync preferences, and the last icon id lives in a static field that all
 * instances share.
 */
package com.dalmeria.meteos;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dalmeria.meteos.models.LocationModel;
import com.dalmeria.zap.Dispatcher;
import com.dalmeria.zap.Global;
import com.dalmeria.zap.data.Record;
import com.dalmeria.zap.data.RecordSet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class MeteosCommon {
	/**
	 * Static, so it is shared by every instance and kept between calls. It is only overwritten for
	 * a known symbol, so before any known symbol an unknown one returns 0.
	 */
	static int proper_image = 0;
	/**
	 * Every resource lookup, preference, system service and LocationModel in this class goes
	 * through this context.
	 */
	private final Context context;

	public MeteosCommon(Context context) {
		this.context = context;
	}

	/**
	 * Returns {weather icon id, background id}. The icon name gets "_n" at night for symbols that
	 * have night art, and city_id is appended as a suffix. With details set, day art is always
	 * used. Unknown symbols keep the previous icon and give background 0.
	 */
	public Integer[] getProperWeatherImage(String symbol, String city_id, boolean details) {
		String dayNight = dayNight();
		int proper_background_image = 0;
		if(details) {
			dayNight = "day";
		}
		
		// symbol must not be null, since equals is called on it. getIdentifier returns 0 when no
		// drawable has the built name, so a city_id with no matching art gives icon 0. Example:
		// symbol "1" at night with city_id "" looks up ic_weather1_n and bg_weather_7.
		if(symbol.equals("1") && dayNight.equals("day")) {
			proper_image = context.getResources().getIdentifier("ic_weather1"+city_id, "drawable", "com.dalmeria.meteos");
			proper_background_image = context.getResources().getIdentifier("bg_weather_1", "drawable", "com.dalmeria.meteos");
		}
		
		else if(symbol.equals("1") && dayNight.equals("night")) {
			proper_image = context.getResources().getIdentifier("ic_weather1_n"+city_id, "drawable", "com.dalmeria.meteos");
			proper_background_image = context.getResources().getIdentifier("bg_weather_7", "drawable", "com.dalmeria.meteos");
		}
		
		else if(symbol.equals("2") && dayNight.equals("day")) {
			proper_image = context.getResources().getIdentifier("ic_weather2"+city_id, "drawable", "com.dalmeria.meteos");
			proper_background_image = context.getResources().getIdentifier("bg_weather_1", "drawable", "com.dalmeria.meteos");
		}
		
		else if(symbol.equals("2") && dayNight.equals("night")) {
			proper_image = context.getResources().getIdentifier("ic_weather2_n"+city_id, "drawable", "com.dalmeria.meteos");
			proper_background_image = context.getResources().getIdentifier("bg_weather_7", "drawable", "com.dalmeria.meteos");
		}
		
		else if(symbol.equals("3") && dayNight.equals("day")) {
			proper_image = context.getResources().getIdentifier("ic_weather3"+city_id, "drawable", "com.dalmeria.meteos");
			proper_background_image = context.getResources().getIdentifier("bg_weather_4", "drawable", "com.dalmeria.meteos");
		}
		
		else if(symbol.equals("3") && dayNight.equals("night")) {
			proper_image = context.getResources().getIdentifier("ic_weather3_n"+city_id, "drawable", "com.dalmeria.meteos");
			proper_background_image = context.getResources().getIdentifier("bg_weather_4", "drawable", "com.dalmeria.meteos");
		}
		
		else if(symbol.equals("4")) {
			proper_image = context.getResources().getIdentifier("ic_weather4"+city_id, "drawable", "com.dalmeria.meteos");
			proper_background_image = context.getResources().getIdentifier("bg_weather_4", "drawable", "com.dalmeria.meteos");
		}
		
		else if(symbol.equals("5")) {
			proper_image = context.getResources().getIdentifier("ic_weather5"+city_id, "drawable", "com.dalmeria.meteos");
			proper_background_image = context.getResources().getIdentifier("bg_weather_4", "drawable", "com.dalmeria.meteos");
		}
		
		else if(symbol.equals("6") && dayNight.equals("day")) {
			proper_image = context.getResources().getIdentifier("ic_weather6"+city_id, "drawable", "com.dalmeria.meteos");
			proper_background_image = context.getResources().getIdentifier("bg_weather_4", "drawable", "com.dalmeria.meteos");
		}
		
		else if(symbol.equals("6") && dayNight.equals("night")) {
			proper_image = context.getResources().getIdentifier("ic_weather6_n"+city_id, "drawable", "com.dalmeria.meteos");
			proper_background_image = context.getResources().getIdentifier("bg_weather_4", "drawable", "com.dalmeria.meteos");
		}
		
		else if(symbol.equals("7")) {
			proper_image = context.getResources().getIdentifier("ic_weather7"+city_id, "drawable", "com.dalmeria.meteos");
			proper_background_image = context.getResources().getIdentifier("bg_weather_7", "drawable", "com.dalmeria.meteos");
		}
		
		else if(symbol.equals("8") && dayNight.equals("day")) {
			proper_image = context.getResources().getIdentifier("ic_weather8"+city_id, "drawable", "com.dalmeria.meteos");
			proper_background_image = context.getResources().getIdentifier("bg_weather_10", "drawable", "com.dalmeria.meteos");
		}
		
		else if(symbol.equals("8") && dayNight.equals("night")) {
			proper_image = context.getResources().getIdentifier("ic_weather8_n"+city_id, "drawable", "com.dalmeria.meteos");
			proper_background_image = context.getResources().getIdentifier("bg_weather_10", "drawable", "com.dalmeria.meteos");
		}
		
		else if(symbol.equals("9") && dayNight.equals("day")) {
			proper_image = context.getResources().getIdentifier("ic_weather9"+city_id, "drawable", "com.dalmeria.meteos");
			proper_background_image = context.getResources().getIdentifier("bg_weather_10", "drawable", "com.dalmeria.meteos");
		}
		
		else if(symbol.equals("9") && dayNight.equals("night")) {
			proper_image = context.getResources().getIdentifier("ic_weather9_n"+city_id, "drawable", "com.dalmeria.meteos");
			proper_background_image = context.getResources().getIdentifier("bg_weather_10", "drawable", "com.dalmeria.meteos");
		}
		
		else if(symbol.equals("10")) {
			proper_image = context.getResources().getIdentifier("ic_weather10"+city_id, "drawable", "com.dalmeria.meteos");
			proper_background_image = context.getResources().getIdentifier("bg_weather_10", "drawable", "com.dalmeria.meteos");
		}
		
		else if(symbol.equals("11")) {
			proper_image = context.getResources().getIdentifier("ic_weather11"+city_id, "drawable", "com.dalmeria.meteos");
			proper_background_image = context.getResources().getIdentifier("bg_weather_10", "drawable", "com.dalmeria.meteos");
		}
		
		else if(symbol.equals("12") && dayNight.equals("day")) {
			proper_image = context.getResources().getIdentifier("ic_weather12"+city_id, "drawable", "com.dalmeria.meteos");
			proper_background_image = context.getResources().getIdentifier("bg_weather_12", "drawable", "com.dalmeria.meteos");
		}
		
		else if(symbol.equals("12") && dayNight.equals("night")) {
			proper_image = context.getResources().getIdentifier("ic_weather12_n"+city_id, "drawable", "com.dalmeria.meteos");
			proper_background_image = context.getResources().getIdentifier("bg_weather_12", "drawable", "com.dalmeria.meteos");
		}

		
		// When the background_image preference is false, the background id becomes 0. When the
		// preference is unset, it counts as true.
		SharedPreferences preferences = context.getSharedPreferences("auto_sync", Context.MODE_PRIVATE);//GETTING AUTO SYNC PREFERENCES
		Boolean for_auto_image = preferences.getBoolean("background_image", true);
		if(!for_auto_image) {
			return new Integer[] {proper_image, 0};
		}
		
		return new Integer[] {proper_image, proper_background_image};
	}

	/**
	 * Day runs from 7 am to 7:59 pm on a 12-hour clock; 12 pm counts as day and 12 am as night.
	 * The half of the day comes from the calendar, since the format's marker differs by locale.
	 */
	public String dayNight() {
		String dayNight = "";
		// Only the hour from the hh field, 01 to 12, is used, and the text after the colon is
		// ignored. Example: at 7:30 in the evening, hours is 7 and the calendar says PM, so 8 > 7
		// gives day; at 8:05 in the evening, hours is 8 and the result is night.
		String[] date_array = ((String) DateFormat.format("hh:aaa", Calendar.getInstance().getTime())).split(":");

		int hours = Integer.parseInt(date_array[0]);
		if (Calendar.getInstance().get(Calendar.AM_PM) == Calendar.PM) {
			if (hours == 12) {
				dayNight = "day";
			} else if (8 > hours) {
				dayNight = "day";
			} else {
				dayNight = "night";
			}
		} else {
			// In the morning, 12 is midnight and so night; hours 7 to 11 are day and 1 to 6 are
			// night.
			if (hours == 12) {
				dayNight = "night";
			} else {
				if (6 < hours) {
					dayNight = "day";
				} else {
					dayNight = "night";
				}
			}
		}
		return dayNight;
	}

	
	/**
	 * Splits the compass into eight 45-degree sectors centred on the cardinal and intercardinal
	 * points, and returns "drawableId,letters". Example: "100" is under 112.5, so it gets
	 * wind_ic_i and "I". Values from 337.5 up to 360 share the first sector's icon and letters,
	 * and negative values also land in the first branch. 360 or more matches no branch and gives
	 * "0,". degrees must parse as a number, or parseDouble throws.
	 */
	public String getProperWindDirection(String degrees) {
		int proper_image = 0;
		String letters = "";
		if (Double.parseDouble(degrees) < 22.5) {
			proper_image = context.getResources().getIdentifier("wind_ic_n", "drawable", "com.dalmeria.meteos");
			letters = "S";
		} else if (Double.parseDouble(degrees) < 67.5) {
			proper_image = context.getResources().getIdentifier("wind_ic_ni", "drawable", "com.dalmeria.meteos");
			letters = "SI";
		} else if (Double.parseDouble(degrees) < 112.5) {
			proper_image = context.getResources().getIdentifier("wind_ic_i", "drawable", "com.dalmeria.meteos");
			letters = "I";
		} else if (Double.parseDouble(degrees) < 157.5) {
			proper_image = context.getResources().getIdentifier("wind_ic_si", "drawable", "com.dalmeria.meteos");
			letters = "JI";
		} else if (Double.parseDouble(degrees) < 202.5) {
			proper_image = context.getResources().getIdentifier("wind_ic_s", "drawable", "com.dalmeria.meteos");
			letters = "J";
		} else if (Double.parseDouble(degrees) < 247.5) {
			proper_image = context.getResources().getIdentifier("wind_ic_sw", "drawable", "com.dalmeria.meteos");
			letters = "JZ";
		} else if (Double.parseDouble(degrees) < 292.5) {
			proper_image = context.getResources().getIdentifier("wind_ic_w", "drawable", "com.dalmeria.meteos");
			letters = "Z";
		} else if (Double.parseDouble(degrees) < 337.5) {
			proper_image = context.getResources().getIdentifier("wind_ic_nw", "drawable", "com.dalmeria.meteos");
			letters = "SZ";
		} else if (Double.parseDouble(degrees) < 360) {
			proper_image = context.getResources().getIdentifier("wind_ic_n", "drawable", "com.dalmeria.meteos");
			letters = "S";
		}
		return proper_image + ","+ letters;
	}
	
	/**
	 * Haversine great-circle distance. earthRadius is in miles, so dist is in miles and the result
	 * is metres at 1609 per mile. Example: points one degree of latitude apart give c ≈ 0.01745,
	 * dist ≈ 69.1 miles, about 111,170 metres.
	 */
	public float distFrom(double lat1, double lng1, double lat2, double lng2) {
		double earthRadius = 3958.75;
	    double dLat = Math.toRadians(lat2-lat1);
	    double dLng = Math.toRadians(lng2-lng1);
	    double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
	               Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
	               Math.sin(dLng/2) * Math.sin(dLng/2);
	    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
	    double dist = earthRadius * c;
	  
	    int meterConversion = 1609;
	  
	    return (float) (dist * meterConversion);
	}
	
	@SuppressLint("SimpleDateFormat") public String getDayName(String dateTime) {  
		String res = "";
		// The hour and minute are read in their own places, so a time past the minute 24 can't
		// roll the date on to the next day.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date;
		try {
			date = formatter.parse(dateTime);
			// Date.getDay counts from 0 for Sunday. On a parse failure the trace is printed and
			// the result stays the empty string.
			switch (date.getDay()) {
			case 0:
				res = "Nedelja";
				break;
			case 1:
				res = "Ponedeljak";
				break;
			case 2:
				res = "Utorak";
				break;
			case 3:
				res = "Sreda";
				break;
			case 4:
				res = "Četvrtak";
				break;
			case 5:
				res = "Petak";
				break;
			case 6:
				res = "Subota";
				break;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return res;
	}
	
		@SuppressLint("SimpleDateFormat") public String getMonthName(String dateTime) {  
			String res = "";
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			Date date;
			try {
				date = formatter.parse(dateTime);
				// Date.getMonth counts from 0, so case 0 is the first month of the year. On a
				// parse failure the result is empty.
				switch (date.getMonth()) {
				case 0:
					res = "jan";
					break;
				case 1:
					res = "feb";
					break;
				case 2:
					res = "mar";
					break;
				case 3:
					res = "apr";
					break;
				case 4:
					res = "maj";
					break;
				case 5:
					res = "jun";
					break;
				case 6:
					res = "jul";
					break;
				case 7:
					res = "avg";
					break;
				case 8:
					res = "sep";
					break;
				case 9:
					res = "okt";
					break;
				case 10:
					res = "nov";
					break;
				case 11:
					res = "dec";
					break;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			return res;
		}
		
		/**
		 * Returns the seconds since the location's stored modified time, or -1 when record is null
		 * or the query returns null. The query asks LocationModel for the modified column of
		 * record's id in ascending order.
		 */
		@SuppressLint("SimpleDateFormat") public long getTimeDif(Record record) {  
			if(record != null) {
				RecordSet sync_time = new LocationModel(context).find(
						new String[] { "modified" }, record.get("id"), "modified ASC", 1, 0);
				if(sync_time != null ) {
					String time = sync_time.get(0).get("modified");
					SimpleDateFormat  sdf  =  new  SimpleDateFormat ("yyyy-MM-dd HH:mm:ss"); 
		
					// Both strings must match yyyy-MM-dd HH:mm:ss. If either fails to parse, its
					// date stays null and the subtraction below throws NullPointerException.
					Date date1 = null;
					try {
						date1 = sdf.parse(time);
					} catch (ParseException e) {}
					
					String sysdate = Global.getDateAndTime();
					Date current_date = null;
					try {
						current_date = sdf.parse(sysdate);
					} catch (ParseException e) {}
					
					long diff = current_date.getTime()-date1.getTime();
					// Example: modified 10:00:00 and now 10:05:30 on the same day give 330,000 ms,
					// returned as 330.
					return TimeUnit.MILLISECONDS.toSeconds(diff);
				}
			}
			return -1;
		}
		
		/**
		 * Distances here are in kilometres, since distFrom's metres are divided by 1000. Only a
		 * location closer than 400 km can replace the default id 13274, and each closer one
		 * replaces the last, so the nearest wins. With no fix, getLocation yields 0,0, and
		 * distances are measured from that point. A parse failure or other exception ends the loop
		 * and keeps the best id found so far.
		 */
		public Record getNearestCity() {
			float nearestDistance = 400;
			
			int id = 13274;
			float lat = 0;
			float lon = 0;
			try {
				String[] myCord = getLocation().split(",");
				float myLat = Float.parseFloat(myCord[0]);
				float myLong = Float.parseFloat(myCord[1]);
				
				RecordSet allLocations = new LocationModel(context).find(new String[]{ "id", "lon", "lat" } );//GETTING ALL LOCATIONS
				for(Record record : allLocations) {
					lat = Float.parseFloat(record.get("lat"));
					lon = Float.parseFloat(record.get("lon"));
					
					float dist_from_cor = (distFrom(myLat, myLong, lat, lon))/1000;
					
					if(dist_from_cor < nearestDistance) {
						id = record.getInt("id");
						nearestDistance = dist_from_cor;
					}
				}
			} catch (Exception ex) {ex.printStackTrace();}
			
			
			// A second query reads every column for the chosen id.
			return new LocationModel(context).read(new String[]{ "*" }, id);
		}
		
	/**
	 * Asks the network for one fix, delivered on the main thread, and returns the last known fix as
	 * "lat,lon", or "0.0,0.0" when there is none.
	 */
	public String getLocation() {
		double lat = 0;
		double lon = 0;
		
		// requestSingleUpdate only asks for a fix that arrives later through locationListener. The
		// returned string comes from getLastKnownLocation at this moment, so the requested fix can
		// only affect a later call.
		LocationManager locManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		locManager.requestSingleUpdate(
				LocationManager.NETWORK_PROVIDER, locationListener, Looper.getMainLooper());
		
		Location location = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location != null) {
        	lat = location.getLatitude();
    		lon = location.getLongitude();
        }
		return lat + "," + lon;
	}
	
	//RECIVING UPDATES
	private final LocationListener locationListener = new LocationListener() {
	    // A disabled provider passes null, which updateWithNewLocation ignores.
	    public void onLocationChanged(Location location) {
	      updateWithNewLocation(location);
	    }
	    public void onProviderDisabled(String provider){
	      updateWithNewLocation(null);
	    }
	    public void onProviderEnabled(String provider){ }
	    public void onStatusChanged(String provider, int status,
	      Bundle extras){ }
	  };


	  private void updateWithNewLocation(Location location) {
	    //GETTING UPDATES
	    if (location != null) {
	      double lat = location.getLatitude();
	      double lng = location.getLongitude();
	      String latLongString = "Lat:" + lat + "\nLong:" + lng;
		}
	  }
	
	/**
	 * Builds "<day in three lowercase letters>, dd <month> yyyy, HH:mm" from a yyyyMMddHHmmss
	 * string by slicing fixed positions: 6 to 8 for the day, 0 to 4 for the year, 8 to 10 for the
	 * hour and 10 to 12 for the minute. The input needs at least 12 characters. If getDayName
	 * cannot parse the input, the empty name makes substring(0, 3) throw.
	 */
	public String dealWithDate(String longDate) {
		String result = "";
		
		result += getDayName(longDate).substring(0, 3).toLowerCase()+", ";
		result += longDate.substring(6, 8)+" ";
		result += getMonthName(longDate)+" ";
		result += longDate.substring(0, 4)+", ";
		result += longDate.substring(8, 10)+":";
		result += longDate.substring(10, 12);
		
		return result;
	}
	
	
	/**
	 * Runs the service's onStart on AsyncTask's worker, since it downloads the feed and Android
	 * allows no network on the main thread, then stops the service.
	 */
	public void startInBackground(final Service service, final Intent intent, final int startId) {
		new AsyncTask<Object, Integer, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				// stopSelf(startId) runs after onStart on the same worker, so the service stops
				// only after this start's work ends. Under Android's rules, a newer start id keeps
				// the service running.
				service.onStart(intent, startId);
				service.stopSelf(startId);
				return null;
			}
		}.execute();
	}
	
	/** Shows a short toast on the main thread, as the services' work runs off it. */
	public void toast(final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Builds and posts the ongoing notification for the chosen city, showing its name, temperature
	 * and weather icon; the stored widget_city preference picks the city.
	 */
	public void updateNotification () {
		long when = System.currentTimeMillis(); 

		SharedPreferences settings = context.getSharedPreferences("auto_sync", Context.MODE_PRIVATE);
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.special_notification);

		Record city = new Record();
		// A stored widget_city of 0 means follow the nearest city. The default argument calls
		// getNearestCity each time, even when a value is stored.
		if(settings.getInt("widget_city", getNearestCity().getInt("id")) == 0) {
			city = getNearestCity();
		} else {
			// Any other stored id is used directly. Only the id is put here; name, temperature and
			// symbol are read from LocationModel below.
			city.put("id", settings.getInt("widget_city", getNearestCity().getInt("id")));
		}
		
		if(city != null && !city.isEmpty()) {
			// The id is placed into a where-string, and the first row of the result supplies name,
			// temperature and symbol.
			RecordSet city_info = new LocationModel(context).find(new String[]{ "*" }, "id='"+city.get("id")+"'");
			// A place stored without a temperature has no icon, so the notification shown stays.
			if(city_info.get(0).get("temperature") == null) return;
			String name = city_info.get(0).get("name");
			String temp = city_info.get(0).get("temperature").toString()+"°C";
			int icon = getIconId(city_info.get(0).get("temperature"));

			Integer[] image_array = getProperWeatherImage(city_info.get(0).get("symbol"), "", false);
			// The status-bar icon is the temperature drawable from getIconId, while the custom
			// layout shows the weather icon, city name and temperature.
			Notification notification = new Notification(icon,"",when);
			notification.setLatestEventInfo(context, temp, "", null);

			contentView.setImageViewResource(R.id.image_notify, image_array[0]);
			contentView.setTextViewText(R.id.city_name, name);
			contentView.setTextViewText(R.id.temp, temp);
			
			notification.contentView = contentView;

			Intent notificationIntent = new Intent(context, Dispatcher.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that may not be an
			// activity. FLAG_UPDATE_CURRENT updates the existing PendingIntent with the new
			// intent's extras.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			notification.contentIntent = contentIntent;
			// FLAG_NO_CLEAR keeps the notification when the user clears all. The fixed id 1 makes
			// each call replace the previous notification instead of adding another.
			notification.flags |= Notification.FLAG_NO_CLEAR;

			mNotificationManager.notify(1, notification);
		}
	}
	
	/**
	 * Builds a drawable name from the temperature text, with a minus sign turned into "n": "-5"
	 * gives temp_n5 and "12" gives temp_12. contains checks for a minus anywhere, but substring(1)
	 * drops only the first character, so the minus must lead. getIdentifier returns 0 when no such
	 * drawable exists.
	 */
	private int getIconId(String temp) {	
		String name = "temp_";
		if(temp.contains("-")) {
			name += "n";
			name += temp.substring(1);
		} else {
			name += temp.substring(0);
		}
		
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
