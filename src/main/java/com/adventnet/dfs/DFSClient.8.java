package com.adventnet.dfs;

import com.adventnet.dfs.limiter.DFSRLOperationConstants;
import com.adventnet.dfs.util.DFSLogger;
import com.adventnet.dfs.util.InputValidationUtil;
import com.adventnet.dfs.util.ulid.Ulid;
import com.adventnet.dfs.util.ulid.UlidFactory;
import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.fs.FSDataOutputStream;
import com.zoho.zdfs.fs.Path;
import com.zoho.zdfs.ipc.RemoteException;
import com.zoho.zdfs.util.StringUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.DFSClientListener;
import org.apache.hadoop.dfs.DistributedFileSystem;
import org.apache.hadoop.dfs.LogsClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one file system connection together with atomic-mode state and the last write response.
 * The write methods change all three.
 */
public class DFSClient implements DFSClientListener {


    public static final Log LOG = LogFactory.getLog("com.adventnet.dfs.DFSClient");

    private DistributedFileSystem dfs = null;

    private String basePath = null;
    private String nameNodeString = null;

    /**
     * These control atomic mode: writes are added to an atomic set, and with atomicWithCount they
     * are limited by a file count instead of rate-limit permission.
     */
    private boolean atomic = false;
    private boolean atomicWithCount = false;
    private int atomicLimit = 0;
    private int atomicFileCount = 0;

    private WriteResponse currentWriteResponse = null;

    ResourceHandler resourceHandler;


