/*
 * Formats the current local time, using a new formatter on every call.
 */
package com.yk.ysqxxw.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间格式
 */
public class TimeFormat {

	/** 当前时间，yyyy-MM-dd HH:mm:ss */
	public static String getStringDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
