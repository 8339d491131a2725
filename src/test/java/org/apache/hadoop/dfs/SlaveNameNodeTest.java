package org.apache.hadoop.dfs;

import com.adventnet.dfs.util.DFSDBUtil;
import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.fs.Path;

import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.apache.hadoop.dfs.DataNodeTest.freePort;
import static org.junit.jupiter.api.Assertions.*;

/** A slave name node against the MariaDB that bin/dfsdb-start (called by .ci/run) serves. */
class SlaveNameNodeTest {

  @Test
  void slaveLoadsThePendingFileLogCopiesTheFilesToTheReplicasThatLackThemAndAnswersTheStandbyProbe() throws Exception {
    File home = Files.createTempDirectory("slave").toFile();
    Files.createDirectories(new File(home, "conf").toPath());
    Files.copy(new File(System.getProperty("server.dir"), "conf/dfsdb.properties").toPath(), new File(home, "conf/dfsdb.properties").toPath());
    System.setProperty("server.dir", home + "/");
    int port = freePort("127.0.0.1");
    String nn = "127.0.0.1:" + port;
    File grid = FSNamesystem.getGridDir("127.0.0.1", port);
    grid.mkdirs();
    int dnPort = freePort("127.0.0.2");
    Files.writeString(new File(grid, "grid.properties").toPath(), "dfs.datanodes=127.0.0.2:" + dnPort + ",127.0.0.3:" + dnPort
        + ",127.0.0.4:" + dnPort + "\ndfs.archival.datanodes=\ndfs.datanode.capacity=1000000000\ndfs.datanode.info.port="
        + freePort("127.0.0.2") + "\ndfs.avatar.status=2\ndfs.pending.repl.startup.delay=0\ndfs.pending.file.copy.interval=200\n");
    Configuration conf = new Configuration();
    conf.set("fs.default.name", nn);
    conf.set("dfs.grid.name", "NN1");
    conf.set("dfs.auth.key", "key");
    conf.setInt("dfs.info.port", 50070); // where the master's standby probe asks
    DistributedFileSystem dfs = new DistributedFileSystem();
    dfs.initialize(new URI("http://" + nn), conf);
    try (OutputStream out = dfs.create(new Path("/u/s/f.txt"), false, 4096)) {
      out.write("pending".getBytes());
    }
    String blk = new File(grid, "dn1/data/current").list()[0];
    File[] lacking = {new File(grid, "dn2/data/current/" + blk + "/f.txt"), new File(grid, "dn3/data/current/" + blk + "/f.txt")};
    for (File f : lacking) {
      assertTrue(f.delete());
    }
    // the slave's log as the master's log server hands it on, rolled before the slave started
    Files.write(Files.createDirectories(new File(home, "logs").toPath()).resolve("pendingfiletransaction.log.2024-01-01-00-00"),
        List.of("2024-01-01T00:00:00 ADD " + blk + " 127.0.0.2:" + dnPort + " " + nn + " 3 N N f.txt"));
    NameNode nameNode = new NameNode(conf);
    try (Connection con = DFSDBUtil.getConnection()) {
      for (int i = 0; i < 200 && !(lacking[0].exists() && lacking[1].exists()
          && DFSDBUtil.getPendingReplicationBlocks(con, nn).isEmpty()); i++) {
        Thread.sleep(100);
      }
      assertEquals("pending", Files.readString(lacking[0].toPath()));
      assertEquals("pending", Files.readString(lacking[1].toPath()));
      assertEquals(List.of(), DFSDBUtil.getPendingReplicationBlocks(con, nn));
      StandByNamenodeMonitor.setStandByNameNodeIp("127.0.0.1");
      assertTrue(new StandByNamenodeMonitor("NN1").isSlaveReadyForTakeOver());
    } finally {
      nameNode.stop();
    }
  }
}
