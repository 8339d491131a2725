/*
 * Holds a block's id, length, creation time and version, and carries them in two forms: a fixed
 * 32-byte binary record of four longs (write/readFields) and a JSON object
 * (getJSONObject/createBlock). Identity rests on the id alone, so equals and hashCode treat two
 * Blocks with different lengths or versions as the same block.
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
 * A block: a directory of files on the data nodes, named "blk_<id>". Its write/readFields form is
 * the block field of every data-node request. The version is the block's latest modification time;
 * ARCHIVED_VERSION marks a block that has been moved to archival nodes.
 */
public class Block implements Writable {

    static final long ARCHIVED_VERSION = -100000;

    static {                                      // register a ctor
        // Runs once when the class is initialized; the factory hands out a zeroed Block that
        // readFields then fills, which is why the no-argument constructor has to stay.
        WritableFactories.setFactory(Block.class, new WritableFactory() {
            public Writable newInstance() { return new Block(); }
        });
    }

    long blkid;
    long len;
    long createdTime;
    long version;

    public Block() {
        this(0, 0);
    }

    public Block(long blkid, long len) {
        this(blkid, len, 0, 0);
    }

    public Block(long blkid, long len, long createdTime, long version) {
        this.blkid = blkid;
        this.len = len;
        this.createdTime = createdTime;
        this.version = version;
    }

    /**
     * Reads the object getJSONObject makes.
     */
    static Block createBlock(JSONObject obj) {
        // blkid and len are required, so a missing key throws a JSONException; createdtime and
        // version fall back to 0. The keys are lowercase here and in getJSONObject, and the two
        // must change together.
        return new Block(obj.getLong("blkid"), obj.getLong("len"), obj.optLong("createdtime"), obj.optLong("version"));
    }

    public JSONObject getJSONObject() {
        JSONObject obj = new JSONObject();
        obj.put("blkid", blkid);
        obj.put("len", len);
        obj.put("createdtime", createdTime);
        obj.put("version", version);
        return obj;
    }

    public long getBlockId() {
        return blkid;
    }

    public String getBlockName() {
        return "blk_" + blkid;
    }

    public long getNumBytes() {
        return len;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getVersion() {
        return version;
    }

    public boolean isArchived() {
        return version == ARCHIVED_VERSION;
    }

    @Override
    public String toString() {
        return getBlockName();
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts: new Block(5, 10) equals new Block(5, 0), and hashCode agrees because
        // it hashes the same id.
        return o instanceof Block && ((Block) o).blkid == blkid;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(blkid);
    }

    public void write(DataOutput out) throws IOException {
        // Four longs in this fixed order; readFields reads them back in the same order, so an
        // added field must go at the same position in both.
        out.writeLong(blkid);
        out.writeLong(len);
        out.writeLong(createdTime);
        out.writeLong(version);
    }

    public void readFields(DataInput in) throws IOException {
        blkid = in.readLong();
        len = in.readLong();
        createdTime = in.readLong();
        version = in.readLong();
    }
}
