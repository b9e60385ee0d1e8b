/*
 * Downloads one apk on a worker thread while a notification with the given id tracks it. The
 * notification is first posted at 0% and is updated as whole percentages rise. On success it is
 * cancelled before the package installer opens on the file; on failure it becomes a non-ongoing
 * failure notice. Each post reuses the same builder and id, so it replaces the previous one.
 */
package com.pelnelio.common.download.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.pelnelio.base.tools.StoreData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台下载 apk, 通知栏显示下载进度, 下载完成后打开安装界面
 */
public class NotificationUtil {
	private static final String CHANNEL_ID = "download";

	public static void notifyPtogressNotification(final Context context, final int id, final String url) {
		final NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载",
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		final String fileName = url.substring(url.lastIndexOf("/") + 1);
		builder.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(fileName).setContentText("正在下载...")
				.setOngoing(true).setProgress(100, 0, false);
		manager.notify(id, builder.build());

		new Thread() {
			@Override
			public void run() {
				File file = StoreData.getCacheDirectory(context, "/apks/" + fileName);
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(5 * 1000);
					// Reading the length opens the connection, and the value is -1 when the server
					// sends no Content-Length.
					int length = conn.getContentLength();
					file.getParentFile().mkdirs();
					InputStream is = conn.getInputStream();
					OutputStream os = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[4096];
						long done = 0;
						int percent = 0;
						int len;
						while ((len = is.read(buffer)) != -1) {
							os.write(buffer, 0, len);
							done += len;
							// Posts only when the whole percentage grows. done is a long, so
							// done*100 cannot overflow for files over about 21 MB. For example,
							// 4096 of 50000 bytes gives 409600/50000 = 8%. When no length is
							// known, the bar stays at 0.
							if (length > 0 && done * 100 / length > percent) {
								percent = (int) (done * 100 / length);
								builder.setProgress(100, percent, false).setContentText(percent + "%");
								manager.notify(id, builder.build());
							}
						}
					} finally {
						os.close();
						is.close();
						conn.disconnect();
					}
				} catch (Exception e) {
					Log.e("NotificationUtil", "download failed: " + url, e);
					builder.setSmallIcon(android.R.drawable.stat_notify_error)
							.setContentText("下载失败").setOngoing(false).setProgress(0, 0, false);
					manager.notify(id, builder.build());
					return;
				}
				manager.cancel(id);

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				// Needed because context need not be an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}.start();
	}
}
