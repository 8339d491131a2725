package com.zoho.zdfs.fs;

/**
 * Filter objects for DFS to match against, so we can specify a subset
 * of files to list or operate against.
 */
public interface PathFilter {
    // Is the path included in this set?
	boolean accept(Path f);
}
