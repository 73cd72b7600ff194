/*
 * Runs background tasks on one shared cached thread pool created lazily with double-checked
 * locking. Tasks run concurrently in no set order; idle threads are reused and new ones are made
 * when all are busy.
 */
package com.torsato.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务线程池
 */
public class TaskExecutor {
    private static volatile TaskExecutor instance = null;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private TaskExecutor() {
    }

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable task) {
        pool.execute(task);
    }
}
