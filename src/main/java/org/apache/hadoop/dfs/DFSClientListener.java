/*
 * Single-method callback; the int argument is an event code, such as the close notice.
 */
package org.apache.hadoop.dfs;

/**
 * Told about the life of a stream the file system handed out: a read stream opened after
 * register(listener) calls notify(202) when it is closed.
 */
public interface DFSClientListener {

    void notify(int constant);
}
