package org.apache.hadoop.dfs;

import com.adventnet.dfs.dr.HttpRequest;
import com.zoho.zdfs.util.Daemon;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the DR queue host (the DR replicator, a server that commands the DR site's
 * machines), not rebuilt: on the host:port of the grid's dfs.dr.queue.host it reads each DR
 * request (POST, headers req, blkid, filecnt, overwrite, one file a body line) with the tree's
 * HttpRequest, answers 200 and records it as the line "REQ FILE[,FILE..] blkid:ID" in its log,
 * a line RemoteBlockTransfer's dr.input.file takes as the block ID.
 */
class DRQueueHost implements Runnable {

  static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.DRQueueHost");
  private final ServerSocket server = new ServerSocket();
  private final File log;

  DRQueueHost(String hostPort, File log) throws IOException {
    server.bind(DataNode.createSocketAddr(hostPort));
    this.log = log;
    new Daemon(this).start();
    LOG.info("DR queue host listens on " + hostPort + ", requests go to " + log);
  }

  public void run() {
    while (!server.isClosed()) {
      try (Socket s = server.accept()) {
        InputStream in = new BufferedInputStream(s.getInputStream());
        HttpRequest req = new HttpRequest(new ByteArrayInputStream(readHead(in)), s.getInetAddress().getHostAddress());
        String files = new String(in.readNBytes(req.getContentLength()), StandardCharsets.UTF_8).trim();
        String line = req.getHeader("req") + " " + String.join(",", files.split("\r?\n")) + " blkid:" + req.getHeader("blkid");
        Files.write(log.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
            StandardOpenOption.APPEND);
        s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
        LOG.info("DR request " + line);
      } catch (IOException | RuntimeException e) {
        if (!server.isClosed()) {
          LOG.warn("DR request not taken: " + e);
        }
      }
    }
  }

  /** The request line and headers, up to the blank line. */
  private static byte[] readHead(InputStream in) throws IOException {
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    int b, blank = 0;
    while (blank < 2 && (b = in.read()) >= 0) {
      head.write(b);
      blank = b == '\n' ? blank + 1 : b == '\r' ? blank : 0;
    }
    return head.toByteArray();
  }

  void stop() throws IOException {
    server.close();
  }
}
