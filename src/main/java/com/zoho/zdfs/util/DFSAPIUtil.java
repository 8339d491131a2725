/*
 * Resolves a block id to its storage path by asking a namenode, with per-datacenter caches in
 * front of the remote call. getPathForBlock checks the caches first, then queries the standby
 * namenode named in the grid config. Only when that connection is refused does it ask the main
 * namenode at the configured port. Found paths are cached separately for the main and remote
 * datacenter, and a block reported missing is cached as invalid only for the main datacenter.
 * Configuration and caches live in a lazily loaded holder, so they are read once and shared by all
 * callers.
 */
package com.zoho.zdfs.util;

import com.zoho.zdfs.conf.Configuration;

import java.net.URI;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.DistributedFileSystem;
import org.json.JSONObject;

public class DFSAPIUtil
{
    public static final Log LOG = LogFactory.getLog("com.zoho.zdfs.util.DFSAPIUtil");


    /**
     * Loaded on the first getPathForBlock call; the port, cache sizes and expiry below are fixed
     * at that point.
     */
    private static class Holder
    {
        static Configuration conf = new Configuration();

        /**
         * Falls back to 54310 when fs.default.port is unset, and is used only to build the main
         * namenode address.
         */
        public static int port = conf.getInt("fs.default.port", DFSPortConstants.NAMENODE_DEFAULT_LISTEN_PORT);

        static int validBlkCacheSize = conf.getInt("dfs.valid.block.cache.size", 2000);
        static int inValidBlkCacheSize = conf.getInt("dfs.invalid.block.cache.size", 4000);
        /**
         * Defaults to five minutes (300000 ms), after which cached paths and invalid marks count
         * as absent and the namenode is asked again.
         */
        static long cacheExpiryTime = conf.getLong("dfs.cache.expiry.interval", TimeUnit.MINUTES.toMillis(5));

        final static ExpiryLRUCache<NNIpVsBlockId, String> MAIN_VALID_BLKS = new ExpiryLRUCache<>(validBlkCacheSize, cacheExpiryTime);
        final static ExpiryLRUCache<NNIpVsBlockId, String> REM_VALID_BLKS = new ExpiryLRUCache<>(validBlkCacheSize, cacheExpiryTime);

        /**
         * Values here are always null, so presence is tested with containsKey rather than get.
         */
        final static ExpiryLRUCache<NNIpVsBlockId, Void> MAIN_INVALID_BLKS = new ExpiryLRUCache<>(inValidBlkCacheSize, cacheExpiryTime);
    }


    public static String getPathForBlock(String blockId, JSONObject gridConfigDetails, String clusterIp, boolean isMainDc) throws Exception
    {
        String mainNN = gridConfigDetails.getString("dfs.namenode.ip") + ":" + Holder.port;
        String SlaveNN = gridConfigDetails.getJSONObject("dfs.standbynninfo").getString("standByNameNodeIp");

        // Runs before the cache lookup, so a malformed id never reaches the caches or a namenode.
        long blkLong = parseBlockId(blockId); // throws if the id doesn't start with blk_

        // Keys use the caller's clusterIp rather than the namenode actually queried, so the same
        // block id under different clusters is cached separately.
        NNIpVsBlockId nnIpVsBlockId = new NNIpVsBlockId(clusterIp, blkLong);
        if (isMainDc && Holder.MAIN_VALID_BLKS.containsKey(nnIpVsBlockId))
        {
            return Holder.MAIN_VALID_BLKS.get(nnIpVsBlockId);
        }
        else if (isMainDc && Holder.MAIN_INVALID_BLKS.containsKey(nnIpVsBlockId))
        {
            return null; // block is cached as invalid in main dc
        }
        else if(!isMainDc && Holder.REM_VALID_BLKS.containsKey(nnIpVsBlockId))
        {
            return Holder.REM_VALID_BLKS.get(nnIpVsBlockId);
        }

        DistributedFileSystem dfs = null;
        String path = null;
        boolean missing = false;

        try
        {
            dfs = new DistributedFileSystem();
            dfs.initialize(new URI("http://" + SlaveNN), Holder.conf, false);
            path = dfs.getPathForBlock(blockId);
        }
        catch (Exception e)
        {
            // The message text decides the outcome. "Not available" marks the block missing, a
            // refused connection retries on the main namenode, and anything else is only logged
            // and returns null.
            if (e.getMessage().contains("Block not available for blockId"))
            {
                missing = true;
                LOG.warn("BLOCK NOT AVAILABLE :: BLOCK ID -> " + blockId + " , DC -> "+(isMainDc ? "MAIN " : "REM ")+" : " + SlaveNN);
            }
            else if (e.getMessage().contains("Connection refused"))
            {
                LOG.error("EXCEPTION OCCURRED IN SLAVE [" + SlaveNN + "], SO CONNECTING TO MASTER -> " + mainNN + " :: " + StringUtils.stringifyException(e));
                path = getPathForBlockFromMaster(blockId, new URI("http://" + mainNN), gridConfigDetails, isMainDc);
            }
            else
            {
                LOG.error("Exception while getting Path For Block [" + blockId + "] From NameNode [" + mainNN + "] :: " + StringUtils.stringifyException(e));
            }
        }
        finally
        {
            // Runs whether or not the lookup threw, so the cache update sees the final path from
            // either namenode.
            closeDFS(dfs);

            if (isMainDc && path != null)
            {
                Holder.MAIN_VALID_BLKS.put(nnIpVsBlockId, path);
            }
            else if (!isMainDc && path != null)
            {
                Holder.REM_VALID_BLKS.put(nnIpVsBlockId, path);
            }
            else if(isMainDc && missing)
            {
                // Only the main datacenter remembers missing blocks. A null result from the master
                // fallback or from any other error leaves missing false, so it is not cached and
                // is queried again next time.
                Holder.MAIN_INVALID_BLKS.put(nnIpVsBlockId);
            }
        }
        return path;
    }

