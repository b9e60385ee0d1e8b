/*
 * Holds one thread_info row. The thread id and URL identify it, as they do in ThreadDAO's queries,
 * start and end give its range, and finished gives its progress, the only field with a setter.
 */
package com.pelnelio.common.updown.util;

/**
 * 下载线程信息
 */
public class ThreadInfo {
    private int id;
    private String url;
    private int start;
    private int end;
    private int finished;

    public ThreadInfo(int id, String url, int start, int end, int finished) {
        this.id = id;
        this.url = url;
        this.start = start;
        this.end = end;
        this.finished = finished;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getFinished() {
        return finished;
    }

    public void setFinished(int finished) {
        this.finished = finished;
    }
}
