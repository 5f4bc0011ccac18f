/*
 * Reads an update-info URL from a string resource, opens it, and hands the response stream to
 * UpdateInfoParser.
 */
package com.yk.ysqxxw.tools;

import android.content.Context;

import com.yk.ysqxxw.domain.UpdateInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 从服务器获取版本更新信息
 */
public class UpdateInfoService {
	private Context context;

	public UpdateInfoService(Context context) {
		this.context = context;
	}

	/**
	 * @param urlId 存放更新信息地址的字符串资源
	 */
	public UpdateInfo getUpdateInfo(int urlId) throws Exception {
		URL url = new URL(context.getString(urlId));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		InputStream is = conn.getInputStream();
		// The finally block closes the stream whether parsing returns or throws. Connection errors
		// reach the caller.
		try {
			return UpdateInfoParser.getUpdateInfo(is);
		} finally {
			is.close();
		}
	}
}
