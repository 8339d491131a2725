/*
 * Carries a datanode's status across the wire through Writable: host name, alive flag, block
 * count, capacity, remaining space, last update and admin state. The static block registers a
 * factory with WritableFactories, so an empty instance can be created by class and then filled by
 * readFields. infoPort is never written. On read it is taken from the host name string by
 * handleHostName, and otherwise stays at DFSPortConstants.DATANODE_INFO_PORT.
 */
package org.apache.hadoop.dfs;

import com.zoho.zdfs.io.Text;
import com.zoho.zdfs.io.Writable;
import com.zoho.zdfs.io.WritableFactories;
import com.zoho.zdfs.io.WritableFactory;
import com.zoho.zdfs.util.DFSPortConstants;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DNStatusInfo implements Writable {
    public static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.DNStatusInfo");

    private String hostName;
    private boolean isAlive;
    private int numBlocks;
    private long capacity;
    private long remaining;
    private long lastUpdate;
    private String adminState;
    /**
     * Not part of the wire form; only handleHostName changes it, during readFields.
     */
    private int infoPort = DFSPortConstants.DATANODE_INFO_PORT;

    static {                                      // register a ctor
        WritableFactories.setFactory
                (DNStatusInfo.class,
                        new WritableFactory() {
                            @Override
                            public Writable newInstance() {
                                return new DNStatusInfo();
                            }
                        });
    }

    DNStatusInfo() {

    }

    /**
     * capacity, remaining and lastUpdate stay 0, and adminState stays null, until their setters
     * run.
     */
    DNStatusInfo(String hostName, boolean isAlive, int numBlocks) {
        this.hostName = hostName;
        this.isAlive = isAlive;
        this.numBlocks = numBlocks;
    }

    /**
     * Return hostname of this datanode.
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * Return true if Datanode is alive.
     */
    public boolean isAlive() {
        return isAlive;
    }

    /**
     * Return numBlocks at Datanode.
     */
    public int getNumBlocks() {
        return numBlocks;
    }

    public void setIsAlive(boolean isAlive) {
        this.isAlive = isAlive;
    }

    public void setNumBlocks(int numBlocks) {
        this.numBlocks = numBlocks;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getInfoPort() {
        return infoPort;
    }

    @Override
    public String toString() {
        // Shows only host name, alive flag and block count; capacity, space, time and admin state
        // are left out.
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("---DNStatusInfo-----\n for " + hostName + "\n");
        strBuf.append("\n[isAlive] = " + isAlive);
        strBuf.append("\n");
        strBuf.append("\n [block Count] = " + numBlocks);

        strBuf.append("\n");
        return strBuf.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(DataOutput out) throws IOException {
        // Write order is host name, alive flag, block count, three longs, then admin state.
        // readFields reads the same order, and infoPort has no slot in it.
        Text.writeString(out, hostName);
        out.writeBoolean(isAlive);
        out.writeInt(numBlocks);
        out.writeLong(capacity);
        out.writeLong(remaining);
        out.writeLong(lastUpdate);
        Text.writeString(out, adminState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readFields(DataInput in) throws IOException {
        // The host name read here may carry a trailing port. handleHostName strips that port and
        // stores it in infoPort before the name is kept.
        hostName = handleHostName(Text.readString(in));
        isAlive = in.readBoolean();
        numBlocks = in.readInt();
        capacity = in.readLong();
        remaining = in.readLong();
        lastUpdate = in.readLong();
        adminState = Text.readString(in);

    }

    // Takes the info port from the last ':'-separated token and returns the name without it.
    private String handleHostName(String name) {
        // StringTokenizer skips empty tokens, so "host::50075" counts only 2 tokens and is
        // returned unchanged. With exactly 3 tokens, "host:50010:50075" sets infoPort to 50075 and
        // returns "host:50010". With more than 3, everything after the last ':' is parsed as the
        // port. Fewer than 3 tokens leave the name and infoPort as they were. A non-numeric port
        // throws NumberFormatException out of readFields.
        int lastIndex = name.lastIndexOf(":");
        StringTokenizer str = new StringTokenizer(name, ":");
        int count = str.countTokens();
        if (str.countTokens() == 3) {
            str.nextToken();
            str.nextToken();
            infoPort = Integer.parseInt(str.nextToken());
            return name.substring(0, name.lastIndexOf(":"));
        } else if (count > 3) {
            infoPort = Integer.parseInt(name.substring(lastIndex + 1));
            return name.substring(0, lastIndex);
        }
        return name;
    }

    public String getAdminState() {
        return adminState;
    }

    public void setAdminState(String adminState) {
        this.adminState = adminState;
    }

    public long getCapacity() {
        return capacity;
    }

    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public long getRemaining() {
        return remaining;
    }

    public void setRemaining(long remaining) {
        this.remaining = remaining;
    }
}
