package org.apache.hadoop.dfs;

import com.zoho.zdfs.conf.Configuration;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.apache.hadoop.dfs.DataNodeTest.freePort;
import static org.junit.jupiter.api.Assertions.*;

/** The archival tool's worker archives a block of a grid with one normal and two archival data nodes. */
class ArchivalBlockTransferTest {

  @Test
  void archivalWorkerMovesABlockOntoTheArchivalNodesAndMarksItArchived() throws Exception {
    System.setProperty("server.dir", Files.createTempDirectory("arch").toString());
    int nnPort = freePort("127.0.0.1");
    String n1 = "127.0.0.2:" + freePort("127.0.0.2"), a1 = "127.0.0.5:" + freePort("127.0.0.5"), a2 = "127.0.0.6:" + freePort("127.0.0.6");
    File grid = FSNamesystem.getGridDir("127.0.0.1", nnPort);
    grid.mkdirs();
    Files.writeString(new File(grid, "grid.properties").toPath(), "dfs.datanodes=" + n1 + "\ndfs.archival.datanodes=" + a1 + "," + a2
        + "\ndfs.datanode.capacity=1000000000\ndfs.datanode.info.port=" + freePort("127.0.0.2"));
    FSNamesystem fsn = FSNamesystem.getGrid("127.0.0.1", nnPort);
    SecuritySign.addSecuritySign("NN1", "key");
    List<DataNode> dns = List.of(new DataNode(fsn, n1, new Configuration()), new DataNode(fsn, a1, new Configuration()),
        new DataNode(fsn, a2, new Configuration()));
    try {
      for (DataNode dn : dns) {
        dn.start();
      }
      FSDirectory.INode n = fsn.addBlock("/u/s/d", (short) 1, 1, 0, List.of(n1));
      Files.writeString(new File(fsn.getReplicaDir(n1, n.id), "a").toPath(), "alpha");
      // what main sets up before its workers run
      ArchivalBlockTransfer.uri = new URI("http://127.0.0.1:" + nnPort);
      ArchivalBlockTransfer.gridName = "NN1";
      ArchivalBlockTransfer.archivalQueue = new Queue();
      ArchivalBlockTransfer.refreshList();
      ArchivalQueueExecutor worker = new ArchivalQueueExecutor();
      worker.dfs = new DistributedFileSystem();
      worker.dfs.initialize(ArchivalBlockTransfer.uri, ArchivalBlockTransfer.conf);
      worker.archive("blk_" + n.id);
      LocatedBlock lb = fsn.getLocatedBlock("blk_" + n.id);
      assertTrue(lb.getBlock().isArchived());
      assertEquals(List.of(a1, a2), fsn.getBlockInfo(n.id).locations.stream().sorted().toList());
      assertEquals("alpha", Files.readString(new File(fsn.getReplicaDir(a2, n.id), "a").toPath()));
      assertNull(ArchivalBlockTransfer.archivalQueue.remove());
    } finally {
      fsn.fsRunning = false;
      for (DataNode dn : dns) {
        dn.shutdown();
      }
    }
  }
}
