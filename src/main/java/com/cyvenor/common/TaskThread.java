package com.cyvenor.common;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs enqueued tasks one at a time, in order; interrupt() ends it.
 */
public class TaskThread extends Thread {
    private final BlockingQueue<Task> tasks = new LinkedBlockingQueue<Task>();

    public void enqueue(Task task) {
        tasks.add(task);
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            Task task;
            try {
                task = tasks.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                task.execute();
            } catch (RuntimeException e) {
                Logger.e(TaskThread.class.toString(), "Task failed", e);
            }
        }
    }
}
