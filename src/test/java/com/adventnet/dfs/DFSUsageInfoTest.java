/*
 * Feeds DFSUsageInfo four entries under /u/s/ and checks its counts; file builds a one-block file
 * whose block has length len and the given version, and a negative version is what marks a block
 * archived here. The total is 100 × 2 for the archived block plus 100 × 3 for the normal one plus
 * 0 for the empty one, giving 500.
 */
package com.adventnet.dfs;

import org.apache.hadoop.dfs.Block;
import org.apache.hadoop.dfs.DFSFileInfo;
import org.apache.hadoop.dfs.DatanodeInfo;
import org.apache.hadoop.dfs.LocatedBlock;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DFSUsageInfoTest {

    static DFSFileInfo file(long len, long version) {
        return new DFSFileInfo("/u/s/blk_1/f", len, false, (short) 3, new LocatedBlock(new Block(1, len, 0, version), new DatanodeInfo[0]));
    }

    @Test
    void archivedBlocksCountTwiceAndOthersThrice() {
        DFSUsageInfo usage = new DFSUsageInfo("/u/s/");
        usage.addFileInfo(file(100, -100000));
        usage.addFileInfo(file(100, 1700000000000L));
        usage.addFileInfo(file(0, 1700000000000L));
        // A directory entry adds to the sub-path count and to no block count.
        usage.addFileInfo(new DFSFileInfo("/u/s/dir", 0, true, (short) 0, new LocatedBlock()));
        assertEquals(1, usage.getArchivalBlockCount());
        // The zero-length block counts as normal as well as empty, so normal is 2.
        assertEquals(2, usage.getNormalBlockCount());
        assertEquals(1, usage.getEmptyBlockCount());
        assertEquals(1, usage.getSubPathCount());
        assertEquals(500, usage.getTotalUsage());
    }
}
