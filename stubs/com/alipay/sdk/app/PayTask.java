/*
 * Stand-in for the Alipay payment service (a billing service, not rebuilt here).
 * It takes Alipay cashier links (an alipay.com host) and answers unpaid ("6001", cancelled);
 * only a test's own call to setPaid(true) makes it answer paid ("9000").
 * The return url is the link's return_url parameter, as a cashier hands the user back.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import com.alipay.sdk.util.H5PayResultModel;

public class PayTask {
	private static boolean paid = false;

	/**
	 * The activity is ignored here, unlike the real PayTask, which uses it to show payment.
	 */
	public PayTask(Activity activity) {
	}

	public static void setPaid(boolean answerPaid) {
		paid = answerPaid;
	}

	public boolean payInterceptorWithUrl(String url, boolean showLoading, H5PayCallback callback) {
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		if (host == null || !(host.equals("alipay.com") || host.endsWith(".alipay.com"))) {
			return false;
		}
		String returnUrl = uri.getQueryParameter("return_url");
		callback.onPayResult(new H5PayResultModel(paid ? "9000" : "6001", returnUrl == null ? "" : returnUrl));
		return true;
	}
}
