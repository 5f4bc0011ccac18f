/*
 * Reads the first element of the array under key. A missing key, an empty array or invalid JSON is
 * caught and returns an empty string.
 */
package com.yk.ysqxxw.tools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * org.json 解析
 */
public class JsonTools {

	/**
	 * 取 json 中 key 数组的第一个对象的 name 字段，没有则返回 ""
	 */
	public static String getString(String key, String json, String name) {
		try {
			JSONObject object = new JSONObject(json).getJSONArray(key).getJSONObject(0);
			return object.optString(name);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}
}
