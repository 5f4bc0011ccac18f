/*
 * Shows a splash screen whose progress bar fills over about five seconds, then opens either the
 * web screen or the main screen, based on saved login values. A worker thread steps index from 0
 * to 100 and posts each step to the handler, which updates the bar. On the final message, the
 * handler starts the chosen activity and finishes this one. A second thread fetches update
 * information and stores its version and address in static fields.
 */
package com.yk.ysqxxw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

import com.yk.ysqxxw.domain.UpdateInfo;
import com.yk.ysqxxw.tools.UpdateInfoService;

public class SplashActivity extends Activity {
	/** 闪屏停留时间 */
	private static final long SPLASH_DELAY_MILLIS = 3000L;
	/**
	 * Raised by doWork on the worker thread and read by the handler to set the progress bar.
	 */
	private int index;
	private ProgressBar pbar;
	public static String URL="http://portal.example/Services/AppService.asmx/";
	private static final int GO_MAIN = 1000;
	private static final int GO_GUIDE = 1001;
	private static final int GO_HOME=2000;
	/**
	 * Preferences file that holds the isFirstIn flag.
	 */
	private static final String SHAREDPREFERENCES_NAME = "first_pref";
	boolean isFirstIn = false;
	    /**
	     * Filled by the update thread in onCreate; both stay unchanged if that fetch throws.
	     */
	    public static String version;
	    public static String loadUrl;
	private UpdateInfo info;
	/**
	 * One slot per progress step; doWork fills randData[0] to randData[99].
	 */
	private int[] randData = new int[100];
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// GO_MAIN and GO_HOME leave the splash screen; 0x111 copies the current index to the
			// bar.
			switch (msg.what) {
			
			case GO_MAIN:
				goMain();
				break;
			case GO_HOME:
				goHome();
				break;
				
			case 0x111:
				pbar.setProgress(index);
				break;
			}
			super.handleMessage(msg);

		}
	};

	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		init();
		        new Thread() {
		            @Override
		            public void run() {
					try {
						UpdateInfoService updateInfoService = new UpdateInfoService(SplashActivity.this);
						// Runs on its own thread. Any failure is only printed, leaving version and
						// loadUrl as they were.
						info = updateInfoService.getUpdateInfo(R.string.serverUrl);  // serverUrl为配置在strings.xml文件中的获取apk版本信息的地址。
						version=info.getVersion();
						loadUrl=info.getUrl();
						}catch (Exception e) {
							e.printStackTrace();
						}
		            }
		        }.start();
	}
	/**
	 * Returns the installed package's versionName, or a fallback text when the package cannot be
	 * found.
	 */
	private String getVersion() {
		String version = "";
		try {

			PackageManager pm = getPackageManager();

			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);

			version = pi.versionName;

		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();

			version = "版本号未知";

		}
		return version;

	}
	private void init() {
		pbar=(ProgressBar) findViewById(R.id.pbar);
			// 读取SharedPreferences中需要的数据
		SharedPreferences preferences = getSharedPreferences(	SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		// 取得相应的值，如果没有该值，说明还未写入，用true作为默认值
		isFirstIn = preferences.getBoolean("isFirstIn", true);

		SharedPreferences pref = getSharedPreferences("ykdl",MODE_PRIVATE);
		
		// The default "123" marks a value that was never saved. Saved login data counts as present
		// when either count or pwd differs from it.
		final String count=pref.getString("count", "123");
		final String pwd=pref.getString("pwd", "123");
		final String isXG = pref.getString("IsXG", "false");
		new Thread(new Runnable() {
				@Override
				public void run() {
					// Each doWork call sleeps 50 ms, so the 100 steps take about 5 s before the
					// next screen is chosen.
					while (index < 100) {
						doWork();
						Message msg = new Message();
						msg.what = 0x111;
						mHandler.sendMessage(msg);
					}

					// 根据保存的账号信息决定跳转的界面
					if(isXG.equals("false")&&(!count.equals("123")||!pwd.equals("123"))){
						mHandler.sendEmptyMessage(GO_HOME);
					}else{
						mHandler.sendEmptyMessage(GO_MAIN);
					}
				}
		}).start();

	}

	/**
	 * Each go method starts its activity and finishes the splash so Back cannot return to it, then
	 * applies the slide-in transition.
	 */
	private void goMain() {
		Intent intent = new Intent(SplashActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	private void goGuide() {
		Intent intent = new Intent(SplashActivity.this, GuidActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	private void goHome() {
		Intent intent = new Intent(SplashActivity.this, WebActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	private int doWork() {
		// Stores a random value from 0 to 99 and advances index. The loop stops at 100, so the
		// array is never written past slot 99.
		randData[index++] = (int) (Math.random() * 100);

		// 自行调节时间看到滚动的数字
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return index;
	}


}
