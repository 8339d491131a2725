package com.adventnet.dfs;

import com.adventnet.dfs.limiter.DFSRLOperationConstants;
import com.adventnet.dfs.util.DFSLogger;
import com.zoho.zdfs.fs.Path;
import com.zoho.zdfs.ipc.RemoteException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.DFSClientListener;
import org.apache.hadoop.dfs.DFSFileInfo;
import org.apache.hadoop.dfs.DatanodeInfo;
import org.apache.hadoop.dfs.DistributedFileSystem;
import org.apache.hadoop.dfs.FSConstants;
import org.apache.hadoop.dfs.LocatedBlock;
import org.apache.hadoop.dfs.LogsClient;
import org.json.JSONObject;

public class DFSClient implements DFSClientListener {

    public static final Log LOG = LogFactory.getLog("com.adventnet.dfs.DFSClient");
    
    private DistributedFileSystem dfs = null;
    private String userId = null;
    private String service = null;
    private String basePath = null;
    private String nameNodeString = null;
    private short replication  = -1;
    private int NUM_RETRIES = 5;
    private boolean remoteWrite = false;
    private boolean debug = false;
    private int clientType = ClientType.MAIN.getValue();
    private WriteResponse currentWriteResponse = null;
    AtomicOperationHolder atomicHolder;
	ResourceHandler resourceHandler;
    
   
    

    /**
     * Only a safe-mode rejection is waited out here. Any other remote error is rethrown at once as
     * a DFSException. The method returns normally only once the name node reports safe mode off,
     * and callers then repeat their own request.
     */
    private void handleSafeMode(RemoteException re) throws DFSException {
        if(re.getClassName().equals("org.apache.hadoop.dfs.SafeModeException") ||
                re.getMessage().contains("SafeModeException")) {
            re.printStackTrace();
            boolean safeMode = true;            
            int retryCount = 0;
            // Polls at most NUM_RETRIES (5) times. A failed poll counts as a try with no pause,
            // and each "still in safe mode" answer waits 6 s, so the longest wait is about 5 x 6 s
            // = 30 s.
            while(safeMode && (retryCount < NUM_RETRIES)) {
                try{
                        // SAFEMODE_GET only reads the safe-mode state. It does not enter or leave
                        // safe mode.
                        safeMode = dfs.setSafeMode(FSConstants.SafeModeAction.SAFEMODE_GET);
                }catch(Exception e) {
                	    e.printStackTrace();
                        retryCount++;
                        continue;
                }
                if(safeMode) {
                    logInfoMessage("SAFE MODE:: "+ safeMode);
                    retryCount++;
                    try {
                            Thread.sleep(6000);
                    } catch (InterruptedException e) {
                            e.printStackTrace();
                    }
                }else{
                        break;
                }
            }
            if(safeMode) {
                throw new DFSException("NameNode is still in safe mode even after retries", re);
            }
        } else {
            throw new DFSException(re.getMessage(), re);
        }
    }

    private void verifyUserContext() throws DFSException {
        if(!DFSClientPool.verifyUserContext(this)) {
            throw new DFSException("User Context mismatch for "+getBasePath());
        }
    }
    
    // 113 marks a write operation, 109 the read only client mode
    private void verifyDFSClientMode(int operationType) throws DFSException{
    	// Only operation type 113 is checked. Any other value always passes.
    	if(operationType == 113){
    		 if(DFSClientPool.getDFSClientMode() == 109) {
    			 throw new DFSException("Write operation not supported in Read Only Mode", 111);
    		 }
    	}
    }

    protected void cleanup() {
		if(atomicHolder !=null){
			atomicHolder.clearTheFields();
			atomicHolder = null;
		}
		// The old resource is deleted only when the current write response reports its request
		// complete. Otherwise the resourceHandler field is left as is.
		if(currentWriteResponse != null && currentWriteResponse.isRequestComplete()) {
			ResourceHandler resourceHandler = currentWriteResponse.getResourceHandler();
			if(resourceHandler !=null){
				resourceHandler.deleteOldResource();
			}
			// The resourceHandler field is cleared only inside this branch.
			this.resourceHandler = null;
		}
        // The underlying file system cleanup always runs last, after the holder and resource
        // steps.
        dfs.cleanup();
    }
    
