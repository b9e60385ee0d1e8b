/*
 * Answers connectivity questions from the active NetworkInfo, which is null when either the
 * service or an active network is missing. A network that is present but not connected counts as
 * unavailable.
 */
package com.pelnelio.base.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWork {
	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * 1: Wi-Fi, 2: 移动网络, 0: 无网络
	 */
	public static int GetNetWorkType(Context context) {
		if (!isNetworkAvailable(context)) {
			return 0;
		}
		// The network is looked up again here, and any connected type other than Wi-Fi gives 2.
		return getActiveNetwork(context).getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}
}
