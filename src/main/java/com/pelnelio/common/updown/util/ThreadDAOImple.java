/*
 * Turns each ThreadDAO call into one SQL statement on table thread_info, which holds one row per
 * url and thread_id with start, end and finished values. The database is opened lazily on first
 * use. Nothing prevents a second row for the same pair, and isExists can detect one before an
 * insert.
 */
package com.pelnelio.common.updown.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载线程记录存在 SQLite 数据库中, 暂停的下载从记录处继续.
 * 各下载任务在各自线程中访问同一数据库, 访问按类加锁依次进行
 */
public class ThreadDAOImple implements ThreadDAO {
    private SQLiteOpenHelper mHelper;

    public ThreadDAOImple(Context context, String dbName) {
        // Schema version 1. onCreate runs only when the database file does not yet exist, on the
        // first getWritableDatabase or getReadableDatabase call.
        mHelper = new SQLiteOpenHelper(context, dbName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table thread_info(_id integer primary key autoincrement,"
                        + " thread_id integer, url text, start integer, end integer, finished integer)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    @Override
    public void insertThread(ThreadInfo threadInfo) {
        // The lock is on the class, not the instance, so helpers for different database names also
        // wait for each other.
        synchronized (ThreadDAOImple.class) {
            mHelper.getWritableDatabase().execSQL(
                    "insert into thread_info(thread_id, url, start, end, finished) values(?, ?, ?, ?, ?)",
                    new Object[]{threadInfo.getId(), threadInfo.getUrl(), threadInfo.getStart(),
                            threadInfo.getEnd(), threadInfo.getFinished()});
        }
    }

    @Override
    public void deleteThread(String url, int thread_id) {
        synchronized (ThreadDAOImple.class) {
            mHelper.getWritableDatabase().execSQL(
                    "delete from thread_info where url = ? and thread_id = ?",
                    new Object[]{url, thread_id});
        }
    }

    @Override
    public void updateThread(String url, int thread_id, int finished) {
        synchronized (ThreadDAOImple.class) {
            mHelper.getWritableDatabase().execSQL(
                    "update thread_info set finished = ? where url = ? and thread_id = ?",
                    new Object[]{finished, url, thread_id});
        }
    }

    @Override
    public List<ThreadInfo> queryThreads(String url) {
        synchronized (ThreadDAOImple.class) {
            List<ThreadInfo> list = new ArrayList<ThreadInfo>();
            // With no ORDER BY, rows come in whatever order SQLite returns them; an unknown url
            // yields an empty list, not null.
            Cursor cursor = mHelper.getReadableDatabase().rawQuery(
                    "select thread_id, url, start, end, finished from thread_info where url = ?",
                    new String[]{url});
            // The column indexes follow the select list: thread_id, url, start, end, finished.
            while (cursor.moveToNext()) {
                list.add(new ThreadInfo(cursor.getInt(0), cursor.getString(1), cursor.getInt(2),
                        cursor.getInt(3), cursor.getInt(4)));
            }
            cursor.close();
            return list;
        }
    }

    @Override
    public boolean isExists(String url, int thread_id) {
        synchronized (ThreadDAOImple.class) {
            Cursor cursor = mHelper.getReadableDatabase().rawQuery(
                    "select 1 from thread_info where url = ? and thread_id = ?",
                    new String[]{url, String.valueOf(thread_id)});
            boolean exists = cursor.moveToNext();
            cursor.close();
            return exists;
        }
    }
}
