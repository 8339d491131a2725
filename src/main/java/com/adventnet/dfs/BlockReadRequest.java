/*
 * Read request for one block, optionally narrowed to a sub path and a file list, with getters
 * only. The Builder constructor is package-private, so code outside the package starts with
 * newInstance(). build copies the builder's current values into a new request, so one builder can
 * be reused.
 */
package com.adventnet.dfs;

import java.util.List;

public class BlockReadRequest {

    private String blockId = null;
    private String subPath = "";
    private List<String> fileList = null;

    public String getBlockId() { return blockId; }
    public String getSubPath() { return subPath; }
    public List<String> getFileList() { return fileList; }

    private BlockReadRequest(Builder builder) {
        blockId = builder.blockId;
        subPath = builder.subPath;
        // The list is shared with the builder and the caller, not copied.
        fileList = builder.fileList;
    }

    public static class Builder {

        private String blockId = null;
        private String subPath = "";
        private List<String> fileList = null;

        Builder() { }

        public Builder setBlockId(String blockId) {
            this.blockId = blockId;
            return this;
        }

        public Builder setSubPath(String subPath) {
            this.subPath = subPath;
            return this;
        }

        public Builder setFileList(List<String> fileList) {
            this.fileList = fileList;
            return this;
        }

        public BlockReadRequest build() {
            return new BlockReadRequest(this);
        }

    }

    public static Builder newInstance() {
        return new Builder();
    }

}
