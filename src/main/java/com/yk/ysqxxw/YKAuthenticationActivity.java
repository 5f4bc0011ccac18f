/*
 * Inflates the ykauth layout and puts the launching intent's phone extra into the yz_phone text
 * view.
 */
package com.yk.ysqxxw;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 业主认证：显示已验证的手机号
 */
public class YKAuthenticationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ykauth);
		TextView phone = (TextView) findViewById(R.id.yz_phone);
		phone.setText(getIntent().getStringExtra("phone"));
	}
}
