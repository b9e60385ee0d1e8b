/*
 * Stand-in for the Alipay payment service's H5 pay result (a billing service, not rebuilt here).
 */
package com.alipay.sdk.util;

public class H5PayResultModel {
	private final String resultCode;
	private final String returnUrl;

	public H5PayResultModel(String resultCode, String returnUrl) {
		this.resultCode = resultCode;
		this.returnUrl = returnUrl;
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getReturnUrl() {
		return returnUrl;
	}
}
