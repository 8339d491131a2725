/*
 * Starts a master name node as a child JVM and points a slave-side DRLogClient at the master's DR
 * log port. It then writes two files through the master and checks that only the DR-flagged write
 * reaches the slave's drtransaction.log. The child finds its settings because conf/ under the
 * temporary home comes first on its class path.
 */
package org.apache.hadoop.dfs;

import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.fs.Path;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.apache.hadoop.dfs.DRQueueHostTest.masterSettings;
import static org.apache.hadoop.dfs.DRQueueHostTest.newGrid;
import static org.apache.hadoop.dfs.DataNodeTest.freePort;
import static org.junit.jupiter.api.Assertions.*;

/** A master name node (its own process, as its DR log and the slave's share a logger) feeds a slave's DRLogClient. */
class DRLogServerTest {

  @Test
  void aSlavesDRLogClientReceivesTheMastersDRTransactionLogOfWritesWithTheDRFlag() throws Exception {
    File home = Files.createTempDirectory("drlog").toFile();
    System.setProperty("server.dir", home + "/");
    String nn = newGrid("dfs.datanodes=127.0.0.2:" + freePort("127.0.0.2"), "dfs.archival.datanodes=",
        "dfs.datanode.capacity=1000000000", "dfs.datanode.info.port=" + freePort("127.0.0.2"));
    StringBuilder site = new StringBuilder("<configuration>");
    int drLogPort = 0;
    for (String[] s : masterSettings(home, nn)) {
      site.append("<property><name>").append(s[0]).append("</name><value>").append(s[1]).append("</value></property>");
      // Keeps the DR log port so that the slave client below connects to the same port.
      drLogPort = s[0].equals("dfs.drlog.port") ? Integer.parseInt(s[1]) : drLogPort;
    }
    Files.writeString(Files.createDirectories(new File(home, "conf").toPath()).resolve("hadoop-site.xml"), site + "</configuration>");
    Process master = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dserver.dir=" + home + "/", "-cp",
        home + "/conf:" + System.getProperty("java.class.path"), "org.apache.hadoop.dfs.NameNode")
        .redirectOutput(new File(home, "master.out")).redirectErrorStream(true).start();
    try {
      // Waits up to 300 times 100 ms, about thirty seconds, for the child to accept on the DR log
      // port before the receiver starts.
      for (int i = 0; i < 300 && !accepts(drLogPort); i++) {
        Thread.sleep(100);
      }
      File slaveLogs = new File(home, "slave/logs");
      // Sends this JVM's DR_LOG to the slave's file, which is where the received records are
      // expected to appear.
      NameNode.logToFile(NameNode.DR_LOG, new File(slaveLogs, "drtransaction.log"));
      Configuration conf = new Configuration();
      conf.set("fs.default.name", "127.0.0.1:" + freePort("127.0.0.1"));
      conf.setInt("dfs.drlog.port", drLogPort);
      conf.set("dfs.log.dir", slaveLogs.getPath());
      new DRLogClient(conf).startDRLogReceiver();
      DistributedFileSystem dfs = new DistributedFileSystem();
      dfs.initialize(new URI("http://" + nn), conf);
      for (String f : new String[] {"no-dr.txt", "dr.txt"}) {
        // The last argument is the DR flag, and it is set only for dr.txt.
        try (OutputStream out = dfs.create(new Path("/u/s/" + f), false, 4096, false, f.equals("dr.txt"))) {
          out.write(1);
        }
      }
      // getBlockId(null) gives the block of the last create, the one that holds dr.txt.
      String blk = "blk_" + dfs.getBlockId(null);
      File received = new File(slaveLogs, "drtransaction.log");
      for (int i = 0; i < 100 && Files.readString(received.toPath()).isEmpty(); i++) {
        Thread.sleep(100);
      }
      List<String> lines = Files.readAllLines(received.toPath());
      // Exactly one line is expected, because the no-dr.txt write must not appear.
      assertEquals(1, lines.size(), lines.toString());
      assertTrue(lines.get(0).endsWith(" " + blk + " /u/s/" + blk + "/dr.txt"), lines.get(0));
    } finally {
      // destroy runs in finally, so a failed assertion still ends the child process.
      master.destroy();
    }
  }

  /**
   * Returns true once a connection to the loopback port succeeds; any failure, such as a refused
   * connection, gives false.
   */
  static boolean accepts(int port) {
    try (Socket s = new Socket("127.0.0.1", port)) {
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
