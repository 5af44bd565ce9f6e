/*
 * Refreshes stored weather for one chosen place and shows it as an ongoing status-bar
 * notification. onStart picks the place from the "widget_city" preference or the nearest city, and
 * calls getAllData when a network is available. It then reads the place back from LocationModel
 * and builds the notification from its name, temperature and symbol. getAllData downloads XML for
 * the place and turns each observed location into a row through getCityInfo. It saves that row and
 * replaces the location's forecasts in GetForecastInfo. getIconId and getProperWeatherImage map
 * temperature and symbol text to drawable ids, with 0 where no drawable matches.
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
import android.database.DatabaseUtils;
import android.os.IBinder;
import android.widget.RemoteViews;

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
import java.util.Iterator;

@SuppressLint("DefaultLocale")
public class NotificationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    /**
     * Built with this service as its argument when the instance is constructed; the methods below
     * reach the shared helpers through it.
     */
    MeteosCommon common = new MeteosCommon(this);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        common.startInBackground(this, intent, startId);
        // START_STICKY asks the system to recreate the service if it is killed, in which case
        // onStartCommand may be called with a null intent.
        return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {

        CharSequence tickerText = "";

        long when = System.currentTimeMillis();

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The private "auto_sync" preferences hold the place chosen for the widget under the key
        // "widget_city".
        SharedPreferences settings = getSharedPreferences("auto_sync", Context.MODE_PRIVATE);

        RemoteViews contentView = new RemoteViews(getPackageName(),
                R.layout.special_notification);
        String name, temp;

        Record city = new Record();

        // Global.context is assigned only when nothing has set it yet, and this happens before the
        // Global calls below.
        if (Global.context == null)
            Global.context = this;

        // The nearest city's id is the default, so an unset preference acts like a stored id equal
        // to it. Only a stored 0 switches to the full nearest-city record. Otherwise city holds
        // just an "id" key, which is all getAllData and the lookup below read.
        if (settings.getInt("widget_city",
                common.getNearestCity().getInt("id")) == 0) {
            city = common.getNearestCity();
        } else {
            city.put("id",
                    settings.getInt("widget_city", common.getNearestCity()
                            .getInt("id")));
        }
        // Downloads only when the connection type is neither NETWORK_NONE nor -1. Offline, the
        // notification is built from whatever rows were stored earlier.
        if (Global.getNetworkConnection() != Global.NETWORK_NONE
                && Global.getNetworkConnection() != -1)
            getAllData(city);

        if (city != null && !city.isEmpty()) {
            RecordSet city_info = new RecordSet();
            try {
                city_info = new LocationModel(this).find(
                        new String[] { "*" },
                        "id='" + city.get("id") + "'");
            } catch (Exception e) {
                // A failed lookup ends onStart without posting or changing any notification.
                e.printStackTrace();
                return;
            }

            // A place stored without a temperature has no icon, so the notification shown stays.
            if (city_info.size() != 0 && city_info.get(0).get("temperature") != null) {
                name = city_info.get(0).get("name");
                temp = city_info.get(0).get("temperature").toString()
                        + "°C";

                // getIconId turns the stored temperature into a drawable id; for example "-4"
                // looks up the drawable named temp_n4.
                int icon = getIconId(city_info.get(0).get("temperature"));
                String proper_image_id = getProperWeatherImage(city_info
                        .get(0).get("symbol"));

                // Only the first element, the weather icon id, is used here; the background id
                // after the comma is ignored. When no symbol matched, the element is "0".
                String[] image_array = proper_image_id.split(",");
                Notification notification = new Notification(icon,
                        tickerText, when);
                notification.setLatestEventInfo(this, temp, "", null);
                contentView.setImageViewResource(R.id.image_notify,
                        Integer.parseInt(image_array[0]));
                contentView.setTextViewText(R.id.city_name, name);
                contentView.setTextViewText(R.id.temp, temp);
                notification.contentView = contentView;

                Intent notificationIntent = new Intent(this,
                        Dispatcher.class);
                // NEW_TASK is set because the activity is launched from a notification, outside
                // any existing task.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras
                // instead of creating another.
                PendingIntent contentIntent = PendingIntent
                        .getActivity(this, 0, notificationIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                notification.contentIntent = contentIntent;
                // The ongoing flag keeps the notification in place when the user clears
                // notifications.
                notification.flags |= Notification.FLAG_ONGOING_EVENT;

                // The fixed id 1 makes each run replace the previous notification rather than add
                // a second one.
                mNotificationManager.notify(1, notification);

            }

        }
    }

    /**
     * Builds the URL as AppActivity.URL_ONE followed by the place id, or by a fixed default id if
     * reading the id throws. Only locations with an observations/observation element are saved,
     * each as a LocationModel row plus its forecast rows. No failure reaches the caller. If
     * getChildren throws, locations stays null and nothing is stored. An exception inside the loop
     * ends processing at that location, and locations saved before it stay saved.
     */
    public void getAllData(Record city_info) {

        // get current weather forecasts

        String id = "13274";
        String URL;
        // if city is choosed
        try {
            URL = AppActivity.URL_ONE + city_info.get("id");
        } catch (Exception e) {
            URL = AppActivity.URL_ONE + id;
            e.printStackTrace();
        }

        XMLNode location;
        ArrayList<XMLNode> locations = null;
        Record location_info;
        RecordSet forecastsList;
        Record city_full;

        XMLNode xmlnode = RemoteContent.readXML(URL);
        try {
            locations = xmlnode.getChildren("countries/country/location");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (locations != null) {
            try {
                for (Iterator<XMLNode> iterator = locations.iterator(); iterator
                        .hasNext();) {
                    location = iterator.next();
                    location_info = location.toRecord();
                    // Locations without a current observation are skipped, because getCityInfo
                    // reads the observation record for every field.
                    if (location.getChild("observations/observation") != null) {
                        // generate city_info
                        city_full = getCityInfo(location_info);

                        // Store generated city
                        new LocationModel(this).save(city_full);

                        // get forecasts list from XMLNODE
                        forecastsList = location_info.getRecord("forecasts")
                                .getRecordSet("forecast");

                        // Set proper data for forecast
                        GetForecastInfo(forecastsList,
                                location_info.get("id"));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Builds the row stored for a location. It copies id, name, lat, lon and height from the XML
     * record. For windspeed, mslp, humid, symbol, datetime and temperature it takes the current
     * observation's value, or the first forecast's value when the observation has none. The caller
     * must already have checked that an observation exists. lat and lon must parse as doubles,
     * otherwise a NumberFormatException propagates into getAllData's catch.
     */
    private Record getCityInfo(Record location_info) {
        Record cityInfo = new Record();
        double lat = Double.parseDouble(location_info.get("lat"));
        double lon = Double.parseDouble(location_info.get("lon"));
        double lati = (100 * lat) / 100;
        double longi = (100 * lon) / 100;

        cityInfo.put("id", location_info.get("id"));
        cityInfo.put("name", location_info.get("name"));
        cityInfo.put("lat", String.valueOf(lati));
        cityInfo.put("lon", String.valueOf(longi));
        cityInfo.put("height", location_info.get("height"));
        if (location_info.getRecord("observations").getRecord("observation")
                .get("windspeed") == null) {
            String windspeed = location_info.getRecord("forecasts")
                    .getRecordSet("forecast").get(0).get("windspeed");
            cityInfo.put("windspeed", windspeed);
        } else {
            cityInfo.put(
                    "windspeed",
                    location_info.getRecord("observations")
                            .getRecord("observation").get("windspeed"));
        }

        if (location_info.getRecord("observations").getRecord("observation")
                .get("mslp") == null) {
            String mslp = location_info.getRecord("forecasts")
                    .getRecordSet("forecast").get(0).get("mslp");

            cityInfo.put("mslp", mslp);

        } else {
            cityInfo.put(
                    "mslp",
                    location_info.getRecord("observations")
                            .getRecord("observation").get("mslp"));
        }

        // winddir has no forecast fallback: a missing direction is stored as "-1". A present one
        // is parsed and printed again, so "270" is stored as "270.0".
        if (location_info.getRecord("observations").getRecord("observation")
                .get("winddir") == null) {
            cityInfo.put("winddir", "-1");
        } else {
            double dbl = Double.parseDouble(location_info
                    .getRecord("observations").getRecord("observation")
                    .get("winddir"));
            cityInfo.put("winddir", String.valueOf(dbl));
        }

        if (location_info.getRecord("observations").getRecord("observation")
                .get("humid") == null) {
            String humid = location_info.getRecord("forecasts")
                    .getRecordSet("forecast").get(0).get("humid");
            cityInfo.put("humid", humid);
        } else {
            cityInfo.put(
                    "humid",
                    location_info.getRecord("observations")
                            .getRecord("observation").get("humid"));
        }

        if (location_info.getRecord("observations").getRecord("observation")
                .get("symbol") == null) {
            String symbol = location_info.getRecord("forecasts")
                    .getRecordSet("forecast").get(0).get("symbol");
            cityInfo.put("symbol", symbol);
        } else {
            cityInfo.put(
                    "symbol",
                    location_info.getRecord("observations")
                            .getRecord("observation").get("symbol"));
        }

        // Only the observation's datetime passes through common.dealWithDate; the forecast
        // fallback is stored exactly as received.
        if (location_info.getRecord("observations").getRecord("observation")
                .get("datetime") == null) {

            String datetime = location_info.getRecord("forecasts")
                    .getRecordSet("forecast").get(0).get("datetime");
            cityInfo.put("datetime", datetime);
        } else {
            cityInfo.put(
                    "datetime",
                    common.dealWithDate(location_info
                            .getRecord("observations")
                            .getRecord("observation").get("datetime")));
        }

        // The temperature chosen here is the value onStart later shows and passes to getIconId.
        if (location_info.getRecord("observations").getRecord("observation")
                .get("temperature") == null) {

            String temperature = location_info.getRecord("forecasts")
                    .getRecordSet("forecast").get(0).get("temperature");
            cityInfo.put("temperature", temperature);
        } else
            cityInfo.put(
                    "temperature",
                    location_info.getRecord("observations")
                            .getRecord("observation").get("temperature"));

        return cityInfo;
    }

    /**
     * Each forecast record loses windspeed, mslp, uvindex and winddir and gains location_id. The
     * location's old rows are then deleted and the list saved. The records are changed in place,
     * and the same list is returned. A database exception propagates to getAllData after the
     * finally block has ended the transaction and closed the handle.
     */
    private RecordSet GetForecastInfo(RecordSet forecastsList, String id)
            throws Exception {
        ForecastModel fModel = new ForecastModel(this);

        for (Record record : forecastsList) {
            record.remove("windspeed");
            record.remove("mslp");
            record.remove("uvindex");
            record.remove("winddir");
            record.put("location_id", id);
        }

        // The delete and saveAll share a transaction, so a failed save keeps the old forecasts.
        SQLModel.openHandle();
        SQLModel.handle.beginTransaction();
        try {
            // sqlEscapeString quotes the id, so an id of 42 appears in the statement as '42'.
            fModel.query("DELETE FROM " + fModel.table + " WHERE location_id="
                    + DatabaseUtils.sqlEscapeString(id));
            fModel.saveAll(forecastsList);
            SQLModel.handle.setTransactionSuccessful();
        } finally {
            SQLModel.handle.endTransaction();
            SQLModel.closeHandle();
        }

        return forecastsList;
    }

    /**
     * Maps a temperature string to a drawable named "temp_" plus the number, with "n" in place of
     * the minus sign. For example "-7" gives temp_n7 and "21" gives temp_21. A minus anywhere in
     * the string picks the "n" branch, which drops only the first character. getIdentifier returns
     * 0 when no drawable has the built name.
     */
    private int getIconId(String temp) {
        String name = "temp_";
        if (temp.contains("-")) {
            name += "n";
            name += temp.substring(1);
        } else
            name += temp.substring(0);
        return getResources().getIdentifier(name, "drawable", getPackageName());
    }

    /**
     * Returns the icon and background ids as the single string "iconId,backgroundId", which
     * onStart splits on the comma. For symbols 1, 2, 3, 6, 8, 9 and 12 the icon depends on
     * common.dayNight(), with the night icon taking the _n suffix. Symbols 4, 5, 7, 10 and 11 use
     * one icon. An unmatched symbol, or a dayNight value other than "day" or "night" for the
     * dependent symbols, gives "0,0". symbol must be non-null, since equals is called on it.
     */
    public String getProperWeatherImage(String symbol) {
        int proper_image = 0;
        int proper_background_image = 0;

        // Backgrounds are shared by groups of symbols. bg_weather_1 is used only for symbol 1 by
        // day, and bg_weather_7 for 1 at night, 2 and 7. bg_weather_4 covers 3 to 6, bg_weather_10
        // covers 8 to 11, and bg_weather_12 covers 12.
        if (symbol.equals("1") && common.dayNight().equals("day")) {

            proper_image = getResources().getIdentifier("ic_weather1",
                    "drawable", "com.dalmeria.meteos");
            proper_background_image = getResources().getIdentifier(
                    "bg_weather_1", "drawable", "com.dalmeria.meteos");
        } else if (symbol.equals("1") && common.dayNight().equals("night")) {
            proper_image = getResources().getIdentifier("ic_weather1_n",
                    "drawable", "com.dalmeria.meteos");
            proper_background_image = getResources().getIdentifier(
                    "bg_weather_7", "drawable", "com.dalmeria.meteos");
        } else if (symbol.equals("2") && common.dayNight().equals("day")) {
            proper_image = getResources().getIdentifier("ic_weather2",
                    "drawable", "com.dalmeria.meteos");
            proper_background_image = getResources().getIdentifier(
                    "bg_weather_7", "drawable", "com.dalmeria.meteos");
        } else if (symbol.equals("2") && common.dayNight().equals("night")) {
            proper_image = getResources().getIdentifier("ic_weather2_n",
                    "drawable", "com.dalmeria.meteos");
            proper_background_image = getResources().getIdentifier(
                    "bg_weather_7", "drawable", "com.dalmeria.meteos");
        } else if (symbol.equals("3") && common.dayNight().equals("day")) {
            proper_image = getResources().getIdentifier("ic_weather3",
                    "drawable", "com.dalmeria.meteos");
            proper_background_image = getResources().getIdentifier(
                    "bg_weather_4", "drawable", "com.dalmeria.meteos");
        } else if (symbol.equals("3") && common.dayNight().equals("night")) {
            proper_image = getResources().getIdentifier("ic_weather3_n",
                    "drawable", "com.dalmeria.meteos");
            proper_background_image = getResources().getIdentifier(
                    "bg_weather_4", "drawable", "com.dalmeria.meteos");
        } else if (symbol.equals("4")) {
            proper_image = getResources().getIdentifier("ic_weather4",
                    "drawable", "com.dalmeria.meteos");
            proper_background_image = getResources().getIdentifier(
                    "bg_weather_4", "drawable", "com.dalmeria.meteos");
        } else if (symbol.equals("5")) {
            proper_image = getResources().getIdentifier("ic_weather5",
                    "drawable", "com.dalmeria.meteos");
            proper_background_image = getResources().getIdentifier(
                    "bg_weather_4", "drawable", "com.dalmeria.meteos");
        } else if (symbol.equals("6") && common.dayNight().equals("day")) {
            proper_image = getResources().getIdentifier("ic_weather6",
                    "drawable", "com.dalmeria.meteos");
            proper_background_image = getResources().getIdentifier(
                    "bg_weather_4", "drawable", "com.dalmeria.meteos");
        } else if (symbol.equals("6") && common.dayNight().equals("night")) {
            proper_image = getResources().getIdentifier("ic_weather6_n",
                    "drawable", "com.dalmeria.meteos");
            proper_background_image = getResources().getIdentifier(
                    "bg_weather_4", "drawable", "com.dalmeria.meteos");
        } else if (symbol.equals("7")) {
            proper_image = getResources().getIdentifier("ic_weather7",
                    "drawable", "com.dalmeria.meteos");
            proper_background_image = getResources().getIdentifier(
                    "bg_weather_7", "drawable", "com.dalmeria.meteos");
        } else if (symbol.equals("8") && common.dayNight().equals("day")) {
            proper_image = getResources().getIdentifier("ic_weather8",
                    "drawable", "com.dalmeria.meteos");
            proper_background_image = getResources().getIdentifier(
                    "bg_weather_10", "drawable", "com.dalmeria.meteos");
        } else if (symbol.equals("8") && common.dayNight().equals("night")) {
            proper_image = getResources().getIdentifier("ic_weather8_n",
                    "drawable", "com.dalmeria.meteos");
            proper_background_image = getResources().getIdentifier(
                    "bg_weather_10", "drawable", "com.dalmeria.meteos");
        } else if (symbol.equals("9") && common.dayNight().equals("day")) {
            proper_image = getResources().getIdentifier("ic_weather9",
                    "drawable", "com.dalmeria.meteos");
            proper_background_image = getResources().getIdentifier(
                    "bg_weather_10", "drawable", "com.dalmeria.meteos");
        } else if (symbol.equals("9") && common.dayNight().equals("night")) {
            proper_image = getResources().getIdentifier("ic_weather9_n",
                    "drawable", "com.dalmeria.meteos");
            proper_background_image = getResources().getIdentifier(
                    "bg_weather_10", "drawable", "com.dalmeria.meteos");
        } else if (symbol.equals("10")) {
            proper_image = getResources().getIdentifier("ic_weather10",
                    "drawable", "com.dalmeria.meteos");
            proper_background_image = getResources().getIdentifier(
                    "bg_weather_10", "drawable", "com.dalmeria.meteos");
        } else if (symbol.equals("11")) {
            proper_image = getResources().getIdentifier("ic_weather11",
                    "drawable", "com.dalmeria.meteos");
            proper_background_image = getResources().getIdentifier(
                    "bg_weather_10", "drawable", "com.dalmeria.meteos");
        } else if (symbol.equals("12") && common.dayNight().equals("day")) {
            proper_image = getResources().getIdentifier("ic_weather12",
                    "drawable", "com.dalmeria.meteos");
            proper_background_image = getResources().getIdentifier(
                    "bg_weather_12", "drawable", "com.dalmeria.meteos");
        } else if (symbol.equals("12") && common.dayNight().equals("night")) {
            proper_image = getResources().getIdentifier("ic_weather12_n",
                    "drawable", "com.dalmeria.meteos");
            proper_background_image = getResources().getIdentifier(
                    "bg_weather_12", "drawable", "com.dalmeria.meteos");
        }
        // For example, symbol "7" returns the ids of ic_weather7 and bg_weather_7 joined by a
        // comma.
        return proper_image + "," + proper_background_image;
    }

}
