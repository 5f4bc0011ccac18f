/*
 * An ImageView subclass that adds no behavior beyond the plain constructor.
 */
package com.yk.floats;

import android.content.Context;
import android.widget.ImageView;

/**
 * 悬浮在应用之上的按钮（开锁）
 */
public class FloatView extends ImageView {

	public FloatView(Context context) {
		super(context);
	}
}
