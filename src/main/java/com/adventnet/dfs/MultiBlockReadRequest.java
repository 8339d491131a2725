/*
 * Carries the options for a multi-block read, built through a Builder obtained from newInstance.
 * The getters are protected, so only same-package code and subclasses read the options. When a
 * setter is not called, the request has no request list and no listener, both ignore flags are
 * false, gzip is on, and remote and master reads are off. The builder's connectToMaster flag
 * becomes readFromMaster.
 */
package com.adventnet.dfs;

import java.util.List;

public class MultiBlockReadRequest {

    /**
     * Holds the same list object the builder received, so later changes by the caller show up
     * here.
     */
    private List<BlockReadRequest> blockReadRequests;
    private ReadListener readListener;
    private boolean ignoreFileNotFound;
    private boolean ignoreBlockNotFound;
    private boolean useGzip;
    private boolean readFromRemote;
    private boolean readFromMaster;

    protected ReadListener getReadListener() {
        return readListener;
    }

    protected List<BlockReadRequest> getBlockReadRequests() {
        return blockReadRequests;
    }

    protected boolean isIgnoreFileNotFound() {
        return ignoreFileNotFound;
    }

    protected boolean isIgnoreBlockNotFound() {
        return ignoreBlockNotFound;
    }

    protected boolean isUseGzip() {
        return useGzip;
    }

    protected boolean isReadFromMaster() {
        return readFromMaster;
    }

    protected boolean isReadFromRemote() {
        return readFromRemote;
    }

    private MultiBlockReadRequest(Builder builder){
        this.blockReadRequests = builder.blockReadRequests;
        this.readListener = builder.readListener;
        this.ignoreFileNotFound = builder.ignoreFileNotFound;
        this.ignoreBlockNotFound = builder.ignoreBlockNotFound;
        this.useGzip = builder.useGzip;
        this.readFromRemote = builder.readFromRemote;
        // The builder calls this option connectToMaster.
        this.readFromMaster = builder.connectToMaster;
    }

    public static class Builder{
        private List<BlockReadRequest> blockReadRequests = null;
        private ReadListener readListener = null;
        private boolean ignoreFileNotFound = false;
        private boolean ignoreBlockNotFound = false;
        /**
         * Gzip reading is on unless setGzipRead(false) is called.
         */
        private boolean useGzip = true;
        private boolean readFromRemote = false;
        private boolean connectToMaster = false;

        /**
         * Package-private, so code outside the package must use newInstance.
         */
        Builder(){}

        public Builder setBlockReadRequests(List<BlockReadRequest> blockReadRequests) {
            this.blockReadRequests = blockReadRequests;
            return this;
        }


        public Builder setReadListener(ReadListener readListener) {
            this.readListener = readListener;
            return this;
        }


        public Builder setIgnoreFileNotFound(boolean ignoreFileNotFound) {
            this.ignoreFileNotFound = ignoreFileNotFound;
            return this;
        }


        public Builder setIgnoreBlockNotFound(boolean ignoreBlockNotFound) {
            this.ignoreBlockNotFound = ignoreBlockNotFound;
            return this;
        }


        public Builder setGzipRead(boolean useGzip) {
            this.useGzip = useGzip;
            return this;
        }


        public Builder setReadFromRemote(boolean readFromRemote) {
            this.readFromRemote = readFromRemote;
            return this;
        }

        public Builder setConnectToMaster(boolean connectToMaster) {
            this.connectToMaster = connectToMaster;
            return this;
        }

        /**
         * Each call makes a new request from the builder's current state, so one builder can
         * produce several requests that share the same list reference.
         */
        public MultiBlockReadRequest build(){
            return new MultiBlockReadRequest(this);
        }

    }

    public static Builder newInstance() {
        return new Builder();
    }

}
