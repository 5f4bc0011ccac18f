/*
 * Shows a shop page in a WebView, signed in through a URL built from values saved in the "ykdl"
 * preferences. A tap-to-retry panel appears when offline or when a load fails. A navigation
 * counter, the back button and three Timer tasks keep the button's visibility in step with the
 * page history. They also rewind the page to its first entry whenever WebActivity.isNo is not 2.
 * All view changes go through the handler, because the Timer tasks run off the main thread.
 */
package com.yk.ysqxxw;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yk.ysqxxw.tools.MD5Util;
import com.yk.ysqxxw.tools.NetWorkAvailable;

import java.util.Timer;
import java.util.TimerTask;

public class ShopFragment extends Fragment {
	private WebView shop_web;
	private View view;

	private String URI;
	private String OpenID;
	private String CommunityCode;
	private TextView titleName;
	private Button backBtn;
	private Timer timer;
	private String VillageID;
	private boolean isload = false;
	private String Id;
	private String IsAuth;
private	LinearLayout back_iv;
	private Dialog pd;
	private String UserId;
	private String code;
	
	/**
	 * Message 1 hides the back button and 2 shows it. Messages 3 and 4 rewind to the first history
	 * entry and set num to 0, and 4 also clears WebActivity.IsSecdIn.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				backBtn.setVisibility(View.GONE);
				break;
			case 2:
				backBtn.setVisibility(View.VISIBLE);
				break;

			case 3:

				if (shop_web.canGoBack()) {
					// Moving by the negative of the current index lands on entry 0; from index 2,
					// for example, goBackOrForward(-2).
					shop_web.goBackOrForward(-shop_web.copyBackForwardList().getCurrentIndex());
				}
				num = 0;
				isload = true;

				break;
			case 4:
				if (shop_web.canGoBack()) {
					shop_web.goBackOrForward(-shop_web.copyBackForwardList().getCurrentIndex());
				}
				num = 0;
				WebActivity.IsSecdIn = false;
				isload = true;
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Starts at -1, so one counted navigation only brings it to 0 and the button stays hidden. The
	 * polling task hides the button for any value of 0 or below.
	 */
	private int num = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		/**
		 * 获取fragment的布局
		 */
		view = inflater.inflate(R.layout.shop, container, false);
		SharedPreferences p = getActivity().getSharedPreferences("ykdl",
				getActivity().MODE_PRIVATE);
		pd = new Dialog(getActivity(), R.style.new_circle_progress);
		pd.setContentView(R.layout.layout_progressbar_xxw);
		pd.setCancelable(true);

		// Each value falls back to a fixed default when it has not been saved, for example "111"
		// for CommunityCode. VillageID has no default and is null when missing.
		CommunityCode = p.getString("CommunityCode", "111");
		OpenID = p.getString("OpenID", "111");
		IsAuth = p.getString("IsAuth", "111");
		Id = p.getString("Id", "100");

		// 拼接URI
		VillageID = p.getString("VillageID", null);
		// UserId is the MD5Util.string2MD5 result for CommunityCode followed by Id; with the
		// default Id, for example, it ends in "100".
		code =  MD5Util.string2MD5(CommunityCode);
		
		UserId = code+Id;
		// The query carries UserID, Code and Openid, plus a WYMsg made of Id, CommunityCode,
		// OpenID with "$APP", and VillageID joined by commas. String concatenation writes a null
		// VillageID as the text "null".
		URI = "http://shop.example/ViewUserLogin/WYEnter?UserID="
				+ UserId + "&Code=" + CommunityCode
				+ "&Openid=" + OpenID 
				+ "&WYMsg="+Id+","+CommunityCode+","+OpenID+"$APP,"+VillageID+"&type=sy&from=app";

		// Must run after inflation and before showWebView, which uses the views looked up here.
		initViews();
		if(NetWorkAvailable.isNetworkAvailable(getActivity())){
			showWebView();
		}else{
			showImage();
		}
	

		//为back_iv设置点击事件，网络可用时重新加载
		back_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloads the shop URL only if the network is available at the moment of the tap.
				if(NetWorkAvailable.isNetworkAvailable(getActivity())){
					showWebView();
				}
				
			}
		});
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes back one history step and lowers num, so the polling task hides the button
				// at 0 or below.
				shop_web.goBack();
				isload = true;
				num--;

			}
		});

		// 实现返回按钮点击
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
				return false;
			}
		});

		// 当点击首页时，不显示返回按钮；点击首页之外，显示返回按钮
		timer = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				Message msg = new Message();
				// Hides the button while num is 0 or below, as at the starting -1, and shows it
				// from 1 upward.
				if (num <= 0) {
					msg.what = 1;
					handler.sendMessage(msg);
				} else {
					msg.what = 2;
					handler.sendMessage(msg);
				}

			}
		};

		timer.schedule(task, 1000, 500);

		/**
		 * WebActivity.isNo不为2时，将网页退回到起始页
		 */
		TimerTask task1 = new TimerTask() {

			@Override
			public void run() {
				// While WebActivity.isNo is not 2, message 3 is posted every 500 ms, holding this
				// page at its first history entry.
				if (WebActivity.isNo != 2) {
					handler.sendEmptyMessage(3);
				}

			}
		};
		timer.schedule(task1, 1000, 500);
		
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				// Checked every 100 ms. With isNo at 2 and IsSecdIn set, message 4 rewinds the
				// page, and clearing IsSecdIn stops further posts.
				if(WebActivity.IsSecdIn && WebActivity.isNo==2){
					handler.sendEmptyMessage(4);
				
				}
			}
		};
		timer.schedule(tt, 1000, 100); 

		return view;
	}

	private void initViews() {
		// 初始化控件
		titleName = (TextView) view.findViewById(R.id.txv_title);
		titleName.setText("生活馆");
		backBtn = (Button) view.findViewById(R.id.add_imgbtn_left);
		shop_web = (WebView) view.findViewById(R.id.shop_web);
		back_iv=(LinearLayout) view.findViewById(R.id.back_iv);
	}
	
	private void showImage(){
		back_iv.setVisibility(View.VISIBLE);
		shop_web.setVisibility(View.GONE);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops every scheduled task so none posts to the handler after the view is destroyed.
		timer.cancel();
	}

	private void showWebView() {
		back_iv.setVisibility(View.GONE);
		shop_web.setVisibility(View.VISIBLE);
		
		shop_web.getSettings().setJavaScriptEnabled(true);
		shop_web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Shows the progress dialog if it is hidden; super is called in every case.
				if (!pd.isShowing()) {
					pd.show();
				}

				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				if (pd.isShowing()) {
					pd.cancel();
				}

				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean flag = true;
				isload = true;

				// A tel: link opens the dialer and returns true, so the WebView skips it. Other
				// URLs return false so the WebView loads them itself, and num rises by one.
				if (url.startsWith("tel:")) {
					String phone = url.replace("tel:", "");
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse("tel:" + phone));
					startActivity(intent);
				} else {
					num++;
					flag = false;
				}
				return flag;

			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Any load error replaces the page with the retry panel.
				showImage();
			}
			
		});
		shop_web.loadUrl(URI);
	

	}

}
