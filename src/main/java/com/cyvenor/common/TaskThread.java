package com.cyvenor.common;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs enqueued tasks one at a time, in order, on a thread that ends after a second without work
 * and starts again with the next task; interrupt() ends it for good.
 */
public class TaskThread {
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardPolicy());

    public TaskThread() {
        executor.allowCoreThreadTimeOut(true);
    }

    public void enqueue(final Task task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.execute();
                } catch (RuntimeException e) {
                    Logger.e(TaskThread.class.toString(), "Task failed", e);
                }
            }
        });
    }

    public void interrupt() {
        executor.shutdownNow();
    }
}
