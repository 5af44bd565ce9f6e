/*
 * Tests the notification service, the small and big home-screen widgets and the widget alarm.
 * Before each test a fresh install downloads the feed and then Beograd's temperature is set to 30,
 * so a 30 shows that a widget reads stored data and a 12 shows a fresh download from FeedServer.
 * Services that the app starts run only when a test calls Phone.runServices.
 */
package com.dalmeria.meteos;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.zap.Dispatcher;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stubs.FeedServer;
import stubs.Phone;

import static com.dalmeria.meteos.ScreensTest.place;
import static com.dalmeria.meteos.ScreensTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * HomeScreen passes an update for a provider on to each of its widgets, so getViewFor shows what
 * the provider last sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreen.class)
public class WidgetsTest {

	@Before
	public void installAndSync() throws Exception {
		Phone.install(true);
		ScreensTest.launch();
		save("id", 13274, "temperature", "30");
	}

	static ShadowAppWidgetManager home() {
		return shadowOf(AppWidgetManager.getInstance(Phone.app()));
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE));
	}

	static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	/** The widget as the home screen adds it, once the services that it starts have run. */
	static int add(Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
		// createWidget sends the provider its update; runServices then runs the services that
		// update starts, so the widget shows their result.
		int id = home().createWidget(provider, layout);
		Phone.runServices();
		return id;
	}

	static Notification notification() {
		return shadowOf((NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	@Test
	public void notificationAlarmDownloadsThePlaceAndPostsIt() throws Exception {
		// Fires the next scheduled alarm, the notification one set at launch, as the system would.
		alarms().getNextScheduledAlarm().operation.send();
		Phone.runServices();
		// The service downloaded the place again, replacing the stored 30.
		assertEquals("12", place("13274").get("temperature"));
		Notification notification = notification();
		assertEquals(R.drawable.temp_12, notification.icon);
		// apply inflates the notification's RemoteViews into a real view to read.
		View view = notification.contentView.apply(Phone.app(), null);
		assertEquals("Beograd", text(view, R.id.city_name));
		assertEquals("12°C", text(view, R.id.temp));
		assertEquals(Dispatcher.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void notificationIsForTheNearestPlaceAndKeepsNoLocationRequest() throws Exception {
		// Near Niš, so the notification is for Niš rather than Beograd.
		Phone.locate(43.5, 21.7);
		alarms().getNextScheduledAlarm().operation.send();
		Phone.runServices();
		assertEquals("Niš", text(notification().contentView.apply(Phone.app(), null), R.id.city_name));
		// A second location update after the service ran; no network location request may remain
		// registered.
		Phone.locate(43.5, 21.7);
		Phone.idle();
		assertEquals(0, shadowOf((LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE))
				.getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
	}

	@Test
	public void placeStoredWithoutATemperatureKeepsTheNotificationShown() throws Exception {
		Phone.setOnline(false);
		// Offline, so nothing is downloaded; the stored null temperature must not take away the
		// notification, which still shows 12°C.
		save("id", 13274, "temperature", null);
		assertNull(place("13274").get("temperature"));
		alarms().getNextScheduledAlarm().operation.send();
		Phone.runServices();
		assertEquals("12°C", text(notification().contentView.apply(Phone.app(), null), R.id.temp));
	}

	@Test
	public void smallWidgetShowsTheStoredPlaceAndRefreshesIt() throws Exception {
		int id = add(MeteosWidget.class, R.layout.widget_layout);
		View widget = home().getViewFor(id);
		assertEquals("Beograd", text(widget, R.id.city_name));
		assertEquals("30°C", text(widget, R.id.temp));
		assertEquals("14°C", text(widget, R.id.max_value));
		assertEquals("8°C", text(widget, R.id.min_value));
		// The date line shows the stored datetime string as it is.
		assertEquals(place("13274").get("datetime"), text(widget, R.id.city_date));

		// The refresh click starts a service; the widget is read again through getViewFor since
		// the update replaced its views.
		widget.findViewById(R.id.refresh_image).performClick();
		Phone.runServices();
		assertEquals("12", place("13274").get("temperature"));
		assertEquals("12°C", text(home().getViewFor(id), R.id.temp));

		// The centre of the widget opens the app at Dispatcher.
		widget.findViewById(R.id.widget_center).performClick();
		assertEquals(Dispatcher.class.getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bigWidgetAlsoShowsTheNextFourDays() throws Exception {
		View widget = home().getViewFor(add(MeteosWidgetBig.class, R.layout.widget_layout_big));
		assertEquals("Beograd", text(widget, R.id.city_name));
		// Min and max of the first and fourth forecast days as the feed gives them for Beograd.
		assertEquals("6° / 12°", text(widget, R.id.temp_forecast1));
		assertEquals("3° / 11°", text(widget, R.id.temp_forecast4));
		assertTrue(text(widget, R.id.week_day4).length() > 0);
	}

	@Test
	public void bigWidgetRefreshDownloadsAndAFeedThatFailsKeepsTheForecasts() throws Exception {
		int id = add(MeteosWidgetBig.class, R.layout.widget_layout_big);
		home().getViewFor(id).findViewById(R.id.refresh_image).performClick();
		Phone.runServices();
		assertEquals("12°C", text(home().getViewFor(id), R.id.temp));

		// The 30 marks stored data again; URL_ONE, the single-place address ending in wmo=, points
		// at a feed with an unknown forecast field and is restored afterwards.
		save("id", 13274, "temperature", "30");
		HttpServer feed = ScreensTest.feedWithAnUnknownField();
		String url = AppActivity.URL_ONE;
		AppActivity.URL_ONE = "http://127.0.0.1:" + feed.getAddress().getPort() + "/?wmo=";
		try {
			home().getViewFor(id).findViewById(R.id.refresh_image).performClick();
			Phone.runServices();
		} finally {
			AppActivity.URL_ONE = url;
			feed.stop(0);
		}
		// The failed refresh keeps every stored forecast and the stored temperature.
		assertEquals(5 * FeedServer.places().size(), ScreensTest.count("forecasts"));
		assertEquals("30°C", text(home().getViewFor(id), R.id.temp));
	}

	@Test
	public void widgetWithNoStoredPlaceOpensTheApp() throws Exception {
		// A second install empties the database, so the widget has no stored place and starts the
		// app instead.
		Phone.install(true);
		add(MeteosWidget.class, R.layout.widget_layout);
		assertEquals(Dispatcher.class.getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineWidgetKeepsItsDataAndShowsTheRefreshButton() throws Exception {
		Phone.setOnline(false);
		View widget = home().getViewFor(add(MeteosWidgetBig.class, R.layout.widget_layout_big));
		// Offline, the widget keeps the stored 30 and shows its refresh button while the big
		// refresh wrapper is invisible.
		assertEquals("30°C", text(widget, R.id.temp));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.refresh_image).getVisibility());
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.refresh_wrapper_big).getVisibility());
	}

	/**
	 * Counts scheduled alarms whose intent is for WidgetService, leaving the notification alarm
	 * out.
	 */
	static int widgetAlarms() {
		return (int) alarms().getScheduledAlarms().stream().filter(alarm -> shadowOf(alarm.operation).getSavedIntent()
				.getComponent().getClassName().equals(WidgetService.class.getName())).count();
	}

	@Test
	public void hourlyWidgetAlarmComesWithTheFirstWidgetAndGoesWithTheLast() {
		// The provider gets the first-widget and last-widget broadcasts directly; ENABLED
		// schedules one WidgetService alarm and DISABLED cancels it.
		MeteosWidget provider = new MeteosWidget();
		provider.onReceive(Phone.app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		assertEquals(1, widgetAlarms());
		provider.onReceive(Phone.app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertEquals(0, widgetAlarms());
	}
}
