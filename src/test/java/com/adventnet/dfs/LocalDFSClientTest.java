/*
 * Points server.dir at a temp dir whose configuration sets DFS_LOCAL_CLIENT, then writes, reads
 * and deletes one file through the client the pool hands out. The check is made on the disk under
 * DFS_LOCAL_FS as well as through the client.
 */
package com.adventnet.dfs;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Local mode: the pool hands out a LocalDFSClient rooted at DFS_LOCAL_FS. */
class LocalDFSClientTest {

    @Test
    void localClientWritesReadsAndDeletesUnderLocalFS() throws Exception {
        Path root = Files.createTempDirectory("dfslocal");
        System.setProperty("server.dir", root.toString());
        Files.createDirectories(root.resolve("conf"));
        Files.writeString(root.resolve("conf/configuration.properties"), "DFS_ALL_NAMENODEIPS=NN1=127.0.0.1:9401\n"
                + "DFS_WRITABLE_GRIDIDS=NN1\nDFS_LOCAL_CLIENT=true\nDFS_LOCAL_FS=" + root.resolve("local") + "\n");
        DFSClientPool.initialize();
        DFSClient c = DFSClientPool.getDFSClient("u", "svc");
        assertTrue(c instanceof LocalDFSClient);
        try (OutputStream out = c.write("f.txt", false, (short) 1, false)) {
            out.write("local".getBytes());
        }
        // The user and service given to getDFSClient become directories under DFS_LOCAL_FS:
        // local/u/svc/f.txt.
        assertEquals("local", Files.readString(root.resolve("local/u/svc/f.txt")));
        // No block id is passed; the path alone finds the file.
        try (InputStream in = c.read("f.txt", null, false, false)) {
            assertEquals("local", new String(in.readAllBytes()));
        }
        // delete reports true, and the file is gone from disk as well.
        assertTrue(c.delete("f.txt", null));
        assertFalse(Files.exists(root.resolve("local/u/svc/f.txt")));
    }
}
