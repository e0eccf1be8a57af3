/*
 * Runs ExampleActivity end to end in a JVM test. A local AdServer answers each request path with a
 * file from example/data. The activity is built and made visible so its ad views start, and the
 * main looper is then pumped until the banner, the icon and the interstitial have all reported, or
 * about 30 seconds pass. If the interstitial started an activity, that activity is built from the
 * recorded intent, its close button is clicked and it is torn down, so the close path runs. The
 * server is stopped before each normal return.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import adserver.AdServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs ExampleActivity under Robolectric, the host here, against the stand-in ad server, which
 * answers with the files in example/data. It plays the host's and the user's part: it starts the
 * activity that the SDK asks for, and closes the interstitial with its close button.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
	@Test
	public void run() throws Exception {
		AdServer server = AdServer.start();
		server.answer("api.sdk.example/sc/", 200, data("sdkconfig.json"));
		server.answer("dist.adnetwork.example/adi2/", 200, data("icon.json"));
		server.answer("ad.vendor.example/video/instl/init", 200, data("init.json"));
		server.answer("ad.vendor.example/video/instl/dist", 200, data("dist.json"));
		server.answer("tr.vendor.example/beacon.gif", 200, "");

		// setup() drives the activity through create, start and resume.
		ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// Robolectric leaves the window's views hidden; a device shows them once resumed.
		app.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		Application application = RuntimeEnvironment.getApplication();
		Intent started = null;
		// The loop runs at most 300 rounds of 100 ms, about 30 seconds. Each round sleeps so that
		// the ad threads' HTTP calls can finish, then idles the main looper to run the results
		// they posted. It ends early once a started activity has been seen, the banner holds a
		// child view and the icon has reported.
		for (int i = 0; i < 300 && (started == null || app.banner.getChildCount() == 0 || app.iconResult == null); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedActivity consumes the intent, so the loop only asks for it until one
			// is found.
			if (started == null)
				started = shadowOf(application).getNextStartedActivity();
		}
		System.out.println("banner: " + (app.banner.getChildCount() > 0
				? app.banner.getChildAt(0).getClass().getName() : "nothing shown"));
		// Without a started activity the interstitial never loaded or could not be shown, and the
		// steps below need that intent.
		if (started == null) {
			System.out.println("interstitial: not shown");
			server.stop();
			return;
		}
		// The activity class is resolved by name from the intent, so this works for whatever
		// activity the SDK started. The intent itself is passed on so that its extras reach
		// onCreate.
		ActivityController<? extends Activity> shown = Robolectric.buildActivity(
				Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
		shadowOf(Looper.getMainLooper()).idle();
		closeButton(shown.get()).performClick();
		// The click has already called finish(), so when destroy runs the activity sees
		// isFinishing and broadcasts CLOSE. The idle that follows delivers that broadcast.
		shown.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
	}

	/**
	 * Matches views whose content description contains "close". If none is found, get(0) throws
	 * IndexOutOfBoundsException.
	 */
	private static View closeButton(Activity activity) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, "close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return found.get(0);
	}

	/**
	 * Reads a file under example/data, relative to the working directory, decoded as UTF-8.
	 */
	private static String data(String name) throws Exception {
		return new String(Files.readAllBytes(Paths.get("example", "data", name)), "UTF-8");
	}
}
