/*
 * Shared base screen for the weather app. It syncs the weather feed into the local location and
 * forecast tables, fills swipeable city pages, and drives the slide-out city menu. It also runs
 * the hourly status-bar temperature notification. getAllData is the only writer of feed data; the
 * refresh task runs it off the UI thread and then calls refresh(). fillViewWithLocation,
 * addAndFillView and dealWithScroll read the stored records back, and they tag each page with its
 * Record so page-change handlers can find the shown city again.
 */
package com.dalmeria.meteos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dalmeria.meteos.models.ForecastModel;
import com.dalmeria.meteos.models.LocationModel;
import com.dalmeria.zap.Dispatcher;
import com.dalmeria.zap.Global;
import com.dalmeria.zap.DalmeriaActivity;
import com.dalmeria.zap.RemoteContent;
import com.dalmeria.zap.data.Record;
import com.dalmeria.zap.data.RecordSet;
import com.dalmeria.zap.data.RecordSetAdapter;
import com.dalmeria.zap.data.SQLModel;
import com.dalmeria.zap.data.XMLNode;
import com.dalmeria.zap.view.LockingHorizontalScrollView;
import com.dalmeria.zap.view.WideLinearLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

@SuppressLint({"Registered", "DefaultLocale", "UseValueOf", "SimpleDateFormat"})
public class AppActivity extends DalmeriaActivity {

    // Feed address for all locations; getAllData reads this one, while URL_ONE is meant to be
    // completed by appending a station code.
    public static String URL = "http://weather-feed.example/xml/pw.php?idclient=YOUR_CLIENT_ID";
    public static String URL_ONE = "http://weather-feed.example/xml/pw.php?wmo=";

    // Slide-out menu panel, cached by callmenu; while it is null, openMenu does nothing and the
    // back key falls through to the default behaviour.
    View menu = null;
    // Weather helper built at field-initialisation time from the inherited context; every image,
    // wind and date lookup below goes through it.
    MeteosCommon common = new MeteosCommon(context);

    @Override
    public void startApplication() {
        // Launching the app always starts with the sync action rather than a view.
        triggerAction(Sinhronizacija.class, "Sync");
    }

    // Seeds the auto_sync preferences on first run and keeps the hourly notification alarm running
    // when notifications are enabled, which is also the default.
    public void setSettings() {
        SharedPreferences settings = context.getSharedPreferences(
                "auto_sync", MODE_PRIVATE);

        if (settings.contains("notification") == false) {
            settings.edit().putBoolean("notification", true).commit();
            createNotification();
        }
        if (settings.getBoolean("notification", true)) {
            createNotification();
        }

        // Only the default is written here; the flag is read elsewhere.
        if (settings.contains("background_image") == false) {
            settings.edit().putBoolean("background_image", true).commit();
        }

    }

