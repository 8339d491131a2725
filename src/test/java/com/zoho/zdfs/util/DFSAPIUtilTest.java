/*
 * Checks DFSAPIUtil.getPathForBlock against a grid run in-process under a temporary server.dir,
 * where DistributedFileSystem creates files to obtain real block ids. One test makes the standby's
 * lookup fail by corrupting its namespace file and then restores it. The other starts a standby
 * NameNode, then stops it, and counts the log messages that show the lookup falling back to the
 * master.
 */
package com.zoho.zdfs.util;

import com.zoho.zdfs.conf.Configuration;

import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.hadoop.dfs.DistributedFileSystem;
import org.apache.hadoop.dfs.NameNode;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.apache.hadoop.dfs.DataNodeTest.freePort;
import static org.junit.jupiter.api.Assertions.*;

/** A block's path as the standby name node of a grid stand-in answers it, or its master when the standby is down. */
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
        // The config names the same address as the standby, so breaking that grid's namespace file
        // makes the standby's answer fail.
        JSONObject config = new JSONObject().put("dfs.namenode.ip", "127.0.0.1")
                .put("dfs.standbynninfo", new JSONObject().put("standByNameNodeIp", "127.0.0.1:9401"));
        Path namespace = grid.resolve("name/namespace.json");
        byte[] saved = Files.readAllBytes(namespace);
        // A lone "{" is not valid JSON, and the lookup must return null rather than throw; once
        // the saved bytes are back, it gives the same path as the file system itself.
        Files.writeString(namespace, "{"); // the standby errs
        assertNull(DFSAPIUtil.getPathForBlock(blk, config, "127.0.0.1:9401", true));
        Files.write(namespace, saved);
        assertEquals(dfs.getPathForBlock(blk), DFSAPIUtil.getPathForBlock(blk, config, "127.0.0.1:9401", true));
    }

    @Test
    void getPathForBlockAsksTheStandbyAndTheMasterWhenTheStandbyIsDown() throws Exception {
        Path root = Files.createTempDirectory("dfsapi");
        System.setProperty("server.dir", root.toString());
        // The master uses the default port, while the standby gets a free port recorded in
        // grid.properties, and getNamenodeList is expected to list it after the master.
        String master = "127.0.0.1:" + DFSPortConstants.NAMENODE_DEFAULT_LISTEN_PORT;
        Path grid = Files.createDirectories(root.resolve("grids/127.0.0.1_" + DFSPortConstants.NAMENODE_DEFAULT_LISTEN_PORT));
        String standby = "127.0.0.1:" + freePort("127.0.0.1");
        Files.writeString(grid.resolve("grid.properties"), "dfs.standby.namenode=" + standby + "\n");
        DistributedFileSystem dfs = new DistributedFileSystem();
        dfs.initialize(new URI("http://" + master), new Configuration());
        String[] blocks = new String[2];
        for (int i = 0; i < 2; i++) {
            try (OutputStream out = dfs.create(new com.zoho.zdfs.fs.Path("/u/s/f" + i), false, 4096)) {
                out.write(i);
            }
            blocks[i] = "blk_" + dfs.getBlockId(null);
        }
        List<String> masterAsked = new ArrayList<>();
        Logger log = Logger.getLogger(DFSAPIUtil.class.getName());
        // Collects each log record saying the lookup is connecting to the master, the sign that it
        // fell back from the standby.
        Handler handler = new Handler() {
            public void publish(LogRecord r) {
                if (r.getMessage().contains("SO CONNECTING TO MASTER -> " + master)) {
                    masterAsked.add(r.getMessage());
                }
            }
            public void flush() {
            }
            public void close() {
            }
        };
        log.addHandler(handler);
        JSONObject detail = dfs.getGridConfigDetail();
        assertEquals(List.of(master, standby), DataNodeUtil.getNamenodeList(master));

        // The standby listens on the standby address with its own free info and pending-log ports,
        // so it clashes with nothing else running.
        Configuration conf = new Configuration();
        conf.set("fs.default.name", standby);
        conf.set("dfs.master.name", master);
        conf.setInt("dfs.info.port", freePort("127.0.0.1"));
        conf.setInt("dfs.pendingfilelog.port", freePort("127.0.0.1"));
        NameNode slave = new NameNode(conf);
        try {
            assertEquals("/u/s/" + blocks[0], DFSAPIUtil.getPathForBlock(blocks[0], detail, "127.0.0.1", true));
            // While the standby runs it answers the lookup, so the master is never asked.
            assertEquals(List.of(), masterAsked);
        } finally {
            slave.stop();
        }
        // With the standby stopped, the same lookup still succeeds, now through the master, which
        // is logged exactly once.
        assertEquals("/u/s/" + blocks[1], DFSAPIUtil.getPathForBlock(blocks[1], detail, "127.0.0.1", true));
        assertEquals(1, masterAsked.size());
        log.removeHandler(handler);
    }
}
