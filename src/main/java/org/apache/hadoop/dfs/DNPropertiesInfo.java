/*
 * Holds one datanode's descriptive properties and converts them three ways: a readable string, a
 * JSON string, and a binary form through Writable. Strings start as "NA" and numbers as 0, so an
 * instance with nothing set can still be written. write and readFields must keep the same field
 * order and types, because the binary form carries no field names. setIp returns the instance so
 * it can be chained; the other setters return nothing.
 */
package org.apache.hadoop.dfs;

import com.zoho.zdfs.io.Writable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class DNPropertiesInfo implements Writable {
    public static final Log LOG = LogFactory.getLog(DNPropertiesInfo.class);

    /**
     * Leaves every field at its default, giving an empty instance that readFields can fill.
     */
    DNPropertiesInfo() {

    }

    /**
     * The "NA" defaults keep writeUTF from receiving null for fields never set;
     * DataOutput.writeUTF throws NullPointerException on null, so passing null to any string
     * setter makes write fail.
     */
    private String userName = "NA";
    private String dataNodeGroup = "NA";
    private String remoteHost = "NA";
    private String drQueueHost = "NA";
    private String jdkVersion = "NA";
    private long maxHeapSize = 0;
    private long curHeapSize = 0;
    private String buildLabel = "NA";
    private String buildNumber = "NA";
    private String diskList = "NA";
    private String dnGridName = "NA";
    private String nameNameIP = "NA";
    private String nameNodeIP0 = "NA";
    private String nameNodeIP1 = "NA";
    private int infoPort = 0;
    private int listenPort = 0;
    private int dnType = 0;
    private String dnRack = "NA";
    private String ip = "NA";

    public String getIp() {
        return ip;
    }

    /**
     * Returns this, so a call can be chained straight into further calls on the same instance.
     */
    public DNPropertiesInfo setIp(String ip) {
        this.ip = ip;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDataNodeGroup() {
        return dataNodeGroup;
    }

    public void setDataNodeGroup(String dataNodeGroup) {
        this.dataNodeGroup = dataNodeGroup;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public String getDrQueueHost() {
        return drQueueHost;
    }

    public void setDrQueueHost(String drQueueHost) {
        this.drQueueHost = drQueueHost;
    }

    public String getJdkVersion() {
        return jdkVersion;
    }

    public void setJdkVersion(String jdkVersion) {
        this.jdkVersion = jdkVersion;
    }


    public long getMaxHeapSize() {
        return maxHeapSize;
    }

    public void setMaxHeapSize(long maxHeapSize) {
        this.maxHeapSize = maxHeapSize;
    }


    public String getDiskList() {
        return diskList;
    }

    public void setDiskList(String diskList) {
        this.diskList = diskList;
    }

    public String getBuildLabel() {
        return buildLabel;
    }

    public void setBuildLabel(String buildLabel) {
        this.buildLabel = buildLabel;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }



    public String getDnGridName() {
        return dnGridName;
    }

    public void setDnGridName(String dnGridName) {
        this.dnGridName = dnGridName;
    }

    public String getNameNameIP() {
        return nameNameIP;
    }

    public void setNameNameIP(String nameNameIP) {
        this.nameNameIP = nameNameIP;
    }

    public String getNameNodeIP0() {
        return nameNodeIP0;
    }

    public void setNameNodeIP0(String nameNodeIP0) {
        this.nameNodeIP0 = nameNodeIP0;
    }

    public String getNameNodeIP1() {
        return nameNodeIP1;
    }

    public void setNameNodeIP1(String nameNodeIP1) {
        this.nameNodeIP1 = nameNodeIP1;
    }

    public int getInfoPort() {
        return infoPort;
    }

    public void setInfoPort(int infoPort) {
        this.infoPort = infoPort;
    }

    public int getListenPort() {
        return listenPort;
    }

    public void setListenPort(int listenPort) {
        this.listenPort = listenPort;
    }

    public int getDnType() {
        return dnType;
    }

    public void setDnType(int dnType) {
        this.dnType = dnType;
    }

    public String getDnRack() {
        return dnRack;
    }

    public void setDnRack(String dnRack) {
        this.dnRack = dnRack;
    }

    public long getCurHeapSize() {
        return curHeapSize;
    }

    public void setCurHeapSize(long curHeapSize) {
        this.curHeapSize = curHeapSize;
    }

    @Override
    public String toString() {
        // Builds a single-line text form of every field for logging; string values are wrapped in
        // quotes, and numbers and dnRack are not.
        return "DNPropertiesInfo{" +
                "ip='" + ip + '\'' +
                "userName='" + userName + '\'' +
                ", dataNodeGroup='" + dataNodeGroup + '\'' +
                ", remoteHost='" + remoteHost + '\'' +
                ", drQueueHost='" + drQueueHost + '\'' +
                ", jdkVersion='" + jdkVersion + '\'' +
                ", maxHeapSize=" + maxHeapSize +
                ", curHeapSize=" + curHeapSize +
                ", buildLabel='" + buildLabel + '\'' +
                ", buildNumber='" + buildNumber + '\'' +
                ", diskList='" + diskList + '\'' +
                ", dnGridName='" + dnGridName + '\'' +
                ", nameNameIP='" + nameNameIP + '\'' +
                ", nameNodeIP0='" + nameNodeIP0 + '\'' +
                ", nameNodeIP1='" + nameNodeIP1 + '\'' +
                ", infoPort=" + infoPort +
                ", listenPort=" + listenPort +
                ", dnType=" + dnType +
                ", dnRack=" + dnRack +
                '}';
    }

    /**
     * JSONObject.put returns the same object, which lets every field be added in one chain. Each
     * key repeats the field's own name.
     */
    public String toJSONString() {
        JSONObject jsonObject = new JSONObject();
        return jsonObject.put("userName", userName)
                .put("dataNodeGroup", dataNodeGroup)
                .put("remoteHost", remoteHost)
                .put("drQueueHost", drQueueHost)
                .put("jdkVersion", jdkVersion)
                .put("maxHeapSize", maxHeapSize)
                .put("curHeapSize", curHeapSize)
                .put("buildLabel", buildLabel)
                .put("buildNumber", buildNumber)
                .put("diskList", diskList)
                .put("dnGridName", dnGridName)
                .put("nameNameIP", nameNameIP)
                .put("nameNodeIP0", nameNodeIP0)
                .put("nameNodeIP1", nameNodeIP1)
                .put("infoPort", infoPort)
                .put("listenPort", listenPort)
                .put("dnType", dnType)
                .put("dnRack", dnRack)
                .put("ip",ip)
                .toString();
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // Field order here is the wire layout. ip comes first and jdkVersion last, although they
        // are declared elsewhere, and readFields must follow exactly this order. Each writeUTF
        // writes a 2-byte length and then modified UTF-8, so "NA" takes 4 bytes. A string whose
        // encoding exceeds 65535 bytes throws UTFDataFormatException.
        out.writeUTF(ip);
        out.writeUTF(userName);
        out.writeUTF(dataNodeGroup);
        out.writeUTF(remoteHost);
        out.writeUTF(drQueueHost);
        // Each long takes 8 bytes and each int below takes 4; these widths must match the readLong
        // and readInt calls in readFields.
        out.writeLong(maxHeapSize);
        out.writeLong(curHeapSize);
        out.writeUTF(buildLabel);
        out.writeUTF(buildNumber);
        out.writeUTF(diskList);
        out.writeUTF(dnGridName);
        out.writeUTF(nameNameIP);
        out.writeUTF(nameNodeIP0);
        out.writeUTF(nameNodeIP1);
        out.writeInt(infoPort);
        out.writeInt(listenPort);
        out.writeInt(dnType);
        out.writeUTF(dnRack);
        out.writeUTF(jdkVersion);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        // Reads in the same order and with the same types as write. Any difference shifts every
        // later field and corrupts it or throws, for example EOFException at the end of the
        // stream.
        ip = in.readUTF();
        userName = in.readUTF();
        dataNodeGroup = in.readUTF();
        remoteHost = in.readUTF();
        drQueueHost = in.readUTF();
        maxHeapSize = in.readLong();
        curHeapSize = in.readLong();
        buildLabel = in.readUTF();
        buildNumber = in.readUTF();
        diskList = in.readUTF();
        dnGridName = in.readUTF();
        nameNameIP = in.readUTF();
        nameNodeIP0 = in.readUTF();
        nameNodeIP1 = in.readUTF();
        infoPort = in.readInt();
        listenPort = in.readInt();
        dnType = in.readInt();
        dnRack = in.readUTF();
        jdkVersion = in.readUTF();
    }
}
