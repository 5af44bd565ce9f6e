/*
 * Base activity that runs public "action<Name>" methods by reflection from intent extras.
 * triggerAction and actionIntent encode the target class, action name and arguments into extras,
 * sending self-targeted calls through Dispatcher, which forwards them by the "_activity" extra.
 * onResume decodes the extras, finds the matching method, and restartAction invokes it between
 * beforeAction and afterAction; on later resumes it runs again only if triggerOnResume lists the
 * action. The class also wraps the default SharedPreferences, fills views tagged "db_<key>" from a
 * Record, and offers title, toast, dialog and keyboard helpers. The static firstActivity flag,
 * together with confirmExitCheck, carries exit-confirmation state across instances.
 */
package com.dalmeria.zap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeria.meteos.R;
import com.dalmeria.zap.data.Record;
import com.dalmeria.zap.data.RecordSet;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Abstract DalmeriaActivity that is extended by Dispatcher.java
 * 
 */
public abstract class DalmeriaActivity extends Activity {

	/**
	 * Indicates if the activity is the first to be started by the system.
	 */
	protected static boolean firstActivity = true;
	
	/**
	 * The Intent of the current activity
	 */
	protected Intent intent;

	protected String TAG = "DalmeriaActitity";

	/**
	 * Lets inner classes such as the bitmap worker reach this activity's resources.
	 */
	public final DalmeriaActivity context = this;

	/**
	 * Action name without the "action" prefix; set only after the method lookup in onResume
	 * succeeds, and compared against triggerOnResume in restartAction.
	 */
	protected String action = null;

	/**
	 * Decoded arguments for actionMethod, in extra index order.
	 */
	protected Object[] actionArguments = null;

	protected Method actionMethod = null;

	/**
	 * When true, onResume ignores the "_action" extra; Dispatcher sets it before onCreate because
	 * it only forwards the intent.
	 */
	protected boolean skipTriggerAction = false;

	/**
	 * False on the first onResume of this instance and true on every later one.
	 */
	protected boolean resumed = false;

	protected boolean firstResume = true;

	protected SharedPreferences sharedPref = null;

	protected SharedPreferences.Editor sharedPrefEditor = null;
	
	/**
	 * Read in onCreate after initialize(); a non-null value in the first activity turns on
	 * confirmExitCheck.
	 */
	protected String confirmExit = null;
	
	/**
	 * Cleared when a back press leaves the activity.
	 */
	protected boolean confirmedExit = false;
	
	/**
	 * Once true, it stays true for this instance; onDestroy copies it into firstActivity so that
	 * the next created activity also counts as first.
	 */
	private boolean confirmExitCheck = false;
	
	/**
	 * The global fade-in animation
	 */
	public Animation imageAnimation = null;
	
	/**
	 * The global fade-in animation for ListView's
	 */
	public Animation imageListAnimation = null;

	/**
	 * While true, back closes the global menu instead of leaving the activity.
	 */
	protected boolean globalMenuIsOpen = false;
	
	/*****************************************
	 * Definition of abstract methods
	 * that are always needed by the activity
	 ****************************************/
	abstract protected void initialize();

	/**
	 * Dispatcher calls this through super when the intent has no "_activity" extra.
	 */
	abstract protected void startApplication();

	/**
	 * Runs on every restartAction, even when the action is then skipped.
	 */
	abstract protected void beforeAction();
	
	/**
	 * Runs only after the action method returns without throwing.
	 */
	abstract protected void afterAction();
	
	/**
	 * Action names, without the prefix, that run again on later resumes; a null result makes
	 * restartAction's loop throw, which onResume's catch then logs.
	 */
	abstract protected String[] triggerOnResume();
	
	/**
	 * Called by onBackPressed while globalMenuIsOpen is true.
	 */
	abstract protected void hideGlobalMenu();

