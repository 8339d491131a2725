package org.apache.hadoop.dfs;

import com.zoho.zdfs.commons.security.auth.ServiceAuthWithDigestRequest;
import com.zoho.zdfs.ipc.VersionedProtocol;
import com.zoho.zdfs.security.authentication.server.AuthResponse;
import com.zoho.zdfs.security.authentication.server.AuthenticationException;
import com.zoho.zdfs.security.authentication.server.ServiceAuthRequest;
import com.zoho.zdfs.util.ExpiryLRUCache;

import java.io.IOException;

import org.json.JSONException;

/**
 * Client-to-namenode RPC interface. Many calls come in overload families. Each overload is its own
 * remote signature, so changing or removing one breaks every caller built against it, even when
 * another overload covers the same case.
 */
interface ClientProtocol extends VersionedProtocol {
	/**
	 * This is a compile-time constant, so other classes inline its value and keep the old number
	 * until they are rebuilt. Change it together with any change to the method set below.
	 */
	public static final long versionID = 11L;

	/**
	 * Takes URLs and tokens as two separate arrays and reports only a flag. The two calls below
	 * return a full AuthResponse instead.
	 */
	public boolean doServiceAuth(String[] serviceUrl, String[] serviceToken) throws IOException;
	
	/**
	 * Request-object form of service authentication. It returns the whole AuthResponse rather than
	 * a boolean.
	 */
	public AuthResponse doServiceAuthentication(ServiceAuthRequest authRequest) throws IOException;
	/**
	 * Digest variant. It is the only auth call that also declares AuthenticationException, so
	 * callers can tell a rejected request apart from an I/O failure.
	 */
	public AuthResponse authenticate(ServiceAuthWithDigestRequest authRequest) throws IOException, AuthenticationException;
	/**
	 * Open an existing file.  Get locations of all of the blocks in the file.
	 *
	 * @param src The string representation of the path to the file
	 *
	 * @throws IOException if the file does not exist
	 * @return file information
	 */
	public LocatedBlock[] open(String src) throws IOException;

	/**
	 * Variant that also identifies the caller. The one-argument open(src) sends no client name.
	 */
	public LocatedBlock[] open(String src,String clientName) throws IOException;


	/**
	 * Create a new file.  Get a lease and set quorum size as a result.
	 *
	 * @param src  The string representation of the path to the file
	 * @param overwrite  A flag indicating whether to overwrite a file 
	 *                            with the same filename if it exists
	 * @param replication block replication factor.
	 * @param blockSize maximum block size.
	 *
	 * @throws AlreadyBeingCreatedException if the path does not exist.
	 * @throws IOException if the file system cannot create a file at the path.
	 * @return a block object that represents the block to be created.
	 */
	public LocatedBlock create(String src, 
			String clientName, 
			boolean overwrite, 
			short replication,
			long blockSize 
	) throws IOException;

	/**
	 *
	 * @param createParent - if this flag is true, then if the parent is not existing, it will create the parent
	 */
	public LocatedBlock create(String src, 
			String clientName, 
			boolean overwrite, 
			short replication,
			long blockSize,
			boolean createParent
	) throws IOException;

	/**
	 * Create a new file.  Get a lease and set quorum size as a result.
	 *
	 * @param src  The string representation of the path to the file
	 * @param clientName  A unique string identifying the caller
	 * @param overwrite  A flag indicating whether to overwrite a file 
	 *                            with the same filename if it exists
	 * @param replication block replication factor.
	 * @param blockSize maximum block size.
	 * @param version/generationStamp of the file
	 *
	 * @throws AlreadyBeingCreatedException if the path does not exist.
	 * @throws IOException if the file system cannot create a file at the path.
	 * @return a block object that represents the block to be created.
	 */
	public LocatedBlock create(String src, 
			String clientName, 
			boolean overwrite, 
			short replication,
			long blockSize,
			String appId,
			long version
	) throws IOException;

	/**
	 * Create a new file.  Get a lease and set quorum size as a result.
	 *
	 * @param src  The string representation of the path to the file
	 * @param overwrite  A flag indicating whether to overwrite a file 
	 *                            with the same filename if it exists
	 * @param replication block replication factor.
	 * @param blockSize maximum block size.
	 * @param createParent - if this flag is true, then if the parent is not existing, it will create the parent of the src.
	 *
	 * @throws {@link AlreadyBeingCreatedException} if the path does not exist.
	 * @throws {@link IOException} if the file system cannot create a file at the path and createParent flag is false.
	 * @return a block object that represents the block to be created.
	 */
	public LocatedBlock create(String src, 
			String clientName, 
			boolean overwrite, 
			short replication,
			long blockSize,
			String appId,
			long version,
			boolean createParent
	) throws IOException;

