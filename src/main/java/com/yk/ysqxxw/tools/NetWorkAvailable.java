/*
 * Reports whether any network the ConnectivityManager lists is in the CONNECTED state. It prints
 * each network's index, state and type name to standard output while scanning.
 */
package com.yk.ysqxxw.tools;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 链接网络
 */
public class NetWorkAvailable {
	/**
	 * 判断网络连接是否已开
	 * true 已打开  false 未打开
	 */
	public static boolean isNetworkAvailable(Activity activity){
		Context context = activity.getApplicationContext();
		ConnectivityManager connectivity=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if(connectivity != null){
			NetworkInfo[] info=connectivity.getAllNetworkInfo();
			// Returns at the first connected network. The result is false if the service is
			// missing, the array is null or empty, or nothing is connected.
			if(info!=null && info.length >0){
				for(int i=0;i<info.length;i++){
					
					System.out.println(i+"===状态==="+info[i].getState());
					System.out.println(i+"===类型==="+info[i].getTypeName());
					if(info[i].getState() == NetworkInfo.State.CONNECTED){
						return true;
					}
				}
			}
		}
		return false;
	}
}
