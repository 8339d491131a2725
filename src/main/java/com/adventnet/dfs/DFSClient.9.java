package com.adventnet.dfs;

import com.adventnet.dfs.limiter.DFSRLOperationConstants;
import com.adventnet.dfs.util.DFSLogger;
import com.adventnet.dfs.util.FileBackUpUtil;
import com.zoho.zdfs.fs.Path;
import com.zoho.zdfs.ipc.RemoteException;
import com.zoho.zdfs.util.StringUtils;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.DFSClientListener;
import org.apache.hadoop.dfs.DFSClientWriteListener;
import org.apache.hadoop.dfs.DistributedFileSystem;
import org.apache.hadoop.dfs.LogsClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DFSClient implements DFSClientListener {

    /**
     * Logger name is fixed to this class's qualified name, so log configuration keyed on that name
     * applies.
     */
    public static final Log LOG = LogFactory.getLog("com.adventnet.dfs.DFSClient");

    private DistributedFileSystem dfs = null;

    private DistributedFileSystem readDfs = null;

    private String basePath = null;

    private String nameNodeString = null;

    /**
     * -1 means no replication was chosen; writeFileForBlock then uses the overload without a
     * replication argument.
     */
    private short replication = -1;

    /**
     * Cleared when an UndeclaredThrowableException escapes overwrite.
     */
    private boolean atomic = false;

    /**
     * Passed unchanged to createFileForBlock on every block write.
     */
    private boolean remoteWrite = false;

    /**
     * Validation runs in order (user context, blockId, date in dd-MM-yyyy, non-empty list, at most
     * 20 names), so a bad request fails before any connection or rate-limit permit is taken.
     */
    public List<String> restoreDeletedFiles(String subDir, String blockId, String date, List<String> files) throws DFSException, IOException {
        verifyUserContext();
        boolean isValidBlock = checkBlockId(blockId);
        if (!isValidBlock) {
            throw new DFSException("Invalid blockId Kindly Check. blockId:" + blockId);
        }
        boolean isValidDate = validateDate(date, "dd-MM-yyyy");
        if (!isValidDate) {
            throw new DFSException("Invalid date, please provide valid date in dd-MM-yyyy format. date:" + date);
        }
        if (files == null || files.isEmpty()) {
            throw new DFSException("files is null or empty, kindly check.." );
        }

        final int filesCountLimit=20;
        if (files.size() > filesCountLimit) {
            throw new DFSException("files count exceeds limit:" + filesCountLimit + ", files count:" + files.size());
        }
        // The read API takes a date-to-files map; this call only ever sends the one requested
        // date.
        HashMap<String, List<String>> dateVsFiles = new HashMap<>();
        dateVsFiles.put(date, files);

        // acquirePermission reads nameNodeString and basePath, so it runs after the connection for
        // this block is set up.
        setDFSConnectionToSlave(blockId, false);

        DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.OTHER, basePath);

        // From here blockId holds the "blk_" form, which is what both the path and the restore
        // call receive.
        blockId = "blk_" + getBlkId(blockId);

        // basePath is concatenated without a separator, so it must already end with one. With
        // basePath "/data/", subDir "a" and getBlkId returning "42", this gives "/data/a/blk_42"
        // where File.separator is "/".
        String path = null;
        if (subDir != null && !subDir.equals("")) {
            path = basePath + subDir + File.separator + blockId;
        } else {
            path = basePath + blockId;
        }

        // Round-trips through Path to normalise the string before it is checked against the block.
        path = new Path(path).toString();
        checkPathForBlockId(blockId, path);
        // The restore goes through readDfs, not the write connection.
        return readDfs.restoreDeletedFiles(blockId, dateVsFiles);
    }

    @Deprecated
    public OutputStream overwrite(JSONObject json) throws DFSException {
        verifyDFSClientMode(127);
        verifyUserContext();
        String filePath = null;
        String blockId = null;
        int replicationCount = 3;
        boolean drWrite = true;
        boolean useBlockPooling=false;
        String compressionKind = "gzip";
        boolean backupCurrFile = false;
        try
        {
            filePath = json.has("filePath")?json.getString("filePath"):filePath;
            blockId = json.has("blockId")?json.getString("blockId"):blockId;
            replicationCount = json.has("replicationCount")?json.getInt("replicationCount"):replicationCount;
            drWrite = json.has("drWrite")?json.getBoolean("drWrite"):drWrite;
            compressionKind = json.has("compressionKind")?json.getString("compressionKind"):compressionKind;
            // Backup is off unless the caller sets backupCurrentFile.
            backupCurrFile = json.has("backupCurrentFile")?json.getBoolean("backupCurrentFile"):false;
        }
        catch(JSONException e){
        	String errMsg = DFSLogger.getMessage(new Object[] {"error in JSON parsing for ", filePath});
        	LOG.info(errMsg);
        }
        logInfoMessage(DFSLogger.getMessage(new Object[] {"overwrite",filePath,blockId,replicationCount,drWrite,backupCurrFile,getForWritable()}));
        validateFilePath(filePath);
        LOG.warn("overwrite is deprecated, kindly use resource model, writeAsResource api instead.");
        Path path = null;
        boolean result = checkBlockId(blockId);
        if (!result) {
            throw new DFSException("invalid blockId" + " " + " filePath :: " + filePath + " BlockId :: "+blockId);
        }
        path = getCompletePath(filePath);
        // The same JSON object is mutated and handed to the server, and the recursive retries
        // below reuse it with these keys already set.
        json.put("path",path.toString());
        json.put("overwrite", true);

        // Connects only if no connection exists yet; an existing one is reused.
        if(dfs==null){
            setDFSConnection("",true);
        }

        DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.WRITE, basePath);

        String overWriteId = null;

        // A recursive retry generates a fresh id and replaces this key.
        if (backupCurrFile) {
            overWriteId = FileBackUpUtil.generateOverwriteId(this);
            json.put("overWriteId", overWriteId);
        }

        try
        {
            // Stays true when the client is not in writable mode, so no capacity lookup is made.
            boolean availability = true;
            if(getForWritable())
            {
                availability = DFSClientPool.checkNNCapacity(nameNodeString);
                json.put("availability",availability);
            }

            LogsClient.pushDFSApiUsageDetails("overwrite", path.toString(), nameNodeString, blockId);

            // Only the exact value "gzip" wraps the stream; any other kind returns the raw server
            // stream.
            if (compressionKind.equals("gzip")) {
                return new GZIPOutputStream(dfs.overwriteFile(json));
            }
            return dfs.overwriteFile(json);
        }
        catch (RemoteException re)
        {
            try {
                String pathStr = path.toString();
                String exceptionTrace = StringUtils.stringifyException(re);
                if(re.getMessage().contains("MIN_REPLICATION"))
                {
                    String errMsg = DFSLogger.getMessage(new Object[] {"MinReplication not met for ",path});
                    LOG.info(errMsg);
                    String clientName = dfs.getClientName();
                    dfs.sendErrorReport("WRITE_FILE", pathStr, 106,errMsg,clientName,exceptionTrace,"MIN_REPLICATION_NOT_MET");
                    throw new DFSException(errMsg,106);
                }
                else if(re.getMessage().contains("has been locked, please unlock for further operation"))
                {
                    String errMsg = DFSLogger.getMessage(new Object[] {path," has been locked, please unlock for further operation"});
                    LOG.info(errMsg);
                    pushLog("WRITE_FILE", pathStr, 103,errMsg,exceptionTrace,"LOOKUP_LOCKED");
                    throw new DFSException(errMsg, 103);
                }
                else if(re.getMessage().contains(" lookup is already assigned for big file"))
                {
                    String errMsg = DFSLogger.getMessage(new Object[] {path," has been assigned already to a big file, please use distinct distinct lookup/path"});
                    LOG.info(errMsg);
                    String clientName = dfs.getClientName();
                    dfs.sendErrorReport("WRITE_FILE", pathStr, 122,errMsg,clientName,exceptionTrace,"BIG_FILE_LOOKUP_ALREADY_AVAILABLE");
                    throw new DFSException(errMsg,122);
                }
                else if(re.getMessage().equals("DFS NameNode Capacity Reached, try another NameNode"))
                {
                    String errMsg = DFSLogger.getMessage(new Object[] {path," DFS NameNode Capacity Reached, try another NameNode"});
                    pushLog("WRITE_FILE", pathStr, 124,errMsg,exceptionTrace,"NN_BLOCK_CAPACITY_REACHED");
                    setDFSConnection("", true);
                    return overwrite(json);
                }
                else if(re.getMessage().contains("Namenode Block Count reached its threshold")){
                    String errMsg =  DFSLogger.getMessage(new Object[] {path," Namenode Block Count reached its threshold, try another NameNode"});
                    pushLog("WRITE_FILE", pathStr, 124,errMsg,exceptionTrace,"NN_BLOCK_CAPACITY_REACHED");
                    LOG.info(errMsg);
                    setDFSConnection("", true);
                    setForWritable(false);
                    return overwrite(json);
                }
                else
                {
                    String errMsg = DFSLogger.getMessage(new Object[] {path, " Write Operation failed"});
                    pushLog("WRITE_FILE", pathStr, 119,errMsg,exceptionTrace,"WRITE_OPERATION_FAILED");
                    throw new DFSException(re.getMessage(),re,119);
                }
            } catch (Exception ie) {
                LOG.info("Error occurred during overwrite operation:: " + StringUtils.stringifyException(ie) + " " + filePath);
                handleSafeMode(re);
                // Retries through the older overload with the parsed values and overwrite flag
                // false.
                overwrite(filePath, blockId, (short) replicationCount, false, drWrite);
            }
        }
        catch (UndeclaredThrowableException ut) {
            atomic = false;
            Throwable th = ut.getUndeclaredThrowable();
            if(th != null){
                throw new DFSException(th.getMessage(),th);
            }
            throw ut;
        }
        catch (IOException io)
        {
            String pathStr = path.toString();
            String exceptionTrace = StringUtils.stringifyException(io);
            LOG.info("Error while doing overwrite api :: " + filePath + " " + StringUtils.stringifyException(io));
            // A lock failure at IO level reaches the caller with code 303, while the pushed log
            // records 103.
            if (io.getMessage().endsWith("has been locked, please unlock for further operation")) {
                String errMsg =  DFSLogger.getMessage(new Object[] {path," has been locked, please unlock for further operation"});
                LOG.info(errMsg);
                pushLog("WRITE_FILE", pathStr, 103,errMsg,exceptionTrace,"LOOKUP_LOCKED");
                throw new DFSException(io.getMessage(), io, 303);
            }
            else if(io.getMessage().equals("DFS NameNode Capacity Reached, try another NameNode"))
            {
                String errMsg = DFSLogger.getMessage(new Object[] {path," DFS NameNode Capacity Reached, try another NameNode"});
                pushLog("WRITE_FILE", pathStr, 124,errMsg,exceptionTrace,"NN_BLOCK_CAPACITY_REACHED");
                setDFSConnection("", true);
                return overwrite(json);
            }
            else if(io.getMessage().contains("Namenode Block Count reached its threshold")){
                String errMsg = DFSLogger.getMessage(new Object[] {path," DFS Namenode Block Count reached its threshold, try another NameNode"});
                pushLog("WRITE_FILE", pathStr, 124,errMsg,exceptionTrace,"NN_BLOCK_CAPACITY_REACHED");
                LOG.info(errMsg);
                setDFSConnection("", true);
                setForWritable(false);
                return overwrite(json);
            }
            else
            {
                String errMsg = DFSLogger.getMessage(new Object[] {path, " Write Operation failed"});
                pushLog("WRITE_FILE", pathStr, 119,errMsg,exceptionTrace,"OVERWRITE_OPERATION_FAILED");
                throw new DFSException(io.getMessage(), io);
            }
        }
        catch (Exception e)
        {
            LOG.info("Error while doing overwrite api :: " + filePath + " " + StringUtils.stringifyException(e));
            throw new DFSException(e.getMessage(),e);
        }
        // Reached only when a retry path above completes without returning or throwing.
        return null;
    }

    /**
     * Thin delegate so every error report from this class goes through DFSClientPool.
     */
    void pushLog(String action,String path,int errorCode,String errorMsg,String exceptionTrace, String errorName){
    	DFSClientPool.pushLog(action,  path, errorCode, errorMsg, exceptionTrace,  errorName);
    }

    /**
     * Registers a listener for write events.
     * @param listener DFSClientWriteListener to be registered.
     * @return true if registered successfully.
     * @throws DFSException if an error occurs during registration.
     */
    public boolean register(DFSClientWriteListener listener) throws DFSException {
        // Uses the write connection, which must already be set up; this method does not connect.
        try {
            return dfs.registerWriteListeners(listener);
        } catch (IOException ie) {
            throw new DFSException(ie.getMessage(), ie);
        }
    }


    @Deprecated
    public OutputStream writeBigFile(String filePath, short replicationCount, boolean gzipWrite, boolean drWrite) throws DFSException {
        verifyDFSClientMode(113);
        verifyUserContext();
        logInfoMessage(DFSLogger.getMessage(new Object[] {"write",filePath,replicationCount,gzipWrite,drWrite}));
        validateFilePath(filePath);
        // filePath must contain '/'; for "/a/b/f.log" this gives "/a/b". Without a '/',
        // substring(0, -1) throws StringIndexOutOfBoundsException.
        String dirPath = filePath.substring(0, filePath.lastIndexOf('/'));
        if (directoryExist(dirPath)) {
            throw new DFSException("Dir path " + dirPath + "already available, " + "For Big file, path should be unique, so try different path ");
        }
        Path path = getCompletePath(filePath);

        if (dfs == null) {
            setDFSConnection("", true);
        }

        try {
            DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.WRITE, basePath);

            LogsClient.pushDFSApiUsageDetails("writeBigFile", path.toString(), nameNodeString, "");
            // Creates the file with a 4096-byte buffer and the client's default block size.
            return dfs.createBigFile(path, 4096, replicationCount, getDefaultBlockSize(), gzipWrite, drWrite);
        } catch (RemoteException re) {
            //write oprations
            try {
                if(re.getMessage().contains("MIN_REPLICATION"))
                {
                    String errMsg = DFSLogger.getMessage(new Object[] {"MinReplication not met for ",path});
                    LOG.info(errMsg);
                    dfs.sendErrorReport("WRITE_FILE", filePath, 106,errMsg,dfs.getClientName(),StringUtils.stringifyException(re),"MIN_REPLICATION_NOT_MET");
                    throw new DFSException(errMsg,106);
                }
                else if(re.getMessage().contains("has been locked, please unlock for further operation"))
                {
                    String errMsg = path + " has been locked, please unlock for further operation";
                    LOG.info(errMsg);
                    throw new DFSException(errMsg, 103);
                }
                else if(re.getMessage().contains(" lookup is already assigned for big file"))
                {
                    String errMsg = DFSLogger.getMessage(new Object[] {re.getMessage()+" for ",path});
                    LOG.info(errMsg);
                    dfs.sendErrorReport("WRITE_FILE", filePath, 122,errMsg,dfs.getClientName(),StringUtils.stringifyException(re),"BIG_FILE_LOOKUP_ALREADY_AVAILABLE");
                    throw new DFSException(errMsg,122);
                }
                throw new DFSException(re.getMessage(),re, 119);
            } catch (Exception ie) {
                LOG.info("Error occurred during Write operation:: " + StringUtils.stringifyException(ie) + " for " + filePath);
                handleSafeMode(re);
                writeBigFile(filePath, replicationCount, gzipWrite, drWrite);
            }
        } catch (IOException io) {
            LOG.info("Error while doing write big file api :: " + filePath + " " + StringUtils.stringifyException(io));
            if (io.getMessage().endsWith("has been locked, please unlock for further operation")) {
                throw new DFSException(io.getMessage(), io, 303);
            } else if (io.getMessage().equals("DFS NameNode Capacity Reached, try another NameNode")) {
                setDFSConnection("", true);
                writeBigFile(filePath, replicationCount, gzipWrite, drWrite);
            } else {
                throw new DFSException(io.getMessage(), io);
            }
        }
        catch (Exception e)
        {
            LOG.info("Error while doing write big file api :: " + filePath + " " + StringUtils.stringifyException(e));
            throw new DFSException(e.getMessage(),e);
        }
        return null;
    }

    /**
     * Every writeFileForBlock overload below fills in defaults and ends in the seven-argument
     * form: overwrite true, replication from the field, creation time now, gzip and DR writes on.
     */
    @Deprecated
    public OutputStream writeFileForBlock(String filePath, String blockId) throws DFSException {
        return writeFileForBlock(filePath, blockId, true);
    }

    @Deprecated
    public OutputStream writeFileForBlock(String filePath, String blockId, boolean overwrite) throws DFSException {
        return writeFileForBlock(filePath, blockId, overwrite, System.currentTimeMillis());
    }

    @Deprecated
    public OutputStream writeFileForBlock(String filePath, String blockId, boolean overwrite, short replication) throws DFSException {
        return writeFileForBlock(filePath, blockId, overwrite, replication, System.currentTimeMillis());
    }

    /**
     * Uses the client-wide replication field, so -1 here picks the server-side default overload.
     */
    @Deprecated
    public OutputStream writeFileForBlock(String filePath, String blockId, boolean overwrite, long createdTime) throws DFSException {
        return writeFileForBlock(filePath, blockId, overwrite, replication, createdTime);
    }

    @Deprecated
    public OutputStream writeFileForBlock(String filePath, String blockId, boolean overwrite, short replication, long createdTime) throws DFSException {
        return writeFileForBlock(filePath, blockId, overwrite, replication, createdTime, true);
    }

    @Deprecated
    public OutputStream writeFileForBlock(String filePath, String blockId, boolean overwrite, short replication, long createdTime, boolean gzipWrite) throws DFSException {
        return writeFileForBlock(filePath,blockId,overwrite,replication,createdTime,gzipWrite,true);
    }

    @Deprecated
    public OutputStream writeFileForBlock(String filePath, String blockId, boolean overwrite, boolean gzipWrite, boolean drWrite) throws DFSException {
        return writeFileForBlock(filePath, blockId, overwrite, replication, System.currentTimeMillis(),gzipWrite,drWrite);
    }

    @Deprecated
    public OutputStream writeFileForBlock(String filePath, String blockId, boolean overwrite, short replication, long createdTime, boolean gzipWrite, boolean drWrite) throws DFSException {
        verifyDFSClientMode(113);
        verifyUserContext();
        logInfoMessage(DFSLogger.getMessage(new Object[] {"writeFileForBlock",filePath,blockId,overwrite,replication,createdTime,gzipWrite}));
        validateFilePath(filePath);
        // Uses check(), not checkBlockId(), to validate the block id.
        if (!check(blockId)) {
            throw new DFSException("Invalid BlockId :: " + blockId);
        }
        Path path = getCompletePath(filePath);
        logInfoMessage("DFSClient :: writeFileForBlock :: "+path.toString());
        try {
            // Connects inside the try so connection failures also go through the error mapping
            // below.
            setDFSConnection(blockId, true);

            DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.WRITE, basePath);

            LogsClient.pushDFSApiUsageDetails("writeFileForBlock", path.toString(), nameNodeString, blockId);
            // A replication of -1 means "not set", and the overload without a replication argument
            // is called.
            if (replication != -1) {
                return dfs.createFileForBlock(path, replication, getIdForBlock(blockId), createdTime, overwrite, remoteWrite, gzipWrite, drWrite);
            } else {
                return dfs.createFileForBlock(path, getIdForBlock(blockId), createdTime, overwrite, remoteWrite, gzipWrite, drWrite);
            }
        } catch (RemoteException re) {
            //write oprations
            try {
                String exceptionTrace = StringUtils.stringifyException(re);
                String pathStr = path.toString();
                if(re.getMessage().contains("MIN_REPLICATION"))
                {
                    String errMsg = DFSLogger.getMessage(new Object[] {"Minimum Replication not met for ",path});
                    LOG.info(errMsg);
                    dfs.sendErrorReport("WRITE_FILE_FOR_BLOCK", pathStr, 106,errMsg,dfs.getClientName(),exceptionTrace,"MIN_REPLICATION_NOT_MET");
                    throw new DFSException(errMsg,106);
                }
                else if(re.getMessage().contains("has been locked, please unlock for further operation"))
                {
                    String errMsg = DFSLogger.getMessage(new Object[] {path," has been locked, please unlock for further operation"});
                    LOG.info(errMsg);
                    pushLog("WRITE_FILE_FOR_BLOCK", pathStr, 103,errMsg,exceptionTrace, "LOOKUP_LOCKED");
                    throw new DFSException(errMsg, 103);
                }
                else if(re.getMessage().contains("DFS DataNode Capacity Reached"))
                {
                    String errMsg = DFSLogger.getMessage(new Object[] {path," DFS DataNode Capacity Reached"});
                    pushLog("WRITE_FILE_FOR_BLOCK", pathStr, 121,errMsg,exceptionTrace,"DATANODE_CAPACITY_REACHED");
                    throw new DFSException(re.getMessage(),121);
                }
                else
                {
                    String errMsg = DFSLogger.getMessage(new Object[] {path," Write Operation failed"});
                    pushLog("WRITE_FILE_FOR_BLOCK", pathStr, 119,errMsg,exceptionTrace,"WRITE_OPERATION_FAILED");
                    throw new DFSException(re.getMessage(),re,119);
                }
            } catch (Exception ie) {
                LOG.info("Error occurred during Write operation:: " + StringUtils.stringifyException(ie) + " for " + filePath);
                handleSafeMode(re);
                writeFileForBlock(filePath,blockId,overwrite,replication,createdTime,gzipWrite,drWrite);
            }
        } catch (IOException io) {
            String exceptionTrace = StringUtils.stringifyException(io);
            String pathStr = path.toString();
            if (io.getMessage().endsWith("has been locked, please unlock for further operation")) {
                String errMsg = DFSLogger.getMessage(new Object[] {path," has been locked, please unlock for further operation"});
                pushLog("WRITE_FILE_FOR_BLOCK", pathStr, 103,errMsg,exceptionTrace,"LOOKUP_LOCKED");
                throw new DFSException(io.getMessage(), io, 303);
            } else if (io.getMessage().equals("DFS NameNode Capacity Reached, try another NameNode")) {
                String errMsg = DFSLogger.getMessage(new Object[] {path," DFS NameNode Capacity Reached, try another NameNode"});
                pushLog("WRITE_FILE_FOR_BLOCK", pathStr, 124,errMsg,exceptionTrace,"NN_BLOCK_CAPACITY_REACHED");
                // Reconnects to a different name node before retrying with the same arguments.
                setDFSConnection("", true);
                writeFileForBlock(filePath,blockId,overwrite,replication,createdTime,gzipWrite,drWrite);
            } else if (io.getMessage().startsWith("File Already available")) {
                String errMsg = DFSLogger.getMessage(new Object[] {path," File Already available"});
                pushLog("WRITE_FILE_FOR_BLOCK", pathStr, 101,errMsg,exceptionTrace,"FILE_ALREADY_AVAILABLE");
                throw new DFSException("File Already available", io, 101);
            } else {
                String errMsg = DFSLogger.getMessage(new Object[] {path," Write Operation failed"});
                pushLog("WRITE_FILE_FOR_BLOCK", pathStr, 119,errMsg,exceptionTrace,"WRITE_OPERATION_FAILED");
                throw new DFSException(io.getMessage(), io);
            }
        } catch (Exception e) {
            LOG.info("createFileForBlock error :: " + StringUtils.stringifyException(e) + " for " + filePath);
            throw new DFSException(e.getMessage(),e);
        }
        return null;
    }

    @Deprecated
    private String startAtomicWrite(String initialFilePath) throws DFSException{
        return startAtomicWrite(initialFilePath, replication);
    }

}
