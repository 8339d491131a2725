/*
 * Checks that FileInfo's natural order puts the newest creation time first: of 1000, 3000 and
 * 2000, the block made at 3000 sorts first and the one at 1000 last, whatever the grid in the id.
 */
package com.adventnet.dfs;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class FileInfoTest {

    private static FileInfo block(String id, long created) {
        FileInfo info = new FileInfo();
        info.setBlockId(id);
        info.setCreationTime(created);
        return info;
    }

    @Test
    void sortingPutsTheLatestBlockFirstAsGetLatestBlockTakesIt() {
        FileInfo[] blocks = {block("NN1:1", 1000L), block("NN2:7", 3000L), block("NN1:2", 2000L)};
        Arrays.sort(blocks);
        assertEquals("NN2:7", blocks[0].getBlockId());
        assertEquals("NN1:1", blocks[2].getBlockId());
    }
}
