/*
 * Checks DFSLogger.getMessage: a single argument is returned unchanged, while several are joined
 * by spaces and a trailing exception is written out with its stack trace.
 */
package com.adventnet.dfs.util;

import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.*;

class DFSLoggerTest {

    @Test
    void aSingleLineIsRelayedUnchangedAndATrailingErrorKeepsItsTrace() {
        String line = "2024-01-01 blk_1 127.0.0.2:50010 NN1 2 N N a.txt";
        assertEquals(line, DFSLogger.getMessage(new Object[] {line}));
        // The trace follows the message text, and its frames name the calling test class, which
        // the contains check looks for.
        String msg = DFSLogger.getMessage("read", "blk_1", 3, new IOException("gone"));
        assertTrue(msg.startsWith("read blk_1 3 java.io.IOException: gone"));
        assertTrue(msg.contains("DFSLoggerTest"));
    }
}
