/*
 * Reads named files packed inside DFS blocks by talking to datanodes directly over sockets, and
 * hands each file's bytes to a ReadListener. An instance built from a request resolves its
 * BlockReadInfo list grid by grid with getBlocksInfo. An instance built from a path-to-files map
 * resolves it against one filesystem URI with getBlocksInfoFromDFS. One of these must run before
 * readFromBlock or readFullBlock, which use the located blocks stored on each entry and skip
 * entries marked block-not-found. Missing blocks, paths and files collect in instance sets and
 * maps that are also placed in the MultipleBlockReadResponse.
 */
package com.adventnet.dfs;

import com.adventnet.dfs.limiter.DFSRLOperationConstants;
import com.adventnet.dfs.util.SocketConnectionUtil;
import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.DFSStreamUtil;
import org.apache.hadoop.dfs.DatanodeInfo;
import org.apache.hadoop.dfs.DistributedFileSystem;
import org.apache.hadoop.dfs.FSConstants;
import org.apache.hadoop.dfs.LocatedBlock;
import org.apache.hadoop.dfs.PathResponse;

public class ReadFromMultipleBlock
{
	public static final Log LOG	= LogFactory.getLog(ReadFromMultipleBlock.class.getName());

	/**
	 * Entries grouped by grid id, built at the start of getBlocksInfo so that each grid gets one
	 * connection switch and one openBlocks call.
	 */
	private  Map<String, List<BlockReadInfo>> gridVsBlockInfoList;
	private  List<BlockReadInfo> blocksInfoList;
	
	// file path v/s file list
	private Map<String,String[]> pathVsFiles	= new HashMap<String,String[]>();
	/**
	 * Full path to the file names that no replica could supply, filled by readFromBlock.
	 */
	private Map<String,Set<String>> pathVsUnavailableFiles	= new HashMap<String,Set<String>>();
	/**
	 * Full paths whose block could not be located, or that the last replica tried reported as not
	 * holding the block; exposed through getNoPathsList and the response.
	 */
	private Set<String> noPathsList 	=  new HashSet<String>(); 
	private boolean ignoreFileNotFound  =  false;
	private boolean ignoreBlockNotFound     =  false;
	private boolean remoteRead =  true;
	private boolean connectToMaster    =  true;
	private boolean useGzip	=  true;
	private ReadListener readListener;
	private DFSClient dfsClient =  null;
	/**
	 * Total millisecond budget; each connect attempt gets an equal share, e.g. 3 replicas give
	 * 10000 ms per connect.
	 */
	private int READ_TIMEOUT =  30000;
	/**
	 * Picks which remaining replica to try next.
	 */
	private SecureRandom secureRandom	= new SecureRandom();
	private MultipleBlockReadResponse multiBlockReadResponse;
	/**
	 * Block ids of entries marked not found; filled only by getBlocksInfo.
	 */
	private Set<String> unAvailableBlocks;
	private Map<String, Set<String>> blockIdVsUnavailableFiles;

	public MultipleBlockReadResponse getMultiBlockReadResponse() {
		return multiBlockReadResponse;
	}
	
	public Set<String> getNoPathsList() {
		return noPathsList;
	}
	
	public Set<String> getUnAvailableBlocks() {
		return unAvailableBlocks;
	}

	/*
	 * Constructor for reading the blocks described by a multi block read request
	 */
	public ReadFromMultipleBlock (List<BlockReadInfo> blocksInfoList, MultiBlockReadRequest multiBlockReadRequest, DFSClient dfsClient)
	{
		// With this constructor pathVsFiles stays empty, so getBlocksInfo is the matching
		// resolver.
		this.blocksInfoList = blocksInfoList;
		this.ignoreBlockNotFound = multiBlockReadRequest.isIgnoreBlockNotFound();
		this.ignoreFileNotFound =  multiBlockReadRequest.isIgnoreFileNotFound();
		this.remoteRead =  multiBlockReadRequest.isReadFromRemote();
		this.connectToMaster =  multiBlockReadRequest.isReadFromMaster();
		this.useGzip = multiBlockReadRequest.isUseGzip();
		this.readListener = multiBlockReadRequest.getReadListener();
		this.dfsClient = dfsClient;
		this.multiBlockReadResponse =  new MultipleBlockReadResponse();
		this.unAvailableBlocks = new HashSet<String>();
		this.blockIdVsUnavailableFiles =  new HashMap<String, Set<String>>();
	}

