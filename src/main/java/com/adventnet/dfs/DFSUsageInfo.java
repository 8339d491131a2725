/*
 * Accumulates usage totals for a listing of DFS entries, fed one DFSFileInfo at a time through
 * addFileInfo. A directory entry only bumps subPathCount. A file adds its length to the block
 * counts and sizes, split by whether its located block is archived. Usage figures weight archived
 * bytes by 2 and other bytes by 3, while the single-copy sizes add the raw length. The setters
 * overwrite any counter directly, and toString prints every counter with basePath labelled as
 * dfsPath.
 */
package com.adventnet.dfs;

import java.util.StringJoiner;

import org.apache.hadoop.dfs.DFSFileInfo;

public class DFSUsageInfo
{
    /**
     * Set only by the one-argument constructor and has no setter, so an instance made with the
     * no-argument constructor prints dfsPath='null'.
     */
    private String basePath;


    /**
     * Number of directory entries seen by addFileInfo.
     */
    int subPathCount;

    int totalBlockCount;

    int normalBlockCount;

    int archivalBlockCount;

    /**
     * Counted on top of the normal or archival count, so a zero-length file raises both
     * emptyBlockCount and one of those.
     */
    int emptyBlockCount;


    /**
     * Raw byte total; it equals normalSingleCopySize plus archivalSingleCopySize as long as only
     * addFileInfo has updated them.
     */
    long totalSingleCopySize;

    long normalSingleCopySize;

    long archivalSingleCopySize;

    /**
     * Equals normalUsage plus archivalUsage while only addFileInfo writes them; calling the
     * setters can break that sum.
     */
    long totalUsage;

    long normalUsage;

    long archivalUsage;

    public DFSUsageInfo()
    {

    }

    public DFSUsageInfo(String basePath)
    {
        this.basePath = basePath;
    }

    public String getBasePath()
    {
        return basePath;
    }

    public int getSubPathCount()
    {
        return subPathCount;
    }

    public void setSubPathCount(int subPathCount)
    {
        this.subPathCount = subPathCount;
    }

    public int getTotalBlockCount()
    {
        return totalBlockCount;
    }

    public void setTotalBlockCount(int totalBlockCount)
    {
        this.totalBlockCount = totalBlockCount;
    }

    public int getNormalBlockCount()
    {
        return normalBlockCount;
    }

    public void setNormalBlockCount(int normalBlockCount)
    {
        this.normalBlockCount = normalBlockCount;
    }

    public int getArchivalBlockCount()
    {
        return archivalBlockCount;
    }

    public void setArchivalBlockCount(int archivalBlockCount)
    {
        this.archivalBlockCount = archivalBlockCount;
    }

    public int getEmptyBlockCount()
    {
        return emptyBlockCount;
    }

    public void setEmptyBlockCount(int emptyBlockCount)
    {
        this.emptyBlockCount = emptyBlockCount;
    }

    public long getTotalSingleCopySize()
    {
        return totalSingleCopySize;
    }

    public void setTotalSingleCopySize(long totalSingleCopySize)
    {
        this.totalSingleCopySize = totalSingleCopySize;
    }

    public long getNormalSingleCopySize()
    {
        return normalSingleCopySize;
    }

    public void setNormalSingleCopySize(long normalSingleCopySize)
    {
        this.normalSingleCopySize = normalSingleCopySize;
    }

    public long getArchivalSingleCopySize()
    {
        return archivalSingleCopySize;
    }

    public void setArchivalSingleCopySize(long archivalSingleCopySize)
    {
        this.archivalSingleCopySize = archivalSingleCopySize;
    }

    public long getTotalUsage()
    {
        return totalUsage;
    }

    public void setTotalUsage(long totalUsage)
    {
        this.totalUsage = totalUsage;
    }

    public long getNormalUsage()
    {
        return normalUsage;
    }

    public void setNormalUsage(long normalUsage)
    {
        this.normalUsage = normalUsage;
    }

    public long getArchivalUsage()
    {
        return archivalUsage;
    }

    public void setArchivalUsage(long archivalUsage)
    {
        this.archivalUsage = archivalUsage;
    }

    /**
     * For example, a non-archived 100-byte file adds 100 to totalSingleCopySize and
     * normalSingleCopySize, and 300 to normalUsage and totalUsage; the same file, archived, adds
     * 200 to both usage fields instead.
     */
    public void addFileInfo(DFSFileInfo info)
    {
        if (info.isDir())
        {
            subPathCount++;
        }
        else
        {
            long size=info.getLen();
            // A zero length does not skip the rest: the file still counts as a block and as normal
            // or archival.
            if(size == 0) {
                emptyBlockCount++;
            }
            totalSingleCopySize+= size;
            totalBlockCount++;
            if(info.getLocatedBlock().getBlock().isArchived())
            {
                archivalBlockCount++;
                archivalSingleCopySize+=size;
                // size is a long, so the doubled and tripled products are computed in long
                // arithmetic.
                archivalUsage+=size*2;
                totalUsage+=size*2;
            }
            else
            {
                normalBlockCount++;
                normalSingleCopySize+=size;
                normalUsage+=size*3;
                totalUsage+=size*3;
            }
        }
    }

    @Override
    public String toString()
    {
        // Produces text such as "DFSUsageInfo[dfsPath='/a', subPathCount=2, ...]", with the fields
        // in declaration order.
        return new StringJoiner(", ", DFSUsageInfo.class.getSimpleName() + "[", "]")
                .add("dfsPath='" + basePath + "'")
                .add("subPathCount=" + subPathCount)
                .add("totalBlockCount=" + totalBlockCount)
                .add("normalBlockCount=" + normalBlockCount)
                .add("archivalBlockCount=" + archivalBlockCount)
                .add("emptyBlockCount=" + emptyBlockCount)
                .add("totalSingleCopySize=" + totalSingleCopySize)
                .add("normalSingleCopySize=" + normalSingleCopySize)
                .add("archivalSingleCopySize=" + archivalSingleCopySize)
                .add("totalUsage=" + totalUsage)
                .add("normalUsage=" + normalUsage)
                .add("archivalUsage=" + archivalUsage)
                .toString();
    }
}
