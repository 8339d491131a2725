/*
 * Value object that records a path together with the main and remote grid IPs and a grid name. Two
 * instances are equal when path, mainGridIP and remGridIP all match; gridName is ignored by equals
 * but shown by toString.
 */
package com.adventnet.dfs.dr;

public class DRFailedBlock {

    private String path;
    private String mainGridIP;
    private String remGridIP;
    private String gridName;

    /**
     * Every value except gridName can be changed later through a setter; gridName is set only
     * here.
     */
    public DRFailedBlock(String path, String mainGridIP, String remGridIP, String gridName) {
        this.path = path;
        this.mainGridIP = mainGridIP;
        this.remGridIP = remGridIP;
        this.gridName = gridName;
    }

    public String getPath() {
        return path;
    }

    public String getGridName() {
        return gridName;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMainGridIP() {
        return mainGridIP;
    }

    public void setMainGridIP(String mainGridIP) {
        this.mainGridIP = mainGridIP;
    }

    public String getRemGridIP() {
        return remGridIP;
    }

    public void setRemGridIP(String remGridIP) {
        this.remGridIP = remGridIP;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        DRFailedBlock that = (DRFailedBlock) obj;
        return path.equals(that.path) && mainGridIP.equals(that.mainGridIP) && remGridIP.equals(that.remGridIP);
    }

    @Override
    public int hashCode() {
        // Hashing only path stays consistent with equals, because equal objects share a path.
        // Calling setPath on an instance held in a hash set moves it to another bucket.
        return this.path.hashCode();
    }

    @Override
    public String toString() {
        return "DRFailedBlock{" +
                "path='" + path + '\'' +
                ", mainGridIP='" + mainGridIP + '\'' +
                ", remGridIP='" + remGridIP + '\'' +
                ", gridName='" + gridName + '\'' +
                '}';
    }
}
