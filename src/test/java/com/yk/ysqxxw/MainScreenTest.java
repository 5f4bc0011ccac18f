/*
 * Checks the main screen after a login against the stub backend. It covers the tab bar and its
 * highlight, each web tab's start page and back handling, the retry image when offline, JavaScript
 * alerts and file choosers, tel: links, the shop fragment and the standalone page viewer. Most
 * interactions are followed by TestSupport.idle or waitFor, because the activity posts its updates
 * to the looper. The shared helpers check a tab's web client and chrome client the same way for
 * every page, and each test ends with closeAll.
 */
package com.yk.ysqxxw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/** The main screen and its web tabs, each after a login. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	static final String HOME = "http://web.example/WebMicro/WebSite/Index.aspx?ID=35&OwnerID=101&OID=openid101";
	/**
	 * Shared path for the shop and cart pages: UserID is the MD5 hex of the Code value with
	 * further digits appended, and each page adds its own type and from parameters.
	 */
	static final String WY = "/ViewUserLogin/WYEnter?UserID=" + md5("YG001") + "101&Code=YG001&Openid=openid101"
			+ "&WYMsg=101,YG001,openid101$APP,35";
	/**
	 * TV, IV, ON and OFF are parallel arrays indexed by tab position 0 to 3; highlighted() reads
	 * all four at the same index, so their order must match.
	 */
	static final int[] TV = { R.id.tv_home, R.id.tv_shequ, R.id.tv_life, R.id.tv_mine };
	static final int[] IV = { R.id.home_iv, R.id.shequ_iv, R.id.shop_iv, R.id.user_iv };
	static final int[] ON = { R.drawable.home, R.drawable.community, R.drawable.life, R.drawable.user };
	static final int[] OFF = { R.drawable.home_2, R.drawable.community_2, R.drawable.life_2, R.drawable.user_2 };

	@After
	public void destroy() {
		TestSupport.closeAll();
	}

	/** Four tabs, home first; each tab shows its page and is the one highlighted; alias sent. */
	@Test
	public void tabsShowTheirPagesAndHighlight() {
		BackendServer server = TestSupport.backend();
		WebActivity web = TestSupport.login();
		// The backend logs this line when the app binds its push registration id to the logged-in
		// phone; the wait polls the server log for it.
		String alias = "ALIAS " + JPushInterface.getRegistrationID(web) + " -> " + TestSupport.PHONE;
		TestSupport.waitFor(() -> server.log().contains(alias));
		highlighted(web, 0);
		assertEquals(HOME, url(web, R.id.home_web));

		web.findViewById(R.id.shequ_tab).performClick();
		TestSupport.idle(100);
		highlighted(web, 1);
		assertTrue(web.findViewById(R.id.shequ_web).isShown());
		assertFalse(web.findViewById(R.id.home_web).isShown());
		assertEquals("http://portal.example/WebMicro/WebSite/life.aspx", url(web, R.id.shequ_web));
		dials((WebView) web.findViewById(R.id.shequ_web));

		web.findViewById(R.id.shop_tab).performClick();
		TestSupport.idle(100);
		highlighted(web, 2);
		assertTrue(web.findViewById(R.id.shop_web).isShown());
		assertEquals("http://shop.example" + WY + "&type=sy&from=app", url(web, R.id.shop_web));
		dials((WebView) web.findViewById(R.id.shop_web));

		web.findViewById(R.id.user_tab).performClick();
		TestSupport.idle(100);
		highlighted(web, 3);
		// The mine tab shows a native view rather than a web page.
		assertTrue(web.findViewById(R.id.center).isShown());
		assertFalse(web.findViewById(R.id.shop_web).isShown());

		web.findViewById(R.id.home_tab).performClick();
		TestSupport.idle(100);
		highlighted(web, 0);
		assertTrue(web.findViewById(R.id.home_web).isShown());
	}

	/** With three web tabs open, re-tapping the shown tab sends its own page back to the start; back twice exits. */
	@Test
	public void retapReturnsToStartAndBackTwiceExits() {
		TestSupport.backend();
		WebActivity web = TestSupport.login();
		int[] tabs = { R.id.home_tab, R.id.shequ_tab, R.id.shop_tab };
		int[] pages = { R.id.home_web, R.id.shequ_web, R.id.shop_web };
		for (int round = 0; round < 3; round++) {
			for (int t = 0; t < 3; t++) {
				web.findViewById(tabs[t]).performClick();
				TestSupport.idle(100);
				WebView page = (WebView) web.findViewById(pages[t]);
				String start = shadowOf(page).getLastLoadedUrl();
				// pages 2 and 3 come from a form's POST, which shouldOverrideUrlLoading doesn't see
				shadowOf(page).pushEntryToHistory(start);
				// Two more history entries after the start page, so canGoBack is true before the
				// re-tap.
				shadowOf(page).pushEntryToHistory(start + "&page=2");
				shadowOf(page).pushEntryToHistory(start + "&page=3");
				assertTrue(page.canGoBack());
				web.findViewById(tabs[t]).performClick();
				// Going back to the start happens asynchronously, hence the wait before comparing
				// URLs.
				TestSupport.waitFor(() -> !page.canGoBack());
				assertEquals(start, page.getUrl());
				highlighted(web, t);
				if (round == 0) { // at its start page the tab shows no back button
					// Lets the timer that updates the back button run. The button is found through
					// child t of the content view, so the children must be in tab order.
					TestSupport.idle(600);
					View back = ((ViewGroup) web.findViewById(R.id.content)).getChildAt(t).findViewById(R.id.add_imgbtn_left);
					assertEquals(View.GONE, back.getVisibility());
				}
			}
		}

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only shows the press-again toast; the second finishes the activity.
		web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(web.isFinishing());
		web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(web.isFinishing());
	}

	/** No network → retry image instead of the page; a tap with the network back loads it. */
	@Test
	public void homeWithoutNetworkRetries() {
		TestSupport.backend();
		// Set offline before login, so the home tab checks the network when it first loads.
		network(false);
		WebActivity web = TestSupport.login();
		View retry = web.findViewById(R.id.back_iv);
		WebView home = (WebView) web.findViewById(R.id.home_web);
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertEquals(View.GONE, home.getVisibility());
		assertNull(shadowOf(home).getLastLoadedUrl());

		// A tap while still offline keeps the retry image and loads nothing.
		retry.performClick();
		assertEquals(View.VISIBLE, retry.getVisibility());
		network(true);
		retry.performClick();
		assertEquals(View.GONE, retry.getVisibility());
		assertEquals(View.VISIBLE, home.getVisibility());
		assertEquals(HOME, shadowOf(home).getLastLoadedUrl());
	}

	/** An alert closed with back and a cancelled file chooser still answer the page. */
	@Test
	public void pagesAreAnsweredWhenAlertOrChooserIsCancelled() throws Exception {
		TestSupport.backend();
		WebActivity web = TestSupport.login();
		answered(web, (WebView) web.findViewById(R.id.home_web));
		web.findViewById(R.id.shequ_tab).performClick();
		TestSupport.idle(100);
		answered(web, (WebView) web.findViewById(R.id.shequ_web));
		web.findViewById(R.id.user_tab).performClick();
		TestSupport.idle(100);
		web.findViewById(R.id.mymatter).performClick();
		answered(web, (WebView) ((ViewGroup) web.findViewById(R.id.center_web)).getChildAt(0));
	}

	/** The home page's back button, tel: link, alert dialog and file chooser. */
	@Test
	public void homePageNavigatesDialsAlertsAndPicksFiles() throws Exception {
		TestSupport.backend();
		WebActivity web = TestSupport.login();
		WebView home = (WebView) web.findViewById(R.id.home_web);
		View back = web.findViewById(R.id.add_imgbtn_left);
		String notice = "http://web.example/WebMicro/WebSite/Notice.aspx";
		// A link on the same site is not overridden, so the WebView loads it itself.
		assertFalse(shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, notice));
		shadowOf(home).pushEntryToHistory(HOME);
		shadowOf(home).pushEntryToHistory(notice);
		// The back button appears once there is a previous history entry; it is polled because it
		// is updated later.
		TestSupport.waitFor(() -> back.getVisibility() == View.VISIBLE);
		back.performClick();
		assertEquals(HOME, home.getUrl());
		TestSupport.waitFor(() -> back.getVisibility() == View.GONE);

		dials(home);

		WebChromeClient chrome = shadowOf(home).getWebChromeClient();
		// With a null result the client still handles the alert, returning true and showing a
		// dialog with the message.
		assertTrue(chrome.onJsAlert(home, HOME, "报修已提交", null));
		assertEquals("报修已提交", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		Uri[] picked = new Uri[1];
		ValueCallback<Uri> upload = value -> picked[0] = value;
		// WebChromeClient as declared does not offer this three-argument method, so it is called
		// by reflection; getMethod only finds public methods, so the client must declare it
		// public.
		Method open = chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class);
		open.setAccessible(true);
		open.invoke(chrome, upload, "image/*", "");
		// The chooser wraps a GET_CONTENT intent carrying the accept type passed to
		// openFileChooser.
		ShadowActivity.IntentForResult chooser = shadowOf(web).peekNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("image/*", get.getType());
		assertEquals("开始上传文件", ShadowToast.getTextOfLatestToast());

		// The picked file's data URI must reach the page's callback.
		shadowOf(web).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("file:///sdcard/DCIM/door.jpg")));
		TestSupport.idle(50);
		assertEquals("file:///sdcard/DCIM/door.jpg", String.valueOf(picked[0]));
	}

	/** The online shop, hosted in the main screen's content, loads its cart page. */
	@Test
	public void gouwuLoadsItsCartPage() {
		TestSupport.backend();
		WebActivity web = TestSupport.login();
		GouwuFragment gouwu = new GouwuFragment();
		web.getSupportFragmentManager().beginTransaction().add(R.id.content, gouwu).commit();
		TestSupport.idle(100);
		// The fragment's page uses the shequ_web id, and the cart URL, with type gwc, is expected
		// there.
		assertEquals("http://portal.example" + WY + "&type=gwc&from=app", url(web, R.id.shequ_web));

		// left: its timer no longer sets the page's back button
		View back = gouwu.getView().findViewById(R.id.add_imgbtn_left);
		web.getSupportFragmentManager().beginTransaction().remove(gouwu).commit();
		TestSupport.idle(100);
		// Shown again after removal; if the fragment's timer were still running it would change
		// the button, so still being visible after 1200 ms shows the timer has stopped.
		back.setVisibility(View.VISIBLE);
		TestSupport.idle(1200);
		assertEquals(View.VISIBLE, back.getVisibility());
	}

	/** The page viewer loads its URI; back walks the history, then closes. */
	@Test
	public void pageViewerLoadsAndWalksBack() {
		TestSupport.backend();
		TestSupport.login();
		String page = "http://portal.example/WebMicro/WebSite/News.aspx?id=7";
		CenterWebActivity viewer = TestSupport.start(CenterWebActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CenterWebActivity.class).putExtra("URI", page));
		WebView w = (WebView) viewer.findViewById(R.id.markrtweb);
		assertEquals(page, shadowOf(w).getLastLoadedUrl());
		shadowOf(w).pushEntryToHistory(page);
		shadowOf(w).pushEntryToHistory("http://portal.example/WebMicro/WebSite/News.aspx?id=8");

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press is consumed and steps back through the history; the second, with no
		// history left, finishes the viewer.
		assertTrue(viewer.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(page, w.getUrl());
		assertFalse(viewer.isFinishing());
		viewer.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(viewer.isFinishing());
	}

	/** A tel: link opens the dialer with the number; nothing is called. */
	static void dials(WebView page) {
		// A tel: URL must be overridden and open ACTION_DIAL with the same number, so no call is
		// placed.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:0571-88886666"));
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0571-88886666", dial.getDataString());
	}

	/** The page's alert, closed with back, and its file chooser, cancelled, each answer the page. */
	static void answered(WebActivity web, WebView page) throws Exception {
		WebChromeClient chrome = shadowOf(page).getWebChromeClient();
		// A JsResult with a no-op receiver; its shadow records whether it was cancelled.
		JsResult result = new JsResult(r -> { });
		chrome.onJsAlert(page, page.getUrl(), "报修已提交", result);
		// Closing the dialog with back must cancel the result, or the page's script would stay
		// waiting on the alert.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		TestSupport.idle(50);
		assertTrue(((ShadowJsResult) Shadow.extract(result)).wasCancelled());

		// Starts as Uri.EMPTY, so assertNull proves the callback was invoked with null rather than
		// never invoked.
		Uri[] picked = { Uri.EMPTY };
		Method open = chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class);
		open.setAccessible(true);
		open.invoke(chrome, (ValueCallback<Uri>) value -> picked[0] = value, "image/*", "");
		// A cancelled chooser returns no data Intent.
		shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		TestSupport.idle(50);
		assertNull(picked[0]);
	}

	/** Tab i is yellow with its lit icon, the others white with their plain icons. */
	static void highlighted(WebActivity web, int i) {
		for (int t = 0; t < 4; t++) {
			// The selected tab's text must be yellow and every other tab's white; each icon is
			// compared by the resource id it was created from.
			assertEquals(t == i ? Color.YELLOW : Color.WHITE, ((TextView) web.findViewById(TV[t])).getCurrentTextColor());
			ImageView iv = (ImageView) web.findViewById(IV[t]);
			assertEquals(t == i ? ON[t] : OFF[t], shadowOf(iv.getDrawable()).getCreatedFromResId());
		}
	}

	static String url(Activity activity, int id) {
		return shadowOf((WebView) activity.findViewById(id)).getLastLoadedUrl();
	}

	/** Wi-Fi and mobile both connected, or both down. */
	static void network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both the state and the detailed state are set, so whichever one the app reads gives the
		// same answer.
		NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo.DetailedState detail = up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detail, type, 0, true, state));
		}
	}

	static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// A signum of 1 makes BigInteger read the digest as unsigned, and %032x zero-pads to
			// 32 hex digits, so leading zero bytes are kept.
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			// MD5 and UTF-8 are required on every Java platform, so this only wraps the checked
			// exceptions.
			throw new AssertionError(e);
		}
	}
}
