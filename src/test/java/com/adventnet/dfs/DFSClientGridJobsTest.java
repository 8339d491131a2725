/*
 * Integration tests that run whole client jobs against one grid and its DR grid. setUp writes the
 * configuration files, starts two data nodes on that grid's namesystem and initializes the client
 * pool; each test then borrows a client from DFSClientPool and returns it in finally. Each test
 * writes under its own user name, so the blocks and paths of one test do not show up in another's
 * assertions. Block ids come back as the grid id, a colon and the numeric id.
 */
package com.adventnet.dfs;

import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.fs.Path;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.hadoop.dfs.Block;
import org.apache.hadoop.dfs.DataNode;
import org.apache.hadoop.dfs.DatanodeBackup;
import org.apache.hadoop.dfs.DistributedFileSystem;
import org.apache.hadoop.dfs.FSNamesystem;
import org.apache.hadoop.dfs.FileReadListener;
import org.apache.hadoop.dfs.LocatedBlock;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.adventnet.dfs.DFSClientGridTest.readAll;
import static com.adventnet.dfs.DFSClientGridTest.write;
import static org.apache.hadoop.dfs.DataNodeTest.freePort;
import static org.junit.jupiter.api.Assertions.*;

/** More grid jobs through DFSClient as the pool hands it out: grid NN1 with two running data nodes, its DR grid beside. */
class DFSClientGridJobsTest {

    static DataNode dn1, dn2;
    static String n1;

    @BeforeAll
    static void setUp() throws Exception {
        // NN1 is the only grid and the only writable one, so every write in this class lands on
        // the grid at port 9301.
        java.nio.file.Path root = DFSClientGridTest.newHome("dfsjobs", "DFS_ALL_NAMENODEIPS=NN1=127.0.0.1:9301\n"
                + "DFS_ALL_GRIDIDS=NN1\nDFS_WRITABLE_GRIDIDS=NN1\nDFS_APPNAME=svc\nDFS_PUSH_ERROR_LOGS=false\n");
        // Each data node gets its own loopback address with a port found free on it, so the two
        // can run side by side.
        n1 = "127.0.0.2:" + freePort("127.0.0.2");
        String n2 = "127.0.0.3:" + freePort("127.0.0.3");
        // Lists both data nodes, no archival nodes, the grid at port 9302 as the remote DR grid
        // with DR replication on, and read-cache settings whose service list names only "other".
        Files.writeString(Files.createDirectories(root.resolve("grids/127.0.0.1_9301")).resolve("grid.properties"),
                "dfs.datanodes=" + n1 + "," + n2 + "\ndfs.archival.datanodes=\ndfs.datanode.info.port="
                + freePort("127.0.0.2") + "\ndfs.remote.namenode=127.0.0.1:9302\ndfs.dr.replication=true\n"
                + "dfs.readcache.host=127.0.0.1:1\ndfs.ratelimit.readcache=other\n");
        // The DR grid gets a directory but no properties file.
        Files.createDirectories(root.resolve("grids/127.0.0.1_9302"));
        FSNamesystem fsn = FSNamesystem.getGrid("127.0.0.1", 9301);
        // Both data nodes share the namesystem that getGrid returns for port 9301, and both are
        // started before the pool is initialized.
        dn1 = new DataNode(fsn, n1, new Configuration());
        dn1.start();
        dn2 = new DataNode(fsn, n2, new Configuration());
        dn2.start();
        DFSClientPool.initialize();
    }

    @AfterAll
    static void stop() throws Exception {
        dn1.shutdown();
        dn2.shutdown();
    }

    /**
     * Reads with both flags false and decodes with the platform charset, matching how the tests
     * encode with getBytes().
     */
    static String read(DFSClient c, String path, String blk) throws Exception {
        return new String(readAll(c.read(path, blk, false, false)));
    }

    static void put(OutputStream out, String data) throws Exception {
        // The try-with-resources block closes the given stream even if the write throws.
        try (OutputStream o = out) {
            o.write(data.getBytes());
        }
    }

    static JSONObject file(String path) {
        return new JSONObject().put("filePath", path).put("compressionKind", "none");
    }

    @Test
    void blocksMoveToAnotherPath() throws Exception {
        String blk = write("mover", "m/a.txt", "a".getBytes(), false);
        DFSClient c = DFSClientPool.getDFSClient("mover", "svc");
        try {
            assertTrue(c.moveBlocksToAnotherPath("m", "/mover/svc/n", false));
            assertFalse(c.exists("m/a.txt", blk));
            assertEquals("a", read(c, "n/a.txt", blk));
        } finally {
            DFSClientPool.returnDFSClient(c);
        }
    }

