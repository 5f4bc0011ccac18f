// Stand-in for the JPush SDK's JPushInterface: the members the app calls and the action and extra
// names of the broadcasts the SDK delivers to the app's receiver. There is no push service here: init
// makes and keeps a registration id for the install, setAlias answers at once on the main thread.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;

public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

	public static void setDebugMode(boolean debug) {
		// 没有日志可开关
	}

	/** 首次运行时生成注册ID并保存 */
	public static void init(Context context) {
		SharedPreferences p = context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
		if (!p.contains("registration_id")) {
			// The id is 16 random hex digits made on the device, where JPush gets its registration
			// id from its own servers.
			p.edit().putString("registration_id", String.format("%016x", new Random().nextLong())).commit();
		}
	}

	public static String getRegistrationID(Context context) {
		return context.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("registration_id", "");
	}

	/** 别名设置成功（0），在主线程回调 */
	public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.gotResult(0, alias, null);
			}
		});
	}
}
