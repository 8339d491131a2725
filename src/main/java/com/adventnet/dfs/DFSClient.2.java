package com.adventnet.dfs;

import com.adventnet.dfs.limiter.DFSRLOperationConstants;
import com.adventnet.dfs.util.DFSLogger;
import com.adventnet.dfs.util.ulid.UlidFactory;
import com.zoho.zdfs.fs.Path;
import com.zoho.zdfs.util.StringUtils;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.BlockReadListener;
import org.apache.hadoop.dfs.DFSClientListener;
import org.apache.hadoop.dfs.DistributedFileSystem;
import org.apache.hadoop.dfs.LogsClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client over pooled DistributedFileSystem connections. Each call rewrites instance fields such as
 * isRemoteReadEnabled, closeClient and isListener, and later steps of the same call read them.
 */
public class DFSClient implements DFSClientListener
{
	public static final Log LOG = LogFactory.getLog("com.adventnet.dfs.DFSClient");
	private DistributedFileSystem dfs = null;
	private DistributedFileSystem readDfs = null;
	private DistributedFileSystem remoteReadDfs = null;
	private String basePath = null;
	private String nameNodeString = null;
	private boolean isListener=false;
	private boolean closeClient=false;
	private int zipEntriesLimit = 20;
	private boolean isRemoteReadEnabled = false;
	/**
	 * The whole string must be "NN" followed by at most 20 letters, digits or underscores. "NN"
	 * and "NN_a1" pass; "nn1" and "NN1:x" fail.
	 */
	private String gridIdRegex = "^NN[\\p{Alnum}_]{0,20}";


	// method for getting zip entry information
	public Map<String, ZipEntryInfo> getZipEntryInfo(FileResourceInfo info, String blockId, Set<String> zipFileEntries, boolean connectToMaster, boolean connectToRemote) throws DFSException {
		String path = info.filePath;
		// The resource id replaces the plain path only when it is non-empty and UlidFactory
		// accepts it. Otherwise filePath is used as given.
		if(info.resourceId != null && !info.resourceId.isEmpty() && UlidFactory.isValidResourceId(info.resourceId)) {
			path = constructFilePath(info.filePath, info.resourceId);
		}
		return getZipEntryInfo(path, blockId, zipFileEntries, connectToMaster, connectToRemote);
	}
	public Map<String, ZipEntryInfo> getZipEntryInfo(String path, String blockid, Set<String> zipFileEntries) throws DFSException {
		return getZipEntryInfo(path, blockid, zipFileEntries, false, false);
	}

	// method for getting zip entry information
	public Map<String, ZipEntryInfo> getZipEntryInfo(String path, String blockid, Set<String> zipFileEntries, boolean connectToMaster, boolean connectToRemote) throws DFSException {
		verifyUserContext();

		logInfoMessage(DFSLogger.getMessage("getZipEntryInfo",path,blockid));

		// An empty blockId or an empty entry set is rejected; an empty path is allowed.
		if(path == null || blockid == null || blockid.equals("") || zipFileEntries == null || zipFileEntries.isEmpty() ) {
			throw new DFSException("invalid path or blockId or zipFileEntries Path :: " + path + " BlockId :: " + blockid+" zipFileEntries :: "+zipFileEntries);
		}

		// With the default limit of 20, a set of 21 entries is rejected before any connection is
		// made.
		if(zipFileEntries.size() > this.zipEntriesLimit) {
			String errMsg = DFSLogger.getMessage("ZipEntries Limit Reached, number of zipEntries :" + zipFileEntries.size() + " is greater than threshold limit:", this.zipEntriesLimit);
			throw new DFSException(errMsg);
		}

		try {
			setDFSConnectionToSlave(blockid, connectToMaster, connectToRemote);
			// Remote access is honoured only if isRemoteReadEnabled holds after the slave
			// connection is set. Otherwise the call falls back to readDfs and the read name node.
			connectToRemote = connectToRemote && isRemoteReadEnabled;
			DFSClientPool.acquirePermission(getNonWriteNameNodeString(connectToRemote), DFSRLOperationConstants.OTHER, this.basePath, connectToRemote);
			Path finalpath = getFinalPath(path, getBlkId(blockid));
			LogsClient.pushDFSApiUsageDetails("getZipEntryInfo", finalpath.toString(), getReadNameNodeString(), blockid); 
			// Sized exactly to the set, so toArray fills this array instead of allocating a new
			// one.
			String[] zipEntryNames = new String[zipFileEntries.size()];
			if(connectToRemote){
				return remoteReadDfs.getZipEntryInfo(finalpath.toString(), path, (zipFileEntries.toArray(zipEntryNames)));
			}
			return readDfs.getZipEntryInfo(finalpath.toString(), path, (zipFileEntries.toArray(zipEntryNames)));
		} catch(IOException io) {
			throw new DFSException("File Not Available in DFS " + path + ", "+blockid, io);
		} catch(DFSException de)
		{
			// DFSException passes through unchanged, so the general catch below does not wrap it
			// again.
			throw de;
		}
		catch(Exception e) {
			throw  new DFSException("Error while doing getZipEntryInfo for :: " + path + " " + blockid, e);
		}
	}


