package org.apache.hadoop.dfs;

import com.zoho.zdfs.util.Daemon;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Grid stand-in (not the cluster's own code): a master name node's DR transaction log server, the
 * peer of the slave's DRLogClient on dfs.drlog.port. After the client's int 0 it sends each line
 * of the master's drtransaction.log as a UTF string, then the lines written after, going on in
 * the new file when the log rolls.
 */
class DRLogServer implements Runnable {

  static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.DRLogServer");
  private static final long POLL = 200;
  private final ServerSocket server = new ServerSocket();
  private final File log;

  DRLogServer(InetSocketAddress addr, File log) throws IOException {
    server.bind(addr);
    this.log = log;
    new Daemon(this).start();
    LOG.info("DR transaction log server listens on " + addr);
  }

  public void run() {
    while (!server.isClosed()) {
      try {
        Socket s = server.accept();
        new Daemon(() -> serve(s)).start();
      } catch (IOException e) {
        LOG.info("DR transaction log server stops: " + e);
      }
    }
  }

  private void serve(Socket s) {
    try (Socket socket = s; DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()))) {
      in.readInt();
      follow(out);
    } catch (IOException | InterruptedException e) {
      LOG.info("DR transaction log sent to " + s.getRemoteSocketAddress() + " until: " + e);
    }
  }

  private Object fileKey() {
    try {
      return Files.readAttributes(log.toPath(), BasicFileAttributes.class).fileKey();
    } catch (IOException e) {
      return null;
    }
  }

  /** Sends whole lines as they come; once the log has rolled, the old file is read out before the new one. */
  private void follow(DataOutputStream out) throws IOException, InterruptedException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    Object key = fileKey();
    InputStream in = new BufferedInputStream(new FileInputStream(log));
    boolean rolled = false;
    try {
      while (!server.isClosed()) {
        int b = in.read();
        if (b == '\n') {
          out.writeUTF(line.toString(StandardCharsets.UTF_8));
          out.flush();
          line.reset();
        } else if (b >= 0) {
          line.write(b);
        } else if (rolled && log.exists()) {
          in.close();
          key = fileKey();
          in = new BufferedInputStream(new FileInputStream(log));
          rolled = false;
        } else {
          rolled = !Objects.equals(key, fileKey());
          Thread.sleep(POLL);
        }
      }
    } finally {
      in.close();
    }
  }

  void stop() throws IOException {
    server.close();
  }
}
