/*
 * Holds one listed file or block as a mutable bean that listing code fills through setters and
 * callers read back. Sorting an array of these with its natural order brings the most recently
 * created entry to index 0.
 */
package com.adventnet.dfs;

import java.util.Arrays;

/**
 * A file or block entry as the client lists it. The block id has the form "<nameNode>:<id>".
 * The natural order puts the latest block first: entries are ordered by creation time, newest
 * first, so element 0 of a sorted array is the latest block.
 */
public class FileInfo implements Comparable<FileInfo> {

    private String blockId;
    /**
     * The array is stored as given and returned as stored, so changes made through either
     * reference are visible in both.
     */
    private String[] locations;
    private String absolutePath;
    private String path;
    private String fileName;
    private long size;
    private boolean directory;
    private long creationTime;
    private short replication;
    private long currMaxDate;

    public String getBlockId() {
        return blockId;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public String[] getLocations() {
        return locations;
    }

    public void setLocations(String[] locations) {
        this.locations = locations;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public void setReplication(short replication) {
        this.replication = replication;
    }

    /**
     * The block's version, as the name node reports it.
     */
    public void setCurrMaxDate(long currMaxDate) {
        this.currMaxDate = currMaxDate;
    }

    @Override
    public int compareTo(FileInfo other) {
        // The arguments are swapped to give newest-first order: with this created at 200 and other
        // at 100, Long.compare(100, 200) is negative, so this sorts first. Entries with equal
        // creation times compare as 0, whatever their block ids.
        return Long.compare(other.creationTime, creationTime);
    }

    @Override
    public String toString() {
        return "FileInfo{" +
                "blockId='" + blockId + '\'' + ", fileName='" + fileName + '\'' + ", path='" + path + '\'' +
                ", directory=" + directory + ", size=" + size + ", locations=" + Arrays.toString(locations) +
                ", creationTime=" + creationTime + ", replication=" + replication + ", currMaxDate=" + currMaxDate +
                '}';
    }
}
