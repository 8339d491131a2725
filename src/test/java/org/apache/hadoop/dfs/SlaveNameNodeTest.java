package org.apache.hadoop.dfs;

import com.adventnet.dfs.util.DFSDBUtil;
import com.zoho.zdfs.conf.Configuration;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.apache.hadoop.dfs.DataNodeTest.freePort;
import static org.junit.jupiter.api.Assertions.*;

/** A slave name node against the MariaDB that bin/dfsdb-start (called by .ci/run) serves. */
class SlaveNameNodeTest {

  @Test
  void slaveServesItsMastersGridCopiesAFileThatOneReplicaHoldsToTheOthersAndAnswersTheStandbyProbe() throws Exception {
    File dbSettings = new File(System.getProperty("server.dir"), "conf/dfsdb.properties");
    Configuration master = NameNodeTest.newGrid("dfs.pending.repl.startup.delay=0\ndfs.pending.file.copy.interval=200\n");
    File home = new File(System.getProperty("server.dir"));
    Files.createDirectories(new File(home, "conf").toPath());
    Files.copy(dbSettings.toPath(), new File(home, "conf/dfsdb.properties").toPath());
    long id = NameNodeTest.writeFile(master, "pending");
    FSNamesystem grid = FSNamesystem.getGrid("127.0.0.1", DataNode.createSocketAddr(master.get("fs.default.name")).getPort());
    List<DataNode> dataNodes = new ArrayList<DataNode>();
    for (String dn : grid.getAllNodes()) {
      dataNodes.add(new DataNode(grid, dn, master));
      dataNodes.get(dataNodes.size() - 1).start();
    }
    List<String> nodes = grid.getNormalNodes();
    File[] lacking = {new File(grid.getReplicaDir(nodes.get(1), id), "f.txt"), new File(grid.getReplicaDir(nodes.get(2), id), "f.txt")};
    for (File f : lacking) {
      assertTrue(f.delete());
    }
    String nn = "127.0.0.1:" + freePort("127.0.0.1");
    // the slave's log as the master's log server hands it on, rolled before the slave started
    Files.write(Files.createDirectories(new File(home, "logs").toPath()).resolve("pendingfiletransaction.log.2024-01-01-00-00"),
        List.of("2024-01-01T00:00:00 ADD blk_" + id + " " + nodes.get(0) + " " + nn + " 3 N N f.txt"));
    Configuration conf = new Configuration();
    conf.set("fs.default.name", nn);
    conf.set("dfs.master.name", master.get("fs.default.name"));
    conf.set("dfs.grid.name", "NN1");
    conf.set("dfs.auth.key", "key");
    conf.setInt("dfs.info.port", 50070); // where the master's standby probe asks
    NameNode nameNode = new NameNode(conf);
    try (Connection con = DFSDBUtil.getConnection()) {
      assertSame(grid, nameNode.namesystem);
      assertEquals(List.of(), nameNode.dataNodes);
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
      for (DataNode dn : dataNodes) {
        dn.shutdown();
      }
    }
  }
}
