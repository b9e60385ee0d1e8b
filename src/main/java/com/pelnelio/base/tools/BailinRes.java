package com.pelnelio.base.tools;

public class BailinRes {
	// 应用 R 类的全名
	public static String R_CLASS_NAME = null;

	/**
	 * 按名字在 R 类中查找资源 id, 找不到返回 0
	 */
	public static int getRes(String name) {
		try {
			// Tries each nested type class of R in turn; the first match wins.
			for (Class<?> type : Class.forName(R_CLASS_NAME).getClasses()) {
				try {
					return type.getField(name).getInt(null);
				} catch (NoSuchFieldException e) {
					// 不在这一类资源中
				}
			}
		} catch (Exception e) {
			// An unset or unknown R_CLASS_NAME also ends here, giving 0.
			e.printStackTrace();
		}
		return 0;
	}
}
