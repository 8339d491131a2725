/*
 * Fixed pair of a grid path and its block count, set in the constructor and used as the value in
 * BlockCountCacheUtil's cache.
 */
package com.adventnet.dfs;

/**
 * This class stores the gridPath and blocksCount.
 */
public class BlockCountInfo {

    private String gridPath;
    private long blocksCount;

    public BlockCountInfo(String gridPath, long blocksCount) {
        this.gridPath = gridPath;
        this.blocksCount = blocksCount;
    }

    public String getGridPath() { return gridPath; }
    public long getBlocksCount() { return blocksCount; }

}