    @Override
    public void initialize() {
        // Text for the exit confirmation kept by the base activity; imageAnimation is a fade-in
        // for images.
        confirmExit = getString(R.string.confirm_exit);

// Defines animations
        imageAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);

    }

    @Override
    protected String[] triggerOnResume() {
        // No actions are re-run on resume; refreshing is wired in onResume instead.
        return new String[0];
    }

    @Override
    protected void beforeAction() {
    }

    @Override
    protected void afterAction() {
// Adds click event to the publisher logo
        onClick(R.id.logo_dalmeria, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
// Opens the publisher search in Google Play Store
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"Example Publisher\""));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshPage();
    }

    @Override
    public void onBackPressed() {
        // The back key first closes an open city menu; only when it is hidden or absent does it
        // leave the screen.
        if (findViewById(R.id.a_menu) != null && findViewById(R.id.a_menu).getVisibility() == View.VISIBLE) {
            openMenu(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returning true reports the search key as handled without starting a search, so no search
        // UI appears.
        return true;
    }

    @Override
    protected void hideGlobalMenu() {
    }

    // Inflates one city page into the horizontal strip; inflating with attach true appends it, so
    // the newest page is the strip's last child. The today layout gets details, the day forecasts
    // and the favourite star; any other layout instead opens LocationActivity's Details action for
    // that city on tap, passing the full list along.
    public void addAndFillView(Activity activity, final Record location, int scrollView, WideLinearLayout wide, final RecordSet all) {
        LayoutInflater.from(activity).inflate(scrollView, wide, true);

        // Guards against an inflate that added nothing, so getChildAt below never reads index -1.
        if (wide.getChildCount() != 0) {
            final View page = wide.getChildAt(wide.getChildCount() - 1);
            fillViewWithLocation(page, location);

            if (scrollView == R.layout.city_weather_today_content) {
                showDetails(location, page);
                showForecastsForDays(location, page);
                dealWithStar(location, page);
            } else {
                page.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        triggerAction(LocationActivity.class, "Details", location, all);
                    }
                });
            }
        }
    }

    // Derives the display fields (felt temperature, weather and background images, wind direction)
    // and binds them to the page. Forecasts are loaded from the database first when the record has
    // none. Any parse failure, such as a missing temperature, is logged and binding stops, but the
    // tag is still set below.
    public void fillViewWithLocation(View view, Record location) {
        try {
            if (location.getRecordSet("forecasts") == null) {
                location = getDataForLocation(location);
            }
            String subfeel = getSubjectiveTempFeel(Double.parseDouble(location.get("temperature")), Double.parseDouble(location.get("humid")), Double.parseDouble(location.get("windspeed")));

            // Two keys hold the same value so two separate views in the layout can each bind it.
            location.put("subfeel", subfeel + "°C");
            location.put("subfeel1", subfeel + "°C");

            Integer[] image_params_array = common.getProperWeatherImage(location.get("symbol"), "", false);
            location.put("image", image_params_array[0]);
            location.put("background_image", image_params_array[1]);
            // "-1" is the marker getCityInfo stores when the observation had no wind direction, so
            // the wind fields stay unset in that case.
            if (!location.get("winddir").equals("-1")) {
                // The helper returns "degrees,name"; for example "90,E" would give a rotation of
                // 90 and the label E.
                String[] wind_params_array = common.getProperWindDirection(location.get("winddir")).split(",");
                location.put("winddirection",Integer.parseInt(wind_params_array[0]));
                location.put("winddirname", wind_params_array[1]);
            }

            applyRecordOnView(location, view);
            if (location.getRecordSet("forecasts") != null) {
                if (location.getRecordSet("forecasts").get(0) != null) {
                    // A copy gets the units, so a record shown again (the same place on the next
                    // screen) doesn't get them twice.
                    Record today = new Record(location.getRecordSet("forecasts").get(0));
                    // Today's min and max come from the first forecast, but the time shown stays
                    // the observation's.
                    today.put("datetime", location.get("datetime"));
                    today.put("min", today.get("min") + "°C");
                    today.put("max", today.get("max") + "°C");
                    applyRecordOnView(today, view);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The tag lets the scroll handler look up the city on the currently visible page.
        view.setTag(location);
    }

    // Wires the header: the menu button toggles the city menu for the given list and the logo goes
    // back to the Index action.
    public void menu(final RecordSet all) {
        onClick(R.id.menu_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callmenu(all);
            }
        });

        onClick(R.id.logo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerAction(IndexActivity.class, "Index");
            }
        });
    }

    // Toggles the city menu; when opening, it lists every city in all with its weather icon and
    // points the home, settings and map buttons at their screens.
    public void callmenu(final RecordSet all) {
        // The menu view is looked up only while stubView can still be found; later calls reuse the
        // stored view.
        if (findViewById(R.id.stubView) != null) {
            findViewById(R.id.stubView).setVisibility(View.VISIBLE);
            menu = findViewById(R.id.a_menu);
        }
        if (menu != null && menu.getVisibility() == View.VISIBLE) {
            openMenu(false);
        } else {
            openMenu(true);
// Go through all records to set image
            for (Record city : all) {
                // Cities without a symbol keep whatever image they had, so the list never asks for
                // an image of a null symbol.
                if (city.get("symbol") != null) {
                    city.put("image", common.getProperWeatherImage(city.get("symbol"), "", false)[0]);
                }
            }
            RecordSetAdapter adapter = new RecordSetAdapter(context, all,
                    R.layout.city_list_item, R.id.list) {
                @Override
                // opens the details of the clicked city
                public View onClick(Record record, Integer i, View item, View view) {
                    triggerAction(LocationActivity.class, "Details", record, all);
                    // Navigation happens first; the base adapter's handling of the click still
                    // runs afterwards.
                    return super.onClick(record, i, item, view);
                }
            };
            adapter.setAnimation(listAnimation());
            findViewById(R.id.home_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    triggerAction(IndexActivity.class, "Index");
                }
            });
            findViewById(R.id.settings_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    triggerAction(SettingsActivity.class, "Index", all);
                }
            });

            findViewById(R.id.map_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
// Check if the network is available
                    if (Global.getNetworkConnection() == Global.NETWORK_NONE || Global.getNetworkConnection() == -1) {
                        Toast.makeText(context, "Došlo je do greške u internet konekciji", Toast.LENGTH_SHORT).show();
                    } else
                        triggerAction(MapsActivity.class, "Index", all);
                }
            });
        }
    }

    /**
     * Open menu according to openOrClose parameter
     *
     * @param openOrClose
     */
    private void openMenu(Boolean openOrClose) {
        // With no menu view found yet, both opening and closing do nothing.
        if (menu != null) {
            if (openOrClose) {
                // open menu
                menu.setVisibility(View.VISIBLE);
                findViewById(R.id.menu_btn).setBackgroundResource(R.drawable.mm_btn_menu_active_bg);
            } else {
                //hide menu
                menu.setVisibility(View.GONE);
                findViewById(R.id.menu_btn).setBackgroundResource(R.drawable.mm_btn_menu);
            }
        }
    }

