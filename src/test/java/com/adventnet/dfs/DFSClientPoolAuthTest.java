package com.adventnet.dfs;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Service sign-in of DFSClientPool (service svc, key svc-key) to grid stand-ins whose sign-in is on. */
class DFSClientPoolAuthTest {

    static Path root;

    @BeforeAll
    static void setUp() throws Exception {
        root = DFSClientGridTest.newHome("dfsauth", "DFS_ALL_NAMENODEIPS=NN1=127.0.0.1:9501,NN2=127.0.0.1:9502\nDFS_ALL_GRIDIDS=NN1,NN2\n"
                + "DFS_WRITABLE_GRIDIDS=NN1,NN2\nDFS_APPNAME=svc\nDFS_PUSH_ERROR_LOGS=false\nDFS_API_RATELIMITER_ENABLE=false\n"
                + "DFS_AUTHENTICATION_ENABLE=true\nDFS_AUTHENTICATION_KEY=svc-key\nDFS_SERVICE_AUTH_RETRY_INTERVAL=100\n");
        // Both keys are written before initialize, so the first sign-in pass already sees NN1
        // match and NN2 mismatch.
        setKey(9501, "svc-key");
        setKey(9502, "old-key");
        DFSClientPool.initialize();
        // the pool's first sign-in pass, which leaves NN2 to the retry thread
        Field init = DFSClientPool.class.getDeclaredField("isClientAuthInit");
        init.setAccessible(true);
        // Waits at most 100 × 100 ms; if the flag never turns true the loop simply ends and the
        // tests run anyway.
        for (int i = 0; i < 100 && !init.getBoolean(null); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * The grid directory is named from host and port under root; the file turns sign-in on and
     * maps service svc to the given key, so rewriting it changes what the grid accepts.
     */
    static void setKey(int port, String key) throws Exception {
        Path grid = Files.createDirectories(root.resolve("grids/127.0.0.1_" + port));
        Files.writeString(grid.resolve("grid.properties"), "dfs.service.auth.enable=true\n");
        Files.writeString(grid.resolve("servicekeys.json"), new JSONObject().put("svc", key).toString());
    }

    /**
     * The client goes back to the pool in finally, so the refused NN2 write in the second test
     * does not keep a pooled client.
     */
    static String write(String gridId) throws Exception {
        DFSClient c = DFSClientPool.getWriteDFSClientForGrid("u1", "svc", gridId);
        try {
            try (OutputStream out = c.write("a.txt", false, (short) 3, false, true)) {
                out.write("signed in".getBytes());
            }
            return c.getBlockId();
        } finally {
            DFSClientPool.returnDFSClient(c);
        }
    }

    @Test
    void theRightKeySignsInAndLetsAWriteThrough() throws Exception {
        // Block ids start with the grid id and a colon, so the prefix shows the write landed on
        // NN1.
        assertTrue(write("NN1").startsWith("NN1:"));
    }

    @Test
    void aWrongKeyIsRefusedUntilTheRetryThreadSignsInWithTheKeySetRight() throws Exception {
        DFSException refused = assertThrows(DFSException.class, () -> write("NN2"));
        assertEquals(140, refused.getErrorCode());
        setKey(9502, "svc-key");
        Field failed = DFSClientPool.class.getDeclaredField("failedDFSAuthGrids");
        failed.setAccessible(true);
        // Polls up to 300 × 100 ms for NN2 to leave the failed set before the key is switched
        // back.
        for (int i = 0; i < 300 && ((Set<?>) failed.get(null)).contains("NN2"); i++) {
            Thread.sleep(100); // the retry thread signs NN2 in
        }
        // a sign-in now is refused: only the token the retry thread got lets the write through
        setKey(9502, "old-key");
        assertTrue(write("NN2").startsWith("NN2:"));
    }
}
