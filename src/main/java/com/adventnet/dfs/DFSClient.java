package com.adventnet.dfs;

import com.adventnet.dfs.limiter.DFSRLOperationConstants;
import com.adventnet.dfs.util.DFSLogger;
import com.adventnet.dfs.util.InputValidationUtil;
import com.adventnet.dfs.util.ulid.UlidFactory;
import com.zoho.zdfs.fs.Path;
import com.zoho.zdfs.ipc.RemoteException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.DFSClientListener;
import org.apache.hadoop.dfs.DistributedFileSystem;
import org.apache.hadoop.dfs.LogsClient;

public class DFSClient implements DFSClientListener
 {

    public static final Log LOG = LogFactory.getLog("com.adventnet.dfs.DFSClient");
    private DistributedFileSystem dfs 			= null;
    private DistributedFileSystem remoteDfs 			= null;
    private DistributedFileSystem readDfs       = null;
    private DistributedFileSystem remoteReadDfs       = null;
    private String userId   					= null;
    private String newUserId 					= null;
    private String service 					= null;
    private String basePath 					= null;
    private String nameNodeString 			= null;
    private String readNameNodeString 		= null;
    private String remoteReadNameNodeString 		= null;
    private short replication = -1;
    private int minReplication 				= 1;

    private int NUM_RETRIES 					= 5;
    private static final long RETRY_PERIOD 	= 6000;

    private boolean atomic 						= false;
    private boolean atomicWithCount 				= false;
    private int atomicLimit 					= 0;
    private int atomicHardLimit 				= 50;
    private int atomicFileCount 					= 0;

    private boolean isListener 				= false;
    private boolean remoteWrite 					= false;
    private boolean debug 						= false;
    private boolean closeClient 				= false;
    private int zipEntriesLimit 				= 20;
    private boolean isRemoteReadEnabled		= false;

    private static final double COMPRESSION_FACTOR 	= 1.0;

    // Default block size in bytes
    private static final long DEFAULT_BLOCK_SIZE         = 64 * 1048576L;

    public static final int NAMENODE_NOT_AVAILABLE = 302;
    public static final int LOOKUP_LOCKED = 303;

    private static final int BUFFER 					= 4096;
    /**
     * Equals the default block size: 64 * 1048576 = 67,108,864 bytes.
     */
    private static final long LARGEFILE_THRESHOLD 			= DFSClient.DEFAULT_BLOCK_SIZE;

    public static final String FILE_ALREADY_AVAILABLE_STRING = "File Already available";

    private int clientType                                  = ClientType.MAIN.getValue();

    private long createdTime                                = 0l;
    private boolean forWritable                             = false;

    /**
     * Matches "NN", up to 20 letters, digits or underscores, then ':', an optional minus and 1 to
     * 25 digits, e.g. "NN_a1:-42". Only the start is anchored.
     */
    private String blockIdRegex = "^NN[\\p{Alnum}_]{0,20}:-?\\d{1,25}";

    /**
     * Same name node prefix as blockIdRegex, without the block part.
     */
    private String gridIdRegex = "^NN[\\p{Alnum}_]{0,20}";

    private WriteResponse currentWriteResponse = null;

    AtomicOperationHolder atomicHolder;
    ResourceHandler resourceHandler;

    /**
     * The old resource is recorded in each holder that is present. With neither set, this does
     * nothing.
     */
    private void checkAndAddOldResource(String fullPath, String blockId) throws DFSException
    {
        if(atomicHolder != null) {
            atomicHolder.addInOldResourceMap(fullPath, blockId);
        }
        if(this.resourceHandler != null) {
            this.resourceHandler.setOldResource(fullPath, blockId);
        }
    }

    private void checkAndAddInAtomicSet(String fileName)
    {
        if(atomicHolder != null){
            atomicHolder.addInAtomicFilesMap(fileName);
        }
    }

    private void setAtomicHardLimit(int atomicHardLimit)
    {
        this.atomicHardLimit = atomicHardLimit;
    }

    public DFSClient(){
        // Creation time in milliseconds since the epoch, taken once per instance.
        this.createdTime = System.currentTimeMillis();
    }

    protected void setDFSConnection(DistributedFileSystem dfs) {
        this.dfs = dfs;
    }

    protected void setReadDFSConnection(DistributedFileSystem dfs) {
        this.readDfs = dfs;
    }

    protected void setRemoteReadDfsConnection(DistributedFileSystem remoteReadDfs) {
        this.remoteReadDfs = remoteReadDfs;
    }

    protected DistributedFileSystem getDFSConnection() {
        return dfs;
    }

    protected DistributedFileSystem getReadDFSConnection() {
        return readDfs;
    }

    protected DistributedFileSystem getRemoteReadDFSConnection() {
        return remoteReadDfs;
    }

    protected boolean isRemoteReadEnabled()
    {
        return this.isRemoteReadEnabled;
    }

    protected void setForWritable(boolean forWritable)
    {
        this.forWritable = forWritable;
    }

    protected boolean getForWritable()
    {
        return this.forWritable;
    }

    protected void setClientType(int clientType)
    {
        this.clientType = clientType;
    }

    protected int getClientType()
    {
        return this.clientType;
    }

    public void setNewLookupString(String newId)
    {
        this.newUserId = newId;
    }

    public String getClientName() {
        // Returns an empty string, not null, when no write connection is set.
        if( dfs != null ){
            return this.dfs.getClientName();
        }
        return "";
    }

    public long getDefaultBlockSize() {
        return DFSClientPool.getDefaultBlockSize(DEFAULT_BLOCK_SIZE);
    }

    /**
     * Base folder that all paths resolve under, ending in a slash. ("u1", "mail") gives
     * "/u1/mail/". A null or empty userId with a service gives "/mail/". Both null leave it null.
     */
    protected void setBasePath(String userId, String service) {
        this.userId = userId;
        this.service  = service;
        if( userId == null && service == null ) {
            this.basePath = null;
        } else if( userId == null || ( userId.equals("") && service != null ) ) {
            this.basePath = "/" + service + "/";
        } else {
            this.basePath = "/" + userId + "/" + service + "/";
        }
        LOG.debug("BasePath set to " + basePath);
    }

    protected String getBasePath() {
        return basePath;
    }

    protected void setNameNodeString(String nameNodeString) {
        this.nameNodeString = nameNodeString;
    }

    protected String getRemoteReadNameNodeString() {
        return this.remoteReadNameNodeString;
    }

    protected void setRemoteReadNameNodeString(String remoteReadNameNodeString) {
        this.remoteReadNameNodeString = remoteReadNameNodeString;
    }

    protected void setReadNameNodeString(String nnStr) {
        this.readNameNodeString = nnStr;
    }

    protected void setReplication(short replication) {
        this.replication = replication;
    }

    protected String getNameNodeString() {
        return this.nameNodeString;
    }

    protected String getReadNameNodeString() {
        return this.readNameNodeString;
    }

    /**
     * Name node part of an id shaped "<nameNode>:<blockId>", e.g. "NN1:42" gives "NN1". An id
     * without ':' makes substring throw StringIndexOutOfBoundsException.
     */
    protected String getNameNodeString(String blockId) {
        return blockId.substring(0, blockId.indexOf(":"));
    }

    /**
     * "NN1:42" gives "42". With no ':', indexOf returns -1, so the whole id comes back unchanged.
     */
    private String getBlkId(String blockId) {
        if(blockId != null){
            return blockId.substring(blockId.indexOf(":") + 1);
        }
        return blockId;
    }

    /**
     * "NN1:42" gives "blk_42". A null id, or one without ':', is returned as is with no prefix.
     */
    private String getIdForBlock(String blockId) {
        if(blockId != null && blockId.indexOf(':') != -1){
            return "blk_" + blockId.substring(blockId.indexOf(":") + 1);
        }
        return blockId;
    }

    /**
     * Builds the stored location by putting a "blk_<id>" folder between the directory part and the
     * file name, after turning backslashes into slashes. With basePath "/u1/mail/", path
     * "docs\a.txt" and blockId "42" the result is "/u1/mail/docs/blk_42/a.txt". A bare "a.txt"
     * gives "/u1/mail/blk_42/a.txt".
     */
    private Path getFinalPath(String path, String blockId) {
        String subPath = "";
        String fileName = path;
        if( path.indexOf("\\") != -1 ) {
            path = path.replace("\\", "/");
        }
        int index = path.lastIndexOf("/");
        if( index != -1 ) {
            subPath = path.substring(0, index);
            fileName = path.substring( index + 1 );
        }
        String finalPath = null;
        if( !InputValidationUtil.isNullOrEmpty(subPath) ) {
            finalPath = this.basePath + subPath + "/blk_" + blockId + "/" + fileName;
        } else {
            finalPath = this.basePath + "blk_" + blockId + "/" + fileName;
        }
        LOG.debug("DFSClient :: Final Path: " + finalPath);
        return new Path(finalPath);
    }

    private boolean checkPathForBlockId(String blockId, String path) throws IOException, DFSException {
        if( this.readDfs != null ) {
            String blkPath = this.readDfs.getPathForBlock(blockId);
            if( !blkPath.equals(path) ) {
                throw new DFSException("given block doesnt belong to the path mentioned:"+path+", actual path:"+blkPath);
            }
            return true;
        } else {
            throw new DFSException("Unable to check Path for Block,Filesystem instance is null...");
        }
    }

    protected void setDFSConnectionToSlave( String blockId, boolean connectToMaster, boolean connectToRemote)
            throws DFSException {
        // Remote-read availability is worked out again on every call from the block's name node,
        // so isRemoteReadEnabled reflects the last block connected. blockId must be non-null and
        // contain ':', or getNameNodeString throws.
        this.isRemoteReadEnabled = DFSClientPool.isRemoteAvailable(this.getNameNodeString(blockId)) && DFSClientPool.isRemoteReadEnabled();
        if(connectToRemote && this.isRemoteReadEnabled) {
            setDFSConnectionToRemote(blockId, connectToMaster);
        } else {
            setDFSConnectionToSlave(blockId, connectToMaster);
        }
    }

    private void setDFSConnectionToSlave( String blockId, boolean connectToMaster )
            throws DFSException {
        String nameNodeString = null;
        if ( this.readDfs != null ) {
            if (blockId != null && !blockId.equals("") && blockId.indexOf(":") != -1) {
                nameNodeString = getNameNodeString(blockId);
            }
            boolean isCurrentConnectionIsToReqStandby = DFSClientPool.isConnectionToSlave(getReadNameNodeString(), this.readDfs);
            // Standby reads can be turned off per name node. Then the request goes to the master
            // whatever the caller passed.
            if (!DFSClientPool.isStandByReadEnabled(nameNodeString)) {
                connectToMaster = true;
            }
            // The current read connection is kept only when it points at the same name node and
            // its kind matches the request: a standby connection when master is not wanted, or a
            // master connection when it is. In any other case it is closed and the pool is asked
            // for a new one.
            if (this.readNameNodeString != null && getReadNameNodeString().equals(nameNodeString)
                    && ((isCurrentConnectionIsToReqStandby && !connectToMaster) || (!isCurrentConnectionIsToReqStandby && connectToMaster))) {
                return;
            }
            closeReadClient();
            DFSClientPool.setDFSConnectionToSlave(this, nameNodeString, connectToMaster);
        }
        // Reached when there was no read connection, or when the pool did not supply one above.
        // Here blockId must be non-null, and the name node is taken only from ids shaped
        // "NN...:...".
        if (this.readDfs == null) {
            if (!blockId.equals("") && blockId.startsWith("NN") && blockId.indexOf(":") != -1) {
                nameNodeString = getNameNodeString(blockId);
            }
            DFSClientPool.setDFSConnectionToSlave(this, nameNodeString, connectToMaster);
        }
        // Callers use readDfs right after this returns, so a missing connection becomes a
        // DFSException.
        if (this.readDfs == null) {
            throw new DFSException("DFS Connection not available, can't perform operation");
        }
    }

    private boolean checkIfReadDFSValid(String namenodeString) {
        return DFSClientPool.validateURI(namenodeString, this.readDfs.getUri());
    }

    private void setDFSConnectionToRemote( String blockId, boolean connectToMaster)
            throws DFSException {
        String nameNodeString = null;
        boolean isValidBlockId = blockId != null && blockId.contains(":");
        if ( this.remoteReadDfs != null ) {
            if (isValidBlockId) {
                nameNodeString = getNameNodeString(blockId);
            }
            boolean isCurrentConnectionIsToReqStandby = DFSClientPool.isConnectionToRemoteSlave(getRemoteReadNameNodeString(), this.remoteReadDfs);
            if (!DFSClientPool.isRemoteStandByReadEnabled(nameNodeString)) {
                connectToMaster = true;
            }
            if (this.remoteReadNameNodeString != null && getRemoteReadNameNodeString().equals(nameNodeString)
                    && ((isCurrentConnectionIsToReqStandby && !connectToMaster) || (!isCurrentConnectionIsToReqStandby && connectToMaster))) {
                return;
            }
            closeRemoteReadClient();
            DFSClientPool.setDFSConnectionToRemote(this, nameNodeString, connectToMaster);
        }
        if (this.remoteReadDfs == null) {
            if(isValidBlockId) {
                nameNodeString = getNameNodeString(blockId);
            }
            DFSClientPool.setDFSConnectionToRemote(this, nameNodeString, connectToMaster);
        }
    }

    private void setDFSConnection(String blockId, boolean leaseCheck)
            throws DFSException {
        String nameNodeString  = null;
        if( this.dfs != null ){
            if( blockId != null && !blockId.equals("") && blockId.indexOf(":") != -1 ) {
                nameNodeString = getNameNodeString(blockId);
            }
            // An existing master connection is reused when it already targets the block's name
            // node. It is also always reused for ids starting with "CREATENEW" or "blk".
            if( this.nameNodeString.equals(nameNodeString) || blockId.startsWith("CREATENEW") || blockId.startsWith("blk") ) {
                return;
            }
            closeClient();
        }
        if( this.dfs == null ) {
            // For a "CREATENEW" id the whole id goes to the pool in place of a name node string.
            if( blockId.startsWith("CREATENEW") ) {
                nameNodeString = blockId;
            } else if( blockId.startsWith("NN") && blockId.contains(":") ) {
                nameNodeString = getNameNodeString(blockId);
            }
            DFSClientPool.setDFSConnection(this, nameNodeString,leaseCheck);
        }
        if(dfs == null) {
            throw new DFSException("DFS Connection not available, can't perform operation");
        }
        LOG.debug("DFS CONNECTION SET TO :"+dfs.getUri()+" and is master connection");
    }

    /**
     * Falls back to the remote grid only when three things hold: the pool allows it, the last
     * setDFSConnectionToSlave call enabled remote read, and the error code is a rate-limit one. On
     * fallback a READ permit is taken on the remote name node before returning true.
     */
    protected boolean connectToRemoteDuringRateLimitReached(String blockId, boolean readFromMaster, int errorCode) throws DFSException{
        if(DFSClientPool.isRateLimiterRemoteFallBack() && isRemoteReadEnabled && checkRateLimiterException(errorCode)) {
            LOG.debug("The current threshold has been reached for the main grid. Redirecting to the remote grid for the blockId :-"+ blockId);
            setDFSConnectionToRemote(blockId, readFromMaster);
            DFSClientPool.acquirePermission(getRemoteReadNameNodeString(), DFSRLOperationConstants.READ, basePath, isRemoteReadEnabled );
            return true;
        }
        return false;
    }

    protected boolean checkRateLimiterException(int errorCode) {
        // Only these two codes count as rate-limit errors for the remote fallback.
        return errorCode == 137 || errorCode == 144;
    }

    public boolean exists( String path, String blockId ) throws DFSException {
        return this.exists(path, blockId, false, false);
    }

    public boolean exists( String path, String blockId, boolean connectToMaster, boolean connectToRemote ) throws DFSException {
        return exists(path, blockId, connectToMaster, connectToRemote, false);
    }

    private boolean exists( String path, String blockId, boolean connectToMaster, boolean connectToRemote, boolean internal ) throws DFSException {
        verifyUserContext();
        logInfoMessage(DFSLogger.getMessage(new Object[]{"exists", path, blockId}));
        if ( path == null || blockId == null || blockId.equals("")){
            throw new DFSException("invalid path or blockId  Path :: " + path + " BlockId :: " + blockId);
        }

        try {
            setDFSConnectionToSlave(blockId, connectToMaster, connectToRemote);
            // Narrowed after the connection is set, because remote is used only when it was both
            // requested and enabled for this block's name node.
            connectToRemote = connectToRemote && this.isRemoteReadEnabled;
            // Internal calls take no rate-limit permit.
            if(!internal) {
                DFSClientPool.acquirePermission(getNonWriteNameNodeString(connectToRemote), DFSRLOperationConstants.OTHER, this.basePath, connectToRemote);
            }
            LogsClient.pushDFSApiUsageDetails("exists", path + "/" + blockId, this.getReadNameNodeString(), blockId);
            if(connectToRemote) {
                return this.remoteReadDfs.doesFileExist1(getFinalPath(path, getBlkId(blockId)));
            }
            return this.readDfs.doesFileExist1( getFinalPath(path, getBlkId(blockId)) );
        }catch (Exception e) {
            throw new DFSException(e.getMessage(), e);
        }
    }

    public boolean exists(FileResourceInfo fileResourceInfo, String blockId) throws DFSException
    {
        String path = fileResourceInfo.filePath;
        // The resource id replaces the plain file path only when it is non-empty and passes
        // UlidFactory.isValidResourceId. Otherwise filePath is used as given.
        if( fileResourceInfo.resourceId != null && !fileResourceInfo.resourceId.isEmpty() && UlidFactory.isValidResourceId(fileResourceInfo.resourceId) ) {
            path = constructFilePath(fileResourceInfo.filePath, fileResourceInfo.resourceId);
        }
        return this.exists(path, blockId);
    }

    /**
     * True as soon as any data grid holds the base path. False only after every grid has been
     * checked.
     */
    public boolean lookupExists() throws DFSException {
        verifyUserContext();
        logInfoMessage(DFSLogger.getMessage(new Object[]{"lookupExists", this.basePath}));
        DistributedFileSystem dfs = null;
        try {
            Hashtable<String, Vector<DistributedFileSystem>> dfsHash = this.getDataGridsHash();
            Iterator<String> it = dfsHash.keySet().iterator();
            while( it.hasNext() ) {
                String nameNodeString = it.next();
                dfs = this.getDFSConnection( nameNodeString, false );
                if( dfs != null ) {
                    LogsClient.pushDFSApiUsageDetails("lookupExists", this.basePath, nameNodeString, "");
                    if( dfs.exists(new Path(this.basePath)) ) {
                        this.close(dfs);
                        return true;
                    }
                }
            }
            return false;
        }catch (Exception e) {
            throw new DFSException(e.getMessage(), e);
        } finally {
            this.close( dfs );
        }
    }

    public boolean renameLookup( String srcPath, String destPath ) throws DFSException {
        return renameLookup(srcPath, destPath, true);
    }

    /**
     * Renames on every grid that holds the base path, creating destPath first if it is missing.
     * The result is true if the rename succeeded on at least one grid.
     */
    public boolean renameLookup( String srcPath, String destPath, boolean drRename ) throws DFSException {
        verifyDFSClientMode(113);
        verifyUserContext();

        // The destination must be absolute and must not be the root, since it is created and
        // renamed into as given.
        if(!destPath.startsWith("/")) {
            throw new DFSException(destPath + " Destination Path should start with /");
        }

        if(destPath.equals("/")) {
            throw new DFSException(destPath + " Destination Path cannot be root folder(/)");
        }

        logInfoMessage(DFSLogger.getMessage(new Object[]{"renameLookup", srcPath, destPath, this.basePath}));
        boolean result = false;
        DistributedFileSystem dfs = null;
        try {
            Hashtable<String, Vector<DistributedFileSystem>> dfsHash = this.getDataGridsHash();
            Iterator<String> it = dfsHash.keySet().iterator();
            while( it.hasNext() ) {
                String nameNodeString = it.next();
                dfs = this.getDFSConnection( nameNodeString, false );
                if( dfs != null ) {
                    LogsClient.pushDFSApiUsageDetails("renameLookup", this.basePath + "," + srcPath + "," + destPath, nameNodeString, "");
                    if( dfs.exists(new Path(this.basePath)) ) {
                        if( !dfs.exists(new Path(destPath)) ) {
                            dfs.mkdirs(new Path(destPath));
                        }
                        // The rename is evaluated before "|| result", so it still runs on every
                        // grid, while an earlier success is not overwritten by a later failure.
                        result = dfs.rename( getCompletePath(srcPath), new Path(destPath), drRename ) || result;
                    }
                    this.close(dfs);
                }
            }
        }catch (Exception e) {
            throw new DFSException(e.getMessage(), e);
        } finally {
            this.close( dfs );
        }
        return result;
    }

    /**
     * Refuses to delete while getBlockList(true) returns any block. On each grid holding the base
     * path it deletes "/" + userId, the whole user folder rather than just basePath. The result is
     * the outcome on the last such grid.
     */
    public boolean deleteLookup() throws DFSException {
        verifyDFSClientMode(113);
        verifyUserContext();
        logInfoMessage(DFSLogger.getMessage(new Object[]{"deleteLookup", this.basePath}));
        boolean result = false;
        List<FileInfo> blocks = getBlockList(true);
        logInfoMessage("List of blocks :: " + blocks);
        if( blocks.isEmpty() ) {
            DistributedFileSystem dfs = null;
            try {
                Hashtable<String, Vector<DistributedFileSystem>> dfsHash = this.getDataGridsHash();
                Iterator<String> it = dfsHash.keySet().iterator();
                while (it.hasNext()) {
                    String nameNodeString = it.next();
                    dfs = this.getDFSConnection(nameNodeString, false);
                    LogsClient.pushDFSApiUsageDetails("deleteLookup", this.basePath, nameNodeString, "");
                    if (dfs != null) {
                        if (dfs.exists(new Path(this.basePath))) {
                            result = dfs.delete(new Path("/" + this.userId));
                        }
                        this.close(dfs);
                    }
                }
            } catch (RemoteException re) {
                // After handleSafeMode the whole deletion runs again. This call then returns false
                // whatever the retry did.
                handleSafeMode(re);
                deleteLookup();
                return false;
            } catch (DFSException de){
                throw de;
            } catch (Exception e) {
                throw new DFSException(e.getMessage());
            } finally {
                this.close(dfs);
            }
        } else {
            throw new DFSException("Lookup is not empty, it still contain these blocks " + blocks);
        }
        return result;
    }

    public FileInfo getDetail( String path, String blockId ) throws DFSException {
        return this.getDetail( path, blockId, false, false );
    }

    public FileInfo getDetail( String path, String blockId, boolean connectToMaster, boolean connectToRemote ) throws DFSException {
        verifyUserContext();
        logInfoMessage(DFSLogger.getMessage(new Object[]{"getDetail", path, blockId}));
        if(path == null || blockId == null || blockId.equals("")) {
            throw new DFSException("invalid path or blockId  Path :: "+path+" BlockId :: "+blockId);
        }
        try {
            setDFSConnectionToSlave(blockId, connectToMaster, connectToRemote);
            Path p = getFinalPath(path, getBlkId(blockId));
            LogsClient.pushDFSApiUsageDetails("getDetail", p.toString(), this.getReadNameNodeString(), blockId);
            // Remote use is decided only after the connection call has refreshed
            // isRemoteReadEnabled.
            connectToRemote = connectToRemote && this.isRemoteReadEnabled;
            DFSClientPool.acquirePermission(getNonWriteNameNodeString(connectToRemote), DFSRLOperationConstants.OTHER, this.basePath, connectToRemote);
            Path result = null;
            if(connectToRemote) {
                result = this.remoteReadDfs.getPathDetail(p);
            } else {
                result = this.readDfs.getPathDetail(p);
            }
            // A null detail means the file is absent. It is reported as a DFSException, which the
            // next catch passes through unchanged.
            if( result != null ) {
                return getFileInfo(getReadNameNodeString(), result);
            } else {
                throw new DFSException("File Not Available in DFS "+path+" "+blockId);
            }
        }catch (DFSException de){
            throw de;
        }catch (Exception e) {
            e.printStackTrace();
            throw new DFSException(e.getMessage(), e);
        }
    }

    public FileInfo getDetail(FileResourceInfo fileResourceInfo, String blockId) throws DFSException
    {
        String path = fileResourceInfo.filePath;
        if( fileResourceInfo.resourceId != null && !fileResourceInfo.resourceId.isEmpty() && UlidFactory.isValidResourceId(fileResourceInfo.resourceId) ) {
            path = constructFilePath(fileResourceInfo.filePath, fileResourceInfo.resourceId);
        }
        return this.getDetail(path, blockId);
    }

    public FileInfo getDetail(FileResourceInfo finfo, String blockId, boolean compressed) throws DFSException {
        String path = finfo.filePath;
        if( finfo.resourceId != null && !finfo.resourceId.isEmpty() && UlidFactory.isValidResourceId(finfo.resourceId) ) {
            path = constructFilePath(finfo.filePath, finfo.resourceId);
        }
        return this.getDetail(path, blockId, compressed);
    }

    public FileInfo getDetail( String path, String blockId, boolean compressed ) throws DFSException {
        verifyUserContext();
        logInfoMessage(DFSLogger.getMessage(new Object[]{"getDetail", path, blockId, Boolean.valueOf(compressed)}));
        if(path == null || blockId == null || blockId.equals("")) {
            throw new DFSException("invalid path or blockId  Path :: "+path+" BlockId :: "+blockId);
        }
        try {
            if(!compressed) {
                FileInfo info = getDetail(path, blockId);
                return info;
            } else {
                // Compressed details are always read through the read connection for the block's
                // name node, never the remote grid, and master is not requested.
                setDFSConnectionToSlave(blockId, false);
                int fileindex = path.lastIndexOf("/");
                String filename = path.substring(fileindex + 1);
                String finalpath = getFinalPath(path, getBlkId(blockId)).toString();
                DFSClientPool.acquirePermission(getReadNameNodeString(), DFSRLOperationConstants.OTHER, this.basePath);
                LogsClient.pushDFSApiUsageDetails("getCompressedDetail", finalpath, this.getReadNameNodeString(), blockId);
                FileInfo info = this.readDfs.getCompressedDetail( finalpath );
                String blk = info.getBlockId();
                // Block ids come back as "blk_<n>" and are rewritten to "<nameNode>:<n>", the form
                // the other methods accept. For example, "blk_42" read from "NN1" becomes
                // "NN1:42".
                if( blk.startsWith("blk_")) {
                    String blkname = blk.substring(4);
                    info.setBlockId( getReadNameNodeString() + ":" + blkname);
                }
                String filePath = info.getPath();
                // Drops the "/blk_<n>/..." tail and appends the caller's file name:
                // "/u1/mail/docs/blk_42/a.zip" with path "docs/a.zip" gives "/u1/mail/docs/a.zip".
                // A path without "/blk_" makes substring throw, and that lands in the generic
                // catch below.
                int index = filePath.indexOf("/blk_");
                String fpath = filePath.substring(0, index) + "/" + filename;
                info.setAbsolutePath(fpath);
                return info;
            }
        }catch (IOException io) {
            throw new DFSException("File Not Available in DFS "+path+" "+blockId);
        }catch (DFSException de){
            throw de;
        }catch (Exception e) {
            throw new DFSException("Error while doing getDetail for :: "+path+" "+blockId, e);
        }
    }
}
