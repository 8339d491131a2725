package com.adventnet.dfs;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.hadoop.dfs.DistributedFileSystem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** DFSClientPool handing out and taking back the connections of one grid stand-in, one kept pooled. */
class DFSClientPoolTest {

    static String blk;

    @BeforeAll
    static void setUp() throws Exception {
        Path root = DFSClientGridTest.newHome("dfspool", "DFS_ALL_NAMENODEIPS=NN1=127.0.0.1:9501\n"
                + "DFS_ALL_GRIDIDS=NN1\nDFS_WRITABLE_GRIDIDS=NN1\nDFS_APPNAME=svc\nDFS_PUSH_ERROR_LOGS=false\nDFS_CLIENT_COUNT=1\n");
        Files.createDirectories(root.resolve("grids/127.0.0.1_9501"));
        DFSClientPool.initialize();
        blk = write("f.txt"); // takes the pooled connection, which has lease check, and closes it
    }

    static String write(String path) throws Exception {
        DFSClient c = DFSClientPool.getDFSClientForWrite("u1", "svc", "");
        try {
            try (OutputStream out = c.write(path, false, (short) 3, false, true)) {
                out.write('x');
            }
            return c.getBlockId();
        } finally {
            DFSClientPool.returnDFSClient(c);
        }
    }

    @Test
    void aReadThatClosesItsClientLeavesTheClientNoConnection() throws Exception {
        DFSClient c = DFSClientPool.getDFSClient("u1", "svc");
        try (InputStream in = c.read("f.txt", blk, true, false)) {
            assertEquals("x", new String(in.readAllBytes()));
        }
        // Once the stream is closed the client holds no read connection.
        assertNull(c.getReadDFSConnection());
    }

    @Test
    void aWriteLeavesAPooledConnectionWithoutLeaseCheckInThePool() throws Exception {
        DFSClient c = DFSClientPool.getDFSClient("u1", "svc");
        c.deleteBlockIfEmpty("", blk); // no lease check, and the pool is empty: a new connection
        DistributedFileSystem pooled = c.getDFSConnection();
        DFSClientPool.returnDFSClient(c);
        // This write takes and gives back a client in between, and must not replace the pooled
        // connection the first client returned.
        write("g.txt");
        c = DFSClientPool.getDFSClient("u1", "svc");
        c.deleteBlockIfEmpty("", blk);
        // Same object, not an equal one: the connection returned by the first client is the one
        // handed out again.
        assertSame(pooled, c.getDFSConnection());
        DFSClientPool.returnDFSClient(c);
    }
}
