package org.apache.hadoop.dfs;

import com.zoho.zdfs.conf.Configuration;

import java.io.File;
import java.io.InputStream;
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
    return ((HttpURLConnection) SecuritySign.signURLConnection(new URL(url).openConnection())).getResponseCode();
  }

  /**
   * Starts the name node of grid NN1 at 127.0.0.1:port in home (server.dir), with three data nodes on port dnPort, the
   * grid settings more added, its web server on infoPort, and a configuration.properties for it and service svc.
   */
  public static NameNode startNameNode(File home, int port, int dnPort, int infoPort, String more) throws Exception {
    System.setProperty("server.dir", home + "/");
    File grid = FSNamesystem.getGridDir("127.0.0.1", port);
    grid.mkdirs();
    Files.writeString(new File(grid, "grid.properties").toPath(), "dfs.datanodes=127.0.0.2:" + dnPort + ",127.0.0.3:"
        + dnPort + ",127.0.0.4:" + dnPort + "\ndfs.archival.datanodes=\ndfs.datanode.capacity=1000000000\ndfs.datanode.info.port="
        + freePort("127.0.0.2") + "\n" + more);
    new File(home, "conf").mkdirs();
    Files.writeString(new File(home, "conf/configuration.properties").toPath(), "DFS_ALL_NAMENODEIPS=NN1=127.0.0.1:" + port
        + "\nDFS_WRITABLE_GRIDIDS=NN1\nDFS_ALL_GRIDIDS=NN1\nDFS_API_RATELIMITER_ENABLE=false\nDFS_APPNAME=svc\n");
    Configuration conf = new Configuration();
    conf.set("fs.default.name", "127.0.0.1:" + port);
    conf.set("dfs.grid.name", "NN1");
    conf.set("dfs.auth.key", "key");
    conf.setInt("dfs.info.port", infoPort);
    conf.setInt("dfs.els.port", freePort("127.0.0.1"));
    conf.setInt("dfs.pendingfilelog.port", freePort("127.0.0.1"));
    conf.set("dfs.els.bindAddress", "127.0.0.1");
    conf.set("dfs.name.dir", home + "/name");
    conf.set("dfs.master-editlog.dir", home + "/editlog");
    conf.setInt("dn.min.usage.percentage", -1);
    return new NameNode(conf);
  }

  @Test
  void nameNodeStartsAGridThatDfsclientWritesToAndServesItsPages() throws Exception {
    File home = Files.createTempDirectory("nn").toFile();
    int port = freePort("127.0.0.1");
    int dnPort = freePort("127.0.0.2");
    int infoPort = freePort("127.0.0.1");
    NameNode nameNode = startNameNode(home, port, dnPort, infoPort, "");
    try {
      File src = new File(home, "src.txt");
      Files.writeString(src.toPath(), "hello grid");
      Process dfsclient = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
          System.getProperty("java.class.path"), "-Dserver.dir=" + home, "com.adventnet.dfs.tools.DFS", "write", "u", "s",
          src.getPath(), "false", "false").redirectErrorStream(true).start();
      String out = new String(dfsclient.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      dfsclient.waitFor();
      assertTrue(out.contains("block id : NN1:"), out);
      FSDirectory.INode n = (FSDirectory.INode) nameNode.namesystem.getListing("/u/s", true).stream()
          .filter(e -> e instanceof FSDirectory.INode).findFirst().get();
      DatanodeInfo dn = nameNode.namesystem.getLocatedBlock("blk_" + n.id).getLocations()[0];
      try (InputStream in = new URL("http://" + dn.getHost() + ":" + dn.getInfoPort() + "/dnadmin?block.filecount=blk_" + n.id).openStream()) {
        assertEquals("1", new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
      String nn = "http://127.0.0.1:" + infoPort;
      File image = new File(home, "image.txt");
      assertEquals(200, get(nn + "/fsimage?action=saveFSImage&action=" + image + "&basedir=/u"));
      assertTrue(Files.readString(image.toPath()).contains(n.path + "\t3\t"));
      assertEquals(200, get(nn + "/admin?dn.max.usage.percentage=70"));
      assertEquals(70, nameNode.pendingBlockTransfer.getDNMaxUsage());
      assertEquals(410, get(nn + "/admin?no.such.setting=1"));
      assertEquals(1L, NameNode.getFullNamenodeStats().get("blocks"));
      // a client's high-priority request reaches the name node's re-replication job
      nameNode.namesystem.setReplica(n.id, "127.0.0.4:" + dnPort, false);
      DistributedFileSystem dfs = new DistributedFileSystem();
      dfs.initialize(new URI("http://127.0.0.1:" + port), nameNode.conf);
      dfs.setHighPriorityForReplication("blk_" + n.id);
      for (int i = 0; i < 100 && nameNode.namesystem.getBlockInfo(n.id).locations.size() < 3; i++) {
        Thread.sleep(100);
      }
      assertEquals(3, nameNode.namesystem.getBlockInfo(n.id).locations.size());
    } finally {
      nameNode.stop();
    }
  }
}
