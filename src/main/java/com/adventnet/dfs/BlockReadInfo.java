/*
 * Mutable holder for what is known about one block during a read. It holds the block's ids and
 * paths, the requested and unavailable files, the located blocks, a regex, a not-found flag and a
 * gzip flag. Two instances are equal when blockId and subPath match, whatever the other fields
 * hold. Hash-based sets of them therefore keep one entry per block and sub path.
 */
package com.adventnet.dfs;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import org.apache.hadoop.dfs.LocatedBlock;

/**
 * Block read information; equality is based on blockId and subPath.
 */
public class BlockReadInfo {

    /**
     * The strings default to empty, while the sets and the array stay null until set.
     */
    private String blockId = "";
    private String subPath = "";
    private Set<String> fileList = null;
    private String fullPath = "";
    private String gridId = "";
    private Set<String> unAvailableFiles = null;
    private LocatedBlock[] locatedBlocks = null;
    private String regex = "";
    private boolean blockNotFound = false;
    private boolean useGzip;

    public String getBlockId() {
        return blockId;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public String getSubPath() {
        return subPath;
    }

    public void setSubPath(String subPath) {
        this.subPath = subPath;
    }

    public Set<String> getFileList() {
        return fileList;
    }

    /**
     * Keeps the caller's set itself, so later changes to that set show through this object.
     */
    public void setFileList(Set<String> fileList) {
        this.fileList = fileList;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public String getGridId() {
        return gridId;
    }

    public void setGridId(String gridId) {
        this.gridId = gridId;
    }

    public Set<String> getUnAvailableFiles() {
        return unAvailableFiles;
    }

    public void setUnAvailableFiles(Set<String> unAvailableFiles) {
        this.unAvailableFiles = unAvailableFiles;
    }

    public LocatedBlock[] getLocatedBlocks() {
        return locatedBlocks;
    }

    public void setLocatedBlocks(LocatedBlock[] locatedBlocks) {
        this.locatedBlocks = locatedBlocks;
    }

    public boolean isBlockNotFound() {
        return blockNotFound;
    }

    public void setBlockNotFound(boolean blockNotFound) {
        this.blockNotFound = blockNotFound;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public boolean isUseGzip() {
        return useGzip;
    }

    public void setUseGzip(boolean useGzip) {
        this.useGzip = useGzip;
    }

    /**
     * Objects.equals lets null ids compare, since the setters accept null. Changing blockId or
     * subPath while the object is in a hash set or map breaks lookup there.
     */
    @Override
    public boolean equals (Object o) {
        if(!(o instanceof BlockReadInfo)) {
            return false;
        }
        BlockReadInfo that = (BlockReadInfo) o;
        return Objects.equals(this.blockId, that.blockId) && Objects.equals(this.subPath, that.subPath);
    }

    @Override
    public int hashCode () {
        // Hashes the same two fields that equals compares.
        return Objects.hash(this.blockId, this.subPath);
    }

    @Override
    public String toString() {
        // Arrays.toString prints each located block rather than the array's identity.
        return "BlockInformation{" +
                "blockId='" + blockId + '\'' +
                ", subPath='" + subPath + '\'' +
                ", fileList=" + fileList +
                ", fullPath='" + fullPath + '\'' +
                ", gridId='" + gridId + '\'' +
                ", unAvailableFiles=" + unAvailableFiles +
                ", locatedBlocks=" + Arrays.toString(locatedBlocks) +
                ", regex='" + regex + '\'' +
                ", blockNotFound=" + blockNotFound +
                ", useGzip=" + useGzip +
                '}';
    }
}
