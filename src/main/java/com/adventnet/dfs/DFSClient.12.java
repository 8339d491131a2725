package com.adventnet.dfs;

import com.adventnet.dfs.limiter.DFSRLOperationConstants;
import com.adventnet.dfs.util.DFSLogger;
import com.zoho.zdfs.fs.Path;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.DFSClientListener;
import org.apache.hadoop.dfs.DFSFileInfo;
import org.apache.hadoop.dfs.DatanodeInfo;
import org.apache.hadoop.dfs.DistributedFileSystem;
import org.apache.hadoop.dfs.LocatedBlock;
import org.apache.hadoop.dfs.LogsClient;

public class DFSClient implements DFSClientListener  {

	public static final Log LOG = LogFactory.getLog("com.adventnet.dfs.DFSClient");

	private DistributedFileSystem dfs = null;
	private DistributedFileSystem readDfs=null;
	
	private String basePath = null;
	private String nameNodeString = null;
	private int minReplication = 1;

	private boolean remoteWrite = false;

	private long createdTime;

	/**
	 * Returns the details of the given block under the given path.
	 *
	 * @param path the path relative to the base path
	 * @param blockId the block identifier
	 *
	 * @return FileInfo of the block, or null if the block is not listed
	 * @throws DFSException
	 *
	 * */
	public FileInfo getBlockDetails(String path,String blockId) throws DFSException {
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage(new Object[]{"getBlockDetails",path,blockId}));

		if(!check(blockId))
		{
			throw new DFSException("getBlockDetails :: Invalid BlockId :: " + blockId);
		}
		if(path == null)
		{
			throw new DFSException("getBlockDetails :: Invalid Path ::  " + path);
		}