	/**
	 * Create a new file.  Get a lease and set quorum size as a result.
	 *
	 * @param src  The string representation of the path to the file
	 * @param overwrite  A flag indicating whether to overwrite a file 
	 *                            with the same filename if it exists
	 * @param replication block replication factor.
	 * @param blockSize maximum block size.
	 * @param blockLocations - DataNodes choosed by the client.
	 *
	 * @throws {@link AlreadyBeingCreatedException} if the path does not exist.
	 * @throws {@link IOException} if the file system cannot create a file at the path and createParent flag is false.
	 * @return a block object that represents the block to be created.
	 */
	public LocatedBlock create(String src, 
			String clientName, 
			boolean overwrite, 
			short replication,
			long blockSize,
			String appId,
			long version,
			boolean createParent,
			String[] blockLocations
	) throws IOException;

	/**
	 * Create a new file.  Get a lease and set quorum size as a result.
	 *
	 * @param src  The string representation of the path to the file
	 * @param clientName  A unique string identifying the caller
	 * @param overwrite  A flag indicating whether to overwrite a file 
	 *                            with the same filename if it exists
	 * @param replication block replication factor.
	 * @param blockSize maximum block size.
	 * @param createParent - if this flag is true, then if the parent is not existing, it will create the parent of the src.
	 *
	 * @throws {@link AlreadyBeingCreatedException} if the path does not exist.
	 * @throws {@link IOException} if the file system cannot create a file at the path and createParent flag is false.
	 * @return a block object that represents the block to be created.
	 */
	public LocatedBlock create(String src, 
			String clientName, 
			boolean overwrite, 
			short replication,
			long blockSize,
			String appId, 
			long version,
			boolean createParent,
			String[] excludeNodes,
			boolean forceCreate
	) throws IOException;
	
	
	/**
	 * Set replication for an existing file.
	 * 
	 * The NameNode sets replication to the new value and returns.
	 * The actual block replication is not expected to be performed during  
	 * this method call. The blocks will be populated or removed in the 
	 * background as the result of the routine block maintenance procedures.
	 * 
	 * @param src file name
	 * @param replication new replication
	 * @return true if successful; 
	 *         false if file does not exist or is a directory
	 */
	public boolean setReplication(String src, 
			short replication
	) throws IOException;
	
	/**
	 * Set versionId for an existing file.
	 * 
	 * The NameNode sets versionId to the new value and returns.
	 * The actual block gen stamp modification is not expected to be performed during  
	 * this method call. The blocks will be populated or removed in the 
	 * background as the result of the routine block maintenance procedures.
	 * 
	 * @param src file name
	 * @param version new version Id
	 * @return true if successful; 
	 *         false if file does not exist or is a directory
	 */
	public boolean setBlockVersion(String src, 
			long version
	) throws IOException;
	
	/**
	 * The client wants to abandon the block it just received from the 
	 * namenode.  Give back the block and remove it from the block
	 * map.
	 */
	public void abandonBlock(Block b, String src) throws IOException;
	/**
	 * Variant that also names the lease holder. The two-argument form sends no holder.
	 */
	public void abandonBlock(Block b, String src,String holder) throws IOException;
	/**
	 * A client that wants to write an additional block to the 
	 * indicated filename (which must currently be open for writing)
	 * should call addBlock().  
	 *
	 * addBlock() allocates a new block and datanodes the block data 
	 * should be replicated to.  
	 */
	public LocatedBlock addBlock(String src, String clientName) throws IOException;
	/**
	 * Adds a sync flag. The two-argument addBlock passes none, so the server decides what that
	 * form does.
	 */
	public LocatedBlock addBlock(String src, String clientName, boolean sync) throws IOException;

	/**
	 * The client wants to let go of this file.
	 */
	public void abandonFileInProgress(String src, String holder) throws IOException;

