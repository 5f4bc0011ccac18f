/*
 * Shows the page named by the "URI" intent extra in a WebView with JavaScript enabled, after
 * showing that address in a long toast.
 */
package com.yk.ysqxxw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

@SuppressLint("SetJavaScriptEnabled")
public class CenterWebActivity extends Activity {

	private WebView web;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market);
		initView();
		
		Intent intent = getIntent();
		String URI = intent.getStringExtra("URI");

		Toast.makeText(getApplicationContext(), URI, Toast.LENGTH_LONG).show();

		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);

		web.loadUrl(URI);
	}

	private void initView() {

		web = (WebView) findViewById(R.id.markrtweb);
	}

	private Dialog pd;
	private boolean isLoad = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the back key is intercepted. It steps back in the WebView's history while there is
		// history and closes the activity otherwise. Returning true marks the key as handled.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		if (web.canGoBack()) {
			web.goBack();
		} else {
			finish();
		}
		return true;
	}


}
