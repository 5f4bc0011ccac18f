/*
 * Turns a Uri into a filesystem path string. Content Uris are looked up through the content
 * resolver, and file Uris read their path directly.
 */
package com.yk.sortlist;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 文件工具
 */
public class FileUtils {

	/**
	 * Uri 对应的文件路径：content 的查 MediaStore 的 DATA 列，file 的取 uri 的路径；其他返回 null
	 */
	public static String getPath(Context context, Uri uri) {
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] projection = { MediaStore.MediaColumns.DATA };
			Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) {
				// The finally block closes the cursor even when the first row's value is returned
				// from inside the try.
				try {
					if (cursor.moveToFirst()) {
						return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
					}
				} finally {
					cursor.close();
				}
			}
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		// Reached for any other scheme, for a null cursor, or for an empty query result.
		return null;
	}
}
