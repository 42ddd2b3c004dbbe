/*
 * Runs submitted tasks in the background on one shared pool of six threads; tasks beyond that wait
 * in the pool's queue until a thread is free.
 */
package net.taltania.imifi.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestExecutor {

    // 请求的线程池
    private static ExecutorService threadPool;
    
    // 线程池线程数
    private static final int THREAD_NUMBER = 6;
    static {
        threadPool = Executors.newFixedThreadPool(THREAD_NUMBER);
    }

    public static void doAsync(Runnable command) {
        threadPool.execute(command);
    }

}
