/*
 * Robolectric tests of the me tab. Each test logs in through TestSupport against the stub backend,
 * taps the user tab and inspects the view that tap added last to the content container. The
 * account header, the unread badge (read from the "ykdl"-style "ykmsg" preferences) and the
 * embedded my-* pages are checked. ITEMS and PAGES are paired by index, so the i-th menu item must
 * load a URL containing the i-th fragment. The @After hook destroys every screen started, so the
 * tab's timers cannot reach the next test.
 */
package com.yk.ysqxxw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The me tab. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

	/**
	 * Menu item ids in the same order as PAGES; both arrays must stay aligned and equal in length,
	 * since the loop indexes both with i.
	 */
	static final int[] ITEMS = { R.id.myfamily, R.id.myorder, R.id.mymatter, R.id.mylost, R.id.myhouse,
			R.id.myavtivity, R.id.mymarket, R.id.myservice, R.id.mysudiyi };
	/**
	 * Fragments expected in the URL each item loads; the check is a substring test, so a fragment
	 * can match a query part as well as a path.
	 */
	static final String[] PAGES = { "/MyFamily.aspx", "&type=dd&from=app", "/RepairsList.aspx",
			"/MyInteraction.aspx", "/myrent.aspx", "/MyActivity.aspx", "/MyMarket.aspx", "/MyHousekeep.aspx",
			"?mobile=13800000001&sign=" };

	/**
	 * Runs after every test; without it the activities started here keep their timer threads
	 * running into later tests.
	 */
	@After
	public void destroy() {
		TestSupport.closeAll();
	}

	/** Name, phone, default avatar, badge; each my-* page opens inside the tab and back returns; avatar, bell. */
	@Test
	public void meTabShowsAccountAndOpensItsPages() {
		// Resets the stub server and the app's statics before logging in.
		TestSupport.backend();
		WebActivity web = TestSupport.login();
		web.findViewById(R.id.user_tab).performClick();
		// Lets the tab build up on the main looper before its views are read.
		TestSupport.idle(100);
		// Each tap on the user tab adds a new me view, so the last child is the current one.
		View me = newestTab(web);
		assertEquals("张三", ((TextView) me.findViewById(R.id.username)).getText().toString());
		assertEquals(TestSupport.PHONE, ((TextView) me.findViewById(R.id.phone_num)).getText().toString());
		ImageView avatar = (ImageView) me.findViewById(R.id.txiang);
		// After a fresh login no avatar bitmap is cached, so the resource drawable is shown.
		assertEquals(R.drawable.touxiang, shadowOf(avatar.getDrawable()).getCreatedFromResId());
		// No unread messages yet, so the badge is hidden.
		assertEquals(View.GONE, me.findViewById(R.id.msg_no).getVisibility());
		assertEquals(View.VISIBLE, me.findViewById(R.id.myfamily).getVisibility());

		View menu = me.findViewById(R.id.center);
		ViewGroup pages = (ViewGroup) me.findViewById(R.id.center_web);
		View back = me.findViewById(R.id.add_imgbtn_left);
		// For every item, the menu hides and the page container and back button show. Back then
		// restores the menu and removes the page's WebView, so each round starts with an empty
		// container.
		for (int i = 0; i < ITEMS.length; i++) {
			me.findViewById(ITEMS[i]).performClick();
			// The page opened by the tap is the newest child of the container.
			WebView page = (WebView) pages.getChildAt(pages.getChildCount() - 1);
			String url = shadowOf(page).getLastLoadedUrl();
			assertTrue(url, url.contains(PAGES[i]));
			assertEquals(View.GONE, menu.getVisibility());
			assertEquals(View.VISIBLE, pages.getVisibility());
			assertEquals(View.VISIBLE, back.getVisibility());
			back.performClick();
			assertEquals(View.VISIBLE, menu.getVisibility());
			assertEquals(View.GONE, pages.getVisibility());
			assertEquals(View.GONE, back.getVisibility());
			assertEquals(0, pages.getChildCount()); // the closed page's WebView is gone
		}

		// Three unread messages are saved, then home and back to the user tab builds a fresh me
		// view that reads this count.
		web.getSharedPreferences("ykmsg", 0).edit().putInt("msgNO", 3).commit();
		web.findViewById(R.id.home_tab).performClick();
		web.findViewById(R.id.user_tab).performClick();
		TestSupport.idle(100);
		me = newestTab(web);
		assertEquals(View.VISIBLE, me.findViewById(R.id.msg_no).getVisibility());
		assertEquals("3", ((TextView) me.findViewById(R.id.msg_no)).getText().toString());

		me.findViewById(R.id.txiang).performClick();
		// nextStarted removes the intent from the queue, so each assertion sees only the start
		// caused by the click just before it.
		assertEquals(UserManageActivity.class.getName(), nextStarted().getComponent().getClassName());
		me.findViewById(R.id.message).performClick();
		assertEquals(MessageActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Opening the message center also finishes the main screen.
		assertTrue(web.isFinishing());
	}

	/** A member who is not the main account (ParentID 101) has no family item. */
	@Test
	public void familyOnlyForMainAccount() {
		TestSupport.backend();
		WebActivity web = TestSupport.login("13800000002", "654321");
		web.findViewById(R.id.user_tab).performClick();
		TestSupport.idle(100);
		assertEquals("李四", TestSupport.text(web, R.id.username));
		assertEquals(View.GONE, web.findViewById(R.id.myfamily).getVisibility());
	}

	/** The me tab made by the latest tap: the last view added to the content. */
	static View newestTab(WebActivity web) {
		ViewGroup content = (ViewGroup) web.findViewById(R.id.content);
		return content.getChildAt(content.getChildCount() - 1);
	}

	/**
	 * The oldest started intent not yet taken from the application's queue, removed as it is
	 * returned; null when nothing was started.
	 */
	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
