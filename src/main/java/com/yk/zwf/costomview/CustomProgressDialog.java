/*
 * A dialog that shows a frame animation beside a message in a horizontal layout, using the
 * new_circle_progress theme.
 */
package com.yk.zwf.costomview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yk.ysqxxw.R;

/**
 * 带帧动画的进度对话框：动画图片旁边显示提示文字
 */
public class CustomProgressDialog extends Dialog {
	private ImageView imageView;

	public CustomProgressDialog(Context context, String message, int animRes) {
		super(context, R.style.new_circle_progress);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		imageView = new ImageView(context);
		// animRes must be an animation-list drawable, because onStart casts the background to
		// AnimationDrawable and throws otherwise.
		imageView.setBackgroundResource(animRes);
		TextView textView = new TextView(context);
		textView.setText(message);
		layout.addView(imageView);
		layout.addView(textView);
		setContentView(layout);
	}

	/**
	 * Starting the animation here, once the dialog is being shown, lets its frames run. Every show
	 * starts it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		((AnimationDrawable) imageView.getBackground()).start();
	}
}
