/*
 * A started, unbindable service that passes each request's id and url to
 * NotificationUtil.notifyPtogressNotification. Before that it restores BailinRes.R_CLASS_NAME from
 * shared preferences when the field is empty.
 */
package com.pelnelio.common.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelnelio.base.tools.BailinRes;
import com.pelnelio.common.download.util.NotificationUtil;

public class BailinDownLoadService extends Service {
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();	
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		
		// R 类名为空时从本地保存的配置中恢复
		if (BailinRes.R_CLASS_NAME == null || BailinRes.R_CLASS_NAME.length() == 0)
		{
			BailinRes.R_CLASS_NAME =  this.getApplicationContext().getSharedPreferences("MainClassPackage", MODE_PRIVATE).getString("className", null);
		}
		
		if (intent == null) { // 进程被杀后系统重启服务, 没有要下载的内容
			return START_NOT_STICKY;
		}
		// id falls back to -1 when the extra is absent; only id and url are read from the intent.
		int id = intent.getIntExtra("id", -1);
		String url = intent.getStringExtra("url");
		
		System.out.println("id = " + id + "  " + "url = " + url);
	
		NotificationUtil.notifyPtogressNotification(this, id, url);
		
		return super.onStartCommand(intent, flags, startId);
	}
}
