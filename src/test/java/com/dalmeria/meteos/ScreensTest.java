/*
 * Drives the app's screens end to end under Robolectric: each test installs afresh, launches from
 * Dispatcher, follows the activities the app starts through Phone, and checks views, toasts, the
 * database, notifications and alarms. Downloads are answered by FeedServer, so expected values
 * such as Beograd's 12 come from its places file. Tests mark stored data by saving a temperature
 * of 30 into place 13274, Beograd: a 30 on screen shows stored data, a 12 a fresh download. The
 * static helpers are shared with RulesTest and WidgetsTest.
 */
package com.dalmeria.meteos;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalmeria.meteos.models.LocationModel;
import com.dalmeria.zap.Dispatcher;
import com.dalmeria.zap.data.Record;
import com.dalmeria.zap.view.LockingHorizontalScrollView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubs.FeedServer;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics give decoded images real pixels, which mapColour reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

	@Before
	public void install() throws Exception {
		// A fresh install before each test: empty database, online, located near Belgrade.
		Phone.install(true);
	}

	/**
	 * Starts Dispatcher as the launcher would; Phone.run then creates each activity the app starts
	 * in turn and returns the last, the Index screen after a successful first download or the
	 * splash when offline.
	 */
	static Activity launch() throws Exception {
		return Phone.run(new Intent(Intent.ACTION_MAIN).setClass(Phone.app(), Dispatcher.class));
	}

	/**
	 * Row count of a table through a raw COUNT(*) query; the table name goes straight into the
	 * SQL.
	 */
	static int count(String table) {
		return new LocationModel(Phone.app()).query("SELECT COUNT(*) AS n FROM " + table).get(0).getInt("n");
	}

	static Record place(String id) {
		return new LocationModel(Phone.app()).read(new String[] { "*" }, Integer.valueOf(id));
	}

	/**
	 * Arguments alternate field name and value; saving a record with an existing id changes that
	 * place's stored fields, as the tests that read them back show.
	 */
	static void save(Object... fields) throws Exception {
		new LocationModel(Phone.app()).save(new Record(fields));
	}

	/**
	 * Idling the main looper lets the click's posted work and AsyncTask results run before the
	 * caller asserts; the activity is returned so taps chain.
	 */
	static Activity tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		Phone.idle();
		return activity;
	}

	/**
	 * The i-th page in the row with id wide, one page per place shown.
	 */
	static View page(Activity activity, int i) {
		return ((ViewGroup) activity.findViewById(R.id.wide)).getChildAt(i);
	}

	/**
	 * The drawable resource id the background was created from, or 0 with no background, so tests
	 * can tell which image shows.
	 */
	static int resource(View view) {
		return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/** The Index screen again, as its logo opens it. */
	static Activity index(Activity activity) throws Exception {
		// Only the started intent is created here; the old activity stays, and the new one is
		// returned.
		tap(activity, R.id.logo);
		return Phone.next();
	}

	@Test
	public void launchDownloadsTheFeedAndOpensIndex() throws Exception {
		Activity index = launch();
		assertTrue(index instanceof IndexActivity);
		assertEquals("Podaci su ažurirani", ShadowToast.getTextOfLatestToast());
		assertEquals("Beograd", Phone.texts(page(index, 0)).get(0));
		// One stored location per place of the feed and five forecasts each, FeedServer writing
		// one forecast per comma-separated day of a places.txt line.
		assertEquals(FeedServer.places().size(), count("locations"));
		assertEquals(5 * FeedServer.places().size(), count("forecasts"));
		// The first run posts notification 1 and schedules an alarm for NotificationService.
		assertNotNull(shadowOf((NotificationManager) index.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
		assertEquals(NotificationService.class.getName(), shadowOf(shadowOf((AlarmManager) index.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void offlineFirstRunAsksForTheInternetAndCloses() throws Exception {
		Phone.setOnline(false);
		// Without a network the launch stops on the splash screen rather than reaching Index.
		Activity splash = launch();
		assertTrue(splash instanceof Sinhronizacija);
		assertEquals("Potrebno je imati internet konekciju pri prvom pokretanju aplikacije.", ShadowToast.getTextOfLatestToast());
		assertFalse(splash.isFinishing());
		// The splash closes only after a delay: it stays open until three seconds of main-looper
		// time pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void dataUnderAnHourOldIsNotDownloadedAgain() throws Exception {
		launch();
		// Written after the first download; a second launch within the hour must show it, not the
		// feed's value, and show no update toast.
		save("id", 13274, "temperature", "30");
		ShadowToast.reset();
		Activity index = launch();
		assertEquals("30", Phone.texts(page(index, 0)).get(2));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void indexListsTheFavouritesWithTheNearestFirst() throws Exception {
		// Close to Palić, so Palić is listed first although Beograd, 13274, was made a favourite
		// before it.
		Phone.locate(46.10, 19.77);
		Activity index = launch();
		save("id", 13274, "favorite", 1);
		save("id", 13067, "favorite", 1);
		// The favourites were saved after Index was built, so it is opened again to read them.
		index = index(index);
		ListView favourites = index.findViewById(R.id.list_main);
		assertEquals(2, favourites.getCount());
		assertEquals("Palić", ((Record) favourites.getItemAtPosition(0)).get("name"));
		assertEquals("Beograd", ((Record) favourites.getItemAtPosition(1)).get("name"));
		// One page and one dot per favourite.
		assertEquals(2, ((ViewGroup) index.findViewById(R.id.wide)).getChildCount());
		assertEquals(2, ((ViewGroup) index.findViewById(R.id.dots_list)).getChildCount());
		assertEquals(View.GONE, index.findViewById(R.id.emptyFavoritsText).getVisibility());
	}

	@Test
	public void indexWithoutFavouritesShowsTheHintThatOpensTheMenu() throws Exception {
		Activity index = launch();
		assertEquals(View.VISIBLE, index.findViewById(R.id.emptyFavoritsText).getVisibility());
		tap(index, R.id.emptyFavoritsText);
		assertEquals(View.VISIBLE, index.findViewById(R.id.a_menu).getVisibility());
	}

	@Test
	public void detailsShowThePlaceItsNextDaysAndSwipeOn() throws Exception {
		Activity index = launch();
		save("id", 13067, "favorite", 1);
		index = index(index);
		// A tap on a page opens the details screen for that place.
		page(index, 0).performClick();
		Activity details = Phone.next();
		assertTrue(details instanceof LocationActivity);
		View beograd = page(details, 0);
		// Each string must appear among the page's visible texts; their order isn't checked.
		for (String text : new String[] { "Beograd", "12", "14°C", "8°C", "9°C", "65", "I", "3", "1016", "6° / 12°", "3° / 11°" }) {
			assertTrue(text, Phone.texts(beograd).contains(text));
		}
		assertEquals(R.drawable.wind_ic_i, resource(beograd.findViewWithTag("db_winddirection")));
		assertEquals(7, ((ViewGroup) beograd.findViewById(R.id.bottom_container)).getChildCount());
		int background = resource(details.findViewById(R.id.bg_image));
		assertNotEquals(0, background);

		// The fling moves to the second page, which sets its own background and fills the second
		// dot.
		fling(details.findViewById(R.id.lockingScrollView));
		assertEquals(R.drawable.bg_weather_4, resource(details.findViewById(R.id.bg_image)));
		ViewGroup dots = details.findViewById(R.id.dots_list);
		assertEquals(R.drawable.dotbtn_empty, resource(dots.getChildAt(0)));
		assertEquals(R.drawable.dotbtn_full, resource(dots.getChildAt(1)));

		// A slow drag half a page to the right, with no fling, goes back a page.
		LockingHorizontalScrollView pages = details.findViewById(R.id.lockingScrollView);
		// Settling first ends the fling's scroll; the slow drag then moves 160 px right over three
		// seconds, too slow for a fling, and the pages go back to position 0.
		settle(pages);
		swipe(pages, 1000, 60, 140, 220, 220);
		settle(pages);
		assertEquals(0, pages.getPosition());
	}

	/** A finger's quick swipe to the left, to the next page. */
	static void fling(View view) {
		// Steps 10 ms apart from x 280 to 60: 220 px to the left in 40 ms.
		swipe(view, 10, 280, 220, 140, 60);
	}

	/** The pages a second on, once their scrolling has ended and the next frame is drawn. */
	static void settle(View pages) {
		// A second of looper time lets the scroller finish; computeScroll then moves the view to
		// where the scroller ended, as the next frame would.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pages.computeScroll();
	}

	/** A finger that moves through the xs, a step each interval, and is lifted at the last. */
	static void swipe(View view, int interval, int... xs) {
		// Every event shares the down time and is stamped interval ms after the previous one, with
		// y fixed at 200; the first x is ACTION_DOWN, the last ACTION_UP and those between
		// ACTION_MOVE, so two xs give no move.
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(down, down + interval * i, action, xs[i], 200, 0);
			view.dispatchTouchEvent(event);
			// Returns the event to MotionEvent's pool once it is dispatched.
			event.recycle();
		}
		Phone.idle();
	}

	@Test
	public void starMakesAPlaceAFavouriteThatIndexLists() throws Exception {
		Activity index = launch();
		page(index, 0).performClick();
		Activity details = Phone.next();
		View star = page(details, 0).findViewById(R.id.favorite_icon);
		assertEquals(R.drawable.btn_favorite_inactive, resource(star));
		// The star changes its drawable and stores favorite as the string "1".
		star.performClick();
		assertEquals(R.drawable.btn_favorite_active, resource(star));
		assertEquals("1", place("13274").get("favorite"));
		ListView favourites = index(details).findViewById(R.id.list_main);
		assertEquals(1, favourites.getCount());
		assertEquals("Beograd", ((Record) favourites.getItemAtPosition(0)).get("name"));
	}

	@Test
	public void menuListsEveryPlaceAndBackClosesIt() throws Exception {
		// tap returns the Index, so the menu is open on it.
		Activity index = tap(launch(), R.id.menu_btn);
		View menu = index.findViewById(R.id.a_menu);
		assertEquals(View.VISIBLE, menu.getVisibility());
		ListView places = index.findViewById(R.id.list);
		assertEquals(FeedServer.places().size(), places.getCount());
		// Back first closes the open menu and leaves the activity running.
		index.onBackPressed();
		assertEquals(View.GONE, menu.getVisibility());
		assertFalse(index.isFinishing());

		tap(index, R.id.menu_btn);
		// The row for position 1 is built from the adapter afresh; a click on its item view opens
		// details for that place, Niš.
		places.getAdapter().getView(1, null, places).findViewById(R.id.item).performClick();
		Activity details = Phone.next();
		assertTrue(details instanceof LocationActivity);
		assertEquals("Niš", Phone.texts(page(details, 0)).get(0));
	}

	@Test
	public void menuButtonsOpenTheirScreens() throws Exception {
		Activity index = tap(launch(), R.id.menu_btn);
		tap(index, R.id.home_btn);
		assertTrue(Phone.next() instanceof IndexActivity);
		tap(index, R.id.settings_btn);
		assertTrue(Phone.next() instanceof SettingsActivity);
		tap(index, R.id.map_btn);
		assertTrue(Phone.next() instanceof MapsActivity);
		// Offline, the map button shows an error toast and starts nothing, so next returns null.
		Phone.setOnline(false);
		tap(index, R.id.map_btn);
		assertEquals("Došlo je do greške u internet konekciji", ShadowToast.getTextOfLatestToast());
		assertNull(Phone.next());
	}

	@Test
	public void refreshDownloadsAgainAndReloadsTheScreen() throws Exception {
		Activity index = launch();
		save("id", 13274, "temperature", "30");
		// Sync downloads again, overwriting the 30 with the feed's 12, finishes this Index and
		// starts a new one, which shows the 12.
		tap(index, R.id.sync);
		assertEquals("Podaci su ažurirani", ShadowToast.getTextOfLatestToast());
		assertTrue(index.isFinishing());
		assertEquals("12", Phone.texts(page(Phone.next(), 0)).get(2));

		Phone.setOnline(false);
		tap(index, R.id.sync);
		// The offline sync toast differs in wording from the map's.
		assertEquals("Došlo je greške u internet vezi", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPlaceNewToTheFeedIsStoredBesideTheKnownOnes() throws Exception {
		Activity index = launch();
		// Deleting Novi Sad and syncing inserts it again beside the stored places, leaving one row
		// per feed place and no duplicates.
		new LocationModel(Phone.app()).delete(13168);
		tap(index, R.id.sync);
		assertEquals("Novi Sad", place("13168").get("name"));
		assertEquals(FeedServer.places().size(), count("locations"));
	}

	/** A feed whose every forecast has a field that the app doesn't know. */
	static HttpServer feedWithAnUnknownField() throws Exception {
		// Port 0 lets the OS pick a free port, read back through getAddress.
		HttpServer feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		feed.createContext("/", exchange -> {
			// Every request gets the whole feed, with a gust element put before each min element,
			// which FeedServer writes only inside forecasts.
			byte[] body = FeedServer.feed(null).replace("<min>", "<gust>9</gust><min>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		feed.start();
		return feed;
	}

	@Test
	public void aFeedWithAnUnknownForecastFieldChangesNothing() throws Exception {
		Activity index = launch();
		save("id", 13274, "temperature", "30");
		HttpServer feed = feedWithAnUnknownField();
		String url = AppActivity.URL;
		// URL is static, so it points at this server for the one sync and is restored in finally,
		// with the server stopped, even if the tap throws.
		AppActivity.URL = "http://127.0.0.1:" + feed.getAddress().getPort() + "/";
		try {
			tap(index, R.id.sync);
		} finally {
			AppActivity.URL = url;
			feed.stop(0);
		}
		// The stored temperature and the forecast count are unchanged: the feed with the unknown
		// field writes nothing.
		assertEquals("30", place("13274").get("temperature"));
		assertEquals(5 * FeedServer.places().size(), count("forecasts"));
	}

	@Test
	public void mapsShowSerbiaAndEuropeByTheirTabs() throws Exception {
		// The inner tap opens the menu, the outer one the map.
		tap(tap(launch(), R.id.menu_btn), R.id.map_btn);
		Activity maps = Phone.next();
		TextView srbija = maps.findViewById(R.id.srbija), evropa = maps.findViewById(R.id.evropa);
		// A pixel of the shown map tells Serbia's map from Europe's; the selected tab's text is
		// white, the other's dim.
		int serbia = mapColour(maps);
		assertEquals(maps.getColor(R.color.txt_white), srbija.getCurrentTextColor());
		assertEquals(View.GONE, maps.findViewById(R.id.animation_image).getVisibility());

		tap(maps, R.id.evropa);
		assertEquals(maps.getColor(R.color.txt_white), evropa.getCurrentTextColor());
		assertEquals(maps.getColor(R.color.txt_dim), srbija.getCurrentTextColor());
		assertNotEquals(serbia, mapColour(maps));

		tap(maps, R.id.srbija);
		assertEquals(serbia, mapColour(maps));
	}

	static int mapColour(Activity maps) {
		View map = maps.findViewById(R.id.map_image);
		assertEquals(View.VISIBLE, map.getVisibility());
		// The pixel at 160, 120 of the map's bitmap; the map must be visible first.
		return ((BitmapDrawable) ((android.widget.ImageView) map).getDrawable()).getBitmap().getPixel(160, 120);
	}

	@Test
	public void settingsTurnTheNotificationOffAndOn() throws Exception {
		tap(tap(launch(), R.id.menu_btn), R.id.settings_btn);
		Activity settings = Phone.next();
		NotificationManager notifications = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
		AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
		assertEquals(R.drawable.sett_btn_on, resource(settings.findViewById(R.id.img_notification)));

		tap(settings, R.id.img_notification);
		assertEquals(R.drawable.sett_btn_off, resource(settings.findViewById(R.id.img_notification)));
		// Turning notifications off cancels notification 1 and leaves no alarm scheduled at all.
		assertNull(shadowOf(notifications).getNotification(1));
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

		tap(settings, R.id.img_notification);
		assertEquals(R.drawable.sett_btn_on, resource(settings.findViewById(R.id.img_notification)));
		assertNotNull(shadowOf(notifications).getNotification(1));
	}

	@Test
	public void settingsTurnThePagesBackgroundsOffAndPickThePlace() throws Exception {
		tap(tap(launch(), R.id.menu_btn), R.id.settings_btn);
		Activity settings = Phone.next();
		tap(settings, R.id.img_background);
		assertEquals(R.drawable.sett_btn_off, resource(settings.findViewById(R.id.img_background)));

		Spinner places = settings.findViewById(R.id.spinner1);
		// The first spinner entry is the current location; entry 2 is a stored place whose id is
		// saved under widget_city in the auto_sync preferences.
		assertEquals("Trenutna lokacija", places.getItemAtPosition(0));
		places.setSelection(2);
		// Idling runs the spinner's selection listener.
		Phone.idle();
		assertEquals(13388, settings.getSharedPreferences("auto_sync", 0).getInt("widget_city", -1));

		// With backgrounds off, a details page opened from Index has no background image.
		page(index(settings), 0).performClick();
		assertEquals(0, resource(Phone.next().findViewById(R.id.bg_image)));
	}

	@Test
	public void publisherLogoOpensTheStore() throws Exception {
		// The two activities are built directly rather than through Phone.run, so the test stays
		// on the splash screen to click its logo.
		Robolectric.buildActivity(Dispatcher.class, new Intent(Intent.ACTION_MAIN)).setup();
		Activity splash = Robolectric.buildActivity(Sinhronizacija.class, shadowOf(Phone.app()).getNextStartedActivity()).setup().get();
		splash.findViewById(R.id.logo_dalmeria).performClick();
		Intent store = shadowOf(Phone.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://search?q=pub:\"Example Publisher\""), store.getData());
	}
}
