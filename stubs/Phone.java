/*
 * Stand-in for the phone that hosts the app under Robolectric: it lays out what a phone gives the
 * app (its data dir, a network, a location, the proxy that leads to FeedServer), and does what
 * Android does with what the app starts: it creates each started activity from its intent and runs
 * the main looper and AsyncTask's background work, on a thread of its own, until the app is idle.
 * As Android does, it refuses the network to the main thread.
 */
package stubs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.zap.Global;
import com.dalmeria.zap.data.SQLModel;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Phone {

	static HttpServer server;
	/** The JVM's proxy selector, which reads http.proxyHost and http.proxyPort. */
	static ProxySelector jvm;

	/** A phone with the app freshly installed, near Belgrade, online when asked. */
	public static void install(boolean online) throws IOException {
		// The installer makes the app's data dir; a fresh install starts with no database.
		File data = new File("/data/data/com.dalmeria.meteos/databases");
		data.mkdirs();
		// Only the databases are wiped here, while a fresh install on Android also drops the app's
		// shared preferences and other files.
		for (File file : data.listFiles()) file.delete();
		// A new process: nothing is left open or set by an earlier one.
		Global.context = null;
		if (SQLModel.handle != null) SQLModel.handle.close();
		ReflectionHelpers.setStaticField(SQLModel.class, "handleLevel", 0);
		if (server == null) server = FeedServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		if (jvm == null) {
			jvm = ProxySelector.getDefault();
			ProxySelector.setDefault(new ProxySelector() {
				@Override
				public List<Proxy> select(URI uri) {
					// Only connections that ask the ProxySelector, as URL connections do, are
					// refused here; Android refuses any socket use on the main thread.
					if (Looper.getMainLooper().isCurrentThread()) throw new NetworkOnMainThreadException();
					return jvm.select(uri);
				}

				@Override
				public void connectFailed(URI uri, SocketAddress address, IOException e) {
					jvm.connectFailed(uri, address, e);
				}
			});
		}
		setOnline(online);
		locate(44.81, 20.46);
		// Unlike Android, where execute() returns at once, the caller waits here until the
		// background work has ended.
		ShadowPausedAsyncTask.overrideExecutor(Phone::background);
	}

	/** Runs the work on a thread of its own and waits for it; its failure fails the caller. */
	static void background(Runnable work) {
		Throwable[] failure = new Throwable[1];
		Thread thread = new Thread(work);
		thread.setUncaughtExceptionHandler((t, e) -> failure[0] = e);
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		if (failure[0] != null) throw new RuntimeException(failure[0]);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A WIFI network, connected or not, and a MOBILE one that is down. */
	public static void setOnline(boolean online) {
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", online);
		NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false);
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		connectivity.setActiveNetworkInfo(online ? wifi : null);
	}

	static NetworkInfo network(int type, String name, boolean connected) {
		NetworkInfo network = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// A phone's network has a type name; Robolectric's has none.
		ReflectionHelpers.setField(network, "mTypeName", name);
		return network;
	}

	public static void locate(double lat, double lon) {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowLocationManager locations = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		locations.simulateLocation(location);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Starts the activity of the intent, then each activity that the app starts in turn, until
	 * the app starts none; returns the last one created.
	 */
	public static Activity run(Intent intent) throws ClassNotFoundException {
		Activity last = null;
		while (intent != null && intent.getComponent() != null) {
			Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
			idle();
			last = controller.get();
			intent = shadowOf(app()).getNextStartedActivity();
			if (last.isFinishing()) controller.pause().stop().destroy();
		}
		return last;
	}

	/** The activity that the app starts next, created from its intent, as Android would. */
	public static Activity next() throws ClassNotFoundException {
		return run(shadowOf(app()).getNextStartedActivity());
	}

	/** Creates and starts each service that the app started, as Android would, until none is left. */
	public static void runServices() throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(service, intent).create().startCommand(0, 1);
			idle();
		}
	}

	/** The texts that a person sees on the view, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (!view.isShown()) return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	/** Shows each view as it is once its animation has ended, as a person sees it a second on. */
	static void endAnimations(View view) {
		view.clearAnimation();
		if (view instanceof ViewGroup) {
			((ViewGroup) view).setLayoutAnimation(null);
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) endAnimations(((ViewGroup) view).getChildAt(i));
		}
	}

	public static void screenshot(Activity activity, File file) throws IOException {
		View view = activity.getWindow().getDecorView();
		endAnimations(view);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
