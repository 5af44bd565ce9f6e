/*
 * Base model for the app's tables: setup assigns the database name, version and debug flag that
 * every subclass inherits, and registredModels builds one LocationModel and one ForecastModel on
 * this model's context.
 */
package com.dalmeria.meteos.models;

import android.content.Context;

import com.dalmeria.zap.DalmeriaActivity;
import com.dalmeria.zap.data.Record;
import com.dalmeria.zap.data.SQLModel;

public class AppModel extends SQLModel {
	
	protected static final String HOST		= "http://api.example/feeds/";
	
	public AppModel(Context context) {
		super(context);
	}

	public AppModel(DalmeriaActivity context, Record record) {
		super(context, record);
	}

	@Override
	protected void setup() {
		debug = false;
		db = "meteos";
		version = 1;
	}

	@Override
	protected SQLModel[] registredModels() {
		// Each call creates new model instances, both sharing this model's context.
		return new SQLModel[] {
			new LocationModel(context),
			new ForecastModel(context)
		};
	}
}
