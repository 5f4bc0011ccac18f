/*
 * Fetches an image over HTTP on the background thread from the URL in the view's tag, decodes it,
 * and sets it on the same view on the UI thread.
 */
package com.yk.ysqxxw.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 加载 ImageView 的 tag 中地址的图片，并显示在该 ImageView 上
 */
public class CanvasImageTask extends AsyncTask<ImageView, Void, Bitmap> {
	private ImageView imageView;

	@Override
	protected Bitmap doInBackground(ImageView... views) {
		imageView = views[0];
		try {
			// The tag must be a String URL. Any failure, including a wrong tag type, is caught and
			// yields null.
			String url = (String) imageView.getTag();
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream is = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A null bitmap, from an error or from data that will not decode, leaves the view's
		// current image as it is.
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
