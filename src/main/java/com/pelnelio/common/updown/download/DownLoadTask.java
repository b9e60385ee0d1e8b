/*
 * Downloads one file on a background thread, resuming from a byte offset kept through ThreadDAO in
 * "download.db". download() loads or creates a ThreadInfo record and starts DownloadThread, while
 * pause() sets a flag that the copy loop checks. The thread first treats a file on disk that is
 * already long enough as complete and reports that through ApkManager. Otherwise it either asks
 * DownLoadManager to pause the download or sends a ranged GET, writes into the file and posts
 * progress messages with what=2 to the handler. On success it deletes the record and broadcasts
 * ACTION_COMPLETE; the URL is removed from DownLoadManager's task list when the thread completes,
 * pauses, fails or finds the file done.
 */
package com.pelnelio.common.updown.download;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelnelio.common.installapk.ApkBroadCastReceiver;
import com.pelnelio.common.installapk.ApkManager;
import com.pelnelio.common.updown.util.FileInfo;
import com.pelnelio.common.updown.util.ThreadDAO;
import com.pelnelio.common.updown.util.ThreadDAOImple;
import com.pelnelio.common.updown.util.ThreadInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;

public class DownLoadTask {

    private Context mContext = null;
    private FileInfo mFileInfo = null;
    private ThreadDAO mDao = null;
    /**
     * Running byte count for the whole file, including bytes saved before this run.
     */
    private int mFinished = 0;
    /**
     * Volatile so that a pause() call from another thread is seen by the download loop.
     */
    public volatile boolean mIsPause = false;
    public Handler mHandler = null;

    public DownLoadTask(Context mContext, FileInfo mFileInfo , Handler mHandler) {
        this.mContext = mContext;
        this.mFileInfo = mFileInfo;
        mDao = new ThreadDAOImple(mContext, "download.db");
        this.mHandler = mHandler;
    }

    public boolean isTask( String  path ){
        if (mFileInfo != null && mFileInfo.getFileName().equals( path )) {
            return true;
        }
        return false;
    }

    public void download() {
        // Only the first stored record for the URL is used, so each file is fetched by a single
        // thread.
        List<ThreadInfo> threadInfos = mDao.queryThreads(mFileInfo.getUrl());
        ThreadInfo threadInfo = null;
        if (0 == threadInfos.size()) {
            // A fresh record spans byte 0 to the file length with nothing finished.
            threadInfo = new ThreadInfo(0, mFileInfo.getUrl(), 0,
                    mFileInfo.getLength(), 0);
        } else {
            threadInfo = threadInfos.get(0);
        }
        // Cleared so that an earlier pause does not stop the new thread at once.
        mIsPause = false;
        new DownloadThread(threadInfo).start();
    }

    public void  pause(){
        mIsPause = true;
    }

    class DownloadThread extends Thread {
        private ThreadInfo threadInfo = null;

        public DownloadThread(ThreadInfo threadInfo) {
            this.threadInfo = threadInfo;
        }

