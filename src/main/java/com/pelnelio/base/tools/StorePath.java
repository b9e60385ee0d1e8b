/*
 * Picks the Download folder in app-specific external storage, or files/Download in internal
 * storage, so DownLoadService can append fileName plus ".apk". deleteFile ignores context and
 * deletes the path as given.
 */
package com.pelnelio.base.tools;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorePath {
	/**
	 * 下载管理保存 apk 的目录, 以分隔符结尾
	 */
	public static String getDownloadPath(Context context) {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (dir == null) {
			dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
		}
		return dir.getAbsolutePath() + File.separator;
	}

	public static boolean deleteFile(Context context, String path) {
		return new File(path).delete();
	}
}
