/*
 * Static entry point that turns download requests into intents for DownLoadService and keeps a
 * shared list of active paths so the same path is not started twice. Each intent carries a
 * FileInfo extra and one of the actions ACTION_START, ACTION_STOP or ACTION_STOP_ALL. A path joins
 * the list when its start intent is sent. It leaves the list on pause, or when DownLoadTask
 * removes the file's URL because the download finished, paused or failed.
 */
package com.pelnelio.common.updown.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelnelio.common.installapk.ApkManager;
import com.pelnelio.common.updown.util.FileInfo;

import java.util.ArrayList;
import java.util.List;

public class DownLoadManager {

    public DownLoadManager(){

    }

    /**
     * Raw list of path strings shared by all callers; the synchronized methods below guard each
     * access.
     */
    public static List downloadList= new ArrayList();

    /**
     * A path already in the list is ignored, so repeated calls start one download only; the
     * FileInfo begins with id, length and finished set to 0.
     */
    public static void startDownLoad( Context mContext, String path, String name , boolean auto){
        if(!isTaskExist(path)){
            FileInfo mFileInfo = new FileInfo(0, path, name, 0, 0 ,auto);
            Intent mIntent = new Intent(mContext, DownLoadService.class);
            mIntent.setAction("ACTION_START");
            mIntent.putExtra("fileInfo", mFileInfo);
            mContext.startService(mIntent);
            // The path is listed only after the start intent has been sent.
            addTask(path);
        }
    }

    public static void pauseDownLoad( Context mContext, String path, String name ){
        // Removes the path even if no start was recorded.
        FileInfo mFileInfo = new FileInfo(0, path, name, 0, 0 , true);
        Intent mIntent = new Intent(mContext, DownLoadService.class);
        mIntent.setAction("ACTION_STOP");
        mIntent.putExtra("fileInfo", mFileInfo);
        mContext.startService(mIntent);
        removeTask(path);
    }

    public static void stopAll( Context mContext ){
        Intent mIntent = new Intent(mContext, DownLoadService.class);
        mIntent.setAction("ACTION_STOP_ALL");
        mContext.startService(mIntent);
    }

    //加入任务列表
    public static synchronized void addTask(String task){
        downloadList.add( task );
    }
    //移除任务列表
    public static synchronized void removeTask(String task){
        // Only the first matching entry is removed; later duplicates stay.
        for (int i = 0; i < downloadList.size(); i++) {
            if( downloadList.get(i).equals(task) ){
                downloadList.remove(i);
                break;
            }
        }
    }
    //是否存在任务列表中
    public static synchronized boolean isTaskExist(String task){
        for (int i = 0; i < downloadList.size(); i++) {
            if( downloadList.get(i).equals(task) ){
                return true;
            }
        }
        return false;
    }

    public static void checkOneAppDownLoad( Context mContext, String path, String name , boolean auto ){
        startDownLoad(mContext, path, name, auto);
    }
    public static void checkOneAppInstall( Context mContext, String name , String pk ){
        PackageInfo mPackageInfo = null;
        try {
            // A missing package throws NameNotFoundException, leaving mPackageInfo null, which is
            // reported as not installed.
            mPackageInfo = mContext.getPackageManager().getPackageInfo(pk, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if( mPackageInfo == null ){
            System.out.println("没有安装");
            ApkManager.ntfCheckOneAppInstall( mContext, pk, false );
        }else{
            System.out.println("已经安装");
            ApkManager.ntfCheckOneAppInstall( mContext, pk, true );
        }
    }
    public static void downloadImageAndSave(Context mContext, String url) {
        // The DownLoadImageTask constructor does the work; the new object is not kept.
        new DownLoadImageTask(mContext, url);
    }
}
