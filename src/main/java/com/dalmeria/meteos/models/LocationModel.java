/*
 * Model for the locations table: setup calls AppModel's setup first to keep the shared database
 * settings, then sets the table, its column definitions and name ascending order.
 */
package com.dalmeria.meteos.models;

import android.content.Context;

public class LocationModel extends AppModel {
	
	public LocationModel(Context context) {
		super(context);
	}
	
	@Override
	protected void setup() {
		super.setup();
		 
		order = "name ASC";
		table = "locations";
		// Each entry is a column name with its SQL type; favorite defaults to 0 when no value is
		// given.
		columns = new String[] {
			"id INTEGER",
			"name VARCHAR(255)",
			"lat FLOAT(255)",
			"lon FLOAT(255)",
			"height VARCHAR(255)",
			"favorite TINYINT(1) DEFAULT 0",
			"windspeed VARCHAR(255)",
			"mslp VARCHAR(255)",
			"winddir VARCHAR(255)",
			"humid VARCHAR(255)",
			"symbol VARCHAR(255)",
			"datetime VARCHAR(255)",
			"temperature VARCHAR(255)"
		};
	}
}
