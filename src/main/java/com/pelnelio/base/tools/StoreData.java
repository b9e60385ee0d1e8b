/*
 * Builds File handles below the chosen cache directory without creating anything. deleteFile
 * deletes that path and returns false when it is absent or is a non-empty directory.
 */
package com.pelnelio.base.tools;

import android.content.Context;

import java.io.File;

public class StoreData {
	/**
	 * 应用缓存目录下的文件: 有外部缓存目录时用外部的, 否则用内部的
	 */
	public static File getCacheDirectory(Context context, String subPath) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return new File(dir, subPath);
	}

	public static boolean deleteFile(Context context, String subPath) {
		return getCacheDirectory(context, subPath).delete();
	}
}
