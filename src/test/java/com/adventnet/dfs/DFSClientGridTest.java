/*
 * Integration tests for the client on two grids, one filled past half its capacity and one empty,
 * so every write lands on the empty grid. setUp builds a fresh home, fills the first grid directly
 * through DistributedFileSystem and only then initializes DFSClientPool. The static helpers write,
 * read, date-stamp and run jobs around safe mode, and DFSClientGridJobsTest reuses newHome, write
 * and readAll. Each test uses its own user, so listings and disk usage see only that test's files.
 */
package com.adventnet.dfs;

import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.fs.Path;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.hadoop.dfs.DistributedFileSystem;
import org.apache.hadoop.dfs.FSConstants;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** DFSClient as DFSClientPool hands it out, on two grid stand-ins: NN1 over half full, NN2 empty. */
class DFSClientGridTest {

    static java.nio.file.Path root;

    /** A new DFS home, set as server.dir, whose conf/configuration.properties holds the keys given. */
    static java.nio.file.Path newHome(String prefix, String configuration) throws Exception {
        java.nio.file.Path root = Files.createTempDirectory(prefix);
        // server.dir is a JVM-wide system property, so the last call to newHome decides the home
        // for every class run after it in the same JVM.
        System.setProperty("server.dir", root.toString());
        Files.writeString(Files.createDirectories(root.resolve("conf")).resolve("configuration.properties"), configuration);
        return root;
    }

    @BeforeAll
    static void setUp() throws Exception {
        // Both grids are listed as writable; the first test checks which one the writes go to.
        root = newHome("dfsgrid", "DFS_ALL_NAMENODEIPS=NN1=127.0.0.1:9201,NN2=127.0.0.1:9202\nDFS_ALL_GRIDIDS=NN1,NN2\n"
                + "DFS_WRITABLE_GRIDIDS=NN1,NN2\nDFS_APPNAME=svc\nDFS_PUSH_ERROR_LOGS=false\n");
        // A capacity of 1000 bytes means the 600 bytes written below fill the first grid to 60%,
        // above half.
        Files.writeString(Files.createDirectories(root.resolve("grids/127.0.0.1_9201")).resolve("grid.properties"),
                "dfs.datanode.capacity=1000\n");
        Files.createDirectories(root.resolve("grids/127.0.0.1_9202"));
        DistributedFileSystem full = new DistributedFileSystem();
        full.initialize(new URI("http://127.0.0.1:9201"), new Configuration());
        // Written under another user, so none of the tests' users see this file.
        try (OutputStream out = full.create(new Path("/other/svc/f"), false, 4096)) {
            out.write(new byte[600]);
        }
        // Initialized after the fill, so the pool starts with the first grid already at 60%.
        DFSClientPool.initialize();
    }

    static String write(String user, String path, byte[] data, boolean gzip) throws Exception {
        DFSClient c = DFSClientPool.getDFSClientForWrite(user, "svc", "");
        try {
            // The short 3 is the replication that listingsReportWhatWasWritten sees as three
            // locations.
            try (OutputStream out = c.write(path, false, (short) 3, gzip, true)) {
                out.write(data);
            }
            // Read before the client goes back to the pool in finally.
            return c.getBlockId();
        } finally {
            DFSClientPool.returnDFSClient(c);
        }
    }

    static byte[] readAll(InputStream in) throws Exception {
        try (InputStream i = in) {
            // Closes the stream even when reading fails, and reads to the end of the stream.
            return i.readAllBytes();
        }
    }

    static String today(String format) {
        // Today's date on this machine, for restore calls that take the deletion day in a given
        // pattern.
        return new SimpleDateFormat(format).format(new Date());
    }