		FileInfo fInfo = null;
		try {
			// The lookup goes through readDfs, which is bound to the slave connection for this
			// blockId.
			setDFSConnectionToSlave(blockId,false);
			LogsClient.pushDFSApiUsageDetails("getBlockDetails",basePath + path, nameNodeString,blockId);
			DFSFileInfo[] fInfoList = readDfs.listBlocks(new Path(basePath + path + "/blk_" + getBlkId(blockId)));
			// Only the first listed entry is used. An empty or null listing returns null.
			if(fInfoList != null && fInfoList.length > 0) {
				DFSFileInfo dfsInfo = fInfoList[0];
				LocatedBlock lb = dfsInfo.getLocatedBlock();
				fInfo = new FileInfo();
				fInfo.setBlockId(blockId);
				DatanodeInfo[] locations = lb.getLocations();
				String[] locs = new String[locations.length];
				for(int j = 0; j < locations.length; j++) {
					locs[j] = locations[j].getName();
				}
				fInfo.setLocations(locs);
				fInfo.setCreationTime(lb.getBlock().getCreatedTime());
				// absolutePath holds basePath plus path, while path holds only basePath.
				fInfo.setAbsolutePath(basePath + path);
				fInfo.setPath(basePath);
				fInfo.setDirectory(true);
				fInfo.setSize(lb.getBlock().getNumBytes());
				fInfo.setReplication(dfsInfo.getReplication());
				fInfo.setCurrMaxDate(lb.getBlock().getVersion());
			}
			return fInfo;
		} catch (Exception e) {
			String error = DFSLogger.getMessage(new Object[]{"getBlockDetails",path,blockId,e.getMessage()});
			throw new DFSException(error,e);
		}
	}

	/**
	 * Returns the DFSFileInfo of the given block under the given path.
	 *
	 * @param path the path relative to the base path
	 * @param blockId the block identifier
	 *
	 * @return DFSFileInfo of the block, or null if the block is not listed
	 * @throws DFSException
	 *
	 * */
	public DFSFileInfo getBlockInfo(String path,String blockId) throws DFSException {
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage(new Object[]{"getBlockInfo",path,blockId}));

		if(!check(blockId))
		{
			throw new DFSException("getBlockInfo :: Invalid BlockId :: " + blockId);
		}
		if(path == null)
		{
			throw new DFSException("getBlockInfo :: Invalid Path ::  " + path);
		}

		DFSFileInfo dfsInfo = null;
		try {
			setDFSConnectionToSlave(blockId,false);
			// A rate-limiter permission is acquired before the listing call.
			DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.OTHER, basePath);
			LogsClient.pushDFSApiUsageDetails("getBlockInfo",basePath + path, nameNodeString,blockId);
			DFSFileInfo[] fInfoList = readDfs.listBlocks(new Path(basePath + path + "/blk_" + getBlkId(blockId)));
			if(fInfoList != null && fInfoList.length > 0) {
				dfsInfo = fInfoList[0];
				// The name node string is stamped onto the result so callers can tell which grid
				// answered.
				dfsInfo.setNameNodeString(nameNodeString);
			}
			return dfsInfo;
		} catch (Exception e) {
			String error = DFSLogger.getMessage(new Object[]{"getBlockInfo",path,blockId,e.getMessage()});
			throw new DFSException(error,e);
		}
	}

	public long getCreatedTime(){
		return createdTime;
	}
	
	/**
	 * Sets the high priority for replication of the given blockId.
	 *
	 * @param blockId 
	 *
	 * @throws DFSException 
	 *
	 * */
	public void setHighPriorityForReplication(String blockId) throws DFSException {	
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage(new Object[]{"setHighPriorityForRepl",blockId}));  

		if(!check(blockId))
		{
			throw new DFSException("setHighPriorityForRepl :: Invalid BlockId :: " + blockId);
		}

		try {
			setDFSConnection(blockId,false);
			dfs.setHighPriorityForReplication("blk_" + getBlkId(blockId));
		} catch (Exception io) {
			String error = DFSLogger.getMessage(new Object[]{"setHighPriorityForRepl",blockId,io.getMessage()});
			throw new DFSException(error,io);
		}
	}

	/**
	 * Renames the file of the given block
	 *
	 * @param sourcePath 
	 * @param blockId 
	 * @param destFileName the new name
	 *
	 * @return true if the file was renamed
	 * @throws DFSException
	 *
	 * */
	public boolean rename(String sourcePath,String blockId,String destFileName) throws DFSException {
		verifyDFSClientMode(113);
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage(new Object[]{"rename",sourcePath,blockId,destFileName}));

		if(!check(blockId))
		{	
			throw new DFSException("rename :: Invalid BlockId :: " + blockId); 
		}
		if(!check(sourcePath))
		{
			throw new DFSException("rename :: Invalid source File path " + sourcePath);
		}
		if(!check(destFileName))
		{
			throw new DFSException("rename :: Invalid destFileName " + destFileName);
		}

		try {
			// The connection must be bound to the blockId's grid before getFinalPath and the
			// rename use it.
			setDFSConnection(blockId,false);
			String p = getFinalPath(sourcePath,getBlkId(blockId)).toString();
			LogsClient.pushDFSApiUsageDetails("rename",p, nameNodeString,blockId);
			return dfs.rename(p, destFileName);
		} catch (Exception e) {
			String error = DFSLogger.getMessage(new Object[]{"rename",sourcePath,blockId,
					destFileName,e.getMessage()});
			throw new DFSException(error,e); 	
		}


	}

	public boolean renameDirectory(String sourcePath,String destPath) throws DFSException {
		verifyDFSClientMode(113);
		verifyUserContext();

		if(!check(sourcePath))
		{
			throw new DFSException("rename :: Invalid source File path " + sourcePath);
		}
		if(!check(destPath))
		{
			throw new DFSException("rename :: Invalid destFileName " + destPath);
		}

		boolean res = false;
		DistributedFileSystem dfs = null;
		try {

			// The directory is renamed on every grid in the data grid table, not only on one grid
			// chosen from a blockId.
			Hashtable<String,Vector<DistributedFileSystem>> dfsHash = getDataGridsHash();
			Iterator<String> it = dfsHash.keySet().iterator();
			while (it.hasNext()) {
				String nameNodeString = it.next();
				dfs = getDFSConnection(nameNodeString,false); 
				if(dfs != null) {
					Path srcPath =getCompletePath(sourcePath);
					Path destinationPath = getCompletePath(destPath);
					logInfoMessage(DFSLogger.getMessage(new Object[]{"renameDirectory",sourcePath,nameNodeString,destPath}));
					if(dfs.exists(srcPath)) {
						// An existing destination on a grid is only logged. That grid is skipped
						// and no exception is thrown.
						if(dfs.exists(destinationPath)) {
							LOG.error("DestinationPath already exists, DestinationPath:" + destinationPath);
						}else {
							// rename is evaluated before res, so every grid that holds the source
							// is renamed even after an earlier grid succeeded. The result is true
							// if at least one grid renamed.
							res = dfs.rename(srcPath,destinationPath) || res;
						}
					}
					close(dfs);
				} 
			}
		} catch (DFSException de) {
			throw de;
		} catch (Exception e) {
			throw new DFSException(e.getMessage(),e);
		}finally {
			close(dfs);
		}

		return res;
	}


	/**
	 * The blockId is split at its last ':' into the name node string and the block number, so the
	 * name node part may itself contain ':'. For example, "host:9000:42" gives nnStr "host:9000"
	 * and blkId "blk_42". A blockId with no ':' makes substring throw, and that is rethrown as
	 * DFSException.
	 */
	public void copyFileToDR(String filePath, String blockId, Short repl, boolean overwrite) throws DFSException
	{
		verifyDFSClientMode(113);
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage(new Object[]{"copyFileToDR",filePath,blockId,repl,overwrite}));
		validateFilePath(filePath);
		if(!check(blockId))
		{
			throw new DFSException("Invalid BlockId :: " + blockId);
		}
		Path path =  getCompletePath(filePath);
		logInfoMessage("DFSClient :: copyFileToDR :: "+ path.toString());
		BufferedInputStream bi = null;
		OutputStream out = null;
		DistributedFileSystem dfs = null;
		try{
			//get the nnstr from blockId
			int index = blockId.lastIndexOf(":");
			String nnStr = blockId.substring(0,index);
			String blkId = "blk_"+blockId.substring(index+1);
			LOG.debug("nnstr::"+nnStr);
			dfs = DFSClientPool.getDFSConnectionForRemote(nnStr,false);
			
			// The source is read through this client with the full blockId. The copy is written on
			// the remote grid's connection, chosen from nnStr.
			InputStream in = read(filePath, blockId, false, false);
			bi  = new BufferedInputStream ( in, 4096);		
			out = dfs.createFileForBlock(path, repl, blkId, System.currentTimeMillis(), overwrite,remoteWrite, false, false);
			LOG.debug("path:: "+path);
			LOG.debug("blockId:: "+ blockId );
			byte[] data = new byte[4096];
			int count;
			while( (count = bi.read(data,0,4096)) != -1){
				out.write(data,0,count);
			} 
			out.close();
			String latestBlkId = dfs.getBlockId(path);
			LOG.debug("latest blkId:: "+latestBlkId);
			// out is cleared after an explicit close so the finally block does not close it a
			// second time. If the copy fails before this point, finally closes the stream instead.
			out = null;
			LOG.info("Block: "+blockId+" and FilePath: "+path+" is successfully copied to Remote Grid!!! ");
		}
		catch (Exception e){
			String error = DFSLogger.getMessage(new Object[]{"copyFileToDR",filePath,blockId,e.getMessage()});	 
			throw new DFSException(error,e);
		}finally{
			close(dfs);
			closeInputStream(bi);
			closeOutputStream(out);
		}
	}

	public void copyBlockToDR(String filePath,String blockId) throws DFSException {
		verifyDFSClientMode(113);
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage(new Object[]{"copyBlockToDR",filePath,blockId})); 
		if(!check(blockId))
		{
			throw new DFSException("Invalid BlockId :: " + blockId); 
		}
		Path path =  getCompletePath(filePath);
		try {
			setDFSConnection(blockId,false);
			LogsClient.pushDFSApiUsageDetails("copyBlockToDR",path.toString(), nameNodeString,blockId);
			dfs.copyBlockToDR(path.toString(), getIdForBlock(blockId));
		} catch (Exception e) {
			// The cause is only logged. The thrown DFSException carries the blockId but not the
			// original exception.
			LOG.info("Exception occurred while copying Block " + blockId +  " to DR. " + e);
			throw new DFSException("Exception occurred while copying Block to DR " + blockId);
		}
	}

	/**
	 * Reads files from several blocks in one request. Requests for the same block
	 * are merged so that each block is read only once.
	 *
	 * @param multiBlockReadRequest the blocks and files to read
	 *
	 * @return the response of the multi block read
	 * @throws DFSException
	 */
	public MultipleBlockReadResponse readFromMultipleBlock(MultiBlockReadRequest multiBlockReadRequest) throws DFSException {
		try {
			verifyUserContext();
			List<BlockReadRequest> blockReadRequests = multiBlockReadRequest.getBlockReadRequests();
			List<BlockReadInfo> blockInfo = new LinkedList<>();
			if(multiBlockReadRequest.getBlockReadRequests() == null || multiBlockReadRequest.getBlockReadRequests().isEmpty())
			{
				throw new DFSException("Invalid input .. list of BlockReadRequest is null or empty ");
			}
			if(multiBlockReadRequest.getReadListener() == null)
			{
				throw new DFSException("Invalid Input .. ReadListener implementation  is null");
			}
			// Requests whose BlockReadInfo is equal to an earlier one are merged into that earlier
			// entry. The union of their file lists is kept, so each block appears once in
			// blockInfo.
			for(BlockReadRequest entry : blockReadRequests) {
				BlockReadInfo blockInformation = getBlockInformation(entry);
				Optional<BlockReadInfo> optional = blockInfo.stream().filter(bi -> bi.equals(blockInformation)).findFirst();
				if(optional.isPresent()) {
					// same block already requested, merge the file lists
					BlockReadInfo availInfo = optional.get();
					Set<String> fileList = new HashSet<>(availInfo.getFileList());
					fileList.addAll(blockInformation.getFileList());
					availInfo.setFileList(new HashSet<>(fileList));
					continue;
				}
				blockInfo.add(blockInformation);
			}
			if(blockInfo.isEmpty())
			{
				throw new DFSException("invalid input.. BlockInformation is Empty :: ");
			}
			logInfoMessage(DFSLogger.getMessage(new Object[]{"readFromMultipleBlock",blockInfo.size(),basePath}));
			// The grid id and the full path are set after merging, so they are resolved once per
			// distinct block.
			for(BlockReadInfo blockInformation : blockInfo) {
				blockInformation.setGridId(getNameNodeString(blockInformation.getBlockId()));
				blockInformation.setFullPath(getFinalPath(blockInformation.getSubPath(),getBlkId(blockInformation.getBlockId())).toString());
			}
			ReadFromMultipleBlock mbReadReq = new ReadFromMultipleBlock(blockInfo, multiBlockReadRequest, this);
			boolean result = mbReadReq.getBlocksInfo();
			// If any block's path cannot be resolved, nothing is read and the unavailable blocks
			// are reported in the exception.
			if(!result)
			{
				throw new DFSException("Path Unavailable for the some of blockId.." + mbReadReq.getUnAvailableBlocks());
			}
			mbReadReq.readFromBlock();
			return mbReadReq.getMultiBlockReadResponse();
		} catch (Exception e) {
			throw new DFSException(e.getMessage());
		}
	}

	/**
	 * Validates a BlockReadRequest and converts it into a BlockReadInfo
	 */
	private BlockReadInfo getBlockInformation(BlockReadRequest entry) throws DFSException {
		String blockId = entry.getBlockId();
		// A null blockId or a null subPath throws NullPointerException here instead of the
		// DFSException messages below.
		if(!blockId.isEmpty() && checkBlockId(blockId)) {
			String subPath = entry.getSubPath();
			// subPath must not start or end with '/'. A non-empty subPath is wrapped in
			// File.separator, so "a/b" becomes "/a/b/" where the separator is '/'. An empty
			// subPath stays empty.
			if(!subPath.startsWith("/") && !subPath.endsWith("/")) {
				if(!subPath.isEmpty()) {
					subPath = File.separator + subPath + File.separator;
				}
				List<String> fileList = entry.getFileList();
				for(String file : fileList) {
					// Each file name must be non-empty and must not contain '/'. One bad name
					// rejects the whole request.
					if(!file.isEmpty() && !file.contains("/")) {
						continue;
					}
					throw new DFSException("Invalid Input .. File Name is Invalid. FileName - " + file + " BlockId - " + blockId);
				}
				BlockReadInfo blockInformation = new BlockReadInfo();
				blockInformation.setBlockId(blockId);
				blockInformation.setSubPath(subPath);
				blockInformation.setFileList(new HashSet<>(fileList));
				return blockInformation;
			}
			throw new DFSException("Invalid subPath in BlockReadRequest subPath- " + subPath + " BlockId - " + blockId);
		}
		throw new DFSException("Invalid blockId in the list Of BlockReadRequest. BlockId - " + blockId);
	}

	/**
	 * Package-private, so only classes in this package can change the minimum replication.
	 */
	void setMinReplication(int minReplication){
    	this.minReplication = minReplication;
    }
}
