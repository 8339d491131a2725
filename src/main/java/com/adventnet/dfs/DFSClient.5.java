package com.adventnet.dfs;

import com.adventnet.dfs.limiter.DFSRLOperationConstants;
import com.adventnet.dfs.request.DeleteRequest;
import com.adventnet.dfs.util.DFSLogger;
import com.adventnet.dfs.util.ulid.UlidFactory;
import com.zoho.zdfs.fs.Path;
import com.zoho.zdfs.util.StringUtils;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.DFSClientListener;
import org.apache.hadoop.dfs.DistributedFileSystem;
import org.apache.hadoop.dfs.FailedDeletionInfo;
import org.apache.hadoop.dfs.LogsClient;

public class DFSClient implements DFSClientListener {

    public static final Log LOG = LogFactory.getLog("com.adventnet.dfs.DFSClient");

    private DistributedFileSystem dfs=null;
    private DistributedFileSystem readDfs=null;
    private DistributedFileSystem remoteReadDfs=null;
    private String basePath=null;
    private String nameNodeString=null;
    private boolean isListener = false;
    private boolean closeClient = false;
    private boolean isRemoteReadEnabled = false;
    /**
     * "NN", up to 20 letters, digits or underscores, a colon, an optional minus and 1 to 25
     * digits. For example, "NNx_1:-42" matches and "NN:" does not. Pattern.matches also requires
     * the whole string to match.
     */
    private String blockIdRegex = "^NN[\\p{Alnum}_]{0,20}:-?\\d{1,25}";

    
    /**
     * Validates the path and block id, acquires a read permit, then opens the stream on the local
     * or remote read connection. A missing block on a standby or remote master is retried
     * recursively with readFromMaster true and readFromRemote false; each retry repeats validation
     * and permit acquisition.
     */
    public InputStream read(String path, String blockId, boolean closeClient, boolean useGZIP, boolean readFromMaster, boolean readFromRemote) throws DFSException
    {
        this.closeClient = closeClient;
        verifyUserContext();
        logInfoMessage(DFSLogger.getMessage("read",blockId,closeClient,useGZIP));
        if(!check(path)) {
            throw new DFSException("invalid path  Path :: "+path+" BlockId :: "+blockId);
        }
        if(!checkBlockId(blockId)) {
            throw new DFSException("invalid blockId  Path :: "+path+" BlockId :: "+blockId);
        }
        DistributedFileSystem dfs = null;
        boolean readDueToFallback=false;
        try {
            // Receives the caller's readFromRemote before it is masked by isRemoteReadEnabled on
            // the next line.
            setDFSConnectionToSlave(blockId, readFromMaster, readFromRemote);
            readFromRemote = readFromRemote && isRemoteReadEnabled;
            String nameNodeString = getNonWriteNameNodeString(readFromRemote);
            try {
                DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.READ, basePath, readFromRemote);
            } catch(DFSException e) {
                // When the rate limit is reached locally, the read may fall back to the remote cluster
                if(!readFromRemote && connectToRemoteDuringRateLimitReached(blockId, readFromMaster, e.getErrorCode())) {
                    readFromRemote = true;
                    // Marks a fallback read so a missing block on the remote master is reported
                    // below instead of being retried on the master.
                    readDueToFallback = true;
                } else {
                    throw e;
                }
            }
            InputStream retIs =null;
            // Recomputed because the fallback above may have switched readFromRemote after the
            // permit lookup used the earlier value.
            nameNodeString = readFromRemote ? getRemoteReadNameNodeString() : getReadNameNodeString();
            path.substring(path.lastIndexOf("/")+1);
            Path finalPath = getFinalPath(path,getBlkId(blockId));
            LogsClient.pushDFSApiUsageDetails("read",finalPath.toString(),nameNodeString,blockId);
            // This local dfs shadows the field and is what the error handler uses for the client
            // name and error report.
            dfs = readFromRemote ? remoteReadDfs : readDfs;
            retIs = dfs.open(finalPath,closeClient,useGZIP);
            // The listener is registered only when a stream was opened and the caller asked for
            // closeClient.
            if(closeClient && (retIs != null)) {
                dfs.register(this);
                isListener = true;
            }
            return retIs;
        }
        catch(IOException io) {
            setLookupLockedErrorCode(io);
            String error = DFSLogger.getMessage("Error while doing read for ", path, " block id ", blockId, " closeClient ", closeClient, " useGZIP", useGZIP, " :: ", io.getMessage(), io);
            try {
                String excMsg = io.getMessage();
                String noBlockAvailableMsg  = "No block is available in NameNode";
                String locationNotAvailableMsg  = "Block location is not available for operation";
                boolean noBlockAvailable = excMsg.contains(noBlockAvailableMsg);
                boolean locationNotAvailable = excMsg.contains(locationNotAvailableMsg);
                if(!(noBlockAvailable || locationNotAvailable)) {
                    LOG.info(error);
                    String clientName = dfs.getClientName();
                    dfs.sendErrorReport("READ",path,120,error,clientName, StringUtils.stringifyException(io), "READ_OPERATION_FAILED");
                    throw new DFSException(error,120);
                }
                String msg = "";
                int errorCode = -1;
                String errorName = "";
                // 115 means the block is absent; 142 means its location is unavailable. The same
                // pair is logged as 133 and 141 when a standby answered.
                if(noBlockAvailable) {
                        msg = noBlockAvailableMsg;
                        errorCode = 115;
                        errorName = "BLOCK_NOT_AVAILABLE";
                } else {
                        msg = locationNotAvailableMsg;
                        errorCode = 142;
                        errorName = "BLOCK_LOCATION_NOT_AVAILABLE";
                }
                boolean isSlaveDfsConnection = false;
                boolean isMasterRemoteConnection = false;
                if(readFromRemote) {
                    isSlaveDfsConnection = DFSClientPool.isConnectionToRemoteSlave(getRemoteReadNameNodeString(), getRemoteReadDFSConnection());
                    isMasterRemoteConnection = DFSClientPool.isConnectionToRemoteMaster(getRemoteReadNameNodeString(), getRemoteReadDFSConnection());
                } else {
                    // For local reads only the slave check applies, so isMasterRemoteConnection
                    // stays false.
                    isSlaveDfsConnection = DFSClientPool.isConnectionToSlave(getReadNameNodeString(), getReadDFSConnection());
                }
                // A standby or a remote master that lacks the block: retry the read against the local master
                if(isSlaveDfsConnection) {
                    if(noBlockAvailable) {
                        pushLog("READ", path, 133, error, StringUtils.stringifyException(io), "BLOCK_NOT_AVAILABLE_IN_STANDBY");
                        readFromRemote = false;
                        return read(path,blockId,closeClient,useGZIP,true, readFromRemote);
                    } else {
                        pushLog("READ", path, 141, error, StringUtils.stringifyException(io), "BLOCK_LOCATION_NOT_AVAILABLE_IN_STANDBY");
                        readFromRemote = false;
                        return read(path,blockId,closeClient,useGZIP,true, readFromRemote);
                    }
                } else if(isMasterRemoteConnection && !readDueToFallback) {
                    if(noBlockAvailable) {
                        pushLog("READ", path, 115, error, StringUtils.stringifyException(io), "BLOCK_NOT_AVAILABLE");
                        readFromRemote = false;
                        return read(path,blockId,closeClient,useGZIP,true, readFromRemote);
                    } else {
                        pushLog("READ", path, 142, error, StringUtils.stringifyException(io), "BLOCK_LOCATION_NOT_AVAILABLE");
                        readFromRemote = false;
                        return read(path,blockId,closeClient,useGZIP,true, readFromRemote);
                    }
                } else {
                    // A remote master reached by fallback still logs the block-specific code, then
                    // falls through to throw.
                    if (isMasterRemoteConnection) {
                        if(noBlockAvailable) {
                                pushLog("READ", path, 115, error, StringUtils.stringifyException(io), "BLOCK_NOT_AVAILABLE");
                        } else {                            
                                pushLog("READ", path, 142, error, StringUtils.stringifyException(io), "BLOCK_LOCATION_NOT_AVAILABLE");
                        }
                    }
                    // Expects the message to end like "..., /a/b'", taking from two characters
                    // after the last comma up to the last quote ("/a/b"). Without a comma or quote
                    // this throws, and the catch below turns it into code 120.
                    int ind = excMsg.lastIndexOf(",");
                    int ind1 = excMsg.lastIndexOf("'");
                    String validPath = excMsg.substring(ind + 2, ind1);
                    String errorMsg = DFSLogger.getMessage(msg + " for this filepath ", getFinalPath(path, getBlkId(blockId)) + "," + validPath);
                    LOG.info(errorMsg);
                    pushLog("READ", path, errorCode, error, StringUtils.stringifyException(io), errorName);
                    throw new DFSException(errorMsg, errorCode);
                }
            } catch (Exception ie) {
                // This also catches the DFSExceptions thrown above and those from the recursive
                // retries, so they all leave with code 120 and the inner message appended.
                throw new DFSException(error+" :: "+ie.getMessage(),ie,120);
            }             
        }
        catch(DFSException de) {
            pushLog("READ", path, 120, de.getMessage(), StringUtils.stringifyException(de), "READ_OPERATION_FAILED");
            throw de;
        }
        catch(Exception e) {
            pushLog("READ", path, 120, e.getMessage(), StringUtils.stringifyException(e), "READ_OPERATION_FAILED");
            throw new DFSException(e.getMessage(),e);
        }
    }
    
    /**
     * Null is rejected before matching, so callers need no separate null check.
     */
    private boolean checkBlockId(String blockId) {
      if(blockId == null) {
          return false;
      }
      boolean result = Pattern.matches(blockIdRegex, blockId);
      return result;
    }
    
    /**
     * Non-lenient parsing rejects an out-of-range day or month instead of rolling it over.
     * DateFormat.parse(String) does not require the whole text to be consumed, so trailing
     * characters after a valid date pass.
     */
    private boolean validateDate(String dateStr, String dateFormat) {
        DateFormat sdf = new SimpleDateFormat(dateFormat);
        sdf.setLenient(false);
        try {
            sdf.parse(dateStr);
            return true;
        } catch(ParseException e) {
            return false;
        }
    }

    @Deprecated
    public void deleteInstantly(List<String> filesList, String blockId, boolean drDelete) throws DFSException
    {
        verifyDFSClientMode(113);
        deleteFilesSyncInstantly(filesList, blockId, drDelete);
    }

    @Deprecated
    public void deleteFilesSyncInstantly(List<String> filesList, String blockId, boolean drDelete) throws DFSException
    {
        // Since chunkSizeToWait equals chunkSize, every chunk boundary sleeps 100 ms except after
        // the last. For example, 650 files give chunks of 300, 300 and 50 with two sleeps.
        int chunkSize=300;
        int chunkSizeToWait=300;
        verifyDFSClientMode(113);
        verifyUserContext();
        logInfoMessage(DFSLogger.getMessage("deleteFilesSyncInstantly",filesList.size(),blockId));
        if(!check(blockId))
            throw new DFSException("Invalid blockId in deleteFilesSyncInstantly "+blockId);
        // Block ids without the "NN" prefix return silently rather than failing.
        if(!blockId.startsWith("NN")) {
            logInfoMessage("Invalid block id or does not have permission for delete , hence returning without deleting");
            return;
        }
        if(filesList==null || filesList.isEmpty())
            throw new DFSException("Invalid files list in deleteFilesSyncInstantly "+filesList);
        try
        {
            Iterator<String> iterator =  filesList.iterator();
            List <String> files = new ArrayList<>();
            while(iterator.hasNext()) { 
                String filePath = iterator.next();
                if(!check(filePath)) {
                    continue;
                }
                files.add(getFinalPath(filePath,getBlkId(blockId)).toString());
            }
            // Paths failing check() are dropped. Only an all-invalid list raises an error.
            if(files.isEmpty())
                throw new DFSException("No valid files available for deleting check the list in the files");
            int start=0;
            int noOfChunks = (int)Math.ceil(files.size()/(double)chunkSize);
            // The connection and the delete permit are taken once for the whole list, not per
            // chunk.
            setDFSConnectionToSlave(blockId, false);
            DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.DELETE, basePath);
            LogsClient.pushDFSApiUsageDetails("deleteFilesSyncInstantly",basePath,nameNodeString,blockId);
            // Delete chunk by chunk, pausing briefly between chunks
            for(int i=1;i<=noOfChunks;i++) {
                List<String> f;
                // The last chunk holds the remainder. When the size is an exact multiple of
                // chunkSize, it is a full chunk.
                if(i==noOfChunks && files.size()%chunkSize!=0)
                    f = files.subList(start, start+(files.size())%chunkSize);
                else
                    f = files.subList(start, start+chunkSize);
                String[] fileNames = new String[f.size()];
                // Stops at the first failed chunk; chunks already sent are not rolled back.
                if(!readDfs.deleteFilesSyncInstantly(f.toArray(fileNames),drDelete))
                {
                    throw new DFSException("deleteFilesSyncInstantly operation failed for "+blockId);
                }
                start=start+chunkSize;
                if(i!=noOfChunks && (start%chunkSizeToWait)==0) {
                    Thread.sleep(100);
                }
            }
        }
        catch (DFSException de)
        {
            throw de;
        }
        catch(Exception e)
        {
            throw new DFSException(e.getMessage(),e);
        }
    }

    @Deprecated
    public void delete(List<String> filesList, String blockId) throws DFSException
    {
        deleteFilesSync(filesList, blockId);
    }

    @Deprecated
    public void delete(List<String> filesList, String blockId, boolean drDelete) throws DFSException
    {
        verifyDFSClientMode(113);
        deleteFilesSync(filesList, blockId, drDelete);
    }

    /**
     * Block id and date are checked before any connection is made. Unlike the deletes, this uses
     * setDFSConnection rather than the slave variant, and takes a DELETE permit.
     */
    public boolean restoreDeletedBlock(String path, String blockId, String date) throws DFSException
    {
        verifyDFSClientMode(113);
        verifyUserContext();
        boolean isValidBlock = checkBlockId(blockId);
        if(!isValidBlock) {
            throw new DFSException("Invalid BlockId: "+blockId+", Kindly Check..");
        }
        boolean isValidDate = validateDate(date, "dd/MM/yyyy");
        if(!isValidDate) {
            throw new DFSException("Invalid date, please provide valid date in dd/MM/yyyy format. date:"+date);
        }
        setDFSConnection(blockId, false);
        DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.DELETE, basePath);
        return RestoreBlockAction.getInstance(dfs).restoreDeletedBlock(path, getIdForBlock(blockId), date);
   }

    /**
     * Defaults drDelete to true.
     */
    public FailedDeletionInfo deleteFiles(List<String> filesList, String blockId) throws DFSException
    {
       return deleteFiles(filesList, blockId, true);
    }

    /**
     * A resource id is applied to the path only when it is non-empty and passes isValidResourceId.
     * Otherwise the plain filePath is used. Entries whose path construction throws are logged and
     * left out of the delete.
     */
    public FailedDeletionInfo deleteFileResourcesInstantly(List<FileResourceInfo> filesList, String blockId, boolean drDelete) throws DFSException {
        List<String> fileList = new ArrayList<>();
        filesList.forEach((info) -> {
            try {
                String path = info.filePath;
                if (info.resourceId != null && !info.resourceId.isEmpty() && UlidFactory.isValidResourceId(info.resourceId)) {
                    path = constructFilePath(info.filePath, info.resourceId);
                }
                fileList.add(path);
            } catch (Exception e) {
                LOG.info("Exception while adding file to delete list: ", e);
            }
        });
        return deleteFilesInstantly(fileList, blockId, drDelete);
   }

    public FailedDeletionInfo deleteFileResources(List<FileResourceInfo> filesList, String blockId, boolean drDelete) throws DFSException {
        List<String> fileList = new ArrayList<>();
        filesList.forEach((info) -> {
            try {
                String path = info.filePath;
                if (info.resourceId != null && !info.resourceId.isEmpty() && UlidFactory.isValidResourceId(info.resourceId)) {
                    path = constructFilePath(info.filePath, info.resourceId);
                }
                fileList.add(path);
            } catch (Exception e) {
                LOG.info("Exception while adding file to delete list: ", e);
            }
        });
        return deleteFiles(fileList, blockId, drDelete);   
    }

    /**
     * DeleteRequest splits the list into batches. Per-file failures are collected into the
     * returned FailedDeletionInfo instead of being thrown; only IO errors abort.
     */
    public FailedDeletionInfo deleteFiles(List<String> filesList, String blockId, boolean drDelete) throws DFSException
    {
        verifyDFSClientMode(113);
        verifyUserContext();
        logInfoMessage(DFSLogger.getMessage("deleteFiles",filesList.size(),blockId));
        if(filesList==null || filesList.isEmpty())
            throw new DFSException("Invalid files list in deleteFiles Request "+filesList);
        FailedDeletionInfo failedDeletionInfo = null;
        DeleteRequest deleteRequest = new DeleteRequest(filesList, blockId,getBasePath());
        // The list is processed before the connection is chosen, so a rejected list fails without
        // acquiring a permit.
        deleteRequest.processFilesList();
        String[] files=null;
        try {
            setDFSConnectionToSlave(blockId, false);
            DFSClientPool.acquirePermission(getReadNameNodeString(), DFSRLOperationConstants.DELETE, basePath);
            while(deleteRequest.hasNextFileList()) {
                files = deleteRequest.nextFileList();
                FailedDeletionInfo fileInfo = readDfs.deleteFiles(files, drDelete);
                deleteRequest.processResponse(fileInfo);
            }
            failedDeletionInfo = deleteRequest.getResult();
            return failedDeletionInfo;
        }catch(IOException ioe) {
            throw new DFSException("Exception in deleteFiles operation:", ioe);
        } catch(DFSException de) {
            throw de;
        }
    }

    /**
     * Same flow as deleteFiles, but passes true as the third argument to the file system delete.
     */
    public FailedDeletionInfo deleteFilesInstantly(List<String> filesList, String blockId, boolean drDelete) throws DFSException
    {
       verifyDFSClientMode(113);
       verifyUserContext();
       logInfoMessage(DFSLogger.getMessage("deleteFilesInstantly",filesList.size(),blockId));
       if(filesList==null || filesList.isEmpty())
           throw new DFSException("Invalid files list in deleteFilesInstantly Request "+filesList);
       FailedDeletionInfo failedDeletionInfo = null;
       DeleteRequest deleteRequest = new DeleteRequest(filesList, blockId,getBasePath());
       deleteRequest.processFilesList();
       String[] files = null;
       try {
           setDFSConnectionToSlave(blockId, false);
           DFSClientPool.acquirePermission(getReadNameNodeString(), DFSRLOperationConstants.DELETE, basePath);
           while(deleteRequest.hasNextFileList()) {
               files = deleteRequest.nextFileList();
               FailedDeletionInfo fileInfo = readDfs.deleteFiles(files, drDelete, true);
               deleteRequest.processResponse(fileInfo);
           }
           failedDeletionInfo = deleteRequest.getResult();
           return failedDeletionInfo;
       }catch(IOException ioe) {
           throw new DFSException("Exception in deleteFiles operation:", ioe);
       } catch(DFSException de) {
           throw de;
       }
   }

    @Deprecated
    public void deleteFilesSync(List<String> filesList, String blockId) throws DFSException
    {
        deleteFilesSync(filesList, blockId, true);
    }

    /**
     * Same chunked flow as deleteFilesSyncInstantly, but takes the permit from
     * getReadNameNodeString() and calls deleteFilesSync.
     */
    @Deprecated
    public void deleteFilesSync(List<String> filesList, String blockId, boolean drDelete) throws DFSException
    {
        int chunkSize=300;
        int chunkSizeToWait=300;
        verifyDFSClientMode(113);
        verifyUserContext();
        logInfoMessage(DFSLogger.getMessage("deleteFilesSync",filesList.size(),blockId));
        if(!check(blockId))
            throw new DFSException("Invalid blockId in deleteFilesSync "+blockId);
        if(!blockId.startsWith("NN")) {
            logInfoMessage("Invalid block id or does not have permission for delete , hence returning without deleting");
            return;
        }
        if(filesList==null || filesList.isEmpty())
            throw new DFSException("Invalid files list in deleteFilesSync "+filesList);
        try
        {
            Iterator<String> iterator =  filesList.iterator();
            List <String> files = new ArrayList<>();
            while(iterator.hasNext()) { 
                String filePath = iterator.next();
                if(!check(filePath)) {
                    continue;
                }
                files.add(getFinalPath(filePath,getBlkId(blockId)).toString());
            }
            if(files.isEmpty())
                throw new DFSException("No valid files available for deleting check the list in the files");
            int start=0;
            int noOfChunks = (int)Math.ceil(files.size()/(double)chunkSize);
            setDFSConnectionToSlave(blockId, false);
            DFSClientPool.acquirePermission(getReadNameNodeString(), DFSRLOperationConstants.DELETE, basePath);
            LogsClient.pushDFSApiUsageDetails("deleteFilesSync",basePath,getReadNameNodeString(),blockId);
            // Delete chunk by chunk, pausing briefly between chunks
            for(int i=1;i<=noOfChunks;i++) {
                List<String> f;
                if(i==noOfChunks && files.size()%chunkSize!=0)
                    f = files.subList(start, start+(files.size())%chunkSize);
                else
                    f = files.subList(start, start+chunkSize);
                String[] fileNames = new String[f.size()];
                if(!readDfs.deleteFilesSync(f.toArray(fileNames),drDelete))
                {
                    throw new DFSException("deleteFilesSync operation failed for "+blockId);
                }
                start=start+chunkSize;
                if(i!=noOfChunks && (start%chunkSizeToWait)==0) {
                    Thread.sleep(100);
                }
            }
        }
        catch (DFSException de)
        {
            throw de;
        }
        catch(Exception e)
        {
            throw new DFSException(e.getMessage(),e);
        }
    }

    @Deprecated
    public void deleteFileInfoListSync(List<FileInfo> fileInfoList) throws DFSException
    {
        deleteFileInfoListSync(fileInfoList, true);
    }

    @Deprecated
    public void deleteFileInfoListSync(List<FileInfo> fileInfoList, boolean drDelete) throws DFSException
    {
        verifyDFSClientMode(113);
        verifyUserContext();
        if(fileInfoList==null || fileInfoList.isEmpty())
            throw new DFSException("Invalid files list "+fileInfoList);
        logInfoMessage(DFSLogger.getMessage("deleteFileInfoListSync",fileInfoList.size()));
        try
        {
            Iterator<FileInfo> iterator = fileInfoList.iterator();
            // Grouping by block id sends each block's files to that block's own name node. Entries
            // with an invalid block id or path are dropped without notice.
            Map<String,List<String>> blockVsFiles=new HashMap<>();
            while(iterator.hasNext()) {
                FileInfo fileInfo =  iterator.next();
                String blockId = fileInfo.getBlockId();
                String filePath = fileInfo.getPath();
                if(checkBlockId(blockId) && check(filePath)) {
                    if(!blockVsFiles.containsKey(blockId)) {
                        blockVsFiles.put(blockId, new ArrayList<>());
                    }
                    blockVsFiles.get(blockId).add(getFinalPath(filePath,getBlkId(blockId)).toString());
                }
            }
            Iterator<String> it = blockVsFiles.keySet().iterator();
            while(it.hasNext()) {
                String blockId = it.next();
                List<String> filesList = blockVsFiles.get(blockId);
                String[]  fileNames = new String[filesList.size()];
                DistributedFileSystem dfs = null;
                try {
                    // A separate connection is opened per block and closed in the finally below.
                    dfs = getDFSConnection(getNameNodeString(blockId),false);
                    DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.DELETE, basePath);
                    LogsClient.pushDFSApiUsageDetails("deleteFileInfoList",basePath,nameNodeString,blockId);
                    if(dfs!=null){
                        dfs.deleteFilesSync(filesList.toArray(fileNames), drDelete);
                        close(dfs);
                    }
                } catch(Exception ie) {
                    // a failure for one block does not stop deletion for the remaining blocks
                } finally {
                    close(dfs);
                }
            }
        }
        catch(Exception e)
        {
            throw new DFSException(e.getMessage(),e);
        }
    }

}
