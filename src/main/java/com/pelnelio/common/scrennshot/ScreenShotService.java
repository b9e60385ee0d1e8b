/*
 * Watches the external images table from the main thread until validsec runs out. Each change
 * re-reads the newest image. The first image added after the start time whose path or name holds a
 * keyword sends one "screenShot" message with the package to the game, then unregisters the
 * observer and stops the service. If time runs out first, mStopRunnable ends the watch without
 * sending a message.
 */
package com.pelnelio.common.scrennshot;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import com.easyndk.classes.AndroidNDKHelper;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 截屏监听: 在 validsec 秒内监听媒体库新增的截屏图片, 通知游戏一次后停止
 */
public class ScreenShotService extends Service {
    private static final String[] KEYWORDS = {"screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture", "screencap", "截屏"};
    private static final String[] PROJECTION = {MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_ADDED};

    /**
     * Both the observer callbacks and the stop timer run on the main looper through this handler,
     * so the fields are only touched from one thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private ContentObserver mObserver = null;
    private String mPackage;
    private long mStartTime;

    private Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            release();
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A later start replaces the package, resets the start time and restarts the timer, but
        // keeps the observer already registered.
        mPackage = intent.getStringExtra("package");
        int validsec = intent.getIntExtra("validsec", 0);
        mStartTime = System.currentTimeMillis();
        if (mObserver == null) {
            mObserver = new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    if (isNewScreenShot(uri)) {
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("package", mPackage);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        AndroidNDKHelper.SendMessageWithParameters("screenShot", obj, AppActivity.m_AppActivity);
                        release();
                        stopSelf();
                    }
                }
            };
            getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mObserver);
        }
        mHandler.removeCallbacks(mStopRunnable);
        // validsec is in seconds, so 30 becomes 30000 ms; a missing extra gives 0, and the stop
        // runs on the next pass of the looper.
        mHandler.postDelayed(mStopRunnable, validsec * 1000L);
        return START_NOT_STICKY;
    }

    // 最新一张图片在监听开始之后加入, 且路径或名字表明是截屏
    private boolean isNewScreenShot(Uri uri) {
        if (uri == null) {
            // A change that arrives without a uri falls back to querying the whole table.
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        Cursor cursor = getContentResolver().query(uri, PROJECTION, null, null,
                MediaStore.Images.ImageColumns.DATE_ADDED + " desc");
        if (cursor == null) {
            return false;
        }
        try {
            // Because of the descending sort, moveToFirst lands on the newest row, and the column
            // indexes follow PROJECTION (0 path, 1 name, 2 date added). DATE_ADDED is in seconds,
            // so the start time is divided: a start at 12,500 ms becomes 12 s, and an image added
            // at 11 s is rejected.
            if (!cursor.moveToFirst() || cursor.getLong(2) < mStartTime / 1000) {
                return false;
            }
            // Lowercased so that names such as "Screenshot_1.png" match; the Chinese keyword is
            // unaffected.
            String text = (cursor.getString(0) + " " + cursor.getString(1)).toLowerCase();
            for (String keyword : KEYWORDS) {
                if (text.contains(keyword)) {
                    return true;
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    private void release() {
        mHandler.removeCallbacks(mStopRunnable);
        // The null check lets release run again, as it does in onDestroy after stopSelf, without
        // unregistering twice.
        if (mObserver != null) {
            getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
