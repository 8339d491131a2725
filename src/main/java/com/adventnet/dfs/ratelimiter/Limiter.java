/*
 * Grants or refuses per-operation permits, keyed first by base path and then by namenode, using
 * Guava RateLimiter. A LoadingCache maps each base path to an OpLimiter, which starts empty. On
 * its first request for a namenode, the OpLimiter creates that namenode's RateLimiter from the
 * limits RateLimiterUtil holds for that namenode. The rate is picked by op and the timeout is read
 * from index 3; defaults apply when no limits exist. Five minutes after a cache entry is written,
 * the next access triggers an asynchronous reload on limitRefresher that rebuilds every namenode's
 * RateLimiter from the current limits, and entries not accessed for three minutes expire.
 */
package com.adventnet.dfs.ratelimiter;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.RateLimiter;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Limiter {
	
	public static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.ratelimiter.Limiter");

	private static int limiterCacheSize = 1000;
	
	private static int limitUpdateTime = 5; 
	
	private static int cacheExpiryTime = 3;
	
	private static int defaultTimeout = 1000;
	
	private static double defaultLimit = 30.0; 
	
	private static double writeRateThresholdPerCent = 0.8; 
	
	/**
	 * Chooses which element of a namenode's limits list is the rate: 0 write, 1 read, 2 delete,
	 * matching the switch cases below.
	 */
	private int op = RateLimiterUtil.WRITE;
	
	/**
	 * Runs the cache reload tasks, so a refresh never blocks the thread asking for a permit.
	 */
	ExecutorService limitRefresher = Executors.newFixedThreadPool(5, new ThreadFactoryBuilder().setNameFormat("dfs-client-limitrefresh-pool-%d").build());


	private class OpLimiter {
		
		/**
		 * One RateLimiter per namenode under this base path; tryAcquire reads and inserts only
		 * while synchronized on this map.
		 */
		private HashMap<String, RateLimiter> nnVsLimiter =  new HashMap<String, RateLimiter>(4,0.75f);	
		
		/**
		 * Wait in milliseconds for every namenode under this base path; it holds the value set by
		 * the most recent limiter creation or refresh.
		 */
		private int timeout; 
		
		
		public OpLimiter() {}
		
		boolean tryAcquire(String nn, String basePath) {
			
			RateLimiter existingLimiter;
			synchronized (nnVsLimiter) {
				existingLimiter = nnVsLimiter.get(nn);
			}
			if (existingLimiter != null) {
				// Returns false if no permit becomes available within timeout milliseconds.
				return existingLimiter.tryAcquire(timeout, TimeUnit.MILLISECONDS);

			}
			else {
				// Used when the namenode has no registered limits or the lookup throws, giving 30
				// permits per second and a 1000 ms wait.
				double limit = defaultLimit;
				int timeout = defaultTimeout;
				try {
					ArrayList<Double> limits = getLimitForNN(nn);
					if (limits != null) {
						// An op outside 0 to 2 keeps the default rate, but the timeout is still
						// taken from the list.
						switch (op) {
							case 0 :
								limit = limits.get(0);
								break;
							case 1 : 
								limit = limits.get(1);
								break;
							case 2 : 
								limit = limits.get(2);
								break;
						}
						timeout = limits.get(3).intValue();
					} 
				} catch (Exception e) {
					LOG.info("Exception while getting limits from namenode:", e);	
				}
				// Built outside the lock; if another thread stored a limiter first, that one is
				// reused so each namenode keeps a single limiter, and this thread still waits with
				// its own computed timeout.
				RateLimiter rateLimiter = RateLimiter.create(limit);
				synchronized (nnVsLimiter) {
					RateLimiter currentLimiter = nnVsLimiter.get(nn);
					if (currentLimiter != null) {
						rateLimiter = currentLimiter;
					} else {
						nnVsLimiter.put(nn, rateLimiter);
						this.timeout = timeout;
					}
				}
				return rateLimiter.tryAcquire(timeout, TimeUnit.MILLISECONDS);
			}
		}
		
		ArrayList<Double> getLimitForNN(String nn) {
			return RateLimiterUtil.getLimitForNN(nn);
		}
	}
	
	
	private CacheLoader<String, OpLimiter> cacheLoader = new CacheLoader<String, OpLimiter>() {

		@Override
		public OpLimiter load(String basePath) {
			return new OpLimiter();
		}

		@Override
		public ListenableFuture<OpLimiter> reload(String basePath, OpLimiter oldOpLimiter) {
			// Replaces each namenode's limiter with a new one, which drops any stored permits; if
			// limits are missing or the lookup fails, the old rate and timeout are kept; the same
			// OpLimiter instance is returned.
			ListenableFutureTask<OpLimiter> task = ListenableFutureTask.create(() -> {
				Set<String> nnStrings = oldOpLimiter.nnVsLimiter.keySet();
				for (String nn : nnStrings) {
					double limit = oldOpLimiter.nnVsLimiter.get(nn).getRate();
					int timeout = oldOpLimiter.timeout;
					try {
						ArrayList<Double> limits = RateLimiterUtil.getLimitForNN(nn);
						if (limits != null) {

							switch (op) {
								case 0 :
									limit = limits.get(0);
									break;
								case 1 : 
									limit = limits.get(1);
									break;
								case 2 :
									limit = limits.get(2);
									break;
							}
							timeout = limits.get(3).intValue();
						} 
					} catch (Exception e) {
						LOG.info("Exception while getting limits from namenode:", e);	
					}

					RateLimiter rateLimiter = RateLimiter.create(limit);
					oldOpLimiter.nnVsLimiter.put(nn, rateLimiter);
					oldOpLimiter.timeout = timeout;
				}
				return oldOpLimiter;
			});
			// While this task runs, the cache keeps returning the old OpLimiter to callers.
			limitRefresher.execute(task);
			return task;
		}

	};
	
	LoadingCache<String, OpLimiter> limiterCache; 
	
	public Limiter(int op) {
		this.op = op; 
		if (op == RateLimiterUtil.WRITE) {
			writeRateThresholdPerCent = RateLimiterUtil.getWriteRateThresholdPerCent();
		}
		// Holds at most 1000 base paths.
		limiterCache = CacheBuilder.newBuilder().maximumSize(limiterCacheSize)
				.refreshAfterWrite(limitUpdateTime, TimeUnit.MINUTES).expireAfterAccess(cacheExpiryTime, TimeUnit.MINUTES)
				.build(cacheLoader);
	}
	
	/**
	 * Returns false, and logs, if loading the OpLimiter or acquiring the permit throws.
	 */
	public boolean getPermit(String namenode, String basePath) {
		try {
			OpLimiter limiter = limiterCache.get(basePath);
			return limiter.tryAcquire(namenode, basePath);
		} catch(Exception e) {
			LOG.info("Exception while getting permit:", e);
			return false; 
		}
	}

}
