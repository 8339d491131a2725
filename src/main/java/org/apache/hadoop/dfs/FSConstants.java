/*
 * Shared constants for the name-node and data-node code and its clients: a buffer size, the
 * loopback address, the request opcodes and the safe-mode actions. Because a Java byte is signed,
 * the cast on the 151 opcode stores -105, so a request byte read as a signed value has to be
 * compared with the constant, not with 151.
 */
package org.apache.hadoop.dfs;

/**
 * Constants shared by the name-node and data-node pieces and their clients. The OP_ bytes are the
 * data-node opcodes, the first byte of each request on a data node's socket; LogsClient names an
 * opcode by its field here.
 */
public interface FSConstants {

    int BUFFER_SIZE = 4096;
    String LOCAL_HOST_IP = "127.0.0.1";

    /** Block, int n, n targets: copy the block to the targets. */
    byte OP_COPY_BLOCK = 7;
    /** Block, file attribute, skip: stream one file of the block. */
    byte OP_READ_FILE = 82;
    /** Block, then file name and byte ranges: stream the ranges. */
    byte OP_READ_RANGES = 106;
    /** Block, then names: stream the named files. */
    byte OP_READ_NAMED_FILES = 38;
    /** Block, regex: stream the files whose names match. */
    byte OP_READ_FILES_BY_REGEX = -125;
    /** Block: list its files. */
    byte OP_LIST_FILES = -124;
    /** Block, target, names: copy the named files to the target. */
    byte OP_COPY_NAMED_FILES = -120;
    /** Block name: its size. */
    byte OP_BLOCK_SIZE = -118;
    /** Delete files of a block at once. */
    byte OP_DELETE_FILES_INSTANTLY = 127;
    /** Move files of a block to the data node's trash (151 on the wire). */
    byte OP_DELETE_FILES = (byte) 151;
    /** Copy a block to the DR grid. */
    byte OP_COPY_TO_DR = 103;
    /** Restore a block from the data node's trash. */
    byte OP_RESTORE_BLOCK = 112;
    /** Block, storage id, target: move the block to the target. */
    byte OP_MOVE_BLOCK = 120;
    /** Run a search over the files of a block. */
    byte OP_SEARCH = -113;

    /**
     * Passed to setSafeMode: ENTER puts a grid into safe mode and LEAVE takes it out, as the grid
     * tests do; GET is the third action.
     */
    enum SafeModeAction {
        SAFEMODE_LEAVE, SAFEMODE_ENTER, SAFEMODE_GET
    }
}
