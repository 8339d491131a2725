/*
 * Asks one datanode to copy a block to a remote grid and reports whether it did. doDRBlockTransfer
 * first connects to a datanode, either the fixed sourceDN or random entries of locations. It then
 * writes a copy request and blocks on a single string reply. Each outcome is also written to the
 * DRTransaction log, as the bare block id on success or prefixed with "FAILURE:" otherwise.
 */
package com.adventnet.dfs.dr;

import com.adventnet.dfs.DFSException;
import com.adventnet.dfs.search.DFSSearchUtil;
import com.adventnet.dfs.util.SocketConnectionUtil;
import com.zoho.zdfs.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.FSConstants;

public class DRBlockTransfer implements FSConstants {

    public static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.RemoteBlockTransfer");
    public static final Log DRLOG = LogFactory.getLog("org.apache.hadoop.dfs.DRTransaction");

    String[] locations = null;
    String blockId = null;
    String filePath = null;
    String sourceDN = null;
    String remoteGridIp = null;
    /**
     * Replica count sent to the remote side; it is 3 unless the constructor passes another value.
     */
    short drReplCount = 3;
    private SecureRandom ran = new SecureRandom();

    public DRBlockTransfer(String[] locations, String blockId, String filePath, String sourceDN, String remoteGridIp, short drReplCount) {
        this.locations = locations;
        this.blockId = blockId;
        this.filePath = filePath;
        this.sourceDN = sourceDN;
        this.remoteGridIp = remoteGridIp;
        this.drReplCount = drReplCount;
    }

    public boolean doDRBlockTransfer() throws Exception {

        LOG.info("DRBlockTransfer for :: " + blockId + " file path " + filePath + " DNs " + Arrays.asList(locations) + "sourceDN " + sourceDN + ", remoteGridIp:" + remoteGridIp + ", DRReplCount:" + drReplCount);
        Socket socket = null;
        // Allows one attempt per location, or a single attempt when locations is null; when
        // sourceDN is set, all those attempts go to the same datanode.
        int retries = 1, index;
        if (locations != null) {
            retries = locations.length;
        }
        String dnName = null;
        if (sourceDN != null) dnName = sourceDN;


        // without a fixed source datanode, try random locations until one connects
        do {
            try {
                if (sourceDN == null) {
                    // Picks with replacement. With locations {a, b} and two attempts, the same
                    // datanode may be tried twice while the other is never tried.
                    index = ran.nextInt(locations.length);
                    dnName = locations[index];
                }
                InetSocketAddress target = SocketConnectionUtil.createSocketAddr(dnName);
                socket = new Socket();
                // Connecting times out after 30 seconds. The read timeout set next is 300 * 60 *
                // 1000 = 18,000,000 ms, or five hours, so the wait for the copy result can be
                // long.
                socket.connect(target, 30000);
                socket.setSoTimeout(300 * 60 * 1000);
                LOG.info("Socket connected successfully :: " + socket.getRemoteSocketAddress().toString());
                break;
            } catch (Exception e) {
                // Drops a socket that failed to connect, so after the loop a null socket means no
                // attempt connected.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                    socket = null;
                }
                retries--;
            }
        } while (retries > 0);

        if (socket == null) {
            LOG.warn("Not able to connect to any datanode for " + blockId);
            DRLOG.info("FAILURE:" + blockId);
            throw new DFSException("Not able to connect to any dn for " + blockId);
        }

        DataOutputStream out = null;
        DataInputStream in = null;

        try {

            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            // Request layout: the opcode, then block id, file path and remote grid IP as
            // modified-UTF strings, then the replica count as a short.
            out.write(OP_COPY_TO_DR);
            out.writeUTF(blockId);
            out.writeUTF(filePath);
            out.writeUTF(remoteGridIp);
            out.writeShort(drReplCount);

            out.flush();
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            String blkId;
            LOG.info("GOING TO WAIT FOR RESULT " + blockId);
            blkId = in.readUTF();
            LOG.info("result :: " + blkId);
            // An empty reply signals failure. Any non-empty reply counts as success without being
            // compared to blockId.
            if (blkId.equals("")) {
                DRLOG.info("FAILURE:" + blockId);
                return false;
            }
            DRLOG.info(blockId);
            return true;
        } catch (Exception e) {
            LOG.warn("Error while executing remote block transfer :: " + StringUtils.stringifyException(e));
            DRLOG.info("FAILURE:" + blockId);
            throw new DFSException("Error while doing dr block transfer for :: " + blockId, e);
        } finally {
            DFSSearchUtil.closeOutputStream(out);
            DFSSearchUtil.closeInputStream(in);
            if (socket != null) {
                socket.close();
                socket = null;
            }
        }

    }
}
