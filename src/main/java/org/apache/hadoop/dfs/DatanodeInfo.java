/*
 * Describes a data node and carries it in two forms: a binary record written and read field by
 * field in one fixed order, and a JSON object with lowercase keys. Equality and hashing use only
 * the "host:port" name, so two reports of the same node with different space figures are equal.
 */
package org.apache.hadoop.dfs;

import com.zoho.zdfs.io.Writable;
import com.zoho.zdfs.io.WritableFactories;
import com.zoho.zdfs.io.WritableFactory;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.json.JSONObject;

/**
 * A data node as the name node reports it: its data address "host:port", storage id, the port of
 * its web server, its space and its rack. Its write/readFields form is the target field of the
 * data-node requests.
 */
public class DatanodeInfo implements Writable {

    static {                                      // register a ctor
        WritableFactories.setFactory(DatanodeInfo.class, new WritableFactory() {
            public Writable newInstance() { return new DatanodeInfo(); }
        });
    }

    /**
     * The strings start non-null so that a no-argument instance can be written; writeUTF would
     * throw on null.
     */
    String name = "";
    String storageID = "";
    int infoPort;
    long capacity;
    long remaining;
    String location = "";

    public DatanodeInfo() {
    }

    public DatanodeInfo(String name, String storageID, int infoPort, long capacity, long remaining, String location) {
        this.name = name;
        this.storageID = storageID;
        this.infoPort = infoPort;
        this.capacity = capacity;
        this.remaining = remaining;
        this.location = location;
    }

    /**
     * Reads the object getJSONObject makes.
     */
    static DatanodeInfo createDatanodeInfo(JSONObject obj) {
        // Only name is required; a missing optional key becomes an empty string or 0, the org.json
        // opt defaults.
        return new DatanodeInfo(obj.getString("name"), obj.optString("storageid"), obj.optInt("infoport"),
                obj.optLong("capacity"), obj.optLong("remaining"), obj.optString("location"));
    }

    public JSONObject getJSONObject() {
        JSONObject obj = new JSONObject();
        obj.put("name", name);
        obj.put("storageid", storageID);
        obj.put("infoport", infoPort);
        obj.put("capacity", capacity);
        obj.put("remaining", remaining);
        obj.put("location", location);
        return obj;
    }

    /** "host:port" of the data node's socket server. */
    public String getName() {
        return name;
    }

    public String getHost() {
        // Cuts at the first colon: "hostA:50010" gives "hostA"; a name without a colon is returned
        // whole.
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(0, colon);
    }

    public String getHostName() {
        return getHost();
    }

    public int getInfoPort() {
        return infoPort;
    }

    public String getStorageID() {
        return storageID;
    }

    public long getCapacity() {
        return capacity;
    }

    public long getRemaining() {
        return remaining;
    }

    /** The rack. */
    public String getNetworkLocation() {
        return location;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Name only, so capacity, remaining space and rack are ignored when nodes are compared or
        // used as map keys.
        return o instanceof DatanodeInfo && name.equals(((DatanodeInfo) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public void write(DataOutput out) throws IOException {
        // This order must match readFields exactly; the JSON form is keyed and does not depend on
        // it.
        out.writeUTF(name);
        out.writeUTF(storageID);
        out.writeInt(infoPort);
        out.writeLong(capacity);
        out.writeLong(remaining);
        out.writeUTF(location);
    }

    public void readFields(DataInput in) throws IOException {
        name = in.readUTF();
        storageID = in.readUTF();
        infoPort = in.readInt();
        capacity = in.readLong();
        remaining = in.readLong();
        location = in.readUTF();
    }
}
