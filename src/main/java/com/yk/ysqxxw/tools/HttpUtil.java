/*
 * Sends a form-encoded POST and returns the whole response body as a UTF-8 string. Errors reach
 * the caller as exceptions.
 */
package com.yk.ysqxxw.tools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP 请求
 */
public class HttpUtil {

	/**
	 * 以表单（UTF-8）POST 参数，返回响应内容
	 */
	public static String sendPostRequest(Map<String, String> params, String url) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Adds an ampersand before every pair but the first. For example, {a=1, b=x y} becomes
			// a=1&b=x+y. Pairs follow the map's iteration order.
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		byte[] data = sb.toString().getBytes("UTF-8");

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// Sends a Content-Length equal to the encoded byte count instead of chunking the body.
		conn.setFixedLengthStreamingMode(data.length);
		OutputStream os = conn.getOutputStream();
		os.write(data);
		os.close();

		// getInputStream throws on HTTP error statuses, so only a successful response body is
		// returned.
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = is.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		is.close();
		return new String(bos.toByteArray(), "UTF-8");
	}
}
