/*
 * Keeps a process-wide Guava cache that maps a string key to a BlockCountInfo. It holds at most
 * 1000 entries and drops an entry 24 hours after its last access. Callers read with
 * getBlocksCountFromCache and fill with addBlocksCountInCache.
 */
package com.adventnet.dfs;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

/**
 * 	CacheName: blocksCountCache
 * 	Expiry: Expires after 24 Hours of access and cache size which can grow up to 1000 entries.
 * 	Value: Object of class BlockCountInfo.
 */
public class BlockCountCacheUtil {

    private static CacheLoader<String, BlockCountInfo> cacheLoader;
    private static LoadingCache<String, BlockCountInfo> blocksCountCache;

    private static int maximumSize = 1000;
    private static int expireAfterAccess = 24;

    static {
        // The loader is never reached because reads use getIfPresent. A missing or expired key
        // just returns null.
        cacheLoader = new CacheLoader<String, BlockCountInfo>() {
            @Override public BlockCountInfo load(String key) {
                return null;
            }
        };

        blocksCountCache = CacheBuilder
                .newBuilder()
                .maximumSize(maximumSize)
                .expireAfterAccess(expireAfterAccess, TimeUnit.HOURS)
                .build(cacheLoader);
    }


    public static BlockCountInfo getBlocksCountFromCache(String key) {
        return blocksCountCache.getIfPresent(key);
    }

    public static void addBlocksCountInCache(String key, BlockCountInfo value) {
        blocksCountCache.put(key, value);
    }


}
