/*
 * Wraps a listing entry as a Path: the path string comes from the entry, and every other query
 * reads through to the stored entry or its located block, which is kept by reference.
 */
package org.apache.hadoop.dfs;

import com.zoho.zdfs.fs.Path;

/**
 * A path returned by the listings and details of the distributed file system, carrying its
 * listing entry: size, kind, replica locations ("host:port"), block creation time, replication and
 * the block's version.
 */
public class DfsPath extends Path {

    private final DFSFileInfo info;

    public DfsPath(DFSFileInfo info) {
        super(info.getPath());
        this.info = info;
    }

    public long length() {
        return info.getLen();
    }

    public boolean isDirectory() {
        return info.isDir();
    }

    public String[] getLocations() {
        // One name per replica location, in the order the located block lists them; no locations
        // give an empty array.
        DatanodeInfo[] locs = info.getLocatedBlock().getLocations();
        String[] names = new String[locs.length];
        for (int i = 0; i < locs.length; i++) {
            names[i] = locs[i].getName();
        }
        return names;
    }

    public long getBlockCreationTime() {
        return info.getLocatedBlock().getBlock().getCreatedTime();
    }

    public short getReplication() {
        return info.getReplication();
    }

    public long getVersion() {
        return info.getLocatedBlock().getBlock().getVersion();
    }
}
