package org.apache.hadoop.dfs;

/**
 * A listener the client registers for its writes through registerWriteListeners.
 */
public interface DFSClientWriteListener {
}
