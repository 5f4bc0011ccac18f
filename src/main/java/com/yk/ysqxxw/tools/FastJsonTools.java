/*
 * Parses a JSON object, takes the value under key as text, and binds that array to a list of cls.
 */
package com.yk.ysqxxw.tools;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * fastjson 解析
 */
public class FastJsonTools {

	/**
	 * 取出 json 中 key 下的数组，转成 cls 的列表
	 */
	public static <T> List<T> getInfos2(String json, Class<T> cls, String key) {
		String array = JSON.parseObject(json).getString(key);
		return JSON.parseArray(array, cls);
	}
}