// Resets the menu buttons and hides the settings and map panels
    public void setdefault() {
        // Puts all three menu buttons back to their unselected images and hides the city list.
        findViewById(R.id.home_btn).setBackgroundResource(R.drawable.mt_btn_home);
        findViewById(R.id.settings_btn).setBackgroundResource(R.drawable.mt_btn_settings);
        findViewById(R.id.map_btn).setBackgroundResource(R.drawable.mt_btn_map);

        findViewById(R.id.list).setVisibility(View.GONE);

        View stub_settings = findViewById(R.id.stub_settings);
        // The settings panel may still be an unexpanded stub or already inflated under its own id;
        // each case is hidden through whichever view exists. The map panel below is handled the
        // same way.
        if (stub_settings != null) {
            if (stub_settings.getVisibility() ==
                    View.VISIBLE) {
                stub_settings.setVisibility(View.GONE);
            }
        } else if (findViewById(R.id.settings) != null) {
            findViewById(R.id.settings).setVisibility(View.GONE);
        }

        View stub_map = findViewById(R.id.stub_map);
        if (stub_map != null) {
            if (stub_map.getVisibility() ==
                    View.VISIBLE)
                stub_map.setVisibility(View.GONE);
        } else if (findViewById(R.id.map) != null) {
            findViewById(R.id.map).setVisibility(View.GONE);
        }
    }

    // Full refresh of the local weather data from the feed. A failed download returns before the
    // database is touched, so the old data stays. Otherwise forecasts are emptied and refilled in
    // one transaction together with the locations.
    public void getAllData() {
        ArrayList<XMLNode> children = null;
        try {
            children = RemoteContent.readXML(URL).getChildren("countries/country/location");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            // Everything from truncate to the last save sits in one transaction;
            // setTransactionSuccessful is reached only if no step threw, so a failure part way
            // skips it before endTransaction runs.
            ForecastModel forecastModel = new ForecastModel(context);
            SQLModel.openHandle();
            SQLModel.handle.beginTransaction();
// Deleting all records from table 'forecast' and generating a new ones
            forecastModel.truncate();
            RecordSet locations = new RecordSet(), forecasts = new RecordSet();
// Getting all the cities from XML file
            for (XMLNode location : children) {
                Record fields = location.toRecord();
                // Locations with no observation block are skipped entirely, including their
                // forecasts.
                if (location.getChild("observations/observation") != null) {
// Fill the table of cities
                    locations.add(getCityInfo(fields));
                    RecordSet locationForecasts = location.toRecordSet("forecasts/forecast");
// Fill the table of forecasts
                    locationForecasts = GetForecastInfo(locationForecasts, fields.get("id"));
                    forecasts.merge(locationForecasts);
                }
            }
            // Locations are saved before forecasts, and both happen before the transaction is
            // marked successful.
            new LocationModel(this).saveAll(locations);
            forecastModel.saveAll(forecasts);
            SQLModel.handle.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (SQLModel.handle.isOpen()) {
                SQLModel.handle.endTransaction();
            }
        }
        // The handle is closed whether or not the save succeeded.
        SQLModel.closeHandle();
    }

    // Strips per-forecast fields the forecast table does not keep and links each row to its
    // location id. The set is changed in place and the same object is returned.
    private RecordSet GetForecastInfo(RecordSet forecasts, String location_id) throws Exception {
        for (Record forecast : forecasts) {
            forecast.remove("windspeed");
            forecast.remove("mslp");
            forecast.remove("uvindex");
            forecast.remove("winddir");
            forecast.put("location_id", location_id);
        }
        return forecasts;
    }

    // Builds the location-table row from one feed location. The seven current-weather fields
    // prefer the observation and fall back to the first forecast. It expects
    // observations/observation and at least one forecasts/forecast entry; if either is missing it
    // throws, and getAllData's catch then abandons the whole sync.
    private Record getCityInfo(Record record) {
        Record city = new Record();
        double lat = Double.parseDouble(record.get("lat"));
        double lon = Double.parseDouble(record.get("lon"));
        double latitude = 100.0 * lat / 100.0;
        double longitude = 100.0 * lon / 100.0;

        city.put("id", record.get("id"));
        city.put("name", record.get("name"));
        // Coordinates are stored as the string of the parsed double, so "45" is saved as "45.0".
        city.put("lat", String.valueOf(latitude));
        city.put("lon", String.valueOf(longitude));
        city.put("height", record.get("height"));
        Record observation = record.getRecord("observations").getRecord("observation");
        Record forecast = record.getRecord("forecasts").getRecordSet("forecast").get(0);
        if (observation.get("windspeed") == null) {
            String windspeed = forecast.get("windspeed");
            city.put("windspeed", windspeed);
        } else {
            city.put("windspeed", observation.get("windspeed"));
        }
        if (observation.get("mslp") == null) {
            String mslp = forecast.get("mslp");
            city.put("mslp", mslp);
        } else {
            city.put("mslp", observation.get("mslp"));
        }
        // Wind direction has no forecast fallback; "-1" marks it as unknown for
        // fillViewWithLocation.
        if (observation.get("winddir") == null) {
            city.put("winddir", "-1");
        } else {
            // Parsing and re-printing normalises the value, so "270" is stored as "270.0".
            city.put("winddir", String.valueOf(Double.parseDouble(observation.get("winddir"))));
        }
        if (observation.get("humid") == null) {
            String humid = forecast.get("humid");
            city.put("humid", humid);
        } else {
            city.put("humid", observation.get("humid"));
        }
        if (observation.get("symbol") == null) {
            String symbol = forecast.get("symbol");
            city.put("symbol", symbol);
        } else {
            city.put("symbol", observation.get("symbol"));
        }
        if (observation.get("datetime") == null) {
            String datetime = forecast.get("datetime");
            city.put("datetime", datetime);
        } else {
            // Only an observation time goes through dealWithDate; a forecast time is stored as the
            // feed gives it.
            city.put("datetime",common.dealWithDate(observation.get("datetime")));
        }
        if (observation.get("temperature") == null) {
            String temperature = forecast.get("temperature");
            city.put("temperature", temperature);
        } else {
            city.put("temperature", observation.get("temperature"));
        }
        return city;
    }

    // Attaches the stored forecasts for this location's id under "forecasts". It changes and
    // returns the same record, and it attaches nothing when no rows match, so callers then see no
    // forecasts.
    public Record getDataForLocation(Record location) {
        // The id is quoted by sqlEscapeString so it can be compared safely in the where clause.
        RecordSet forecasts = (new ForecastModel(this)).find(new String[]{"*"}, " location_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(location.get("id"))));
        if (forecasts != null && forecasts.size() != 0) {
            location.put("forecasts", forecasts);
        }
        return location;
    }

    // The hardware menu key opens the app's own city menu with every stored location. Returning
    // false keeps the system options menu from showing.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            LocationModel locationModel = new LocationModel(context);
            final RecordSet all = locationModel.find(new String[]{"*"});
            callmenu(all);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // Binds the sync button to a background refresh of the feed data. Called from onResume, so the
    // listener is bound again each time the screen returns.
    public void refreshPage() {

        onClick(R.id.sync, new View.OnClickListener() {
            public void onClick(View v) {
// Creates the task that runs when the refresh button is pressed.
                class Task extends AsyncTask<Object, Integer, String> {
                    int duration = 20000; //20 seconds
                    /**
                     * Spins from 0 to 20000 / 5000 * 360 = 1440 degrees, which is four turns per
                     * 20-second cycle, around the button's centre, repeating until cleared.
                     */
                    RotateAnimation rotation = new RotateAnimation(0, duration / 5000 * 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    ImageView syncButton = findViewById(R.id.sync);
                    @Override
                    protected void onPreExecute() {
// Preparing the animation for the refresh button.
                        syncButton.setImageResource(R.drawable.mm_btn_refresh_active);
                        syncButton.setVisibility(View.VISIBLE);

                        rotation.setDuration(duration);
                        rotation.setInterpolator(new LinearInterpolator());
                        rotation.setRepeatCount(Animation.INFINITE);
                        syncButton.startAnimation(rotation);
                    }

                    @Override
                    protected String doInBackground(Object... params) {
                        // "0" is the sentinel for having no connection; onPostExecute tests for it
                        // to choose the message.
                        String message = "0";
// If there is a internet connection, then getting current values of weather on a given locations (cities)
                        if (Global.getNetworkConnection() != Global.NETWORK_NONE && Global.getNetworkConnection() != -1) {
                            // getAllData logs its own failures, so the success message is returned
                            // even when the download or save failed.
                            getAllData();
                            message = "Podaci su ažurirani";
                        }
                        return message;
                    }

                    @Override
                    protected void onPostExecute(String result) {

                        // On success the animation stops, the screen is rebuilt through refresh()
                        // and the button returns to its idle image; offline, only the animation
                        // stops.
                        if (!result.equals("0")) {
                            Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
// Ends the animation of the refresh button.
                            syncButton.clearAnimation();
                            refresh();
                            syncButton.setImageResource(R.drawable.mm_btn_refresh_inactive);
                        } else {
// If we don't have internet connection, then dissplay a message about that.
                            Toast.makeText(context, "Došlo je greške u internet vezi", Toast.LENGTH_SHORT).show();
// Ends the animation of the refresh button.
                            syncButton.clearAnimation();
                        }
                    }

                }
                new Task().execute();
            }
        });
    }

    // Felt temperature from air temperature in °C, relative humidity in % and wind speed. The exp
    // term gives vapour pressure in hPa. For example, 20 °C, 50 % and wind 2 give 0.5 * 6.105 *
    // e^(345.4/257.7) ≈ 11.66, then 20 + 3.85 - 1.4 - 4 ≈ 18.45, which is returned as "18".
    public String getSubjectiveTempFeel(double currentTemp, double humidity, double windSpeed) {
        double finalHumidity = humidity / 100 * 6.105 * Math.exp((17.27 * currentTemp) / (237.7 + currentTemp));
        double subjectiveTempFeel = (currentTemp + (0.33 * finalHumidity) - 0.7 * windSpeed - 4);
        DecimalFormat df = new DecimalFormat("#");
        // Rounding happens before formatting, so the string has no decimals and keeps the minus
        // sign for negatives, such as "-3".
        return df.format(Math.round(subjectiveTempFeel));
    }

// Handles animations for list items in a menu
    protected LayoutAnimationController listAnimation() {
        // A 150 ms fade-in for each list row; the controller's default delay staggers the rows so
        // they appear one after another.
        AnimationSet set = new AnimationSet(true);
// Sets animation type
        Animation animation = new AlphaAnimation(0, 1);
        animation.setDuration(150);
        set.addAnimation(animation);
//receives specified animation set
        return new LayoutAnimationController(set);
    }

// Creates Notification for currently closest location(city) to the user
    public void createNotification() {

        // Schedules NotificationService every hour, first in 5 seconds, waking the device. It then
        // posts notification 1 at once for the chosen city. The request code 0 and the service
        // intent match those in terminateNotification, so that method can cancel this alarm.
        Intent alarmIntent = new Intent(context, NotificationService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, alarmIntent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 5);

//INTERVAL is a long value in millis that determined whether notification alarm can appear (every 1 hour)
        long INTERVAL = AlarmManager.INTERVAL_HOUR;
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), INTERVAL, pendingIntent);

        long when = System.currentTimeMillis(); // notification time
        SharedPreferences settings = getSharedPreferences("auto_sync", MODE_PRIVATE);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.special_notification);
        Record city = new Record();
        // The city comes from the widget_city preference, falling back to the nearest city's id. A
        // stored 0 means use the nearest city record itself.
        if (settings.getInt("widget_city", common.getNearestCity().getInt("id")) == 0) {
            city = common.getNearestCity();
        } else {
            city.put("id", settings.getInt("widget_city", common.getNearestCity().getInt("id")));
        }
        if (city != null) {
            RecordSet city_info = (new LocationModel(this)).find(new String[]{"*"}, "id=" + DatabaseUtils.sqlEscapeString(String.valueOf(city.get("id"))));

            // This assumes the city exists in the location table. An empty result throws at
            // get(0). A place stored without a temperature has no icon, so no notification.
            if (city_info.get(0).get("temperature") == null) return;
            String name = city_info.get(0).get("name");
            String temp = city_info.get(0).get("temperature").toString() + "°C";
            // The small status-bar icon is a drawable chosen by the temperature text; see
            // getIconId.
            int icon = getIconId(city_info.get(0).get("temperature"));

            Integer[] image_array = common.getProperWeatherImage(city_info.get(0).get("symbol"), "", false);

            Notification notification = new Notification(icon, "", when);

            notification.setLatestEventInfo(context, temp, "", null);

            contentView.setImageViewResource(R.id.image_notify, image_array[0]);
            contentView.setTextViewText(R.id.city_name, name);
            contentView.setTextViewText(R.id.temp, temp);
            notification.contentView = contentView;

            /* Create our PendingIntent for when the Notification is pushed.
             Reference to the Intent which home screen of the application should be open */

            final Intent notificationIntent = new Intent(this, Dispatcher.class);
            // FLAG_UPDATE_CURRENT makes a repeated post reuse one pending intent and refresh its
            // extras. Tapping opens the Dispatcher activity in a new task.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notification.contentIntent = contentIntent;

// Keeps the notification from being cleared by the user
            notification.flags |= Notification.FLAG_NO_CLEAR;

// Sends the notification
            final int NOTIFY_ID = 1; // just to update this id
            // A fixed id means each call replaces the previous notification instead of adding
            // another; terminateNotification cancels the same id.
            mNotificationManager.notify(NOTIFY_ID, notification);
        }
    }

    // Logs, for every running service, whether it is NotificationService, so one call can log both
    // true and false lines.
    private void isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (NotificationService.class.getName().equals(service.service.getClassName())) {
                Log.d("NotificationService:", "true");
            } else {
                Log.d("NotificationService:", "false");
            }
        }
    }

    // Maps a temperature string to a drawable name: "-5" becomes temp_n5 and "12" becomes temp_12.
    // getIdentifier returns 0 when no drawable has that name.
    private int getIconId(String temp) {
        String name = "temp_";
        // Only a leading minus is expected; substring(1) drops that first character.
        if (temp.contains("-")) {
            name += "n";
            name += temp.substring(1);
        } else {
            name += temp.substring(0);
        }

        return getResources().getIdentifier(name, "drawable", getPackageName());
    }

