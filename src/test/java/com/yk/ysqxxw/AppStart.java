/*
 * Starts the backend stub first, so the splash screen's requests have a server to talk to, and
 * then drives two activities by hand. Robolectric only records an intent that an activity starts.
 * The test therefore waits for the splash screen's intent, consumes it and starts that activity
 * itself, printing each screen's visible text along the way.
 */
package com.yk.ysqxxw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: under Robolectric, with the stub backend running, launches the
 * manifest's launcher activity, runs the looper until the splash has moved on and prints the
 * screen that shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		TestSupport.backend();
		// The package manager's launch intent for the app's own package names the manifest's
		// launcher activity as its component.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity splash = TestSupport.start(activityClass(launch), launch);
		show(splash);
		// Polls until the splash screen has started something; peeking does not consume the
		// intent, so the next line can still take it.
		TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity screen = TestSupport.start(activityClass(next), next);
		// Gives the second screen time to run its delayed work before its text is printed.
		TestSupport.idle(1500);
		show(screen);
	}

	private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
		// asSubclass throws ClassCastException if the named class is not an Activity.
		return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
	}

	private static void show(Activity activity) {
		System.out.println("== screen: " + activity.getClass().getSimpleName());
		// TestSupport.texts collects the visible text under the window's decor view, so the whole
		// screen is printed, not just the content view.
		System.out.print(TestSupport.texts(activity.getWindow().getDecorView()));
	}
}