    @Test
    void anOverwriteWithBackupIsReverted() throws Exception {
        String blk = write("ow", "o.txt", "v1".getBytes(), false);
        DFSClient w = DFSClientPool.getDFSClientForWrite("ow", "svc", "");
        try {
            put(w.overwrite(file("o.txt").put("blockId", blk).put("backupCurrentFile", true)), "v2");
            assertEquals("v2", read(w, "o.txt", blk));
            // Takes the digits after the colon, so "NN1:42" gives 42.
            long id = Long.parseLong(blk.substring(blk.indexOf(':') + 1));
            // The backup path is built from the block, n1's replica directory, the file name and
            // this client's overwrite id, so only the copy on n1 is checked.
            java.nio.file.Path backup = DatanodeBackup.constructBackupPath(new Block(id, 0),
                    FSNamesystem.getGrid("127.0.0.1", 9301).getReplicaDir(n1, id).getPath(), 0, "o.txt", w.getOverWriteId());
            assertEquals("v1", Files.readString(backup));
            // The revert returns the block id, restores v1 and removes the backup file.
            assertEquals(blk, w.revertOverWrite(new JSONObject().put("filePath", "o.txt").put("blockId", blk)
                    .put("overWriteId", w.getOverWriteId())));
            assertEquals("v1", read(w, "o.txt", blk));
            assertFalse(Files.exists(backup));
        } finally {
            DFSClientPool.returnDFSClient(w);
        }
    }

    @Test
    void chunksMergeIntoOneFile() throws Exception {
        // Insertion order is kept, so the merged file is c1 then c2, which is what the "c1c2"
        // assertion needs.
        LinkedHashMap<String, String> chunks = new LinkedHashMap<>();
        DFSClient w = DFSClientPool.getDFSClientForWrite("chunks", "svc", "");
        try {
            for (String c : new String[] {"c1", "c2"}) {
                put(w.writeChunk(file("mpc/F/" + c + "/largeResource")), c);
                // getBlockId, called after the stream is closed, gives the block that chunk went
                // to.
                chunks.put("mpc/F/" + c + "/largeResource", w.getBlockId());
            }
            String blk = w.mergeChunks("mp/F", chunks);
            assertEquals("c1c2", read(w, "mp/F", blk));
            assertFalse(w.exists("mpc/F/c2/largeResource", blk));
        } finally {
            DFSClientPool.returnDFSClient(w);
        }
    }

    @Test
    void filesOfABlockAreZippedIntoIt() throws Exception {
        String blk = write("zipper", "a.txt", "alpha".getBytes(), true);
        DFSClient w = DFSClientPool.getDFSClientForWrite("zipper", "svc", "");
        try {
            put(w.writeFileForBlock("b.txt", blk, false, false, false), "beta");
            String[] files = {"a.txt", "b.txt"};
            // a.txt was stored gzipped, yet its zip entry reads back as "alpha", so the entry
            // holds the plain bytes.
            assertEquals(blk, w.createLocalZipFileInBlock("", blk, files, "all.zip", false, false, false));
            assertEquals("alpha", new String(readAll(w.readZipEntry("all.zip", blk, false, "a.txt"))));
            assertEquals("beta", new String(readAll(w.readZipEntry("all.zip", blk, false, "b.txt"))));
        } finally {
            DFSClientPool.returnDFSClient(w);
        }
    }

    @Test
    void atomicWritesAppearAtTheEndAndGoOnRollback() throws Exception {
        DFSClient w = DFSClientPool.getDFSClientForWrite("atomic", "svc", "");
        try {
            // The counts passed, 2 and later 1, match the number of writes made before each end or
            // rollback.
            String blk = w.startAtomicWrite("at/x", 2);
            put(w.write(file("at/a.txt")), "a");
            put(w.write(file("at/b.txt")), "b");
            // Files written inside an atomic write are not visible until endAtomicWrite.
            assertFalse(w.exists("at/a.txt", blk));
            w.endAtomicWrite();
            assertEquals("a", read(w, "at/a.txt", blk));
            assertEquals("b", read(w, "at/b.txt", blk));

            String dropped = w.startAtomicWrite("at/x", 1);
            put(w.write(file("at/c.txt")), "c");
            w.rollbackAtomicWrite();
            // After the rollback the block is gone, so resolving its path throws.
            assertThrows(DFSException.class, () -> w.getPathForBlock(dropped));
        } finally {
            DFSClientPool.returnDFSClient(w);
        }
    }

