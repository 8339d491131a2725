/*
 * Lists the commands a name node can send to a data node, as enum constants.
 */
package org.apache.hadoop.dfs;

/**
 * What the name node tells a data node to do.
 */
public interface DatanodeProtocol {

    enum DataNodeAction {
        DNA_UNKNOWN, DNA_TRANSFER, DNA_INVALIDATE, DNA_BLOCKSYNC, DNA_COMPUTEBLOCKSIZE
    }
}
