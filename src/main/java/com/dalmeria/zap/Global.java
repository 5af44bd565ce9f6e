package com.dalmeria.zap;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common Dalmeria statics
 *
 */
final public class Global {

	/**
	 * The application context
	 */
	public static Context context = null;
	
	/**
	 * No network connection is available
	 */
	public static final int NETWORK_NONE 	= 0;
	
	/**
	 * Mobile internet connection
	 */
	public static final int NETWORK_MOBILE 	= 1;
	
	/**
	 * Wi-Fi internet connection
	 */
	public static final int NETWORK_WIFI 	= 2;
	
	/**
	 * Network connection error
	 */
	public static final int NETWORK_ERROR 	= NETWORK_NONE;
	
	/**
	 * Setting this value will force Global.getNetworkConnection()
	 * to return the same result.
	 */
	private static final Integer setNetworkConnection = null;

	/**
	 * Returned by Global.getDateAndTime() when setNetworkConnection is set.
	 */
	private static final String setDateAndTime = null;
	
	/**
	 * Returns the current type of network connection.
	 * <p>
	 * <code>
	 * 	Global.NETWORK_NONE
	 * 		no connection to internet
	 * 	Global.NETWORK_MOBILE
	 * 		user is connected via the mobile network
	 * 	Global.NETWORK_WIFI
	 * 		user is connected via wi-fi network
	 * </code>
	 * -1 when there is no context or the lookup failed.
	 * @return
	 */
	public static Integer getNetworkConnection() {
		// When the override is set it is returned with no system lookup.
		if (setNetworkConnection != null) {
			return setNetworkConnection;
		}
		try {
			if (context != null) {
				ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

				// Returns the first connected type in list order, so if both are up the result
				// depends on that order.
				NetworkInfo[] netInfo = cm.getAllNetworkInfo();

				for (NetworkInfo ni : netInfo) {
					if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
						if (ni.isConnected()) return Global.NETWORK_WIFI;
					} else if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
						if (ni.isConnected()) return Global.NETWORK_MOBILE;
					}
				}
				
				return Global.NETWORK_NONE;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only with no context or after an exception, and -1 is none of the NETWORK_
		// constants.
		return -1;
	}
	
	/**
	 * Returns MySQL formated date and time yyyy-m-d h:m:s
	 * @return
	 */
	public static String getDateAndTime() {
		// Shares the network override flag, so forcing the network also forces this value.
		if (setNetworkConnection != null) return setDateAndTime;
		DateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.US);
		Calendar cal = Calendar.getInstance();
		return dateFormat.format(cal.getTime());
	}
	
	/**
	 * Checks if URL is valid for use, like http GET
	 * 
	 * @param (String) URL to check
	 * @return
	 */
	public static String validURL(String URL) {
		// Null, empty or up to two characters after trimming all yield "".
		if (URL == null || URL.trim().length() <= 2) return ""; 
		if (URL.indexOf("://") < 0) URL = "http://" + URL.trim();
		return URL.trim().replaceAll("\n", "");
	}

	private static long timerStarted = 0;
	
	/**
	 * Start timer
	 * @return
	 */
	public static long startTimer() {
		timerStarted = System.currentTimeMillis();
		return timerStarted;
	}
	
	/**
	 * Stop timer.
	 * 
	 * @return long
	 */
	public static long endTimer() {
		long ret = -1;
		
		// Zero marks no running timer; a second end call without a start returns -1.
		if (timerStarted == 0) {
			Log.e("Timer", "No active timers to measure.");
		} else {
			// One static start time, so nested or overlapping timers overwrite each other.
			ret = System.currentTimeMillis() - timerStarted; 
			timerStarted = 0;
			Log.i("TIMER", ret+"");
		}
		
		return ret;
	}
	
	/**
	 * The MD5 method
	 * 
	 * @param string
	 * @return
	 */
	public static String md5(String string) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	    md.update(string.getBytes());
	    // Padded with leading zeros to the 32 hex characters of an MD5.
	    return String.format("%032x", new BigInteger(1, md.digest()));
	}
	
	/**
	 * Only the first match is used; entry 0 is the whole match, then each group, with null for
	 * groups that matched nothing.
	 */
	public static ArrayList<String> match(String pattern, String content) {
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(content); 
		boolean b = m.find();
		if (b) {
			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i <= m.groupCount(); i++) {
				list.add(m.group(i));
			}
			return list;
		}
		return null;
	}
	
	public static  void setNotification(int id, String title, String body, Intent in, Notification notification) {
		PendingIntent contentIntent;
		NotificationManager 		notificationManager;
		
		// The notification clears itself once tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;					
		// Request code 0 for every call, so a new PendingIntent can match an earlier one for an
		// equal intent; its extras are then replaced by this intent's.
		contentIntent = PendingIntent.getActivity(Global.context, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(Global.context, title, body, contentIntent);
		notificationManager = (NotificationManager) Global.context.getSystemService(Context.NOTIFICATION_SERVICE);	
		notificationManager.notify(id, notification);
	}
}