	/**
	 * Constructor for reading the given files of each path
	 * @param pathVsFiles
	 * @param readListener
	 * @param useGzip
	 * @param ignoreBlockNotFound
	 * @param ignoreFileNotFound
	 */
	public ReadFromMultipleBlock(Map<String, String[]> pathVsFiles, ReadListener readListener, boolean useGzip,
								 boolean ignoreBlockNotFound, boolean ignoreFileNotFound) {
		// Here blocksInfoList and dfsClient are left unset; getBlocksInfoFromDFS builds the entry
		// list from pathVsFiles.
		this.pathVsFiles = pathVsFiles;
		this.readListener = readListener;
		this.ignoreBlockNotFound = ignoreBlockNotFound;
		this.ignoreFileNotFound = ignoreFileNotFound;
		this.useGzip = useGzip;
		multiBlockReadResponse =  new MultipleBlockReadResponse();
		this.unAvailableBlocks = new HashSet<String>();
		this.blockIdVsUnavailableFiles =  new HashMap<String, Set<String>>();
	}

	/**
	 * Resolves the blocks of every entry and returns false only when ignoreBlockNotFound is off
	 * and some path stayed unlocated; otherwise it returns true.
	 */
	protected boolean getBlocksInfo() throws DFSException, IOException {
		gridVsBlockInfoList =	blocksInfoList.stream().collect(Collectors.groupingBy(BlockReadInfo::getGridId));
		for(Map.Entry<String, List<BlockReadInfo>> entry : gridVsBlockInfoList.entrySet())
		{
			String gridId =	entry.getKey();
			List<BlockReadInfo> blockInfoList =	entry.getValue();
			LOG.debug("Grid id :- " + gridId);

			List<String> pathList =	new LinkedList<String>();
			for(BlockReadInfo blockInfo : blockInfoList) {
				pathList.add(blockInfo.getFullPath());
			}
			try {
				// If the client cannot switch to this grid, every entry of the grid is marked not
				// found and the grid is skipped.
				dfsClient.setDFSConnectionToSlave(gridId + ":", connectToMaster, remoteRead);
			} catch (DFSException ex) {
				LOG.info("Exception while getting connection in ReadFromMultipleBlock for the girdId :- " + gridId + "\n" + StringUtils.stringifyException(ex));
				blockInfoList.forEach(info -> info.setBlockNotFound(true));
				continue;
			}
			// Remote reading is used only when the request asks for it and the client has it
			// enabled.
			boolean readFromRemote = remoteRead && dfsClient.isRemoteReadEnabled() ? true : false;
			LOG.debug("readFromRemote :- " + readFromRemote);
			// A read permit for this grid and base path is requested before the connection is
			// taken.
			DFSClientPool.acquirePermission(gridId, DFSRLOperationConstants.READ, dfsClient.getBasePath(), readFromRemote);
			DistributedFileSystem dfs = readFromRemote ? dfsClient.getRemoteReadDFSConnection() : dfsClient.getReadDFSConnection();
			if(dfs != null) {
				LOG.debug("Path List Size :- " + pathList.size());
				PathResponse[] paths =	dfs.openBlocks(pathList.toArray(new String[0]));
				LOG.debug("PathResponse size :- " + paths.length);
				for(PathResponse locatedPath :	paths) {
					String path =	locatedPath.getPath();
					// Responses are matched back to entries by full path; a response with no
					// matching entry is ignored.
					Optional<BlockReadInfo> optional =	blockInfoList.stream().filter(i -> i.getFullPath().equals(path)).findAny();
					LocatedBlock[] locatedBlock = locatedPath.getLocatedBlocks();
					optional.ifPresent(info -> {
						// An empty located-block array counts the same as a missing block.
						if(locatedBlock.length != 0) {
							info.setLocatedBlocks(locatedBlock);
						}
						else {
							info.setBlockNotFound(true);
						}
					});
				}
			}
		}	
		// Runs after all grids, so entries marked by either the connection failure or an empty
		// response are collected here.
		blocksInfoList.forEach(info -> {
			if(info.isBlockNotFound()) {
				unAvailableBlocks.add(info.getBlockId());
				noPathsList.add(info.getFullPath());
			}
		});
			
		multiBlockReadResponse.setUnAvailableBlocks(unAvailableBlocks);
		multiBlockReadResponse.setNotAvailablePaths(noPathsList);
		if(!ignoreBlockNotFound) {
			boolean empty = noPathsList.isEmpty();
			LOG.debug("Check Path list is empty :- " +  empty);
			return empty;
		}
		return true;
	}

