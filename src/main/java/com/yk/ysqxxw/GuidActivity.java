/*
 * Shows one full-screen text view with its text centered. Tapping it opens MainActivity and closes
 * this screen.
 */
package com.yk.ysqxxw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * 首次使用的引导页：点击进入登录界面
 */
public class GuidActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView textView = new TextView(this);
		textView.setText("欢迎使用，点击进入");
		textView.setGravity(Gravity.CENTER);
		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(GuidActivity.this, MainActivity.class));
				// Finishing takes this screen off the back stack, so pressing Back in MainActivity
				// does not return here.
				finish();
			}
		});
		setContentView(textView);
	}
}
