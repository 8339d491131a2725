/*
 * Carries failures that the client's stream code detects itself, so callers can tell them apart
 * from other IOExceptions.
 */
package com.adventnet.dfs;

import java.io.IOException;

/**
 * An I/O failure raised by the client's own stream code, such as no data node being reachable.
 */
public class DFSIOException extends IOException {

    public DFSIOException(String message) {
        super(message);
    }
}