	/**
	 * Reads every located entry, then records each entry's leftover files by path and by block id.
	 */
	public void readFromBlock()	 throws IOException {
		for(BlockReadInfo blockInformation :	blocksInfoList) {
			if(!blockInformation.isBlockNotFound()) {
				Set<String> unavailableFiles =	readFromBlock(blockInformation);
				if(unavailableFiles != null && !unavailableFiles.isEmpty()) {
					LOG.debug("Unavailable Files for the path :- " + blockInformation.getFullPath()
							+ " unavailableFiles :- " + unavailableFiles);
					blockInformation.setUnAvailableFiles(unavailableFiles);
					pathVsUnavailableFiles.put(blockInformation.getFullPath(), blockInformation.getUnAvailableFiles());
					blockIdVsUnavailableFiles.put(blockInformation.getBlockId(), blockInformation.getUnAvailableFiles());
				}
			}
		}
		LOG.debug("Path vs Unavailable Files " + pathVsUnavailableFiles);
		multiBlockReadResponse.setPathVsUnavailableFilesMap(pathVsUnavailableFiles);
		multiBlockReadResponse.setBlockIdVsUnavailableFiles(blockIdVsUnavailableFiles);
		// The read-response flag is set only when some files and some paths are both missing.
		if(!pathVsUnavailableFiles.isEmpty() && !noPathsList.isEmpty()) {
			multiBlockReadResponse.setReadResponse(true);
		}
		// The maps are already stored in the response before this throw, so a caller catching it
		// can still inspect what was missing.
		if(!pathVsUnavailableFiles.isEmpty()
				&& !ignoreFileNotFound) {
			throw new IOException("Some files are not available in the list of blocks ... : " + blockIdVsUnavailableFiles);
		}
	}

