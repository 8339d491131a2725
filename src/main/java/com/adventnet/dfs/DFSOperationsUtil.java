/*
 * Fetches datanode reports for a grid: each method borrows a connection from DFSClientPool for the
 * grid id, asks it for datanode stats or status info, and closes it in finally. Any exception,
 * including a DFSException from obtaining the connection, is caught and logged at INFO. Callers
 * therefore get null on failure rather than an exception and must check for it.
 */
package com.adventnet.dfs;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hadoop.dfs.DNStatusInfo;
import org.apache.hadoop.dfs.DatanodeInfo;
import org.apache.hadoop.dfs.DistributedFileSystem;

public class DFSOperationsUtil {

    static final Logger LOG = Logger.getLogger(DFSOperationsUtil.class.getName());

    public static DatanodeInfo[] getDataNodeInfoForGrid(String gridId) throws DFSException {
        DistributedFileSystem dfs = null;
        try {
            dfs = DFSClientPool.getDFSConnection(gridId, false);
            // The result is taken before finally closes the connection, so the returned array was
            // already fetched.
            return dfs.getDataNodeStats();
        } catch (Exception e) {
            LOG.log(Level.INFO, "Exception while getting datanodeinfo for grid," , e );
        }
        finally {
            if(dfs != null) {
                try {
                    dfs.close();
                } catch (IOException ioException) {
                    LOG.log(Level.INFO, "Exception while closing dfs instance,", ioException);

                }
            }
        }
        // Reached only when the try block threw.
        return null;
    }

    public static DNStatusInfo[] getDNStatusInfoForGrid(String gridId) throws DFSException {
        DistributedFileSystem dfs = null;
        try {
            dfs = DFSClientPool.getDFSConnection(gridId, false);
            return dfs.getDNStatusInfo();
        } catch (Exception e) {
            LOG.log(Level.INFO, "Exception while getting datanodestatusinfo for grid,", e);

        } finally {
            if (dfs != null) {
                try {
                    dfs.close();
                } catch (IOException ioException) {
                    LOG.log(Level.INFO, "Exception while closing dfs instance,", ioException);

                }
            }
        }
        return null;
    }
}
