/*
 * Downloads the file at SplashActivity.loadUrl on a worker thread and saves it to external storage
 * under Config.saveFileName, updating a progress notification as it goes. On success it opens the
 * package installer, then stops itself. onStartCommand sets title and manager before the thread
 * starts, and download reads both through showProgress, so that order matters. Cancelling the
 * notification, installing and calling stopSelf all run on the main looper through handler.
 */
package com.yk.ysqxxw;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.yk.ysqxxw.tools.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本 apk（地址见 SplashActivity.loadUrl），通知栏显示进度，下载完交给安装程序
 */
public class UpdateService extends Service {
	private static final int NOTIFY_ID = 1;
	private static final String CHANNEL_ID = "update";

	private NotificationManager manager;
	private String title;
	private Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// titleId must be a string resource id. If the extra is missing, its default of 0 is not a
		// valid resource and getString throws.
		title = getString(intent.getIntExtra("titleId", 0));
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. The channel reuses the title and has low
		// importance, so progress updates make no sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title,
					NotificationManager.IMPORTANCE_LOW));
		}
		showProgress(0);
		new Thread() {
			@Override
			public void run() {
				final File file = new File(Environment.getExternalStorageDirectory(), Config.saveFileName);
				// Blocks this worker thread until the whole body has been read or an exception is
				// caught.
				final boolean done = download(file);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The ongoing progress notification is removed whether or not the download
						// succeeded.
						manager.cancel(NOTIFY_ID);
						if (done) {
							install(file);
						}
						stopSelf();
					}
				});
			}
		}.start();
		// If the process is killed, the system does not restart the service, so an interrupted
		// download is not retried.
		return START_NOT_STICKY;
	}

	// 下载到 file，成功返回 true
	private boolean download(File file) {
		// Any exception, from connecting through writing, is caught, so a partial or failed
		// download returns false.
		try {
			file.getParentFile().mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(SplashActivity.loadUrl).openConnection();
			int total = conn.getContentLength();
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len, count = 0, progress = 0;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				count += len;
				// The notification is updated only when the whole percent goes up. For example,
				// with a total of 10000 bytes it shows 40% after 4096 bytes, 81% after 8192, then
				// 100%. An unknown length of -1 skips all updates. Multiplying by 100L keeps count
				// times 100 from overflowing an int.
				if (total > 0 && count * 100L / total > progress) {
					progress = (int) (count * 100L / total);
					showProgress(progress);
				}
			}
			fos.close();
			is.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Builds a fresh notification on every call under the same NOTIFY_ID, so it replaces the
	 * previous one. A maximum of 100 matches the percent scale.
	 */
	private void showProgress(int progress) {
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
		builder.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(title)
				.setContentText("正在下载 " + progress + "%")
				.setProgress(100, progress, false)
				.setOngoing(true);
		manager.notify(NOTIFY_ID, builder.build());
	}

	// 下载完成，交给安装程序
	private void install(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// NEW_TASK is required because a Service, not an Activity, starts the installer.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