	/**************************************************
	 * Initialization methods ================ START===
	 *************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Global uses this for network and notification lookups, so it holds the most recently
		// created activity.
		Global.context = this;
		
		// Stored before initialize() so that it is available there and in onResume.
		this.intent = getIntent();
		initialize();
		
		// Must follow initialize(), which may set confirmExit. For example, the first activity
		// with confirmExit set gets true here.
		confirmExitCheck = confirmExitCheck || (firstActivity && confirmExit != null);
		// Later activities see false until onDestroy or Dispatcher sets the flag again.
		firstActivity = false;
		firstResume = true;
	}

	/**
	 * Action is triggered when the action is passed on the intent, unless variable
	 * "skipTriggerAction" is set to true.
	 * 
	 * If variable "resumed" is true, the onResume method will not trigger, unless that
	 * action name is returned by triggerOnResume method.
	 * 
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Example: the first resume after onCreate gives false; every later resume gives true.
		resumed = !firstResume;
		firstResume = false;
		
		// This local shadows the field; the field is updated only once the method is found.
		String action = intent.getStringExtra("_action");
		if (action != null && !skipTriggerAction) {
			try {
				// Retrieve arguments
				int args = intent.getIntExtra("_arguments", 0);
				List<Object> arguments = new ArrayList<Object>();
				List<Class<?>> argumentsTypes = new ArrayList<Class<?>>();
				// Rebuilds the arguments in index order from the "_argument-i" extras that
				// actionIntent wrote.
				for (int i = 0; i < args; i++) {
					// A missing extra gives null, and getClass then throws; the catch below logs
					// it.
					Object argument = intent.getExtras().get("_argument-" + i);
					Class<?> argumentClass = argument.getClass();
					// HashMap and ArrayList extras are rewrapped as Record and RecordSet and typed
					// as those classes, so the lookup matches the action's declared parameters.
					if (argumentClass == HashMap.class) {
						arguments.add(new Record(argument));
						argumentsTypes.add(Record.class);
					} else if (argumentClass == ArrayList.class) {
						arguments.add(new RecordSet(argument));
						argumentsTypes.add(RecordSet.class);
					} else {
						// Other values keep their runtime class, so an action parameter must use
						// the boxed type, such as Integer rather than int.
						arguments.add(argument);
						argumentsTypes.add(argumentClass);
					}
				}
				actionArguments = arguments.toArray(new Object[] {});
				
				// Exact-type lookup of a public method, declared or inherited; a miss throws and
				// is logged below.
				actionMethod = getClass().getMethod(
						"action"+action, argumentsTypes.toArray(new Class[] {}));
				this.action = action;
				// With force false, the action runs on the first resume, or on a later one only if
				// triggerOnResume lists it.
				restartAction(false);
			} catch (Exception e) {
				Log.e("DalmeriaActivity", "Error starting the action " + 
						this.getClass().getName() + "::action" + action);
				Log.e("DalmeriaActivity", "Method  " + this.getClass().getName() + "::action" + action +
						" does exist, but make sure it is public and included in manifest.");
				e.printStackTrace();
			}
		}
	}	

	/*************************************************
	 * Initialization methods ================= END===
	 *************************************************/

	protected SharedPreferences getSharedPref() {
		// Loaded once per instance and reused by every getter and by the editor.
		if (sharedPref == null)
			sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		return sharedPref;
	}

	/**
	 * One editor serves all writes, and each put or remove commits at once.
	 */
	protected SharedPreferences.Editor getSharedPrefEditor() {
		if (sharedPrefEditor == null)
			sharedPrefEditor = getSharedPref().edit();
		return sharedPrefEditor;
	}

	public void delShared(final String key) {
		getSharedPrefEditor().remove(key);
		getSharedPrefEditor().commit();		
	}
	
	/**
	 * The boxed value is unboxed, so a null value throws; the same holds for the other putShared
	 * overloads.
	 */
	public void putShared(final String key, Boolean value) {
		getSharedPrefEditor().putBoolean(key, value);
		getSharedPrefEditor().commit();
	}
	
	public void putShared(final String key, Integer value) {
		getSharedPrefEditor().putInt(key, value);
		getSharedPrefEditor().commit();	
	}	
	
	public void putShared(final String key, Float value) {
		getSharedPrefEditor().putFloat(key, value);
		getSharedPrefEditor().commit();	
	}
	
	public void putShared(final String key, String value) {
		getSharedPrefEditor().putString(key, value);
		getSharedPrefEditor().commit();	
	}
	
	/**
	 * defValue is unboxed, so a null default throws; the Int and Float getters behave the same
	 * way.
	 */
	public Boolean getSharedBoolean(final String key, Boolean defValue) {
		return getSharedPref().getBoolean(key, defValue);
	}
	
	public Integer getSharedInt(final String key, Integer defValue) {
		return getSharedPref().getInt(key, defValue);
	}
	
	public Float getSharedFloat(final String key, Float defValue) {
		return getSharedPref().getFloat(key, defValue);
	}
	
	public String getSharedString(final String key, String defValue) {
		return getSharedPref().getString(key, defValue);
	}
	
