/*
 * On startup, this Application subclass turns off JPush debug output and initializes JPush. It
 * then publishes itself and its base context through static getters and initializes
 * ImageCacheUtil. Both static getters return null until onCreate has run.
 */
package com.yk.ysqxxw;

import android.app.Application;
import android.content.Context;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;

import com.yk.ysqxxw.tools.ImageCacheUtil;

public class AppContext extends Application {

	private static AppContext appInstance;

    private static Context context;

    private WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();

    public WindowManager.LayoutParams getWindowParams() {
        return windowParams;
    }

	/**
	 * 获取应用实例
	 */
	public static AppContext getInstance() {
		return appInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();

        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);

		appInstance = this;

        context = getBaseContext();
		ImageCacheUtil.init(this);
	}


    public static Context getContext(){
        return context ;
    }

}
