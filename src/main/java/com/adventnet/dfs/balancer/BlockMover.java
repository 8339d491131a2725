/*
 * Moves one block between datanodes by asking the source datanode, over a new socket, to copy the
 * block to the target. dispatch connects, then calls sendRequest and receiveResponse in that order
 * on the same socket. Any IOException is logged and not rethrown, so the caller learns nothing of
 * the outcome.
 */
package com.adventnet.dfs.balancer;

import com.zoho.zdfs.io.Text;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.logging.Logger;

import org.apache.hadoop.dfs.Block;
import org.apache.hadoop.dfs.DatanodeInfo;

class BlockMover {
    private static final Logger LOG = Logger.getLogger(BlockMover.class.getName());
    /**
     * Used only as the connect timeout in dispatch, in milliseconds (30 seconds); no read timeout
     * is set on the socket.
     */
    final static int READ_TIMEOUT = 30 * 1000;
    /**
     * Buffer size of 4 KiB, used for both the request stream and the response stream.
     */
    final static int BUFFER_SIZE = 4 * 1024;
    private Block block;
    private DatanodeInfo source;
    private DatanodeInfo target;

    BlockMover(Block block, DatanodeInfo source, DatanodeInfo target) {
        this.block = block;
        this.source = source;
        this.target = target;
    }

    public void dispatch() {
        LOG.info("BlockMover::Dispatch(): Block= " + block.getBlockId() + " Source=" + source.getName() + " Target="
                + target.getName());
        Socket sock = new Socket();
        DataOutputStream out = null;
        DataInputStream in = null;
        try {
            sock.connect(BalancerUtil.createSocketAddr(source.getName()), READ_TIMEOUT);
            sock.setKeepAlive(true);
            out = new DataOutputStream(new BufferedOutputStream(sock
                    .getOutputStream(), BUFFER_SIZE));
            // sendRequest flushes the whole request before the reply is read; otherwise the source
            // could wait on bytes still held in the buffer.
            sendRequest(out);

            in = new DataInputStream(new BufferedInputStream(sock
                    .getInputStream(), BUFFER_SIZE));
            receiveResponse(in);
            LOG.info("Block Moved:  " + block.getBlockId() + " from " + source.getName() + " to " + target.getName());
        } catch (IOException e) {
            LOG.warning("Error moving block " + block.getBlockId() + " from " + source.getName() + " to "
                    + target.getName() + " " + e.getMessage());
            LOG.warning(Balancer.getStackTraceString(e));
        } finally {
            // Runs on success and on failure so the socket is always released; in is still null
            // when the failure came before the response stream was opened.
            BalancerUtil.closeStream(out);
            BalancerUtil.closeStream(in);
            BalancerUtil.closeSocket(sock);
        }
    }

    private void sendRequest(DataOutputStream out) throws IOException {
        // Opcode byte that starts the request. It is followed by the serialized block, the source
        // storage ID and the serialized target, in the order the receiving side reads them.
        out.writeByte(120);
        block.write(out);
        Text.writeString(out, source.getStorageID());
        target.write(out);
        out.flush();
    }

    private void receiveResponse(DataInputStream in) throws IOException {
        long status = in.readLong();
        // Any other status value, or a stream that ends before eight bytes, ends in an IOException
        // that dispatch logs.
        if (status != -889528038L) {
            throw new IOException("block move is failed");
        }
    }

}
