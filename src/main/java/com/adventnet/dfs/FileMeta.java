/*
 * Describes one file to remove after a write finishes. Equality and hashing cover all four fields,
 * so in a hash-based collection two descriptions of the same file collapse into one.
 */
package com.adventnet.dfs;

import java.util.Objects;

/**
 * A file of an earlier resource that is deleted once a write ends: its full path in the block,
 * the block id ("<grid>:<id>"), the grid id and the block name ("blk_<id>").
 */
public class FileMeta {

    private String fullPath;
    private String blockId;
    private String gridId;
    private String blockName;

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public String getBlockId() {
        return blockId;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public String getGridId() {
        return gridId;
    }

    public void setGridId(String gridId) {
        this.gridId = gridId;
    }

    /**
     * blockName has no getter, but it still takes part in equals, hashCode and toString.
     */
    public void setBlockName(String blockName) {
        this.blockName = blockName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FileMeta)) {
            return false;
        }
        FileMeta other = (FileMeta) o;
        // Objects.equals treats two null fields as equal, so entries whose fields are not all set
        // can still be compared without a NullPointerException.
        return Objects.equals(fullPath, other.fullPath) && Objects.equals(blockId, other.blockId)
                && Objects.equals(gridId, other.gridId) && Objects.equals(blockName, other.blockName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fullPath, blockId, gridId, blockName);
    }

    @Override
    public String toString() {
        return "FileMeta{" +
                "fullPath='" + fullPath + '\'' + ", blockId='" + blockId + '\'' + ", gridId='" + gridId + '\'' +
                ", blockName='" + blockName + '\'' +
                '}';
    }
}
