/*
 * Lets the signed-in user change the password. The typed old password is checked on the main
 * thread against the one saved in the "ykdl" preferences. Only then does a worker thread compare
 * the two new entries and post userID and the new password to the AppPassChange endpoint. Every
 * result reaches the UI through handler by message code: 1 carries the server's text, 2 and 3
 * carry local errors, 98 and 99 show and hide the progress dialog. The back view and the Back key
 * both return to UserManageActivity.
 */
package com.yk.ysqxxw;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yk.ysqxxw.domain.UserNameInfo;
import com.yk.ysqxxw.tools.AppUtils;
import com.yk.ysqxxw.tools.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 修改密码
 */
public class PwdChangeActivity extends Activity{
	private EditText new_pwd,sure_pwd,old_pwd;
	private Button sure;
	private String uri = SplashActivity.URL+"AppPassChange";
	private AppUtils app = AppUtils.getInstance();
	private Handler handler;
	private TextView title_tv;
	private LinearLayout getback;
	private String pwd;
	private Dialog pd;
	private UserNameInfo user = UserNameInfo.getInstance();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changepwd);
		//获取密码
		SharedPreferences p = getSharedPreferences("ykdl", MODE_PRIVATE);
		// Falls back to "123" when no password was saved, so the old-password check then passes
		// only for that text.
		pwd = p.getString("pwd", "123");
		initViews();
		sure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(old_pwd.getText().toString().trim().equals(pwd))
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							changPwd();
						}
					}).start();
				else{
					Message msg = new Message();
					msg.what = 3;
					msg.obj = "原密码输入错误";
					handler.sendMessage(msg);
				}
				
			}
		});
		
		// Assigned after the click listener is set, which still works because clicks are only
		// dispatched once onCreate has returned.
		handler = new Handler(){
			public void handleMessage(Message msg) {
				String info = (String) msg.obj;
				if(msg.what==1){
					Toast.makeText(PwdChangeActivity.this, info, Toast.LENGTH_LONG).show();
					// Success is recognised only by this exact server text; any other reply is
					// just shown as a toast and the screen stays open.
					if(info.equals("密码修改成功")){
						user.setI(0);
						Intent it = new Intent(PwdChangeActivity.this,MainActivity.class);
						startActivity(it);
						app.exit();
						SharedPreferences p = getSharedPreferences("ykdl", MODE_PRIVATE);
						SharedPreferences.Editor edit = p.edit();
						edit.putString("IsXG", "true");
						edit.putString("pwd", "");
						edit.commit();
						
						finish();
					}
				}else if(msg.what ==2){
					Toast.makeText(PwdChangeActivity.this, info, Toast.LENGTH_LONG).show();
				}else if(msg.what ==3){
					Toast.makeText(PwdChangeActivity.this, info, Toast.LENGTH_LONG).show();
				}else if (msg.what == 98) {
					pd = new Dialog(PwdChangeActivity.this,R.style.new_circle_progress);  
					pd.setContentView(R.layout.layout_progressbar);  
					pd.setCancelable(false);  
					pd.show();
				}else if (msg.what == 99) {
					// Only reached after a 98 from the same request, so pd has been created by
					// then.
					pd.cancel();
				}
								
			}
		};
	}


	private void initViews() {
		sure = (Button) findViewById(R.id.sure);
		new_pwd = (EditText) findViewById(R.id.new_pwd);
		sure_pwd = (EditText) findViewById(R.id.sure_pwd);
		title_tv = (TextView) findViewById(R.id.title_tv);
		getback = (LinearLayout) findViewById(R.id.getback);
		old_pwd = (EditText) findViewById(R.id.old_pwd);
		title_tv.setText("修改密码");
		getback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(PwdChangeActivity.this,UserManageActivity.class);
				startActivity(it);
				finish();
			}
		});
	}

	private void changPwd() {
		// This local pwd is the new password and shadows the field holding the old one.
		String pwd = new_pwd.getText().toString().trim();
		String surePwd = sure_pwd.getText().toString().trim();
		
		if(pwd.equals(surePwd)){
			handler.sendEmptyMessage(98);
			Map<String, String> map = new HashMap<String, String>();
			map.put("userID", user.getID());
			map.put("password", pwd);
			try {
				String result =  HttpUtil.sendPostRequest(map, uri);
				
				handler.sendEmptyMessage(99);
				
				// The reply is an XML string element wrapping JSON: splitting on the opening tag
				// and removing the closing one leaves just the object whose msg field is shown. If
				// the tag is absent, split[1] throws and the catch reports a network problem.
				String[] split = result.split("<string xmlns=\"http://tempuri.org/\">");
				String json = split[1].replace("</string>", "");
				//解析返回json数据
				JSONObject obj = new JSONObject(json);
				String info = obj.getString("msg");
				
				Message msg = new Message();
				msg.obj = info;
				msg.what = 1;
				handler.sendMessage(msg);
				
			} catch (Exception e) {
				e.printStackTrace();
				// Hides the dialog before the error toast; when the failure came after the first
				// 99, cancel simply runs a second time.
				handler.sendEmptyMessage(99);
				handler.obtainMessage(3, "网络似乎有些不给力~").sendToTarget();
			}
		}
		else{
			Message msg = new Message();
			msg.obj = "两次输入密码不一致";
			msg.what = 2;
			handler.sendMessage(msg);
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		Intent it = new Intent(PwdChangeActivity.this, UserManageActivity.class);
		startActivity(it);
		finish();	
		return super.onKeyDown(keyCode, event);
	}	
}
