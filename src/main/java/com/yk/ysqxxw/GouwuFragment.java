/*
 * Shows a shopping page in a WebView through a login URL built from user fields saved in the
 * "ykdl" preferences, or shows a retry view when there is no network. A timer polls num, which
 * counts in-page link navigations minus back-button taps. Through the handler, the timer shows
 * that button only while num is not 0. Tapping the retry view loads the page once a network is
 * available. A progress dialog appears on the first page start only and is cancelled at every page
 * finish.
 */
package com.yk.ysqxxw;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yk.ysqxxw.tools.MD5Util;
import com.yk.ysqxxw.tools.NetWorkAvailable;

import java.util.Timer;
import java.util.TimerTask;

/**
 *
 * @说明:网上商城
 *
 */
public class GouwuFragment extends Fragment {

	private WebView shequ_web;
	private Dialog pd;
	private String loadUri;
	private TextView titleName;
	private Button backBtn;
	private Timer timer;
	private View view;
	private LinearLayout back_iv;
	/**
	 * Raised by each in-page link navigation and lowered by each back tap. At 0 the timer hides
	 * the back button.
	 */
	private int num = 0;

	/*---------用户信息-------*/
	private String VillageID;
	private String Id;
	private String CommunityCode;
	private String OpenID;
	private String code;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.shequ, container, false);
		initViews();
		SharedPreferences shared = getActivity().getSharedPreferences("ykdl",
                getActivity().MODE_PRIVATE);

		// Falls back to "35" when no VillageID is stored. The other three fields fall back to
		// null.
		VillageID = shared.getString("VillageID", "35");
		Id = shared.getString("Id", null);
		CommunityCode = shared.getString("CommunityCode", null);
		OpenID = shared.getString("OpenID", null);
		// UserID is the MD5 of the community code with the user Id appended. WYMsg joins Id,
		// CommunityCode and OpenID with commas, then "$APP," and VillageID.
		code = MD5Util.string2MD5(CommunityCode) + Id;
		loadUri = "http://portal.example/ViewUserLogin/WYEnter?UserID="
				+ code + "&Code=" + CommunityCode + "&Openid=" + OpenID
				+ "&WYMsg=" + Id + "," + CommunityCode + "," + OpenID + "$APP,"
				+ VillageID + "&type=gwc&from=app";

		if (NetWorkAvailable.isNetworkAvailable(getActivity())) {
			showWebView();
		} else {
			showImage();
		}

		// The tap switches to the web page only when the network check passes; otherwise it does
		// nothing.
		back_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetWorkAvailable.isNetworkAvailable(getActivity())) {
					showWebView();
				}
			}
		});

		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shequ_web.goBack();
				--num;
			}
		});

		backBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					backBtn.setBackgroundResource(R.drawable.left22);
					break;
				case MotionEvent.ACTION_UP:
					backBtn.setBackgroundResource(R.drawable.lift2);
					break;
				default:
					break;
				}
				// Returning false leaves the touch unconsumed, so the click listener still runs
				// goBack.
				return false;
			}
		});

		timer = new Timer();

		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				Message message = new Message();
				if (num == 0) {
					message.what = 1;
					handler.sendMessage(message);
				} else {
					message.what = 2;
					handler.sendMessage(message);
				}
			}
		};
		// The first check runs after one second and then every half second. The task runs on the
		// timer's thread, so visibility changes are posted to the handler instead of touching the
		// view directly.
		timer.schedule(task, 1000, 500);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the polling so no further messages try to change backBtn after its view is gone.
		timer.cancel();
	}

	// 初始化各个控件
	private void initViews() {
		titleName = (TextView) view.findViewById(R.id.txv_title);
		titleName.setText("");

		backBtn = (Button) view.findViewById(R.id.add_imgbtn_left);
		shequ_web = (WebView) view.findViewById(R.id.shequ_web);
		back_iv = (LinearLayout) view.findViewById(R.id.back_iv);
	}

	private void showImage(){
		back_iv.setVisibility(View.VISIBLE);
		shequ_web.setVisibility(View.GONE);
	}

	private boolean isload = false;

	// 显示web
	private void showWebView() {
		back_iv.setVisibility(View.GONE);
		shequ_web.setVisibility(View.VISIBLE);

		WebSettings settings = shequ_web.getSettings();
		settings.setJavaScriptEnabled(true);

		shequ_web.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// isload is never reset, so the dialog is created only for the first page start in
				// this fragment, and later pages load without it.
				if (isload != true) {
					pd = new Dialog(getActivity(), R.style.new_circle_progress);
					pd.setContentView(R.layout.layout_progressbar);
					pd.setCancelable(true);
					pd.show();
					isload = true;
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pd.cancel();
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 如果不需要其他对点击链接事件的处理返回 false
				++num;
				return false;
			}

		});
		shequ_web.loadUrl(loadUri);
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 1 hides the back button because no navigations are counted, and 2 shows it.
			switch (msg.what) {
			case 1:
				backBtn.setVisibility(View.GONE);
				break;
			case 2:
				backBtn.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};
}
