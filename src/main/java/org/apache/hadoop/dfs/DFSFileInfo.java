/*
 * Describes one listing entry and carries it as a binary record of path, length, directory flag,
 * replication and located block; a client-side grid label is kept beside it for display only.
 * compareTo orders entries newest block first.
 */
package org.apache.hadoop.dfs;

import com.zoho.zdfs.io.Writable;
import com.zoho.zdfs.io.WritableFactories;
import com.zoho.zdfs.io.WritableFactory;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One entry of a listing: a directory, or a block or file with the located block that holds it.
 * The natural order puts the latest block first, as FileInfo's does, so lists gathered from
 * several grids sort the same way.
 */
public class DFSFileInfo implements Writable, Comparable<DFSFileInfo> {

    static {                                      // register a ctor
        WritableFactories.setFactory(DFSFileInfo.class, new WritableFactory() {
            public Writable newInstance() { return new DFSFileInfo(); }
        });
    }

    String path;
    long len;
    boolean isDir;
    short replication;
    LocatedBlock locatedBlock;
    /** The grid the entry was listed from; set by the client, not sent. */
    String nameNodeString;

    public DFSFileInfo() {
        this("", 0, false, (short) 0, new LocatedBlock());
    }

    public DFSFileInfo(String path, long len, boolean isDir, short replication, LocatedBlock locatedBlock) {
        this.path = path;
        this.len = len;
        this.isDir = isDir;
        this.replication = replication;
        this.locatedBlock = locatedBlock;
    }

    public String getPath() {
        return path;
    }

    public long getLen() {
        return len;
    }

    public boolean isDir() {
        return isDir;
    }

    public short getReplication() {
        return replication;
    }

    public LocatedBlock getLocatedBlock() {
        return locatedBlock;
    }

    public void setNameNodeString(String nameNodeString) {
        this.nameNodeString = nameNodeString;
    }

    public int compareTo(DFSFileInfo o) {
        // The arguments are swapped to sort descending: a block created at 200 compares below one
        // created at 100, so it comes first.
        return Long.compare(o.locatedBlock.getBlock().getCreatedTime(), locatedBlock.getBlock().getCreatedTime());
    }

    @Override
    public String toString() {
        // With the grid label "NN1" and the path "/a/b" this gives "NN1:/a/b"; without a label,
        // just the path.
        return (nameNodeString == null ? "" : nameNodeString + ":") + path;
    }

    public void write(DataOutput out) throws IOException {
        // writeUTF caps the path at 65535 encoded bytes and throws beyond that; the field order
        // here must match readFields.
        out.writeUTF(path);
        out.writeLong(len);
        out.writeBoolean(isDir);
        out.writeShort(replication);
        locatedBlock.write(out);
    }

    public void readFields(DataInput in) throws IOException {
        path = in.readUTF();
        len = in.readLong();
        isDir = in.readBoolean();
        replication = in.readShort();
        // A fresh LocatedBlock is read each time rather than filling the current one, so a
        // LocatedBlock handed out earlier keeps its old values; nameNodeString is not on the wire
        // and is left untouched.
        locatedBlock = new LocatedBlock();
        locatedBlock.readFields(in);
    }
}
