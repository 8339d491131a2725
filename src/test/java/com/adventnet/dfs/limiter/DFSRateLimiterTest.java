/*
 * Verifies that a grid-wide write limit set in the grid's own properties is enforced on the pool's
 * clients: with a limit of 2, the third write is refused. The test writes a client configuration
 * with the single writable grid NN1 and a grid.properties holding the write limit, refresh and
 * timeout. It then initializes the pool, waits until the limiter has loaded the limit, and
 * performs three one-byte writes.
 */
package com.adventnet.dfs.limiter;

import com.adventnet.dfs.DFSClient;
import com.adventnet.dfs.DFSClientPool;
import com.adventnet.dfs.DFSException;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The grid's write limit (getRLConfigs) applied by DFSRateLimiter to the pool's clients. */
class DFSRateLimiterTest {

    /**
     * Each call opens a write client for user rl and service svc and writes one byte to a new file
     * with replication 1. It returns the client even if the write fails, so each call is exactly
     * one write against the limit.
     */
    static void write(String name) throws Exception {
        DFSClient c = DFSClientPool.getDFSClientForWrite("rl", "svc", "");
        try (OutputStream out = c.write(name, false, (short) 1, false, false)) {
            out.write(1);
        } finally {
            DFSClientPool.returnDFSClient(c);
        }
    }

    @Test
    void writesPastTheGridLimitAreRefused() throws Exception {
        Path root = Files.createTempDirectory("dfsrl");
        System.setProperty("server.dir", root.toString());
        Files.createDirectories(root.resolve("conf"));
        Files.writeString(root.resolve("conf/configuration.properties"),
                "DFS_ALL_NAMENODEIPS=NN1=127.0.0.1:9501\nDFS_WRITABLE_GRIDIDS=NN1\nDFS_APPNAME=svc\nDFS_PUSH_ERROR_LOGS=false\n");
        // The grid directory name matches the host and port given for NN1 in DFS_ALL_NAMENODEIPS,
        // which is how this grid.properties is tied to NN1.
        Files.writeString(Files.createDirectories(root.resolve("grids/127.0.0.1_9501")).resolve("grid.properties"),
                "dfs.ratelimit.grid.write=2\ndfs.ratelimit.grid.refresh=60000\ndfs.ratelimit.grid.timeout=0\n");
        DFSClientPool.initialize();
        long deadline = System.currentTimeMillis() + 20000;
        // Waits up to 20 s for NN1's write limit to read 2 and fails with a message once the
        // deadline passes. Each pass also requests an OTHER permission from NN1.
        while (DFSRateLimiterUtil.getCurrentDFSRLConfig("NN1").getWriteLimit() != 2) {
            assertTrue(System.currentTimeMillis() < deadline, "the grid's limits never arrived");
            Thread.sleep(100);
            DFSRateLimiterUtil.acquirePermission("NN1", DFSRLOperationConstants.OTHER, false, false);
        }
        write("one");
        write("two");
        // The third write exceeds the limit of 2 and must surface as a DFSException with error
        // code 137.
        DFSException refused = assertThrows(DFSException.class, () -> write("three"));
        assertEquals(137, refused.getErrorCode());
    }
}