	/**
	 * The client wants to complete writing to the indicated filename.
	 */
	public boolean complete(String src, String clientName, int length) throws IOException;
	/**
	 * The complete overloads differ only in their extra arguments: excludeDns, useFileName,
	 * deleteLocalCopy, size with writeTimeTaken, and checksum. size and writeTimeTaken always
	 * appear together. length is an int in every form while size is a long, so a length above
	 * Integer.MAX_VALUE cannot be expressed here.
	 */
	public boolean complete(String src, String[] excludeDns, String clientName, int length) throws IOException;
	/**
	 * useFileName is accepted only by this overload.
	 */
	public boolean complete(String src, String clientName, int length, boolean useFileName) throws IOException;
	public boolean complete(String src, String clientName, int length, boolean deleteLocalCopy, long size, int writeTimeTaken) throws IOException;
	public boolean complete(String src, String[] excludeDns, String clientName, int length, boolean deleteLocalCopy) throws IOException;
	public boolean complete(String src, String[] excludeDns, String clientName, int length, boolean deleteLocalCopy, long size, int writeTimeTaken) throws IOException;
	/**
	 * Widest form. It carries every field of the other complete calls except useFileName.
	 */
	public boolean complete(String src, String[] excludeDns, String clientName, int length, boolean deleteLocalCopy, long size, int writeTimeTaken, String checksum) throws IOException;
	public boolean complete(String src, String clientName, int length, boolean deleteLocalCopy, long size, int writeTimeTaken, String checksum) throws IOException;

	
	/**
	 * The client has detected an error on the specified located blocks 
	 * and is reporting it to the server.
	 */
	public void reportBadBlocks(LocatedBlock[] blocks) throws IOException; 

	/**
	 * Rename an item in the fs namespace
	 */
	public boolean rename(String src, String dst) throws IOException;
	/**
	 * Rename an item in the fs namespace
	 */
	public boolean rename(String src, String dst, boolean retainTimeStamp) throws IOException;

	/**
	 * Delete the given file from the filesystem
	 */
	public boolean delete(String src) throws IOException;
	/**
	 * usePermission is accepted only by this form and deleteWithoutMovingToTrash. delete(src)
	 * leaves that choice to the server.
	 */
	public boolean delete(String src, boolean usePermission) throws IOException;
	/**
	 * Separate entry point from delete. Its signature has no permission flag.
	 */
	public boolean deleteUser(String src) throws IOException;
	
	public boolean deleteBlockIfEmpty(String src) throws IOException;
	/**
	 * Delete a file from the file system without moving to trash
	 *
	 */
	public boolean deleteWithoutMovingToTrash(String src) throws IOException;
	

	/**
	 * Delete a file from the file system without moving to trash
	 *
	 */
	public boolean deleteWithoutMovingToTrash(String src, boolean usePermission) throws IOException;
	
	/**
	 * Delete a file from the filesystem, if it exists.
	 *
	 */
	public boolean deleteFile(String src) throws IOException;
	
	 /**
	  * Needs the Block as well as the path, so the caller must already hold the block, for example
	  * from getBlock or getLocatedBlock.
	  */
	 public boolean deleteIndex(Block block,String src) throws IOException;

	/**
	 * Check whether the given file exists
	 */
	public boolean exists(String src) throws IOException;

	/**
	 * Get the number of Inodes (number of files) for the given block
	 */
    public short getFileINodeCount(Block block);

	/**
	 * Check whether the path specifies a directory
	 */
	public boolean isDir(String src) throws IOException;
	
	/**
	 * Create the given directory and any non-existent parents
	 */
	public boolean mkdirs(String src) throws IOException;

	/**
	 * Get a listing of files given a path to a directory.
	 *
	 * Each file is identified by its pathname and has
	 * associated with it meta information such as length,
	 * replication factor and the last time the file was
	 * modified.
	 */
	public DFSFileInfo[] getListing(String src) throws IOException;
	/**
	 * Returns the same element type as getListing, so both listings can be handled by one code
	 * path.
	 */
	public DFSFileInfo[] getZohoListing(String src) throws IOException;

	/**
	 * Returns a single DFSFileInfo, not an array.
	 */
	public DFSFileInfo getLatestBlock(String src) throws IOException;
	/**
	 * Argument order is newPath before oldPath, the reverse of rename(src, dst). Swapping them
	 * moves blocks the wrong way.
	 */
	public boolean moveBlocksToAnotherPath(String newPath,String oldPath,boolean isLast) throws IOException;

	/**
	 * get the node paths for a given hint
	 */
	public String[][] getHints(String src, long start, long len) throws IOException;

	///////////////////////////////////////
	// System issues and management
	///////////////////////////////////////

	@Deprecated
	public boolean obtainLock(String dirName, String clientName,
			boolean overwrite) throws IOException;

	/**
	 * Pairs with obtainLock above and takes the same dirName and clientName. Both are deprecated.
	 */
	@Deprecated
	public boolean releaseLock(String dirName, String clientName) 
	throws IOException;
	
