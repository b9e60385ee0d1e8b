/*
 * Saves the last path segment of an image URL into the public Pictures directory on its own
 * thread, then asks the media scanner to index it so galleries can show it.
 */
package com.pelnelio.common.updown.download;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台下载图片到相册目录, 并通知媒体库
 */
public class DownLoadImageTask implements Runnable {
    private Context mContext;
    private String mUrl;

    public DownLoadImageTask(Context mContext, String url) {
        this.mContext = mContext;
        this.mUrl = url;
        // Construction starts the download, and the fields are assigned first because run reads
        // them on the new thread.
        new Thread(this).start();
    }

    @Override
    public void run() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(dir, mUrl.substring(mUrl.lastIndexOf("/") + 1));
        HttpURLConnection conn = null;
        try {
            dir.mkdirs();
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setConnectTimeout(5000);
            InputStream is = conn.getInputStream();
            OutputStream os = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
            } finally {
                os.close();
                is.close();
            }
        } catch (Exception e) {
            Log.e("DownLoadImageTask", "download failed: " + mUrl, e);
            // A failed download leaves no partial file, and the outer finally still disconnects
            // before the return completes.
            file.delete();
            return;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Reached only on success, so only complete files are scanned.
        MediaScannerConnection.scanFile(mContext, new String[]{file.getAbsolutePath()}, null, null);
    }
}