	private DistributedFileSystem getDFSConnection(String nameNodeString, boolean connect) {
		return getDFSConnection(nameNodeString, connect, false, false);
	}
	private DistributedFileSystem getDFSConnection(String nameNodeString, boolean connect, boolean connectToMaster, boolean connectToRemote) {
		DistributedFileSystem dfs = null;
		try {
			// This instance field is rewritten on every connection lookup. Callers narrow their
			// remote flag with it only after the lookup, so reading it earlier would see a
			// previous call's value.
			isRemoteReadEnabled = DFSClientPool.isRemoteAvailable(nameNodeString) && DFSClientPool.isRemoteReadEnabled();
			if(connectToRemote && isRemoteReadEnabled) {
				if(connectToMaster) {
					dfs = DFSClientPool.getDFSConnectionForRemote(nameNodeString, connect);
				}
				else {
					dfs = DFSClientPool.getRemoteSlaveDFSConnection(nameNodeString);
				}
			} else {
				dfs = DFSClientPool.getDFSConnection(nameNodeString, connect);
			}
		}
		catch(Exception e) {
			// Any failure is logged at debug level only and null is returned. Callers must check
			// for null before use.
			LOG.debug("Error while getting con to :: " + nameNodeString + " " + e.getMessage());
		}
		return dfs;
	}

