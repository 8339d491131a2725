/*
 * Runs the archival tool's workers against a live grid of one normal and two archival data nodes,
 * all started in-process. startGrid writes the grid settings, starts the nodes and fills the
 * tool's static fields, and every test then shares those fields. So each test must leave the
 * per-disk limit and the archival node list as it found them. Each test adds its own block of
 * /u/s/d, holding one file on the normal node.
 */
package org.apache.hadoop.dfs;

import com.zoho.zdfs.conf.Configuration;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.apache.hadoop.dfs.DataNodeTest.freePort;
import static org.junit.jupiter.api.Assertions.*;

/** The archival tool's workers on a grid with one normal and two archival data nodes. */
class ArchivalBlockTransferTest {

  static String n1, a1, a2;
  static File settings;
  static FSNamesystem fsn;
  static List<DataNode> dns;

  @BeforeAll
  static void startGrid() throws Exception {
    System.setProperty("server.dir", Files.createTempDirectory("arch").toString());
    int nnPort = freePort("127.0.0.1");
    n1 = "127.0.0.2:" + freePort("127.0.0.2");
    a1 = "127.0.0.5:" + freePort("127.0.0.5");
    a2 = "127.0.0.6:" + freePort("127.0.0.6");
    File grid = FSNamesystem.getGridDir("127.0.0.1", nnPort);
    grid.mkdirs();
    settings = new File(grid, "grid.properties");
    Files.writeString(settings.toPath(), "dfs.datanodes=" + n1 + "\ndfs.archival.datanodes=" + a1 + "," + a2
        + "\ndfs.datanode.capacity=1000000000\ndfs.datanode.info.port=" + freePort("127.0.0.2"));
    fsn = FSNamesystem.getGrid("127.0.0.1", nnPort);
    // Grid NN1 gets its signing key before the nodes start; it matches the gridName set below.
    SecuritySign.addSecuritySign("NN1", "key");
    dns = List.of(new DataNode(fsn, n1, new Configuration()), new DataNode(fsn, a1, new Configuration()),
        new DataNode(fsn, a2, new Configuration()));
    for (DataNode dn : dns) {
      dn.start();
    }
    // what main sets up before its workers run
    ArchivalBlockTransfer.uri = new URI("http://127.0.0.1:" + nnPort);
    ArchivalBlockTransfer.gridName = "NN1";
    ArchivalBlockTransfer.interBlockSleepTime = 0;
    ArchivalBlockTransfer.archivalQueue = new Queue();
    // refreshList reads dfs.archival.datanodes, so archivalNodes starts out as the two archival
    // nodes.
    ArchivalBlockTransfer.refreshList();
  }

  @AfterAll
  static void stop() throws Exception {
    fsn.fsRunning = false;
    for (DataNode dn : dns) {
      dn.shutdown();
    }
  }

  /**
   * The block has replication 1 on the normal node only, and its file a holds alpha, so a move to
   * the archival nodes shows in the copied content.
   */
  static FSDirectory.INode block() throws IOException {
    FSDirectory.INode n = fsn.addBlock("/u/s/d", (short) 1, 1, 0, List.of(n1));
    Files.writeString(new File(fsn.getReplicaDir(n1, n.id), "a").toPath(), "alpha");
    return n;
  }

  @Test
  void archivalWorkerMovesABlockOntoTheArchivalNodesAndMarksItArchived() throws Exception {
    FSDirectory.INode n = block();
    ArchivalQueueExecutor worker = new ArchivalQueueExecutor();
    worker.dfs = new DistributedFileSystem();
    worker.dfs.initialize(ArchivalBlockTransfer.uri, ArchivalBlockTransfer.conf);
    worker.archive("blk_" + n.id);
    LocatedBlock lb = fsn.getLocatedBlock("blk_" + n.id);
    assertTrue(lb.getBlock().isArchived());
    // The list is sorted because the order of the two archival copies is not fixed, and the normal
    // node must no longer appear in it.
    assertEquals(List.of(a1, a2), fsn.getBlockInfo(n.id).locations.stream().sorted().toList());
    assertEquals("alpha", Files.readString(new File(fsn.getReplicaDir(a2, n.id), "a").toPath()));
    // An empty queue shows the block was not put back for a retry.
    assertNull(ArchivalBlockTransfer.archivalQueue.remove());
  }

  @Test
  void blockSyncWorkerWithSyncOffHandsTheBlockOnToArchival() throws Exception {
    FSDirectory.INode n = block();
    // With syncBlock off, the sync worker passes the block straight on to the archival queue.
    ArchivalBlockTransfer.syncBlock = false;
    ArchivalBlockTransfer.syncBlockQueue = new Queue();
    ArchivalBlockTransfer.syncBlockQueue.add("blk_" + n.id);
    Thread worker = new BlockSyncQueueExecutor();
    // The worker is a daemon, so a worker still blocked on its queue cannot keep the test JVM
    // alive.
    worker.setDaemon(true);
    worker.start();
    String queued = null;
    // Polls the archival queue up to 100 times at 100 ms, about ten seconds, until the worker
    // hands the block on.
    for (int i = 0; i < 100 && (queued = ArchivalBlockTransfer.archivalQueue.remove()) == null; i++) {
      Thread.sleep(100);
    }
    worker.interrupt();
    assertEquals("blk_" + n.id, queued);
  }

  @Test
  void aTransferFromADiskAtItsLimitLeavesTheRunningTransfersSlot() throws Exception {
    LocatedBlock lb = fsn.getLocatedBlock("blk_" + block().id);
    String disk = SrcDNUsage.getBlockLocationInDN(lb.getLocations()[0], lb.getBlock().getBlockName(), "NN1");
    // With a limit of one per disk, the slot taken below fills the disk, so the request has to
    // fail.
    SrcDNUsage.setSrcDNOPPerDiskLimit(1);
    assertTrue(SrcDNUsage.addDNDiskToUse(n1, disk)); // a transfer from that disk is running
    assertThrows(IOException.class, () -> new BlockTransferRequest(new LocatedBlock[] {lb}).sendRequest());
    // The failed request does not release a slot it never took, so the running transfer still
    // holds the disk.
    assertTrue(SrcDNUsage.dnDiskLimitReached(n1, disk));
    // Frees the slot so that other tests' transfers from this disk are not refused.
    SrcDNUsage.removeDNDiskUsed(n1, disk);
  }

  @Test
  void aRefreshListsEachArchivalNodeOnceAndDropsOneThatLeft() throws Exception {
    String all = Files.readString(settings.toPath());
    // lastUpdate is private, so reflection resets it to make the next refreshList reread the
    // settings file.
    Field lastUpdate = ArchivalBlockTransfer.class.getDeclaredField("lastUpdate");
    lastUpdate.setAccessible(true);
    Files.writeString(settings.toPath(), all.replace("," + a2, ""));
    try {
      lastUpdate.setLong(null, 0); // five minutes on
      ArchivalBlockTransfer.refreshList();
      assertEquals(List.of(a1), ArchivalBlockTransfer.archivalNodes);
    } finally {
      Files.writeString(settings.toPath(), all);
      lastUpdate.setLong(null, 0);
      ArchivalBlockTransfer.refreshList();
    }
  }
}
