/*
 * Hashes a string's UTF-8 bytes with MD5 and writes each byte as two lowercase hex digits.
 */
package com.yk.ysqxxw.tools;

import java.security.MessageDigest;

/**
 * MD5 加密
 */
public class MD5Util {

	/**
	 * 32 位小写 MD5
	 */
	public static String string2MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a negative byte such as -1 into 255, which prints as ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
