/*
 * Describes one immutable sync request. Value equality on all three fields lets duplicate requests
 * for the same file be recognised in the queue.
 */
package com.adventnet.dfs;

import java.util.Objects;

/**
 * A file waiting in RemoteSyncMonitor's queue to be synced to the remote grid: the name node it
 * was written on, its block id and its path. Two requests for the same file are equal.
 */
public class SyncFile {

    private final String nnStr;
    private final String blkId;
    private final String filePath;

    public SyncFile(String nnStr, String blkId, String filePath) {
        this.nnStr = nnStr;
        this.blkId = blkId;
        this.filePath = filePath;
    }

    public String getNnStr() {
        return nnStr;
    }

    public String getBlkId() {
        return blkId;
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SyncFile)) {
            return false;
        }
        SyncFile other = (SyncFile) o;
        // All three fields must match, so the same path written on two name nodes gives two
        // distinct requests.
        return Objects.equals(nnStr, other.nnStr) && Objects.equals(blkId, other.blkId)
                && Objects.equals(filePath, other.filePath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nnStr, blkId, filePath);
    }
}
