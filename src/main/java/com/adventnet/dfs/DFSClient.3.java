package com.adventnet.dfs;

import com.adventnet.dfs.limiter.DFSRLOperationConstants;
import com.adventnet.dfs.util.DFSLogger;
import com.zoho.zdfs.fs.Path;
import com.zoho.zdfs.util.StringUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.BlockReadListener;
import org.apache.hadoop.dfs.DFSClientListener;
import org.apache.hadoop.dfs.DfsPath;
import org.apache.hadoop.dfs.DistributedFileSystem;
import org.apache.hadoop.dfs.FileReadListener;
import org.apache.hadoop.dfs.LogsClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client facade over the distributed file system. Each call checks its input, picks a connection,
 * takes a rate-limit permit from DFSClientPool, records API usage in LogsClient, then delegates.
 * Only DFSException leaves the public methods; any other exception is wrapped with its message and
 * cause.
 */
public class DFSClient implements  DFSClientListener{

    public static final Log LOG= LogFactory.getLog("com.adventnet.dfs.DFSClient");

  	/**
  	 * Used for writes (createLocalZipFileInBlock). Reads go through readDfs, or through
  	 * remoteReadDfs when a remote read is both requested and enabled.
  	 */
  	private DistributedFileSystem dfs = null;
  	private DistributedFileSystem readDfs = null;
  	private DistributedFileSystem remoteReadDfs = null;

  	private String basePath = null;
  	private String nameNodeString=null;

    /**
     * When false, a read that asks for remote is served by readDfs instead.
     */
    private boolean isRemoteReadEnabled = false;

    /**
	 * reads the specified files of a block and hands them to the listener
	 * @param path
	 * @param blkId
	 * @param files - fileList
	 * @throws DFSException
	 */

