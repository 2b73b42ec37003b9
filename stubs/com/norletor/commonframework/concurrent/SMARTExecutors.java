/*
 * Stand-in for the common framework's executors: one named worker thread that ends after keepAliveMs idle.
 */
package com.norletor.commonframework.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class SMARTExecutors {
    private SMARTExecutors() {
    }

    public static ExecutorService newSingleThreadExecutor(final String threadName, long keepAliveMs) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, keepAliveMs, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), runnable -> new Thread(runnable, threadName));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
