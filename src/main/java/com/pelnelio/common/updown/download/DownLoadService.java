/*
 * Start intents carry an action string and a FileInfo extra. Starting hands the FileInfo to an
 * InitThread, which checks the server, fills in the length and target path, then creates, starts
 * and records a DownLoadTask. Tasks report through the main-thread handler, and its what 2
 * messages are only logged.
 */
package com.pelnelio.common.updown.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.pelnelio.base.tools.StorePath;
import com.pelnelio.common.updown.util.FileInfo;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 断点续传下载服务: ACTION_START 开始, ACTION_STOP 暂停一个, ACTION_STOP_ALL 暂停全部
 */
public class DownLoadService extends Service {

    /**
     * Copy-on-write because InitThread adds tasks from a worker thread, and because removing
     * inside the stop loop is allowed when the iterator walks a snapshot.
     */
    private List<DownLoadTask> mTasks = new CopyOnWriteArrayList<DownLoadTask>();

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                FileInfo fileInfo = (FileInfo) msg.obj;
                Log.i("DownLoadService", fileInfo.getFileName() + " progress");
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may restart the service with a null intent; action is then null and no branch
        // runs.
        String action = intent == null ? null : intent.getAction();
        if ("ACTION_START".equals(action)) {
            // Network calls must stay off the main thread, which is where onStartCommand runs.
            new InitThread((FileInfo) intent.getSerializableExtra("fileInfo")).start();
        } else if ("ACTION_STOP".equals(action)) {
            FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
            // Every task whose isTask matches the file name is paused and dropped.
            for (DownLoadTask task : mTasks) {
                if (task.isTask(fileInfo.getFileName())) {
                    task.pause();
                    mTasks.remove(task);
                }
            }
        } else if ("ACTION_STOP_ALL".equals(action)) {
            for (DownLoadTask task : mTasks) {
                task.pause();
            }
            mTasks.clear();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 取得文件长度, 建好下载目录, 然后开始下载
     */
    class InitThread extends Thread {
        private FileInfo mFileInfo;

        InitThread(FileInfo fileInfo) {
            mFileInfo = fileInfo;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(mFileInfo.getUrl()).openConnection();
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("GET");
                // Any response other than 200 with a positive Content-Length aborts the start. For
                // example, a 404 or a length of -1 throws, and the URL is then passed to
                // DownLoadManager.removeTask.
                int length = conn.getResponseCode() == HttpURLConnection.HTTP_OK ? conn.getContentLength() : -1;
                if (length <= 0) {
                    throw new IOException("no length: " + conn.getResponseCode());
                }
                String dir = StorePath.getDownloadPath(DownLoadService.this);
                new File(dir).mkdirs();
                mFileInfo.setLength(length);
                // For example, fileName "com.x.y" gives the download folder path plus
                // "com.x.y.apk", since that folder path already ends in a separator.
                mFileInfo.setDownloadPath(dir + mFileInfo.getFileName() + ".apk");
            } catch (Exception e) {
                Log.e("DownLoadService", "init failed: " + mFileInfo.getUrl(), e);
                DownLoadManager.removeTask(mFileInfo.getUrl());
                return;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // The task receives the main handler for its progress messages and is added to the
            // list only after download() returns.
            DownLoadTask task = new DownLoadTask(DownLoadService.this, mFileInfo, mHandler);
            task.download();
            mTasks.add(task);
        }
    }
}
