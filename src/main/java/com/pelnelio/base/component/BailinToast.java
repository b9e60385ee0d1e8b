/*
 * Re-shows one LENGTH_LONG toast on each 3-second CountDownTimer tick and cancels it in onFinish.
 * Call it from a Looper thread, because the timer posts through a Handler.
 */
package com.pelnelio.base.component;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Toast;

public class BailinToast {
	/**
	 * 显示约 seconds 秒的 Toast: 在这段时间内反复显示同一个 Toast
	 */
	public static void showBailinToast(Context context, String text, int seconds) {
		final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		new CountDownTimer(seconds * 1000L, 3000) {
			@Override
			public void onTick(long millisUntilFinished) {
				toast.show();
			}

			@Override
			public void onFinish() {
				toast.cancel();
			}
		}.start();
	}
}
