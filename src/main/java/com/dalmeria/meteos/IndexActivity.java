/*
 * Builds the start screen from the location records in LocationModel. Each favourite location gets
 * its current data and a weather icon, and is shown in a tappable list; the nearest city goes
 * first when it is a favourite. Tapping a row opens LocationActivity's Details action. With no
 * favourites, a hint text is shown instead, and tapping it opens the location menu.
 */
package com.dalmeria.meteos;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmeria.meteos.models.LocationModel;
import com.dalmeria.zap.data.Record;
import com.dalmeria.zap.data.RecordSet;
import com.dalmeria.zap.data.RecordSetAdapter;

public class IndexActivity extends AppActivity {
	MeteosCommon common = new MeteosCommon(context);

	@Override
	protected String[] triggerOnResume() {
		return new String[] { "Index" };
	}
	
	public void actionIndex() {
		setContentView(R.layout.city_weather_index);
		refreshPage();

		Record nearest = common.getNearestCity();
		RecordSet favorites = new RecordSet();

		LocationModel locationModel = new LocationModel(this);
		final RecordSet allLocations = locationModel.find(new String[] {
				"*"});

		try {
			if (allLocations.size() == 0) {
			} else {
				for (Record record : allLocations) {
					// A record whose favorite value is null makes equals throw. The catch below
					// then ends the loop, keeping the favourites collected so far, and the list
					// and menu are still built.
					if (record.get("favorite").equals("1")) {
						Record favorite = getDataForLocation(record);
						String symbol = favorite.get("symbol");
						//GETTING WEATHER ICON
						favorite.put("image", common.getProperWeatherImage(symbol, "", false)[0]);
						// Only the nearest city is moved to index 0; the other favourites keep the
						// order of allLocations.
						if (nearest.get("id").equals(
								favorite.get("id"))) {
							favorites.add(0, favorite);
						} else {
							favorites.add(favorite);
						}
					}
				}
			}
			
			if (favorites.size() == 0) {
				findViewById(R.id.emptyFavoritsText).setVisibility(View.VISIBLE);

				TextView town_tab = findViewById(R.id.town_tab);
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				// With no list to sit above, town_tab is placed above the hint text.
				p.addRule(RelativeLayout.ABOVE, R.id.emptyFavoritsText);
				town_tab.setLayoutParams(p);
				
				findViewById(R.id.emptyFavoritsText).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callmenu(allLocations);
					}
				});
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		dealWithScroll(this, nearest, allLocations, R.layout.city_informations);
		new RecordSetAdapter(this, favorites, R.layout.city_list_item,R.id.list_main) {
			public View onClick(Record record, Integer i, View item, View view) {
				triggerAction(LocationActivity.class, "Details", record, allLocations);
				return super.onClick(record, i, item, view);
			}
		};
		menu(allLocations);
	}
}
