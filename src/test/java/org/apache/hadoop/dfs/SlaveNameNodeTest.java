/*
 * Each test starts from mastersGrid: a master grid from NameNodeTest.newGrid with its three data
 * nodes running in this JVM and one file written, whose copies are then deleted from the second
 * and third nodes. startSlave writes a pending-file transaction log under the home's logs
 * directory and constructs a name node with dfs.master.name set. The tests wait for the slave to
 * copy the listed files from the first node to the others. The first test also checks that the
 * pending-replication table empties and the standby probe reports ready. The second checks that
 * missing sources in one batch do not stop the files after them.
 */
package org.apache.hadoop.dfs;

import com.adventnet.dfs.util.DFSDBUtil;
import com.zoho.zdfs.conf.Configuration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.apache.hadoop.dfs.DataNodeTest.freePort;
import static org.junit.jupiter.api.Assertions.*;

/** A slave name node against the MariaDB that bin/dfsdb-start (called by .ci/run) serves. */
class SlaveNameNodeTest {

  Configuration master;
  FSNamesystem grid;
  long id;
  List<DataNode> dataNodes = new ArrayList<DataNode>();
  List<String> nodes;
  String nn;

  /** The master's grid, its three data nodes running, and /u/s/f.txt written to a block whose file only the first node keeps. */
  @BeforeEach
  void mastersGrid() throws Exception {
    // dfsdb.properties is read from the server.dir in force before newGrid replaces it, then
    // copied into the new home.
    File dbSettings = new File(System.getProperty("server.dir"), "conf/dfsdb.properties");
    master = NameNodeTest.newGrid("dfs.pending.repl.startup.delay=0\ndfs.pending.file.copy.interval=200\n");
    File home = new File(System.getProperty("server.dir"));
    Files.createDirectories(new File(home, "conf").toPath());
    Files.copy(dbSettings.toPath(), new File(home, "conf/dfsdb.properties").toPath());
    id = NameNodeTest.writeFile(master, "pending");
    grid = FSNamesystem.getGrid("127.0.0.1", DataNode.createSocketAddr(master.get("fs.default.name")).getPort());
    for (String dn : grid.getAllNodes()) {
      dataNodes.add(new DataNode(grid, dn, master));
      dataNodes.get(dataNodes.size() - 1).start();
    }
    nodes = grid.getNormalNodes();
    // Only the first node keeps f.txt, which is what logLine reports.
    assertTrue(replica(1, "f.txt").delete());
    assertTrue(replica(2, "f.txt").delete());
    // The slave's own address, used in the log lines and as the key of its pending replication
    // rows.
    nn = "127.0.0.1:" + freePort("127.0.0.1");
  }

  @AfterEach
  void stopDataNodes() throws Exception {
    for (DataNode dn : dataNodes) {
      dn.shutdown();
    }
  }

  File replica(int node, String file) throws IOException {
    return new File(grid.getReplicaDir(nodes.get(node), id), file);
  }

  /** The master's log line that the first node got file, which the other replicas lack. */
  String logLine(String file) {
    // Each line names the block, the first node as the holder and the slave's address, then ends
    // with the file name.
    return "2024-01-01T00:00:00 ADD blk_" + id + " " + nodes.get(0) + " " + nn + " 3 N N " + file;
  }

  /** A slave of the master, whose log (as the master's log server hands it on) was rolled before it started. */
  NameNode startSlave(List<String> log) throws Exception {
    // Creates the logs directory if needed and writes the lines there, one per line.
    Files.write(Files.createDirectories(new File(System.getProperty("server.dir"), "logs").toPath())
        .resolve("pendingfiletransaction.log.2024-01-01-00-00"), log);
    Configuration conf = new Configuration();
    conf.set("fs.default.name", nn);
    conf.set("dfs.master.name", master.get("fs.default.name"));
    conf.set("dfs.grid.name", "NN1");
    conf.set("dfs.auth.key", "key");
    conf.setInt("dfs.info.port", 50070); // where the master's standby probe asks
    return new NameNode(conf);
  }

  @Test
  void slaveServesItsMastersGridCopiesAFileThatOneReplicaHoldsToTheOthersAndAnswersTheStandbyProbe() throws Exception {
    File[] lacking = {replica(1, "f.txt"), replica(2, "f.txt")};
    NameNode nameNode = startSlave(List.of(logLine("f.txt")));
    try (Connection con = DFSDBUtil.getConnection()) {
      assertSame(grid, nameNode.namesystem);
      // The slave shares the master's grid object and starts no data nodes of its own.
      assertEquals(List.of(), nameNode.dataNodes);
      // Waits up to 200 times 100 ms for both copies and for no pending rows left under the
      // slave's address.
      for (int i = 0; i < 200 && !(lacking[0].exists() && lacking[1].exists()
          && DFSDBUtil.getPendingReplicationBlocks(con, nn).isEmpty()); i++) {
        Thread.sleep(100);
      }
      assertEquals("pending", Files.readString(lacking[0].toPath()));
      assertEquals("pending", Files.readString(lacking[1].toPath()));
      assertEquals(List.of(), DFSDBUtil.getPendingReplicationBlocks(con, nn));
      // The probe is pointed at this host, where the slave's fixed info port answers.
      StandByNamenodeMonitor.setStandByNameNodeIp("127.0.0.1");
      assertTrue(new StandByNamenodeMonitor("NN1").isSlaveReadyForTakeOver());
    } finally {
      nameNode.stop();
    }
  }

  @Test
  void aFileTheSourceLacksInTheFirstBatchDoesNotDropTheNextBatch() throws Exception {
    List<String> log = new ArrayList<String>();
    // 60 missing sources and 41 present files make 101 lines. The first batch of 100 therefore
    // holds 40 good files, and f41 falls in the second batch.
    for (int i = 0; i < 60; i++) {
      log.add(logLine("a" + i)); // files the first node lacks, first in the batch of 100
    }
    for (int i = 1; i <= 41; i++) {
      Files.writeString(replica(0, "f" + i).toPath(), "x");
      log.add(logLine("f" + i));
    }
    // one pass, after the log is loaded
    int port = DataNode.createSocketAddr(master.get("fs.default.name")).getPort();
    // The appended keys come later than the ones newGrid wrote and so take effect. A three-second
    // start-up delay and a ten-minute interval leave a single copy pass within the wait.
    Files.writeString(new File(FSNamesystem.getGridDir("127.0.0.1", port), "grid.properties").toPath(),
        "dfs.pending.repl.startup.delay=3000\ndfs.pending.file.copy.interval=600000\n", StandardOpenOption.APPEND);
    NameNode nameNode = startSlave(log);
    try {
      // replica(i, "") is the replica directory itself. Both directories must hold all 41 f files
      // and none of the a files, which their source lacks.
      for (int i = 0; i < 150 && !(replica(1, "").list().length == 41 && replica(2, "").list().length == 41); i++) {
        Thread.sleep(100);
      }
      assertEquals(41, replica(1, "").list().length);
      assertEquals(41, replica(2, "").list().length);
    } finally {
      nameNode.stop();
    }
  }
}
