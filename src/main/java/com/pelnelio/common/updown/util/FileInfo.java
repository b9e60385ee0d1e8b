/*
 * Serializable so a download's description can travel in an intent extra and come back through
 * getSerializableExtra. length and downloadPath are filled in by DownLoadService after the server
 * is checked; the other fields come only from the constructor.
 */
package com.pelnelio.common.updown.util;

import java.io.Serializable;

/**
 * 下载文件信息, fileName 为应用包名
 */
public class FileInfo implements Serializable {
    private int id;
    private String url;
    private String fileName;
    private int length;
    private int finished;
    private boolean autoPause;
    private String downloadPath;

    public FileInfo(int id, String url, String fileName, int length, int finished, boolean autoPause) {
        this.id = id;
        this.url = url;
        this.fileName = fileName;
        this.length = length;
        this.finished = finished;
        this.autoPause = autoPause;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public int getLength() {
        return length;
    }

    /**
     * Set from the response's Content-Length, which is always positive when DownLoadService sets
     * it.
     */
    public void setLength(int length) {
        this.length = length;
    }

    public void setFinished(int finished) {
        this.finished = finished;
    }

    public boolean isAutoPause() {
        return autoPause;
    }

    // StorePath.getDownloadPath(context) + fileName + ".apk", 由下载服务设置
    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }
}
