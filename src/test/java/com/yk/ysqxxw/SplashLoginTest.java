/*
 * Runs the app from SplashActivity to the login screen and through its modes against the stub
 * backend. Helpers type a phone and wait for the room spinner to fill from the server, pick a
 * room, and request an SMS code that is then read back from the server. Every step waits on the
 * looper rather than on fixed timing. For the test account, room 0 gives a password login and room
 * 1 switches the screen to authentication with a code. The tests check how the button label, code
 * fields and avatar follow that choice, and what ends up in the "ykdl" preferences.
 */
package com.yk.ysqxxw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/** The splash and the login screen, each run from the splash against the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class SplashLoginTest {

	private static final String PHONE = TestSupport.PHONE;
	private BackendServer server;

	@Before
	public void setUp() {
		// Fresh backend and statics for every test.
		server = TestSupport.backend();
	}

	/** Starts the app at its splash and waits for the login screen it moves on to. */
	private static MainActivity loginScreen() {
		TestSupport.start(SplashActivity.class, new Intent());
		return TestSupport.next(MainActivity.class);
	}

	/** Types the phone and waits for its rooms in the spinner. */
	private static Spinner rooms(MainActivity main, String phone) {
		type(main, R.id.et_phone, phone);
		Spinner spinner = (Spinner) main.findViewById(R.id.sp_1);
		// Rooms load in the background, so the looper runs until the adapter has entries. The
		// short idle then lets the first selection's listener finish.
		TestSupport.waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > 0);
		TestSupport.idle(50);
		return spinner;
	}

	private static void pick(Spinner spinner, int room) {
		// Changing the selection runs the listener that switches mode and avatar.
		spinner.setSelection(room);
		TestSupport.idle(50);
	}

	private static void type(MainActivity main, int id, String text) {
		((EditText) main.findViewById(id)).setText(text);
	}

	private static void click(MainActivity main, int id) {
		main.findViewById(id).performClick();
		TestSupport.idle(50);
	}

	private static int visibility(MainActivity main, int id) {
		return main.findViewById(id).getVisibility();
	}

	/** 获取验证码 and the code the server "sent" by SMS. */
	private String smsCode(MainActivity main, String phone) {
		click(main, R.id.btn_get_code);
		// The server records the code it sends for each phone; it is null until the request
		// arrives.
		TestSupport.waitFor(() -> server.smsCode(phone) != null);
		return server.smsCode(phone);
	}

	private static SharedPreferences account() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ykdl", Context.MODE_PRIVATE);
	}

	@Test
	public void splashWithoutAccountFetchesUpdateInfoAndOpensLogin() {
		MainActivity main = loginScreen();
		// The splash stored the version from the backend's update info.
		assertEquals("1.0", SplashActivity.version);
		assertEquals("下一步", TestSupport.text(main, R.id.bt_check));
		// With no saved account, only the phone is asked for at first.
		assertEquals(View.GONE, visibility(main, R.id.et_password));
	}

	@Test
	public void phoneListsItsRoomsUnknownPhoneShowsNoAccount() {
		MainActivity main = loginScreen();
		Spinner spinner = rooms(main, PHONE);
		// The test phone has two rooms in the same community.
		assertEquals(2, spinner.getAdapter().getCount());
		String first = spinner.getAdapter().getItem(0).toString();
		String second = spinner.getAdapter().getItem(1).toString();
		assertTrue(first, first.contains("阳光小区") && first.contains("1-101"));
		assertTrue(second, second.contains("阳光小区") && second.contains("2-202"));
		assertEquals(View.VISIBLE, visibility(main, R.id.et_password));
		assertEquals(View.VISIBLE, visibility(main, R.id.tv_repass));

		type(main, R.id.et_phone, "13900000009");
		// An unknown phone gives a toast instead of rooms.
		TestSupport.waitForToast("无此账号信息");
	}

	@Test
	public void roomChoiceSetsModeAndAvatar() {
		MainActivity main = loginScreen();
		Spinner spinner = rooms(main, PHONE);
		ImageView avatar = (ImageView) main.findViewById(R.id.main_img);

		pick(spinner, 1);
		assertEquals("认证", TestSupport.text(main, R.id.bt_check));
		assertEquals(View.VISIBLE, visibility(main, R.id.et_code));
		assertEquals(View.VISIBLE, visibility(main, R.id.btn_get_code));
		// In authentication mode the avatar is a loaded bitmap, not the default resource.
		assertNotNull(((BitmapDrawable) avatar.getDrawable()).getBitmap());
		assertNotEquals(R.drawable.touxiang_zc, shadowOf(avatar.getDrawable()).getCreatedFromResId());

		pick(spinner, 0);
		assertEquals("登录", TestSupport.text(main, R.id.bt_check));
		assertEquals(View.GONE, visibility(main, R.id.et_code));
		assertEquals(View.GONE, visibility(main, R.id.btn_get_code));
		assertEquals(R.drawable.touxiang_zc, shadowOf(avatar.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void getCodeSendsSmsAndCountsDown() {
		MainActivity main = loginScreen();
		pick(rooms(main, PHONE), 1);
		String code = smsCode(main, PHONE);
		assertTrue(server.log().contains("SMS to " + PHONE + ": code " + code));

		Button send = (Button) main.findViewById(R.id.btn_get_code);
		assertFalse(send.isEnabled());
		String before = send.getText().toString();
		assertTrue(before, before.matches("\\d+秒后重发"));
		// Advancing the looper 10 seconds must lower the countdown by 10, give or take one tick.
		// If it read 60 before, it must now read 49 to 51.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		String after = send.getText().toString();
		assertEquals(Integer.parseInt(before.replace("秒后重发", "")) - 10,
				Integer.parseInt(after.replace("秒后重发", "")), 1);
		assertFalse(send.isEnabled());

		// Another 81 seconds, 91 in all, must outlast the countdown, re-enabling the button with
		// its original label.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(81));
		assertTrue(send.isEnabled());
		assertEquals("获取验证码", send.getText().toString());
	}

	@Test
	public void loginChecksFieldsShowsRefusalThenSavesAccount() {
		MainActivity main = loginScreen();
		Spinner spinner = rooms(main, PHONE);
		pick(spinner, 0);
		click(main, R.id.bt_check);
		// An empty password is refused with the 不能为空 toast.
		TestSupport.waitForToast("不能为空");

		type(main, R.id.et_password, "000000");
		click(main, R.id.bt_check);
		// A wrong password shows the server's refusal and keeps the login screen open.
		TestSupport.waitForToast("密码错误");
		assertFalse(main.isFinishing());
		pick(spinner, 1); // another room after the refusal
		// The screen still follows the spinner after a refusal.
		assertEquals("认证", TestSupport.text(main, R.id.bt_check));
		pick(spinner, 0);

		type(main, R.id.et_password, "123456");
		click(main, R.id.bt_check);
		TestSupport.next(WebActivity.class);
		assertTrue(main.isFinishing());
		SharedPreferences account = account();
		// The phone is saved under "count", together with the password, the room id and a "false"
		// change flag.
		assertEquals(PHONE, account.getString("count", null));
		assertEquals("123456", account.getString("pwd", null));
		assertEquals("101", account.getString("Id", null));
		assertEquals("false", account.getString("IsXG", null));
	}

	@Test
	public void authenticateLogsInAndNextStartSkipsLogin() {
		MainActivity main = loginScreen();
		Spinner spinner = rooms(main, PHONE);
		// tv_repass switches to re-authentication, showing the code fields even while a password
		// room is selected.
		click(main, R.id.tv_repass);
		assertEquals("重新认证", TestSupport.text(main, R.id.bt_check));
		assertEquals(View.VISIBLE, visibility(main, R.id.et_code));
		assertEquals(View.VISIBLE, visibility(main, R.id.btn_get_code));

		pick(spinner, 1);
		assertEquals("认证", TestSupport.text(main, R.id.bt_check));
		String code = smsCode(main, PHONE);
		// Uses any code other than the one sent: 111111 if the sent code happens to be 000000.
		type(main, R.id.et_code, code.equals("000000") ? "111111" : "000000");
		// The password for this authentication; on success it replaces the saved one.
		type(main, R.id.et_password, "888888");
		click(main, R.id.bt_check);
		TestSupport.waitForToast("验证码错误");

		type(main, R.id.et_code, code);
		String url = SplashActivity.URL;
		// Restored in finally, so a failing wait cannot leave later requests pointed at the dead
		// port.
		SplashActivity.URL = "http://portal.example:81/Services/AppService.asmx/"; // the backend can't be reached
		try {
			click(main, R.id.bt_check);
			TestSupport.waitForToast("网络似乎有些不给力~");
		} finally {
			SplashActivity.URL = url;
		}
		// The progress dialog closes after the failed request.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Same code and password, now with the backend reachable.
		click(main, R.id.bt_check);
		TestSupport.next(WebActivity.class);
		assertTrue(server.log().contains("POST /Services/AppService.asmx/Authentication"));
		assertEquals("888888", account().getString("pwd", null));
		// The saved id is now that of the second room.
		assertEquals("102", account().getString("Id", null));

		// 下次启动：闪屏直接进入主界面
		TestSupport.start(SplashActivity.class, new Intent());
		TestSupport.next(WebActivity.class);
	}

	@Test
	public void nextStepWithVerifiedCodeOpensAuthentication() {
		String phone = "13900000009";
		MainActivity main = loginScreen();
		type(main, R.id.et_phone, phone);
		// An unknown phone keeps 下一步 and still allows a code request.
		TestSupport.waitForToast("无此账号信息");
		assertEquals("下一步", TestSupport.text(main, R.id.bt_check));
		String code = smsCode(main, phone);

		type(main, R.id.et_code, code.equals("000000") ? "111111" : "000000");
		click(main, R.id.bt_check);
		TestSupport.waitForToast("验证码错误");

		type(main, R.id.et_code, code);
		// With the right code, the next step opens authentication with the phone filled in.
		click(main, R.id.bt_check);
		YKAuthenticationActivity auth = TestSupport.next(YKAuthenticationActivity.class);
		assertEquals(phone, TestSupport.text(auth, R.id.yz_phone));
	}
}
