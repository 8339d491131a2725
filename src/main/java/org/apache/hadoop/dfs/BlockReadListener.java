/*
 * Callback contract for whole-block and multi-file reads: consumeBytes gets one stream per file
 * with the file and block names, and handleReadException receives the failures.
 */
package org.apache.hadoop.dfs;

import java.io.IOException;
import java.io.InputStream;

/**
 * Receives the files of a block read through readFullBlock or readMultipleFile, one call per file.
 * The stream is only readable during the call.
 */
public interface BlockReadListener {

    void consumeBytes(InputStream is, String fileName, String blockId) throws IOException;

    /** Told of a read failure; the listener releases what it holds for the file. */
    void handleReadException(IOException ioexception) throws IOException;
}
