/*
 * Runs a master name node in-process with DR replication on and a DR queue host configured. It
 * drives the node through the pooled client and the remote-sync monitor, then reads the
 * drqueue.log that the host writes. newGrid and masterSettings are shared with the DR log test,
 * which writes the same settings to a site file instead.
 */
package org.apache.hadoop.dfs;

import com.adventnet.dfs.DFSClient;
import com.adventnet.dfs.DFSClientPool;
import com.adventnet.dfs.RemoteSyncMonitor;
import com.zoho.zdfs.conf.Configuration;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.apache.hadoop.dfs.DataNodeTest.freePort;
import static org.junit.jupiter.api.Assertions.*;

/** The DR queue host a master name node starts for its grid's dfs.dr.queue.host, reached by the client's DR requests. */
class DRQueueHostTest {

  /** A grid of a name node on a free port of 127.0.0.1, with these grid.properties lines; its host:port. */
  static String newGrid(String... settings) throws Exception {
    // The grid directory is keyed by host and a freshly taken free port, so each call gives a grid
    // of its own.
    int port = freePort("127.0.0.1");
    File grid = FSNamesystem.getGridDir("127.0.0.1", port);
    grid.mkdirs();
    Files.write(new File(grid, "grid.properties").toPath(), List.of(settings));
    return "127.0.0.1:" + port;
  }

  /** The settings of a master name node of grid NN1 at nn, its servers on free ports. */
  static String[][] masterSettings(File home, String nn) throws Exception {
    return new String[][] {{"fs.default.name", nn}, {"dfs.grid.name", "NN1"}, {"dfs.auth.key", "key"},
        {"dfs.info.port", "" + freePort("127.0.0.1")}, {"dfs.els.port", "" + freePort("127.0.0.1")},
        {"dfs.pendingfilelog.port", "" + freePort("127.0.0.1")}, {"dfs.drlog.port", "" + freePort("127.0.0.1")},
        {"dfs.els.bindAddress", "127.0.0.1"}, {"dfs.name.dir", home + "/name"}, {"dfs.master-editlog.dir", home + "/editlog"}};
  }

  static List<String> waitForLines(File f, int count) throws Exception {
    // Polls up to 100 times at 100 ms until the file exists and holds count lines. After that it
    // returns whatever lines there are, so a short list fails the caller's assertion, and a file
    // that never appeared makes the final read throw.
    for (int i = 0; i < 100 && (!f.exists() || Files.readAllLines(f.toPath()).size() < count); i++) {
      Thread.sleep(100);
    }
    return Files.readAllLines(f.toPath());
  }

  @Test
  void theRevertOfAnOverwriteAndAQueuedRemoteSyncFileAreRecordedInTheDRQueueLog() throws Exception {
    File home = Files.createTempDirectory("drq").toFile();
    System.setProperty("server.dir", home + "/");
    String nn = newGrid("dfs.datanodes=127.0.0.2:" + freePort("127.0.0.2"), "dfs.archival.datanodes=",
        "dfs.datanode.capacity=1000000000", "dfs.datanode.info.port=" + freePort("127.0.0.2"),
        "dfs.remote.namenode=127.0.0.1:" + freePort("127.0.0.1"), "dfs.dr.replication=true",
        "dfs.dr.queue.host=127.0.0.1:" + freePort("127.0.0.1"));
    // The client pool reads these settings: grid NN1 at this name node, writable, with the rate
    // limiter off and a 200 ms remote-sync interval.
    Files.writeString(Files.createDirectories(new File(home, "conf").toPath()).resolve("configuration.properties"),
        "DFS_ALL_NAMENODEIPS=NN1=" + nn + "\nDFS_WRITABLE_GRIDIDS=NN1\nDFS_ALL_GRIDIDS=NN1\nDFS_API_RATELIMITER_ENABLE=false\n"
        + "DFS_REMOTE_SYNC_MONITOR_INTERVAL=200\n");
    Configuration conf = new Configuration();
    for (String[] setting : masterSettings(home, nn)) {
      conf.set(setting[0], setting[1]);
    }
    NameNode nameNode = new NameNode(conf);
    try {
      DFSClientPool.initialize();
      DFSClient c = DFSClientPool.getDFSClient("u", "s");
      try (OutputStream out = c.write("docs/b.txt", false, (short) 1, false, true)) {
        out.write("one".getBytes());
      }
      // Block ids come back as grid:number, so split(":")[1] is the number that the log lines
      // carry.
      String old = c.getBlockId();
      try (OutputStream out = c.overwrite(new JSONObject().put("filePath", "docs/b.txt").put("blockId", old)
          .put("backupCurrentFile", true).put("compressionKind", "none"))) {
        out.write("two".getBytes());
      }
      String overWriteId = c.getOverWriteId();
      try (OutputStream out = c.write("docs/b.txt", false, (short) 1, false, true)) {
        out.write("two".getBytes());
      }
      String current = c.getBlockId();
      // Reverting the overwrite returns the block id from before the overwrite.
      assertEquals(old, c.revertOverWrite(new JSONObject().put("filePath", "docs/b.txt").put("oldBlockId", old)
          .put("blockId", current).put("overWriteId", overWriteId)));
      File log = new File(home, "logs/drqueue.log");
      // The revert is the first DR queue record: a WRITE of the relative path with the old block's
      // number.
      assertEquals(List.of("WRITE docs/b.txt blkid:" + old.split(":")[1]), waitForLines(log, 1));
      String blk = "blk_" + current.split(":")[1];
      RemoteSyncMonitor.addFileToQueue(nn, blk, "/u/s/docs/" + blk + "/b.txt");
      // A file queued through the remote-sync monitor becomes the second line, and it names the
      // full path under /u/s.
      assertEquals("WRITE /u/s/docs/" + blk + "/b.txt blkid:" + current.split(":")[1], waitForLines(log, 2).get(1));
      // the line names the block, as RemoteBlockTransfer's input
      assertEquals("/u/s/docs/" + blk, nameNode.namesystem.getBlockInfo(FSNamesystem.parseBlockId(waitForLines(log, 2).get(1))).path);
    } finally {
      nameNode.stop();
    }
  }
}
