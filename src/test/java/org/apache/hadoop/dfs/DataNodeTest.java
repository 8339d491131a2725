/*
 * Starts two in-process data nodes of one grid and sends each data-node job through the client
 * class that uses it: replication, file sync, multi-file and ranged reads, deletion, restore, the
 * admin endpoint and trash cleanup. Every test makes its own block with block(), writing replica
 * files straight into each node's replica directory, and reads the results back from disk the same
 * way. The grid, the nodes and the name system are static and shared by all tests, so blocks from
 * other tests stay around.
 */
package org.apache.hadoop.dfs;

import com.adventnet.dfs.BlockReadInfo;
import com.adventnet.dfs.MultiBlockReadRequest;
import com.adventnet.dfs.ReadFromMultipleBlock;
import com.adventnet.dfs.ReadListener;
import com.adventnet.dfs.RestoreBlockAction;
import com.zoho.zdfs.conf.Configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.dfs.actions.DeleteAction;
import org.apache.hadoop.dfs.stream.ConditionableDFSInputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The data-node jobs, each through the tree's client that sends it, against two data nodes of a grid. */
public class DataNodeTest {

  static int nnPort;
  static String n1, n2;
  static FSNamesystem fsn;
  static DataNode dn1, dn2;

  /**
   * Binds port 0 on the host so the system picks a free port, then closes the socket and returns
   * the number it chose.
   */
  public static int freePort(String host) throws IOException {
    try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName(host))) {
      return s.getLocalPort();
    }
  }

  @BeforeAll
  static void startDataNodes() throws Exception {
    System.setProperty("server.dir", Files.createTempDirectory("dn").toString());
    nnPort = freePort("127.0.0.1");
    // Each node gets its own loopback address, so the two hosts differ even if their ports match.
    n1 = "127.0.0.2:" + freePort("127.0.0.2");
    n2 = "127.0.0.3:" + freePort("127.0.0.3");
    File grid = FSNamesystem.getGridDir("127.0.0.1", nnPort);
    grid.mkdirs();
    // Both nodes are normal and there are no archival nodes; the grid names one info port for its
    // data nodes.
    Files.writeString(new File(grid, "grid.properties").toPath(), "dfs.datanodes=" + n1 + "," + n2
        + "\ndfs.archival.datanodes=\ndfs.datanode.capacity=1000000000\ndfs.datanode.info.port=" + freePort("127.0.0.2"));
    fsn = FSNamesystem.getGrid("127.0.0.1", nnPort);
    // Grid NN1's key, which signed requests such as block.dir need.
    SecuritySign.addSecuritySign("NN1", "key");
    dn1 = new DataNode(fsn, n1, new Configuration());
    dn1.start();
    dn2 = new DataNode(fsn, n2, new Configuration());
    dn2.start();
  }

  @AfterAll
  static void stop() throws Exception {
    fsn.fsRunning = false;
    dn1.shutdown();
    dn2.shutdown();
  }

  /** A block of /u/s/d on the nodes, holding name/content pairs on each. */
  static FSDirectory.INode block(int replication, List<String> nodes, String... files) throws IOException {
    // Replication may be higher than the number of nodes given, which leaves the block
    // under-replicated for the transfer test.
    FSDirectory.INode n = fsn.addBlock("/u/s/d", (short) replication, 1, 0, nodes);
    for (String dn : nodes) {
      // files alternates name and content, so its length must be even; an odd count would index
      // past the end.
      for (int i = 0; i < files.length; i += 2) {
        Files.writeString(new File(fsn.getReplicaDir(dn, n.id), files[i]).toPath(), files[i + 1]);
      }
    }
    return n;
  }

  static LocatedBlock located(FSDirectory.INode n) throws IOException {
    return fsn.getLocatedBlock("blk_" + n.id);
  }

  static String replicaFile(String dn, FSDirectory.INode n, String name) throws IOException {
    return Files.readString(new File(fsn.getReplicaDir(dn, n.id), name).toPath());
  }

  @Test
  void pendingBlockTransferCopiesAnUnderReplicatedBlockToAnotherNode() throws Exception {
    FSDirectory.INode n = block(2, List.of(n1), "a", "alpha");
    Configuration conf = new Configuration();
    conf.setInt("dn.min.usage.percentage", -1);
    PendingBlockTransfer pbt = new PendingBlockTransfer(fsn, conf);
    pbt.init();
    pbt.addToHighPriorityQueue(new Block(n.id, 0));
    // Polls up to 100 times at 100 ms, about ten seconds, until the name system lists n2 for the
    // block.
    for (int i = 0; i < 100 && !fsn.getBlockInfo(n.id).locations.contains(n2); i++) {
      Thread.sleep(100);
    }
    // n2 is appended after the existing n1, so the expected order is n1 then n2.
    assertEquals(List.of(n1, n2), fsn.getBlockInfo(n.id).locations);
    assertEquals("alpha", replicaFile(n2, n, "a"));
  }

  @Test
  void fileSyncCopiesAFileThatOneReplicaLacks() throws Exception {
    FSDirectory.INode n = block(2, List.of(n1, n2), "b", "beta");
    File a = new File(fsn.getReplicaDir(n1, n.id), "a");
    Files.writeString(a.toPath(), "alpha");
    // a exists only on n1 and is backdated by 120000 ms, which is two minutes, before the sync
    // compares the replicas.
    a.setLastModified(System.currentTimeMillis() - 120000);
    // syncBlock must report success, and a must then be on n2 as well, while b was on both nodes
    // from the start.
    assertTrue(new FileSync("http://127.0.0.1:" + nnPort, "NN1").syncBlock(located(n)));
    assertEquals("alpha", replicaFile(n2, n, "a"));
  }

  /** Puts each file the reader hands on into read, by name. */
  static ReadListener collect(Map<String, String> read) {
    // handleReadException drops errors, so a failed read shows only as a file missing from read.
    return new ReadListener() {
      public void consumeBytes(InputStream is, String fileName, String blockId) throws IOException {
        read.put(fileName, new String(is.readAllBytes(), StandardCharsets.UTF_8));
      }

      public void handleReadException(IOException e) {
      }
    };
  }

  @Test
  void readFromMultipleBlockReadsNamedFilesThenMatchingFiles() throws Exception {
    FSDirectory.INode n = block(1, List.of(n1), "a", "alpha", "b", "beta");
    Map<String, String> read = new TreeMap<String, String>();
    ReadListener listener = collect(read);
    BlockReadInfo info = new BlockReadInfo();
    info.setBlockId("NN1:" + n.id);
    // zz is not in the block; with ignoreFileNotFound set, it is reported as unavailable instead
    // of failing the read.
    info.setFileList(new HashSet<String>(List.of("a", "zz")));
    info.setLocatedBlocks(new LocatedBlock[] {located(n)});
    ReadFromMultipleBlock reader = new ReadFromMultipleBlock(List.of(info),
        MultiBlockReadRequest.newInstance().setReadListener(listener).setGzipRead(false).setIgnoreFileNotFound(true).build(), null);
    reader.readFromBlock();
    assertEquals(Map.of("a", "alpha"), read);
    // Unavailable names are keyed by the block id that was given in the info.
    assertEquals(Map.of("NN1:" + n.id, Set.of("zz")), reader.getMultiBlockReadResponse().getBlockIdVsUnavailableFiles());
    read.clear();
    // readFullBlock takes a pattern, and b.* matches b but not a.
    reader.readFullBlock("b.*");
    assertEquals(Map.of("b", "beta"), read);
  }

  @Test
  void readFromMultipleBlockReportsEveryNamedFileWhenNoReplicaAnswers() throws Exception {
    FSDirectory.INode n = block(1, List.of(n1), "a", "alpha");
    Map<String, String> read = new TreeMap<String, String>();
    BlockReadInfo info = new BlockReadInfo();
    info.setBlockId("NN1:" + n.id);
    info.setFileList(new HashSet<String>(List.of("a")));
    // A port freed by freePort on another loopback host, so no data node answers there.
    DatanodeInfo gone = new DatanodeInfo("127.0.0.4:" + freePort("127.0.0.4"), "", 0, 0, 0, "");
    info.setLocatedBlocks(new LocatedBlock[] {new LocatedBlock(located(n).getBlock(), new DatanodeInfo[] {gone})});
    ReadFromMultipleBlock reader = new ReadFromMultipleBlock(List.of(info),
        MultiBlockReadRequest.newInstance().setReadListener(collect(read)).setGzipRead(false).setIgnoreFileNotFound(true).build(), null);
    reader.readFromBlock();
    assertEquals(Map.of(), read);
    // Every named file counts as unavailable when the only replica cannot be reached.
    assertEquals(Map.of("NN1:" + n.id, Set.of("a")), reader.getMultiBlockReadResponse().getBlockIdVsUnavailableFiles());
  }

  @Test
  void readFromMultipleBlockByPathsReportsTheFilesADataNodeLacks() throws Exception {
    FSDirectory.INode n = block(1, List.of(n1), "a", "alpha");
    Map<String, String> read = new TreeMap<String, String>();
    // Here files are named per path, and the reader has to ask the name node for the blocks before
    // readFromBlock has anything to read.
    ReadFromMultipleBlock reader = new ReadFromMultipleBlock(Map.of(n.path + "/a", new String[] {"a", "zz"}), collect(read), false, false, true);
    assertTrue(reader.getBlocksInfoFromDFS(new URI("http://127.0.0.1:" + nnPort), new Configuration()));
    reader.readFromBlock();
    assertEquals(Map.of("a", "alpha"), read);
    // In this mode the unavailable names sit under an empty block id instead of NN1:id.
    assertEquals(Map.of("", Set.of("zz")), reader.getMultiBlockReadResponse().getBlockIdVsUnavailableFiles());
  }

  @Test
  void multiChunkReaderReadsByteRangesClippedToTheFile() throws Exception {
    FSDirectory.INode n = block(1, List.of(n1), "a", "0123456789");
    List<String> chunks = new ArrayList<String>();
    FileReadListener listener = new FileReadListener() {
      public void consumeChunk(InputStream in, String docId, long start, long len) throws IOException {
        chunks.add(start + ":" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }

      public void handleFileReadException(IOException e) throws IOException {
        throw e;
      }
    };
    // Ranges are inclusive and clipped to the file. On 0123456789, 2-4 gives 234 from offset 2,
    // and 8-20 runs past the end, so it gives 89 from offset 8.
    JSONObject ranges = new JSONObject().put("ranges", new JSONArray().put("2-4").put("8-20")).put("rangeMeta", new JSONObject());
    new MultiChunkReader(new LocatedBlock[] {located(n)}, n.path + "/a", "a", listener, false)
        .processSingleBlockChunkRead(located(n), new JSONObject().put("byteRanges", ranges));
    assertEquals(List.of("2:234", "8:89"), chunks);
    // a replica that is gone is an error, not ranges skipped
    File replica = fsn.getReplicaDir(n1, n.id);
    // Removes the file and then its now empty replica directory, so the block has no replica left.
    assertTrue(new File(replica, "a").delete() && replica.delete());
    assertThrows(IOException.class, () -> new MultiChunkReader(new LocatedBlock[] {located(n)}, n.path + "/a", "a", listener, false)
        .processSingleBlockChunkRead(located(n), new JSONObject().put("byteRanges", ranges)));
  }

  @Test
  void conditionedStreamReadsAFileFromTheDataNode() throws Exception {
    FSDirectory.INode n = block(1, List.of(n1));
    // The replica is stored gzipped, and the stream's GZIPInputStream::new unwraps it, so reads
    // give the plain text.
    try (OutputStream out = new GZIPOutputStream(new java.io.FileOutputStream(new File(fsn.getReplicaDir(n1, n.id), "a")))) {
      out.write("hello".getBytes(StandardCharsets.UTF_8));
    }
    try (InputStream in = new ConditionableDFSInputStream(new LocatedBlock[] {located(n)}, GZIPInputStream::new, "a", false)) {
      assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  @Test
  void deleteActionMovesFilesToTheNodesTrashOrDeletesThemAtOnce() throws Exception {
    FSDirectory.INode n = block(1, List.of(n1), "a", "x", "b", "y");
    LocatedBlock lb = located(n);
    DatanodeInfo dn = lb.getLocations()[0];
    // With all three flags false, a moves to today's trash, and zz, which is absent, comes back as
    // the one name not deleted.
    FailedDeletionInfo trashed = DeleteAction.requestFilesDeletion(dn, lb, new String[] {n.path + "/a", n.path + "/zz"},
        false, false, false);
    assertTrue(trashed.getResult());
    assertEquals(List.of("zz"), trashed.getFilenames());
    // Trash is filed under today's date in dd-MM-yyyy form and the block id.
    File trash = fsn.getTrashDir(n1, new SimpleDateFormat("dd-MM-yyyy").format(new Date()), n.id);
    assertEquals("x", Files.readString(new File(trash, "a").toPath()));
    // Setting the fifth argument to true deletes b outright: nothing fails, the replica directory
    // empties and the trash gets no b.
    FailedDeletionInfo deleted = DeleteAction.requestFilesDeletion(dn, lb, new String[] {n.path + "/b"}, false, true, false);
    assertTrue(deleted.getResult());
    assertEquals(List.of(), deleted.getFilenames());
    assertEquals(0, fsn.getReplicaDir(n1, n.id).list().length);
    assertFalse(new File(trash, "b").exists());
  }

  @Test
  void restoreBlockActionMovesTrashedFilesBackIntoTheBlock() throws Exception {
    FSDirectory.INode n = block(1, List.of(n1));
    // The trash path runs type, date, subdir0 and then the block name, the layout the restore
    // walks.
    String trashDir = "trash/NORMAL/01-01-2020/subdir0/blk_" + n.id;
    File trash = new File(fsn.getDataDir(n1), trashDir);
    trash.mkdirs();
    Files.writeString(new File(trash, "a").toPath(), "alpha");
    // restoreDeletedBlockInDN is private, so it is reached by reflection with its four String
    // parameters.
    Method restore = RestoreBlockAction.class.getDeclaredMethod("restoreDeletedBlockInDN", String.class, String.class,
        String.class, String.class);
    restore.setAccessible(true);
    assertEquals(true, restore.invoke(new RestoreBlockAction(null), n1, "01-01-2020", "blk_" + n.id, trashDir));
    assertEquals("alpha", replicaFile(n1, n, "a"));
    // A trash path that does not exist gives false instead of an exception.
    assertEquals(false, restore.invoke(new RestoreBlockAction(null), n1, "01-01-2020", "blk_" + n.id, "trash/none"));
  }

  @Test
  void dnAdminAnswersBlockDirWhenSignedAndFileCountUnsigned() throws Exception {
    FSDirectory.INode n = block(1, List.of(n1), "a", "x", "b", "y");
    DatanodeInfo dn = located(n).getLocations()[0];
    // The block location the node answers is its data dir plus current, as an absolute path with a
    // trailing slash.
    assertEquals(new File(fsn.getDataDir(n1), "current").getAbsolutePath() + "/",
        SrcDNUsage.getBlockLocationInDN(dn, "blk_" + n.id, "NN1"));
    String admin = "http://" + dn.getHost() + ":" + dn.getInfoPort() + "/dnadmin?";
    HttpURLConnection unsigned = (HttpURLConnection) new URL(admin + "block.dir=blk_" + n.id).openConnection();
    // block.dir without a signature is refused with 400, while block.filecount answers without
    // one: 2, for files a and b.
    assertEquals(400, unsigned.getResponseCode());
    try (InputStream in = new URL(admin + "block.filecount=blk_" + n.id).openStream()) {
      assertEquals("2", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  /** A file at path under the data node's trash/, dated days ago; answers its date directory. */
  static File trashEntry(String dn, String type, int days, String path) throws IOException {
    // days * 86400000L is computed as a long. For 35 days it is 3024000000 ms, above the int
    // maximum of 2147483647, so an int product would wrap.
    String date = new SimpleDateFormat("dd-MM-yyyy").format(new Date(System.currentTimeMillis() - days * 86400000L));
    File dateDir = new File(fsn.getDataDir(dn), "trash/" + type + "/" + date);
    File f = new File(dateDir, path);
    // Creates every directory under the date, such as subdir0/blk_2, before the file is written.
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), "old");
    return dateDir;
  }

  /** One trash cleanup pass, at once, over the volumes of both data nodes. */
  static void cleanTrashOnce() {
    // run() is called on this thread, so the pass finishes before the method returns.
    new TrashCleanup(7, 7, 30, 7, 1, true, 2, DataNode.getVolumes(List.of(dn1, dn2))) {
      int passes;

      @Override
      void sleep() throws InterruptedException { // one pass at once, then stop
        // passes is 0 on the first call, which returns without waiting; the second call clears
        // shouldRun and throws to leave run's loop.
        if (passes++ > 0) {
          shouldRun = false;
          throw new InterruptedException();
        }
      }
    }.run();
  }

  @Test
  void oneTrashCleanupPassOverTheDataNodesVolumesRemovesEachTrashTypeByItsExpiry() throws Exception {
    File deleted = trashEntry(n1, "DELETE", 10, "blk_1/f");
    File archived = trashEntry(n2, "ARCHIVED", 35, "subdir0/blk_2/f");
    // ARCHIVED trash ten days old must survive while thirty-five days old is removed, and DELETE
    // trash is removed at ten days.
    File kept = trashEntry(n2, "ARCHIVED", 10, "subdir0/blk_3/f");
    cleanTrashOnce();
    assertFalse(deleted.exists());
    assertFalse(archived.exists());
    assertTrue(kept.exists());
  }

  @Test
  void aStrayFileInOneNodesTrashNeitherEndsThePassNorSparesTheOtherNode() throws Exception {
    // x.txt sits directly in trash/NORMAL, not under a dated directory.
    File stray = new File(fsn.getDataDir(n1), "trash/NORMAL/x.txt");
    stray.getParentFile().mkdirs();
    Files.writeString(stray.toPath(), "stray");
    File expired = trashEntry(n2, "NORMAL", 10, "subdir0/blk_4/f");
    // The expired date directory on n2 also gets a stray top-level file.
    Files.writeString(new File(expired, "y.txt").toPath(), "stray");
    cleanTrashOnce();
    // The pass removes the stray on one node and the expired directory on the other, so one odd
    // entry does not stop it.
    assertFalse(stray.exists());
    assertFalse(expired.exists());
  }
}
