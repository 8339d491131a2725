package org.apache.hadoop.dfs;

import com.adventnet.dfs.util.DFSDBUtil;
import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.fs.Path;

import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.apache.hadoop.dfs.DataNodeTest.freePort;
import static org.junit.jupiter.api.Assertions.*;

/** A slave name node against the MariaDB that bin/dfsdb-start (called by .ci/run) serves. */
class SlaveNameNodeTest {

  File home, grid;
  int dnPort;
  String nn, blk;
  Configuration conf = new Configuration();

  /** The slave's grid: three data nodes, and /u/s/f.txt written to one block that only dn1 holds whole. */
  @BeforeEach
  void slaveGrid() throws Exception {
    home = Files.createTempDirectory("slave").toFile();
    Files.createDirectories(new File(home, "conf").toPath());
    Files.copy(new File(System.getProperty("server.dir"), "conf/dfsdb.properties").toPath(), new File(home, "conf/dfsdb.properties").toPath());
    System.setProperty("server.dir", home + "/");
    int port = freePort("127.0.0.1");
    nn = "127.0.0.1:" + port;
    grid = FSNamesystem.getGridDir("127.0.0.1", port);
    grid.mkdirs();
    dnPort = freePort("127.0.0.2");
    Files.writeString(new File(grid, "grid.properties").toPath(), "dfs.datanodes=127.0.0.2:" + dnPort + ",127.0.0.3:" + dnPort
        + ",127.0.0.4:" + dnPort + "\ndfs.archival.datanodes=\ndfs.datanode.capacity=1000000000\ndfs.datanode.info.port="
        + freePort("127.0.0.2") + "\ndfs.avatar.status=2\ndfs.pending.repl.startup.delay=0\ndfs.pending.file.copy.interval=200\n");
    conf.set("fs.default.name", nn);
    conf.set("dfs.grid.name", "NN1");
    conf.set("dfs.auth.key", "key");
    conf.setInt("dfs.info.port", 50070); // where the master's standby probe asks
    DistributedFileSystem dfs = new DistributedFileSystem();
    dfs.initialize(new URI("http://" + nn), conf);
    try (OutputStream out = dfs.create(new Path("/u/s/f.txt"), false, 4096)) {
      out.write("pending".getBytes());
    }
    blk = new File(grid, "dn1/data/current").list()[0];
    assertTrue(replica(2, "f.txt").delete());
    assertTrue(replica(3, "f.txt").delete());
  }

  File replica(int dn, String file) {
    return new File(grid, "dn" + dn + "/data/current/" + blk + "/" + file);
  }

  /** The master's log line that dn1 got file and the other replicas lack it. */
  String logLine(String file) {
    return "2024-01-01T00:00:00 ADD " + blk + " 127.0.0.2:" + dnPort + " " + nn + " 3 N N " + file;
  }

  /** A slave name node that finds the lines in the master's log, as its log server hands it on, rolled before it started. */
  NameNode startSlave(List<String> log) throws Exception {
    Files.write(Files.createDirectories(new File(home, "logs").toPath()).resolve("pendingfiletransaction.log.2024-01-01-00-00"), log);
    return new NameNode(conf);
  }

  @Test
  void slaveLoadsThePendingFileLogCopiesTheFilesToTheReplicasThatLackThemAndAnswersTheStandbyProbe() throws Exception {
    File[] lacking = {replica(2, "f.txt"), replica(3, "f.txt")};
    NameNode nameNode = startSlave(List.of(logLine("f.txt")));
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

  @Test
  void aFileTheSourceLacksInTheFirstBatchDoesNotDropTheNextBatch() throws Exception {
    List<String> log = new ArrayList<String>();
    for (int i = 0; i < 60; i++) {
      log.add(logLine("a" + i)); // files dn1 lacks, first in the batch of 100
    }
    for (int i = 1; i <= 41; i++) {
      Files.writeString(replica(1, "f" + i).toPath(), "x");
      log.add(logLine("f" + i));
    }
    // one pass, after the log is loaded
    Files.writeString(new File(grid, "grid.properties").toPath(), "dfs.pending.repl.startup.delay=3000\n"
        + "dfs.pending.file.copy.interval=600000\n", StandardOpenOption.APPEND);
    NameNode nameNode = startSlave(log);
    try {
      for (int i = 0; i < 150 && !(replica(2, "").list().length == 41 && replica(3, "").list().length == 41); i++) {
        Thread.sleep(100);
      }
      assertEquals(41, replica(2, "").list().length);
      assertEquals(41, replica(3, "").list().length);
    } finally {
      nameNode.stop();
    }
  }
}
