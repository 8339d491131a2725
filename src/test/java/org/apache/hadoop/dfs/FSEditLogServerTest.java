/*
 * Starts an edit log server over a temporary home and plays standby on plain sockets. Each socket
 * sends a key and a start index and position of 0. With the right key the server echoes the key,
 * then sends a control message: byte 127, length 8, version -18 and an index. After that it
 * streams the current edit log's bytes from just past its 4-byte version header, and it keeps
 * sending bytes appended later. When the index file names a new log, each connected standby gets a
 * new control message and then that log's bytes. A wrong key gets the connection closed with
 * nothing sent.
 */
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
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.apache.hadoop.dfs.DataNodeTest.freePort;
import static org.junit.jupiter.api.Assertions.*;

class FSEditLogServerTest {

  /** Writes LOGS/repeditlog.INDEX (version -18, then TEXT) and makes the index name it. */
  static File editLog(File logs, int index, String text) throws Exception {
    File log = new File(logs, "repeditlog." + index);
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(log))) {
      // The 4-byte version header is never streamed; standbys get only the bytes after it.
      out.writeInt(-18);
      out.writeBytes(text);
    }
    // The index file is rewritten after the log file exists, so the server never sees an index
    // that names a missing log.
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(logs, "index")))) {
      out.writeInt(index);
    }
    return log;
  }

  /** An edit log server on 127.0.0.1:PORT over HOME/editlog, with the grid's key "key". */
  static FSEditLogServer start(File home, int port) throws Exception {
    Configuration conf = new Configuration();
    conf.setInt("dfs.els.port", port);
    conf.set("dfs.els.bindAddress", "127.0.0.1");
    conf.set("dfs.master-editlog.dir", new File(home, "editlog").getPath());
    conf.set("dfs.name.dir", new File(home, "name").getPath());
    conf.set("dfs.auth.key", "key");
    return FSEditLogServer.run(conf);
  }

  /** Asks with KEY as a standby with nothing yet (index 0, position 0); returns the stream after the key. */
  static DataInputStream ask(Socket s, String key) throws Exception {
    // A reply that never arrives fails the read after five seconds instead of hanging the test.
    s.setSoTimeout(5000);
    DataOutputStream out = new DataOutputStream(s.getOutputStream());
    out.writeUTF(key);
    out.writeInt(0);
    out.writeInt(0);
    out.flush();
    return new DataInputStream(s.getInputStream());
  }

  /** Asks with the grid's key; returns the stream after the key's echo and the control message. */
  static DataInputStream standby(Socket s) throws Exception {
    DataInputStream in = ask(s, "key");
    assertEquals("key", in.readUTF());
    // The first control message carries index 0, the index the standby asked for, though the
    // current log is 1.
    assertControlMessage(in, 0);
    return in;
  }

  static void assertControlMessage(DataInputStream in, int index) throws Exception {
    assertEquals(127, in.readByte());
    // The length 8 covers the two ints that follow: the version and the index.
    assertEquals(8, in.readInt());
    assertEquals(-18, in.readInt());
    assertEquals(index, in.readInt());
  }

  @Test
  void standbyGetsTheCurrentEditLogAfterItsVersionAndThenWhatIsAppended(@TempDir File home) throws Exception {
    File logs = new File(home, "editlog");
    logs.mkdirs();
    File log = editLog(logs, 1, "e1");
    int port = freePort("127.0.0.1");
    FSEditLogServer server = start(home, port);
    try (Socket s = new Socket("127.0.0.1", port)) {
      DataInputStream in = standby(s);
      assertEquals("e1", new String(in.readNBytes(2), StandardCharsets.US_ASCII));
      // Bytes appended to the open log after streaming has begun still reach the connected
      // standby.
      Files.write(log.toPath(), "e2".getBytes(StandardCharsets.US_ASCII), StandardOpenOption.APPEND);
      assertEquals("e2", new String(in.readNBytes(2), StandardCharsets.US_ASCII));
    } finally {
      server.shutdown();
    }
  }

  @Test
  void aPeerWithoutTheGridsKeyGetsNothing(@TempDir File home) throws Exception {
    File logs = new File(home, "editlog");
    logs.mkdirs();
    editLog(logs, 1, "e1");
    int port = freePort("127.0.0.1");
    FSEditLogServer server = start(home, port);
    try (Socket s = new Socket("127.0.0.1", port)) {
      // A read of -1 means the server closed the socket without sending even the key's echo.
      assertEquals(-1, ask(s, "other").read());
    } finally {
      server.shutdown();
    }
  }

  @Test
  void everyStandbyMovesOnToTheEditLogTheIndexNamesNext(@TempDir File home) throws Exception {
    File logs = new File(home, "editlog");
    logs.mkdirs();
    editLog(logs, 1, "e1");
    int port = freePort("127.0.0.1");
    FSEditLogServer server = start(home, port);
    try (Socket a = new Socket("127.0.0.1", port); Socket b = new Socket("127.0.0.1", port)) {
      List<DataInputStream> standbys = List.of(standby(a), standby(b));
      for (DataInputStream in : standbys) {
        assertEquals("e1", new String(in.readNBytes(2), StandardCharsets.US_ASCII));
      }
      // Switching the index to 2 while both sockets are open makes the server move each of them on
      // to log 2.
      editLog(logs, 2, "e3");
      for (DataInputStream in : standbys) {
        assertControlMessage(in, 2);
        assertEquals("e3", new String(in.readNBytes(2), StandardCharsets.US_ASCII));
      }
    } finally {
      server.shutdown();
    }
  }
}
