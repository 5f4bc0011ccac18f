/*
 * Each test sets the backend's version through homeWithServerVersion, which drives the app through
 * splash, login and the home tab and returns the last alert dialog shown. The update test follows
 * the confirm button's service start into UpdateService, which it runs by hand, and compares the
 * saved apk with the bytes the server serves. The cancel and same-version tests require that
 * nothing starts.
 */
package com.yk.ysqxxw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.yk.ysqxxw.tools.Config;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app update and the home tab's update dialog: the splash learns the server's version, the home tab offers it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void updateDownloadsApkAndInstalls() throws Exception {
		AlertDialog dialog = homeWithServerVersion("2.0");
		assertEquals("软件升级", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(50);
		// The helper cleared earlier service starts, so the service found here can only come from
		// the click.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());

		// Robolectric only records started services, so the test builds the service from the
		// captured intent and gives it one start command.
		Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals(app.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
		// The test polls for the install start instead of expecting it as soon as startCommand
		// returns.
		TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		File apk = new File(Environment.getExternalStorageDirectory(), Config.saveFileName);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());
		// The test fetches the served bytes again instead of writing them into the test, so the
		// check follows whatever the backend serves.
		byte[] served = new URL("http://portal.example/ykwy.apk").openStream().readAllBytes();
		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void cancelClosesDialog() {
		AlertDialog dialog = homeWithServerVersion("2.0");
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestSupport.idle(50);
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void sameVersionNoDialog() {
		// With the server at "1.0" no dialog may appear, so getLatestAlertDialog must give null.
		assertNull(homeWithServerVersion("1.0"));
	}

	/** Splash with the backend at version v, login, home tab; the dialog shown, if any. */
	private static AlertDialog homeWithServerVersion(String v) {
		TestSupport.backend().setVersion(v);
		TestSupport.start(SplashActivity.class, new Intent());
		TestSupport.next(MainActivity.class);
		assertEquals(v, SplashActivity.version);
		assertEquals("http://portal.example/ykwy.apk", SplashActivity.loadUrl);
		TestSupport.login();
		TestSupport.idle(300);
		// Without this, getNextStartedService would return services started during splash or
		// login, which would break the click checks and cancelClosesDialog's null assertion.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
