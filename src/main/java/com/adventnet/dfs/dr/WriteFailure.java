/*
 * Pairs a block id with its file path; it has no accessors, equality or other behaviour.
 */
package com.adventnet.dfs.dr;

public class WriteFailure {

    String blkid;
    String filepath;

    public WriteFailure(String blkid, String filepath) {
        this.blkid = blkid;
        this.filepath = filepath;
    }
}
