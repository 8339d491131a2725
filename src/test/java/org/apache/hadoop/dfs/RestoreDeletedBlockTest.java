/*
 * Starts one name node for the class on a fresh grid of two data nodes and initialises the client
 * pool. Each test writes a file through a pooled DFSClient, deletes its directory at once, and
 * asks restoreDeletedBlock for it with today's date. writeRemoveAndRestore first rewrites
 * grid.properties with the node list plus the log-search settings it is given, so what each test
 * passes decides whether the restore succeeds.
 */
package org.apache.hadoop.dfs;

import com.adventnet.dfs.DFSClient;
import com.adventnet.dfs.DFSClientPool;
import com.zoho.zdfs.conf.Configuration;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.apache.hadoop.dfs.DataNodeTest.freePort;
import static org.junit.jupiter.api.Assertions.*;

/**
 * A block removed from the namespace comes back from the data nodes' trash through the log-search
 * and sign-in stand-ins of a running name node, as DFSClient.restoreDeletedBlock asks for it.
 */
class RestoreDeletedBlockTest {

  /**
   * The grid directory and base node settings are kept so each test can rewrite grid.properties.
   */
  static File grid;
  static String nodes;
  static NameNode nameNode;

  @BeforeAll
  static void startNameNode() throws Exception {
    File home = Files.createTempDirectory("restore").toFile();
    System.setProperty("server.dir", home + "/");
    int port = freePort("127.0.0.1");
    grid = FSNamesystem.getGridDir("127.0.0.1", port);
    grid.mkdirs();
    int dnPort = freePort("127.0.0.2");
    nodes = "dfs.datanodes=127.0.0.2:" + dnPort + ",127.0.0.3:" + dnPort + "\ndfs.archival.datanodes=\n"
        + "dfs.datanode.capacity=1000000000\ndfs.datanode.info.port=" + freePort("127.0.0.2") + "\n";
    Files.writeString(new File(grid, "grid.properties").toPath(), nodes);
    new File(home, "conf").mkdirs();
    Files.writeString(new File(home, "conf/configuration.properties").toPath(), "DFS_ALL_NAMENODEIPS=NN1=127.0.0.1:"
        + port + "\nDFS_WRITABLE_GRIDIDS=NN1\nDFS_ALL_GRIDIDS=NN1\nDFS_API_RATELIMITER_ENABLE=false\n");
    Configuration conf = new Configuration();
    conf.set("fs.default.name", "127.0.0.1:" + port);
    conf.set("dfs.grid.name", "NN1");
    // This port is not drawn with freePort, so the class needs it to be unused.
    conf.setInt("dfs.info.port", 50070); // where the client's getLogsSearchCredentials points
    conf.setInt("dfs.els.port", freePort("127.0.0.1"));
    conf.setInt("dfs.pendingfilelog.port", freePort("127.0.0.1"));
    conf.set("dfs.els.bindAddress", "127.0.0.1");
    conf.set("dfs.name.dir", home + "/name");
    conf.set("dfs.master-editlog.dir", home + "/editlog");
    nameNode = new NameNode(conf);
    // Initialised once for the class. Each test borrows a client and returns it in finally.
    DFSClientPool.initialize();
  }

  @AfterAll
  static void stop() throws Exception {
    nameNode.stop();
  }

  /** Writes dir/name, removes dir from the namespace and asks for the block back; the block id. */
  static String writeRemoveAndRestore(DFSClient c, String dir, String name, String logSearchClient,
      boolean restored) throws Exception {
    // Rewritten before the write, so the settings hold for the whole round. An empty string leaves
    // the grid with no log-search settings.
    Files.writeString(new File(grid, "grid.properties").toPath(), nodes + logSearchClient);
    try (OutputStream out = c.write(dir + "/" + name, false, (short) 2, false, true)) {
      out.write(("bytes of " + name).getBytes(StandardCharsets.UTF_8));
    }
    String blk = c.getBlockId();
    // The directory is removed at once, and exists must report the file gone before the restore is
    // tried.
    assertTrue(c.deleteDirectoryInstantly(dir, false));
    assertFalse(c.exists(dir + "/" + name, blk));
    // Today's date in day/month/year form, which is the day the delete just happened.
    String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
    // The expected outcome is the caller's restored flag, so each test adds only its own follow-up
    // checks.
    assertEquals(restored, c.restoreDeletedBlock(dir + "/" + name, blk, today));
    return blk;
  }

  @Test
  void blockOnlyTheDataNodesTrashHoldsIsRestoredWithItsFiles() throws Exception {
    DFSClient c = DFSClientPool.getDFSClient("u1", "mail");
    try {
      String blk = writeRemoveAndRestore(c, "docs", "a.txt",
          "dfs.logsearch.clientId=nn1\ndfs.logsearch.clientSecret=secret\ndfs.logsearch.refreshToken=refresh\n", true);
      // The restored file must be readable under its old path and block id, with the same bytes.
      try (InputStream in = c.read("docs/a.txt", blk, false, false)) {
        assertEquals("bytes of a.txt", new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
    } finally {
      DFSClientPool.returnDFSClient(c);
    }
  }

  @Test
  void refusedTokenRestoresNothing() throws Exception {
    DFSClient c = DFSClientPool.getDFSClient("u2", "mail");
    try {
      // the grid configures no log-search client, so the sign-in stand-in refuses the one handed out
      String blk = writeRemoveAndRestore(c, "gone", "b.txt", "", false);
      // After a refused restore the file stays gone and the name node holds no entry for the
      // block.
      assertFalse(c.exists("gone/b.txt", blk));
      assertNull(nameNode.namesystem.getBlockOrNull(FSNamesystem.parseBlockId(blk)));
    } finally {
      DFSClientPool.returnDFSClient(c);
    }
  }
}
