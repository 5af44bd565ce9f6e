/*
 * The start: runs the app on a stand-in phone (Phone) with the feed's stand-in (FeedServer). It
 * sends Dispatcher the launcher intent, follows the app to its screen, prints the screen's texts
 * and the last toast, and saves the screen as target/screen.png.
 * Run: mvn -q test -Dtest=Start (add -Dnetwork=offline for a phone with no network)
 */
package stubs;

import android.app.Activity;
import android.content.Intent;

import com.dalmeria.zap.Dispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Phone.install(!"offline".equals(System.getProperty("network")));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(Phone.app(), Dispatcher.class);
		Activity screen = Phone.run(launcher);
		System.out.println("== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : ""));
		for (String text : Phone.texts(screen.getWindow().getDecorView())) System.out.println(text);
		System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
		Phone.screenshot(screen, new File("target/screen.png"));
	}
}