    @Test
    void lowLevelWriteFillsTwoBlocksAndAnAbandonedWriteLeavesNoBlock() throws Exception {
        DFSClient w = DFSClientPool.getDFSClientForWrite("lowlevel", "svc", "");
        try {
            String first = w.getBlockForWrite("lw/f.bin").getBlockId();
            // Two blocks are reserved for one path before any bytes are written; completing with
            // the first id makes both read as one file, "abcd".
            LocatedBlock second = w.addBlock("lw/f.bin");
            put(w.writeFileForBlock("lw/f.bin", first, false, false, false), "ab");
            put(w.writeFileForBlock("lw/f.bin", second.getBlockId(), false, false, false), "cd");
            assertTrue(w.completeFileWrite("lw/f.bin", first));
            assertEquals("abcd", read(w, "lw/f.bin", first));
        } finally {
            DFSClientPool.returnDFSClient(w);
        }
        DistributedFileSystem dfs = new DistributedFileSystem();
        dfs.initialize(new URI("http://127.0.0.1:9301"), new Configuration());
        OutputStream out = dfs.create(new Path("/logs/x.log"), false, 4096, true, true);
        out.write(1);
        // The write is abandoned while its stream is still open; the later close must still leave
        // no block under /logs.
        dfs.abandonFileWrite("/logs/x.log", "");
        out.close();
        assertEquals(0, dfs.listBlocks(new Path("/logs"), false).length);
    }

    @Test
    void aBlockIsCopiedToTheDRGrid() throws Exception {
        String blk = write("dr", "d.txt", "to dr".getBytes(), false);
        DFSClient c = DFSClientPool.getDFSClient("dr", "svc");
        try {
            c.copyBlockToDR("d.txt", blk);
        } finally {
            DFSClientPool.returnDFSClient(c);
        }
        DistributedFileSystem dr = new DistributedFileSystem();
        dr.initialize(new URI("http://127.0.0.1:9302"), new Configuration());
        // substring(4) drops the "NN1:" prefix, so "NN1:42" would be looked up as /dr/svc/blk_42
        // on the DR grid.
        String path = "/dr/svc/blk_" + blk.substring(4) + "/d.txt";
        assertEquals("to dr", new String(readAll(dr.open(new Path(path), false, false))));
    }

    @Test
    void byteRangesAndConditionedStreamsAreReadFromTheDataNodes() throws Exception {
        String blk = write("ranges", "r.txt", "0123456789".getBytes(), false);
        String gz = write("ranges", "g.txt", "hello".getBytes(), true);
        List<String> chunks = new ArrayList<>();
        DFSClient c = DFSClientPool.getDFSClient("ranges", "svc");
        try {
            // On "0123456789", "2-4" is inclusive and gives start 2 and "234"; "-3" is the last
            // three bytes, start 7 and "789"; the chunks arrive in the order the ranges are
            // listed.
            c.readMultipleChunksOfFile(new JSONObject().put("filePath", "r.txt").put("blockId", blk)
                    .put("byteRanges", new JSONArray().put("2-4").put("-3")), new FileReadListener() {
                public void consumeChunk(InputStream in, String name, long start, long len) throws IOException {
                    chunks.add(start + ":" + new String(in.readAllBytes()));
                }

                public void handleFileReadException(IOException e) throws IOException {
                    // Rethrowing makes any read failure fail the test instead of being skipped.
                    throw e;
                }
            });
            assertEquals(List.of("2:234", "7:789"), chunks);
            // g.txt is stored gzipped, so the conditioner wraps the raw stream in a
            // GZIPInputStream to get "hello" back.
            InputStream in = c.readFileWithConditioner(new JSONObject().put("filePath", "g.txt").put("blockId", gz),
                    GZIPInputStream::new);
            assertEquals("hello", new String(readAll(in)));
        } finally {
            DFSClientPool.returnDFSClient(c);
        }
    }

    @Test
    void withTheReadCacheOffForTheServiceTheGridReadGivesTheSameBytes() throws Exception {
        String blk = write("cache", "g.txt", "gzipped".getBytes(), true);
        // svc is not in dfs.ratelimit.readcache, which setUp sets to "other", so the plain bytes
        // must come back.
        assertEquals("gzipped", ReadCacheTest.readFromCache("g.txt", blk, "gzip"));
    }
}
