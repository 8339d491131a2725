package org.apache.hadoop.dfs;

import com.zoho.zdfs.conf.Configuration;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.apache.hadoop.dfs.DataNodeTest.freePort;
import static org.junit.jupiter.api.Assertions.*;

class FSEditLogServerTest {

  @Test
  void standbyGetsTheCurrentEditLogAfterItsVersionAndThenWhatIsAppended(@TempDir File home) throws Exception {
    File logs = new File(home, "editlog");
    logs.mkdirs();
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(logs, "index")))) {
      out.writeInt(1);
    }
    File log = new File(logs, "repeditlog.1");
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(log))) {
      out.writeInt(-18);
      out.writeBytes("e1");
    }
    Configuration conf = new Configuration();
    int port = freePort("127.0.0.1");
    conf.setInt("dfs.els.port", port);
    conf.set("dfs.els.bindAddress", "127.0.0.1");
    conf.set("dfs.master-editlog.dir", logs.getPath());
    conf.set("dfs.name.dir", new File(home, "name").getPath());
    FSEditLogServer server = FSEditLogServer.run(conf);
    try (Socket s = new Socket("127.0.0.1", port)) {
      DataOutputStream out = new DataOutputStream(s.getOutputStream());
      out.writeInt(0);
      out.writeInt(0);
      out.flush();
      DataInputStream in = new DataInputStream(s.getInputStream());
      assertEquals(127, in.readByte());
      assertEquals(8, in.readInt());
      assertEquals(-18, in.readInt());
      assertEquals(0, in.readInt());
      assertEquals("e1", new String(in.readNBytes(2), StandardCharsets.US_ASCII));
      Files.write(log.toPath(), "e2".getBytes(StandardCharsets.US_ASCII), StandardOpenOption.APPEND);
      assertEquals("e2", new String(in.readNBytes(2), StandardCharsets.US_ASCII));
    } finally {
      server.shutdown();
    }
  }
}
