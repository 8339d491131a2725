/*
 * Runs one archival worker and one large-file sync worker on the calling thread against an
 * in-memory name node. Each item's outcome then shows in the static queues and in the recorded
 * lock calls. Before each test the queues are replaced and the archival node list is reset to a
 * single node.
 */
package org.apache.hadoop.dfs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The archival tool's workers, one item at a time, over a name node that knows a few blocks. */
class ArchivalWorkersTest {

    /** Blocks under /u/s/d/blk_ID; it records lock and unlock calls. */
    static class Grid extends DistributedFileSystem {
        final Map<String, LocatedBlock[]> blocks = new HashMap<String, LocatedBlock[]>();
        final List<String> locks = new ArrayList<String>();

        void add(String blk, LocatedBlock... lbs) {
            blocks.put(blk, lbs);
        }

        @Override
        public String getPathForBlock(String blk) throws IOException {
            if (!blocks.containsKey(blk)) {
                throw new IOException("Block not available for blockId " + blk);
            }
            return "/u/s/d/" + blk;
        }

        @Override
        public LocatedBlock[] getLocatedBlocks(String filePath) throws IOException {
            // "/u/s/d/blk_5".split("/") gives "", u, s, d and blk_5, so index 4 is the block name.
            String blk = filePath.split("/")[4];
            // Called only for its throw, so an unknown block fails here just as it does in
            // getPathForBlock.
            getPathForBlock(blk);
            return blocks.get(blk);
        }

        @Override
        public void lock(String path) {
            locks.add("lock " + path);
        }

        @Override
        public void unlock(String path) {
            locks.add("unlock " + path);
        }
    }

    static LocatedBlock lb(long id, long version, String... nodes) {
        DatanodeInfo[] locs = new DatanodeInfo[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            locs[i] = new DatanodeInfo(nodes[i], "", 1, 100, 50, "");
        }
        // Every block gets the same 10 and 0, so blocks differ only by id, version and the nodes
        // listed.
        return new LocatedBlock(new Block(id, 10, 0, version), locs);
    }

    Grid grid = new Grid();

    @BeforeEach
    void queues() {
        ArchivalBlockTransfer.archivalQueue = new Queue();
        ArchivalBlockTransfer.syncLargeFileQueue = new Queue();
        ArchivalBlockTransfer.archivalLargeFileQueue = new Queue();
        ArchivalBlockTransfer.archivalNodes.clear();
        ArchivalBlockTransfer.archivalNodes.add("127.0.0.5:50010");
    }

    @Test
    void archivalSkipsArchivedBlocksDropsUnknownOnesAndRequeuesFailedTransfers() {
        grid.add("blk_1", lb(1, -100000, "127.0.0.2:50010"));
        grid.add("blk_2", lb(2, 5, "127.0.0.5:50010"));
        // blk_3 has no replica to copy from, which is the failure that must requeue it.
        grid.add("blk_3", lb(3, 5));
        ArchivalQueueExecutor worker = new ArchivalQueueExecutor();
        worker.dfs = grid;
        for (String blk : new String[] {"blk_1", "blk_2", "blk_3", "blk_4"}) {
            worker.archive(blk);
        }
        // Only blk_3 reaches the lock: blk_1 and blk_2 are passed over before locking, and blk_4
        // fails at the path lookup.
        assertEquals(List.of("lock /u/s/d/blk_3", "unlock /u/s/d/blk_3"), grid.locks);
        // blk_3 is requeued exactly once, and nothing else enters the queue.
        assertEquals("blk_3", ArchivalBlockTransfer.archivalQueue.remove());
        assertNull(ArchivalBlockTransfer.archivalQueue.remove());
    }

    @Test
    void largeFileSyncHandsSyncedPathsToArchivalAndRequeuesFailures() {
        grid.add("blk_5", lb(5, 5, "127.0.0.2:50010"), lb(6, 5, "127.0.0.3:50010"));
        ArchivalBlockTransfer.syncTool = new FileSync("http://127.0.0.1:1", false);
        ArchivalBlockTransfer.syncBlock = true;
        SyncLargeFileExecutor worker = new SyncLargeFileExecutor();
        worker.dfs = grid;
        worker.sync("/u/s/d/blk_5");
        // blk_9 is unknown, so its lookup throws, and that failure must put it back on the sync
        // queue instead of moving it on to archival.
        worker.sync("/u/s/d/blk_9");
        assertEquals("/u/s/d/blk_5", ArchivalBlockTransfer.archivalLargeFileQueue.remove());
        assertNull(ArchivalBlockTransfer.archivalLargeFileQueue.remove());
        assertEquals("/u/s/d/blk_9", ArchivalBlockTransfer.syncLargeFileQueue.remove());
    }
}
