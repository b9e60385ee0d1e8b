/*
 * Entry activity that publishes itself and a BailinAPPRecommend through static fields, which
 * ScreenShotService uses to reach the game. It also starts ScreenShotService watch windows on
 * request.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelnelio.MoneyGuest.R;
import com.pelnelio.base.tools.BailinRes;
import com.pelnelio.common.download.BailinAPPRecommend;
import com.pelnelio.common.scrennshot.ScreenShotService;

/**
 * 应用入口. 游戏引擎自身的 Activity 不在此工程中, 这里是普通的 Activity.
 */
public class AppActivity extends Activity {
	public static AppActivity m_AppActivity = null;
	// 游戏调用推荐应用接口的入口
	public static BailinAPPRecommend m_AppRecommend = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_AppActivity = this;

		// 保存 R 类名, 供 BailinDownLoadService 恢复
		BailinRes.R_CLASS_NAME = R.class.getName();
		// Also persists the R class name under "MainClassPackage"/"className", which outlives a
		// new process in which the static starts as null.
		getSharedPreferences("MainClassPackage", MODE_PRIVATE).edit()
				.putString("className", BailinRes.R_CLASS_NAME).apply();

		m_AppRecommend = new BailinAPPRecommend();
		m_AppRecommend.init(this);
	}

	/**
	 * Calling this while the service runs resets its window and package rather than adding a
	 * second observer.
	 */
	public void startScreenShotListener(String pkg, int validsec) {
		Intent intent = new Intent(this, ScreenShotService.class);
		intent.putExtra("package", pkg);
		intent.putExtra("validsec", validsec);
		startService(intent);
	}
}