	/* Reading multiple files from a block. */
	private Set<String>	readFromBlock(BlockReadInfo blockInformation)
	{
		// Connecting to Datanode and initializing socket
		LocatedBlock lb =	blockInformation.getLocatedBlocks()[0];
		// Only the first located block is read; its replicas are copied into a Vector so that
		// tried ones can be removed.
		DatanodeInfo[] dnInfoArray =	lb.getLocations();
		Set<String> files	 =	blockInformation.getFileList();
		Vector<DatanodeInfo> dnVec =	new Vector<DatanodeInfo>(Arrays.asList(dnInfoArray));

		int size =	dnVec.size();
		LOG.debug("Datanode info size :- " + size + " for the path:- " + blockInformation.getFullPath());
		int timeout =	READ_TIMEOUT/size;
		long start	=	System.currentTimeMillis();
		String datanode =	null;
		Set<String> unavailableFiles = null;
		// Counts successful exchanges. The first exchange asks for the full file list, and later
		// ones ask only for what is still missing. It is also compared with the replica count to
		// detect the last replica.
		int counter =	1;
		// The outer loop lets a failure with replicas left resume the inner loop through continue.
		while(true)
		{
			try
			{
				// Try random datanodes until all files are read or no datanode is left
				while(!dnVec.isEmpty())
				{
					// Removing the chosen replica ensures it is not retried for this block.
					datanode =	dnVec.remove(secureRandom.nextInt(dnVec.size())).getName();
					// The grid's encryption setting decides both the socket address and the socket
					// type.
					boolean useEncryption = DFSClientPool.isEncryptionEnabledForGrid(blockInformation.getGridId());
					// connect to Datanode socket
					InetSocketAddress	target =	SocketConnectionUtil.createSocketAddr(datanode, useEncryption);
					Socket socket=	DFSClientFactory.createDataSocket(useEncryption);      
					socket.connect(target,timeout);
					// The read timeout is derived from the total budget and the time elapsed since
					// start, so later replicas get what remains.
					socket.setSoTimeout(DFSStreamUtil.getSoTimeout(READ_TIMEOUT, start)); 
					
					
					LOG.debug("socket connected successfully in MultipleBlockReadRequest:: "+socket.getRemoteSocketAddress().toString());
					LOG.debug("readFromBlock in MultipleBlockReadRequest datanode : "+datanode);
					if(counter == 1)
						unavailableFiles	 =	readFromBlock(socket, files, lb, size, counter, blockInformation);
					else
						unavailableFiles = readFromBlock(socket, unavailableFiles, lb, size, counter, blockInformation);
					// Only a successful exchange advances the counter; an exception skips this
					// line.
					counter++;
					// Null also stops the loop; it is returned when the block was absent on the
					// last counted replica and the path went to noPathsList.
					if(unavailableFiles == null || unavailableFiles.isEmpty())
						break;
				}
			}
			catch(Exception e)
			{
				// With datanodes left the failure is skipped and the next replica is tried; with
				// none left, the set from the last successful exchange is returned, or the full
				// file list if no exchange succeeded.
				if(!dnVec.isEmpty())
					continue;
				if(counter == 1)
					unavailableFiles = files;
			}
			LOG.debug("path :- " + blockInformation.getFullPath() + "UnAvailable Files :-" + unavailableFiles);
			return unavailableFiles;
		}
	}

