/*
 * Keeps one lazily built, process-wide thread pool whose threads are named
 * dfs-client-thread-pool-0, -1 and so on. Callers reach it through getInstance(), which runs
 * initialize() on first use. initialize() reads the static sizes below, so changing them affects
 * only a pool built afterwards.
 */
package org.apache.hadoop.dfs;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DFSClientExecutorService  extends ThreadPoolExecutor{
	
	public DFSClientExecutorService(int corePoolSize,
			int maximumPoolSize, 
			long keepAliveTime, 
			TimeUnit timeUnit,
			BlockingQueue<Runnable> workQueue, 
			ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, timeUnit, workQueue,threadFactory);
		
	}
	
	/**
	 * Defaults read by initialize(): 3 core threads, at most 9 threads, and 5 seconds before an
	 * idle thread above the core count ends.
	 */
	static int corePoolSize=3;
	static int maxPoolSize=9;
	static long keepAliveTime=5L;
	

	/**
	 * Overrides the executor's getter so it reports the static setting rather than the running
	 * pool's own core size.
	 */
	public int getCorePoolSize() {
		return corePoolSize;
	}


	/**
	 * Changes only the static setting; a pool already built keeps its thread count.
	 */
	public void setCorePoolSize(int corePoolSize) {
		DFSClientExecutorService.corePoolSize = corePoolSize;
	}

	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	public void setMaxPoolSize(int maxPoolSize) {
		DFSClientExecutorService.maxPoolSize = maxPoolSize;
	}
	
	
	public static void initialize()
	{
		ThreadFactory dfsClientThreadFactory =
				   new ThreadFactoryBuilder()
				      .setNameFormat("dfs-client-thread-pool-%d")
				      .build();
		dfsClientExecutorService = new DFSClientExecutorService(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),dfsClientThreadFactory);
	}
	public static DFSClientExecutorService dfsClientExecutorService=null;
	

	public static DFSClientExecutorService getInstance()
	{
		if(dfsClientExecutorService==null)
		{
			initialize();
		}
		return dfsClientExecutorService;
	}

}
