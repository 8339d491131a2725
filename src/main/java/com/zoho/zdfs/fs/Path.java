/*
 * Normalises path strings so that equality and hashing treat spellings of the same path as one.
 */
package com.zoho.zdfs.fs;

/**
 * A path in the file system, held as its string with repeated '/' collapsed and no trailing '/'
 * (except for the root itself), so that two spellings of one path are equal.
 */
public class Path {

    private final String path;

    public Path(String path) {
        // "a//b/" becomes "a/b", and "//" becomes "/".
        String p = path.replaceAll("/{2,}", "/");
        // The length check keeps the root "/" intact.
        if (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        this.path = p;
    }

    /** The last component of the path. */
    public String getName() {
        // Returns the part after the last '/', so "/a/b" gives "b" and "/" gives an empty name. A
        // path with no '/' is returned whole.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public String toString() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Path && path.equals(((Path) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