    public void readMultipleFile( String path,String blkId , String[] files, BlockReadListener  blockReadlistener , boolean ignoreFileNotFound ,boolean useGZIP, boolean readFromMaster, boolean readFromRemote ) throws DFSException {
        verifyUserContext() ;            
    	logInfoMessage(DFSLogger.getMessage(new Object[]{"readMultipleFile",path,blkId,files.length,basePath}));
    	if(files.length==0)
    		throw new DFSException("invalid input  files.length :: " + files.length  );	
    	if(! check(blkId))
    		throw new DFSException("invalid input  blockId :: " + blkId  );	
			  
    	// Block-level calls get one extra last segment, for example "a/b" becomes "a/b/dummy"; a
    	// null or empty path becomes just "dummy".
    	if((path != null) && (!path.equals("")))
    		path += "/dummy";  
    	else
    		path = "dummy";
    	
    	try
    	{
    		// The connection is set up with the flag as requested. The flag is masked by
    		// isRemoteReadEnabled only afterwards, and that masked value alone picks the name node
    		// string, the permit and the connection used below.
    		setDFSConnectionToSlave(blkId, readFromMaster, readFromRemote);
    		
            readFromRemote = readFromRemote && isRemoteReadEnabled;
            String nameNodeString = getNonWriteNameNodeString(readFromRemote);
    		// The permit is taken before any work starts, keyed by name node, operation kind and
    		// basePath, so the limiter counts the call even if the read then fails.
    		DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.READ, basePath, readFromRemote);

    		String finalpath = getFinalPath(path, getBlkId(blkId)).toString();
            LogsClient.pushDFSApiUsageDetails("readMultipleFile", finalpath, nameNodeString, blkId);

            if(readFromRemote) {
                remoteReadDfs.readMultipleFile( files, finalpath , blockReadlistener , ignoreFileNotFound ,useGZIP );
            } else {
                readDfs.readMultipleFile( files, finalpath , blockReadlistener , ignoreFileNotFound ,useGZIP );
            }
    	}
    	catch (DFSException de)
    	{
    		throw de;
    	}
    	catch (Exception e)
    	{
    		throw new DFSException(e.getMessage(),e);
    	}
    }

	/**
	 * reads the files listed in the JSON request and hands them to the listener
	 * 
	 * @param json
	 * @param blockReadlistener
	 */

	public void readMultipleFiles(JSONObject json, BlockReadListener  blockReadlistener) throws DFSException
    {	
		verifyUserContext() ;
		String path = null, blkId = null;
		String[] files = null;
		boolean ignoreFileNotFound = false;
		boolean useGZIP = true;
        boolean readFromMaster = false;
        boolean readFromRemote = false;
		
		try 
		{
			path = json.has("path")? json.getString("path"):null;
			blkId = json.has("blockId")? json.getString("blockId"):null;
			JSONArray jsonArray = json.has("files")? json.getJSONArray("files"):null;
			ignoreFileNotFound = json.has("ignoreFileNotFound") && json.getBoolean("ignoreFileNotFound");
            readFromMaster = json.has("readFromMaster") && json.getBoolean("readFromMaster");
            readFromRemote = json.has("readFromRemote") && json.getBoolean("readFromRemote");
			
			int len = (jsonArray != null) ? jsonArray.length() : 0;
			// This DFSException is not a JSONException, so it escapes the catch below and fails
			// the call at once.
			if(len == 0){
				throw new DFSException("JSONArray \'files\' is empty");
			}
			files = new String[len];
			for (int i = 0; i < len; i++)
			{
				files[i] = jsonArray.getString(i);
			}
		    useGZIP = json.has("compressionKind") && (json.getString("compressionKind").equals("gzip"));
		}
		catch (JSONException e) {
			String errMsg = DFSLogger.getMessage(new Object[]{"error in JSON parsing for ",StringUtils.stringifyException(e)});
			LOG.info(errMsg);
		}
		
		logInfoMessage(DFSLogger.getMessage(new Object[]{"readMultipleFile",path,blkId,(files != null) ? files.length : null,basePath}));
    	if(files == null)
    		throw new DFSException("Array of filenames is null ::" + files);
    	if(files.length==0)
    		throw new DFSException("invalid input  files.length :: " + files.length  );
    	if(! check(blkId))
    		throw new DFSException("invalid input  blockId :: " + blkId  );    			  
        if ((path != null) && (!path.equals("")))
		{
			path += "/dummy";
		}
		else
		{
			path = "dummy";
		}
		
		try
        {
            setDFSConnectionToSlave(blkId, readFromMaster, readFromRemote);

            readFromRemote = readFromRemote && isRemoteReadEnabled;
            String nameNodeString = getNonWriteNameNodeString(readFromRemote);
            DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.READ, basePath, readFromRemote);

            String finalpath = getFinalPath(path, getBlkId(blkId)).toString();
            LogsClient.pushDFSApiUsageDetails("readMultipleFile", finalpath, nameNodeString, blkId);

            if (readFromRemote)
			{
				remoteReadDfs.readMultipleFile(files, finalpath, blockReadlistener, ignoreFileNotFound, useGZIP);
			}
			else
            {
                readDfs.readMultipleFile(files, finalpath, blockReadlistener, ignoreFileNotFound, useGZIP);
            }
        }
		catch (DFSException de)
		{
			throw de;
		}
		catch (Exception e)
		{
			throw new DFSException(e.getMessage(),e);
		}   
	}

	/**
	 * Reads byte ranges of one file. The JSON object itself is passed on, with filePath replaced
	 * by the resolved path.
	 */
	public void readMultipleChunksOfFile(JSONObject json, FileReadListener fileReadListener) throws DFSException
	{
		verifyUserContext() ;     			 
		String filePath = null, blkId = null;
		boolean readFromMaster = false;
        boolean readFromRemote = false;
		JSONArray byte_ranges = null;
		
        try 
        {
        	filePath = json.has("filePath")? json.getString("filePath"):null;
        	blkId = json.has("blockId")? json.getString("blockId"):null;
        	byte_ranges = json.has("byteRanges")? json.getJSONArray("byteRanges"):null;   
            readFromMaster = json.has("readFromMaster") && json.getBoolean("readFromMaster");
            readFromRemote = json.has("readFromRemote") && json.getBoolean("readFromRemote");
		} catch (JSONException e) {
			String errMsg = DFSLogger.getMessage(new Object[]{"error in JSON parsing for ",StringUtils.stringifyException(e)});
			LOG.info(errMsg);
		}

    	logInfoMessage(DFSLogger.getMessage(new Object[]{"readMultiChunks",filePath,blkId,byte_ranges,basePath}));
    	if(! check(blkId))
    		throw new DFSException("invalid input  blockId :: " + blkId  );    				  
		try
		{
			setDFSConnectionToSlave(blkId, readFromMaster, readFromRemote);
            readFromRemote = readFromRemote && isRemoteReadEnabled;
            String nameNodeString = getNonWriteNameNodeString(readFromRemote);
            DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.READ, basePath, readFromRemote);

            String finalpath = getFinalPath(filePath, getBlkId(blkId)).toString();
            LogsClient.pushDFSApiUsageDetails("readMultiChunks", finalpath, nameNodeString, blkId);

			// This writes into the caller's JSON object, so after the call its filePath holds the
			// resolved path rather than the original value.
			json.put("filePath", finalpath);
			if (readFromRemote)
			{
				remoteReadDfs.readMultipleChunksOfFile(json,fileReadListener);
			}
			else
            {
                readDfs.readMultipleChunksOfFile(json,fileReadListener);
            }
		}
		catch (DFSException de)
		{
			throw de;
		}
    	catch (Exception e)
    	{
    		throw new DFSException(e.getMessage(),e);
    	}
		
	}
	
	/**
	 * Returns the stream opened by the chosen connection. The caller owns it and must close it.
	 */
	public InputStream readFileWithConditioner(JSONObject json, StreamConditioner conditioner) throws DFSException
    {	
		verifyUserContext() ;      			 
		String filePath = null, blkId = null;
        boolean readFromMaster = false;
        boolean readFromRemote = false;
		
        try 
        {
        	filePath = json.has("filePath")? json.getString("filePath"):null;
        	blkId = json.has("blockId")? json.getString("blockId"):null;
            readFromMaster = json.has("readFromMaster") && json.getBoolean("readFromMaster");
            readFromRemote = json.has("readFromRemote") && json.getBoolean("readFromRemote");
		} 
        catch (JSONException e) 
        {
			String errMsg = DFSLogger.getMessage(new Object[]{"error in JSON parsing for ",StringUtils.stringifyException(e)});
			LOG.info(errMsg);
		}
       logInfoMessage(DFSLogger.getMessage(new Object[]{"readLargeFile",filePath,blkId,basePath}));
    	if(! check(blkId))
    		throw new DFSException("invalid input  blockId :: " + blkId  );    		
		InputStream inputStream=null;
		try
		{
			setDFSConnectionToSlave(blkId, readFromMaster, readFromRemote);

            readFromRemote = readFromRemote && isRemoteReadEnabled;
            DFSClientPool.acquirePermission(getNonWriteNameNodeString(readFromRemote), DFSRLOperationConstants.READ, basePath, readFromRemote);

            String finalpath = getFinalPath(filePath, getBlkId(blkId)).toString();
            LogsClient.pushDFSApiUsageDetails("readFileWithConditioner", finalpath, nameNodeString, blkId);

            json.put("filePath", finalpath);
            if (readFromRemote)
            {
                inputStream=remoteReadDfs.readFileWithConditioner(json,conditioner);
            }
            else
            {
                inputStream=readDfs.readFileWithConditioner(json,conditioner);
            }
		}
		catch (DFSException de)
		{
			throw de;
		}
    	catch (Exception e)
    	{
    		throw new DFSException(e.getMessage(),e);
    	}
		return inputStream;
	}
	
	/**
	 * Goes through the write connection (dfs) and is always sent to the master, since the second
	 * argument is false.
	 */
	public String createLocalZipFileInBlock(String path,String blockId, String[] inputFiles, String targetZipFile, boolean useGzip , boolean overwrite, boolean drWrite)   throws  DFSException
	{		
	    	verifyUserContext() ;
	    	logInfoMessage(DFSLogger.getMessage(new Object[]{"createLocalZipFileInBLock",path,blockId,inputFiles.length,basePath}));
	    	if(inputFiles.length==0)
	    		throw new DFSException("invalid input  files.length :: " + inputFiles.length  );	
        	if(! check(blockId))
        		throw new DFSException("invalid input  blockId :: " + blockId  );        	
        	if((path != null) && (!path.equals("")))
        		path += "/dummy";

        	else
        		path = "dummy";
    	 	
        	try {
                setDFSConnection(blockId, false);
                DFSClientPool.acquirePermission(getNameNodeString(), DFSRLOperationConstants.OTHER, basePath);
                String finalpath = getFinalPath(path, getBlkId(blockId)).toString();

                LogsClient.pushDFSApiUsageDetails("createLocalZipFileInBlock", finalpath, getNameNodeString(), blockId);

                dfs.createLocalZipFileInBlock( inputFiles, finalpath, targetZipFile , useGzip, overwrite, drWrite);
        	}
        	catch (DFSException de)
        	{
        		throw de;
        	}
        	catch (Exception e)
        	{
        		throw new DFSException(e.getMessage(),e);
        	}
        	
        	// Returns getBlockId() as read after setDFSConnection has run for blockId.
        	return getBlockId();
    }
	
	/**
	 * With excludeDir, only entries whose FileInfo has a non-null block id are kept. getFileInfo
	 * must not return null here.
	 */
	private List<FileInfo> getFileInfoList(String nameNodeString, Path[] paths, boolean excludeDir){
		List<FileInfo> list=new ArrayList<FileInfo>();
		FileInfo fileInfo=null;
		if(paths!=null){
			for (int i = 0; i < paths.length; i++) {
				fileInfo=getFileInfo(nameNodeString,paths[i]);
				LOG.debug("FileInfo :: "+fileInfo.getAbsolutePath()+" is dir "+fileInfo.isDirectory()+" blockId "+fileInfo.getBlockId());
				if(excludeDir){
					if(fileInfo.getBlockId()!=null)
						list.add(fileInfo);
				}
				else{
					list.add(fileInfo);
				}
			}
		}
		return list;
	}

    /**
   	 * 
   	 * @param path
   	 * @return
   	 * @throws DFSException
   	 */
   	 
   	public List<FileInfo> list(String path, String regex) throws DFSException {
	    	verifyUserContext() ;      	   	
	    	logInfoMessage(DFSLogger.getMessage(new Object[]{"getDiskUsage",path, regex, basePath}));
	    	if(path == null )
	    		throw new DFSException("invalid path  Path :: " + path );
	    	List<FileInfo> files = new ArrayList<FileInfo>();
	    	Path[] paths = null;
	    	DistributedFileSystem dfs = null;
	    	try
	    	{
	    			String nameNodeString = null;
                    Hashtable<String, Vector<DistributedFileSystem>> dfsHash = getDataGridsHash();
                    Iterator<String> it = dfsHash.keySet().iterator();
                    while(it.hasNext()){
                            nameNodeString = (String)it.next();
                            dfs = getDFSConnection(nameNodeString, false);
                            DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.LIST, basePath);
	    			if (dfs != null){
                       Path p = getCompletePath(path);

                       LogsClient.pushDFSApiUsageDetails("listPaths", p.toString(), nameNodeString, "");
                       paths = dfs.listPaths(p, new RegularExpressionPathFilter(regex));

                       files.addAll(getFileInfoList(nameNodeString, paths, false));
                       // Each grid's connection is closed inside the loop. The finally block
                       // closes the last one again, and close ignores any exception this raises.
                       close(dfs);
	    			}
	    	}
	    	}
	    	catch (DFSException de)
	    	{
	    		throw de;
	    	}
        	catch (Exception e)
        	{
        		throw new DFSException(e.getMessage(),e);
        	}
    	finally
    	{  
    			close(dfs);    			     		
    	}
            return files ;
    }

   public List<FileInfo> list(String path, String regex, String gridId) throws DFSException {
	   verifyUserContext() ;
       logInfoMessage(DFSLogger.getMessage(new Object[]{"list" , path, regex, gridId, basePath}));
       if(path == null ){
           throw new DFSException("invalid path  Path :: " + path );
       }

       // Only a grid id that starts with "NN" and contains no ':' is accepted, for example "NN1".
       // Anything else is rejected before any connection is made.
       if(gridId.startsWith("NN") && (gridId.indexOf(":") == -1)){
           List<FileInfo> files = new ArrayList<FileInfo>();
           Path[] paths = null;
           DistributedFileSystem dfs = null;
           try {
               dfs = getDFSConnection(gridId, false);
               DFSClientPool.acquirePermission(gridId, DFSRLOperationConstants.LIST, basePath);
               if (dfs != null){
                   Path p = getCompletePath(path);
                   paths = dfs.listPaths(p, new RegularExpressionPathFilter(regex));
                   files.addAll(getFileInfoList(gridId, paths, false));
                   close(dfs);
               }
           } catch (Exception e) {
               throw new DFSException(e.getMessage(), e);
           } finally {
               close(dfs);
           }
           return files;
       }
       else {
           throw new DFSException("Invalid gridid:" + gridId);
       }
   }

	/**
	 * 
	 * @return
	 * @throws DFSException
	 */
    public long getDiskUsage() throws DFSException {
    	verifyUserContext() ;      			  
    	logInfoMessage(DFSLogger.getMessage(new Object[]{"getDiskUsage",basePath}));
    	long totalBlockSize = 0;
    	String nameNodeString = null;
    	DistributedFileSystem dfs = null;
    	try
    	{   			
            Hashtable<String, Vector<DistributedFileSystem>> dfsHash = getDataGridsHash();
            Iterator<String> it = dfsHash.keySet().iterator();
            while(it.hasNext()){
	    			nameNodeString = (String)it.next();
	    			dfs = getDFSConnection(nameNodeString, false);
                    DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.OTHER, basePath);
	    			if (dfs != null){
		    			List<Path> info = getFileList(dfs,new Path(basePath));		
		    			for (int i = 0; i < info.size(); i++)
		    			{
		    				DfsPath p = (DfsPath)info.get(i);
		    				totalBlockSize += p.length();
		    			}
		    			close(dfs);
	    			}
    			}	    	
    	 }
    	 catch (DFSException de)
         {
        	 throw de;
         }
    	 catch (Exception e)
    	 {
    		 throw new DFSException(e.getMessage(),e);
    	 }
    	 finally
    	 {
    		 close(dfs);
    	 }
    	 // The total is converted through a double and back to long.
    	 return (long) (totalBlockSize * 1.0);
    }

    /**
    *
    * @return
    * @throws DFSException
    */
   public DFSUsageInfo getUsage() throws DFSException {
        verifyUserContext() ;
        logInfoMessage(DFSLogger.getMessage(new Object[]{"getUsage",basePath}));
        DistributedFileSystem dfs = null;
        DFSUsageInfo usageInfo = new DFSUsageInfo(basePath);
        try
        {
            String nameNodeString = null;
            Hashtable<String, Vector<DistributedFileSystem>> dfsHash = getDataGridsHash();
            Iterator<String> it = dfsHash.keySet().iterator();
	    		while(it.hasNext()){
	    			nameNodeString = (String)it.next();
	    			dfs = getDFSConnection(nameNodeString, false);
                    DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.OTHER, basePath);
	    			if (dfs == null) {
	    			    throw new DFSException("Unable to get dfsclient connection for grid:" + nameNodeString);
	    			}
	    			dfs.getUsage(basePath, usageInfo);
	    		}
        }
        catch (DFSException de)
        {
        	throw de;
        }
        catch (Exception e)
        {
        	throw new DFSException(e.getMessage(), e);
        }
        finally
        {
            close(dfs);
        }
        return usageInfo;
    }
   
    /**
	 * lists the blocks under the path, descending into directories
	 * @param dfs
	 * @param path
	 * @return
	 * @throws DFSException
	 */
	
	private List<Path> getFileList(DistributedFileSystem dfs, Path path) throws DFSException
	{
		try
		{
		Path[] paths = dfs.listBlocks(path, false);			
		List<Path> tempFileList = new ArrayList<Path>();
		for (int i = 0; i < paths.length; i++) {		
			if (((DfsPath)paths[i]).isDirectory())
			{				
				List<Path> fileList = getFileList(dfs,paths[i]);
				for (int j = 0; j < fileList.size(); j++) {
					Path temp = fileList.get(j);
					tempFileList.add(temp);		
				}			
			}
		}
		
		List<Path> fileInfo = new ArrayList<Path>();
		for (int i = 0; i < paths.length; i++) {
			fileInfo.add(paths[i]);
		}		
		fileInfo.addAll(tempFileList);
		return fileInfo;
		}
        catch (Exception e)
        {
        	throw new DFSException(e.getMessage(),e);
        }
	}
	
	/**
	 * Never throws. A failure while closing is dropped.
	 */
	private void close(DistributedFileSystem dfs)
    {
    	try
    	{
    		if(dfs != null)
    			dfs.close();
    	}
    	catch( Exception e )
    	{
    		dfs = null;
    		
    	}
    	dfs = null;
    }
	
	
	/**
	 * An IOException on close is printed, not thrown.
	 */
	void closeOutputStream(OutputStream out) {
		try {
			if (out != null)
				out.close();
		} catch (IOException io) {
			io.printStackTrace();
		}
	}

	/**
	 * An IOException on close is printed, not thrown.
	 */
	void closeInputStream(InputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (IOException io) {
			io.printStackTrace();
		}
	}
	
	/**
	 * Same as the three-argument form, with neither master nor remote forced.
	 */
	public List<FileInfo> getBlockList(boolean recursive) throws DFSException {
		return getBlockList(recursive, false, false);
	}

    /**
     * getBlockList
     * @param recursive
     * @param connectToMaster
     * @param connectToRemote
     * @return
     * @throws DFSException
     */

    public List<FileInfo> getBlockList(boolean recursive, boolean connectToMaster, boolean connectToRemote) throws DFSException {
        verifyUserContext() ;
        logInfoMessage(DFSLogger.getMessage(new Object[]{"getBlockList",recursive,basePath}));
        DistributedFileSystem dfs = null;
        int nnCount = 0;
        try
        {
            List<FileInfo> info = new ArrayList<FileInfo>();
            List<String> tempList = new ArrayList<String>();
            List<FileInfo> files = new ArrayList<FileInfo>();
            String nameNodeString = null;
            Hashtable<String, Vector<DistributedFileSystem>> dfsHash = getDataGridsHash();
            Iterator<String> it = dfsHash.keySet().iterator();
            while (it.hasNext()) {
                nameNodeString = it.next();
                dfs = getDFSConnection(nameNodeString, false, connectToMaster, connectToRemote);
                // This reassigns the parameter, so from the second grid on getDFSConnection
                // receives the flag already masked by isRemoteReadEnabled.
                connectToRemote = connectToRemote && isRemoteReadEnabled;
                DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.LIST, basePath, connectToRemote);
                if (dfs != null) {
                    nnCount++;
                    LogsClient.pushDFSApiUsageDetails("getBlockList", basePath, nameNodeString, "");
                    Path[] paths = dfs.listBlocks(new Path(basePath), recursive);
                    logInfoMessage("paths size: " + paths.length + " nn "+ nameNodeString);
                    if (!recursive) {
                        files.addAll(getFileInfoList(nameNodeString, paths, true));
                    } else {

                        // In recursive mode, a block id seen on an earlier grid is skipped, so the
                        // first FileInfo for each id wins. The contains check is linear, which
                        // makes de-duplication quadratic in the number of blocks.
                        List<FileInfo> fileInfo = getFileInfoList(nameNodeString, paths, true);
                        for (int i = 0; i < fileInfo.size(); i++) {
                            FileInfo temp = fileInfo.get(i);
                            String blkid = temp.getBlockId();
                            if ((blkid != null) && (!tempList.contains(blkid))) {
                                tempList.add(blkid);
                                info.add(temp);
                            }
                        }
                    }
                    close(dfs);
                }
            }
            if (recursive) {
                // Sorting happens only when more than one grid answered. With a single grid, the
                // listing order is kept. This relies on FileInfo's natural ordering.
                if (nnCount > 1) {
                    Collections.sort(info);
                }
                return info;
            } else {
                if (nnCount > 1) {
                    Collections.sort(files);
                }
                return files;
            }
        } catch (DFSException de) {
            throw de;
        } catch (Exception e) {
            throw new DFSException(e.getMessage(), e);
        } finally {
            close(dfs);
        }
    }
    
    public boolean moveBlocksToAnotherPath(String src, String dest, boolean drMove) throws DFSException
    {
		verifyUserContext() ;
		logInfoMessage(DFSLogger.getMessage(new Object[]{"moveBlocksToAnotherPath",basePath,src,dest,drMove}));
		DistributedFileSystem dfs = null;
		boolean result = false;
		try
		{
			String nameNodeString = null;
            Hashtable<String, Vector<DistributedFileSystem>> dfsHash = getDataGridsHash();
            Iterator<String> it = dfsHash.keySet().iterator();
            while(it.hasNext()){
            		nameNodeString = (String)it.next();
            		dfs = getDFSConnection(nameNodeString, false);
                    DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.OTHER, basePath);
            		if (dfs != null){
                        LogsClient.pushDFSApiUsageDetails("moveBlocksToAnotherPath", basePath + src, nameNodeString, "");
	 				   // src is appended to basePath as it stands, with no separator added. For
	 				   // example, "/base" + "/x" gives "/base/x".
	 				   result = dfs.moveBlocksToAnotherPath(basePath + src, dest, drMove);
	 				   close(dfs);
            		}
            }
         }
         catch (DFSException de)
         {
        	 throw de;
        }
	 	 catch (Exception e)
	 	 {
	 		 throw new DFSException(e.getMessage(),e);
	 	 }
        finally
        {
        	 close(dfs);  
        }
 		// Holds the result from the last grid that returned a connection. It stays false if no
 		// grid did.
 		return result;
    }
}