	/**
	 * Renew the lease(s) held by the given client
	 */
	public void renewLease(String clientName) throws IOException;
	
	/**
	 * Get a set of statistics about the filesystem.
	 * <ul>
	 * <li> [0] contains the total storage capacity of the system, in bytes.</li>
	 * <li> [1] contains the total used space of the system, in bytes.</li>
	 * <li> [2] contains the available storage of the system, in bytes.</li>
	 * <li> [3] contains number of under replicated blocks in the system.</li>
	 * <li> [4] contains number of blocks with a corrupt replica. </li>
	 * <li> [5] contains number of blocks without any good replicas left. </li>
	 * </ul>
	 */
	public long[] getStats() throws IOException;
	/**
	 * Get usedDiskPercentage about the filesystem.
	 * Right now, only one value is returned. 
	 * <ul>
	 * <li> [0] contains the used percentage storage of the system.</li>
	 * </ul>
	 */
	public String[] getUsedDiskPercentage() throws IOException;

	/**
	 * Get a report on the system's current datanodes.
	 * One DatanodeInfo object is returned for each DataNode.
	 */
	public DatanodeInfo[] getDatanodeReport() throws IOException;
	
	/**
	 * Separate from getDatanodeReport. It returns DNStatusInfo records rather than DatanodeInfo.
	 */
	public DNStatusInfo[] getDNStatusInfo() throws IOException;
       /**
        * Get the block size for the given file.
        * @param filename The name of the file
        * @return The number of bytes in each block
        * @throws IOException
        */
       public long getBlockSize(String filename) throws IOException;

       /**
        * Enter, leave or get safe mode.
        * <p>
        * Safe mode is a name node state when it
        * <ol><li>does not accept changes to name space (read-only), and</li>
        * <li>does not replicate or delete blocks.</li></ol>
        * 
        * <p>
        * Safe mode is entered automatically at name node startup.
        * Safe mode can also be entered manually using
        * {@link #setSafeMode(FSConstants.SafeModeAction)}.
        * <p>
        * At startup the name node accepts data node reports collecting
        * information about block locations.
        * In order to leave safe mode it needs to collect a configurable
        * percentage called threshold of blocks, which satisfy the minimal 
        * replication condition.
        * The minimal replication condition is that each block must have at least
        * <tt>dfs.replication.min</tt> replicas.
        * When the threshold is reached the name node extends safe mode
        * for a configurable amount of time
        * to let the remaining data nodes to check in before it
        * will start replicating missing blocks.
        * Then the name node leaves safe mode.
        * <p>
        * If safe mode is turned on manually using
        * {@link #setSafeMode(FSConstants.SafeModeAction)}
        * then the name node stays in safe mode until it is manually 
        * turned off
        * using {@link #setSafeMode(FSConstants.SafeModeAction)}.
        * Current state of the name node can be verified using
        * {@link #setSafeMode(FSConstants.SafeModeAction)
        * SafeModeAction.SAFEMODE_GET} 
        * 
        * <h4>Configuration parameters:</h4>
        * <tt>dfs.safemode.threshold.pct</tt> is the threshold parameter.<br>
        * <tt>dfs.safemode.extension</tt> is the safe mode extension parameter.<br>
        * <tt>dfs.replication.min</tt> is the minimal replication parameter.
        * 
        * <h4>Special cases:</h4>
        * The name node does not enter safe mode at startup if the threshold is 
        * set to 0 or if the name space is empty.<br>
        * If the threshold is set to 1 then all blocks need to have at least 
        * minimal replication.<br>
        * If the threshold value is greater than 1 then the name node will not be 
        * able to turn off safe mode automatically.<br>
        * Safe mode can always be turned off manually.
        * 
        * @param action  leave, enter or get safe mode state
        * @return true if the safe mode is ON
        */
       public boolean setSafeMode(FSConstants.SafeModeAction action) 
                                          throws IOException;

       /**
        * Refresh the hosts and exclude files.
        * @throws IOException
        */
       public void refreshNodes() throws IOException;
       
       /**
        * Returns the size of the current EditLog
        */
       public long getEditLogSize() throws IOException;

       /**
        * Roll the edit log.
        * Requests that the namenode rolls its edit log, i.e. persist the logged
        * transactions into the fstime file(image) ,and start a new(edit) log.
        * 
        */
       public void rollEditLog() throws IOException;

       /**
        * Roll the image 
        */
       public void rollFsImage() throws IOException;
       