    public void archive(String path) throws DFSException {
    	verifyDFSClientMode(113);
        verifyUserContext();
    	logInfoMessage(DFSLogger.getMessage("archive", path));
    	// A null path returns without error, but only after the mode and user-context checks have
    	// run.
    	if(path == null){
    		logInfoMessage("Invalid path, hence returning");
    		return ;
    	}
        
        DistributedFileSystem dfs = null;
        try{

            Hashtable<String, Vector<DistributedFileSystem>> dfsHash = getDataGridsHash();
            Iterator<String> it = dfsHash.keySet().iterator();
            while(it.hasNext()) {
                    String nameNodeString = it.next();
                    dfs = getDFSConnection(nameNodeString, false);
                    // Write permission is acquired for each grid before it is checked for
                    // basePath.
                    DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.WRITE, basePath);
                    if(dfs != null) {
            		// Grids that do not hold basePath are skipped. The archive target is the
            		// complete path with "/dummy" appended.
            		if(dfs.exists(new Path(basePath))){
                    		dfs.archive(getCompletePath(path).toString()+"/dummy");
            		}
                    	close(dfs);
                    }
            }
        } catch(IOException io) {
        	setLookupLockedErrorCode(io);
        	String error= "Error while doing archive for "+path;
            throw new DFSException(error+" :: "+io.getMessage(), io);
        } finally {
        	// Closes the connection of the last grid visited, including when an error stops the
        	// loop early.
        	close(dfs);
        }
    }

    public void lock() throws DFSException {
        verifyUserContext();

        logInfoMessage(DFSLogger.getMessage("lock", basePath));
        DistributedFileSystem dfs = null;
        ArrayList<DistributedFileSystem> dfsList = new ArrayList<DistributedFileSystem>();
        try{

            Hashtable<String, Vector<DistributedFileSystem>> dfsHash = getDataGridsHash();
            Iterator<String> it = dfsHash.keySet().iterator();
            while(it.hasNext()) {
                    String nameNodeString = it.next();
                    dfs = getDFSConnection(nameNodeString, false);
                    if(dfs != null) {
                        try {
                                LogsClient.pushDFSApiUsageDetails("lock", basePath, nameNodeString, "");
                                if(dfs.exists(new Path(basePath))) {
                                dfs.lock(getBasePath());
                                dfsList.add(dfs);
                                }
                        }catch(IOException e) {
                                // A grid that is already locked is counted as fine. It is not
                                // added to dfsList, so a later failure does not unlock it and the
                                // finally block does not close it.
                                if(e.getMessage().contains("has been locked already")) {
                                        continue;
                                }else {
                                        LOG.warn(DFSLogger.getMessage("lock", basePath, nameNodeString, e.getMessage()), e);
                                        // Rolls back the locks taken so far in this call before
                                        // throwing, so a failure leaves none of this call's locks
                                        // in place.
                                        for(int i=0; i<dfsList.size(); i++) {
                                                dfs = dfsList.get(i);
                                                try{
                                                        dfs.unlock(basePath);
                                                }catch(Exception e1) {
                                                        LOG.warn(DFSLogger.getMessage("lock unlock", basePath, nameNodeString, e.getMessage()), e1);
                                                }
                                        }
                                        throw new DFSException(e.getMessage(), e);
                                }
                        }
                }
            }
        }finally {
                // Only connections that took a lock are closed here.
                for(int i=0; i<dfsList.size(); i++) {
                        dfs = dfsList.get(i);
                        close(dfs);
                }
        }
    }
    
    public void unlock() throws DFSException {
        verifyUserContext(); 
        logInfoMessage(DFSLogger.getMessage("unlock", basePath));
        DistributedFileSystem dfs = null;
        Exception except = null;

        Hashtable<String, Vector<DistributedFileSystem>> dfsHash = getDataGridsHash();
        Iterator<String> it = dfsHash.keySet().iterator();
        // Every grid is tried even after a failure. Only the last error that is not "already
        // unlocked" is kept and thrown once the loop ends.
        while(it.hasNext()) {
                String nameNodeString = it.next();
                dfs = getDFSConnection(nameNodeString, false);
                if(dfs != null) {
                        LogsClient.pushDFSApiUsageDetails("unlock", basePath, nameNodeString, "");
                        try{
                                dfs.unlock(getBasePath());
                        }catch(IOException e) {
                                if(!e.getMessage().contains("has already been unlocked")) {
                                        except = e;
                                }
                        }finally {
                                close(dfs);
                        }
                }
        }

        if(except != null) {
                String error = DFSLogger.getMessage("unlock", basePath, except.getMessage());
                throw new DFSException(error, except);
        }
    }
    
	private Hashtable<String, Vector<DistributedFileSystem>> getDataGridsHash() throws DFSException {
		Hashtable<String, Vector<DistributedFileSystem>> totHash = getDFSHash();
		String dataGridId = com.zoho.conf.Configuration.getString("DFS_DATA_GRIDIDS", null);
		// For a MAIN client with DFS_DATA_GRIDIDS set, only the listed grids that exist in the
		// pool are used. For example, "g1,g2" with pool {g1,g3} gives {g1}. Only the whole string
		// is trimmed, so in "g1, g2" the second id is looked up as " g2".
		if (clientType == ClientType.MAIN.getValue() && dataGridId != null) {
			dataGridId = dataGridId.trim();
			final Hashtable<String, Vector<DistributedFileSystem>> dataGridHash = new Hashtable<>();
			Arrays.stream(dataGridId.split(",")).forEach(gridId -> {
				if (totHash.containsKey(gridId)) {
					dataGridHash.put(gridId, totHash.get(gridId));
				}
			});
			return dataGridHash;
		}
		return totHash;
	}
    
    /**
     * The pool returns the grid table for this client's type.
     */
    private Hashtable<String, Vector<DistributedFileSystem>> getDFSHash() throws DFSException {
        return DFSClientPool.getDFSHash(clientType);
    }
    
    private boolean check(String val) {
        // Null and "" are both treated as missing.
        if(val == null || val.equals("")) {
            return false;
        }
        return true;
    }

    public String copyFile(String srcPath, String srcBlockId, String destPath, boolean overwrite) throws DFSException {
        return copyFile(srcPath, srcBlockId, "none", destPath, overwrite, "none");
    } 
    
    @Deprecated 
    public String copyFile(String srcPath, String srcBlockId, boolean srcFileReadMode, String destPath, boolean overwrite) throws DFSException { 
    	// true maps to "gzip" and false to "none". The destination is always written with "none".
    	String readMode= srcFileReadMode? "gzip":"none";
    	return copyFile(srcPath, srcBlockId, readMode, destPath, overwrite, "none"); 
    }

    
 public String copyFile(String srcPath, String srcBlockId, String srcFileReadMode, String destPath, boolean overwrite, String writeMode) throws DFSException {  
		// The mode check comes before the user-context check.
		verifyDFSClientMode(113);
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage("copyFile", srcPath, srcBlockId, destPath, overwrite, writeMode));
		
		if (check(srcPath) && check(srcBlockId)) {
			validateFilePath(destPath);
			// Source and destination are compared as given strings only.
			if (srcPath.equals(destPath)) {
				throw new DFSException("Same Source and Destination " + srcPath + " " + destPath);
			}

			BufferedInputStream bi = null;
			OutputStream out = null;
			String blkId = null;
			DFSClient dfsCl = null;
			try {
				LogsClient.pushDFSApiUsageDetails("copyFile", srcPath, nameNodeString, srcBlockId);


				// Writing goes through a separate pooled client, while reading uses this client.
				// The finally block returns the pooled client on every path.
				dfsCl = DFSClientPool.getDFSClientForWrite(userId, service, "", clientType);
				JSONObject jobj = new JSONObject().put("filePath", destPath).put("overwrite", overwrite).put("compressionKind", writeMode);
				out = dfsCl.write(jobj);

				jobj = new JSONObject().put("filePath", srcPath).put("blockId", srcBlockId).put("compressionKind", srcFileReadMode);

				InputStream in = read(jobj);
				bi = new BufferedInputStream(in, 4096);

				byte[] data = new byte[4096];
				int count;
				while ((count = bi.read(data, 0, 4096)) != -1) {
					out.write(data, 0, count);
				}

				// The output is closed before getBlockId is read. Setting out to null afterwards
				// keeps the finally block from closing it a second time.
				out.close();

				blkId = dfsCl.getBlockId();
				out = null;
			} catch (Exception io) {
				String error = DFSLogger.getMessage("copyFile", srcPath, srcBlockId, destPath, overwrite,
						io.getMessage());
				throw new DFSException(error, io);
			} finally {
				closeInputStream(bi);
				closeOutputStream(out);
				DFSClientPool.returnDFSClient(dfsCl);
			}
			return blkId;

		} else {
			// Reached when the source path or block id is null or empty.
			throw new DFSException("Invalid input " + srcPath + " " + srcBlockId);
		}
	}

	/**
	 * Never overwrites, and always reads and writes with "none".
	 */
	public String copyLargeFile(String srcPath, String srcBlockId, String destPath) throws DFSException {
		verifyDFSClientMode(113);
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage("copyLargeFile", srcPath, srcBlockId, destPath, false, "none"));
		if (check(srcPath) && check(srcBlockId)) {
			if (srcPath.equals(destPath)) {
                throw new DFSException("Same Source and Destination " + srcPath + " " + destPath);
			}

            BufferedInputStream bi = null;
            OutputStream out = null;
            String blkId = null;
            DFSClient dfsCl = null;
            try {

				dfsCl = DFSClientPool.getDFSClientForWrite(userId, service, srcBlockId, clientType);
				
				// With no file details the size is taken as 0. That value is passed both to
				// validateBigFileWrite and as fileSize for the write.
				FileInfo fileInfo = getDetail(srcPath, srcBlockId);
				long fileSize = 0;
				if(fileInfo != null){
					fileSize = fileInfo.getSize();
				}
				// The destination is checked against the known source size before the output
				// stream is opened.
				validateBigFileWrite(destPath, fileSize);
				JSONObject jobj = new JSONObject().put("filePath", destPath).put("overwrite", false)
						.put("compressionKind", "none").put("bigFileWrite", true).put("fileSize", fileSize);
				out = dfsCl.write(jobj);

                			 jobj = new JSONObject().put("filePath", srcPath)
                        			.put("blockId", srcBlockId).put("compressionKind", "none");

                InputStream in = read(jobj);
                                bi =  new BufferedInputStream(in, 4096);
                                                                
                byte[] data = new byte[4096];
                int count;
                while ((count = bi.read(data, 0, 4096))!= -1)
                {
					out.write(data, 0, count);
				}
				
				out.close();

                blkId = dfsCl.getBlockId();
                out = null;
				// Unlike copyFile, usage is reported only after the copy has succeeded.
				LogsClient.pushDFSApiUsageDetails("copyLargeFile", srcPath, nameNodeString, srcBlockId);
            } catch (Exception io) {
                	String error = DFSLogger.getMessage("copyLargeFile", srcPath, srcBlockId, destPath, false, io.getMessage());
                	throw new DFSException(error, io);
            } finally {
                closeInputStream(bi);
                closeOutputStream(out);
                DFSClientPool.returnDFSClient(dfsCl);
            }
            return blkId;
        } else {
            // Reached when the source path or block id is null or empty.
            throw new DFSException("Invalid input "+srcPath+" "+srcBlockId);
        }

    }
    
    public String copyFile(String srcPath, String srcBlockId, String destPath) throws DFSException {
        // Delegates with overwrite false.
        return copyFile(srcPath, srcBlockId, destPath, false);
    }
    

    protected void setRemoteWrite(boolean remoteWrite) {
            this.remoteWrite = remoteWrite;
    }
    
    // 303 marks a locked file system
    private void setLookupLockedErrorCode(IOException io) throws DFSException{
    	// Only the "has been locked" message is mapped to code 303. Any other IOException returns
    	// here, and the caller wraps it with no code.
    	if( io.getMessage().endsWith("has been locked, please unlock for further operation")){
    		throw new DFSException(io.getMessage(), io, 303);
    	}
    }
    
    public void setDebug(boolean debug) {
    	this.debug = debug;
    }
    
    public void logInfoMessage(String message){
    	// Messages are logged only while debug is set.
    	if(debug){
    		DFSClientPool.getDFSLogger().info(message);
    	}
    }

    protected boolean leaseCheckEnabled() {
        return dfs.leaseCheckEnabled();
    }
    
    public List<DFSFileInfo> getSortedBlocks(boolean includeNormal, boolean includeArchive) throws Exception {
    	verifyUserContext();
        List<DFSFileInfo> fInfoList = new ArrayList<DFSFileInfo>();
            // Normal blocks come first, then archive blocks, each in the order getAllBlocks
            // returns them. With both flags false the list is empty.
            if(includeNormal) {
                fInfoList = getAllBlocks("");
            }
            if(includeArchive) {
                List<DFSFileInfo> arcInfoList = getAllBlocks("Archive");
                fInfoList.addAll(arcInfoList);
            }
        return fInfoList;
    }
    
    

    public void copyToLocal(String srcPath, String blockId, String localFilePath) throws DFSException {
    	// An empty regex is passed on to listFilesOfBlock.
    	copyToLocal(srcPath, blockId, localFilePath, "");
    	
    }
    
    public void copyToLocal(String srcPath, String blockId, String localFilePath, String regex) throws DFSException {
    	copyToLocal(srcPath, blockId, false, localFilePath, regex);
    	
    }
    
    public void copyToLocal(String srcPath, String blockId, boolean srcFileReadMode, String localFilePath, String regex) throws DFSException {
        // Counts as a write operation, so it is refused in read-only mode.
        verifyDFSClientMode(113);
    	verifyUserContext();
        logInfoMessage(DFSLogger.getMessage("copyToLocal", srcPath, blockId, localFilePath));
        InputStream is = null;
        FileOutputStream os = null;
        try {
            if(!check(blockId)) {
                throw new DFSException("copyToLocal :: Invalid BlockId :: " + blockId);
            }
            if(srcPath == null) {
                throw new DFSException("copyToLocal Invalid Path :: " + srcPath);
            }
           // A block id that does not start with "NN" returns silently and copies nothing.
           if(!blockId.startsWith("NN")) {
                   logInfoMessage("Invalid block id or does not have permission for copy , hence returning without copying");
                   return;
            }
            // The connection is chosen from blockId before the files are listed and read.
            setDFSConnection(blockId, false);
            String fileList[] = listFilesOfBlock(srcPath,blockId,regex);

            for(int i=0;i<fileList.length;i++){
            	  String fileName = fileList[i];
            	  is = read(fileName,blockId,false,srcFileReadMode);
                  // Each file is written to localFilePath + "/" + its name. FileOutputStream
                  // truncates any existing file of that name.
                  os = new FileOutputStream(new File(localFilePath + "/"+fileName));
                  byte[] buf = new byte[4096];
                  int bytesRead = is.read(buf);
                  while (bytesRead >= 0) {
                      os.write(buf, 0, bytesRead);
                      bytesRead = is.read(buf);
                  }
                  // Both streams are closed and nulled before the next file, so the finally block
                  // only closes what a failure left open.
                  is.close();
                  is = null;
                  os.close();
                  os = null;
            }


        } catch (Exception e) {
                String error = DFSLogger.getMessage("copyToLocal", srcPath, blockId, localFilePath, e.getMessage());
                throw new DFSException(error, e);
        } finally {
            // An exception thrown from this finally block replaces any DFSException already on its
            // way out.
            try {
                if(is != null) {
                    is.close();
                }
                if(os != null) {
                    os.close();
                }
            } catch (Exception e) {
                throw new DFSException(e.getMessage(), e);
            }
        }
    }

    
    public FileInfo getBlockForWrite(String path) throws DFSException {
    	    verifyDFSClientMode(113);
	    verifyUserContext();
        logInfoMessage(DFSLogger.getMessage("getBlockForWrite", path));
        validateFilePath(path);
        Path filePath = getCompletePath(path);
        // The complete path is logged whether or not debug is set.
        LOG.info("DFSClient :: getBlockForWrite :: "+ filePath.toString());

        // A connection is opened only when this client has none yet.
        if(dfs == null) {
                setDFSConnection("", true);
        }
        try {
        	
                // Replication 3 is stored in the field the first time it is needed, so later calls
                // reuse it.
                if(replication == -1) {
                    replication = 3;
                }
                LocatedBlock lb = dfs.getBlockForWrite(filePath.toString(), replication);
                DatanodeInfo[] locations = lb.getLocations();
                String[] locs =  new String[locations.length];
                for(int i=0; i< locations.length; i++) {
                    locs[i] = locations[i].getName();
                }
                LOG.info("located block "+ lb.getBlock() + "Locations "+Arrays.asList(locs));
                FileInfo fInfo = new FileInfo();
                // The block id combines the name node string and the numeric block id. For
                // example, "grid1" and 42 give "grid1:42".
                fInfo.setBlockId(nameNodeString+":"+lb.getBlock().getBlockId());
                fInfo.setLocations(locs);
                fInfo.setAbsolutePath(filePath.toString());
                fInfo.setReplication(replication);
                fInfo.setCreationTime(System.currentTimeMillis());
                // The block version is kept as the current max date.
                fInfo.setCurrMaxDate(lb.getBlock().getVersion());
                return fInfo;
        } catch (Exception e) {
            String error = DFSLogger.getMessage("getBlockForWrite", path, e.getMessage());
            throw new DFSException(error, e);
        }
    }

    @Deprecated
    public LocatedBlock getBlockForWrite(String path, short replication) throws DFSException {
    	verifyDFSClientMode(113);
        verifyUserContext();
        logInfoMessage(DFSLogger.getMessage("getBlockForWrite Rep", path));
        validateFilePath(path);
        Path filePath = getCompletePath(path);
        LOG.info("DFSClient :: getBlockForWrite with replication :: "+ filePath.toString());

        if(dfs == null) {
                setDFSConnection("", true);
        }
        try {
                // Any negative replication becomes 3. The parameter shadows the field, so the
                // field stays unchanged.
                if(replication < 0) {
                    replication = 3;
                }
                LocatedBlock lb = dfs.getBlockForWrite(filePath.toString(), replication);
                // The returned block carries the same "<name node>:<number>" id form that
                // getBlockForWrite(String) builds.
                lb.setBlockId(nameNodeString+":"+lb.getBlock().getBlockId());
                return lb;
        } catch (Exception e) {
            String error = DFSLogger.getMessage("getBlockForWrite Repl", path, e.getMessage());
            throw new DFSException(error, e);
        }
    }
    
    
    
    public boolean completeFileWrite(String path, String blockId) throws DFSException {
    	verifyDFSClientMode(113);
        logInfoMessage(DFSLogger.getMessage("completeFileWrite", path, blockId));
        if(!check(blockId)) {
            throw new DFSException("completeFileWrite :: Invalid BlockId :: " + blockId);
        }
        if(path == null) {
            throw new DFSException("completeFileWrite :: Invalid Path ::  " + path);
        }
        // Completing a write does not check the user context.
        Path filePath = getCompletePath(path);
        LOG.info(DFSLogger.getMessage("completeFileWrite", filePath.toString(), blockId));
        try {
            setDFSConnection(blockId, false);
            return dfs.completeFileWrite(filePath.toString(), getBlkId(blockId));
        } catch(RemoteException re) {
                // The call is repeated through recursion after safe mode clears. Each new
                // safe-mode rejection starts a fresh round of up to five polls.
                handleSafeMode(re);
                // If SAFE MODE Off, then it should come here
                return completeFileWrite(path, blockId);
        } catch (Exception e) {
            String error = DFSLogger.getMessage("completeFileWrite", path, blockId, e.getMessage());
            throw new DFSException(error, e);
        }
    }

    public void abandonFileWrite(String path) throws DFSException {
    	// Passes the name node prefix alone as the block id, e.g. "grid1:" rather than "grid1:42".
    	String preFix = nameNodeString+":";
        abandonFileWrite(path, preFix);
    }
    
    public void abandonFileWrite(String path, String blockId) throws DFSException {
    	verifyDFSClientMode(113);
        logInfoMessage(DFSLogger.getMessage("abandonFileWrite", path, blockId));
        
        // The handler is dropped before the inputs are checked, so it is cleared even when the
        // call then throws.
        resourceHandler = null;
        if(!check(blockId)) {
            throw new DFSException("abandonFileWrite :: Invalid BlockId :: " + blockId);
        }
        if(path == null) {
            throw new DFSException("abandonFileWrite :: Invalid Path ::  " + path);
        }
        // Abandoning a write does not check the user context.
        Path filePath = getCompletePath(path);
        LOG.info(DFSLogger.getMessage("abandonFileWrite", filePath.toString(), blockId));
        try {
            setDFSConnection(blockId, false);
            // Usage is reported under the name "getPath".
            LogsClient.pushDFSApiUsageDetails("getPath", filePath.toString(), nameNodeString, blockId);
            dfs.abandonFileWrite(filePath.toString(), getBlkId(blockId));
        } catch(RemoteException re) {
                // The abandon is repeated once safe mode clears. A second safe-mode rejection
                // waits again in the same way.
                handleSafeMode(re);
                // If SAFE MODE Off, then it should come here
                abandonFileWrite(path, blockId);
        } catch (Exception e) {
            String error = DFSLogger.getMessage("abandonFileWrite", path, blockId, e.getMessage());
            throw new DFSException(error, e);
        }

    }


}
