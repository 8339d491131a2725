package com.zoho.zdfs.util;

import com.zoho.zdfs.conf.Configuration;

import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.hadoop.dfs.DistributedFileSystem;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A block's path as the standby name node of a grid stand-in answers it. */
class DFSAPIUtilTest {

    @Test
    void aStandbyThatFailsToAnswerDoesNotMakeTheBlockCountAsMissing() throws Exception {
        Path home = Files.createTempDirectory("dfsapi");
        System.setProperty("server.dir", home.toString());
        Path grid = Files.createDirectories(home.resolve("grids/127.0.0.1_9401"));
        DistributedFileSystem dfs = new DistributedFileSystem();
        dfs.initialize(new URI("http://127.0.0.1:9401"), new Configuration());
        com.zoho.zdfs.fs.Path file = new com.zoho.zdfs.fs.Path("/u/s/f.txt");
        try (OutputStream out = dfs.create(file, false, 4096)) {
            out.write(1);
        }
        String blk = "blk_" + dfs.getBlockId(file);
        JSONObject config = new JSONObject().put("dfs.namenode.ip", "127.0.0.1")
                .put("dfs.standbynninfo", new JSONObject().put("standByNameNodeIp", "127.0.0.1:9401"));
        Path namespace = grid.resolve("name/namespace.json");
        byte[] saved = Files.readAllBytes(namespace);
        Files.writeString(namespace, "{"); // the standby errs
        assertNull(DFSAPIUtil.getPathForBlock(blk, config, "127.0.0.1:9401", true));
        Files.write(namespace, saved);
        assertEquals(dfs.getPathForBlock(blk), DFSAPIUtil.getPathForBlock(blk, config, "127.0.0.1:9401", true));
    }
}