	/**
	 * Restart suitable action.
	 * @param force
	 */
	private void restartAction(boolean force) {

		// Runs before the allow check, so subclasses see it even when the action is skipped.
		beforeAction();
		
		// Example: on the first resume resumed is false, so allow is true. On a later resume with
		// force false, allow becomes true only if action is in triggerOnResume.
		boolean allow = force || !resumed;
		if (!allow) {
			for (String listed : triggerOnResume())
				if (listed.equals(action)) {
					allow = true;
				}
		}
		
		if (allow) {
			try {
				// Reflection failures and exceptions thrown by the action are caught and logged,
				// and afterAction is then skipped.
				actionMethod.invoke(this, actionArguments);
				afterAction();
			} catch (Exception e) {
				Log.w("DalmeriaActivity", "Could not start action  `"+action+"` in the activity: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the shared flag unless this instance had confirmExitCheck, in which case the next
		// activity again counts as first.
		firstActivity = confirmExitCheck;
	}
	
	/**
	 * Triggers another Intent 
	 * 
	 * @param final Class<?> 	activity
	 * @param String 	action
	 * @param Object...	arguments
	 */
	public void triggerAction(final Class<?> activity, final String action, final Object... arguments) {
		// Any exception from building or starting the intent is printed and not rethrown.
		try {
			startActivity(actionIntent(activity, action, arguments));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected Intent actionIntent(final Class<?> activity, final String action,
			final Object... arguments) {

		// After an unsupported argument or a failed method check, the intent still exists but
		// lacks the "_action" extras, so the started activity runs no action.
		Intent intent = null;
		List<Class<?>> types = new ArrayList<Class<?>>();
		try {
			Class<?> activityClass = activity;

			// Override with always called Dispatcher.class
			if (activity.equals(this.getClass())) activityClass = Dispatcher.class;
			// For a self-target this is Dispatcher, which reads "_activity" and starts that class
			// with all these extras.
			intent = new Intent(this, activityClass);

			// Counts the encoded arguments and becomes the "_arguments" extra read by onResume.
			int i = 0;
			for (Object argument : arguments) {
				// A null argument throws here; the generic catch logs it and the method check is
				// skipped.
				Class<?> argClass = argument.getClass();
				String type = argClass.getName();
				// Matched by exact class name, so only String, Integer, Boolean, Record and
				// RecordSet can be passed; subclasses are rejected.
				if (type.equals("java.lang.String")) {
					intent.putExtra("_argument-" + i, (String) argument);
				} else if (type.equals("java.lang.Integer")) {
					intent.putExtra("_argument-" + i, (Integer) argument);
				} else if (type.equals("java.lang.Boolean")) {
					intent.putExtra("_argument-" + i, (Boolean) argument);
				} else if (type.equals("com.dalmeria.zap.data.Record")) {
					intent.putExtra("_argument-" + i, (Record) argument);
				} else if (type.equals("com.dalmeria.zap.data.RecordSet")) {
					intent.putExtra("_argument-" + i, (RecordSet) argument);
				} else {
					// Caught by the IOException branch below, which logs without searching for the
					// method.
					throw new IOException("Arugment type not supported: "
							+ type);
				}
				// Runtime classes are collected for the exact-type method check below.
				types.add(argClass);
				i++;
			}

			// Checks only that the public method exists, declared or inherited, with these exact
			// types and throws if not, so the action extras are then never added.
			activity.getMethod("action" + action,
					types.toArray(new Class[] {}));
			intent.putExtra("_action", action);
			intent.putExtra("_arguments", i);
			// Dispatcher loads this name to choose the activity to start.
			intent.putExtra("_activity", activity.getCanonicalName());

		} catch (IOException e) {
			Log.e("DalmeriaActivity", "Error starting the action " + activity.getName() + "::action" + action);
			e.printStackTrace();
		} catch (Exception e) {
			Log.e("DalmeriaActivity", "Error starting the action " + activity.getName() + "::action" + action);
			// Searches by name only, to tell a missing method apart from a parameter mismatch.
			boolean found = false;
			Method[] methods = activity.getMethods();
			for (Method method : methods) {
				found = method.getName().equals("action" + action);
				if (found)
					break;
			}

			if (!found) {
				Log.e("DalmeriaActivity", "Method " + activity.getName() + "::action" + action + " does not exist!");
			} else {
				Log.e("DalmeriaActivity", "Method  " + activity.getName() + "::action" + action
						+ " does exist, but make sure it is public and included in manifest.");
				Log.e("DalmeriaActivity", "Supplied arguments: " + types.toString() + ", make sure they are correct. NOTE: Integer != int");
			}
			e.printStackTrace();
		}

		return intent;
	}

	public void applyRecordOnView(final Record data, View container) {
		applyRecordOnView(data, container, null);
	}
	
	
	public void applyRecordOnView(final Record data, View container, String container_tag) {
		String tag = "";
		if (data == null) return;
		// Nested calls pass a dotted prefix. For example, key "city" inside "location" looks up
		// the tag "db_location.city".
		if (container_tag != null) tag = container_tag + ".";
		// With no container given, the whole window is searched.
		if (container == null) container = getWindow().getDecorView();
		for (Iterator<?> it = data.entrySet().iterator(); it.hasNext();) {
			@SuppressWarnings("unchecked") Map.Entry<String, Object> pairs = (Map.Entry<String, Object>)it.next();
			String col = tag + pairs.getKey();

			Object value = pairs.getValue();
			try {
				// A nested map fills fields tagged with a "parent.child" prefix, then the loop goes
				// on with the outer record's next entry.
				if (value instanceof HashMap) {
					applyRecordOnView(new Record(value), container, col);
					continue;
				}
				
				// Keys without a view tagged "db_" plus the key path are skipped.
				View v = container.findViewWithTag("db_"+col);
				if (v != null) {
					applyDataOnView(v, value, imageAnimation);
				}

			} catch (Exception e) {
				// A failing field is logged, and the remaining entries are still applied.
				Log.w("DalmeriaActivity", "On field `" +col+"` - "+ e.toString() +": "+ e.getMessage());
				e.printStackTrace();
			}
		}
	}

	public void applyDataOnView(View v, final Object value, final Animation animation) throws IOException {
		if (v == null) return;
		if (v instanceof TextView) {
			if (value != null) {
				String setValue;
				if (value instanceof Integer) {
					setValue = Integer.toString((Integer) value);
				} else {
					// Values other than Integer are cast to String, so other types throw
					// ClassCastException, which applyRecordOnView logs.
					setValue = (String) value;
				}	
				((TextView) v).setText(setValue);
				v.setVisibility(View.VISIBLE);
			} else {
				// A null value hides the text view instead of clearing it.
				v.setVisibility(View.GONE);
			}
		} else if (v instanceof DatePicker) {
			if (value != null) {
				String setDate;
				if (value instanceof Integer) {
					setDate = Integer.toString((Integer) value);
				} else {
					setDate = (String) value;
				}
				// Expects "year-month-day"; fewer parts or non-digits throw. updateDate counts
				// months from 0.
				String[] date = setDate.split("-", 3);
				((DatePicker) v)
						.updateDate(Integer.parseInt(date[0]),
								Integer.parseInt(date[1]) - 1,
								Integer.parseInt(date[2]));
				v.setVisibility(View.VISIBLE);
			}
		} else if (v instanceof EditText) {
			if (value != null) {
				String valueString = "";
				if (value instanceof Integer) {
					if (value != null) {
						valueString = Integer.toString((Integer) value);						
						((EditText) v).setText(valueString);
					}
				} else {
					valueString = (String) value;
					((EditText) v).setText(valueString);
				}
			} else {
				((EditText) v).setText("");
			}
		} else if (v instanceof ImageView) {
			((ImageView) v).setImageDrawable(getDrawable(R.drawable.empty));
			((ImageView) v).setBackgroundDrawable(getDrawable(R.drawable.empty));
			// Both drawables were reset to the empty image first. A String or null goes to
			// RemoteContent with the list animation, an Integer is treated as a drawable resource
			// id, and anything else is decoded as image bytes.
			if (value instanceof String || value == null) {
				RemoteContent.readImage(
						this, (ImageView) v, (String) value, R.drawable.empty, imageListAnimation
				);
			} else  if (value instanceof Integer) {
				((ImageView) v).setBackgroundDrawable(getDrawable((Integer) value));
				if (animation != null) ((ImageView) v).startAnimation(animation);
			} else {
				// Decode raw image bytes off the UI thread
				final class BitmapWorker extends  AsyncTask<Object, Integer, BitmapDrawable> {
					@Override
					public BitmapDrawable doInBackground(Object... params) {
						// Decodes the whole array; bytes that are not an image give a null bitmap.
						byte[] data = (byte[])params[0];
						return new BitmapDrawable(
								context.getResources(), 
								BitmapFactory.decodeByteArray(data, 0, data.length)
						);
					}
					
					/**
					 * Runs on the UI thread, so the view can be changed here.
					 */
					@Override
					public void onPostExecute(BitmapDrawable bitmap) {
						((ImageView) v).setBackgroundDrawable(bitmap);
						if (animation != null) ((ImageView) v).startAnimation(animation);
					}
				}
				
				// The value becomes params[0] of doInBackground.
				new BitmapWorker().execute(value);
			}
		}
	}

	/**
	 * Another safe way to set content view
	 * 
	 * @param title
	 * @param layoutResID
	 */
	protected void setContentView(final String title, final Integer layoutResID) {
		// Every setContentView overload here ends in the (String, Record, Integer) version.
		setContentView(title, null,  layoutResID);
	}
	
	/**
	 * Another safe way to set content view
	 * 
	 * @param title
	 * @param layoutResID
	 */
	protected void setContentView(final Integer title, final Integer layoutResID) {
		setContentView(getResources().getString(title), null,  layoutResID);
	}

	/**
	 * Set content view on given layout and populate it with
	 * a given Record
	 * 
	 * @param data
	 * @param layoutResID
	 */
	protected void setContentView(final Record data, final Integer layoutResID) {
		// The cast selects the String overload, because a bare null would be ambiguous with the
		// Integer title overload.
		setContentView((String) null, data, layoutResID);
	}
	
	/**
	 * Set content view by a given Integer ID
	 * and populate it with a given Record
	 * 
	 * @param title
	 * @param data
	 * @param layoutResID
	 */
	protected void setContentView(final Integer title, final Record data, final Integer layoutResID) {
		setContentView(getResources().getString(title), data, layoutResID);
	}
	
	/**
	 * Another safe way to set content view
	 * 
	 * @param title
	 * @param data
	 * @param layoutResID
	 */
	protected void setContentView(final String title, final Record data, final Integer layoutResID) {
		// The layout is set first so that setTitle and applyRecordOnView can find its views.
		super.setContentView(layoutResID);
		if (title != null) setTitle(title);
		if (data != null) applyRecordOnView(data, null);
	}
	
	@Override
	public void onBackPressed() {
		// An open global menu consumes the back press.
		if (globalMenuIsOpen) {
			hideGlobalMenu();
		} else {
			confirmedExit = false;
			super.onBackPressed();
		}
	}

	/**
	 * Shows a cancelable dialog on given AsyncTask
	 * 
	 * @param task
	 * @param title
	 * @param message
	 */
	public ProgressDialog showCancelableDialog(final AsyncTask<?, ?, ?> task, String title, String message) {

		// The dialog is shown at once and returned so the caller can dismiss it when the task
		// ends.
		ProgressDialog dialog = ProgressDialog.show(this, title, message);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
			@Override
			public void onCancel(DialogInterface dialog) {
				// Passing true lets AsyncTask interrupt the task's thread if it is running.
				task.cancel(true);
			}
		});
		return dialog;
	}
	
	protected void setTitle(String title) {
		if (title != null) {
			// Only a TextView with id title in the layout receives the text; without one, nothing
			// happens.
			View maybeTitle = findViewById(R.id.title);
			if (maybeTitle != null && maybeTitle instanceof TextView)
				((TextView) maybeTitle).setText(title);
		}
	}
	
	protected void onClick(Integer id, View.OnClickListener callback) {
		View view = findViewById(id);
		// A missing view is ignored.
		if (view != null) view.setOnClickListener(callback);
	}
	
	protected void finish(final String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		finish();
	}

	protected void finish(final Integer message) {
		Toast.makeText(this, getResources().getString(message),
				Toast.LENGTH_SHORT).show();
		finish();
	}
	
	/**
	 * Finishing and restarting with the same intent gives a new instance, whose first resume runs
	 * the intent's action again.
	 */
	public void refresh() {
		finish();
		startActivity(getIntent());
		
	}
	
	public void showToast(final String message, boolean longer) {
		Toast.makeText(this, message, (longer) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
	
	public void showToast(final String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	public void toggleKeyboard(boolean show) {

		if (show) {
			// Shows the keyboard by forcing the window's soft input state.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		} else {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Requires a view with id title in the layout, since its window token is used to hide
			// the keyboard.
			imm.hideSoftInputFromWindow(findViewById(R.id.title).getWindowToken(), 0);
		}
	}
}