        public void run() {
            // A record is inserted on the first run unless the file on disk is already complete.
            if (!mDao.isExists(threadInfo.getUrl(), threadInfo.getId())) {
                File temp = new File( mFileInfo.getDownloadPath() );
                if( temp != null && temp.exists() ){

                    // A file at least as long as expected counts as done; for example, an expected
                    // length of 1000 and a file of 1000 bytes reports true and skips the network.
                    if(temp.length() >= mFileInfo.getLength() ){
                        DownLoadManager.removeTask(mFileInfo.getUrl());
                        ApkManager.ntfCheckOneAppDownload( mContext, mFileInfo.getFileName(), true );
                        return;
                    }
                }
                mDao.insertThread(threadInfo);
            }else {
                File temp = new File( mFileInfo.getDownloadPath() );
                if( temp != null && temp.exists() ){

                    if(temp.length() >= mFileInfo.getLength() ){
                        DownLoadManager.removeTask(mFileInfo.getUrl());
                        ApkManager.ntfCheckOneAppDownload( mContext, mFileInfo.getFileName(), true );
                        return;
                    }
                }
            }
            // Reports the file as not yet downloaded before pausing or fetching.
            ApkManager.ntfCheckOneAppDownload( mContext, mFileInfo.getFileName(), false );
            if( mFileInfo.isAutoPause() ){
                DownLoadManager.pauseDownLoad( AppActivity.m_AppActivity, mFileInfo.getDownloadPath(), mFileInfo.getFileName());
                DownLoadManager.removeTask(mFileInfo.getUrl());
            }else{
                HttpURLConnection conn = null;
                RandomAccessFile raf = null;
                InputStream is = null;
                try {
                    URL url = new URL(mFileInfo.getUrl());
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setRequestMethod("GET");
                    // The resume offset is start plus finished; for example, start 0 with 4096
                    // finished requests bytes from 4096.
                    int start = threadInfo.getStart() + threadInfo.getFinished();

                    File temp = new File( mFileInfo.getDownloadPath() );
                    // The file length overrides the stored progress; for example, 4096 stored but
                    // a file of 3000 bytes resumes at 3000. mFinished is cleared so that the
                    // addition below does not count the same bytes twice.
                    if( temp.length() != start ){
                        threadInfo.setFinished( (int)temp.length() );
                        start = threadInfo.getStart() + threadInfo.getFinished();
                        mFinished = 0;
                    }
                    conn.setRequestProperty("Range", "bytes=" + start + "-"
                            + threadInfo.getEnd());
                    File file = new File(mFileInfo.getDownloadPath());
                    // Mode "rwd" writes the file content to the device synchronously on each
                    // write.
                    raf = new RandomAccessFile(file, "rwd");
                    raf.seek(start);
                    // Adds the bytes already saved so that percentages cover the whole file.
                    mFinished += threadInfo.getFinished();
                    // Only 206 Partial Content is accepted; any other code, including 200, throws
                    // and is handled by the catch below.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                        is = conn.getInputStream();
                        byte[] buffer = new byte[1024];
                        int len = -1;
                        long time = System.currentTimeMillis();
                        while ((len = is.read(buffer)) != -1) {
                            raf.write(buffer, 0, len);
                            mFinished += len;
                            mFileInfo.setFinished(mFinished);
                            // Progress is posted at most about every 100 ms; the percentage is
                            // integer division, so 512000 of 1024000 bytes gives 50.
                            if (System.currentTimeMillis() - time > 100) {
                                time = System.currentTimeMillis();
                                Intent intent = new Intent("ACTION_UPDATE");
                                intent.putExtra("finished", mFinished * 100
                                        / mFileInfo.getLength());
                                Log.i("test", mFinished * 100
                                        / mFileInfo.getLength() + "");
                                Message msg = Message.obtain();
                                msg.obj = mFileInfo;
                                msg.what = 2;
                                mHandler.sendMessage(msg);
                                msg.setTarget(mHandler);
                            }
                            // Checked after each chunk of up to 1024 bytes, so a pause takes
                            // effect quickly; the byte count is saved so the next run resumes from
                            // it.
                            if (mIsPause) {
                                mDao.updateThread(threadInfo.getUrl(),
                                        threadInfo.getId(), mFinished);
                                DownLoadManager.removeTask(mFileInfo.getUrl());
                                return;
                            }
                        }
                    } else {
                        throw new IOException("HTTP " + conn.getResponseCode());
                    }

                    // A final progress message lets the handler see the finished count.
                    Message msg = Message.obtain();
                    msg.obj = mFileInfo;
                    msg.what = 2;
                    mHandler.sendMessage(msg);
                    msg.setTarget(mHandler);

                    // Deleting the record means a later download of the same URL starts with a
                    // fresh one.
                    mDao.deleteThread(threadInfo.getUrl(), threadInfo.getId());
                    DownLoadManager.removeTask(mFileInfo.getUrl());

                    Intent intent = new Intent("ACTION_COMPLETE");
                    // Targets ApkBroadCastReceiver explicitly, so the completed FileInfo goes to
                    // that receiver.
                    intent.setClass(mContext, ApkBroadCastReceiver.class);
                    intent.putExtra("fileInfo", mFileInfo);
                    mContext.sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Removing the URL lets a later startDownLoad retry; the stored record keeps
                    // its last saved progress.
                    DownLoadManager.removeTask(mFileInfo.getUrl());
                    ApkManager.ntfCheckOneAppDownload( mContext, mFileInfo.getFileName(), false );
                } finally {
                    // Clean-up runs on every outcome of the try, including the pause return.
                    if (conn != null) {
                        conn.disconnect();
                    }
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (raf != null) {
                            raf.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                super.run();
            }
        }
    }
}
