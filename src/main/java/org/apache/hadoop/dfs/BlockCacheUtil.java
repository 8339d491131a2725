/*
 * A stateless holder, never instantiated, whose one query returns a constant count.
 */
package org.apache.hadoop.dfs;

/**
 * Counts the block reads served from the client's block cache (dfs.client.block.cache.enable);
 * the client pool's monitor prints it in debug mode. No read path in this build has such a cache,
 * so the count stays 0.
 */
public class BlockCacheUtil {

    private BlockCacheUtil() {
    }

    public static long getReadCountFromCache() {
        return 0;
    }
}