	/**
	 * One request/response exchange: sends the opcode and block, and reads a flag saying whether
	 * the datanode has the block. If it does, the file count and names are sent; the reply lists
	 * available files as length, name and bytes, then the names still missing. Returns those
	 * missing names, or null after recording the path if the block is absent and counter equals
	 * the replica count. If the block is absent but replicas remain, the input set comes back
	 * unchanged.
	 */
	private Set<String> readFromBlock(Socket socket,Set<String> files,LocatedBlock lb,int size,int counter, 
			BlockReadInfo blockInformation) throws IOException
	{
		Set<String> unavailablefileNames =	null;
		DataOutputStream out =	null;
		DataInputStream in =	null;
		try
		{

			out =	new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			// operation code for reading multiple files from a block
			out.write(FSConstants.OP_READ_NAMED_FILES); 
			// The block follows the opcode and is flushed before the reply is read.
			lb.getBlock().write(out);
			out.flush();
			// Reading data for each file specified in the list
			in =	new DataInputStream(new BufferedInputStream(socket.getInputStream())); 
			boolean blockExists =	in.readBoolean();
			LOG.debug("blockExists :: "+blockExists);

			// Sending the count before the names lets the datanode know how many UTF strings to
			// read.
			int noOfFilesToRead =	files.size();
			if(blockExists)
			{
				out.writeInt(noOfFilesToRead);
				for(String file:files)
				{
					LOG.debug("files:: "+file); 
					out.writeUTF(file); 
				}
				out.flush();

				int noOfFilesAvailable =	in.readInt();
				for(int i=0;i<noOfFilesAvailable;i++)
				{
					LOG.debug("Available Files for the Path :-  " + blockInformation.getFullPath()
							+ " Size :- " + size);
					long fileLen =	in.readLong();  
					String fileName =	in.readUTF(); 
					// Bounding to fileLen keeps the listener within this file. Turning off close
					// propagation keeps the shared socket stream open for the files that follow.
					BoundedInputStream bis =		new BoundedInputStream(in,fileLen);
					bis.setPropagateClose(false);
					// When gzip is on, each file payload is decompressed before the listener sees
					// it. Closing the wrapper afterwards does not close the socket stream.
					if(useGzip)
					{
						GZIPInputStream gzipInputStream =	new GZIPInputStream(bis);
						readListener.consumeBytes(gzipInputStream, blockInformation.getSubPath(), fileName, blockInformation.getBlockId());
						gzipInputStream.close(); 
					}
					else
					{
						readListener.consumeBytes(bis, blockInformation.getSubPath(), fileName, blockInformation.getBlockId());
					}
				}
				// The missing-file list follows the last available file in the same reply.
				int noOfFilesNotAvailable =	in.readInt();
				unavailablefileNames = new HashSet<String>(noOfFilesNotAvailable);
				for(int i=0;i<noOfFilesNotAvailable;i++)
				{
					LOG.debug("Not Available Files for the Path :-" + blockInformation.getFullPath()
							+ " Size :- " + size);
					String fName =	in.readUTF(); 
					unavailablefileNames.add(fName);
				}
			}
			else if(size == counter)
			{
				// The replica lacks the block and the counter has reached the replica count, so
				// the whole path is recorded as missing.
				noPathsList.add(blockInformation.getFullPath());
			}
			else
			{
				// The replica lacks the block, so the same request set is returned for the next
				// replica.
				unavailablefileNames =	files;
			}
		}
		catch(IOException e)
		{
			// The listener is told first, then the rethrow sends the caller on to the next
			// replica.
			readListener.handleReadException(e);
			throw e;
		}
		finally 
		{
			// Each exchange uses its own connection, closed here whatever the outcome.
			SocketConnectionUtil.closeResources(in,out, socket);
		}
		return unavailablefileNames;
	}
	
	/**
	 * Builds one entry per map key, then resolves all paths in one openBlocks call on a
	 * DistributedFileSystem created for this URI and closed in finally. Missing paths go straight
	 * to noPathsList; unAvailableBlocks is not filled. Returns false only when ignoreBlockNotFound
	 * is off and a path is missing.
	 */
	public boolean getBlocksInfoFromDFS(URI uri, Configuration configuration) throws IOException {
		List<String> pathList = new ArrayList<String>();
		this.blocksInfoList = new LinkedList<BlockReadInfo>();
		for(Map.Entry<String, String[]> pathVsFiles : 	this.pathVsFiles.entrySet()) {
			pathList.add(pathVsFiles.getKey());
			BlockReadInfo blockInformation =	new BlockReadInfo();
			blockInformation.setFullPath(pathVsFiles.getKey());
			// Duplicate names collapse, e.g. {"a","a","b"} yields two files to request.
			blockInformation.setFileList(new HashSet<String>(Arrays.asList(pathVsFiles.getValue())));
			this.blocksInfoList.add(blockInformation); 
		}
		DistributedFileSystem dfs = null;
		try {
			dfs = new DistributedFileSystem();
			dfs.initialize(uri, configuration, false);
			PathResponse[] paths =	dfs.openBlocks(pathList.toArray(new String[0]));
			for(PathResponse locatedPath :	paths) {
				String path =	locatedPath.getPath();
				Optional<BlockReadInfo> optional =	blocksInfoList.stream().filter(i -> i.getFullPath().equals(path)).findAny();
				LocatedBlock[] locatedBlock = locatedPath.getLocatedBlocks();
				optional.ifPresent(info -> {
					if(locatedBlock.length != 0) {
						info.setLocatedBlocks(locatedBlock);
					}
					else {
						info.setBlockNotFound(true);
						noPathsList.add(info.getFullPath());
					}
				});
			}
			multiBlockReadResponse.setNotAvailablePaths(noPathsList);
			if(!ignoreBlockNotFound) {
				boolean empty = noPathsList.isEmpty();
				LOG.debug("Check Path list is empty :- " +  empty);
				return empty;
			}
			return true;
		}	
		finally {
			if(dfs != null) {
				dfs.close();
			}
		}
	}

