/*
 * Opens an output stream for an archival write for a DFSClient. writeArch reads the request
 * options and rejects a big-file path whose directory already exists. It then calls
 * setDFSConnectionForArchWrite, which can move the client to another name node and connection.
 * Only after that does it take a write permission from DFSClientPool and create the file. The name
 * node string and connection are changed on the client itself, so later calls on the same
 * DFSClient also go to that grid.
 */
package com.adventnet.dfs;

import com.adventnet.dfs.limiter.DFSRLOperationConstants;
import com.adventnet.dfs.util.DFSLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.DistributedFileSystem;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles archival write operations, switching the client to an archival grid when needed.
 */
class ArchivalWriteHandler   {

    public static final Log LOG = LogFactory.getLog("com.adventnet.dfs.ArchivalWriteHandler");



    /**
     * Each option keeps its default unless the request has its key. A JSONException stops reading
     * at the failing key and is only logged, so the options not yet read keep their defaults.
     */
    public OutputStream writeArch(DFSClient dfsClient, JSONObject request) throws DFSException {
        String filePath = null;
        String compressionKind = "gzip";
        boolean bigFileWrite = false;
        boolean overwrite = false;
        boolean drWrite = true;
        boolean useBlockPooling = false;
        long fileSize = 0;
        try {
            filePath =  request.has("filePath") ? request.getString("filePath") : filePath ;
            overwrite = request.has("overwrite") ? request.getBoolean("overwrite") : overwrite;
            drWrite = request.has("drWrite") ? request.getBoolean("drWrite") : drWrite;
            useBlockPooling = request.has("useBlockPooling") ? request.getBoolean("useBlockPooling") : useBlockPooling;
            bigFileWrite = request.has("bigFileWrite") ? request.getBoolean("bigFileWrite") : bigFileWrite;
            fileSize = request.has("fileSize") ? request.getLong("fileSize") : fileSize;
            // compressionKind wins when present. Otherwise gzipWrite set to false gives "none",
            // and every other case gives "gzip": {"gzipWrite": false} yields "none", and {} yields
            // "gzip".
            compressionKind = request.has("compressionKind") ? request.getString("compressionKind") : (request.has("gzipWrite") && !request.getBoolean("gzipWrite") ? "none" : "gzip");
        } catch (JSONException e) {
            String errMsg = DFSLogger.getMessage(new Object[] { "error in JSON parsing for ", filePath });
            LOG.info(errMsg);
        }

        JSONObject jsonObject = new JSONObject();

        if(bigFileWrite) {
            // filePath must contain a "/" here, because the directory is everything before the
            // last slash: "arch/run7/part.gz" checks "arch/run7". Without a slash, substring(0,
            // -1) throws.
            assert filePath != null;
            String dirPath = filePath.substring(0, filePath.lastIndexOf("/"));
            boolean exists = dfsClient.directoryExist(dirPath);
            if (exists) {
                throw new DFSException("Archival BigFile Path should be unique." + " Directory already exists:" + dfsClient.getBasePath() + "/" + dirPath);
            }
            jsonObject.put("bigFileWrite", true)
                      .put("fileSize", fileSize);
        }

        String completePath = dfsClient.getBasePath() + "/" + filePath;
        // Must run before the connection is read and the permission is taken below. It can replace
        // both the connection and the name node string on dfsClient.
        setDFSConnectionForArchWrite(dfsClient);
        
        DistributedFileSystem dfs = dfsClient.getDFSConnection();

        DFSClientPool.acquirePermission(dfsClient.getNameNodeString(), DFSRLOperationConstants.WRITE, dfsClient.getBasePath());

        jsonObject.put("path", completePath.toString())
                    .put("overwrite", overwrite)
                    .put("replication", 2) // By Default Block Replication Should be 2.
                    .put("compressionKind", "none")
                    .put("archWrite", true)
                    .put("drWrite", drWrite)
                    .put("useBlockPooling", useBlockPooling);
        
        try {
            // The match ignores case. Any value other than gzip, such as "none", returns the raw
            // stream.
            if(compressionKind.equalsIgnoreCase("gzip")) {
                return new GZIPOutputStream(dfs.create(jsonObject));
            }
            else {
                return dfs.create(jsonObject);
            }
        } catch (IOException ioException) {
            LOG.info("Exception during writeArch:",ioException);
            throw new DFSException(ioException.getMessage());
        }
    }

    /**
     * Keeps the current connection if it exists and its name node allows archival writes.
     * Otherwise it closes that connection (a close failure only gets a debug log) and asks
     * DFSClientPool for an archival name node for the client's type. It then installs that node
     * and its connection on the client, and throws DFSException when there is no node or no
     * connection.
     */
    private void setDFSConnectionForArchWrite(DFSClient dfsClient) throws DFSException {
        DistributedFileSystem dfs = null;
        dfs = dfsClient.getDFSConnection();
        if(dfs != null) {
            String nnString = dfsClient.getNameNodeString();
            if(DFSClientPool.isArchWriteAllowed(nnString)){
                return ;
            } else {
                try {
                    dfs.close();
                } catch (IOException ioException) {
                    LOG.debug("Exception while closing dfs.");
                }
            }
        }
        String archNameNodeId = DFSClientPool.getAvailableNameNodeForArchWrite(dfsClient.getClientType());
        if(archNameNodeId != null) {
            DistributedFileSystem dfsConnection = DFSClientPool.getDFSConnection(archNameNodeId, false);
            if(dfsConnection == null) {
                throw new DFSException("Unable to get DFSConnection for archival write, archivalGridId:"+ archNameNodeId);
            } else {
                dfsClient.setNameNodeString(archNameNodeId);
                dfsClient.setDFSConnection(dfsConnection);
                return ;
            }
        }
        else {
            throw new DFSException("Unable to get DFSConnection to any Archival Grid");
        }
    }
}
