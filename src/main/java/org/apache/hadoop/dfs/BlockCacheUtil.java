package org.apache.hadoop.dfs;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the block reads served from the client's block cache (dfs.client.block.cache.enable);
 * the client pool's monitor prints it in debug mode.
 */
public class BlockCacheUtil {

    private static final AtomicLong readCountFromCache = new AtomicLong();

    private BlockCacheUtil() {
    }

    /** Called by the client read path for each read the cache answers. */
    static void incrementReadCountFromCache() {
        readCountFromCache.incrementAndGet();
    }

    public static long getReadCountFromCache() {
        return readCountFromCache.get();
    }
}
