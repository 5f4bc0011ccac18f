/*
 * Feeds JPush-style broadcasts to the app and checks how they are stored, counted and shown in the
 * message center. push wraps a type and its JSON content into an outer envelope whose msgcontent
 * is a quoted string. It sends that as ACTION_MESSAGE_RECEIVED to the app's own package and idles
 * so the receiver's work lands. art and template build the inner JSON for mpnews and template
 * messages. Each test starts from setUp's fresh backend and login, then reads the "msg" table of
 * yk.db, the badge on the me tab and the adapter rows of MessageActivity.
 */
package com.yk.ysqxxw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.yk.ysqxxw.domain.UserNameInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.BackendServer;

/** Pushed messages reach MyReceive, the message center lists them. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	/**
	 * One mpnews article; format fills title number, page path and picture path with the same
	 * index, so art(2) gives title T2 and a link ending in a2.
	 */
	private static final String ART = "{\"title\":\"T%d\",\"url\":\"http://portal.example/a%d\",\"picurl\":\"http://portal.example/img/p%d.png\"}";
	/**
	 * Robolectric's application for the current test; receivers and started activities are looked
	 * up on it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private BackendServer server;
	private WebActivity web;

	@Before
	public void setUp() {
		server = TestSupport.backend();
		web = TestSupport.login();
		// Gives the main screen time to settle before any message arrives.
		TestSupport.idle(300);
	}

	@Test
	public void pushedMessagesListedInMessageCenter() {
		push("text", "{\"content\":\"停水通知\"}");
		push("image", "{\"url\":\"http://portal.example/img/a.png\"}");
		push("mpnews", "{\"articles\":[" + art(1) + "]}");
		push("mpnews", "{\"articles\":[" + art(1) + "," + art(2) + "]}");
		push("mpnews", "{\"articles\":[" + art(1) + "," + art(2) + "," + art(3) + "]}");
		// Keywords, title and remark are themselves JSON strings nested inside the content, hence
		// the doubled escaping. Count 5 is three keywords plus title and remark, the same rule
		// template() uses.
		push("template", "{\"count\":\"5\",\"keyword1\":\"{\\\"key\\\":\\\"费用\\\",\\\"value\\\":\\\"100元\\\"}\","
				+ "\"keyword2\":\"{\\\"key\\\":\\\"房号\\\",\\\"value\\\":\\\"1-101\\\"}\","
				+ "\"keyword3\":\"{\\\"key\\\":\\\"期限\\\",\\\"value\\\":\\\"本月\\\"}\","
				+ "\"title\":\"{\\\"value\\\":\\\"缴费通知\\\"}\",\"remark\":\"{\\\"value\\\":\\\"请按时缴纳\\\"}\"}");
		TestSupport.idle(100);
		// Messages are stored per phone, so only the logged-in account's rows are counted.
		try (Cursor c = new DBHelper(app, "yk.db", null, 1).getReadableDatabase()
				.rawQuery("select info from msg where phone = ?", new String[] { TestSupport.PHONE })) {
			assertEquals(6, c.getCount());
		}
		web.findViewById(R.id.user_tab).performClick();
		TestSupport.idle(100);
		// Six pushes give an unread badge of 6.
		assertEquals("6", TestSupport.text(web, R.id.msg_no));

		web.findViewById(R.id.message).performClick();
		MessageActivity center = TestSupport.next(MessageActivity.class);
		// Opening the center resets the saved unread count to 0.
		assertEquals(0, app.getSharedPreferences("ykmsg", 0).getInt("msgNO", -1));
		assertEquals("消息中心", TestSupport.text(center, R.id.title_tv));
		ListView lv = (ListView) center.findViewById(R.id.msg_lv);
		assertEquals(6, lv.getAdapter().getCount());
		View[] rows = new View[6];
		for (int i = 0; i < 6; i++) {
			rows[i] = lv.getAdapter().getView(i, null, lv);
			// Every row starts with a timestamp line followed by its content lines.
			assertTrue(TestSupport.texts(rows[i]).matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n.*"));
		}
		assertTrue(TestSupport.texts(rows[0]).endsWith("\n停水通知\n"));
		assertTrue(TestSupport.texts(rows[2]).endsWith("\nT1\n"));
		assertTrue(TestSupport.texts(rows[3]).endsWith("\nT1\nT2\n"));
		assertTrue(TestSupport.texts(rows[4]).endsWith("\nT1\nT2\nT3\n"));
		// Template rows list each key and value joined by a colon and three spaces, in keyword
		// order, between title and remark.
		assertTrue(TestSupport.texts(rows[5]).endsWith("\n缴费通知\n费用:   100元\n房号:   1-101\n期限:   本月\n请按时缴纳\n"));
		ImageView image = (ImageView) rows[1].findViewById(R.id.image_iv);
		// The image row's picture is fetched from the stub server in the background; waitFor runs
		// the looper until a bitmap is set.
		TestSupport.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
		assertTrue(server.log().contains("GET /img/a.png"));

		// In a three-article row, the picture opens the first article and the next article row
		// opens the second, passed as the "URI" extra.
		rows[4].findViewById(R.id.image_iv).performClick();
		CenterWebActivity page = TestSupport.next(CenterWebActivity.class);
		assertEquals("http://portal.example/a1", shadowOf((WebView) page.findViewById(R.id.markrtweb)).getLastLoadedUrl());
		rows[4].findViewById(R.id.msg_ll1).performClick();
		assertEquals("http://portal.example/a2", TestSupport.next(CenterWebActivity.class).getIntent().getStringExtra("URI"));
	}

	/** Rows reused while scrolling down and back show all of their own message; an image's picture opens nothing. */
	@Test
	public void reusedRowsShowTheirOwnMessage() {
		push("mpnews", "{\"articles\":[" + art(1) + "]}");
		push("image", "{\"url\":\"http://portal.example/img/a.png\"}");
		push("template", template(1));
		push("template", template(4));
		web.findViewById(R.id.user_tab).performClick();
		TestSupport.idle(100);
		web.findViewById(R.id.message).performClick();
		ListView lv = (ListView) TestSupport.next(MessageActivity.class).findViewById(R.id.msg_lv);
		// Row 3 is the four-keyword template: keys K1 to K4 with values V1 to V4, then the remark.
		assertTrue(TestSupport.texts(lv.getAdapter().getView(3, null, lv)).endsWith("\nK1:   V1\nK2:   V2\nK3:   V3\nK4:   V4\n备注\n"));
		View row = null;
		// Walks down and back up with one recycled row, comparing each against a freshly inflated
		// one. Any field a reused row keeps from its previous message shows up as a difference.
		for (int i : new int[] { 0, 1, 2, 3, 2, 1, 0 }) {
			row = lv.getAdapter().getView(i, row, lv);
			assertEquals(TestSupport.texts(lv.getAdapter().getView(i, null, lv)), TestSupport.texts(row));
			// Position 1 is the image message; tapping its picture must start no activity.
			if (i == 1) {
				row.findViewById(R.id.image_iv).performClick();
				assertNull(shadowOf(app).getNextStartedActivity());
			}
		}
	}

	@Test
	public void emptyCenterAndBackToMeTab() {
		web.findViewById(R.id.user_tab).performClick();
		TestSupport.idle(100);
		assertEquals(View.GONE, web.findViewById(R.id.msg_no).getVisibility());
		web.findViewById(R.id.message).performClick();
		MessageActivity center = TestSupport.next(MessageActivity.class);
		assertEquals(View.VISIBLE, center.findViewById(R.id.msg_tv).getVisibility());
		assertEquals(View.GONE, center.findViewById(R.id.msg_lv).getVisibility());
		// A non-back key is passed on without finishing the center or starting anything.
		center.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(center.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		center.findViewById(R.id.getback).performClick();
		WebActivity me = TestSupport.next(WebActivity.class);
		// Back from the center leaves UserNameInfo's counter at 3 and reopens the main screen with
		// the account name filled in.
		assertEquals(3, UserNameInfo.getInstance().getI());
		assertEquals("张三", TestSupport.text(me, R.id.username));

		// opened on the me tab, the home tab never shown: back twice still exits
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		me.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		me.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(me.isFinishing());
	}

	@Test
	public void openedNotificationOpensMessageCenter() {
		Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName());
		// Exactly one receiver in the app's package handles the opened-notification action.
		assertEquals(1, shadowOf(app).getReceiversForIntent(opened).size());
		app.sendBroadcast(opened);
		// next() fails unless that broadcast started MessageActivity.
		TestSupport.next(MessageActivity.class);
	}

	private void push(String type, String content) {
		// JSONObject.quote turns the inner JSON into a string literal, so the receiver has to
		// parse msgcontent a second time.
		String json = "{\"msgtype\":\"" + type + "\",\"msgcontent\":" + JSONObject.quote(content) + "}";
		app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_MESSAGE, json)
				.setPackage(app.getPackageName()));
		// Lets the receiver handle this broadcast before the next push is sent.
		TestSupport.idle(20);
	}

	/** A template message with this many keywords. */
	private static String template(int keywords) {
		// count is keywords plus 2; for 4 keywords it is "6", covering title and remark too.
		StringBuilder t = new StringBuilder("{\"count\":\"" + (keywords + 2) + "\"");
		for (int i = 1; i <= keywords; i++) {
			// Keyword i gets key Ki and value Vi, written as a quoted JSON object.
			t.append(",\"keyword" + i + "\":").append(JSONObject.quote("{\"key\":\"K" + i + "\",\"value\":\"V" + i + "\"}"));
		}
		return t + ",\"title\":" + JSONObject.quote("{\"value\":\"通知\"}") + ",\"remark\":" + JSONObject.quote("{\"value\":\"备注\"}") + "}";
	}

	private static String art(int i) {
		return String.format(ART, i, i, i);
	}
}
