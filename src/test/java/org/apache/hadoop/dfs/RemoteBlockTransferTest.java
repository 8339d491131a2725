/*
 * Builds two grids with newGrid: a main grid whose four data nodes run in this JVM, and a DR grid
 * that exists only as settings. It writes a big file and an archived file to the main grid, then
 * runs RemoteBlockTransfer in a child JVM. The child is fed a block list and a hadoop-site.xml
 * placed first on its class path. The @BeforeAll method polls the DR grid until both blocks are
 * there and then destroys the child. The tests only read the static state it leaves, except the
 * last, which checks DRBlockTransfer alone.
 */
package org.apache.hadoop.dfs;

import com.adventnet.dfs.DFSException;
import com.adventnet.dfs.dr.DRBlockTransfer;
import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.fs.Path;

import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.apache.hadoop.dfs.DRQueueHostTest.newGrid;
import static org.apache.hadoop.dfs.DataNodeTest.freePort;
import static org.junit.jupiter.api.Assertions.*;

/**
 * RemoteBlockTransfer, run as by hand (its own process; it starts after a minute), copies a file
 * of three blocks and an archived block of the main grid to the DR grid.
 */
class RemoteBlockTransferTest {

  /**
   * The 250 bytes written as the big file and compared byte for byte after the copy.
   */
  static final byte[] BIG = "0123456789".repeat(25).getBytes();
  static final List<DataNode> dataNodes = new ArrayList<>();
  static FSNamesystem dr;
  static DistributedFileSystem drDfs = new DistributedFileSystem();
  static String archivalNodes;
  /**
   * Block ids of the big file and the archived file, each read from getBlockId straight after its
   * write.
   */
  static long big, archived;

  @BeforeAll
  static void runRemoteBlockTransfer() throws Exception {
    File home = Files.createTempDirectory("rbt").toFile();
    System.setProperty("server.dir", home + "/");
    // Normal and archival data nodes each get a free port on their own loopback address.
    String n1 = "127.0.0.2:" + freePort("127.0.0.2"), n2 = "127.0.0.3:" + freePort("127.0.0.3");
    String a1 = "127.0.0.5:" + freePort("127.0.0.5"), a2 = "127.0.0.6:" + freePort("127.0.0.6");
    String nn = newGrid("dfs.datanodes=" + n1 + "," + n2, "dfs.archival.datanodes=" + a1 + "," + a2,
        "dfs.datanode.capacity=1000000000", "dfs.datanode.info.port=" + freePort("127.0.0.2"));
    // The DR grid's nodes use a fixed port and are never started. The archival test compares block
    // locations against this string.
    archivalNodes = "127.0.0.10:8110,127.0.0.11:8110";
    String drNN = newGrid("dfs.datanodes=127.0.0.7:8110,127.0.0.8:8110,127.0.0.9:8110", "dfs.archival.datanodes=" + archivalNodes,
        "dfs.datanode.capacity=1000000000");
    // substring(10) drops the ten characters of the loopback host and colon that newGrid returns
    // in front of the port.
    FSNamesystem fsn = FSNamesystem.getGrid("127.0.0.1", Integer.parseInt(nn.substring(10)));
    dr = FSNamesystem.getGrid("127.0.0.1", Integer.parseInt(drNN.substring(10)));
    drDfs.initialize(new URI("http://" + drNN), new Configuration());
    for (String dn : List.of(n1, n2, a1, a2)) {
      DataNode dataNode = new DataNode(fsn, dn, new Configuration());
      dataNode.start();
      dataNodes.add(dataNode);
    }
    DistributedFileSystem dfs = new DistributedFileSystem();
    dfs.initialize(new URI("http://" + nn), new Configuration());
    try (OutputStream out = dfs.createBigFile(new Path("/u/s/big/f.bin"), 4096, (short) 2, 100, false, true)) {
      out.write(BIG);
    }
    // Read before the next write, which would change the id it answers.
    big = Long.parseLong(dfs.getBlockId(null));
    try (OutputStream out = dfs.create(new Path("/u/s/old/a.txt"), false, 4096, false, true)) {
      out.write("archived".getBytes());
    }
    archived = Long.parseLong(dfs.getBlockId(null));
    // Archiving is asked for by a dummy name inside /u/s/old. The archival test then expects the
    // block of a.txt to be archived on the DR grid.
    dfs.archive("/u/s/old/dummy");
    File input = new File(home, "dr.txt");
    // One blk_ line per block, used as the child's dr.input.file.
    Files.write(input.toPath(), List.of("blk_" + big, "blk_" + archived));
    Files.writeString(Files.createDirectories(new File(home, "conf").toPath()).resolve("hadoop-site.xml"),
        "<configuration><property><name>fs.default.name</name><value>" + nn + "</value></property>"
        + "<property><name>fs.remote.name</name><value>" + drNN + "</value></property>"
        + "<property><name>dr.input.file</name><value>" + input + "</value></property></configuration>");
    // The home's conf directory comes before the test class path, so the child loads this
    // hadoop-site.xml. Its output goes to rbt.out in the home.
    Process rbt = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dserver.dir=" + home + "/", "-cp",
        home + "/conf:" + System.getProperty("java.class.path"), "org.apache.hadoop.dfs.RemoteBlockTransfer")
        .redirectOutput(new File(home, "rbt.out")).redirectErrorStream(true).start();
    try {
      // Up to 1500 times 100 ms, two and a half minutes, because the transfer starts only after a
      // minute. The loop waits for both files by name and for the big block's two parts.
      for (int i = 0; i < 1500 && !(copied(big, "f.bin") && copied(archived, "a.txt") && dr.getBlockInfo(big).parts.size() == 2); i++) {
        Thread.sleep(100);
      }
    } finally {
      // The child is destroyed whatever the outcome, and the tests then assert on whatever
      // arrived.
      rbt.destroy();
    }
  }

  static boolean copied(long id, String name) throws Exception {
    FSDirectory.INode n = dr.getBlockOrNull(id);
    return n != null && dr.getFileNames(n).contains(name);
  }

  @AfterAll
  static void stop() throws Exception {
    for (DataNode dn : dataNodes) {
      dn.shutdown();
    }
  }

  @Test
  void aFileOfSeveralBlocksArrivesThroughDRBlockTransferAsOneFile() throws Exception {
    FSDirectory.INode n = dr.getBlockInfo(big);
    // The big file arrives as one block directory named after its original block id.
    assertEquals("/u/s/big/blk_" + big, n.path);
    assertEquals(2, n.parts.size());
    assertArrayEquals(BIG, drDfs.open(new Path(n.path + "/f.bin"), false, false).readAllBytes());
  }

  @Test
  void anArchivedBlockArrivesArchivedOnTheDRGridsArchivalNodes() throws Exception {
    FSDirectory.INode n = dr.getBlockInfo(archived);
    assertTrue(n.isArchived());
    // Locations are sorted so they compare in order with the configured archival list.
    assertEquals(List.of(archivalNodes.split(",")), n.locations.stream().sorted().toList());
    assertEquals("archived", new String(drDfs.open(new Path(n.path + "/a.txt"), false, false).readAllBytes()));
  }

  @Test
  void drBlockTransferWithNoLocationFailsAtOnce() {
    // With no source locations and an unreachable name node address, the call must throw
    // DFSException within five seconds instead of retrying.
    DRBlockTransfer transfer = new DRBlockTransfer(new String[0], "blk_1", "/u/s/", null, "127.0.0.1:1", (short) 3);
    assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(DFSException.class, transfer::doDRBlockTransfer));
  }
}