	/**
	 * The regex is set on every entry, including not-found ones. The first IOException from any
	 * block stops the loop.
	 */
	public void readFullBlock(String regex) throws IOException 
	{
		for(BlockReadInfo block: blocksInfoList)
		{
			block.setRegex(regex);
			if(!block.isBlockNotFound()) {
				readFullBlock(block);
			}
		}
	}

	/**
	 * Connects to the first replica that accepts a connection, then asks it for all files in the
	 * block matching the regex. Unlike readFromBlock, a failure after connecting does not move on
	 * to another replica.
	 */
	private void readFullBlock(BlockReadInfo blockInformation) throws IOException
	{
		// Connecting to Datanode and initializing socket
		LocatedBlock lb =	blockInformation.getLocatedBlocks()[0];
		DatanodeInfo[] dnInfoArray =	lb.getLocations();
		Vector<DatanodeInfo> dnVec =	new Vector<DatanodeInfo>(Arrays.asList(dnInfoArray));
		int size =	dnVec.size();
		LOG.debug("dnVec :: "+dnVec);

		Socket s =	null;
		// This local variable shadows the field and holds the per-connect share; the field still
		// sets the overall read timeout.
		int READ_TIMEOUT =	this.READ_TIMEOUT/size;
		long start	=	System.currentTimeMillis();
		while(true)
		{
			try
			{
				// connect to Datanode socket
				InetSocketAddress	target =	SocketConnectionUtil.createSocketAddr(dnVec.remove(secureRandom.nextInt(dnVec.size())).getName());
				s =		new Socket();      
				s.connect(target,READ_TIMEOUT);
				s.setSoTimeout(DFSStreamUtil.getSoTimeout(this.READ_TIMEOUT, start)); 

				LOG.debug("socket connected successfully :: "+s.getRemoteSocketAddress().toString());
				// The first successful connection ends the search.
				break;
			}
			catch(Exception e)
			{
				// no datanode left, the read below reports the failure
				if(dnVec.isEmpty())
					break;
			}
		}

		DataOutputStream out =	null;
		DataInputStream in =	null;
		try
		{
			out =	new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			// operation code for reading the files of a full block matching the regex
			out.write(FSConstants.OP_READ_FILES_BY_REGEX); 
			lb.getBlock().write(out);
			out.writeUTF(blockInformation.getRegex());
			out.flush();
			// Reading data for each file returned for the block
			in =	new DataInputStream(new BufferedInputStream(s.getInputStream())); 

			// The reply carries a file count, then each file as length, name and bytes.
			int noOfFiles =		in.readInt();
			// With no matching files the method returns, and finally still closes the socket.
			if(noOfFiles == 0) 
				return;
			for(int i=0;i<noOfFiles;i++)
			{
				long fileLen =	in.readLong();  
				String fileName =	in.readUTF(); 
				BoundedInputStream bis =		new BoundedInputStream(in,fileLen);
				bis.setPropagateClose(false);
				// If the entry carries an empty block id, the block's own name is given to the
				// listener.
				String blockId =	blockInformation.getBlockId().isEmpty() ? lb.getBlock().getBlockName() : blockInformation.getBlockId();
				if(useGzip)
				{
					GZIPInputStream gzipInputStream = new GZIPInputStream(bis);
					readListener.consumeBytes(gzipInputStream, blockInformation.getSubPath(), fileName, blockId);
					gzipInputStream.close(); 
				}
				else
				{
					readListener.consumeBytes(bis, blockInformation.getSubPath(), fileName, blockId);
				}
			}

		}
		catch(IOException e)
		{
			readListener.handleReadException(e);
			throw e;
		}
		finally 
		{
			SocketConnectionUtil.closeResources(in,out, s);
		}
	}
}