      /**
        * Finalize previous upgrade.
        * Remove file system state saved during the upgrade.
        * The upgrade will become irreversible.
        */
       public void finalizeUpgrade() throws IOException;
       
      /**
        * Dumps namenode data structures into specified file. If the file
        * already exists, then append.
        */
       public void metaSave(String filename) throws IOException;

       /**
        * Archive a file to HDFS directly from HDFS client
        */
	   public void archive(String srcFilename) throws IOException;
	   
	   
		/**
		 * lock and unlock take only a path, with no client name or timeout, so nothing in the call
		 * ties a lock to its holder. Always pair them on the same lockPath, for example in a
		 * finally block.
		 */
		public void lock(String lockPath) throws IOException;
		public void unlock(String lockPath) throws IOException;
		
		/**
		 * Single-block lookup by path. getLocatedBlock below has the same shape.
		 */
		public LocatedBlock getBlock(String src) throws IOException;

		/**
		 * Reported as an int, unlike getStats, which reports storage as long byte counts.
		 */
		public int getNameNodeCapacity() throws IOException;
		
		/**
		 * Also declares JSONException, so callers must handle that failure in addition to
		 * IOException.
		 */
		public String getNameNodeProp() throws IOException,JSONException;

		public String getRemoteNN() throws IOException;
		
		public String getDRProp() throws IOException;
		/**
		 * Reports only success as a flag. The deleteFilesSync forms below return a LocatedBlock
		 * instead.
		 */
		public boolean deleteFiles(String[] paths) throws IOException;
		public LocatedBlock deleteFilesSync(String[] paths) throws IOException;
		/**
		 * Here the single boolean is moveToTrash.
		 */
		public LocatedBlock deleteFilesSync(String[] paths, boolean moveToTrash) throws IOException;
		/**
		 * In this form the booleans are isRecursive and usePermission, not moveToTrash. Do not
		 * confuse the positions with the two-argument form.
		 */
		public LocatedBlock deleteFilesSync(String[] filePaths, boolean isRecursive, boolean usePermission) throws IOException;
		public NameNodeInfo getNameNodeInfo() throws IOException;
		public String getPathForBlock(String ownerId) throws IOException;
		public LocatedBlock getLocatedBlock(String path) throws IOException;
		public void setHighPriorityForReplication(String path) throws IOException;
		/**
		 * Returned as an int, so a count above Integer.MAX_VALUE cannot be reported exactly.
		 */
		public int getTotalBlockCount() throws IOException;
		/**
		 * Registers a path from blocks the caller already holds, with its own replication. No
		 * clientName is passed.
		 */
		public boolean addFile(String resourcePath,Block[] blocks, short replication) throws IOException;

		public void errorReport(String missingBlocks) throws IOException;
		public void invalidateBlockFromDn(Block block, DatanodeInfo datanodeInfo) throws IOException;
		public long getImageSize() throws IOException;
		public long getImageModifiedTime() throws IOException;
		public String getNameNodeStatForService(String serviceName) throws IOException;
		public String getAllRLConfigs() throws IOException;
		/**
		 * Lookup for one service and address. getAllRLConfigs returns the whole set as one string.
		 */
		public String getRLConfigs(String serviceName, String ipAddr) throws IOException;
		public void pushErrorMetrics(String errorMap) throws IOException;
		public void sendDRReplForLargeFile(String resPath,String sourceDC) throws IOException;
		/**
		 * Both booleans are positional. Keep savingToMount before dfsMount when calling.
		 */
		public boolean isNodeEligibleForDelete(String upstreamPath,boolean savingToMount, boolean dfsMount) throws IOException;
		public String getGridConfigDetail() throws IOException;
		public String getLogsSearchCredentials() throws IOException;
		public String[] getMissingBlocks() throws IOException;
		/**
		 * sizeinBytes is a String, not a long, so callers must convert the size to text.
		 */
		public void addPendingReplicationForFile(String resPath,String sourceDc,String sizeinBytes, String targetPath, String targetDC, boolean overWrite, boolean markAsCache) throws IOException;
		public void computeBlockSizeFromDn(String resPath) throws IOException;
		/**
		 * Batch form that takes many paths in one call and returns PathResponse records rather
		 * than LocatedBlock arrays.
		 */
		public PathResponse[] openBlocks(String[] filePathList) throws IOException;
		public DNPropertiesInfo[] getDNProperties() throws IOException;
		public void sendRemoteSyncReq(String trashPath,String mountPath) throws IOException;
		public ExpiryLRUCache<String,String> getClientIpVsAppName() throws IOException;
		
		
}
