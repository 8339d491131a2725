/*
 * Receives transaction log lines from a remote server and passes them to
 * NameNode.drTransactionLog. startDRLogReceiver must run first: it reads the server host from
 * fs.default.name, the port from dfs.drlog.port and the log directory, connects with retries, and
 * then starts run on a daemon thread. run empties drtransaction.log, sends an int 0, then reads
 * UTF strings until an error or shutdown. Any failure ends the thread for good, because shouldRun
 * is cleared in finally.
 */
package org.apache.hadoop.dfs;

import com.zoho.zdfs.conf.Configuration;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.zoho.zdfs.util.Daemon;
import com.zoho.zdfs.util.StringUtils;

public class DRLogClient implements Runnable {

    public static final Log LOG = LogFactory.getLog("org.apache.hadoop.fs.DRLogClient");
    Configuration conf = null;
    Socket s = null;
    volatile boolean shouldRun = false;
    String logdirs = null;

    public DRLogClient(Configuration conf) {
        this.conf = conf;
    }

    public void startDRLogReceiver() throws IOException {

        shouldRun = true;
        String fsDefaultName = conf.get("fs.default.name", "127.0.0.1:54310");
        logdirs = conf.get("dfs.log.dir", "/home/appuser/dfs/logs");
        // Takes the text before the first ':'. A value without a colon gives indexOf -1, and
        // substring then throws StringIndexOutOfBoundsException.
        String masterNameNode = fsDefaultName.substring(0, fsDefaultName.indexOf(":"));
        int port = conf.getInt("dfs.drlog.port", 50515);
        // Up to 3 connection attempts, each with a 30-second connect timeout.
        s = connectWithMaster(masterNameNode, port, 3);
        new Daemon(this).start();
    }

    Socket connectWithMaster(String host, int port, int retries) throws IOException {

        Socket s = null;
        InetSocketAddress inetAddr = new InetSocketAddress(InetAddress.getByName(host), port);
        while (s == null) {
            try {
                s = new Socket();
                s.connect(inetAddr, 30 * 1000);
            } catch (IOException e) {
                // retries is decremented before the test, so 3 gives exactly three attempts. The
                // last failure is logged and rethrown to startDRLogReceiver, which then does not
                // start the thread.
                if (--retries == 0) {
                    LOG.warn("Unable to connect with server = " + inetAddr + " Error = " + e);
                    throw e;
                }
                LOG.info("Unable to connect with master namenode. Retrying.....");
                s.close();
                s = null;
            }
        }
        return s;
    }

    @Override
    public void run() {
        DataInputStream in = null;
        DataOutputStream sOut = null;
        FileOutputStream fout = null;

        // Opening a PrintWriter on an existing file truncates it to zero length. Closing it at
        // once leaves an empty file before new lines arrive.
        File logFile = new File(logdirs, "drtransaction.log");
        if (logFile.exists()) {
            PrintWriter pw = null;
            try {
                pw = new PrintWriter(logFile);
            } catch (FileNotFoundException e) {
                LOG.info("DR transaction log file not available, so no need clear contents");
            }
            if (pw != null) {
                pw.close();
            }
        }
        String line = null;
        while (shouldRun) {
            try {
                in = new DataInputStream(s.getInputStream());
                sOut = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                // A single int 0 is sent and flushed before any line is read.
                sOut.writeInt(0);
                sOut.flush();
                while (shouldRun) {
                    line = in.readUTF();
                    // Drops everything up to and including the second space. For "a b rest", the
                    // spaces are at 1 and 3, so substring(4) gives "rest". With fewer than two
                    // spaces, indexOf yields -1, then 0, and the whole line is kept.
                    line = line.substring(line.indexOf(" ", line.indexOf(" ") + 1) + 1);
                    NameNode.drTransactionLog.debug(line);
                }
            } catch (Exception e) {
                // Any exception, including EOFException when the server closes the stream, ends
                // the loop. Even without one, finally clears shouldRun, so the outer loop never
                // runs a second time.
                shouldRun = false;
                LOG.warn("Unable to receive DRTransaction log from master namenode. Error : " + StringUtils.stringifyException(e));
            } finally {
                shouldRun = false;
                try {
                    if (fout != null) {
                        fout.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                    if (sOut != null) {
                        sOut.close();
                    }
                } catch (IOException ie) {
                    LOG.warn(ie);
                }
            }
        }
    }

    /**
     * Only clears the flag. A thread blocked in readUTF keeps waiting until the next line arrives
     * or the socket fails.
     */
    public void shutdown() {
        shouldRun = false;
    }
}