    /** Runs both jobs while NN2 is in safe mode, which it leaves after 1.5 s; their results once both are done. */
    static List<Object> whileNN2InSafeMode(Callable<?> first, Callable<?> second) throws Exception {
        DistributedFileSystem nn2 = new DistributedFileSystem();
        nn2.initialize(new URI("http://127.0.0.1:9202"), new Configuration());
        // Safe mode is entered before either job is submitted, so both start against a grid in
        // safe mode.
        nn2.setSafeMode(FSConstants.SafeModeAction.SAFEMODE_ENTER);
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            Future<?> a = pool.submit(first);
            Future<?> b = pool.submit(second);
            // The jobs get 1.5 seconds of safe mode before it is left; get then waits for each job
            // and rethrows a job's failure wrapped in an ExecutionException.
            Thread.sleep(1500);
            nn2.setSafeMode(FSConstants.SafeModeAction.SAFEMODE_LEAVE);
            return Arrays.asList(a.get(), b.get());
        } finally {
            // shutdownNow interrupts a job still running if leaving safe mode or get failed.
            pool.shutdownNow();
        }
    }

    @Test
    void writesGoToTheGridBelowHalfCapacity() throws Exception {
        // Three writes in a row, so one lucky choice cannot pass the test.
        for (int i = 0; i < 3; i++) {
            assertTrue(write("u1", "choice" + i + ".txt", "x".getBytes(), false).startsWith("NN2:"));
        }
    }

    @Test
    void listingsReportWhatWasWritten() throws Exception {
        // "twelve bytes" is 12 bytes in the platform charset, the figure the size and usage checks
        // below rely on.
        String blk = write("lister", "a.txt", "twelve bytes".getBytes(), false);
        DFSClient c = DFSClientPool.getDFSClient("lister", "svc");
        try {
            assertTrue(c.exists("a.txt", blk));
            assertFalse(c.exists("b.txt", blk));
            FileInfo info = c.getDetail("a.txt", blk);
            assertEquals(12, info.getSize());
            // Absolute paths have the form /user/service/path.
            assertEquals("/lister/svc/a.txt", info.getAbsolutePath());
            assertEquals(3, info.getLocations().length);
            List<FileInfo> list = c.list("");
            assertEquals(1, list.size());
            assertEquals(blk, list.get(0).getBlockId());
            List<FileInfo> blocks = c.getBlockList(false);
            assertEquals(1, blocks.size());
            assertEquals(blk, blocks.get(0).getBlockId());
            // Usage is 12 because this user owns only this one file.
            assertEquals(12, c.getDiskUsage());
        } finally {
            DFSClientPool.returnDFSClient(c);
        }
    }

    @Test
    void aGzipFilesCompressedDetailGivesItsUncompressedSize() throws Exception {
        String blk = write("gz", "g.txt", "twelve bytes".getBytes(), true);
        DFSClient c = DFSClientPool.getDFSClient("gz", "svc");
        try {
            // The true flag asks for the uncompressed size, 12, although the stored bytes are
            // gzip.
            assertEquals(12, c.getDetail("g.txt", blk, true).getSize());
        } finally {
            DFSClientPool.returnDFSClient(c);
        }
    }

    @Test
    void deletedFileAndBlockComeBackFromTheTrash() throws Exception {
        String blk = write("trash", "f.txt", "file".getBytes(), false);
        String dirBlk = write("trash", "dir/g.txt", "in dir".getBytes(), false);
        DFSClient c = DFSClientPool.getDFSClient("trash", "svc");
        try {
            assertTrue(c.delete("f.txt", blk));
            assertFalse(c.exists("f.txt", blk));
            // An empty list means that no named file failed to restore; the file restore takes
            // dashes in its date, and the block restore below takes slashes.
            assertEquals(Collections.emptyList(),
                    c.restoreDeletedFiles("", blk, today("dd-MM-yyyy"), Arrays.asList("f.txt")));
            assertEquals("file", new String(readAll(c.read("f.txt", blk, false, false))));

            assertTrue(c.deleteDirectory("dir"));
            assertFalse(c.exists("dir/g.txt", dirBlk));
            // A deleted directory's block moves under /Trash/Current, keeping the user, service
            // and directory in its path.
            assertTrue(c.getPathForBlock(dirBlk).startsWith("/Trash/Current/trash/svc/dir/blk_"));
            assertTrue(c.restoreDeletedBlock("dir/g.txt", dirBlk, today("dd/MM/yyyy")));
            assertEquals("in dir", new String(readAll(c.read("dir/g.txt", dirBlk, false, false))));

            DFSException missing = assertThrows(DFSException.class, () -> c.delete("none.txt", blk));
            // The missing file is reported with the user's block path in the message.
            assertTrue(missing.getMessage().contains("File Not Available in DFS /trash/svc/blk_"));
        } finally {
            DFSClientPool.returnDFSClient(c);
        }
    }

    @Test
    void lockedUserRefusesChangesWithCode303() throws Exception {
        String blk = write("locked", "l.txt", "l".getBytes(), false);
        DFSClient c = DFSClientPool.getDFSClient("locked", "svc");
        try {
            // lock and unlock are each called twice; while locked, a write through a new client
            // and a delete both fail with 303.
            c.lock();
            c.lock();
            assertEquals(303, assertThrows(DFSException.class, () -> write("locked", "m.txt", "m".getBytes(), false))
                    .getErrorCode());
            assertEquals(303, assertThrows(DFSException.class, () -> c.delete("l.txt", blk)).getErrorCode());
            c.unlock();
            c.unlock();
            // After both unlocks the delete goes through.
            assertTrue(c.delete("l.txt", blk));
        } finally {
            DFSClientPool.returnDFSClient(c);
        }
    }

    @Test
    void archivedBlocksMoveToArchivalNodes() throws Exception {
        String blk = write("arch", "a.txt", "archive me".getBytes(), true);
        DFSClient c = DFSClientPool.getDFSClient("arch", "svc");
        try {
            c.archive("");
            // isArchived is true only when the block's version equals ARCHIVED_VERSION.
            assertTrue(c.getLocatedBlock(blk).getBlock().isArchived());
            // Compared as sets, so the order of the replica names does not matter.
            assertEquals(new HashSet<>(Arrays.asList("127.0.0.5:8110", "127.0.0.6:8110")),
                    new HashSet<>(Arrays.asList(c.getDatanodeNames(blk))));
            assertEquals("archive me", new String(readAll(c.read("a.txt", blk))));
        } finally {
            DFSClientPool.returnDFSClient(c);
        }
    }

    @Test
    void copyLargeFileWritesABigFileOverTwoBlocks() throws Exception {
        // 67108864 + 10 bytes, all zero except the last byte, 7, so a copy that loses or zeroes
        // the tail fails the array comparison.
        byte[] data = new byte[67108864 + 10];
        data[data.length - 1] = 7;
        DFSClient w = DFSClientPool.getDFSClientForWrite("big", "svc", "");
        String blk;
        try {
            // The source file is written with one replica.
            try (OutputStream out = w.write(new JSONObject().put("filePath", "src/big.bin").put("compressionKind", "none")
                    .put("replicationCount", 1))) {
                out.write(data);
            }
            blk = w.getBlockId();
        } finally {
            DFSClientPool.returnDFSClient(w);
        }
        DFSClient c = DFSClientPool.getDFSClient("big", "svc");
        try {
            String copy = c.copyLargeFile("src/big.bin", blk, "BIGFILE/c/big.bin");
            // The copy's blocks are listed through the "/dummy" child of its block directory; two
            // are expected for this size.
            String blockDir = "BIGFILE/c/blk_" + copy.substring(copy.indexOf(':') + 1);
            assertEquals(2, c.getLocatedBlocks(copy, blockDir + "/dummy").length);
            assertArrayEquals(data, readAll(c.read("BIGFILE/c/big.bin", copy, false, false)));
        } finally {
            DFSClientPool.returnDFSClient(c);
        }
    }

    @Test
    void zipEntriesAreReadAndSized() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // "entry one" is 9 bytes and "second entry" 12, the sizes asserted below; the zip is
        // stored as is, without gzip.
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("docs/a.txt"));
            z.write("entry one".getBytes());
            z.putNextEntry(new ZipEntry("b.txt"));
            z.write("second entry".getBytes());
        }
        String blk = write("zip", "z.zip", zip.toByteArray(), false);
        DFSClient c = DFSClientPool.getDFSClient("zip", "svc");
        try {
            assertEquals("entry one", new String(readAll(c.readZipEntry("z.zip", blk, false, "docs/a.txt"))));
            // Sizes are asked for by entry name, including the entry inside a directory.
            Map<String, ZipEntryInfo> sizes = c.getZipEntryInfo("z.zip", blk, new HashSet<>(Arrays.asList("docs/a.txt", "b.txt")));
            assertEquals(9, sizes.get("docs/a.txt").getSize());
            assertEquals(12, sizes.get("b.txt").getSize());
        } finally {
            DFSClientPool.returnDFSClient(c);
        }
    }

    @Test
    void minReplicationNotMetKeepsCode106() throws Exception {
        DFSClient c = DFSClientPool.getDFSClientForWrite("minrepl", "svc", "", ClientType.MAIN.getValue(), 5);
        try {
            // The error comes from the write call itself, before any stream is returned.
            DFSException e = assertThrows(DFSException.class, () -> c.write(new JSONObject().put("filePath", "m.txt")));
            assertEquals(106, e.getErrorCode());
        } finally {
            DFSClientPool.returnDFSClient(c);
        }
    }

    @Test
    void writeAndDeleteRetriedAfterSafeModeReturnTheRetrysResult() throws Exception {
        String blk = write("safe", "e/x.txt", "x".getBytes(), false);
        DFSClient c = DFSClientPool.getDFSClient("safe", "svc");
        try {
            // Deleting the only file leaves block e empty, so deleteBlockIfEmpty below has a block
            // to delete.
            c.deleteInstantly(Arrays.asList("e/x.txt"), blk, false);
        } finally {
            DFSClientPool.returnDFSClient(c);
        }
        List<Object> results = whileNN2InSafeMode(() -> {
            DFSClient w = DFSClientPool.getDFSClientForWrite("safe", "svc", "");
            try {
                try (OutputStream out = w.write(new JSONObject().put("filePath", "after.txt").put("compressionKind", "none"))) {
                    out.write("after".getBytes(StandardCharsets.UTF_8));
                }
                return w.getBlockId();
            } finally {
                DFSClientPool.returnDFSClient(w);
            }
        }, () -> {
            DFSClient d = DFSClientPool.getDFSClient("safe", "svc");
            try {
                // Runs while NN2 is in safe mode; the assertion expects true once safe mode has
                // been left.
                return d.deleteBlockIfEmpty("e", blk);
            } finally {
                DFSClientPool.returnDFSClient(d);
            }
        });
        // The results keep submission order: index 0 is the write's block id, index 1 the delete's
        // result.
        assertTrue((Boolean) results.get(1));
        String after = (String) results.get(0);
        DFSClient r = DFSClientPool.getDFSClient("safe", "svc");
        try {
            assertFalse(r.exists("e/x.txt", blk));
            assertEquals("after", new String(readAll(r.read("after.txt", after, false, false))));
        } finally {
            DFSClientPool.returnDFSClient(r);
        }
    }

    @Test
    void writeAsResourceAndOverwriteRetriedAfterSafeModeWriteTheirData() throws Exception {
        String blk = write("safe2", "o.txt", "old".getBytes(), false);
        List<Object> results = whileNN2InSafeMode(() -> {
            DFSClient w = DFSClientPool.getDFSClientForWrite("safe2", "svc", "");
            try {
                try (OutputStream out = w.writeAsResource(new JSONObject().put("filePath", "r.txt").put("gzipWrite", false))) {
                    out.write("res".getBytes(StandardCharsets.UTF_8));
                }
                return w.getWriteResponse();
            } finally {
                DFSClientPool.returnDFSClient(w);
            }
        }, () -> {
            // This client is asked for with blk as its last argument, the block being overwritten.
            DFSClient w = DFSClientPool.getDFSClientForWrite("safe2", "svc", blk);
            try {
                try (OutputStream out = w.overwrite(new JSONObject().put("filePath", "o.txt").put("blockId", blk)
                        .put("compressionKind", "gzipWrite"))) {
                    out.write("new".getBytes(StandardCharsets.UTF_8));
                }
            } finally {
                DFSClientPool.returnDFSClient(w);
            }
            return null;
        });
        WriteResponse written = (WriteResponse) results.get(0);
        DFSClient r = DFSClientPool.getDFSClient("safe2", "svc");
        try {
            // Keeps what follows "/svc/", which is 5 characters: "/safe2/svc/r.txt" becomes
            // "r.txt".
            String path = written.getFilePath().substring(written.getFilePath().indexOf("/svc/") + 5);
            assertEquals("res", new String(readAll(r.read(path, written.getBlockId(), false, false))));
            // stored gzip, as asked, and not plain
            assertEquals("new", new String(readAll(r.read("o.txt", blk, false, true))));
        } finally {
            DFSClientPool.returnDFSClient(r);
        }
    }
}
