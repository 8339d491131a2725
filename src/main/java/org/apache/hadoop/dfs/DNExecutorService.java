/*
 * Provides one lazily created, process-wide thread pool whose threads are named
 * dfs-client-thread-pool-0, -1 and so on. Its sizes come from static defaults: 1 core thread, 3
 * maximum and a 5-second keep-alive. The overridden setters only change those static fields, and
 * the getters return them, so a change takes effect only if made before getInstance first builds
 * the pool. Because the work queue is an unbounded LinkedBlockingQueue, ThreadPoolExecutor never
 * starts more threads than the core size.
 */
package org.apache.hadoop.dfs;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DNExecutorService extends ThreadPoolExecutor {

    static int corePoolSize = 1;
    static int maxPoolSize = 3;
    static long keepAliveTime = 5;
    static DNExecutorService dnExecutorService = null;

    public DNExecutorService(int corePoolSize, int maxPoolSize, long keepAliveTime, TimeUnit timeUnit, BlockingQueue<Runnable> blockingQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maxPoolSize, keepAliveTime, timeUnit, blockingQueue, threadFactory);
    }

    @Override
    public int getCorePoolSize() {
        // Returns the static value, not the size the running executor uses.
        return corePoolSize;
    }

    @Override
    public void setCorePoolSize(int corePoolSize) {
        // Does not call the superclass setter, so the live pool keeps its core size; only a later
        // initialize reads the new value.
        DNExecutorService.corePoolSize = corePoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        DNExecutorService.maxPoolSize = maxPoolSize;
    }


    public static void initialize() {
        ThreadFactory threadFactory = new ThreadFactoryBuilder()
                .setNameFormat("dfs-client-thread-pool-%d")
                .build();
        dnExecutorService = new DNExecutorService(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
    }

    /**
     * The first call builds the pool; later calls return the same instance.
     */
    public static DNExecutorService getInstance() {
        if (dnExecutorService == null) {
            initialize();
        }
        return dnExecutorService;
    }
}