    public OutputStream writeAsResource(JSONObject request) throws DFSException {
        verifyDFSClientMode(113);
        verifyUserContext();
        if (request == null) {
            throw new DFSException("input parameters are null ");
        }
        String filePath = request.has("filePath") ? request.getString("filePath") : null;
        // drWrite, gzipWrite and deleteOldResource default to true when absent. bigFileWrite and
        // updateResource default to false, and fileSize defaults to 0.
        boolean drWrite = !request.has("drWrite") || request.getBoolean("drWrite");
        boolean bigFileWrite = request.has("bigFileWrite") && request.getBoolean("bigFileWrite");
        long fileSize = request.has("fileSize") ? request.getLong("fileSize") : 0L;
        boolean gzipWrite = !request.has("gzipWrite") || request.getBoolean("gzipWrite");
        boolean isUpdateReq = request.has("updateResource") && request.getBoolean("updateResource");
        boolean deleteOldResource = !request.has("deleteOldResource")||request.getBoolean("deleteOldResource");
        // This removes the flag from the caller's own object, so the request printed in the error
        // below no longer contains it.
        request.remove("updateResource");
        Path path;
        String resourceId = null;
        String blockId = null;
        String filePathWithResource = null;
        boolean isNotEpochResourceId = true;
        Ulid ulid ;
        if (filePath == null) {
            throw new DFSException("filePath cannot be null. kindly check and provide proper filepath");
        }
        if (isUpdateReq) {
            // In atomic mode the existing handler is kept, so several updates in one atomic set
            // share it. Outside atomic mode each update gets a new handler.
            if(!atomic) {
                resourceHandler = new ResourceHandler(this);
                resourceHandler.setDeleteOldResource(deleteOldResource);
            }
            resourceId = request.has("resourceId") ? request.getString("resourceId") : null;
            blockId = request.has("blockId") ? request.getString("blockId") : null;
            // Only a valid resource id means the old file lives at "path#_id". Any other id,
            // including an absent one, means the old file is the plain filePath.
            isNotEpochResourceId = UlidFactory.isValidResourceId(resourceId);
            boolean isAvail = true;
            if(isNotEpochResourceId) {
                isAvail = validateOldResource(constructFilePath(filePath, resourceId), blockId);
            } else {
                isAvail = validateOldResource(filePath, blockId);
            }
            if(!isAvail){
                // Clearing the handler keeps a failed update from leaving it attached to the next
                // write response.
                resourceHandler = null;
                throw new DFSException("Old Resource is not available, Kindly check the input:" + request);
            }
            ulid = UlidFactory.randomULID();
            // An update always writes to a new path made of the caller's path plus a fresh random
            // ULID, so the old resource stays in place until its handler deals with it.
            filePathWithResource = constructFilePath(filePath, ulid.toString());
        } else {
            // A plain write keeps the caller's path unchanged. The epoch ULID appears only as the
            // id in the write response.
            ulid = UlidFactory.randomEpochULID();
            filePathWithResource = filePath;
        }
        validateFilePath(filePathWithResource);
        path = getCompletePath(filePathWithResource);
        // The full path is added to the atomic set before any validation of its size or
        // connection.
        checkAndAddInAtomicSet(path.toString());
        if (bigFileWrite) {
            // The big-file check can turn the flag off, in which case the small-file checks below
            // run instead.
            bigFileWrite = validateBigFileWrite(filePathWithResource, fileSize);
        }
        if (!bigFileWrite) {
            validateSmallFileWrite(filePathWithResource);
        }
        if (dfs == null) {
            setDFSConnection("", true);
        }
        // In counted atomic mode the file-count check takes the place of the rate-limit
        // permission; only the other modes acquire a WRITE permission.
        if(atomic && atomicWithCount) {
            checkAndUpdateFileCount();
        }
        else
            DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.WRITE, basePath);
        try
        {
            boolean availability = true;
            // Node capacity is only checked for writable clients. Otherwise availability stays
            // true.
            if (getForWritable()) {
                availability = DFSClientPool.checkNNCapacity(nameNodeString);
            }
            LogsClient.pushDFSApiUsageDetails("writeAsResource", path.toString(), nameNodeString, "");
            String compressionKind = gzipWrite ? "gzipWrite" : "none";
            JSONObject jsonObject = new JSONObject();
            // overwrite is false, so create must not replace an existing file at the new path.
            jsonObject.put("path", path.toString()).put("overwrite", false)
                    .put("bufferSize", 4096).put("compressionKind", compressionKind)
                    .put("drWrite", drWrite).put("availability", availability)
                    .put("bigFileWrite", bigFileWrite).put("fileSize", fileSize);
            if (isUpdateReq) {
                String oldResourcePath = null;
                // This must pick the old path by the same rule as the availability check above, or
                // the server would be pointed at a different file than the one just checked.
                if(isNotEpochResourceId) {
                    oldResourcePath = getCompletePath(constructFilePath(filePath, resourceId)).toString();
                }else
                    oldResourcePath = getCompletePath(filePath).toString();
                jsonObject.put("oldResourcePath", oldResourcePath)
                        .put("oldResourceBlockId", blockId);
                // The old resource is registered before create, so it is recorded even if create
                // then fails.
                checkAndAddOldResource(oldResourcePath, blockId);
            }
            adjustMinReplication(jsonObject);
            FSDataOutputStream out = dfs.create(jsonObject);
            // The response is built only after create returns, and it replaces the previous
            // response on both this client and the file system.
            currentWriteResponse = new WriteResponse.WriteResponseBuilder(nameNodeString, ulid.toString(), path.toString()).build();
            currentWriteResponse.setResourceHandler(resourceHandler);
            dfs.setCurrentWriteResponse(currentWriteResponse);
            return out;
        } catch (RemoteException re) {
            try {
                String pathStr = path.toString();
                String exceptionTrace = StringUtils.stringifyException(re);
                if (re.getMessage().contains("MIN_REPLICATION")) {
                    String errMsg = DFSLogger.getMessage(new Object[]{"MinReplication not met for ", path});
                    LOG.info(errMsg);
                    String clientName = dfs.getClientName();
                    dfs.sendErrorReport("WRITE_FILE", pathStr, 106, errMsg, clientName, exceptionTrace, "MIN_REPLICATION_NOT_MET");
                    throw new DFSException(errMsg, 106);
                } else if (re.getMessage().contains("has been locked, please unlock for further operation")) {
                    String errMsg = DFSLogger.getMessage(new Object[]{path, " has been locked, please unlock for further operation"});
                    LOG.info(errMsg);
                    pushLog("WRITE_FILE", pathStr, 103, errMsg, exceptionTrace, "LOOKUP_LOCKED");
                    throw new DFSException(errMsg, 103);
                } else if (re.getMessage().contains(" lookup is already assigned for big file")) {
                    String errMsg = DFSLogger.getMessage(new Object[]{path, " has been assigned already to a big file, please use distinct distinct lookup/path"});
                    LOG.info(errMsg);
                    throw new DFSException(errMsg, 122);
                } else if (re.getMessage().equals("DFS NameNode Capacity Reached, try another NameNode")) {
                    String errMsg = DFSLogger.getMessage(new Object[]{path, " DFS NameNode Capacity Reached, try another NameNode"});
                    pushLog("WRITE_FILE", pathStr, 124, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
                } else if (re.getMessage().contains("Namenode Block Count reached its threshold")) {
                    String errMsg = DFSLogger.getMessage(new Object[]{path, " Namenode Block Count reached its threshold, try another NameNode"});
                    pushLog("WRITE_FILE", pathStr, 124, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
                    LOG.info(errMsg);
                } else {
                    String errMsg = DFSLogger.getMessage(new Object[]{path, " Write Operation failed"});
                    pushLog("WRITE_FILE", pathStr, 119, errMsg, exceptionTrace, "WRITE_OPERATION_FAILED");
                    throw new DFSException(re.getMessage(), re, 119);
                }
            } catch (Exception ie) {
                LOG.info("Error occurred during overwrite operation:: " + StringUtils.stringifyException(ie) + " " + filePath);
            }
            handleSafeMode(re);
        } catch (UndeclaredThrowableException ut) {
            // Any undeclared throwable ends atomic mode and resets its counters before the cause
            // is rethrown.
            atomic = false;
            atomicWithCount = false;
            atomicFileCount = 0;
            atomicLimit = 0;
            Throwable th = ut.getUndeclaredThrowable();
            if (th != null) {
                throw new DFSException(th.getMessage(), th);
            } else
                throw ut;
        } catch (IOException io) {
            String pathStr = path.toString();
            String exceptionTrace = StringUtils.stringifyException(io);
            LOG.info("Error while doing overwrite api :: " + filePath + " " + StringUtils.stringifyException(io));
            if (io.getMessage().endsWith("has been locked, please unlock for further operation")) {
                String errMsg = DFSLogger.getMessage(new Object[]{path, " has been locked, please unlock for further operation"});
                LOG.info(errMsg);
                pushLog("WRITE_FILE", pathStr, 103, errMsg, exceptionTrace, "LOOKUP_LOCKED");
                throw new DFSException(io.getMessage(), io, 303);
            } else if (io.getMessage().equals("DFS NameNode Capacity Reached, try another NameNode")) {
                String errMsg = DFSLogger.getMessage(new Object[]{path, " DFS NameNode Capacity Reached, try another NameNode"});
                pushLog("WRITE_FILE", pathStr, 124, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
            } else if (io.getMessage().contains("Namenode Block Count reached its threshold")) {
                String errMsg = DFSLogger.getMessage(new Object[]{path, " DFS Namenode Block Count reached its threshold, try another NameNode"});
                pushLog("WRITE_FILE", pathStr, 124, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
                LOG.info(errMsg);
            } else {
                String errMsg = DFSLogger.getMessage(new Object[]{path, " Write Operation failed"});
                pushLog("WRITE_FILE", pathStr, 119, errMsg, exceptionTrace, "OVERWRITE_OPERATION_FAILED");
                throw new DFSException(io.getMessage(), io);
            }
        } catch (Exception e) {
            LOG.info("Error while doing overwrite api :: " + filePath + " " + StringUtils.stringifyException(e));
            throw new DFSException(e.getMessage(), e);
        }

        return null;
    }


    /**
     * Checks that the old resource exists under the given block before an update may replace it.
     */
    private boolean validateOldResource(String filePath, String blockId) throws DFSException {
        return exists(filePath, blockId, true, false, true);
    }

    // A resource path is the file path and the resource id joined by "#_".
    String constructFilePath(String filePath, String resourceId) throws DFSException {
        if (InputValidationUtil.isNullOrEmpty(filePath) || InputValidationUtil.isNullOrEmpty(resourceId)) {
            throw new DFSException("Invalid resourceId / filepath ::" + filePath + " resourceId:" + resourceId);
        }
        return filePath + "#_" + resourceId;
    }

    private FileResourceInfo constructFileResourceInfo(String fileName) throws DFSException {
        // This splits on "#_" and keeps the first two pieces, so "logs/a.txt#_01ABC" gives path
        // "logs/a.txt" and resource "01ABC". Any further "#_" pieces are dropped.
        if (fileName.contains("#_")) {
            String vals[] = fileName.split("#_");
            return new FileResourceInfo(vals[0], vals[1]);
        }
        return new FileResourceInfo(fileName, null);
    }


    public InputStream readFromResource(JSONObject request) throws DFSException {
        return read(request);
    }

    // Block pooling is enabled only when both the caller and the pool allow it.
    private void validateBlockPooling(boolean useBlockPooling) {
        boolean useBP = false;
        // The flag is written into the connection's shared configuration, so it stays in effect
        // for later operations on the same connection.
        Configuration conf = dfs.getConf();
        if (useBlockPooling && DFSClientPool.useBlockPooling) {
            useBP = true;
        }
        conf.setBoolean("dfs.block.pooling.enable", useBP);
        LOG.debug("useBP:" + useBP);
    }


    @Deprecated
    public OutputStream overwrite(String filePath, String blockId, short replicationCount, boolean gzipWrite, boolean drWrite) throws DFSException {

        verifyDFSClientMode(127);
        verifyUserContext();

        logInfoMessage(DFSLogger.getMessage(new Object[]{"overwrite", filePath, blockId, replicationCount, gzipWrite, drWrite, getForWritable()}));
        validateFilePath(filePath);
        boolean result = checkBlockId(blockId);
        if (!result) {
            throw new DFSException("invalid blockId  filePath :: " + filePath + " BlockId :: " + blockId);
        }
        Path path = getCompletePath(filePath);
        LOG.warn("overwrite is deprecated, kindly use resource model, writeAsResource api instead.");
        if (dfs == null) {
            setDFSConnection("", true);
        }

        try {
            // Permission is acquired inside the try block, so a failure here goes through the same
            // handlers as a failed write. Each retry below acquires it again.
            DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.WRITE, basePath);
            boolean availability = true;
            if (getForWritable()) {
                availability = DFSClientPool.checkNNCapacity(nameNodeString);
            }
            LogsClient.pushDFSApiUsageDetails("overwrite", path.toString(), nameNodeString, blockId);
            return dfs.overwriteFile(path, blockId, 4096, replicationCount, getDefaultBlockSize(), gzipWrite, drWrite, availability);
        } catch (RemoteException re) {
            try {
                String pathStr = path.toString();
                String exceptionTrace = StringUtils.stringifyException(re);
                if (re.getMessage().contains("MIN_REPLICATION")) {
                    String errMsg = DFSLogger.getMessage(new Object[]{"MinReplication not met for ", path});
                    LOG.info(errMsg);
                    String clientName = dfs.getClientName();
                    dfs.sendErrorReport("WRITE_FILE", pathStr, 106, errMsg, clientName, exceptionTrace, "MIN_REPLICATION_NOT_MET");
                    throw new DFSException(errMsg, 106);
                } else if (re.getMessage().contains("has been locked, please unlock for further operation")) {
                    String errMsg = DFSLogger.getMessage(new Object[]{path, " has been locked, please unlock for further operation"});
                    LOG.info(errMsg);
                    pushLog("WRITE_FILE", pathStr, 103, errMsg, exceptionTrace, "LOOKUP_LOCKED");
                    throw new DFSException(errMsg, 103);
                } else if (re.getMessage().contains(" lookup is already assigned for big file")) {
                    String errMsg = DFSLogger.getMessage(new Object[]{path, " has been assigned already to a big file, please use distinct distinct lookup/path"});
                    LOG.info(errMsg);
                    String clientName = dfs.getClientName();
                    dfs.sendErrorReport("WRITE_FILE", pathStr, 122, errMsg, clientName, exceptionTrace, "BIG_FILE_LOOKUP_ALREADY_AVAILABLE");
                    throw new DFSException(errMsg, 122);
                } else if (re.getMessage().equals("DFS NameNode Capacity Reached, try another NameNode")) {
                    String errMsg = DFSLogger.getMessage(new Object[]{path, " DFS NameNode Capacity Reached, try another NameNode"});
                    pushLog("WRITE_FILE", pathStr, 124, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
                    setDFSConnection("", true);
                    // A full node leads to a new connection and a retry of the whole call.
                    return overwrite(filePath, blockId, replicationCount, gzipWrite, drWrite);
                } else if (re.getMessage().contains("Namenode Block Count reached its threshold")) {
                    String errMsg = DFSLogger.getMessage(new Object[]{path, " Namenode Block Count reached its threshold, try another NameNode"});
                    pushLog("WRITE_FILE", pathStr, 124, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
                    LOG.info(errMsg);
                    setDFSConnection("", true);
                    // When the block count has hit its threshold, the client is also marked
                    // non-writable, so the retry skips the capacity check.
                    setForWritable(false);
                    return overwrite(filePath, blockId, replicationCount, gzipWrite, drWrite);
                } else {
                    String errMsg = DFSLogger.getMessage(new Object[]{path, " Write Operation failed"});
                    pushLog("WRITE_FILE", pathStr, 119, errMsg, exceptionTrace, "WRITE_OPERATION_FAILED");
                    throw new DFSException(re.getMessage(), re, 119);
                }
            } catch (Exception ie) {
                LOG.info("Error occurred during overwrite operation:: " + StringUtils.stringifyException(ie) + " " + filePath);
            }
            handleSafeMode(re);
            overwrite(filePath, blockId, replicationCount, gzipWrite, drWrite);
        }
        catch (UndeclaredThrowableException ut) {
            // Atomic mode is switched off before the cause is rethrown.
            atomic=false;
            atomicWithCount=false;
            Throwable th =  ut.getUndeclaredThrowable();
            if(th != null) {
                throw new DFSException(th.getMessage(), th);
            }else
                throw ut;
        } catch (IOException io) {
            String pathStr = path.toString();
            String exceptionTrace = StringUtils.stringifyException(io);
            LOG.info("Error while doing overwrite api :: " + filePath + " " + StringUtils.stringifyException(io));
            if (io.getMessage().endsWith("has been locked, please unlock for further operation")) {
                String errMsg = DFSLogger.getMessage(new Object[]{path, " has been locked, please unlock for further operation"});
                LOG.info(errMsg);
                pushLog("WRITE_FILE", pathStr, 103, errMsg, exceptionTrace, "LOOKUP_LOCKED");
                throw new DFSException(io.getMessage(), io, 303);
            } else if (io.getMessage().equals("DFS NameNode Capacity Reached, try another NameNode")) {
                String errMsg = DFSLogger.getMessage(new Object[]{path, " DFS NameNode Capacity Reached, try another NameNode"});
                pushLog("WRITE_FILE", pathStr, 124, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
                setDFSConnection("", true);
                return overwrite(filePath, blockId, replicationCount, gzipWrite, drWrite);
            } else if (io.getMessage().contains("Namenode Block Count reached its threshold")) {
                String errMsg = DFSLogger.getMessage(new Object[]{path, " DFS Namenode Block Count reached its threshold, try another NameNode"});
                pushLog("WRITE_FILE", pathStr, 124, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
                LOG.info(errMsg);
                setDFSConnection("", true);
                setForWritable(false);
                return overwrite(filePath, blockId, replicationCount, gzipWrite, drWrite);
            } else {
                String errMsg = DFSLogger.getMessage(new Object[]{path, " Write Operation failed"});
                pushLog("WRITE_FILE", pathStr, 119, errMsg, exceptionTrace, "OVERWRITE_OPERATION_FAILED");
                throw new DFSException(io.getMessage(), io);
            }
        } catch (Exception e) {
            LOG.info("Error while doing overwrite api :: " + filePath + " " + StringUtils.stringifyException(e));
            throw new DFSException(e.getMessage(), e);
        }
        return null;
    }

    @Deprecated
    public String revertOverWrite(JSONObject json) throws DFSException, IOException {
        verifyUserContext();

        String filePath = null;
        String blockId = null;
        String oldBlockId = null;
        String overwriteId = null;
        boolean result = false;
        boolean deleteNewBlockFile = true;
        try {
            // A parse error is only logged, and the fields not read by then stay null for the
            // checks below.
            filePath = json.has("filePath") ? json.getString("filePath") : filePath;
            oldBlockId = json.has("oldBlockId") ? json.getString("oldBlockId") : null;
            blockId = json.has("blockId") ? json.getString("blockId") : blockId;
            overwriteId = json.has("overWriteId") ? json.getString("overWriteId") : overwriteId;
        } catch (JSONException je) {
            LOG.info("Exception while parsing json for restoreBackup," + json, je);
        }
        validateFilePath(filePath);
        // With no old id, or one equal to the current id, the revert targets the same block. The
        // new block file is then kept and no DR request is sent.
        if (oldBlockId == null || oldBlockId.equals(blockId)) {
            oldBlockId = blockId;
            deleteNewBlockFile = false;
        }
        result = checkBlockId(oldBlockId);
        if (!result) {
            throw new DFSException("Invalid BlockId:" + oldBlockId);
        }
        String oldBlkId = null;
        Path newFilePath = null;
        try {
            if (dfs == null) {
                // A missing connection is opened for the node owning the old block.
                setDFSConnection(oldBlockId, false);
            }
            // The part after the first ':' gets the "blk_" prefix, so "3:12345" becomes
            // "blk_12345". An id without ':' is used whole, because indexOf gives -1 and the
            // substring starts at 0.
            oldBlkId = "blk_" + oldBlockId.substring(oldBlockId.indexOf(":") + 1);
            result = dfs.revertOverWrite(filePath, oldBlkId, overwriteId);
            if (!result) {
                throw new DFSException("Exception while restoring backup file, kindly retry.");
            }
        } catch (Exception ie) {
            throw new DFSException("Exception while restoring backup file,", ie);
        }
        if (deleteNewBlockFile) {
            String blkId = "blk_" + blockId.substring(blockId.indexOf(":") + 1);
            // The new copy lives under "blk_<id>/" followed by the file path, relative to the base
            // path.
            newFilePath = getCompletePath(blkId + "/" + filePath);
            dfs.delete(newFilePath);
        }
        // The DR request goes to the node resolved from the old block id, and only after the new
        // block file has been deleted.
        if (result && oldBlkId != null && deleteNewBlockFile) {
            String nameNodeIp = DFSClientPool.getNameNodeForID(getNameNodeString(oldBlockId));
            DRRequestHandler.sendDRRequest(nameNodeIp, "WRITE", oldBlockId, new String[]{filePath});
        }
        return oldBlockId;
    }


    /**
     * Resources whose restore failed are returned as FileResourceInfo values. An empty result
     * means every restore succeeded.
     */
    public List<FileResourceInfo> restoreDeletedResources(String subDir, String blockId, String date, List<FileResourceInfo> fileResourceInfos) throws DFSException, IOException {
        List<String> files = new ArrayList<>();
        for (FileResourceInfo fileResourceInfo : fileResourceInfos) {
            String fileName = fileResourceInfo.filePath;
            // Entries with a valid resource id are restored under "path#_id". Other entries use
            // the plain path.
            if(UlidFactory.isValidResourceId(fileResourceInfo.resourceId)) {
                fileName = constructFilePath(fileResourceInfo.filePath, fileResourceInfo.resourceId);
                files.add(fileName);
            }else
                files.add(fileResourceInfo.filePath);
        }
        List<String> failedFiles = restoreDeletedFiles(subDir, blockId, date, files);
        List<FileResourceInfo> fInfo = new ArrayList<>();
        for (String fName : failedFiles) {
            // A failed name without "#_" is matched to the first entry whose path occurs inside
            // that name. Names with "#_" are parsed back into path and resource.
            if (!fName.contains("#_")) {
                FileResourceInfo fInfo1 = fileResourceInfos.stream().filter(k -> fName.contains(k.filePath)).findFirst().orElse(null);
                if(fInfo1!=null) fInfo.add(fInfo1);
            } else
                fInfo.add(constructFileResourceInfo(fName));
        }
        return fInfo;
    }

}