	public long getBlocksCount(String gridId) throws DFSException {
		return getBlocksCount(gridId, true, false);
	}
	public long getBlocksCount(String gridId, boolean connect, boolean connectToOnlyReadServer) throws DFSException {
		return getBlocksCount(gridId, false, connect, connectToOnlyReadServer);
	}
	private boolean checkGridId(String blkId){
		if(blkId == null){
			return false;
		}
		boolean result=Pattern.matches(gridIdRegex, blkId);
		return result;
	}
	//to get blocks count
	private long getBlocksCount(String gridId, boolean recursive, boolean connect, boolean connectToOnlyReadServer) throws DFSException {
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage("getBlocksCount",recursive,basePath));
		DistributedFileSystem dfs = null;
		try {
			long blocksCount = 0;
			// Only the part before the first colon is the name node, e.g. "NN1:x" gives "NN1". A
			// null gridId fails here with a NullPointerException, rethrown as DFSException.
			String nameNodeString =gridId.split(":")[0];
			if(!checkGridId(nameNodeString)) {
				throw new DFSException("Invalid gridId: " +gridId+" for path: " + basePath);
			}
			// The key joins grid and base path, e.g. "NN1#/data". A cache hit returns before any
			// connection is opened or permission acquired.
			String cacheKey = nameNodeString + "#" + this.basePath;
			BlockCountInfo blockCountInfo;
			if((blockCountInfo = BlockCountCacheUtil.getBlocksCountFromCache(cacheKey)) != null){
				return blockCountInfo.getBlocksCount();
			}
			dfs = getDFSConnection(nameNodeString, true,connect,connectToOnlyReadServer);
			connectToOnlyReadServer = connectToOnlyReadServer && this.isRemoteReadEnabled;
			DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.OTHER, this.basePath, connectToOnlyReadServer);
			if(dfs != null) {
				LogsClient.pushDFSApiUsageDetails("getBlocksCount", this.basePath, nameNodeString, ""); 
				Path paths[] = dfs.listBlocks(new Path(this.basePath), recursive);
				logInfoMessage("paths size: " + paths.length + ", nn: " + nameNodeString);
				if(!recursive){
					blocksCount = getFileInfoList(nameNodeString, paths, true).size();
				}else{
					// In recursive mode only entries with a non-null block id are counted.
					// Non-recursive mode counts every entry.
					List<FileInfo> fileInfo = getFileInfoList(nameNodeString, paths, true);
					for(int i=0; i<fileInfo.size(); i++){
						String blkid = fileInfo.get(i).getBlockId();
						if(blkid != null){
							blocksCount +=1;
						}
					}
				}
				close(dfs);
			}
			// Only non-recursive counts are cached; a recursive count is recomputed on each call.
			// Both public overloads pass recursive as false.
			if(!recursive){
				blockCountInfo = new BlockCountInfo(cacheKey, blocksCount);
				BlockCountCacheUtil.addBlocksCountInCache(cacheKey,blockCountInfo);
			}
			return blocksCount;
		}catch(DFSException de){
			String errMsg = DFSLogger.getMessage("Error while getting blocks count for grid: ",gridId,", path: ", this.basePath,", recursive: ", recursive);
			LOG.info(errMsg,de);
			throw de;

		} catch (Exception e) {
			String errMsg = DFSLogger.getMessage("Error while getting blocks count for grid: ",gridId,", path: ", this.basePath,", recursive: ", recursive);
			LOG.info(errMsg,e);
			throw new DFSException(e.getMessage(), e);
		}
		finally {
			// Runs on every exit, including errors after a connection was obtained. On success
			// close has already been called once inside the try.
			close(dfs);
		}
	}
	//to list all paths
	public List<FileInfo> list(String path) throws DFSException {
		return list(path, false, false);
	}

	// to list the files based on the given path
	public List<FileInfo> list(String path, boolean connect, boolean connectToOnlyReadServer) throws DFSException {
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage("list",path,basePath));
		if(path == null){
			throw new DFSException("invalid path  Path :: " + path);
		}
		List<FileInfo> files = new ArrayList<FileInfo>();
		DistributedFileSystem dfs = null;
		try {
			Hashtable<String, Vector<DistributedFileSystem>> dfsHash = getDataGridsHash();
			Iterator<String> it = dfsHash.keySet().iterator();
			// Each grid is listed in turn and its results appended. An exception on any grid
			// aborts the whole listing with no partial result.
			while(it.hasNext()) {
				String nameNodeString = it.next();
				dfs = getDFSConnection(nameNodeString, true,connect,connectToOnlyReadServer);
				// The parameter itself is overwritten. Once remote reads are off for one grid, the
				// remaining grids are also listed without the remote flag.
				connectToOnlyReadServer = connectToOnlyReadServer && this.isRemoteReadEnabled;
				DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.LIST, this.basePath, connectToOnlyReadServer);
				if(dfs != null) {
					Path p = getCompletePath(path);
					LogsClient.pushDFSApiUsageDetails("list", p.toString(), nameNodeString, ""); 
					Path paths[] = dfs.listAllPaths(p);
					files.addAll(getFileInfoList(nameNodeString, paths, false));
					close(dfs);
				}
			}
		}
		catch(DFSException de)
		{
			throw de;
		}
		catch (Exception e) {
			throw new DFSException(e.getMessage(), e);
		}
		finally {
			close(dfs);
		}
		return files;
	}

	// list all files for the given block
	public String[] listFilesOfBlock(String path, String blockId) throws DFSException {
		return listFilesOfBlock(path, blockId, "");
	}

	// list all files for the given block
	public String[] listFilesOfBlock(String path, String blockId, String regex) throws DFSException {
		return listFilesOfBlock(path, blockId, regex, true, false);
	}
	// list all files for the given block
	public String[] listFilesOfBlock(String path, String blockId, String regex, boolean connect, boolean connectToOnlyReadServer) throws DFSException {
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage("listFilesOfBlock",path,blockId,regex,this.basePath));
		if(path == null || (!check(blockId)) || regex == null ) {
			throw new DFSException("invalid input  Path :: " + path);
		}
		// A "dummy" file name is appended before getFinalPath: "" becomes "dummy", "logs" becomes
		// "logs/dummy".
		if(path.equals("")){
			path = "dummy";
		} else {
			path=path + "/dummy";
		}
		try {
			setDFSConnectionToSlave(blockId, connect, connectToOnlyReadServer);
			connectToOnlyReadServer = connectToOnlyReadServer && this.isRemoteReadEnabled;
			String nameNodeString = getNonWriteNameNodeString(connectToOnlyReadServer);
			DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.LIST, this.basePath, connectToOnlyReadServer);

			String finalpath = getFinalPath(path, getBlkId(blockId)).toString();
			LogsClient.pushDFSApiUsageDetails("listFilesOfBlock", finalpath, nameNodeString, blockId); 
			if(connectToOnlyReadServer){
				return remoteReadDfs.listFilesOfBlock(finalpath, regex);
			}
			return readDfs.listFilesOfBlock(finalpath, regex);
		}
		catch(DFSException de)
		{
			throw de;
		}
		catch(Exception e) {
			throw  new DFSException(e.getMessage(), e);
		}
	}

	public void readFullBlock(String path, String blockId, String regex, BlockReadListener listener)throws DFSException {
		// Gzip is on unless the caller passes false.
		readFullBlock(path, blockId, regex, listener, true); // By default using gzip
	}
	public void readFullBlock(String path, String blockId, String regex, BlockReadListener listener,boolean useGZIP)throws DFSException {
		readFullBlock(path, blockId, regex, listener, useGZIP, false, false);
	}

	public void readFullBlock(String path, String blockId, String regex, BlockReadListener listener,boolean useGZIP, boolean connect, boolean connectToOnlyReadServer) throws DFSException {
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage("listFilesOfBlock",path,blockId,regex,this.basePath));
		if(path == null || (!check(blockId)) || regex == null ) {
			throw new DFSException("invalid input  Path :: " + path);
		}
		if(path.equals("")){
			path = "dummy";
		}
		else
		{
			path=path + "/dummy";
		}
		try {
			setDFSConnectionToSlave(blockId, connect, connectToOnlyReadServer);
			connectToOnlyReadServer = connectToOnlyReadServer && this.isRemoteReadEnabled;
			String nameNodeString = getNonWriteNameNodeString(connectToOnlyReadServer);
			DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.READ, this.basePath, connectToOnlyReadServer);
			String finalpath=getFinalPath(path , getBlkId(blockId)).toString();
			LogsClient.pushDFSApiUsageDetails("readFullBlock", finalpath, nameNodeString, blockId); 
			if(connectToOnlyReadServer){
				remoteReadDfs.readFullBlock(finalpath, regex, listener,useGZIP);
			}
			else {
				readDfs.readFullBlock(finalpath, regex,listener, useGZIP);
			}
		}
		catch(DFSException de)
		{
			throw de;
		}
		catch(Exception e) {
			throw  new DFSException(e.getMessage(), e);
		}
	}
	private String getNonWriteNameNodeString(boolean isRemoteRead){
		// Picks the name node string matching the connection the call uses later.
		return isRemoteRead ? getRemoteReadNameNodeString():getReadNameNodeString() ;
	}

	//To read a zip entry
	public InputStream readZipEntry(String path, String blockId, boolean closeClient, String zipEntry) throws DFSException{
		return readZipEntry(path, blockId, closeClient, zipEntry, false, false);
	}
	//To read a zip entry
	public InputStream readZipEntry(String path, String blockId, boolean closeClient, String zipEntry, boolean connect, boolean connectToOnlyReadServer) throws DFSException {
		// Kept on the instance. When true and a stream is returned, this client registers itself
		// as listener on the connection that opened the stream.
		this.closeClient = closeClient;
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage("readZipEntry",blockId,closeClient,false));
		if(path == null || (blockId == null || blockId.equals("") )) {
			throw new DFSException("invalid path or blockId  Path :: " + path + " BlockId :: " + blockId);
		}
		boolean result = checkBlockId(blockId);
		if(!result){
			throw new DFSException("invalid blockId  Path :: " + path + " BlockId :: " + blockId);
		}
		DistributedFileSystem dfs = null;
		try {
			setDFSConnectionToSlave(blockId, connect, connectToOnlyReadServer);
			connectToOnlyReadServer = connectToOnlyReadServer && this.isRemoteReadEnabled;
			String nameNodeString = getNonWriteNameNodeString(connectToOnlyReadServer);
			DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.READ, this.basePath, connectToOnlyReadServer);
			InputStream retIs = null;
			Path finalPath = getFinalPath(path, getBlkId(blockId));
			LogsClient.pushDFSApiUsageDetails("read", finalPath.toString(), nameNodeString, blockId);
			// Uses the same side, remote or read, that the permission and usage log above were
			// taken for.
			dfs = (connectToOnlyReadServer) ? this.remoteReadDfs :this.readDfs;
			retIs = dfs.open(finalPath,closeClient,zipEntry); // To add Zip entry
			if(closeClient && retIs != null)
			{
				dfs.register(this);
				this.isListener=true;
			}
			return retIs;
		} catch(IOException io) {
			setLookupLockedErrorCode(io);
			String error = DFSLogger.getMessage("Error while doing read for ", path, " block id ", blockId, " closeClient ", closeClient, " useGZIP", false ," :: " , io.getMessage(), io);
			try {
				String excMsg = io.getMessage();

				// The path is cut out of the error message, from two characters past its last
				// comma up to its last single quote. A null message, or a last quote before that
				// point, throws here and ends in the catch below.
				if (excMsg.contains("No block is available in NameNode for this filename")) {
					int ind = excMsg.lastIndexOf(",");
					int ind1 = excMsg.lastIndexOf("\'");
					String validPath = excMsg.substring(ind + 2, ind1);
					String errorMsg = DFSLogger.getMessage("No block is available in NameNode for this filepath ", getFinalPath(path, getBlkId(blockId))+","+validPath);
					LOG.info(errorMsg);
					pushLog("READ", path, 115, error, StringUtils.stringifyException(io), "BLOCK_NOT_AVAILABLE");
					throw new DFSException(errorMsg, 115);
				} else {
					LOG.info(error);
					String clientName=dfs.getClientName();
					dfs.sendErrorReport("READ", path, 120, error, clientName, StringUtils.stringifyException(io), "READ_OPERATION_FAILED");
					throw new DFSException(error, 120);
				}

			} catch (Exception ie) {
				// This catch also receives the DFSException thrown in either branch above. The
				// caller then gets it wrapped with code 120 and the extra message.
				throw new DFSException(error + " :: " + ie.getMessage(), ie, 120);
			}
		} catch(DFSException de)
		{
			pushLog("READ", path, 120, de.getMessage(), StringUtils.stringifyException(de), "READ_OPERATION_FAILED");
			throw de;
		}
		catch(Exception e) {
			pushLog("READ", path, 120, e.getMessage(), StringUtils.stringifyException(e), "READ_OPERATION_FAILED");
			throw  new DFSException(e.getMessage(), e);
		}
	}

	public void readFullBlock(JSONObject json, BlockReadListener listener) throws DFSException {
		verifyUserContext();
		String path = null;
		String blockId = null;
		String regex = "";
		boolean useGzip = true;
		boolean readFromMaster = false;
		boolean readFromRemote = false;
		try {
			path = json.has("path")?json.getString("path"):null;
			blockId = json.has("blockId")?json.getString("blockId"):null;
			regex = json.has("regex")?json.getString("regex"):"";
			// Once the JSON parses, gzip is used only when compressionKind is exactly "gzip", so a
			// missing key means no gzip. The String overloads default to gzip instead. The initial
			// true survives only if parsing fails before this line.
			useGzip = json.has("compressionKind") && json.getString("compressionKind").equals("gzip");
			readFromMaster = json.has("readFromMaster") && json.getBoolean("readFromMaster");
			readFromRemote = json.has("readFromRemote") && json.getBoolean("readFromRemote");
		} catch(JSONException e) {
			// Parse errors are logged and swallowed. Fields read before the failure keep their
			// values, and a missing path or bad blockId is rejected by the check below.
			String errMsg = DFSLogger.getMessage("error in JSON parsing for ", json , StringUtils.stringifyException(e));
			LOG.info(errMsg);
		}
		logInfoMessage(DFSLogger.getMessage("readFullBlock",path,blockId,regex,this.basePath));
		if(path == null || (!check(blockId)) || regex == null ) {
			throw new DFSException("invalid input  Path :: " + path);
		}
		if(path.equals("")){
			path = "dummy";
		}
		else
		{
			path=path + "/dummy";
		}
		try {
			setDFSConnectionToSlave(blockId, readFromMaster, readFromRemote);
			readFromRemote = readFromRemote && this.isRemoteReadEnabled;
			String nameNodeString = getNonWriteNameNodeString(readFromRemote);
			DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.READ, this.basePath, readFromRemote);
			String finalpath=getFinalPath(path , getBlkId(blockId)).toString();
			LogsClient.pushDFSApiUsageDetails("readFullBlock", finalpath, nameNodeString, blockId);
			if(readFromRemote){
				remoteReadDfs.readFullBlock(finalpath, regex, listener, useGzip);
			}else{
				readDfs.readFullBlock(finalpath, regex, listener, useGzip);
			}
		}
		catch(DFSException de)
		{
			throw de;
		}
		catch(Exception e) {
			throw  new DFSException(e.getMessage(), e);
		}
	}

	public void readMultipleFile(String path, String blockId, String[] files, BlockReadListener listener) throws DFSException{
		readMultipleFile(path, blockId, files, listener, false);
	}
	public void readMultipleFile(String path, String blockId, String[] files, BlockReadListener listener, boolean ignoreFileNotFound) throws DFSException{
		readMultipleFile(path, blockId, files, listener, ignoreFileNotFound, true);
	}
	public void readMultipleFile(String path, String blockId, String[] files, BlockReadListener listener, boolean ignoreFileNotFound, boolean useGZIP) throws DFSException{
		readMultipleFile(path, blockId, files, listener, ignoreFileNotFound,useGZIP, false,false);
	}

	public void readMultipleFile(String path, String blockId, List<FileResourceInfo> fileResourceInfoList, BlockReadListener listener, boolean ignoreFileNotFound, boolean useGZIP, boolean connect, boolean connectToOnlyReadServer) throws DFSException{
		List<String> fileList = new ArrayList<>();
		// Entries whose path cannot be built are logged and skipped. The array passed on may then
		// be shorter than the list, but order is kept.
		fileResourceInfoList.forEach(info -> {
			try {
				String filePath = info.filePath;
                                if (info.resourceId != null && !info.resourceId.isEmpty() &&  UlidFactory.isValidResourceId(info.resourceId)) {
                                        filePath = constructFilePath(info.filePath, info.resourceId);
                                }
                                fileList.add(filePath);
                        } catch (Exception e) {
                                LOG.info("Exception while adding file to fileList in readMultipleFile : ",e);
                        }
		});
		String[] files = fileList.toArray(new String[0]);
		readMultipleFile(path, blockId, files, listener, ignoreFileNotFound,useGZIP, connect, connectToOnlyReadServer);
	}

}
