package com.zoho.instrument.dfs;

/** Stand-in for the maker's monitoring client: no monitoring service is there, so this does nothing. */
public class DFSCall {

    public void start() {
    }

    public void setPath(String path) {
    }

    public void setClusterIP(String clusterIp) {
    }

    public void complete() {
    }
}
