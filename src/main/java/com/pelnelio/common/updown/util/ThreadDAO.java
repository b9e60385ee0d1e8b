/*
 * Stores records of download threads, each keyed by URL plus thread id; ThreadDAOImple keeps them
 * in SQLite.
 */
package com.pelnelio.common.updown.util;

import java.util.List;

/**
 * 下载线程记录的数据访问接口
 */
public interface ThreadDAO {
    void insertThread(ThreadInfo threadInfo);

    void deleteThread(String url, int thread_id);

    void updateThread(String url, int thread_id, int finished);

    List<ThreadInfo> queryThreads(String url);

    boolean isExists(String url, int thread_id);
}
