package com.adventnet.dfs;

import com.adventnet.dfs.limiter.DFSRLOperationConstants;
import com.adventnet.dfs.util.DFSLogger;
import com.adventnet.dfs.util.InputValidationUtil;
import com.zoho.zdfs.fs.Path;
import com.zoho.zdfs.ipc.RemoteException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import org.apache.hadoop.dfs.DFSClientListener;
import org.apache.hadoop.dfs.DistributedFileSystem;
import org.apache.hadoop.dfs.LogsClient;
import org.json.JSONObject;

public class DFSClient implements DFSClientListener {

	private DistributedFileSystem dfs = null;

	/**
	 * readDfs
	 * it is a reference to DistributedFileSystem, used along with dfs to manipulate operations like read, write, delete, get details etc.
	 */
	private DistributedFileSystem readDfs = null;		

	private String basePath = null;

	private String nameNodeString = null;

	private short replication = -1;
	
	@Deprecated
	public void deleteFileInfoListSyncInstantly(List<FileInfo> fileInfoList, boolean drDelete) throws DFSException{		
		verifyDFSClientMode(113);
		verifyUserContext();
		
		if(fileInfoList != null && !fileInfoList.isEmpty()) {
			logInfoMessage(DFSLogger.getMessage(new Object[]{"deleteFileInfoListSyncInstantly", fileInfoList.size()}));
			try {
				Iterator<FileInfo> iterator	= fileInfoList.iterator();
				FileInfo fileInfo			= null;
				String blockId				= "";
				String filePath				= "";
				
				// Files are grouped by block id, so each block gets a single delete call on its
				// own grid connection. Entries with an invalid block id or path are dropped
				// without an error.
				Map<String, List<String>>	blockVsFiles = new HashMap<String, List<String>>();
				
				while(iterator.hasNext()){
					fileInfo = iterator.next();
					blockId = fileInfo.getBlockId();
					filePath = fileInfo.getPath();					
					if(checkBlockId(blockId) && check(filePath)){
						if(!blockVsFiles.containsKey(blockId)){
							blockVsFiles.put(blockId, new ArrayList<String>());
						}
						blockVsFiles.get(blockId).add(getFinalPath(filePath,getBlkId(blockId)).toString());
					}
					
				}
				
				Iterator<String> blockvsFilesIterator = blockVsFiles.keySet().iterator();
				
				// HashMap iteration order is unspecified, so blocks are deleted in no fixed order.
				while(blockvsFilesIterator.hasNext()){
					blockId				= blockvsFilesIterator.next();
					List<String> filesList	= blockVsFiles.get(blockId);
					String[] fileNames	= new String[filesList.size()];
					DistributedFileSystem dfs = null;
					try {
						dfs = getDFSConnection(getNameNodeString(blockId), false);
						DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.DELETE,basePath);
						LogsClient.pushDFSApiUsageDetails("deleteFileInfoListInstantly", basePath, nameNodeString, blockId);
						if(dfs != null) {
							dfs.deleteFilesSyncInstantly(filesList.toArray(fileNames),drDelete);
							close(dfs);
						}
					}catch (Exception e) {					
					}finally{
						close(dfs);						
					}
				}
			} catch (Exception e) {
				throw new DFSException(e.getMessage(), e);
			}		
		} else {
			throw new DFSException("Invalid files list " + fileInfoList);
		}
	
	}
	
	@Deprecated
	public void deleteFileList(List<FileInfo> fileList, String blockId) throws Exception {
		deleteFileList(fileList, blockId, true);
	}
	
	@Deprecated
	public void deleteFileList(List<FileInfo> fileList, String blockId,boolean drDelete) throws Exception {
		verifyDFSClientMode(113);
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage(new Object[]{"deleteFileList", fileList.size(), blockId}));	
		// A block id without the "NN" prefix returns quietly here. deleteBlockIfEmpty throws for
		// the same case.
		if(!blockId.startsWith("NN")){
            logInfoMessage("Invalid block id or does not have permission for delete , hence returning without deleting");
            return;
        }
		if(fileList!=null && !fileList.isEmpty()) {
			if(!check(blockId)){
				throw new DFSException("Invalid blockId in deleteFileList " + blockId);
			}
			List<String> files = new ArrayList<String>();
			for(int i=0; i<fileList.size(); i++) {
				// Each file name is resolved under the single block id given, not under a per-file
				// one.
				files.add(getFinalPath(fileList.get(i).getPath(),getBlkId(blockId)).toString());
			}
			if(files.isEmpty()) {
				throw new DFSException("No valid files available for deleting check the list in the files");
			} else {
				String[] fileNames = new String[files.size()];
				setDFSConnectionToSlave(blockId,false);
				DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.DELETE,basePath);
				LogsClient.pushDFSApiUsageDetails("deleteFileList", basePath, nameNodeString, blockId);
				readDfs.deleteFilesSync(files.toArray(fileNames),drDelete);		
			}
			
		} else {
			throw new DFSException("Invalid file list in deleteFileList " + fileList);
		}		
	}	
	
	@Deprecated
	public boolean delete(String path, String blockId) throws DFSException {
		return delete(path,blockId,true);
	}

	@Deprecated
	public boolean delete(String path, String blockId, boolean drDelete) throws DFSException {
		verifyDFSClientMode(113);
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage(new Object[]{"delete", path, blockId}));
		if(!check(path) || !checkBlockId(blockId)){
            throw new DFSException("invalid path or blockId  Path :: " + path + " BlockId :: " + blockId);
        }		
		try{
			String[] files = new String[1];
			files[0] = getFinalPath(path,getBlkId(blockId)).toString();	
			setDFSConnectionToSlave(blockId,false);
			DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.DELETE,basePath);
			LogsClient.pushDFSApiUsageDetails("delete", basePath, nameNodeString, blockId);
			return readDfs.deleteFilesSync(files,drDelete);						
		} catch(RemoteException re) {
			// A RemoteException goes through handleSafeMode, and then the whole operation is
			// repeated from the start, including validation, permission and usage logging.
			handleSafeMode(re);
			delete(path, blockId,drDelete);
		}catch(IOException io){
			setLookupLockedErrorCode(io);
			String error = "Error while doing delete for " + path +" and blockId "+blockId ;
			throw new DFSException(error+" :: "+ io.getMessage(),io);			
		} catch(DFSException de){
			throw(de);
		} catch(Exception e){
			e.printStackTrace();
			throw new DFSException(e.getMessage(),e);
		}
		return false;		
	}	
	
	/**  This method is used to delete the directory of corresponding dfsclient in all grids
	 * @param dirPath
	 * @return
	 * @throws DFSException
	 */
	public boolean deleteDirectory(String dirPath) throws DFSException{
		return deleteDirectory(dirPath,true);
	}
	
	/**  This method is used to delete the directory of corresponding dfsclient in all grids
	 * @param dirPath
	 * @return
	 * @throws DFSException
	 */
	public boolean deleteDirectory(String dirPath, boolean drDelete) throws DFSException{
		verifyDFSClientMode(113);
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage(new Object[]{"deleteDirectory", dirPath}));
		if(!check(dirPath)){
			throw new DFSException("invalid path " + dirPath);
		}
		boolean result = false;
		DistributedFileSystem dfs = null;
		try{		
			// Every grid in the data grids hash is visited, and the delete is issued only where
			// the path exists. The result reflects the last grid that had the path.
			Hashtable<String, Vector<DistributedFileSystem>> dfsHash = getDataGridsHash();	
			Iterator<String> it	=	dfsHash.keySet().iterator();
			while(it.hasNext()) {
				// This local shadows the field, so the permission is acquired against the grid
				// being visited.
				String	nameNodeString	=	it.next();				
				dfs = getDFSConnection(nameNodeString,false);
				DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.DELETE,basePath);
				if(dfs != null) {
					Path p = getCompletePath(dirPath);
					LogsClient.pushDFSApiUsageDetails("deleteDirectory", p.toString(), nameNodeString, "");
					if(dfs.exists(getCompletePath(dirPath))){
						// When drDelete is true the single-argument delete is used; otherwise
						// false is passed explicitly.
						if(drDelete) {
							result = dfs.delete(p);
						} else {
							result = dfs.delete(p,drDelete);
						}
					}
					close(dfs);
				}
			}	
		} catch(RemoteException re) {
			handleSafeMode(re);
			deleteDirectory(dirPath,drDelete);
		}catch(IOException io){			
			setLookupLockedErrorCode(io);
			String error = "Error while doing deleteDirectory for " + dirPath;
			throw new DFSException(error+" :: "+ io.getMessage(),io);
		}catch(DFSException de){
			throw(de);
		}catch(Exception e){			
			throw new DFSException(e.getMessage(),e);
		}finally{
			close(dfs);
		}
		return result;
	}
	
	/** this method is used to delete particular block or blockfolder
	 * @param path
	 * @param blockId
	 * @return
	 * @throws DFSException
	 */
	public boolean deleteBlockIfEmpty(String path, String blockId) throws DFSException {
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage(new Object[]{"getBlockDetails", path, blockId}));
		if(!check(blockId)){
			throw new DFSException("deleteBlockIfEmpty :: Invalid BlockId :: " + blockId);
		}
		// Unlike deleteFileList, a block id without "NN" throws here instead of returning.
		if(!blockId.startsWith("NN")){
            throw new DFSException("Invalid block id or does not have permission for delete , hence returning without deleting");
        }
		// "/dummy" is appended, or "dummy" alone for an empty path, so the resolved path names an
		// entry inside the block folder. For example, "a/b" becomes "a/b/dummy".
		if(path == null) {
			throw new DFSException("deleteBlockIfEmpty :: Invalid Path ::  " + path);
		} else if(path.equals("")) {
			path = "dummy";
		} else {
			path = path + "/dummy";
		}		
		try{		
			setDFSConnection(blockId,false);
			DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.DELETE,basePath);
			LogsClient.pushDFSApiUsageDetails("deleteBlockIfEmpty", path.toString(), nameNodeString, blockId);
			// This uses the dfs field, which setDFSConnection prepared for this block.
			return dfs.deleteBlockIfEmpty(getFinalPath(path,getBlkId(blockId)).toString());
		} catch(RemoteException re) {
			handleSafeMode(re);
			deleteBlockIfEmpty(path, blockId);
		}catch(IOException io){
			setLookupLockedErrorCode(io);			
			String error = "Error while doing deleteBlockIfEmpty for " + path +" and blockId "+blockId ;
			throw new DFSException(error+" :: "+ io.getMessage(),io);
		}catch(DFSException de){
			throw(de);
		}catch(Exception e){
			throw new DFSException(e.getMessage(),e);
		}
		return false;		
	}

	public boolean deleteDirectoryInstantly(String dirPath, boolean drDelete) throws DFSException{
		verifyDFSClientMode(113);
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage(new Object[]{"deleteDirectoryInstantly", dirPath}));
		if(!check(dirPath)){
			throw new DFSException("invalid path " + dirPath);
		}
		boolean result = false;
		DistributedFileSystem dfs = null;
		try{		
			Hashtable<String, Vector<DistributedFileSystem>> dfsHash = getDataGridsHash();			
			Iterator<String> it	=	dfsHash.keySet().iterator();
			while(it.hasNext()) {
				String	nameNodeString	=	it.next();				
				dfs = getDFSConnection(nameNodeString,false);
				DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.DELETE,basePath);
				if(dfs != null) {				
					Path p = getCompletePath(dirPath);				
					LogsClient.pushDFSApiUsageDetails("deleteDirectoryInstantly", p.toString(), nameNodeString, "");
					if(dfs.exists(p)){
						if(drDelete) {
							result = dfs.deleteWithoutMovingToTrash(p);
						} else {
							result = dfs.deleteWithoutMovingToTrash(p,drDelete);
						}
					}					
					close(dfs);
				}
			}			
		} catch(RemoteException re) {
			handleSafeMode(re);
			deleteDirectoryInstantly(dirPath,drDelete);
		}catch(IOException io){			
			setLookupLockedErrorCode(io);
			String error = "Error while doing deleteDirectoryInstantly for " + dirPath;
			throw new DFSException(error+" :: "+ io.getMessage(),io);
		}catch(DFSException de){
			throw(de);
		}catch(Exception e){
			throw new DFSException(e.getMessage(),e);
		}finally{
			close(dfs);						
		}
		return result;
	}
	
	/**
	 * This method is used to delete the corresponding user in all grids.
	 * @throws DFSException
	 */
	public boolean deleteUser() throws DFSException {
		verifyDFSClientMode(113);
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage(new Object[]{"deleteUser", basePath}));
		boolean result = false;
		DistributedFileSystem dfs = null;
		try {								
			Hashtable<String, Vector<DistributedFileSystem>> dfsHash = getDataGridsHash();			
			Iterator<String> it	=	dfsHash.keySet().iterator();
			while(it.hasNext()) {
				String	nameNodeString	=	it.next();				
				dfs = getDFSConnection(nameNodeString,false);
				DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.DELETE,basePath);
				if(dfs != null) {				
					LogsClient.pushDFSApiUsageDetails("deleteUser", basePath, nameNodeString, "");
					// The user's base path is deleted only in grids where it exists. The result is
					// that of the last such grid.
					if(dfs.exists(new Path(basePath)))
						result = dfs.deleteUser(new Path(basePath));
					close(dfs);
				}				
			}	
		} catch(RemoteException re) {
			handleSafeMode(re);
			deleteUser();
		}catch(IOException io){			
			setLookupLockedErrorCode(io);
			String error = "Error while doing deleteUser for " + basePath;
			throw new DFSException(error+" :: "+ io.getMessage(),io);
		}catch(DFSException de){
			throw(de);
		}catch(Exception e){
			throw new DFSException(e.getMessage(),e);
		} finally{
			close(dfs);
		}
		return result;
	}

	
	/**
	 * This method is used to check the corresponding directory exist or not
	 * in given grid id
	 * @param dirPath
	 * @param gridId
	 * @return boolean
	 * @throws DFSException if grid id is invalid..
	 */
	public boolean directoryExist(String dirPath, String gridId) throws DFSException{
		verifyUserContext();		
		logInfoMessage(DFSLogger.getMessage(new Object[]{"directoryExist", dirPath, gridId}));
		if(!check(dirPath)){
			throw new DFSException("Invalid path in directoryExist " + dirPath);
		}
		if(gridId == null || gridId.equals("")){
			throw new DFSException("Invalid gridId in directoryExist " + gridId);
		}
		boolean result	=	false;		
		try{			
			Hashtable<String, Vector<DistributedFileSystem>> dfsHash = getDataGridsHash();
			// gridId must be a key of the data grids hash. The pool then points this client's dfs
			// and nameNodeString fields at that grid.
			if(!dfsHash.containsKey(gridId)){
				throw new DFSException("Invalid grid id given check dfs.properties file " + gridId);
			}
			DFSClientPool.setDFSConnection(this,gridId,false);			
			DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.OTHER,basePath);
			LogsClient.pushDFSApiUsageDetails("directoryExist", basePath+"/"+dirPath, gridId, "");
			// The path is joined with an explicit "/", unlike getCompletePath, which appends
			// directly to basePath.
			result	=	dfs.exists(new Path(basePath+"/"+dirPath));		
		}catch(DFSException de){
			throw(de);
		}catch(Exception e){
			throw new DFSException(e.getMessage(),e);
		}
		return result;
	}

	/**
	 * This method is used to check the corresponding directory exist or not in all grids..
	 * @param dirPath
	 * @return boolean
	 * @throws DFSException
	 */
	public boolean directoryExist(String dirPath) throws DFSException {
		verifyUserContext();		
		logInfoMessage(DFSLogger.getMessage(new Object[]{"directoryExist", dirPath}));
		if(!check(dirPath)){
			throw new DFSException("Invalid path in directoryExist " + dirPath);
		}
		boolean result	=	false;
		DistributedFileSystem dfs = null;
		try{			
			Hashtable<String, Vector<DistributedFileSystem>> dfsHash = getDataGridsHash();			
			Iterator<String> it	=	dfsHash.keySet().iterator();
			while(it.hasNext()) {
				String	nameNodeString	=	it.next();				
				dfs = getDFSConnection(nameNodeString,false);				
				DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.OTHER,basePath);
				LogsClient.pushDFSApiUsageDetails("directoryExist", basePath+"/"+dirPath, nameNodeString, "");
				// The method returns true at the first grid that has the directory. The finally
				// block closes that connection.
				if(dfs != null) {
					if(dfs.exists(new Path(basePath+"/"+dirPath)))
						return true;
				}
				close(dfs);			
			}						
		}catch(DFSException de){
			throw(de);
		}catch(Exception e){
			throw new DFSException(e.getMessage(),e);
		}finally{
			close(dfs);
		}
		return result;
	}	
	/**
	 * This method is used to create new directory in all grids.
	 * @param path
	 * @return boolean
	 * @throws DFSException
	 */
	public boolean mkdir(String path) throws DFSException {
		verifyDFSClientMode(113);
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage(new Object[]{"mkdir", path}));
		if(!check(path)){
			throw new DFSException("invalid path " + path);
		}		
		boolean result = false;
		DistributedFileSystem dfs = null;		
		try {								
			Hashtable<String, Vector<DistributedFileSystem>> dfsHash = getDataGridsHash();			
			Iterator<String> it	=	dfsHash.keySet().iterator();
			while(it.hasNext()) {
				String	nameNodeString	=	it.next();				
				dfs = getDFSConnection(nameNodeString,false);				
				if(dfs != null) {
					LogsClient.pushDFSApiUsageDetails("mkdir", getCompletePath(path).toString(), nameNodeString, "");
					// Directories are created only in grids where basePath already exists. The
					// result is that of the last such grid.
					if(dfs.exists(new Path(basePath)))
						result = dfs.mkdirs(getCompletePath(path));
					close(dfs);
				}				
			}	
		} catch(RemoteException re) {
			handleSafeMode(re);
			mkdir(path);
		}catch(IOException io){			
			setLookupLockedErrorCode(io);
			String error = "Error while doing mkdir for " + path;
			throw new DFSException(error+" :: "+ io.getMessage(),io);
		}catch(DFSException de){
			throw(de);
		}catch(Exception e){
			throw new DFSException(e.getMessage(),e);
		} finally{
			close(dfs);
		}
		return result;
	}
		
	@Deprecated
	public OutputStream write(String filePath) throws DFSException {
		return write(filePath,false,replication);
	}
	
	private void validateFilePath(String filePath) throws DFSException {
		// An empty name, null, or a path ending in '/' names no file, so it is rejected before the
		// length check.
		if(filePath == null || filePath.equals("") || filePath.endsWith("/")) {
			String errMsg = DFSLogger.getMessage(new Object[]{filePath, "Invalid FileName"});
			throw new DFSException(errMsg);
		} else {
			// Backslashes become '/' first, so Windows-style separators also split off the file
			// name.
			if(filePath.indexOf("\\") != -1){
				filePath = filePath.replace("\\", "/");
			}
			
			// When there is no '/', lastIndexOf gives -1 and substring(0) keeps the whole string
			// as the file name.
			String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
			int fileLength;
			try {
				// The limit counts UTF-8 bytes, not characters. For example, 100 characters of
				// three bytes each make 300 bytes and are rejected. Every Java platform supports
				// UTF-8, so the character-count fallback only covers the checked exception.
				fileLength = fileName.getBytes("UTF-8").length;
			} catch (UnsupportedEncodingException e) {
				fileLength = fileName.length();
			}
			if(fileLength > 255) {
				throw new DFSException("Invalid file Name, file name should be less than 256 characters "+fileName+
						"current length "+fileLength);
			}
		}
	}
	
	private Path getCompletePath(String filePath) {
		// Only one leading separator is removed. No separator is inserted after basePath, so
		// basePath "u1/" and "/a/b" give "u1/a/b".
		if(filePath.startsWith("/") || filePath.startsWith("\\")) {
			filePath = filePath.substring(1);
		}
		return new Path(basePath+filePath);
	}
	
	private boolean validateArchWritePath(String path, boolean bigFileWrite, long fileSize) throws DFSException{
		Matcher pm = null;
		if(bigFileWrite){
			// The archival check allows a size of exactly 64 MiB (67108864 bytes).
			// validateBigFileWrite requires a size greater than that.
			if(fileSize < 67108864L){
				throw new DFSException("fileSize is less than Block Size, this is not a bigFile, kindly use " +
						"writeInArchival api with bigFileWrite flag as false.");
			}
			pm = DFSPathConstants.ARCHIVAL_BIGFILE.matcher(path);			
			if(!pm.matches()){
				throw new DFSException("Path for Archival BigFile Write should start with: ARCHIVAL_BIGFILE/ " +
						"and have one subdirectory after ARCHIVAL_BIGFILE/ and be unique. Path:"+path);
			} else {
				return true;
			}
		} else {
			pm = DFSPathConstants.ARCHIVAL.matcher(path);
			if(!pm.matches()){
				throw new DFSException("Path for Archival Write should start with: ARCHIVAL/ Path:"+path);
			} else {
				return true;
			}
		}
	}
	
	private boolean validateBigFileWrite(String path, long fileSize) throws DFSException{
		
		// 67108864 bytes is 64 MiB, and only sizes strictly above it are accepted here.
		// validateArchWritePath, by contrast, accepts exactly 64 MiB.
		if(fileSize > 67108864L) {
			
			//check whether path starts with BIGFILE and has at least sub dir
			if(!path.startsWith("BIGFILE/")) {
				throw new DFSException("BigFileWrite - path should start with BIGFILE/ ");
			} else {
				// "BIGFILE/" is 8 characters, so the last '/' must sit at index 9 or later. For
				// example, "BIGFILE/a/f.bin" has its last '/' at 9, and 9 - 8 = 1 passes.
				// "BIGFILE/f.bin" has it at 7, and 7 - 8 = -1 is rejected.
				if((path.lastIndexOf('/') - 8) < 1){
					throw new DFSException("BigFileWrite should have at least one subdirectory after BIGFILE/ ");
				} else {
					//the parent directory of the file must not exist yet
					String dirPath = path.substring(0,path.lastIndexOf('/'));
					// directoryExist(String) looks in every grid, so the parent directory must be
					// absent from all of them.
					if(!directoryExist(dirPath)){
						return true;
					} else {
						throw new DFSException("BigFileWrite path should be unique, path:"+basePath+dirPath+" exists");
					}
				}
			}						
		} else {
			throw new DFSException("BigFileWrite - fileSize ("+fileSize+") should be greater than  67108864");
		}
	}
	
	private void validateSmallFileWrite(String filePath) throws DFSException{
		// This is a contains check, not a prefix check, so "x/BIGFILE/y" is rejected too.
		if(filePath.contains("BIGFILE/")){
			throw new DFSException("SmallFile write but path contains BIGFILE/");
		}
	}
	
	@Deprecated
	public OutputStream write(String filePath, boolean overwrite) throws DFSException {
		return write(filePath,overwrite,replication);
	}
	
	@Deprecated
	public OutputStream write(String filePath, boolean overwrite, short replicationCount) throws DFSException {
		return write(filePath,overwrite,replicationCount,true);
	}
	
	
	@Deprecated
	public OutputStream write(String filePath, boolean overwrite, short replicationCount, boolean gzipWrite) throws DFSException {
		return write(filePath,overwrite,replicationCount,gzipWrite,true);
	}
	
	@Deprecated
	public OutputStream write(String filePath, boolean overwrite, boolean gzipWrite, boolean drWrite) throws DFSException {
		return write(filePath,overwrite,replication,gzipWrite,drWrite);
	}
	
	public OutputStream writeChunk(JSONObject json) throws DFSException, IOException {
		// If "filePath" is missing, null goes to validateChunkPath.
		String filePath = json.has("filePath")? json.getString("filePath"):null;
		validateChunkPath(filePath);
		// A chunk upload always forces these flags to chunk mode, no DR write and no overwrite,
		// whatever the caller put in the JSON.
		json.put("isChunkUpload", true);
		json.put("drWrite", false);
		json.put("overwrite", false);
		return write(json);
	}
	
	public String mergeChunks(String finalPath, LinkedHashMap<String, String> chunkVsBlockId) throws DFSException, IOException{
		List<String> paths = new ArrayList<String>();
		StringBuilder stringBuilder = new StringBuilder();
		String blkId = null;
		//mp/FILE_NAME
		if(InputValidationUtil.isNullOrEmpty(finalPath) || finalPath.indexOf("/") == -1 ||
				!finalPath.startsWith("mp/")) {
			throw new DFSException("FinalPath for mergeChunks has to follow the following convention  'mp/FILE_NAME'" +
					" where FILE_NAME is the name of the file. given finalPath:"+finalPath);
		}
		if(chunkVsBlockId == null || chunkVsBlockId.isEmpty()) {
			throw new DFSException("chunkVsBlockId is null or empty, cannot proceed with"+
					" mergeChunks");
		}
		String gridId = null;
		// The LinkedHashMap keeps insertion order, so paths are passed to the merge in the order
		// the chunks were added. The first chunk fixes the grid, and every later chunk must
		// resolve to the same one.
		for(Map.Entry<String, String> chunk: chunkVsBlockId.entrySet()){
			String chunkPath = chunk.getKey();
			blkId = chunk.getValue();
			String nnStr = getNameNodeString(blkId);
			if(gridId == null){
				gridId = nnStr;
			} else if(!gridId.equals(nnStr)){
				throw new DFSException("Not all chunks are present in same dfs grid:"+chunk.getKey()+
						" chunk blockId:"+chunk.getValue()+" expected dfs grid:"+gridId);
			}
			// Each chunk becomes its own directory plus "/blk_", then the block id text after the
			// first ':', then "/dummy". For example, "mp/x/part1" with block id "A:42" gives
			// "mp/x/blk_42/dummy". A chunk path without '/' makes substring throw
			// StringIndexOutOfBoundsException.
			stringBuilder.append(chunkPath.substring(0, chunkPath.lastIndexOf("/"))).
					append("/blk_").append(blkId.substring(blkId.indexOf(":")+1)).append("/dummy");
			paths.add(stringBuilder.toString());
			// The builder is cleared so that it can be reused for the next chunk.
			stringBuilder.delete(0, stringBuilder.length());
		}
		
		// The connection is set from the last chunk's block id. Every chunk has already been
		// checked to be in that same grid, and this same id is returned.
		setDFSConnection(blkId,false);
		mergeChunks(finalPath,paths);
		return blkId;
	}
}
