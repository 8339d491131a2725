/*
 * Moves one block off over-full DataNodes as a Callable for a ReBalancer. For each location whose
 * disk use reaches the rebalancer's limit, call does the following. It gets a target from the
 * rebalancer, reserves the source disk in SrcDNUsage, and sends the source a move request naming
 * the block, source storage and target. The finally block gives back the target count and the disk
 * reservation on every path, including the early returns. A "Failed:" string with a reason comes
 * from the first source that has no free target or disk.
 */
package com.adventnet.dfs;

import com.adventnet.dfs.util.SocketConnectionUtil;
import com.zoho.zdfs.io.Text;
import com.zoho.zdfs.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.Block;
import org.apache.hadoop.dfs.DatanodeInfo;
import org.apache.hadoop.dfs.FSConstants;
import org.apache.hadoop.dfs.LocatedBlock;
import org.apache.hadoop.dfs.SrcDNUsage;

/**
 * This class is used for actually moving blocks between DataNodes
 */

public class BlockMover implements Callable, FSConstants {
    private static final Log LOG = LogFactory.getLog(BlockMover.class.getName());

    /**
     * The time out value for reading from a connected socket
     */
    static final int READ_TIMEOUT = 30 * 1000;
    private LocatedBlock lb;
    private Block block;
    private DatanodeInfo sourceDNs[];

    private ReBalancer rebalancer;
    /**
     * When false, a block with no free target is not handed back to the rebalancer's queue.
     */
    private boolean addInQueue = true;

    public BlockMover(LocatedBlock lb, ReBalancer rebalancer) {
        this.lb = lb;
        this.block = lb.getBlock();
        this.sourceDNs = lb.getLocations();
        this.rebalancer = rebalancer;
    }

    public BlockMover(LocatedBlock lb, ReBalancer rebalancer, boolean addInQueue) {
        this.lb = lb;
        this.block = lb.getBlock();
        this.sourceDNs = lb.getLocations();
        this.rebalancer = rebalancer;
        this.addInQueue = addInQueue;
    }

    @Override
    public String call() {
        String blockName = block.getBlockName();
        boolean result = true;
        String gridName = rebalancer.getGridName();

        // Sources below the usage limit are skipped, so if no location is full the result is
        // "Block Move is Success" with nothing moved. Any other failure only sets result to false,
        // and the loop tries the next source.
        for (int i = 0; i < sourceDNs.length; i++) {
            DatanodeInfo sourceDN = sourceDNs[i];

            DataInputStream in = null;
            DataOutputStream out = null;
            Socket client = null;
            DatanodeInfo targetDN = null;
            if(getDNUsedPercent(sourceDN) >= rebalancer.getMaxDiskUsageForReBalance()) {
                DatanodeInfo nodeInUse = null;
                String diskPartition = null;
                try {
                    targetDN = rebalancer.chooseTargets(sourceDNs, sourceDN, this.block.isArchived());
                    // Returning here ends the whole call, so later sources are not tried. Nothing
                    // is held yet, so finally releases nothing.
                    if(targetDN == null) {
                        LOG.debug("Target DataNodes are already in use " + blockName);
                        addBlockInQueue(blockName);
                        return "Failed: Target DataNodes are already in use";
                    }

                    try {
                        diskPartition = SrcDNUsage.getBlockLocationInDN(sourceDN, blockName, gridName);
                        client = getClient(sourceDN, diskPartition);
                        if (client != null) {
                            nodeInUse = sourceDN;
                        }
                    } catch (IOException e) {
                        LOG.error("Not able to connect to Source datanode " + sourceDN.getName(), e);
                        throw new IOException("Not able to connect to source datanode");
                    }

                    // null means another move already holds that disk. No reservation was taken,
                    // so nodeInUse stays null and the source is not released.
                    if (client == null) {
                        return "Failed: Source DataNodes are already in use";
                    }

                    out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream(), BUFFER_SIZE));
                    // copy block operation
                    out.writeByte(OP_MOVE_BLOCK);
                    block.write(out);
                    Text.writeString(out, sourceDN.getStorageID());
                    targetDN.write(out);
                    out.flush();

                    in = new DataInputStream(new BufferedInputStream(client.getInputStream(), BUFFER_SIZE));
                    long status = in.readLong();
                    // success status expected from the datanode
                    if (status != -889528038L) {
                        throw new IOException("block move is failed");
                    }
                    LOG.info("Block Moved:  " + blockName + " from " + sourceDN.getName() + " to " + targetDN.getName());
                } catch (Exception e) {
                    LOG.error("Exception while moving block " + blockName + " " + StringUtils.stringifyException(e));
                    // This message gets its own status string and leaves result unchanged.
                    if(e.getMessage() != null && e.getMessage().contains("No targets are available for Block Copy")) {
                        return "Failed: No targets are available for Block Copy";
                    }
                    result = false;
                } finally {
                    if (targetDN != null) {
                        rebalancer.removeTargetDNCount(targetDN.getName());
                    }
                    if (nodeInUse != null) {
                        removeDNDiskUsed(nodeInUse.getName(), diskPartition);
                    }
                    SocketConnectionUtil.closeSocket(client);
                    SocketConnectionUtil.closeInputStream(in);
                    SocketConnectionUtil.closeOutputStream(out);
                }
            }
        }
        return "Block Move is " + (result ? "Success" : "Failed");
    }

    private void addBlockInQueue(String blockName) {
        if(addInQueue) {
            rebalancer.addInQueue(blockName);
        }
    }

    private void removeDNDiskUsed(String nodeName, String diskPartition) {
        synchronized (SrcDNUsage.class) {
            SrcDNUsage.removeDNDiskUsed(nodeName, diskPartition);
        }
    }

    /* Get a socket to the datanode */
    private Socket getClient(DatanodeInfo sourceDN, String location) throws IOException {
        Socket socket = null;

        // A null or empty disk location fails before any reservation is taken.
        if (location == null || location.equals("")) {
            throw new IOException("Invalid disk location for node: " + sourceDN + " = " + location);
        }

        String nodeName = sourceDN.getName();
        boolean isDNDiskAddedToUse;

        // Reservations change under the SrcDNUsage class lock, the same lock removeDNDiskUsed
        // takes. A false result makes the method return null.
        synchronized (SrcDNUsage.class) {
            isDNDiskAddedToUse = SrcDNUsage.addDNDiskToUse(nodeName, location);
        }

        if (isDNDiskAddedToUse) {
            try {
                socket = new Socket();
                // READ_TIMEOUT (30 s) serves as the connect timeout. On failure the socket is
                // closed and the reservation released before rethrowing, so a caller holds a
                // reservation only when it gets a socket.
                socket.connect(SocketConnectionUtil.createSocketAddr(nodeName), READ_TIMEOUT);
                socket.setKeepAlive(true);
                return socket;
            } catch (IOException e) {
                SocketConnectionUtil.closeSocket(socket);
                removeDNDiskUsed(nodeName, location);
                throw new IOException("Error establishing connection to Source " + nodeName, e);
            }
        }

        return null;
    }

    /**
     * Gives the used share of capacity as a percentage: capacity 1000 with 250 remaining gives
     * 75.0. Zero capacity with zero remaining gives NaN, which fails the >= test in call, so that
     * node is skipped.
     */
    protected float getDNUsedPercent(DatanodeInfo dnInfo) {
        long capacity = dnInfo.getCapacity();
        long remaining = dnInfo.getRemaining();
        return ((capacity - remaining) / (float) capacity) * 100;
    }
}