    private static long parseBlockId(String blockId) throws Exception
    {
        if(!blockId.startsWith("blk_"))
        {
            throw new Exception("INVALID BLOCK ID -> "+blockId+", BLOCK ID MUST BE STARTING WITH 'blk_'. PLEASE CHECK THE INPUT.");
        }

        // "blk_123" yields 123. A non-numeric or out-of-range suffix throws NumberFormatException,
        // and a null id throws NullPointerException at startsWith.
        return Long.parseLong(blockId.substring(4));
    }

    /**
     * Makes the same query as the standby path, but with no further fallback and no caching; any
     * failure is logged and yields null.
     */
    private static String getPathForBlockFromMaster(String blockId, URI uri, JSONObject gridConfigDetails, boolean isMainDc)
    {
        DistributedFileSystem dfs = null;
        String path = null;

        try
        {
            dfs = new DistributedFileSystem();
            dfs.initialize(uri, Holder.conf, false);
            path = dfs.getPathForBlock(blockId);
        }
        catch (Exception e)
        {
            if (e.getMessage().contains("Block not available for blockId")) {
                LOG.warn("BLOCK NOT AVAILABLE :: BLOCK ID -> " + blockId + " , DC -> "+(isMainDc ? "MAIN " : "REM ")+" : " + uri.getHost());
            }
            else
            {
                LOG.error("Exception while getting Path For Block [" + blockId + "] From NameNode [" + uri.getHost() + "] :: "+" json : "+gridConfigDetails+ StringUtils.stringifyException(e));
            }
        }
        finally
        {
            closeDFS(dfs);
        }

        return path;
    }

    /**
     * Logs and swallows close failures, so cleanup in callers' finally blocks never throws.
     */
    public static void closeDFS(DistributedFileSystem dfs)
    {
        if(dfs != null)
        {
            try
            {
                dfs.close();
            }
            catch (Exception e)
            {
                LOG.error("EXCEPTION WHILE CLOSING DFS " + StringUtils.stringifyException(e));
            }
        }
    }

    /**
     * Cache key pairing a cluster IP with the numeric block id. Value-based equals and hashCode
     * let a freshly built key find an existing entry.
     */
    static class NNIpVsBlockId
    {
        String nameNodeIp;
        long blockId;

        public NNIpVsBlockId(String nameNodeIp, long blockId)
        {
            this.nameNodeIp = nameNodeIp;
            this.blockId = blockId;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            NNIpVsBlockId that = (NNIpVsBlockId) o;
            return blockId == that.blockId && Objects.equals(nameNodeIp, that.nameNodeIp);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(nameNodeIp, blockId);
        }
    }
}