// Stopping sending notifications
    public void terminateNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(1 /*ID_SERVICE*/);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent myIntent = new Intent(context, NotificationService.class);
        // An equal intent with the same request code yields a matching PendingIntent, which is
        // what AlarmManager.cancel needs to find the alarm.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, myIntent, 0);
        alarmManager.cancel(pendingIntent);
        try {
            // Failures while stopping the service are ignored so the cancellation above still
            // counts.
            context.stopService(myIntent);
        } catch (Exception e) {
        }
    }

// Larger text in a Canvas
    public Bitmap textAsBitmap(String text, float textSize, int textColor) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextScaleX(1f);
        paint.setTextAlign(Paint.Align.LEFT);
        int width = (int) (paint.measureText(text) + 0.5f); // round
        // ascent() is negative; for example -28.3 + 0.5 = -27.8, which truncates to -27, so the
        // baseline is 27 px down.
        float baseline = Math.abs((int) (paint.ascent() + 0.5f)); // ascent() is negative
        int height = (int) (baseline + paint.descent() + 0.5f);

        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }

    // Fills the horizontal strip with city pages: the current location first, then every other
    // favourite in list order. It sets the background from the current location's weather and adds
    // one dot per page when there is more than one. Page index and dot index therefore match,
    // which the scroll handler relies on.
    public void dealWithScroll(Activity activity, final Record myLocation, RecordSet list, int scrollView) {
        LockingHorizontalScrollView lockingScrollView = activity.findViewById(R.id.lockingScrollView);
        lockingScrollView.setHorizontalScrollBarEnabled(false);
        WideLinearLayout wide = findViewById(R.id.wide);
        for (Record location : list) {
            // Runs over the whole list, so a duplicate id would add the same city twice.
            if (location.get("id").equals(myLocation.get("id"))) {
                addAndFillView(activity, location, scrollView, wide, list);
            }
        }


        for (Record location : list) {
            // Excluding the current city keeps a favourite current location from appearing twice.
            if (location.get("favorite").equals("1") && !location.get("id").equals(myLocation.get("id"))) {
                addAndFillView(activity, location, scrollView, wide, list);
            }
        }

        if (findViewById(R.id.bg_image) != null) {
            Integer[] imageArray = common.getProperWeatherImage(myLocation.get("symbol"), "", false);
            findViewById(R.id.bg_image).setBackgroundResource(imageArray[1]);
        }
        LinearLayout pointList = activity.findViewById(R.id.dots_list);
        if (wide.getChildCount() > 1) {
            for (int i = 0; i < wide.getChildCount(); i++) {
                ImageView point = new ImageView(activity);
                // The first dot starts filled because the strip opens on the current location's
                // page.
                if (i == 0) {
                    point.setBackgroundResource(R.drawable.dotbtn_full);
                } else {
                    point.setBackgroundResource(R.drawable.dotbtn_empty);
                }
                if (pointList != null) {
                    pointList.addView(point);
                }
            }
        }

        setHorizontalScrollOnClick(lockingScrollView);
    }

    // On each page change, recolours the dots so only the one at the new position is filled, and
    // in the Details action also switches the background to that page's city. Errors are logged
    // and the page change goes on.
    public void setHorizontalScrollOnClick(LockingHorizontalScrollView lockingScrollView) {
        lockingScrollView.setOnChange(Objects.requireNonNull(lockingScrollView).new OnChange() {

            @Override
            public void onChange(Integer position) {
                try {
                    WideLinearLayout wide = findViewById(R.id.wide);
                    View scroll = wide.getChildAt(position);
                    Record location = null;
                    if (scroll != null)
                        if (wide.getChildAt(position) != null) {
                            location = (Record) wide.getChildAt(position).getTag();
                            // The background is only changed in the Details action; other actions
                            // keep the background set in dealWithScroll.
                            if (location != null && action.equals("Details")) {
                                Integer[] image_params_array = common.getProperWeatherImage(location.get("symbol"), "", false);
                                findViewById(R.id.bg_image).setBackgroundResource(image_params_array[1]);
                            }
                        }

                    LinearLayout pointList = context.findViewById(R.id.dots_list);
                    if (pointList != null && pointList.getChildCount() > 1) {
                        for (int i = 0; i < pointList.getChildCount(); i++) {
                            pointList.getChildAt(i).setBackgroundResource(R.drawable.dotbtn_empty);
                        }
                        // If the position is beyond the last dot, the last dot is filled instead,
                        // so one dot is always shown as active.
                        if (pointList.getChildAt(position) != null) {
                            pointList.getChildAt(position).setBackgroundResource(R.drawable.dotbtn_full);
                        } else {
                            pointList.getChildAt(pointList.getChildCount() - 1).setBackgroundResource(R.drawable.dotbtn_full);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // On pages that have the city information block, the felt-temperature container is hidden; the
    // location is not read.
    public void showDetails(Record location, View view) {
        if (view.findViewById(R.id.city_informations) != null) {
            view.findViewById(R.id.subfeel_container).setVisibility(View.GONE);
        }
    }

    // Adds one row per forecast after the first; the first forecast is today and is already shown
    // at the top. A divider goes between rows but not after the last. With four forecasts, rows
    // sit at children 0, 2 and 4, with dividers at 1 and 3, which is why row i is child (i - 1) *
    // 2. A missing forecasts set throws and is logged.
    public void showForecastsForDays(Record location, View view) {
        try {
            if (view.findViewById(R.id.bottom_container) != null) {
                RecordSet list = location.getRecordSet("forecasts");
// Recreates the bottom portion with forecasts for the following days
                LinearLayout dayContainer = view.findViewById(R.id.bottom_container);
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                for (int i = 1; i < list.size(); i++) {
                    Record forecast = list.get(i);
                    inflater.inflate(R.layout.city_specific_day_weather, dayContainer);
                    if (i < list.size() - 1) {
                        inflater.inflate(R.layout.divider_horizontal, dayContainer);
                    }
                    // The "_small" variant of the weather image is used for the day rows.
                    forecast.put("image", common.getProperWeatherImage(forecast.get("symbol"), "_small", true)[0]);
                    forecast.put("day", common.getDayName(forecast.get("datetime")));
                    // For example, min 3 and max 11 are shown as "3° / 11°".
                    forecast.put("tempForecast", forecast.get("min") + "° / " + forecast.get("max") + "°");
                    applyRecordOnView(forecast, dayContainer.getChildAt((i - 1) * 2));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Shows the favourite star as on or off and toggles it on tap, saving the change to the
    // location table.
    public void dealWithStar(final Record location, View view) {
// finds the star element in the View
        view = view.findViewById(R.id.favorite_icon);
        if (view != null) {
// Checks if current city is in the favorites list
            view.setBackgroundResource(location.getInt("favorite") == 1 ? R.drawable.btn_favorite_active : R.drawable.btn_favorite_inactive);
            final View star = view;
            // view is already the star, and findViewById on a view also matches the view itself,
            // so the listener goes on the star.
            view.findViewById(R.id.favorite_icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Any value other than 1 counts as not a favourite, so a tap sets it to 1.
                        int favorite = location.getInt("favorite") == 1 ? 0 : 1;
                        (new LocationModel(context)).save(new Record("id", location.get("id"), "favorite", favorite));
                        star.setBackgroundResource(favorite == 1 ? R.drawable.btn_favorite_active : R.drawable.btn_favorite_inactive);
                        // The in-memory record is updated too, so the next tap toggles from the
                        // new state without reloading.
                        location.put("favorite", favorite);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
