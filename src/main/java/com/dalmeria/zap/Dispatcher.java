package com.dalmeria.zap;

import android.content.Intent;
import android.os.Bundle;

import com.dalmeria.meteos.AppActivity;
import com.dalmeria.meteos.R;

/**
 * Starts the application, or forwards the intent to the activity
 * named in its "_activity" extra.
 */

public class Dispatcher extends AppActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base onResume never runs an "_action" on this activity
		// itself.
		skipTriggerAction = true;
		super.onCreate(savedInstanceState);

		try {
			// With no target activity the app starts normally; otherwise the intent is forwarded.
			if (intent.getStringExtra("_activity") == null) {
				firstActivity = true;
				
				super.startApplication();
				finish();

			} else {
				String activityName = intent.getStringExtra("_activity");
				Class<?> activityClass = Class.forName(activityName, false, getClassLoader());
				// Only DalmeriaActivity subclasses may be started from the extra, so other class
				// names get the error path.
				if (!DalmeriaActivity.class.isAssignableFrom(activityClass)) {
					throw new ClassNotFoundException(activityName);
				}
				Intent in = new Intent(this, activityClass);
				// Passes on every extra, including "_action" and its arguments, so the target runs
				// the action.
				in.putExtras(getIntent().getExtras());
				startActivity(in);
				finish();     
			}
		} catch (ClassNotFoundException e) {
			finish(getString(R.string.unknown_error));
			e.printStackTrace();
		}

	}
}
