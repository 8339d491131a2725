/*
 * Starts real name nodes on loopback ports in a fresh temp home. newGrid writes a grid.properties
 * naming three data nodes and returns the name node settings, writeFile puts one file in through
 * DistributedFileSystem, and startNameNode adds the configuration.properties before constructing
 * the node. The first test drives a separate DFS client process, the data node and name node web
 * pages and a forced re-replication. The second deletes a replica on disk and waits for it to be
 * copied back. newGrid must run first because it sets the server.dir property the other helpers
 * read, and each test stops its name node in finally.
 */
package org.apache.hadoop.dfs;

import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.fs.Path;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.apache.hadoop.dfs.DataNodeTest.freePort;
import static org.junit.jupiter.api.Assertions.*;

public class NameNodeTest {

  static int get(String url) throws Exception {
    // Returns only the HTTP status code, opening the connection after SecuritySign has signed it.
    return ((HttpURLConnection) SecuritySign.signURLConnection(new URL(url).openConnection())).getResponseCode();
  }

  /**
   * A name node's settings for a new grid on a free port in a new home (server.dir): three data
   * nodes, then the grid settings given.
   */
  public static Configuration newGrid(String settings) throws Exception {
    File home = Files.createTempDirectory("nn").toFile();
    // server.dir is a JVM-wide system property, so startNameNode and every later helper work under
    // this home until the next newGrid call.
    System.setProperty("server.dir", home + "/");
    int port = freePort("127.0.0.1");
    File grid = FSNamesystem.getGridDir("127.0.0.1", port);
    grid.mkdirs();
    // The three data nodes share one port number on separate loopback addresses, and their info
    // port is drawn separately on the same address.
    int dnPort = freePort("127.0.0.2");
    Files.writeString(new File(grid, "grid.properties").toPath(), "dfs.datanodes=127.0.0.2:" + dnPort + ",127.0.0.3:"
        + dnPort + ",127.0.0.4:" + dnPort + "\ndfs.archival.datanodes=\ndfs.datanode.info.port=" + freePort("127.0.0.2") + "\n" + settings);
    Configuration conf = new Configuration();
    conf.set("fs.default.name", "127.0.0.1:" + port);
    conf.set("dfs.grid.name", "NN1");
    conf.set("dfs.auth.key", "key");
    conf.setInt("dfs.info.port", freePort("127.0.0.1"));
    conf.setInt("dfs.els.port", freePort("127.0.0.1"));
    conf.setInt("dfs.pendingfilelog.port", freePort("127.0.0.1"));
    conf.set("dfs.els.bindAddress", "127.0.0.1");
    conf.set("dfs.name.dir", home + "/name");
    conf.set("dfs.master-editlog.dir", home + "/editlog");
    return conf;
  }

  /** Writes /u/s/f.txt holding text into the grid of conf's fs.default.name; answers its block id. */
  static long writeFile(Configuration conf, String text) throws Exception {
    String addr = conf.get("fs.default.name");
    DistributedFileSystem dfs = new DistributedFileSystem();
    dfs.initialize(new URI("http://" + addr), conf);
    try (OutputStream out = dfs.create(new Path("/u/s/f.txt"), false, 4096)) {
      out.write(text.getBytes());
    }
    // The id is that of the grid's latest block under /u/s, which is the one just written as long
    // as nothing else writes there meanwhile.
    return FSNamesystem.getGrid("127.0.0.1", DataNode.createSocketAddr(addr).getPort()).getLatestBlock("/u/s").id;
  }

  /** Starts the name node of conf, with a configuration.properties in its home for grid NN1 and service svc. */
  public static NameNode startNameNode(Configuration conf) throws Exception {
    File home = new File(System.getProperty("server.dir"));
    new File(home, "conf").mkdirs();
    Files.writeString(new File(home, "conf/configuration.properties").toPath(), "DFS_ALL_NAMENODEIPS=NN1="
        + conf.get("fs.default.name") + "\nDFS_WRITABLE_GRIDIDS=NN1\nDFS_ALL_GRIDIDS=NN1\nDFS_API_RATELIMITER_ENABLE=false\nDFS_APPNAME=svc\n");
    return new NameNode(conf);
  }

