/*
 * Tests the profile screen reached by tapping the avatar on the me tab, and the password change
 * and logout it leads to, all against the stub backend. profile() logs in and opens the tab, then
 * the avatar. restart() clears the app's statics as a new process would and replays the splash, so
 * anything that survives must come from saved preferences or the backend. post() calls the
 * backend's service over HTTP without the app, to confirm what the server stored. Two small
 * content providers answer the image picker: Gallery gives a file path in the requested column,
 * Documents only a display name.
 */
package com.yk.ysqxxw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;

import com.yk.ysqxxw.domain.UserNameInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.BackendServer;

/** The profile and the password change, from the me tab. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private BackendServer server;

	@Before
	public void setUp() {
		// Each test gets a freshly reset backend and app statics.
		server = TestSupport.backend();
	}

	@Test
	public void savePickedAvatarAndNickname() throws Exception {
		UserManageActivity profile = profile();
		assertEquals("张三", ((EditText) profile.findViewById(R.id.nicheng)).getText().toString());
		// the gallery: a PNG behind a content:// Uri
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The PNG is 20 by 10, so the later equal-sides assertion shows the app squares the picked
		// image.
		Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The same bytes go into a real file so that a path returned by Gallery can be opened.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.png");
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(png.toByteArray());
		}
		// first from a documents provider, which has no file path column
		Robolectric.setupContentProvider(Documents.class, "docs");
		Uri doc = Uri.parse("content://docs/document/1");
		// Robolectric serves these registered bytes for the Uri, since the provider itself
		// supplies no stream.
		shadowOf(profile.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream(png.toByteArray()));
		profile.findViewById(R.id.touxiang_iv).performClick();
		// Answers the picker the tap started with the document Uri, as if the user had chosen it.
		shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(doc));
		// The avatar was decoded from this Uri; the shadow bitmap's description names its source.
		assertTrue(shadowOf(bitmap(profile, R.id.touxiang_iv)).getDescription().contains("Bitmap for " + doc));

		// Gallery's query returns this path for any single requested column; static, so it is set
		// before the provider is used.
		Gallery.path = file.getPath();
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		Uri uri = Uri.parse("content://gallery/images/1");
		shadowOf(profile.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		profile.findViewById(R.id.touxiang_iv).performClick();
		Intent chooser = shadowOf(profile).getNextStartedActivityForResult().intent;
		// The avatar tap asks for content with ACTION_GET_CONTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
		shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
		Bitmap round = bitmap(profile, R.id.touxiang_iv);
		// The shown avatar has equal sides although the source was 20 by 10.
		assertEquals(round.getWidth(), round.getHeight());
		assertTrue(shadowOf(round).getDescription().contains("Bitmap for " + uri));

		((EditText) profile.findViewById(R.id.nicheng)).setText("李雷");
		profile.findViewById(R.id.save).performClick();
		// Waits for the success toast before checking what the server received.
		TestSupport.waitForToast("修改成功");
		assertTrue(server.log().contains("POST /Services/AppService.asmx/HeadImgUpdate"));
		String reply = post("GetOwnerByPhone", "phone=" + TestSupport.PHONE);
		// The reply wraps the JSON in other text, so the object is cut out from the first { to the
		// last }. The first entry of its List is the logged-in room.
		JSONObject room = new JSONObject(reply.substring(reply.indexOf('{'), reply.lastIndexOf('}') + 1))
				.getJSONArray("List").getJSONObject(0);
		assertEquals("李雷", room.getString("Name"));
		// The image name the server stored equals the one saved locally under "img".
		assertEquals(profile.getSharedPreferences("ykdl", 0).getString("img", null), room.getString("User_img"));

		profile.findViewById(R.id.getback).performClick();
		WebActivity web = TestSupport.next(WebActivity.class);
		assertEquals("李雷", TestSupport.text(web, R.id.username));
		// The main screen shows the very bitmap object the profile produced.
		assertSame(round, bitmap(web, R.id.txiang));

		// After a simulated restart the avatar is loaded again into UserNameInfo, and the name
		// comes back from the backend.
		web = restart(WebActivity.class);
		web.findViewById(R.id.user_tab).performClick();
		TestSupport.idle(100);
		assertEquals("李雷", TestSupport.text(web, R.id.username));
		assertNotNull(UserNameInfo.getInstance().getBitmap());
		assertSame(UserNameInfo.getInstance().getBitmap(), bitmap(web, R.id.txiang));
	}

	@Test
	public void passwordChangeLogsOut() throws Exception {
		profile().findViewById(R.id.chang_pwd).performClick();
		PwdChangeActivity pwd = TestSupport.next(PwdChangeActivity.class);
		assertEquals("修改密码", TestSupport.text(pwd, R.id.title_tv));
		// A non-back key does not close the screen.
		pwd.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(pwd.isFinishing());
		// A wrong old password is rejected first, then new passwords that differ.
		change(pwd, "000000", "111111", "111111");
		TestSupport.waitForToast("原密码输入错误");
		change(pwd, "123456", "111111", "222222");
		TestSupport.waitForToast("两次输入密码不一致");

		String url = SplashActivity.URL;
		// The URL is restored before the click, so this screen must keep the URL it saw when it
		// was started.
		SplashActivity.URL = "http://portal.example:81/Services/AppService.asmx/"; // the backend can't be reached
		PwdChangeActivity offline = TestSupport.start(PwdChangeActivity.class, new Intent());
		SplashActivity.URL = url;
		change(offline, "123456", "111111", "111111");
		TestSupport.waitForToast("网络似乎有些不给力~");
		// The progress dialog is dismissed after the failed request.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The first screen, started with the working URL, now succeeds.
		change(pwd, "123456", "111111", "111111");
		TestSupport.waitForToast("密码修改成功");
		// Success marks the password as changed and sends the user to the login screen.
		assertEquals("true", pwd.getSharedPreferences("ykdl", 0).getString("IsXG", null));
		TestSupport.next(MainActivity.class);
		assertTrue(pwd.isFinishing());

		// A restart followed by direct logins proves the server accepts the new password and
		// refuses the old one.
		restart(MainActivity.class);
		assertTrue(post("Login", "Phone=" + TestSupport.PHONE + "&Pass=111111&OwnerID=101").contains("登录成功"));
		assertTrue(post("Login", "Phone=" + TestSupport.PHONE + "&Pass=123456&OwnerID=101").contains("密码错误"));
	}

	@Test
	public void logoutOpensLoginScreen() throws Exception {
		UserManageActivity profile = profile();
		// Logout starts the login screen with a "quit" extra; peek leaves the intent queued for
		// next().
		profile.findViewById(R.id.quit).performClick();
		Intent login = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals("quitlogin", login.getStringExtra("quit"));
		TestSupport.next(MainActivity.class);
		assertTrue(profile.isFinishing());
		// Restarting after logout must still land on the login screen.
		restart(MainActivity.class);
	}

	@Test
	public void backReturnsToMeTab() throws Exception {
		profile().findViewById(R.id.getback).performClick();
		WebActivity web = TestSupport.next(WebActivity.class);
		assertEquals("张三", TestSupport.text(web, R.id.username));
		assertEquals(TestSupport.PHONE, TestSupport.text(web, R.id.phone_num));
	}

	/** The me tab after a login, then its avatar. */
	private static UserManageActivity profile() {
		WebActivity web = TestSupport.login();
		TestSupport.idle(300);
		web.findViewById(R.id.user_tab).performClick();
		TestSupport.idle(100);
		web.findViewById(R.id.txiang).performClick();
		return TestSupport.next(UserManageActivity.class);
	}

	/** The app starts again (statics as in a new process, saved prefs kept): splash, then cls. */
	static <T extends Activity> T restart(Class<T> cls) {
		// Statics are reset while preferences and the backend stay.
		TestSupport.newProcess();
		// Drops starts still queued, so next() sees the one the splash makes.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		TestSupport.start(SplashActivity.class, new Intent());
		return TestSupport.next(cls);
	}

	/**
	 * Fills old, new and repeated password and submits; the result arrives asynchronously, so
	 * callers wait for a toast.
	 */
	private static void change(PwdChangeActivity pwd, String old, String pw, String again) {
		((EditText) pwd.findViewById(R.id.old_pwd)).setText(old);
		((EditText) pwd.findViewById(R.id.new_pwd)).setText(pw);
		((EditText) pwd.findViewById(R.id.sure_pwd)).setText(again);
		pwd.findViewById(R.id.sure).performClick();
	}

	static Bitmap bitmap(Activity activity, int id) {
		// Precondition: the ImageView holds a BitmapDrawable, otherwise the cast throws.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
	}

	/** Asks the stub backend's ASMX service directly, as another device would. */
	static String post(String method, String form) throws Exception {
		// Appends the method to the same base URL the app uses, so it follows any change to
		// SplashActivity.URL.
		HttpURLConnection conn = (HttpURLConnection) new URL(SplashActivity.URL + method).openConnection();
		conn.setDoOutput(true);
		// setDoOutput makes the request a POST; the form must already be URL-encoded.
		conn.getOutputStream().write(form.getBytes("UTF-8"));
		// Reading the reply completes the request; the whole body comes back as UTF-8 text.
		return new String(conn.getInputStream().readAllBytes(), "UTF-8");
	}

	/** A documents provider: a display name, no file path. */
	public static class Documents extends Gallery {
		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// Only _display_name is offered, so no file path exists and the avatar can only come
			// from the Uri's stream.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_display_name" });
			cursor.addRow(new Object[] { "a.png" });
			return cursor;
		}
	}

	/** The gallery's provider: the picked image's file path. */
	public static class Gallery extends ContentProvider {
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// The row has one value, so the query must ask for exactly one column; otherwise
			// addRow throws.
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not supported: insert returns null, and delete and update report no rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}
}
