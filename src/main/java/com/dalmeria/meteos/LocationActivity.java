/*
 * Shows the details screen for one location. getDataForLocation loads that location's data, and
 * dealWithScroll lays it out in the scrolling detail content together with all locations, which
 * the menu also receives.
 */
package com.dalmeria.meteos;

import android.annotation.SuppressLint;
import android.view.View;

import com.dalmeria.zap.data.Record;
import com.dalmeria.zap.data.RecordSet;

@SuppressLint("SimpleDateFormat") public class LocationActivity extends AppActivity {
	@Override
	protected String[] triggerOnResume() {
		return new String[] { "Details" };
	}
	
	public void actionDetails(Record location, RecordSet all) {
		setContentView("VREME DANAS", R.layout.city_weather_details);
		findViewById(R.id.meteos).setVisibility(View.GONE);//HEADER 
		refreshPage();
		Record city = getDataForLocation(location);
		dealWithScroll(this, city, all, R.layout.city_weather_today_content);
		menu(all);
	}
}