  @Test
  void nameNodeStartsAGridThatDfsclientWritesToAndServesItsPages() throws Exception {
    Configuration conf = newGrid("dfs.datanode.capacity=1000000000\n");
    File home = new File(System.getProperty("server.dir"));
    String addr = conf.get("fs.default.name");
    conf.setInt("dn.min.usage.percentage", -1);
    NameNode nameNode = startNameNode(conf);
    try {
      File src = new File(home, "src.txt");
      Files.writeString(src.toPath(), "hello grid");
      // The client runs in its own JVM with this class path and home. Its merged output is read to
      // the end before waitFor, so a full pipe cannot block the child.
      Process dfsclient = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
          System.getProperty("java.class.path"), "-Dserver.dir=" + home, "com.adventnet.dfs.tools.DFS", "write", "u", "s",
          src.getPath(), "false", "false").redirectErrorStream(true).start();
      String out = new String(dfsclient.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      dfsclient.waitFor();
      // The output is passed as the failure message, so a failed write shows what the client
      // printed.
      assertTrue(out.contains("block id : NN1:"), out);
      FSDirectory.INode n = (FSDirectory.INode) nameNode.namesystem.getListing("/u/s", true).stream()
          .filter(e -> e instanceof FSDirectory.INode).findFirst().get();
      // The first data node holding the block is then asked for the block's file count through its
      // info port.
      DatanodeInfo dn = nameNode.namesystem.getLocatedBlock("blk_" + n.id).getLocations()[0];
      try (InputStream in = new URL("http://" + dn.getHost() + ":" + dn.getInfoPort() + "/dnadmin?block.filecount=blk_" + n.id).openStream()) {
        assertEquals("1", new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
      String nn = "http://127.0.0.1:" + conf.get("dfs.info.port");
      File image = new File(home, "image.txt");
      // The page is given action twice, the second naming the output file. The saved image must
      // list the block's path followed by a tab-separated 3.
      assertEquals(200, get(nn + "/fsimage?action=saveFSImage&action=" + image + "&basedir=/u"));
      assertTrue(Files.readString(image.toPath()).contains(n.path + "\t3\t"));
      assertEquals(200, get(nn + "/admin?dn.max.usage.percentage=70"));
      assertEquals(70, nameNode.pendingBlockTransfer.getDNMaxUsage());
      // An unknown setting is answered with 410, while the known one above returned 200 and
      // changed the live value.
      assertEquals(410, get(nn + "/admin?no.such.setting=1"));
      assertEquals(1L, NameNode.getFullNamenodeStats().get("blocks"));
      // a client's high-priority request reaches the name node's re-replication job
      nameNode.namesystem.setReplica(n.id, nameNode.namesystem.getNormalNodes().get(2), false);
      DistributedFileSystem dfs = new DistributedFileSystem();
      dfs.initialize(new URI("http://" + addr), conf);
      dfs.setHighPriorityForReplication("blk_" + n.id);
      // Polls up to 100 times at 100 ms, about ten seconds, until the block has three locations
      // again. The assertion after the loop catches a timeout.
      for (int i = 0; i < 100 && nameNode.namesystem.getBlockInfo(n.id).locations.size() < 3; i++) {
        Thread.sleep(100);
      }
      assertEquals(3, nameNode.namesystem.getBlockInfo(n.id).locations.size());
    } finally {
      nameNode.stop();
    }
  }

  @Test
  void aReplicaRemovedFromADataNodeIsReportedAndCopiedBackByTheRunningNameNode() throws Exception {
    // no dfs.datanode.capacity: the nodes report the volume's size and free space, so they are targets
    Configuration conf = newGrid("dfs.replication.delay=0\ndfs.pending.repl.startup.delay=3000\n");
    // A 100 ms block report interval lets the nodes report the removed replica soon after it goes.
    conf.setLong("dfs.datanode.blockreport.interval", 100);
    long id = writeFile(conf, "again");
    // The file is written before this name node is constructed, so the replica's loss must be
    // found while the node is running.
    NameNode nameNode = new NameNode(conf);
    try {
      String lost = nameNode.namesystem.getNormalNodes().get(1);
      File replica = nameNode.namesystem.getReplicaDir(lost, id);
      FSNamesystem.deleteTree(replica);
      File f = new File(replica, "f.txt");
      // Waits up to 200 times 100 ms for f.txt to reappear in the deleted replica directory. The
      // read that follows fails if it never does.
      for (int i = 0; i < 200 && !f.exists(); i++) {
        Thread.sleep(100);
      }
      assertEquals("again", Files.readString(f.toPath()));
      assertTrue(nameNode.namesystem.getBlockInfo(id).locations.contains(lost));
    } finally {
      nameNode.stop();
    }
  }
}
