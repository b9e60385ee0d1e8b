/*
 * Stand-in for the Alipay payment service's H5 callback (a billing service, not rebuilt here).
 */
package com.alipay.sdk.app;

import com.alipay.sdk.util.H5PayResultModel;

public interface H5PayCallback {
	void onPayResult(H5PayResultModel result);
}
