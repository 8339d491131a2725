/*
 * Checks that DFSClientPool reads its grids and properties from conf/configuration.properties
 * under the server.dir system property, pointed once for the whole class at a JUnit temp dir. Each
 * test overwrites that file and then either calls refreshDFSConfig or waits for the registered
 * file watch to pass the change on. The pool is static and the file shared, so each test asserts
 * only on grids it wrote itself.
 */
package com.adventnet.dfs;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** DFSClientPool's configuration read from a configuration.properties of its own server.dir. */
class DFSClientPoolConfigTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void serverDir() throws Exception {
        // Must be set before any pool call, since the configuration path is taken from this
        // property.
        System.setProperty("server.dir", home.toString());
        Files.createDirectories(home.resolve("conf"));
    }

    /**
     * NN1 is the only grid in DFS_ALL_GRIDIDS while only NN2 is writable, so the first test can
     * tell the two lists apart.
     */
    private static void writeConf(String grids, String more) throws Exception {
        Files.writeString(home.resolve("conf/configuration.properties"), "DFS_ALL_NAMENODEIPS=" + grids
                + "\nDFS_ALL_GRIDIDS=NN1\nDFS_WRITABLE_GRIDIDS=NN2\nDFS_API_RATELIMITER_ENABLE=false\n" + more);
    }

    @Test
    void readsGridsAndPropertiesPastAKeyThatOnceNamedNoField() throws Exception {
        // BLOCK_CACHE_ENABLE comes before ATOMIC_FILE_COUNT_LIMIT in DFSConfigProperty
        writeConf("NN1=127.0.0.1:9000,NN2=127.0.0.1:9001", "DFS_BLOCK_CACHE_ENABLE=false\nDFS_ATOMIC_FILE_COUNT_LIMIT=7\n");
        DFSClientPool.refreshDFSConfig();
        assertEquals("http://127.0.0.1:9001", DFSClientPool.getNNIp("NN2"));
        assertTrue(DFSClientPool.isWritableGrid("NN2"));
        assertFalse(DFSClientPool.isWritableGrid("NN1"));
        // 7 shows that keys listed after DFS_BLOCK_CACHE_ENABLE are still applied.
        assertEquals(7, DFSClientPool.getAtomicFileCountLimit());
    }

    @Test
    void changedFileReachesThePool() throws Exception {
        writeConf("NN1=127.0.0.1:9000", "");
        DFSClientPool.refreshDFSConfig();
        DFSConfigUtil.registerKey(); // the pool registers on an executor thread; twice is harmless
        writeConf("NN1=127.0.0.1:9000,NN3=127.0.0.1:9003", "");
        // Polls up to 100 × 100 ms for the watch to add NN3 without an explicit refresh.
        for (int i = 0; i < 100 && DFSClientPool.getNNIp("NN3") == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("http://127.0.0.1:9003", DFSClientPool.getNNIp("NN3"));
    }

    @Test
    void aConfigurationWithoutWritableGridsStillSetsUpItsGrids() throws Exception {
        Files.writeString(home.resolve("conf/configuration.properties"),
                "DFS_ALL_NAMENODEIPS=NN4=127.0.0.1:9004\nDFS_ALL_GRIDIDS=NN4\nDFS_API_RATELIMITER_ENABLE=false\n");
        DFSClientPool.refreshDFSConfig();
        assertEquals("http://127.0.0.1:9004", DFSClientPool.getNNIp("NN4"));
        // With no DFS_WRITABLE_GRIDIDS line the grid is still set up, but as not writable.
        assertFalse(DFSClientPool.isWritableGrid("NN4"));
    }
}
