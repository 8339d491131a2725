package com.adventnet.dfs.config;

import com.zoho.zdfs.conf.Configuration;

/**
 * Container class to store each grid
 * configuration.
 * <p/>
 * Call clearConf() to drop the held configuration references.
 */
public class DFSGridInfo {

    //grid identifier
    String gridID;
    //cluster URI of the grid
    String clusterUri;
    //standby and active ips of the grid
    String standByIp;
    String activeIp;
    //configurations associated with this grid if in memory
    Configuration conf;
    Configuration standByConf;

    boolean isRemoteUsable;

    boolean archivalAvailability;

    /**
     * Returns null before setNNConf is called and again after clearConf.
     */
    public Configuration getConf() {
        return conf;
    }

    /* Used to check whether the archival space of main grid is full or not.
     */
    public boolean isArchivalSpaceAvailable(){
        return archivalAvailability;
    }

    public void setArchivalSpaceAvailability(boolean archivalAvailability){
        this.archivalAvailability = archivalAvailability;
    }

    public String getActiveIp() {
        return activeIp;
    }

    public void setActiveIp(String activeIp) {
        this.activeIp = activeIp;
    }

    boolean isStandByUsable = false;

    public DFSGridInfo(String gridID, String clusterUri) {
        this.gridID = gridID;
        this.clusterUri = clusterUri;
    }

    public String getStandByIp() {
        return standByIp;
    }

    public void setStandByIp(String standByIp) {
        this.standByIp = standByIp;
    }

    public boolean isStandByUsable() {
        return isStandByUsable;
    }

    public void setStandByUsable(boolean isStandByUsable) {
        this.isStandByUsable = isStandByUsable;
    }

    public boolean isRemoteUsable() {
        return isRemoteUsable;
    }

    public void setIsRemoteUsable(boolean isRemoteUsable) {
        this.isRemoteUsable = isRemoteUsable;
    }

    public String getClusterUri() {
        return clusterUri;
    }

    /**
     * Sets the same field that getConf returns.
     */
    public void setNNConf(Configuration conf) {
        this.conf = conf;
    }


    /**
     * Drops both configurations, so getConf and getStandByConf return null until they are set
     * again.
     */
    public void clearConf() {
        this.conf = null;
        this.standByConf = null;
    }

    public Configuration getStandByConf() {
        return standByConf;
    }

    public void setStandByConf(Configuration conf) {
        this.standByConf = conf;
    }
}
