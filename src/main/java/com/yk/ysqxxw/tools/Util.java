/*
 * Crops a bitmap to a circle cut from its centered square.
 */
package com.yk.ysqxxw.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * 图片工具
 */
public class Util {

	/**
	 * 把图片裁成圆形（边长取短边，居中）
	 */
	public static Bitmap toRoundBitmap(Context context, Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int side = Math.min(width, height);
		// For a 200x100 image, side is 100, left is 50 and top is 0, which takes the middle
		// square.
		int left = (width - side) / 2;
		int top = (height - side) / 2;

		Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The circle is drawn first as a mask. SRC_IN then keeps bitmap pixels only where the
		// circle is opaque, so reversing the two draws would break the crop.
		canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side),
				new Rect(0, 0, side, side), paint);
		return output;
	}
}
