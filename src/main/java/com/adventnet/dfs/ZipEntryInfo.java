/*
 * Plain holder for a zip entry's name, the name of its zip file and its size, with getters,
 * setters and a readable toString.
 */
package com.adventnet.dfs;

public class ZipEntryInfo {

    private long size;
    private String zipEntryName;

    private String zipFileName;

    public ZipEntryInfo() {
        super();
    }

    public ZipEntryInfo(String zipFileName, String zipEntryName, long size) {
        super();
        this.zipFileName = zipFileName;
        this.zipEntryName = zipEntryName;
        this.size = size;
    }

    /**
     * Returns this so that calls can be chained, unlike the other setters, which return void.
     */
    public ZipEntryInfo setSize(long size) {
        this.size = size;
        return this;
    }

    @Override
    public String toString() {
        return "ZipEntryInfo{" +
                "zipFileName='" + zipFileName + '\'' + ", zipEntryName='" + zipEntryName + '\'' + ", size=" + size +
                '}';
    }

    public void setZipFileName(String zipFileName) {
        this.zipFileName = zipFileName;
    }

    public void setZipEntryName(String zipEntryName) {
        this.zipEntryName = zipEntryName;
    }

    public long getSize() {
        return size;
    }

    public String getZipEntryName() {
        return zipEntryName;
    }

    public String getZipFileName() {
        return zipFileName;
    }
}
