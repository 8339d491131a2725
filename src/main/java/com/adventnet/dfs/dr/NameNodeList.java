/*
 * Holds the main and remote namenode identifiers for one grid, plus the main grid's master and
 * slave IPs, which are set after construction. Identity rests on mainNN alone. equals and hashCode
 * both use only mainNN, so two lists with the same main namenode but different remote ones are
 * equal.
 */
package com.adventnet.dfs.dr;

public class NameNodeList {

    private String mainNN = null;
    private String remNN = null;
    private String mainMasterIP = null;
    private String mainSlaveIP = null;


    public NameNodeList(String mainNN, String remNN) {
        this.mainNN = mainNN;
        this.remNN = remNN;
    }

    public String getMainMasterIP() {
        return mainMasterIP;
    }

    public void setMainMasterIP(String mainMasterIP) {
        this.mainMasterIP = mainMasterIP;
    }

    public String getMainSlaveIP() {
        return mainSlaveIP;
    }

    public void setMainSlaveIP(String mainSlaveIP) {
        this.mainSlaveIP = mainSlaveIP;
    }

    public String getMainNN() {
        return this.mainNN;
    }

    public void setMainNN(String mainNN) {
        this.mainNN = mainNN;
    }

    public String getRemNN() {
        return remNN;
    }

    public void setRemNN(String remNN) {
        this.remNN = remNN;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        NameNodeList that = (NameNodeList) obj;
        return this.mainNN.equals(that.mainNN);
    }

    @Override
    public int hashCode() {
        // Matches equals, which also uses only mainNN. Calling setMainNN on an instance stored in
        // a hash set, or used as a map key, changes its hash.
        return this.mainNN.hashCode();
    }

    @Override
    public String toString() {
        // Labels mainNN and remNN as mainClusterIP and remClusterIP in the output.
        return "NameNodeList {" +
                "mainClusterIP = '" + mainNN + '\'' +
                ", remClusterIP = '" + remNN + '\'' +
                ", mainMasterIP = '" + mainMasterIP + '\'' +
                ", mainSlaveIP = '" + mainSlaveIP + '\'' +
                '}';
    }
}
