package org.apache.hadoop.dfs;

import com.adventnet.dfs.util.DFSLogger;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.zoho.zdfs.util.StringUtils;

/**
 * Connects to the master namenode, sends a signature, and then records each line it receives in
 * the pending-file replication log until an error or shutdown.
 */
public class LogClient implements Runnable {

    private static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.LogClient");

    Socket s = null;
    volatile boolean shouldRun = false;
    String logName = null;
    private int logServerPort;
    private String nameNodeStr;
    private String gridName;
    private String authKey;

    public LogClient(String logName, int logServerPort, String nameNodeStr, String gridName, String authKey) {
        this.logName = logName;
        this.nameNodeStr = nameNodeStr;
        this.logServerPort = logServerPort;
        this.gridName = gridName;
        this.authKey = authKey;
    }

    public void startLogReceiver() throws IOException {
        if (nameNodeStr == null || gridName == null || authKey == null) {
            LOG.info("Exception when starting logclient : namenodeIp: " + nameNodeStr
                    + ", grid: " + gridName + ", authKey is null = " + (authKey == null));
            throw new IOException("Exception when starting logclient : namenodeIp: " + nameNodeStr
                    + ", grid: " + gridName + ", authKey is null = " + (authKey == null));
        }
        shouldRun = true;
        // The host is the text before the first colon of nameNodeStr, and the port comes from
        // logServerPort. A string without a colon makes substring throw.
        String masterNameNode = nameNodeStr.substring(0, nameNodeStr.indexOf(":"));
        int port = logServerPort;
        s = connectWithMaster(masterNameNode, port, 3);
        new Thread(this).start();
    }

    /**
     * retries is the total number of attempts, each with a 30 s connect timeout. With 3, two
     * failures are logged and retried and the third is rethrown.
     */
    Socket connectWithMaster(String host, int port, int retries) throws IOException {
        LOG.info("Starting PendingFileTransaction Log Client...");
        Socket s = null;
        InetSocketAddress inetAddr = new InetSocketAddress(InetAddress.getByName(host), port);

        while (s == null) {
            try {
                s = new Socket();
                s.connect(inetAddr, 30000);
                LOG.info("socket connected with master receiving PendingFileTransaction log");
            } catch (IOException e) {

                if (--retries == 0) {
                    LOG.info("Unable to connect with server = " + inetAddr + " Error = " + e);
                    throw e;
                }
                LOG.info("Unable to connect with master namenode. Retrying...");
                // Each attempt uses a new Socket, and the failed one is closed first.
                s.close();
                s = null;
            }
        }

        return s;
    }

    public void run() {

        DataInputStream in = null;
        FileOutputStream fout = null;

        while (shouldRun) {
            DataOutputStream sOut = null;
            try {
                in = new DataInputStream(s.getInputStream());
                sOut = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                //Sending the security sign to master
                String sign = getSecuritySign();
                sOut.writeUTF(sign);
                sOut.flush();


                while (shouldRun) {
                    // read a line.
                    String line = in.readUTF();

                    try {
                        // Only the text after the first space is logged. A line with no space
                        // makes params[1] throw, which is logged, and the loop continues with the
                        // next line.
                        String[] params = line.split(" ", 2);
                        NameNode.PENDINGFILEREPLICATIONLOG.debug(DFSLogger.getMessage(new Object[]{params[1]}));
                    } catch (Exception e) {
                        LOG.info("Exception while adding pending file entry for line: " + line
                                + " " + StringUtils.stringifyException(e));
                    }
                }
            } catch (Exception e) {
                // Any failure, including end of stream when the master closes, ends the session.
                // The finally block also clears shouldRun, so the outer loop does not reconnect.
                shouldRun = false;
                LOG.info("Unable to receive log from master namenode. Error : " + StringUtils.stringifyException(e));
            } finally {

                //cleaning up all the variables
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
                    LOG.info(ie.getMessage());
                }
            }
        }
    }

    public void shutdown() {
        // The reader thread sees this only after its current readUTF returns or fails. shouldRun
        // is volatile so that the change is visible to that thread.
        shouldRun = false;
    }

    /**
     * Built from gridName and authKey, which startLogReceiver checks for null before connecting.
     */
    String getSecuritySign() throws Exception {
        Signature sign = new Signature(gridName);
        return sign.calculateHmac("<HMAC_SECRET_PLACEHOLDER>", authKey);
    }

}
