/*
 * Holds a file path and resource id supplied at construction, plus blockId, isCompressed (a
 * String) and length, which have no setters and so can only be filled by code in the same package.
 */
package com.adventnet.dfs;

public class FileResourceInfo
{
    String filePath;
    public String getFilePath()
    {
        return filePath;
    }

    String resourceId;
    public String getResourceId()
    {
        return resourceId;
    }

    String blockId;
    public String getBlockId()
    {
        return blockId;
    }

    String isCompressed;
    public String getIsCompressed()
    {
        return isCompressed;
    }

    long length;
    public long getLength()
    {
        return length;
    }

    public FileResourceInfo(String filePath, String resourceId)
    {
        super();
        this.filePath = filePath;
        this.resourceId = resourceId;
    }
}
