/*
 * Receives JPush broadcasts and acts on two of them. A custom message is stored as a row in the
 * msg table of yk.db under the account saved in the "ykdl" preferences, with the current time from
 * TimeFormat. It is then recorded in the "ykmsg" preferences as the latest message, with msgNO
 * raised by one; MessageActivity later reads those rows and resets msgNO. Opening a notification
 * starts MessageActivity, and other actions are only logged.
 */
package com.yk.ysqxxw;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.yk.ysqxxw.tools.TimeFormat;

/**
 * 极光推送接收消息
 */
public class MyReceive extends BroadcastReceiver {
	 private static final String TAG = "JPush";

	    private NotificationManager nm;

	    @SuppressWarnings("deprecation")
		@Override
	    public void onReceive(Context context, Intent intent) {
	        if (null == nm) {
	            nm = (NotificationManager) context
	                    .getSystemService(Context.NOTIFICATION_SERVICE);
	        }

	        Bundle bundle = intent.getExtras();
	        Log.d(TAG, "onReceive - " + intent.getAction());

	        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
	        	
	        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
	        	System.out.println("收到了自定义消息。消息内容是："
						+ bundle.getString(JPushInterface.EXTRA_MESSAGE));
				
				//存入消息
				String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
				//获取账号
				SharedPreferences p = context.getSharedPreferences("ykdl", Context.MODE_PRIVATE);
				String phone = p.getString("count", null);
				//打开数据库
				DBHelper dh = new DBHelper(context, "yk.db", null, 1);
				SQLiteDatabase db = dh.getReadableDatabase();
				//写入数据
				ContentValues values = new ContentValues();
				
				String time = TimeFormat.getStringDate();
				values.put("time", time);
				values.put("info", message);
				values.put("phone", phone);
				// The message text is stored unparsed; MessageActivity decodes its JSON only when
				// the list is built.
				db.insert("msg", "info,phone,time", values);
				db.close();
				
				SharedPreferences msgs = context.getSharedPreferences("ykmsg", Context.MODE_PRIVATE);
				SharedPreferences.Editor et = msgs.edit();
				et.putString("msg", message);
				// Counts up from the stored value, so three messages received before the centre is
				// opened leave msgNO at 3.
				int no = (msgs.getInt("msgNO", 0))+1;
				et.putInt("msgNO", no);
				et.commit();
				
				System.out.println(message);
	        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
	        	System.out.println("收到了通知");
	        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
	        	System.out.println("用户点击打开了通知");
	        	 // 打开消息中心
				Intent i = new Intent(context,MessageActivity.class);
	            // A receiver's context is not an Activity, so starting an activity from it needs
	            // FLAG_ACTIVITY_NEW_TASK.
	            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            context.startActivity(i);
	        } else {
	            Log.d(TAG, "Unhandled intent - " + intent.getAction());
	        }
	    }

}
