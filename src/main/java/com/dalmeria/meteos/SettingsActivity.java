/*
 * Builds the settings page: two on/off switches stored in the "auto_sync" preferences and a
 * spinner that picks which stored location the home-screen widgets show. actionIndex lays out the
 * page, fills the spinner and wires the switches; each switch click flips its boolean and
 * refreshMe redraws both switches from the stored values. Picking a spinner entry writes
 * "widget_city", restarts the widget services for every placed small and big widget, then
 * refreshes the notification. WidgetService reads the same preference file and key, so names must
 * match on both sides.
 */
package com.dalmeria.meteos;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalmeria.meteos.models.LocationModel;
import com.dalmeria.zap.data.Record;
import com.dalmeria.zap.data.RecordSet;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppActivity {

	/**
	 * populateDropDown and refreshMe look views up by id, so they run only after setContentView
	 * has inflated R.layout.settings.
	 */
	public void actionIndex(RecordSet places) {
		
		refreshPage();
		
		setContentView("PODEŠAVANJA", R.layout.settings);

		populateDropDown();

		findViewById(R.id.meteos).setVisibility(View.GONE);

		// Each click handler below fetches the preferences again and writes with commit, so the
		// refreshMe call after a write reads the value just stored.
		final SharedPreferences mySharedPreferences = context
				.getSharedPreferences("auto_sync", Context.MODE_PRIVATE);

		refreshMe(mySharedPreferences);

		findViewById(R.id.img_notification).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						SharedPreferences mySharedPreferences = context
								.getSharedPreferences("auto_sync",
										Context.MODE_PRIVATE);

						// The toggle reads with the default that refreshMe displays.
						if (!mySharedPreferences.getBoolean("notification",
								true)) {

							// The notification is created or removed in the same click that flips
							// the flag, so the shown state and the stored flag change together.
							mySharedPreferences.edit()
									.putBoolean("notification", true).commit();

							createNotification();

						} else {

							mySharedPreferences.edit()
									.putBoolean("notification", false).commit();
							terminateNotification();
						}

						refreshMe(mySharedPreferences);
					}
				});

		findViewById(R.id.img_background).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						SharedPreferences mySharedPreferences = context
								.getSharedPreferences("auto_sync",
										Context.MODE_PRIVATE);

						if (!mySharedPreferences.getBoolean("background_image",
								true)) {

							mySharedPreferences.edit()
									.putBoolean("background_image", true)
									.commit();
						} else {

							mySharedPreferences.edit()
									.putBoolean("background_image", false)
									.commit();
						}

						refreshMe(mySharedPreferences);
					}
				});

		menu(places);
	}

	/**
	 * Both flags default to true, so with no stored values both switches are painted with the "on"
	 * drawable.
	 */
	private SharedPreferences refreshMe(SharedPreferences mySharedPreferences) {
		
		refreshPage();
		
		boolean notifikacija = mySharedPreferences.getBoolean("notification",
				true);
		boolean background_image = mySharedPreferences.getBoolean(
				"background_image", true);

		setYesNo(notifikacija, findViewById(R.id.img_notification));
		setYesNo(background_image, findViewById(R.id.img_background));
		return mySharedPreferences;
	}

	private void setYesNo(boolean bool, View view) {

		if (bool)
			view.setBackgroundResource(R.drawable.sett_btn_on);
		else
			view.setBackgroundResource(R.drawable.sett_btn_off);
	}

	/**
	 * The list starts with the fixed label "Trenutna lokacija" at index 0, followed by the
	 * location names in the order find returns them, so spinner index i (i ≥ 1) maps to stored
	 * name i - 1.
	 */
	private void populateDropDown() {

		final SharedPreferences settings = context.getSharedPreferences(
				"auto_sync", Context.MODE_PRIVATE);

		Spinner city_list = findViewById(R.id.spinner1);
		// Spinner dropdown elements
		List<String> list = new ArrayList<String>();

		LocationModel locationModel = new LocationModel(context);

		RecordSet allCities = locationModel.find(new String[] { "name" });

		list.add("Trenutna lokacija");

		for (Record city : allCities) {
			list.add(city.get("name"));
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);

		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		city_list.setAdapter(dataAdapter);

		city_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {

				((TextView) view).setTextColor(getResources().getColor(
						R.color.txt_white));
				((TextView) view).setTextSize(18);

				// Quotes in the label are doubled, so a name such as D'Arc becomes the condition
				// name='D''Arc'.
				LocationModel locationModel = new LocationModel(context);
				Record city_id = locationModel.read(new String[] { "id" },
						"name='" + parent.getItemAtPosition(pos).toString()
								.replace("'", "''")
								+ "'");

				// Index 0 stores 0, which WidgetService reads as "use the nearest city"; any other
				// label stores that location's id.
				if (parent.getItemAtPosition(pos).toString()
						.equals("Trenutna lokacija")) {
					settings.edit().putInt("widget_city", 0).commit();

				} else {

					settings.edit().putInt("widget_city", city_id.getInt("id"))
							.commit();

				}

				ComponentName thisWidget = new ComponentName(context,
						MeteosWidget.class);

				ComponentName thisWidgetBig = new ComponentName(context,
						MeteosWidgetBig.class);

				int[] allWidgetIds_small = AppWidgetManager.getInstance(context)
						.getAppWidgetIds(thisWidget);

				int[] allWidgetIds_big = AppWidgetManager.getInstance(context)
						.getAppWidgetIds(thisWidgetBig);

				// Each placed small widget gets its own service start with "initial" true, so
				// WidgetService first redraws from stored data and downloads only when the city's
				// getTimeDif is at least 3600.
				if (allWidgetIds_small.length != 0) {
					for (int i = 0; i < allWidgetIds_small.length; i++) {

						intent = new Intent(context, WidgetService.class);
						intent.putExtra("initial", true);

						intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
								allWidgetIds_small[i]);

						context.startService(intent);
					}
				}

				if (allWidgetIds_big.length != 0) {
					for (int i = 0; i < allWidgetIds_big.length; i++) {

						intent = new Intent(context, WidgetServiceBig.class);

						intent.putExtra("initial", true);
						intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
								allWidgetIds_big[i]);

						context.startService(intent);
					}
				}

				common.updateNotification();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Restores the saved choice: the name of the location whose id is "widget_city" (13274
		// when the key is unset) is compared with every label, and the matching index is selected.
		for (int i = 0; i < list.size(); i++) {
			String label = list.get(i);
			String name = locationModel.read(
					new String[] { "name" },
					"id='"
							+ settings.getInt("widget_city", 13274) + "'").get(
					"name");
			
			if (label != null && label.equals(name)) {
				city_list.setSelection(i);
			}
		}
	}
}
