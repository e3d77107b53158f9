package com.galbetro.totalcontrol.imaging;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 全局线程池：读写循环会长时间占用线程，所以线程数不设上限，空闲60秒回收
 */
public class ThreadPoolManager {

    private static final ThreadPoolManager instance = new ThreadPoolManager();

    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            60, TimeUnit.SECONDS, new SynchronousQueue<>());

    public static ThreadPoolManager getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * Drops a task that has not started yet; a running one goes on.
     */
    public void remove(Runnable task) {
        executor.remove(task);
    }
}
