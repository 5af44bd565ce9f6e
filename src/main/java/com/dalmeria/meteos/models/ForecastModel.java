/*
 * Model for the forecasts table: setup calls AppModel's setup first to keep the shared database
 * settings, then sets the table, its columns and datetime ascending order.
 */
package com.dalmeria.meteos.models;

import android.content.Context;

public class ForecastModel extends AppModel {

	public ForecastModel(Context context) {
		super(context);
	}
	
	@Override
	protected void setup() {
		super.setup();
		 
		order = "datetime ASC";
		table = "forecasts";
		columns = new String[] {
			"location_id VARCHAR",
			"datetime VARCHAR(255)",
			"min VARCHAR(255)",
			"max VARCHAR(255)",
			"symbol INTEGER"
		};
	}
}
