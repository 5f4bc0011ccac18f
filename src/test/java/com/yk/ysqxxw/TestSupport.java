/*
 * Shared helpers that drive the app under Robolectric in real time against the stub backend.
 * backend() gives each test a reset server and reset statics. start() and next() build activities
 * through controllers kept in started, which closeAll() later destroys so their timers stop
 * between tests. idle() advances the main looper in 10 ms steps alongside the wall clock, and
 * waitFor() repeats it until a condition holds or 15 seconds pass. login() chains rooms() on
 * MainActivity with next(WebActivity) to reach the main screen.
 */
package com.yk.ysqxxw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.yk.ysqxxw.domain.UserNameInfo;
import com.yk.zwf.service.UartService;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/** Drives the app as a person would: the stub backend, the main looper, screens started by the app. */
public final class TestSupport {

	/**
	 * Phone of the default test account that login() uses.
	 */
	public static final String PHONE = "13800000001";

	/**
	 * Every controller built by start(), in start order, for closeAll to destroy; static, so it
	 * spans tests until cleared.
	 */
	private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	private TestSupport() {
	}

	/** The stub backend with its starting data, and the app as at a fresh start. */
	public static BackendServer backend() {
		// Screens from the previous test are destroyed before the server resets, so their timers
		// cannot touch the new data.
		closeAll();
		BackendServer server = BackendServer.start();
		server.reset();
		newProcess();
		return server;
	}

	/** The app's static state as in a new process; saved preferences and the backend stay. */
	public static void newProcess() {
		UserNameInfo user = UserNameInfo.getInstance();
		// Every static the app keeps across screens is reset here; one left out would carry state
		// from test to test.
		user.setI(0);
		user.setName(null);
		user.setBitmap(null);
		WebActivity.isNo = 0;
		WebActivity.IsSecdIn = false;
		SplashActivity.version = null;
		SplashActivity.loadUrl = null;
	}

	/** Runs the main looper (and the app's worker threads) until cond holds. */
	public static void waitFor(BooleanSupplier cond) {
		// A 15-second deadline on the wall clock; when it passes, an AssertionError fails the
		// test.
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Each round gives worker threads 20 ms and runs the looper messages that came due.
			idle(20);
		}
	}

	/**
	 * Runs the main looper for about ms milliseconds of real time, moving its clock along with
	 * the real one so that delayed messages and the app's own timer threads both come due.
	 */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		// A do-while runs at least one 10 ms step even for ms 0; idle(50) runs about five.
		do {
			try {
				// The real sleep lets background threads progress; idleFor then runs main-looper
				// messages due in the same span.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		} while (System.currentTimeMillis() < end);
	}

	/** Waits for the toast with this text. */
	public static void waitForToast(String text) {
		// showedToast looks at every toast shown so far, so an earlier toast with the same text
		// also satisfies the wait.
		waitFor(() -> ShadowToast.showedToast(text));
	}

	/** Waits for the next activity the app starts, checks its class and starts it. */
	public static <T extends Activity> T next(Class<T> cls) {
		// peek leaves the intent queued; get then removes it.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Fails when the app started a different screen.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return start(cls, intent);
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// Registered before every activity, so a bindService to UartService during creation gets a
		// binder.
		hostUartService();
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		started.add(controller);
		// setup() drives the activity through create, start, postCreate, resume and visible.
		T activity = controller.setup().get();
		idle(50);
		return activity;
	}

	/**
	 * Destroys the screens started so far: the tabs' timer threads and the lock service's scan
	 * timer stop only then, and would otherwise act on the app's static state in later tests.
	 */
	public static void closeAll() {
		for (ActivityController<?> controller : started) {
			controller.destroy();
		}
		// Cleared so a later call does not destroy the same controllers again.
		started.clear();
	}

	/** The host binds the app's own UartService when an activity asks for it. */
	public static UartService hostUartService() {
		// Each call creates a new service, and its binder is what bindService returns for that
		// component.
		UartService service = Robolectric.buildService(UartService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), UartService.class),
				service.onBind(new Intent()));
		return service;
	}

	/** Types the phone on the login screen and waits for its rooms; picks room index. */
	public static MainActivity rooms(String phone, int room) {
		MainActivity main = start(MainActivity.class, new Intent());
		((EditText) main.findViewById(R.id.et_phone)).setText(phone);
		Spinner spinner = (Spinner) main.findViewById(R.id.sp_1);
		// Waits until the spinner has more than room entries, so the index is valid.
		waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > room);
		spinner.setSelection(room);
		idle(50);
		return main;
	}

	/** Logs in through the login screen with room 1-101 and opens the main screen. */
	public static WebActivity login() {
		return login(PHONE, "123456");
	}

	/** Logs in through the login screen with the phone's first room and opens the main screen. */
	public static WebActivity login(String phone, String password) {
		MainActivity main = rooms(phone, 0);
		// The chosen room must be in password mode, otherwise the button reads differently and the
		// login stops here.
		assertEquals("登录", text(main, R.id.bt_check));
		((EditText) main.findViewById(R.id.et_password)).setText(password);
		main.findViewById(R.id.bt_check).performClick();
		return next(WebActivity.class);
	}

	public static String text(Activity activity, int id) {
		View view = activity.findViewById(id);
		// A missing id fails with an assertion rather than a NullPointerException.
		assertNotNull(view);
		return ((TextView) view).getText().toString();
	}

	/** The visible texts of a view tree, one per line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// Views that are not visible are skipped together with their children, so the result
		// reflects only what is shown.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// Empty text falls back to the hint, so empty fields that have hints still appear.
			CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
			if (text != null && text.length() > 0) {
				out.append(text).append('\n');
			}
		}
		// Recurses depth-first in child order, giving one line per visible text from the top of
		// the tree down.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
