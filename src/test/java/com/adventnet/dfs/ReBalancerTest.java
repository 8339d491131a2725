package com.adventnet.dfs;

import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.fs.Path;

import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;

import org.apache.hadoop.dfs.DistributedFileSystem;
import org.apache.hadoop.dfs.FSNamesystem;
import org.apache.hadoop.dfs.NameNode;
import org.junit.jupiter.api.Test;

import static org.apache.hadoop.dfs.DataNodeTest.freePort;
import static org.junit.jupiter.api.Assertions.*;

/** ReBalancer as run by hand, against a name node whose web server answers on port 50070. */
class ReBalancerTest {

    @Test
    void reBalancerMovesABlockOffAnOverUsedDataNode() throws Exception {
        File home = Files.createTempDirectory("rebal").toFile();
        // The path is given with a trailing separator.
        System.setProperty("server.dir", home + "/");
        int port = freePort("127.0.0.1");
        String nn = "127.0.0.1:" + port, n1 = "127.0.0.2:" + freePort("127.0.0.2"), n2 = "127.0.0.3:" + freePort("127.0.0.3");
        // The grid directory comes from the same host and port the name node runs on, so it reads
        // this grid.properties.
        File grid = FSNamesystem.getGridDir("127.0.0.1", port);
        grid.mkdirs();
        // Each data node gets a capacity of 100000 here, against which the 60000-byte filler below
        // makes the source heavily used.
        Files.writeString(new File(grid, "grid.properties").toPath(), "dfs.datanodes=" + n1 + "," + n2
                + "\ndfs.archival.datanodes=\ndfs.datanode.capacity=100000\ndfs.datanode.info.port=" + freePort("127.0.0.2"));
        Configuration conf = new Configuration();
        conf.set("fs.default.name", nn);
        conf.set("dfs.grid.name", "NN1");
        conf.set("dfs.auth.key", "key");
        conf.setInt("dfs.els.port", freePort("127.0.0.1"));
        conf.setInt("dfs.pendingfilelog.port", freePort("127.0.0.1"));
        conf.set("dfs.name.dir", home + "/name");
        conf.set("dfs.master-editlog.dir", home + "/editlog");
        NameNode nameNode = new NameNode(conf);
        try {
            DistributedFileSystem dfs = new DistributedFileSystem();
            dfs.initialize(new URI("http://" + nn), conf);
            // Replication 1 puts the block on exactly one of the two nodes.
            try (OutputStream out = dfs.create(new Path("/u/s/f.txt"), false, 4096, (short) 1, 0, false, false, true)) {
                out.write("moved".getBytes());
            }
            FSNamesystem fsn = FSNamesystem.getGrid("127.0.0.1", port);
            String[] inN1 = new File(fsn.getDataDir(n1), "current").list();
            // The block's name is the entry in that node's current directory; if n1's is empty the
            // block sits on n2.
            String blk = inN1.length > 0 ? inN1[0] : new File(fsn.getDataDir(n2), "current").list()[0];
            String from = inN1.length > 0 ? n1 : n2, to = from.equals(n1) ? n2 : n1;
            Files.write(new File(fsn.getDataDir(from), "filler").toPath(), new byte[60000]);
            File list = new File(home, "rebal.txt");
            Files.writeString(list.toPath(), blk + "\n");
            // The list file holds just the one block name, one per line.
            ReBalancer.main(new String[] {nn, "NN1", "key", list.getPath(), "40", "45"});
            // Polls up to 150 × 100 ms for the move.
            for (int i = 0; i < 150 && !dfs.getLocatedBlock(blk).getLocations()[0].getName().equals(to); i++) {
                Thread.sleep(100);
            }
            assertEquals(to, dfs.getLocatedBlock(blk).getLocations()[0].getName());
            // The first four characters of the block name are dropped and the rest parsed as the
            // number getReplicaDir takes.
            assertEquals("moved", Files.readString(new File(fsn.getReplicaDir(to, Long.parseLong(blk.substring(4))), "f.txt").toPath()));
            assertFalse(fsn.getReplicaDir(from, Long.parseLong(blk.substring(4))).exists());
        } finally {
            // Stopped in finally so a failed assertion still shuts the name node down.
            nameNode.stop();
        }
    }
}
