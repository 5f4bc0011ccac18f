/*
 * A lazily created singleton that wraps AppContext's instance as its base context. It keeps a list
 * of registered activities so that exit can finish them all at once.
 */
package com.yk.ysqxxw.tools;

import android.app.Activity;
import android.content.ContextWrapper;

import com.yk.ysqxxw.AppContext;

import java.util.LinkedList;
import java.util.List;

/**
 * 应用上下文（可当 Context 使用），并记录打开的 activity，以便一次全部关闭
 */
public class AppUtils extends ContextWrapper {
	private static AppUtils instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	private AppUtils() {
		super(AppContext.getInstance());
	}

	public static AppUtils getInstance() {
		if (instance == null) {
			instance = new AppUtils();
		}
		return instance;
	}

	/**
	 * Only activities passed here are closed by exit, and adding the same one twice lists it
	 * twice.
	 */
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/** 关闭所有记录的 activity */
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		// Clearing drops the references to finished activities so they can be collected.
		activityList.clear();
	}
}
