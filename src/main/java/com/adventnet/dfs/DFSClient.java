package com.adventnet.dfs;

import com.adventnet.dfs.limiter.DFSRLOperationConstants;
import com.adventnet.dfs.ratelimiter.RateLimiterUtil;
import com.adventnet.dfs.request.DeleteRequest;
import com.adventnet.dfs.util.DFSLogger;
import com.adventnet.dfs.util.FileBackUpUtil;
import com.adventnet.dfs.util.InputValidationUtil;
import com.adventnet.dfs.util.ulid.UlidFactory;
import com.github.f4b6a3.ulid.Ulid;
import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.fs.FSDataOutputStream;
import com.zoho.zdfs.fs.Path;
import com.zoho.zdfs.ipc.RemoteException;
import com.zoho.zdfs.util.StringUtils;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.BlockReadListener;
import org.apache.hadoop.dfs.DFSClientListener;
import org.apache.hadoop.dfs.DFSClientWriteListener;
import org.apache.hadoop.dfs.DFSFileInfo;
import org.apache.hadoop.dfs.DatanodeInfo;
import org.apache.hadoop.dfs.DfsPath;
import org.apache.hadoop.dfs.DistributedFileSystem;
import org.apache.hadoop.dfs.FSConstants;
import org.apache.hadoop.dfs.FailedDeletionInfo;
import org.apache.hadoop.dfs.FileReadListener;
import org.apache.hadoop.dfs.LocatedBlock;
import org.apache.hadoop.dfs.LogsClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client over pooled DistributedFileSystem connections. Each call rewrites instance fields such as
 * isRemoteReadEnabled, closeClient and isListener, and later steps of the same call read them.
 *
 * Client facade over the distributed file system. Each call checks its input, picks a connection,
 * takes a rate-limit permit from DFSClientPool, records API usage in LogsClient, then delegates.
 * Only DFSException leaves the public methods; any other exception is wrapped with its message and
 * cause.
 *
 * Acts as a DFSClientListener for streams opened with closeClient, registering itself on the
 * connection that served the read.
 *
 * This client checks paths, applies rate or atomic-count limits and opens DFS output streams.
 * Server error messages are mapped to DFSException codes, and some capacity errors trigger a
 * reconnect and a retry.
 *
 * Holds one file system connection together with atomic-mode state and the last write response.
 * The write methods change all three.
 *
 * Wraps a write connection (dfs), its remote peer (remoteDfs), a read connection (readDfs) and its
 * remote peer (remoteReadDfs). Block ids handed to callers are prefixed with the name node string
 * and a colon. The atomic fields below describe at most one open atomic write per client.
 */
public class DFSClient implements DFSClientListener
 {

    /**
     * Shared logger; most request tracing goes through logInfoMessage instead, which prints only
     * when debug is set.
     */
    public static final Log LOG = LogFactory.getLog("com.adventnet.dfs.DFSClient");
    /**
     * Write-side connection, filled by DFSClientPool through setDFSConnection and kept while later
     * block ids point to the same grid; most write and write-side metadata calls go through it.
     */
    private DistributedFileSystem dfs 			= null;
    /**
     * Remote peer of the write connection; closeClient(false) closes it together with the write
     * side, and notify closes it on constant 202.
     */
    private DistributedFileSystem remoteDfs 			= null;
	/** Connection used for reads */
	/**
	 * readDfs
	 * it is a reference to DistributedFileSystem, used along with dfs to manipulate operations like read, write, delete, get details etc.
	 */
    private DistributedFileSystem readDfs       = null;
    /**
     * Read connection on the remote grid, used only when a call asks for a remote read and
     * isRemoteReadEnabled is true; setDFSConnectionToRemote replaces it when the grid or the
     * master or standby choice changes.
     */
    private DistributedFileSystem remoteReadDfs       = null;
    /**
     * User part of basePath; deleteLookup deletes "/" + userId, and the copy helpers pass it to
     * the pool to obtain a second write client.
     */
    private String userId   					= null;
    private String newUserId 					= null;
    /**
     * Service part of basePath, also handed to the pool when a second write client is needed.
     */
    private String service 					= null;
    /**
     * Root of every path this client touches, "/user/service/" or "/service/", or null when
     * setBasePath got two nulls. All path helpers append to it directly, so its trailing slash
     * matters.
     */
    private String basePath 					= null;
    /**
     * Grid id of the write connection. It prefixes every block id this client hands out, as
     * nameNodeString + ":" + number, and names the grid for most write permits.
     */
    private String nameNodeString 			= null;
    /**
     * Grid id of readDfs, compared with the grid of a requested block to decide whether the
     * current read connection can be kept.
     */
    private String readNameNodeString 		= null;
    /**
     * Grid id of remoteReadDfs, used for remote-read permits and the remote standby check.
     */
    private String remoteReadNameNodeString 		= null;
    /**
     * Replication for writes; -1 means unset, in which case the positional write and
     * writeFileForBlock use create overloads without a replication argument and getBlockForWrite
     * substitutes the default.
     */
    private short replication = -1;
    /**
     * Minimum replication this client asks for; adjustMinReplication sends it only when it differs
     * from the pool-wide value.
     */
    private int minReplication 				= 1;

    /**
     * Maximum number of safe-mode polls in handleSafeMode before it gives up.
     */
    private int NUM_RETRIES 					= 5;
    /**
     * Milliseconds slept after each poll that still reports safe mode; with five polls the wait
     * reaches about 30 seconds.
     */
    private static final long RETRY_PERIOD 	= 6000;

    /**
     * True between startAtomicWrite and endAtomicWrite or rollbackAtomicWrite; write failures
     * wrapped in UndeclaredThrowableException reset it as well.
     */
    private boolean atomic 						= false;
    /**
     * Set only by the counted startAtomicWrite; together with atomic it makes each write count
     * against atomicLimit instead of taking a WRITE permit.
     */
    private boolean atomicWithCount 				= false;
    /**
     * Files allowed in the current counted atomic write; 0 switches off the check in
     * checkAndUpdateFileCount.
     */
    private int atomicLimit 					= 0;
    /**
     * Upper bound for atomicLimit, 50 by default; SEARCH clients replace it with the pool's value
     * in setAtomicLimit.
     */
    private int atomicHardLimit 				= 50;
    /**
     * Files written so far in the current counted atomic write, raised by checkAndUpdateFileCount.
     */
    private int atomicFileCount 					= 0;

    /**
     * True while a stream opened with closeClient is outstanding and this client is registered on
     * the connection that opened it; notify clears it.
     */
    private boolean isListener 				= false;
    /**
     * Passed on by writeFileForBlock and copyFileToDR to createFileForBlock; set by the pool
     * through setRemoteWrite.
     */
    private boolean remoteWrite 					= false;
    /**
     * Turns on logInfoMessage output; off by default.
     */
    private boolean debug 						= false;
    /**
     * closeClient flag of the latest read; notify returns this client to the pool when it is true.
     */
    private boolean closeClient 				= false;
    /**
     * Most zip entry names getZipEntryInfo accepts in one call.
     */
    private int zipEntriesLimit 				= 20;
    /**
     * Recomputed on each read-connection choice from the grid's remote availability and the pool's
     * remote-read switch; later steps of the same call narrow their own remote flags with it, so
     * it must be read only after the connection step.
     */
    private boolean isRemoteReadEnabled		= false;

    private static final double COMPRESSION_FACTOR 	= 1.0;

    // Default block size in bytes
    private static final long DEFAULT_BLOCK_SIZE         = 64 * 1048576L;

    public static final int NAMENODE_NOT_AVAILABLE = 302;
    public static final int LOOKUP_LOCKED = 303;

    /**
     * Buffer size in bytes for create calls, BufferedInputStream wrappers and the copy loops.
     */
    private static final int BUFFER 					= 4096;
    /**
     * 64 MiB, i.e. 67108864 bytes: validateBigFileWrite needs a file strictly larger, and
     * validateArchWritePath rejects big files strictly smaller.
     */
    private static final long LARGEFILE_THRESHOLD 			= DFSClient.DEFAULT_BLOCK_SIZE;

    /**
     * Public text matching the prefix the write methods test for before mapping an error to
     * FILE_ALREADY_AVAILABLE.
     */
    public static final String FILE_ALREADY_AVAILABLE_STRING = "File Already available";

    /**
     * Pool client type; getDataGridsHash filters grids only for MAIN, and setAtomicLimit checks
     * for SEARCH.
     */
    private int clientType                                  = ClientType.MAIN.getValue();

    /**
     * Creation time in epoch milliseconds, exposed by getCreatedTime.
     */
    private long createdTime                                = 0l;
    /**
     * When true, each write asks DFSClientPool.checkNNCapacity about the write grid and passes the
     * answer as availability; a block-count threshold error clears it before the retry.
     */
    private boolean forWritable                             = false;

    /**
     * Whole-string pattern for block ids: "NN", up to 20 letters, digits or underscores, a colon,
     * an optional minus sign and 1 to 25 digits. "NN1:42" and "NN_a:-7" match; "1:42" and
     * "NN1:42x" do not.
     */
    private String blockIdRegex = "^NN[\\p{Alnum}_]{0,20}:-?\\d{1,25}";

    /**
     * Whole-string pattern for grid ids, the part of a block id before the colon; "NN1" matches,
     * "NN1:42" does not.
     */
    private String gridIdRegex = "^NN[\\p{Alnum}_]{0,20}";

    /**
     * Response of the last writeAsResource, also handed to the write connection; cleanup reads it
     * to decide whether to delete the replaced resource.
     */
    private WriteResponse currentWriteResponse = null;

    /**
     * Tracks files and replaced resources of the current counted atomic write; null outside one,
     * which makes checkAndAddInAtomicSet and checkAndAddOldResource skip it.
     */
    AtomicOperationHolder atomicHolder;
    /**
     * Holds the old resource of a non-atomic update so it can be deleted once the new write
     * completes; abandonFileWrite drops it.
     */
    ResourceHandler resourceHandler;

    /**
     * Hands the replaced resource's full path and block id to the atomic holder and to the
     * resource handler, each only when it is present.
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

    /**
     * Registers a full path with the atomic holder; outside a counted atomic write nothing
     * happens.
     */
    private void checkAndAddInAtomicSet(String fileName)
    {
        if(atomicHolder != null){
            atomicHolder.addInAtomicFilesMap(fileName);
        }
    }

    /**
     * Used only by setAtomicLimit for SEARCH clients.
     */
    private void setAtomicHardLimit(int atomicHardLimit)
    {
        this.atomicHardLimit = atomicHardLimit;
    }

    /**
     * Only the creation time is set here; connections, base path and grid ids are filled later by
     * the pool through the protected setters.
     */
    public DFSClient(){
        this.createdTime = System.currentTimeMillis();
    }

    /**
     * Called by the pool after it picks a write connection; setDFSConnection checks the field
     * right after the pool call to see whether one was found.
     */
    protected void setDFSConnection(DistributedFileSystem dfs) {
        this.dfs = dfs;
    }

    /**
     * Called by the pool from setDFSConnectionToSlave; a null left here makes that method throw.
     */
    protected void setReadDFSConnection(DistributedFileSystem dfs) {
        this.readDfs = dfs;
    }

    /**
     * Called by the pool from setDFSConnectionToRemote.
     */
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

    /**
     * Set by the pool; turns on the capacity check before each write.
     */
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

    /**
     * Returns "" instead of null when no write connection is held.
     */
    public String getClientName() {
        if( dfs != null ){
            return this.dfs.getClientName();
        }
        return "";
    }

    /**
     * The pool decides the block size; 64 MiB is passed as its fallback.
     */
    public long getDefaultBlockSize() {
        return DFSClientPool.getDefaultBlockSize(DEFAULT_BLOCK_SIZE);
    }

    /**
     * Builds basePath from the two parts. (null, null) gives null; (null, "mail") and ("", "mail")
     * give "/mail/"; ("u1", "mail") gives "/u1/mail/".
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
     * Returns the grid part of a block id: "NN1:42" gives "NN1". The id must contain a colon,
     * since indexOf returns -1 otherwise and substring(0, -1) throws
     * StringIndexOutOfBoundsException.
     */
    protected String getNameNodeString(String blockId) {
        return blockId.substring(0, blockId.indexOf(":"));
    }

    /**
     * Returns the text after the first colon: "NN1:42" gives "42". Without a colon indexOf gives
     * -1, so the whole id comes back; null comes back as null.
     */
    private String getBlkId(String blockId) {
        if(blockId != null){
            return blockId.substring(blockId.indexOf(":") + 1);
        }
        return blockId;
    }

    /**
     * Turns "NN1:42" into the folder name "blk_42"; ids without a colon, and null, are returned
     * unchanged.
     */
    private String getIdForBlock(String blockId) {
        if(blockId != null && blockId.indexOf(':') != -1){
            return "blk_" + blockId.substring(blockId.indexOf(":") + 1);
        }
        return blockId;
    }

    /**
     * Maps a caller path to its stored path: the last segment is the file name, the rest the sub
     * directory, and the block folder goes between them. With basePath "/u1/mail/" and block "42",
     * "a/b.txt" gives "/u1/mail/a/blk_42/b.txt" and "b.txt" gives "/u1/mail/blk_42/b.txt".
     * Backslashes are turned into slashes first, so "a\b.txt" behaves like "a/b.txt".
     */
    private Path getFinalPath(String path, String blockId) {
        String subPath = "";
        String fileName = path;
        if( path.indexOf("\\") != -1 ) {
            path = path.replace("\\", "/");
        }
        // lastIndexOf keeps everything before the last slash as the sub directory, so "a/b/c.txt"
        // gives sub directory "a/b" and file name "c.txt".
        int index = path.lastIndexOf("/");
        if( index != -1 ) {
            subPath = path.substring(0, index);
            fileName = path.substring( index + 1 );
        }
        String finalPath = null;
        // A path with no slash, or one whose only slash is at the start such as "/b.txt", has an
        // empty sub directory and puts the block folder right under basePath.
        if( !InputValidationUtil.isNullOrEmpty(subPath) ) {
            finalPath = this.basePath + subPath + "/blk_" + blockId + "/" + fileName;
        } else {
            finalPath = this.basePath + "blk_" + blockId + "/" + fileName;
        }
        LOG.debug("DFSClient :: Final Path: " + finalPath);
        return new Path(finalPath);
    }

    /**
     * Asks the read connection where a block lives and requires the answer to equal the expected
     * path; restoreDeletedFiles uses it to refuse a block named with the wrong sub directory. It
     * returns true or throws.
     */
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

    /**
     * Entry point for read-connection choice. It first works out whether the block's grid has a
     * remote peer and remote reads are on, storing the answer in isRemoteReadEnabled, then takes
     * the remote or local route; a remote request on a grid without remote reads quietly uses the
     * local grid. blockId must contain a colon, because the grid is read from it first.
     */
    protected void setDFSConnectionToSlave( String blockId, boolean connectToMaster, boolean connectToRemote)
            throws DFSException {
        this.isRemoteReadEnabled = DFSClientPool.isRemoteAvailable(this.getNameNodeString(blockId)) && DFSClientPool.isRemoteReadEnabled();
        if(connectToRemote && this.isRemoteReadEnabled) {
            setDFSConnectionToRemote(blockId, connectToMaster);
        } else {
            setDFSConnectionToSlave(blockId, connectToMaster);
        }
    }

    /**
     * Keeps readDfs when it already points at the block's grid and is the wanted kind: a standby
     * when connectToMaster is false, a master when it is true. Otherwise it closes readDfs and
     * lets the pool assign a new one. Example: readDfs on an NN1 standby, block "NN1:42",
     * connectToMaster false and standby reads enabled for NN1 leave everything as is; the same
     * call with connectToMaster true reconnects to the master.
     */
    private void setDFSConnectionToSlave( String blockId, boolean connectToMaster )
            throws DFSException {
        String nameNodeString = null;
        if ( this.readDfs != null ) {
            if (blockId != null && !blockId.equals("") && blockId.indexOf(":") != -1) {
                nameNodeString = getNameNodeString(blockId);
            }
            // Asks the pool whether readDfs currently points at a standby of the grid it was
            // opened for.
            boolean isCurrentConnectionIsToReqStandby = DFSClientPool.isConnectionToSlave(getReadNameNodeString(), this.readDfs);
            // When the grid has standby reads disabled, an existing read connection is steered to
            // the master whatever the caller asked.
            if (!DFSClientPool.isStandByReadEnabled(nameNodeString)) {
                connectToMaster = true;
            }
            if (this.readNameNodeString != null && getReadNameNodeString().equals(nameNodeString)
                    && ((isCurrentConnectionIsToReqStandby && !connectToMaster) || (!isCurrentConnectionIsToReqStandby && connectToMaster))) {
                return;
            }
            // A different grid or kind closes the old read connection before the pool assigns the
            // new one.
            closeReadClient();
            DFSClientPool.setDFSConnectionToSlave(this, nameNodeString, connectToMaster);
        }
        // Reached with readDfs null, either at first use or when the pool call above left it null;
        // this branch also requires the "NN" prefix before taking the grid from the id, otherwise
        // the pool gets a null grid.
        if (this.readDfs == null) {
            if (!blockId.equals("") && blockId.startsWith("NN") && blockId.indexOf(":") != -1) {
                nameNodeString = getNameNodeString(blockId);
            }
            DFSClientPool.setDFSConnectionToSlave(this, nameNodeString, connectToMaster);
        }
        // Neither attempt produced a read connection.
        if (this.readDfs == null) {
            throw new DFSException("DFS Connection not available, can't perform operation");
        }
    }

    private boolean checkIfReadDFSValid(String namenodeString) {
        return DFSClientPool.validateURI(namenodeString, this.readDfs.getUri());
    }

    /**
     * Remote counterpart of the private setDFSConnectionToSlave, with the same keep-or-replace
     * rule on remoteReadDfs and the remote standby switch. A block id without a colon leaves the
     * grid null and lets the pool choose.
     */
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
            // closeRemoteReadClient also closes readDfs, so the local read connection is rebuilt
            // on the next local read.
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

    /**
     * Keeps the write connection when the block belongs to its grid or when the id starts with
     * "CREATENEW" or "blk". Any other id, including "", closes it and asks the pool again, which
     * is how the capacity retries in the write methods force a different connection. With dfs
     * null, a "CREATENEW" id is passed whole as the grid string, an "NN...:" id passes its grid,
     * and anything else passes null so the pool picks a grid.
     */
    private void setDFSConnection(String blockId, boolean leaseCheck)
            throws DFSException {
        String nameNodeString  = null;
        if( this.dfs != null ){
            if( blockId != null && !blockId.equals("") && blockId.indexOf(":") != -1 ) {
                nameNodeString = getNameNodeString(blockId);
            }
            // Trace with dfs on NN1: "NN1:42" returns here; "NN2:7" closes and reconnects to NN2;
            // "" yields a null grid, fails the comparison and reconnects.
            if( this.nameNodeString.equals(nameNodeString) || blockId.startsWith("CREATENEW") || blockId.startsWith("blk") ) {
                return;
            }
            // Closes dfs and remoteDfs; dfs becomes null so the block below asks the pool.
            closeClient();
        }
        if( this.dfs == null ) {
            if( blockId.startsWith("CREATENEW") ) {
                nameNodeString = blockId;
            } else if( blockId.startsWith("NN") && blockId.contains(":") ) {
                nameNodeString = getNameNodeString(blockId);
            }
            // leaseCheck is forwarded to the pool; the write methods pass true, while lookups and
            // deletes by block id pass false.
            DFSClientPool.setDFSConnection(this, nameNodeString,leaseCheck);
        }
        // The pool signals failure by leaving dfs null.
        if(dfs == null) {
            throw new DFSException("DFS Connection not available, can't perform operation");
        }
        LOG.debug("DFS CONNECTION SET TO :"+dfs.getUri()+" and is master connection");
    }

    /**
     * Remote fallback for a rate-limited read. It applies only when the pool allows it, the grid
     * has remote reads (isRemoteReadEnabled from the connection step earlier in the same call) and
     * the error code is a threshold code. It then connects to the remote grid and takes the read
     * permit there, which may itself throw; a true result tells the read method to use the remote
     * stream.
     */
    protected boolean connectToRemoteDuringRateLimitReached(String blockId, boolean readFromMaster, int errorCode) throws DFSException{
        if(DFSClientPool.isRateLimiterRemoteFallBack() && isRemoteReadEnabled && checkRateLimiterException(errorCode)) {
            LOG.debug("The current threshold has been reached for the main grid. Redirecting to the remote grid for the blockId :-"+ blockId);
            setDFSConnectionToRemote(blockId, readFromMaster);
            // The permit is now taken against the remote grid, not the refused local one.
            DFSClientPool.acquirePermission(getRemoteReadNameNodeString(), DFSRLOperationConstants.READ, basePath, isRemoteReadEnabled );
            return true;
        }
        return false;
    }

    /**
     * Both the grid-wide and the per-basePath threshold codes count as rate-limit refusals.
     */
    protected boolean checkRateLimiterException(int errorCode) {
        return errorCode == DFSConstants.THRESHOLD_LIMIT_REACHED || errorCode == DFSConstants.BASE_PATH_THRESHOLD_LIMIT_REACHED;
    }

    /**
     * Local standby check with a permit.
     */
    public boolean exists( String path, String blockId ) throws DFSException {
        return this.exists(path, blockId, false, false);
    }

    /**
     * Public form; it always takes a rate-limit permit.
     */
    public boolean exists( String path, String blockId, boolean connectToMaster, boolean connectToRemote ) throws DFSException {
        return exists(path, blockId, connectToMaster, connectToRemote, false);
    }

    /**
     * Checks whether a file exists inside a block. internal true skips the rate-limit permit,
     * which validateOldResource relies on for its check before an update. The remote flag is
     * narrowed only after the connection step, since that step is what sets isRemoteReadEnabled.
     */
    private boolean exists( String path, String blockId, boolean connectToMaster, boolean connectToRemote, boolean internal ) throws DFSException {
        verifyUserContext();
        logInfoMessage(DFSLogger.getMessage(new Object[]{"exists", path, blockId}));
        // blockId may not be null or empty; its format is not checked here, but the connection
        // step needs a colon in it.
        if ( path == null || blockId == null || blockId.equals("")){
            throw new DFSException("invalid path or blockId  Path :: " + path + " BlockId :: " + blockId);
        }

        try {
            setDFSConnectionToSlave(blockId, connectToMaster, connectToRemote);
            connectToRemote = connectToRemote && this.isRemoteReadEnabled;
            if(!internal) {
                // The permit is taken on the grid that will serve the call, remote or local.
                DFSClientPool.acquirePermission(getNonWriteNameNodeString(connectToRemote), DFSRLOperationConstants.OTHER, this.basePath, connectToRemote);
            }
            // Usage is recorded under the local read grid id whichever grid serves the call.
            LogsClient.pushDFSApiUsageDetails("exists", path + "/" + blockId, this.getReadNameNodeString(), blockId);
            if(connectToRemote) {
                return this.remoteReadDfs.doesFileExist1(getFinalPath(path, getBlkId(blockId)));
            }
            return this.readDfs.doesFileExist1( getFinalPath(path, getBlkId(blockId)) );
        }catch (Exception e) {
            throw new DFSException(e.getMessage(), e);
        }
    }

    /**
     * A valid resource id changes the looked-up name to filePath + "#_" + resourceId; an empty or
     * invalid id keeps the plain path.
     */
    public boolean exists(FileResourceInfo fileResourceInfo, String blockId) throws DFSException
    {
        String path = fileResourceInfo.filePath;
        if( fileResourceInfo.resourceId != null && !fileResourceInfo.resourceId.isEmpty() && UlidFactory.isValidResourceId(fileResourceInfo.resourceId) ) {
            path = constructFilePath(fileResourceInfo.filePath, fileResourceInfo.resourceId);
        }
        return this.exists(path, blockId);
    }

    /**
     * True as soon as one data grid holds basePath. Each grid's connection is closed before moving
     * on, and the finally block closes the last one again; close ignores failures.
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
                // getDFSConnection returns null instead of throwing when a grid cannot be reached,
                // so that grid is skipped.
                dfs = this.getDFSConnection( nameNodeString, false );
                if( dfs != null ) {
                    LogsClient.pushDFSApiUsageDetails("lookupExists", this.basePath, nameNodeString, "");
                    // basePath is checked as an absolute path on that grid.
                    if( dfs.exists(new Path(this.basePath)) ) {
                        this.close(dfs);
                        return true;
                    }
                    this.close(dfs);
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
     * Moves srcPath, taken under basePath, into the absolute destPath on every grid holding
     * basePath, creating destPath first when missing. The result is true when any grid renamed,
     * because each result is ORed into it: grids answering false then true give true. drRename is
     * forwarded to the rename call.
     */
    public boolean renameLookup( String srcPath, String destPath, boolean drRename ) throws DFSException {
        verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
        verifyUserContext();

        // destPath is absolute rather than under basePath, so it must start with "/" and cannot be
        // the root.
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
                    // Grids without basePath are left untouched.
                    if( dfs.exists(new Path(this.basePath)) ) {
                        if( !dfs.exists(new Path(destPath)) ) {
                            dfs.mkdirs(new Path(destPath));
                        }
                        // getCompletePath places srcPath under basePath, while destPath stays
                        // absolute.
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
     * path it deletes "/" + userId, the whole user folder rather than just basePath (basePath itself
     * when userId is empty). The result is
     * the outcome on the last such grid.
     */
    public boolean deleteLookup() throws DFSException {
        // Writes are refused in read-only pool mode before anything is listed.
        verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
        verifyUserContext();
        logInfoMessage(DFSLogger.getMessage(new Object[]{"deleteLookup", this.basePath}));
        boolean result = false;
        List<FileInfo> blocks = getBlockList(true);
        logInfoMessage("List of blocks :: " + blocks);
        // Deletion goes ahead only when the recursive listing over all data grids found nothing.
        if( blocks.isEmpty() ) {
            DistributedFileSystem dfs = null;
            try {
                Hashtable<String, Vector<DistributedFileSystem>> dfsHash = this.getDataGridsHash();
                Iterator<String> it = dfsHash.keySet().iterator();
                while (it.hasNext()) {
                    String nameNodeString = it.next();
                    // A grid that cannot be reached yields null and is skipped, though its usage
                    // record is still pushed.
                    dfs = this.getDFSConnection(nameNodeString, false);
                    LogsClient.pushDFSApiUsageDetails("deleteLookup", this.basePath, nameNodeString, "");
                    if (dfs != null) {
                        if (dfs.exists(new Path(this.basePath))) {
                            result = dfs.delete(InputValidationUtil.isNullOrEmpty(this.userId) ? new Path(this.basePath) : new Path("/" + this.userId));
                        }
                        this.close(dfs);
                    }
                }
            } catch (RemoteException re) {
                // After handleSafeMode the whole deletion runs again and its result is returned.
                handleSafeMode(re);
                return deleteLookup();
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

    /**
     * Local standby lookup with a permit.
     */
    public FileInfo getDetail( String path, String blockId ) throws DFSException {
        return this.getDetail( path, blockId, false, false );
    }

    /**
     * Looks up one file's metadata and converts the returned path with getFileInfo, which splits
     * out the block id and file name. A null answer is reported as "File Not Available"; other
     * failures are printed and rewrapped.
     */
    public FileInfo getDetail( String path, String blockId, boolean connectToMaster, boolean connectToRemote ) throws DFSException {
        verifyUserContext();
        logInfoMessage(DFSLogger.getMessage(new Object[]{"getDetail", path, blockId}));
        if(path == null || blockId == null || blockId.equals("")) {
            throw new DFSException("invalid path or blockId  Path :: "+path+" BlockId :: "+blockId);
        }
        try {
            // Picks the read connection before the remote flag is narrowed below.
            setDFSConnectionToSlave(blockId, connectToMaster, connectToRemote);
            Path p = getFinalPath(path, getBlkId(blockId));
            LogsClient.pushDFSApiUsageDetails("getDetail", p.toString(), this.getReadNameNodeString(), blockId);
            connectToRemote = connectToRemote && this.isRemoteReadEnabled;
            // The permit is taken on the grid that serves the call, remote or local.
            DFSClientPool.acquirePermission(getNonWriteNameNodeString(connectToRemote), DFSRLOperationConstants.OTHER, this.basePath, connectToRemote);
            Path result = null;
            if(connectToRemote) {
                result = this.remoteReadDfs.getPathDetail(p);
            } else {
                result = this.readDfs.getPathDetail(p);
            }
            if( result != null ) {
                return getFileInfo(getReadNameNodeString(), result);
            } else {
                // A null detail means nothing was found at the stored path, reported with the
                // caller's path and block id.
                throw new DFSException("File Not Available in DFS "+path+" "+blockId);
            }
        }catch (DFSException de){
            throw de;
        }catch (Exception e) {
            e.printStackTrace();
            throw new DFSException(e.getMessage(), e);
        }
    }

    /**
     * Resource form: a valid resource id turns the name into filePath + "#_" + resourceId before
     * the plain lookup.
     */
    public FileInfo getDetail(FileResourceInfo fileResourceInfo, String blockId) throws DFSException
    {
        String path = fileResourceInfo.filePath;
        if( fileResourceInfo.resourceId != null && !fileResourceInfo.resourceId.isEmpty() && UlidFactory.isValidResourceId(fileResourceInfo.resourceId) ) {
            path = constructFilePath(fileResourceInfo.filePath, fileResourceInfo.resourceId);
        }
        return this.getDetail(path, blockId);
    }

    /**
     * Resource form of the compressed lookup.
     */
    public FileInfo getDetail(FileResourceInfo finfo, String blockId, boolean compressed) throws DFSException {
        String path = finfo.filePath;
        if( finfo.resourceId != null && !finfo.resourceId.isEmpty() && UlidFactory.isValidResourceId(finfo.resourceId) ) {
            path = constructFilePath(finfo.filePath, finfo.resourceId);
        }
        return this.getDetail(path, blockId, compressed);
    }

    /**
     * With compressed false this is getDetail(path, blockId). With compressed true it asks the
     * read connection for compressed details, on the local grid and with no remote option. An
     * IOException is reported as "File Not Available".
     */
    public FileInfo getDetail( String path, String blockId, boolean compressed ) throws DFSException {
        verifyUserContext();
        logInfoMessage(DFSLogger.getMessage(new Object[]{"getDetail", path, blockId, Boolean.valueOf(compressed)}));
        if(path == null || blockId == null || blockId.equals("")) {
            throw new DFSException("invalid path or blockId  Path :: "+path+" BlockId :: "+blockId);
        }
        try {
            if(!compressed) {
                return getDetail(path, blockId);
            } else {
                // The two-argument overload used here has no remote option.
                setDFSConnectionToSlave(blockId, false);
                int fileindex = path.lastIndexOf("/");
                String filename = path.substring(fileindex + 1);
                String finalpath = getFinalPath(path, getBlkId(blockId)).toString();
                // The three-argument acquirePermission has no remote flag, so the permit is on the
                // local read grid.
                DFSClientPool.acquirePermission(getReadNameNodeString(), DFSRLOperationConstants.OTHER, this.basePath);
                LogsClient.pushDFSApiUsageDetails("getCompressedDetail", finalpath, this.getReadNameNodeString(), blockId);
                FileInfo info = this.readDfs.getCompressedDetail( finalpath );
                String blk = info.getBlockId();
                // The server answers with a "blk_" id, which is turned into the client form:
                // "blk_42" on read grid NN1 becomes "NN1:42".
                if( blk.startsWith("blk_")) {
                    String blkname = blk.substring(4);
                    info.setBlockId( getReadNameNodeString() + ":" + blkname);
                }
                String filePath = info.getPath();
                // The caller-facing path drops the block folder: "/u/s/a/blk_42/x.gz" with file
                // name "x.gz" becomes "/u/s/a/x.gz".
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

	// method for getting zip entry information
	public Map<String, ZipEntryInfo> getZipEntryInfo(FileResourceInfo info, String blockId, Set<String> zipFileEntries, boolean connectToMaster, boolean connectToRemote) throws DFSException {
		// Resource form of getZipEntryInfo; a valid resource id extends the stored name.
		String path = info.filePath;
		if(info.resourceId != null && !info.resourceId.isEmpty() && UlidFactory.isValidResourceId(info.resourceId)) {
			path = constructFilePath(info.filePath, info.resourceId);
		}
		return getZipEntryInfo(path, blockId, zipFileEntries, connectToMaster, connectToRemote);
	}
	/**
	 * Local standby read by default.
	 */
	public Map<String, ZipEntryInfo> getZipEntryInfo(String path, String blockid, Set<String> zipFileEntries) throws DFSException {
		return getZipEntryInfo(path, blockid, zipFileEntries, false, false);
	}

	// method for getting zip entry information
	public Map<String, ZipEntryInfo> getZipEntryInfo(String path, String blockid, Set<String> zipFileEntries, boolean connectToMaster, boolean connectToRemote) throws DFSException {
		// Fetches details for named entries inside a stored zip file. The set must be non-empty
		// and hold at most zipEntriesLimit names, so 21 names fail before any connection is made.
		verifyUserContext();

		logInfoMessage(DFSLogger.getMessage("getZipEntryInfo",path,blockid));

		if(path == null || blockid == null || blockid.equals("") || zipFileEntries == null || zipFileEntries.isEmpty() ) {
			throw new DFSException("invalid path or blockId or zipFileEntries Path :: " + path + " BlockId :: " + blockid+" zipFileEntries :: "+zipFileEntries);
		}

		if(zipFileEntries.size() > this.zipEntriesLimit) {
			String errMsg = DFSLogger.getMessage("ZipEntries Limit Reached, number of zipEntries :" + zipFileEntries.size() + " is greater than threshold limit:", this.zipEntriesLimit);
			throw new DFSException(errMsg);
		}

		try {
			setDFSConnectionToSlave(blockid, connectToMaster, connectToRemote);
			// Narrowed after the connection step has recomputed isRemoteReadEnabled.
			connectToRemote = connectToRemote && isRemoteReadEnabled;
			DFSClientPool.acquirePermission(getNonWriteNameNodeString(connectToRemote), DFSRLOperationConstants.OTHER, this.basePath, connectToRemote);
			Path finalpath = getFinalPath(path, getBlkId(blockid));
			LogsClient.pushDFSApiUsageDetails("getZipEntryInfo", finalpath.toString(), getReadNameNodeString(), blockid); 
			// The array is sized to the set, so toArray fills it instead of allocating another.
			String[] zipEntryNames = new String[zipFileEntries.size()];
			if(connectToRemote){
				// Both the stored full path and the caller's path are passed to the connection.
				return remoteReadDfs.getZipEntryInfo(finalpath.toString(), path, (zipFileEntries.toArray(zipEntryNames)));
			}
			return readDfs.getZipEntryInfo(finalpath.toString(), path, (zipFileEntries.toArray(zipEntryNames)));
		} catch(IOException io) {
			throw new DFSException("File Not Available in DFS " + path + ", "+blockid, io);
		} catch(DFSException de)
		{
			throw de;
		}
		catch(Exception e) {
			throw  new DFSException("Error while doing getZipEntryInfo for :: " + path + " " + blockid, e);
		}
	}


	/**
	 * Local connection to the grid, with no master or remote preference.
	 */
	private DistributedFileSystem getDFSConnection(String nameNodeString, boolean connect) {
		return getDFSConnection(nameNodeString, connect, false, false);
	}
	/**
	 * Fetches a pooled connection for one grid, or null if that fails; the failure is logged only
	 * at debug level, so callers check for null. As a side effect it recomputes
	 * isRemoteReadEnabled for that grid. Remote requests go to the remote master or a remote
	 * standby depending on connectToMaster; otherwise the local pool connection is used and
	 * connect is passed on.
	 */
	private DistributedFileSystem getDFSConnection(String nameNodeString, boolean connect, boolean connectToMaster, boolean connectToRemote) {
		DistributedFileSystem dfs = null;
		try {
			// Stored in the field so the caller can narrow its remote flag right after.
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
			LOG.debug("Error while getting con to :: " + nameNodeString + " " + e.getMessage());
		}
		return dfs;
	}

	/**
	 * Counts on one grid with a master connection and no remote read.
	 */
	public long getBlocksCount(String gridId) throws DFSException {
		return getBlocksCount(gridId, true, false);
	}
	/**
	 * Always counts non-recursively; connect selects a master connection and
	 * connectToOnlyReadServer the remote grid.
	 */
	public long getBlocksCount(String gridId, boolean connect, boolean connectToOnlyReadServer) throws DFSException {
		return getBlocksCount(gridId, false, connect, connectToOnlyReadServer);
	}
	/**
	 * Whole-string grid id check; null fails.
	 */
	private boolean checkGridId(String blkId){
		if(blkId == null){
			return false;
		}
		return Pattern.matches(gridIdRegex, blkId);
	}
	//to get blocks count
	private long getBlocksCount(String gridId, boolean recursive, boolean connect, boolean connectToOnlyReadServer) throws DFSException {
		// Counts blocks directly under basePath on one grid. The grid is the text before the first
		// colon, so "NN1" and "NN1:42" both mean NN1. Non-recursive counts are cached under grid +
		// "#" + basePath, e.g. "NN1#/u1/mail/", and a cached value is returned without touching
		// the grid.
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage("getBlocksCount",recursive,basePath));
		DistributedFileSystem dfs = null;
		try {
			long blocksCount = 0;
			// split(":")[0] keeps only the grid part, so a full block id is accepted as a grid id.
			String nameNodeString =gridId.split(":")[0];
			if(!checkGridId(nameNodeString)) {
				throw new DFSException("Invalid gridId: " +gridId+" for path: " + basePath);
			}
			String cacheKey = nameNodeString + "#" + this.basePath;
			BlockCountInfo blockCountInfo;
			// A cache hit skips the connection, the permit and the usage record.
			if((blockCountInfo = BlockCountCacheUtil.getBlocksCountFromCache(cacheKey)) != null){
				return blockCountInfo.getBlocksCount();
			}
			dfs = getDFSConnection(nameNodeString, true,connect,connectToOnlyReadServer);
			// Narrowed after getDFSConnection has recomputed isRemoteReadEnabled for this grid.
			connectToOnlyReadServer = connectToOnlyReadServer && this.isRemoteReadEnabled;
			DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.OTHER, this.basePath, connectToOnlyReadServer);
			if(dfs != null) {
				LogsClient.pushDFSApiUsageDetails("getBlocksCount", this.basePath, nameNodeString, ""); 
				// Both public overloads pass recursive false, so from them the listing covers only
				// the first level.
				Path paths[] = dfs.listBlocks(new Path(this.basePath), recursive);
				logInfoMessage("paths size: " + paths.length + ", nn: " + nameNodeString);
				if(!recursive){
					// getFileInfoList with excludeDir true already drops entries without a block
					// id, so the list size is the count.
					blocksCount = getFileInfoList(nameNodeString, paths, true).size();
				}else{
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
			// Only non-recursive counts are stored in the cache.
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
			close(dfs);
		}
	}
	//to list all paths
	public List<FileInfo> list(String path) throws DFSException {
		// Lists on every data grid, local and without master preference.
		return list(path, false, false);
	}

	// to list the files based on the given path
	public List<FileInfo> list(String path, boolean connect, boolean connectToOnlyReadServer) throws DFSException {
		// Lists every path under basePath + path on each data grid and merges the results,
		// directories included. The remote flag is narrowed in place inside the loop, so the value
		// left by one grid carries into the next.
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
			while(it.hasNext()) {
				String nameNodeString = it.next();
				dfs = getDFSConnection(nameNodeString, true,connect,connectToOnlyReadServer);
				connectToOnlyReadServer = connectToOnlyReadServer && this.isRemoteReadEnabled;
				// A LIST permit is taken for each grid before its connection is checked for null.
				DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.LIST, this.basePath, connectToOnlyReadServer);
				if(dfs != null) {
					Path p = getCompletePath(path);
					LogsClient.pushDFSApiUsageDetails("list", p.toString(), nameNodeString, ""); 
					// listAllPaths returns entries of all kinds; the false below keeps directories
					// in the result.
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
		// No regex filter: "" is passed on.
		return listFilesOfBlock(path, blockId, "");
	}

	// list all files for the given block
	public String[] listFilesOfBlock(String path, String blockId, String regex) throws DFSException {
		// Master read on the local grid by default.
		return listFilesOfBlock(path, blockId, regex, true, false);
	}
	// list all files for the given block
	public String[] listFilesOfBlock(String path, String blockId, String regex, boolean connect, boolean connectToOnlyReadServer) throws DFSException {
		// Lists file names inside one block folder, filtered by regex. The path given is the
		// folder holding the block, so one extra segment is appended and getFinalPath keeps the
		// whole given path as the sub directory: path "a" with block "NN1:42" gives
		// "/u/s/a/blk_42/dummy".
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage("listFilesOfBlock",path,blockId,regex,this.basePath));
		// check only rejects null or empty; the block id format is not validated here, but the
		// connection step needs a colon in it.
		if(path == null || (!check(blockId)) || regex == null ) {
			throw new DFSException("invalid input  Path :: " + path);
		}
		// An empty path becomes just the extra segment, placing the block folder right under
		// basePath.
		if(path.equals("")){
			path = "dummy";
		} else {
			path=path + "/dummy";
		}
		try {
			// connect selects a master read and connectToOnlyReadServer a remote one.
			setDFSConnectionToSlave(blockId, connect, connectToOnlyReadServer);
			connectToOnlyReadServer = connectToOnlyReadServer && this.isRemoteReadEnabled;
			String nameNodeString = getNonWriteNameNodeString(connectToOnlyReadServer);
			// Listing a block takes a LIST permit, unlike the whole-block read below, which takes
			// READ.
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

	/**
	 * Reads every matching file of a block into the listener, gzip on by default.
	 */
	public void readFullBlock(String path, String blockId, String regex, BlockReadListener listener)throws DFSException {
		readFullBlock(path, blockId, regex, listener, true); // By default using gzip
	}
	/**
	 * Local standby read with the given gzip flag.
	 */
	public void readFullBlock(String path, String blockId, String regex, BlockReadListener listener,boolean useGZIP)throws DFSException {
		readFullBlock(path, blockId, regex, listener, useGZIP, false, false);
	}

	/**
	 * Streams the files of one block that match regex into the listener, using the same folder
	 * rule as listFilesOfBlock; nothing is returned, and useGZIP is passed to the connection.
	 */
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
			// A READ permit on the grid that serves the call.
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
	/**
	 * Grid id matching the connection chosen for a non-write call: the remote read grid or the
	 * local read grid.
	 */
	private String getNonWriteNameNodeString(boolean isRemoteRead){
		return isRemoteRead ? getRemoteReadNameNodeString():getReadNameNodeString() ;
	}

	//To read a zip entry
	public InputStream readZipEntry(String path, String blockId, boolean closeClient, String zipEntry) throws DFSException{
		// Local standby read of one zip entry.
		return readZipEntry(path, blockId, closeClient, zipEntry, false, false);
	}
	//To read a zip entry
	public InputStream readZipEntry(String path, String blockId, boolean closeClient, String zipEntry, boolean connect, boolean connectToOnlyReadServer) throws DFSException {
		// Opens a stream to one entry of a stored zip file. closeClient is stored on the instance
		// first so notify can act on it when the connection reports back. The block id must match
		// blockIdRegex, which is stricter than check.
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
			// The stream belongs to whichever connection served the read; registering on that same
			// connection lets its later notification reach this client.
			dfs = (connectToOnlyReadServer) ? this.remoteReadDfs :this.readDfs;
			// The entry name goes to the connection's open together with closeClient.
			retIs = dfs.open(finalPath,closeClient,zipEntry); // To add Zip entry
			if(closeClient && retIs != null)
			{
				dfs.register(this);
				this.isListener=true;
			}
			return retIs;
		} catch(IOException io) {
			// A locked lookup leaves from here with LOOKUP_LOCKED; being thrown inside a catch
			// clause, it is not caught by the sibling clauses below.
			setLookupLockedErrorCode(io);
			String error = DFSLogger.getMessage("Error while doing read for ", path, " block id ", blockId, " closeClient ", closeClient, " useGZIP", false ," :: " , io.getMessage(), io);
			try {
				String excMsg = io.getMessage();

				// The message is sliced from two characters after its last comma to its last
				// single quote: text ending ", /u/s/blk_42/a.txt'" gives "/u/s/blk_42/a.txt".
				// Without those marks substring throws, which lands in the catch below.
				if (excMsg.contains("No block is available in NameNode for this filename")) {
					int ind = excMsg.lastIndexOf(",");
					int ind1 = excMsg.lastIndexOf("\'");
					String validPath = excMsg.substring(ind + 2, ind1);
					String errorMsg = DFSLogger.getMessage("No block is available in NameNode for this filepath ", getFinalPath(path, getBlkId(blockId))+","+validPath);
					LOG.info(errorMsg);
					pushLog("READ", path, DFSConstants.BLOCK_NOT_AVAILABLE, error, StringUtils.stringifyException(io), "BLOCK_NOT_AVAILABLE");
					throw new DFSException(errorMsg, DFSConstants.BLOCK_NOT_AVAILABLE);
				} else {
					LOG.info(error);
					// Other read errors are reported through the connection's error report before
					// being mapped to READ_OPERATION_FAILED.
					String clientName=dfs.getClientName();
					dfs.sendErrorReport("READ", path, DFSConstants.READ_OPERATION_FAILED, error, clientName, StringUtils.stringifyException(io), "READ_OPERATION_FAILED");
					throw new DFSException(error, DFSConstants.READ_OPERATION_FAILED);
				}

			} catch (Exception ie) {
				// Any exception from the block above, the coded DFSExceptions included, is
				// rethrown here with READ_OPERATION_FAILED and the inner message appended.
				throw new DFSException(error + " :: " + ie.getMessage(), ie, DFSConstants.READ_OPERATION_FAILED);
			}
		} catch(DFSException de)
		{
			// Failures of the connection step or the permit are logged as READ_OPERATION_FAILED
			// and rethrown unchanged.
			pushLog("READ", path, DFSConstants.READ_OPERATION_FAILED, de.getMessage(), StringUtils.stringifyException(de), "READ_OPERATION_FAILED");
			throw de;
		}
		catch(Exception e) {
			pushLog("READ", path, DFSConstants.READ_OPERATION_FAILED, e.getMessage(), StringUtils.stringifyException(e), "READ_OPERATION_FAILED");
			throw  new DFSException(e.getMessage(), e);
		}
	}

	/**
	 * Reads a whole block into the listener with options from JSON. Missing keys keep their
	 * defaults, and a parse error is only logged, keeping the fields read before it. useGzip is
	 * true only when compressionKind is "gzip", so a request without that key reads uncompressed,
	 * unlike readFullBlock(path, blockId, regex, listener).
	 */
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
			useGzip = json.has("compressionKind") && json.getString("compressionKind").equals("gzip");
			readFromMaster = json.has("readFromMaster") && json.getBoolean("readFromMaster");
			readFromRemote = json.has("readFromRemote") && json.getBoolean("readFromRemote");
		} catch(JSONException e) {
			String errMsg = DFSLogger.getMessage("error in JSON parsing for ", json , StringUtils.stringifyException(e));
			LOG.info(errMsg);
		}
		logInfoMessage(DFSLogger.getMessage("readFullBlock",path,blockId,regex,this.basePath));
		// A null blockId or path, for instance after a parse error, is rejected here.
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
			// readFromMaster and readFromRemote select the connection exactly like connect and
			// connectToOnlyReadServer in the positional form.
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

	/**
	 * No ignoreFileNotFound by default.
	 */
	public void readMultipleFile(String path, String blockId, String[] files, BlockReadListener listener) throws DFSException{
		readMultipleFile(path, blockId, files, listener, false);
	}
	/**
	 * gzip on by default.
	 */
	public void readMultipleFile(String path, String blockId, String[] files, BlockReadListener listener, boolean ignoreFileNotFound) throws DFSException{
		readMultipleFile(path, blockId, files, listener, ignoreFileNotFound, true);
	}
	/**
	 * Local standby read by default.
	 */
	public void readMultipleFile(String path, String blockId, String[] files, BlockReadListener listener, boolean ignoreFileNotFound, boolean useGZIP) throws DFSException{
		readMultipleFile(path, blockId, files, listener, ignoreFileNotFound,useGZIP, false,false);
	}

	/**
	 * Converts resource entries to stored names, filePath + "#_" + resourceId for valid ids, and
	 * reads them from one block. An entry whose conversion throws is logged and left out, so the
	 * read goes ahead with the rest.
	 */
	public void readMultipleFile(String path, String blockId, List<FileResourceInfo> fileResourceInfoList, BlockReadListener listener, boolean ignoreFileNotFound, boolean useGZIP, boolean connect, boolean connectToOnlyReadServer) throws DFSException{
		List<String> fileList = new ArrayList<>();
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
		// toArray(new String[0]) allocates an array of exactly the collected size.
		String[] files = fileList.toArray(new String[0]);
		readMultipleFile(path, blockId, files, listener, ignoreFileNotFound,useGZIP, connect, connectToOnlyReadServer);
	}


    /**
	 * reads the specified files of a block and hands them to the listener
	 * @param path
	 * @param blkId
	 * @param files - fileList
	 * @throws DFSException
	 */

    public void readMultipleFile( String path,String blkId , String[] files, BlockReadListener  blockReadlistener , boolean ignoreFileNotFound ,boolean useGZIP, boolean readFromMaster, boolean readFromRemote ) throws DFSException {
        // Reads the named files of one block into the listener. files must be non-empty and the
        // block id non-empty; the names are passed as given and resolved by the connection inside
        // the block folder.
        verifyUserContext() ;            
    	logInfoMessage(DFSLogger.getMessage(new Object[]{"readMultipleFile",path,blkId,files.length,basePath}));
    	if(files.length==0)
    		throw new DFSException("invalid input  files.length :: " + files.length  );	
    	if(! check(blkId))
    		throw new DFSException("invalid input  blockId :: " + blkId  );	
			  
    	// A non-empty path gets one extra segment so getFinalPath keeps it whole as the sub
    	// directory; otherwise the block folder sits right under basePath.
    	if((path != null) && (!path.equals("")))
    		path += "/dummy";  
    	else
    		path = "dummy";
    	
    	try
    	{
    		setDFSConnectionToSlave(blkId, readFromMaster, readFromRemote);
    		
            // Narrowed after the connection step has recomputed isRemoteReadEnabled.
            readFromRemote = readFromRemote && isRemoteReadEnabled;
            String nameNodeString = getNonWriteNameNodeString(readFromRemote);
    		DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.READ, basePath, readFromRemote);

    		// The stored folder path, with the extra segment as its last part, identifies the
    		// block for the connection.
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
		// JSON form of readMultipleFile. An empty or missing "files" array throws from inside the
		// parse block; a JSONException is only logged, so files may stay null and is then rejected
		// below. Without compressionKind, useGZIP becomes false.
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
			
			// A missing array counts as length 0 and fails.
			int len = (jsonArray != null) ? jsonArray.length() : 0;
			if(len == 0){
				throw new DFSException("JSONArray \'files\' is empty");
			}
			files = new String[len];
			for (int i = 0; i < len; i++)
			{
				files[i] = jsonArray.getString(i);
			}
		    // Set last, so a parse error earlier in the block leaves the gzip default of true.
		    useGZIP = json.has("compressionKind") && (json.getString("compressionKind").equals("gzip"));
		}
		catch (JSONException e) {
			String errMsg = DFSLogger.getMessage(new Object[]{"error in JSON parsing for ",StringUtils.stringifyException(e)});
			LOG.info(errMsg);
		}
		
		logInfoMessage(DFSLogger.getMessage(new Object[]{"readMultipleFile",path,blkId,(files != null) ? files.length : null,basePath}));
    	// Covers a parse error that stopped before the array was copied.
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

	public void readMultipleChunksOfFile(JSONObject json, FileReadListener fileReadListener) throws DFSException
	{
		// Reads byte ranges of one file into the listener. The caller's json is modified: its
		// "filePath" is overwritten with the full stored path and the whole object is handed to
		// the connection, "byteRanges" included.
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
    	// Only the block id is checked before the connection step.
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

			// The stored path replaces the caller's value in the same object.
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
	
	public InputStream readFileWithConditioner(JSONObject json, StreamConditioner conditioner) throws DFSException
    {	
		// Opens a conditioned stream on one file; like readMultipleChunksOfFile it overwrites
		// "filePath" in the caller's json with the stored path before handing the object on.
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

            // The conditioner and the rewritten json go to the chosen connection, and its stream
            // is returned as is.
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
	
	public String createLocalZipFileInBlock(String path,String blockId, String[] inputFiles, String targetZipFile, boolean useGzip , boolean overwrite, boolean drWrite)   throws  DFSException
	{		
	    	// Asks the grid to build a zip from files of one block, through the write connection
	    	// of that block's grid. The return value is the current block id of that connection,
	    	// prefixed with its grid.
	    	verifyUserContext() ;
	    	logInfoMessage(DFSLogger.getMessage(new Object[]{"createLocalZipFileInBLock",path,blockId,inputFiles.length,basePath}));
	    	if(inputFiles.length==0)
	    		throw new DFSException("invalid input  files.length :: " + inputFiles.length  );	
        	if(! check(blockId))
        		throw new DFSException("invalid input  blockId :: " + blockId  );        	
        	// Same folder rule as the block reads: the given path becomes the sub directory
        	// holding the block.
        	if((path != null) && (!path.equals("")))
        		path += "/dummy";

        	else
        		path = "dummy";
    	 	
        	try {
                // Write connection of the block's grid, without a lease check.
                setDFSConnection(blockId, false);
                DFSClientPool.acquirePermission(getNameNodeString(), DFSRLOperationConstants.OTHER, basePath);
                String finalpath = getFinalPath(path, getBlkId(blockId)).toString();

                LogsClient.pushDFSApiUsageDetails("createLocalZipFileInBlock", finalpath, getNameNodeString(), blockId);

                // Input names, target zip name and the gzip, overwrite and DR flags go to the
                // connection with the block's stored folder.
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
        	
        	return getBlockId();
    }
	
	/**
	 * Turns listed paths into FileInfo objects with getFileInfo. With excludeDir true only entries
	 * that yielded a block id are kept, which drops plain directories and keeps block folders and
	 * block files. A null array gives an empty list.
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
	    	// Lists paths matching regex under basePath + path on every data grid, with no remote
	    	// or master option.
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
                            nameNodeString = it.next();
                            dfs = getDFSConnection(nameNodeString, false);
                            DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.LIST, basePath);
	    			if (dfs != null){
                       Path p = getCompletePath(path);

                       LogsClient.pushDFSApiUsageDetails("listPaths", p.toString(), nameNodeString, "");
                       // The filter is built from regex and applied by the connection's listing.
                       paths = dfs.listPaths(p, new RegularExpressionPathFilter(regex));

                       files.addAll(getFileInfoList(nameNodeString, paths, false));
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
	   // Same as list(path, regex) on a single grid. The grid id must start with "NN" and hold no
	   // colon: "NN1" works, "NN1:42" and "X1" throw.
	   verifyUserContext() ;
       logInfoMessage(DFSLogger.getMessage(new Object[]{"list" , path, regex, gridId, basePath}));
       if(path == null ){
           throw new DFSException("invalid path  Path :: " + path );
       }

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
    	// Adds up length() of every entry under basePath on every data grid, directories and their
    	// contents alike, as returned by getFileList.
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
	    			nameNodeString = it.next();
	    			dfs = getDFSConnection(nameNodeString, false);
                    DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.OTHER, basePath);
	    			if (dfs != null){
		    			// getFileList descends into each directory, so nested entries are counted
		    			// too.
		    			List<Path> info = getFileList(dfs,new Path(basePath));		
		    			for (int i = 0; i < info.size(); i++)
		    			{
		    				// Every entry is cast to DfsPath to read its length.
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
    	 return (long) (totalBlockSize * 1.0);
    }

    /**
    *
    * @return
    * @throws DFSException
    */
   public DFSUsageInfo getUsage() throws DFSException {
        // Collects usage for basePath from every data grid into one DFSUsageInfo. Unlike the
        // listing methods, an unreachable grid aborts the call.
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
	    			nameNodeString = it.next();
	    			dfs = getDFSConnection(nameNodeString, false);
                    DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.OTHER, basePath);
	    			if (dfs == null) {
	    			    throw new DFSException("Unable to get dfsclient connection for grid:" + nameNodeString);
	    			}
	    			// Each grid adds its share to the same usageInfo object.
	    			dfs.getUsage(basePath, usageInfo);
	    			close(dfs);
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
		// Lists block entries under path, then recurses into each directory. Direct entries come
		// first and descendants after them: a directory d holding g next to a file f gives d, f,
		// g.
		try
		{
		Path[] paths = dfs.listBlocks(path, false);			
		List<Path> tempFileList = new ArrayList<Path>();
		for (int i = 0; i < paths.length; i++) {		
			// Only entries reported as directories are descended into; each must be a DfsPath.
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
		// Descendants go after all direct entries, in directory order.
		fileInfo.addAll(tempFileList);
		return fileInfo;
		}
        catch (Exception e)
        {
        	throw new DFSException(e.getMessage(),e);
        }
	}
	
	/**
	 * Closes a pooled connection, tolerating null and swallowing close failures, so loops and
	 * finally blocks can call it without extra checks.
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
	 * Closes quietly; failures are only printed.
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
	 * Closes quietly; failures are only printed.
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
	 * Local, non-master, non-remote form.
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
        // Collects block entries under basePath from every data grid. Recursive results are
        // deduplicated by block id across grids, keeping the first seen; non-recursive results are
        // not. Results are sorted by FileInfo's natural order only when more than one grid
        // answered, so a single grid's order is kept.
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
                // Narrowed per grid after getDFSConnection has recomputed isRemoteReadEnabled; the
                // narrowed value carries into the next iteration.
                connectToRemote = connectToRemote && isRemoteReadEnabled;
                DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.LIST, basePath, connectToRemote);
                if (dfs != null) {
                    nnCount++;
                    LogsClient.pushDFSApiUsageDetails("getBlockList", basePath, nameNodeString, "");
                    // recursive is passed to the server listing, which decides how deep it goes.
                    Path[] paths = dfs.listBlocks(new Path(basePath), recursive);
                    logInfoMessage("paths size: " + paths.length + " nn "+ nameNodeString);
                    if (!recursive) {
                        files.addAll(getFileInfoList(nameNodeString, paths, true));
                    } else {

                        List<FileInfo> fileInfo = getFileInfoList(nameNodeString, paths, true);
                        for (int i = 0; i < fileInfo.size(); i++) {
                            FileInfo temp = fileInfo.get(i);
                            String blkid = temp.getBlockId();
                            // tempList is a list, so each check scans it; its job is to keep one
                            // entry per block id.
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
    
    /**
     * Moves blocks from basePath + src to dest on every data grid. The returned flag is the last
     * reachable grid's answer, not a combination.
     */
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
            		nameNodeString = it.next();
            		dfs = getDFSConnection(nameNodeString, false);
                    DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.OTHER, basePath);
            		if (dfs != null){
                        LogsClient.pushDFSApiUsageDetails("moveBlocksToAnotherPath", basePath + src, nameNodeString, "");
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
 		return result;
    }

	/**
	 * Builds one FileInfo per located block under basePath + path across the data grids, skipping
	 * entries whose block id is 0. Each gets an id like "NN1:42", its data node names, size,
	 * replication and version; grids that cannot be reached are skipped.
	 */
	public List<FileInfo> listAllBlocks(String path) throws DFSException {
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage(new Object[]{"listAllBlocks", path, basePath}));
		DistributedFileSystem dfs = null;
		int nnCount = 0;
		if (path == null) {
			throw new DFSException("Invalid input in listAllBlocks  Path :: "
				+ path);
		}
		List<FileInfo> blockList = new ArrayList<FileInfo>();
		try {
			Hashtable<String, Vector<DistributedFileSystem>> dfsHash = getDataGridsHash();
			Iterator<String> it = dfsHash.keySet().iterator();
			while (it.hasNext()) {
				String nameNodeString = it.next();
				dfs = getDFSConnection(nameNodeString, false);
				DFSClientPool.acquirePermission(nameNodeString,
					DFSRLOperationConstants.LIST, basePath);
				if (dfs == null) {
					continue;
				}
				nnCount++;
				LogsClient.pushDFSApiUsageDetails("listAllBlocks", (basePath
					+ path), nameNodeString, "");
				DFSFileInfo fInfoList[] = dfs.listBlocks(new Path(basePath
					+ path));
				for (int i = 0; i < fInfoList.length; i++) {
					LocatedBlock lb = fInfoList[i].getLocatedBlock();
					// Entries whose block id is 0 are left out.
					long blockId = lb.getBlock().getBlockId();
					if(blockId != 0 ){
						String blkId = nameNodeString + ":" + blockId;
						FileInfo fInfo = new FileInfo();
						fInfo.setBlockId(blkId);
						DatanodeInfo[] locations = lb
							.getLocations();
						String[] locs = new String[locations.length];
						for (int j = 0; j < locations.length; j++) {
							locs[j] = locations[j].getName();
						}
						fInfo.setLocations(locs);
						fInfo.setCreationTime(lb
							.getBlock().getCreatedTime());
						fInfo.setAbsolutePath(basePath + path);
						fInfo.setPath(basePath);
						// Block entries are marked as directories, matching the folder form of
						// blocks.
						fInfo.setDirectory(true);
						fInfo.setSize(lb
							.getBlock().getNumBytes());
						fInfo.setReplication(
							fInfoList[i].getReplication());
						fInfo.setCurrMaxDate(lb.getBlock().getVersion());
						blockList.add(fInfo);
					}
				}
				close(dfs);
			}
		} catch (DFSException de) {
			throw de;
		} catch (Exception e) {
			String error = "Error while getting block list for " + basePath
				+ path;
			throw new DFSException(error + " " + e.getMessage(), e);
		} finally {
			close(dfs);
		}
		// Sorting happens only when more than one grid contributed.
		if (nnCount >  1) {
			Collections.sort(blockList);
		}
		return blockList;
	}

	/**
	 * Like getBlockList, but under basePath + "Archive", e.g. "/u1/mail/Archive", and without
	 * master or remote options.
	 */
	public List<FileInfo> getArchiveBlocks(boolean recursive)
		throws DFSException {
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage(new Object[]{"getArchiveBlocks", Boolean.valueOf(recursive), basePath}));
		DistributedFileSystem dfs = null;
		int nnCount = 0;
		try {
			String archivePath = basePath + "Archive";
			List<FileInfo> info = new ArrayList<FileInfo>();
			List<String> tempList = new ArrayList<String>();
			List<FileInfo> files = new ArrayList<FileInfo>();
			Hashtable<String, Vector<DistributedFileSystem>> dfsHash = getDataGridsHash();
			Iterator<String> it = dfsHash.keySet().iterator();
			while (it.hasNext()) {
				String nameNodeString = it.next();
				dfs = getDFSConnection(nameNodeString, false);
				DFSClientPool.acquirePermission(nameNodeString,
					DFSRLOperationConstants.LIST, basePath);
				if (dfs == null) {
					continue;
				}
				nnCount++;
				LogsClient.pushDFSApiUsageDetails("getArchiveBlocks",
					archivePath, nameNodeString, "");
				Path[] paths = dfs.listBlocks(new Path(archivePath),
					recursive);
				LOG.debug("paths size: " + paths.length);
				if (!recursive) {
					files.addAll(getFileInfoList(nameNodeString, paths,
						true));
				} else {
					List<FileInfo> fileInfo = getFileInfoList(nameNodeString,
						paths, true);
					for (int i = 0; i < fileInfo.size(); i++) {
						FileInfo temp = fileInfo.get(i);
						String blkid = temp.getBlockId();
						// Directories are dropped here, and only the first entry per block id is
						// kept.
						if ((!temp.isDirectory() && !tempList
							.contains(blkid))) {
							tempList.add(blkid);
							info.add(temp);
						}
					}
				}
				close(dfs);
			}
			if (recursive) {
				if (nnCount > 1) {
					Collections.sort(info);
				}
				return info;
			}
			if (nnCount > 1) {
				Collections.sort(files);
			}
			return files;
		} catch (DFSException de) {
			throw de;
		} catch (Exception e) {
			throw new DFSException(e.getMessage(), e);
		} finally {
			close(dfs);
		}
	}

	/**
	 * Reads a file through the grid's read cache, falling back to a plain
	 * DFS read when the cache cannot be used.
	 */
	public InputStream readFileFromCache(JSONObject json) throws DFSException {
	    // Parses a cache read request, applies the resource id and delegates. A JSONException here
	    // becomes a DFSException rather than being logged and ignored as in the other JSON
	    // readers.
	    String path;
		String blockId;
		boolean useGzip;
		String resourceId;
		try {
			path = json.optString("filePath", null);
			blockId = json.optString("blockId", null);
			// gzipWrite decides when present; without it, compression is on unless compressionKind
			// is "none". So {gzipWrite:false, compressionKind:"gzip"} reads plain,
			// {compressionKind:"none"} reads plain, and {} reads gzip.
			useGzip = (json.has("gzipWrite") || !json.has("compressionKind")
					|| !json.getString("compressionKind").equals("none"))
					&& (!json.has("gzipWrite") || json.getBoolean("gzipWrite"));
			resourceId = json.optString("resourceId", null);
		} 
		catch (JSONException je) {
			String errMsg = DFSLogger.getMessage(new Object[]{"error in JSON parsing in readFileFromCache ", json});
			logInfoMessage(errMsg);
			throw new DFSException(errMsg);
		}
		// checkBlockId also guarantees the colon that getNameNodeString needs later.
		if (!checkBlockId(blockId)) {
			throw new DFSException(
				"Invalid blockId in readFileFromCache in JSON object - "
					+ json);
		}
		if (path == null || path.isEmpty()) {
			throw new DFSException(
				"Invalid path in readFileFromCache in JSON object - "
					+ json);
		}
		if(resourceId != null && !resourceId.isEmpty() && UlidFactory.isValidResourceId(resourceId))
		{
		    path = constructFilePath(path,resourceId);
		}

		return readFileFromCache(path, blockId, useGzip);
	}

    /**
     * Tries to fetch the file over HTTP from the grid's read cache and falls back to
     * read(JSONObject) when the service has no cache for the grid, no host is configured, or an
     * IOException occurs. The fallback repeats the checks and takes its own permit inside read.
     */
    private InputStream readFileFromCache(String path, String blockId, boolean useGZIP) throws DFSException {
		
		if (path == null || path.isEmpty()) {
			throw new DFSException(
				"invalid path  Path :: " + path + " BlockId :: " + blockId);
		}
		if (!checkBlockId(blockId)) {
			throw new DFSException("invalid blockId  Path :: " + path
				+ " BlockId :: " + blockId);
		}
		InputStream retIs = null;
		boolean cacheReadFailed = false;
		String nnString = null;
		try {
			nnString = getNameNodeString(blockId);
			if(!checkIfReadCacheEnabled(nnString)){
					logInfoMessage(
						"Service is not enabled to use read cache for grid: "
							+ nnString);
					cacheReadFailed = true;
			} else {
				// The pool keeps a JSON string per grid; its host entry is used to build the
				// request.
				String nginxDetailsStr = DFSClientPool.namenodeVsNginxDetails.get(nnString);
				String nginxIp = null;
				if (nginxDetailsStr != null) {
					JSONObject nginxDetails = new JSONObject(nginxDetailsStr);
					nginxIp = (String) nginxDetails.get("nginxIp");
					if (nginxIp != null) {
						// The READ permit is taken only once a cache host is known, so a fallback
						// read is charged once, inside read.
						DFSClientPool.acquirePermission(nnString, DFSRLOperationConstants.READ, basePath);
						Path finalPath = getFinalPath(path,getBlkId(blockId));
						String compressionKind = (useGZIP) ? new String("gzip") : new String("none");
						LogsClient.pushDFSApiUsageDetails("cacheread", finalPath.toString(), nnString, blockId);
						StringBuffer buf = new StringBuffer();
						// The request goes to the getfile endpoint on the cache host, with the
						// URL-encoded stored path, the grid id and the compression kind as query
						// parameters.
						buf.append("http://").append(nginxIp).append("/").append("getfile").append("?").append("filename").append("=")
							.append(URLEncoder.encode(finalPath.toString(),"UTF-8")).append("&").append("gridId").append("=")
							.append(nnString).append("&").append("compressionkind").append("=").append(compressionKind);
						retIs = new BufferedInputStream(openHttpConnection(buf.toString()),BUFFER);
					} else {
						logInfoMessage("Invalid cachedomain for dfsgrid : " + nnString);
						cacheReadFailed = true;
					}
				} else {
					logInfoMessage("CacheInfo is is not available for grid : " + nnString);
					cacheReadFailed = true;
				}
			}
		} catch (java.io.IOException ie) {
			logInfoMessage(
				"Exception in reading file from cache for the grid " + nnString + "\n" 
					+ ie.getMessage());
			cacheReadFailed = true;
		}
		// Every failure path above sets this flag instead of throwing, so the plain read below is
		// the single fallback.
		if (cacheReadFailed) {
			logInfoMessage(
				"Unable to read file from cache for the grid " + nnString + "\n Reading the file from dfs. FileName :- " + path + " BlockId :- " + blockId);
			String compressionKind = (useGZIP) ? new String("gzip") : new String("none");
			// The fallback request carries no resource id, since path already includes it, and no
			// closeClient key, so read opens it with closeClient false.
			JSONObject readObject = new JSONObject().put("filePath",path).put("blockId",blockId).put("compressionKind",compressionKind);
			retIs = read(readObject);
		}
		return retIs;
	}

	/**
	 * Asks the rate-limiter configuration whether this grid's read cache may be used.
	 */
	private boolean checkIfReadCacheEnabled(String namenodeString)
	{
		return RateLimiterUtil.checkReadCacheEnabled(namenodeString);
	}

	/**
	 * Opens a plain HTTP GET and returns its response body; an error status makes getInputStream
	 * throw an IOException, which triggers the fallback.
	 */
	private InputStream openHttpConnection(String urlString)
		throws java.io.IOException {
		URL url = new URL(urlString);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		return connection.getInputStream();
	}

	/**
	 * Local standby read with gzip on and closeClient off.
	 */
	public InputStream read(String path, String blockId) throws DFSException {
		return read(path, blockId, false, true);
	}

	/**
	 * gzip on by default.
	 */
	public InputStream read(String path, String blockId, boolean closeClient)
		throws DFSException {
		return read(path, blockId, closeClient, true);
	}

	// Reads a file described by a JSON object
	public InputStream read(JSONObject json) throws DFSException {
	    // Opens a stream to one file from a JSON request. After parsing, it checks path and block
	    // id, hands cacheRead requests to readFileFromCache, picks a read connection, takes a
	    // permit with a remote fallback on rate limits, and opens the file. A missing block on a
	    // standby or on a deliberately chosen remote master leads to one more call with
	    // readFromMaster true and readFromRemote false, written into the caller's json.
	    String path = null;
	    boolean closeClient = false;
	    String blockId = null;
	    boolean useGzip = true;
	    String resourceId = null;
	    DistributedFileSystem dfs = null;
	    boolean readFromMaster = false;
	    boolean readFromRemote = false;
	    boolean readDueToFallback = false;
	    boolean checkFileAvailability = false;
	    
	    boolean cacheRead = false;
	    try {            	
            path = json.has("filePath") ? json.getString("filePath") : path;
            blockId = json.has("blockId") ? json.getString("blockId") : blockId;
            closeClient = json.has("closeClient") ? json.getBoolean("closeClient") : closeClient;
            // Same rule as in readFileFromCache: gzipWrite decides when present, otherwise only
            // compressionKind "none" turns compression off.
            useGzip = (json.has("gzipWrite") || !json.has("compressionKind")
                    || !json.getString("compressionKind").equals("none"))
                    && (!json.has("gzipWrite") || json.getBoolean("gzipWrite"));
            resourceId = json.has("resourceId") ? json.getString("resourceId") : null;
            cacheRead = json.has("cacheRead") ? json.getBoolean("cacheRead") : false;
            checkFileAvailability = json.has("checkFileAvailability") ? json.getBoolean("checkFileAvailability") : false;
            // A valid resource id appends "#_" and the id to the path, so the checks below see the
            // stored name.
            if(resourceId != null && UlidFactory.isValidResourceId(resourceId))
            {
            	path = constructFilePath(path,resourceId);
            }
        } 
        catch (JSONException e) {
            String errMsg = DFSLogger.getMessage(new Object[]{"error in JSON parsing for ", path});
            LOG.info(errMsg);
        }
	    // Stored on the instance before validation so notify sees the flag of the latest read.
	    this.closeClient = closeClient;
	    verifyUserContext();
	    logInfoMessage(DFSLogger.getMessage(new Object[]{"read", json}));
	    if (!check(path)) {
            throw new DFSException(
                "invalid path  Path :: " + path + " BlockId :: " + blockId);
        }
        if (!checkBlockId(blockId)) {
            throw new DFSException("invalid blockId  Path :: " + path
                + " BlockId :: " + blockId);
        }
        // Cache reads skip the connection step here; readFileFromCache takes its own permit.
        if (cacheRead) {
            return readFileFromCache(path, blockId, useGzip);
        }
	    
        try {
            readFromMaster = json.has("readFromMaster") ? json.getBoolean("readFromMaster") : false;
            readFromRemote = json.has("readFromRemote") ? json.getBoolean("readFromRemote") : false;
            setDFSConnectionToSlave(blockId, readFromMaster, readFromRemote);
            readFromRemote = readFromRemote && isRemoteReadEnabled;
            
            String nameNodeString = readFromRemote ? getRemoteReadNameNodeString() : getReadNameNodeString();
            
            // A rate-limit refusal on the local grid may turn into a remote read;
            // readDueToFallback remembers that the remote choice was forced, which changes the
            // error handling below.
            try {
                DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.READ, basePath, readFromRemote);
            } catch (DFSException e) {
                // Only local reads can fall back; a remote read refused by the rate limiter fails.
                if (!readFromRemote && connectToRemoteDuringRateLimitReached(blockId, readFromMaster, e.getErrorCode())) {
                    readFromRemote = true;
                    readDueToFallback = true;
                } else {
                    throw e;
                }
            }
            
            InputStream retIs = null;
            // Recomputed because the fallback may have switched to the remote grid.
            nameNodeString = getNonWriteNameNodeString(readFromRemote);
            Path finalPath = getFinalPath(path,getBlkId(blockId));
            String fileName = path.substring(path.lastIndexOf("/") + 1);
            LogsClient.pushDFSApiUsageDetails("read", finalPath.toString(), nameNodeString, blockId);
            
            dfs = readFromRemote ? remoteReadDfs : readDfs;
            // Options for the connection's open: the stored path, closeClient as a string, the
            // gzip flag and checkFileAvailability.
            JSONObject object = new JSONObject();
            object.put("finalPath",finalPath);
            object.put("closeClient",String.valueOf(closeClient));
            object.put("gzipWrite",useGzip);
            object.put("checkFileAvailability",checkFileAvailability);
            retIs = dfs.open(object);
            
            // Only a stream opened with closeClient registers this client, so the connection's
            // later notify can return it to the pool.
            if (closeClient && retIs != null) {
                dfs.register(this);
                isListener = true;
            }
            return retIs;
        } catch (IOException io) {
            // A locked lookup leaves here with LOOKUP_LOCKED, outside the nested handling.
            setLookupLockedErrorCode(io);
            String error = DFSLogger.getMessage(new Object[]{"Error while doing read for ", path, " block id ", blockId,
                    " closeClient ", Boolean.valueOf(closeClient), " useGzip ", Boolean.valueOf(useGzip), " :: ",
                    io.getMessage(), io});
            try {
                String excMsg = io.getMessage();
                String noBlockAvailableMsg = "No block is available in NameNode";
                String locationNotAvailableMsg = "Block location is not available for operation";
                boolean noBlockAvailable = excMsg.contains(noBlockAvailableMsg);
                boolean locationNotAvailable = excMsg.contains("Block location is not available for operation");
                if (noBlockAvailable || locationNotAvailable) {
                    String msg = "";
                    int errorCode = -1;
                    String errorName = "";
                    if (noBlockAvailable) {
                        msg = noBlockAvailableMsg;
                        errorCode = DFSConstants.BLOCK_NOT_AVAILABLE;
                        errorName = "BLOCK_NOT_AVAILABLE";
                    } 
                    else {
                        msg = locationNotAvailableMsg;
                        errorCode = DFSConstants.BLOCK_LOCATION_NOT_AVAILABLE;
                        errorName = "BLOCK_LOCATION_NOT_AVAILABLE";
                    }
                    
                    // isMasterRemoteConnection is computed only for remote reads and stays false
                    // for local ones.
                    boolean isSlaveDfsConnection = false, isMasterRemoteConnection = false;
                    if (readFromRemote) {
                         isSlaveDfsConnection = DFSClientPool.isConnectionToRemoteSlave(getRemoteReadNameNodeString(), getRemoteReadDFSConnection());
                         isMasterRemoteConnection = DFSClientPool.isConnectionToRemoteMaster(getRemoteReadNameNodeString(), getRemoteReadDFSConnection());
                    } else {
                         isSlaveDfsConnection = DFSClientPool.isConnectionToSlave(getReadNameNodeString(), getReadDFSConnection());
                    }
                    
                                // A standby connection may not have the block yet, so retry from the master
                                if (isSlaveDfsConnection) {
                                     // Both block errors on a standby are logged with their
                                     // standby codes and retried on the local master.
                                     if (noBlockAvailable) {
                                         pushLog("READ", path, DFSConstants.BLOCK_NOT_AVAILABLE_IN_STANDBY, error, StringUtils.stringifyException(io), "BLOCK_NOT_AVAILABLE_IN_STANDBY");
                                         readFromRemote = false;
                                         return read(json.put("readFromMaster", true).put("readFromRemote", readFromRemote));
                                     } else {
                                         pushLog("READ", path, DFSConstants.BLOCK_LOCATION_NOT_AVAILABLE_IN_STANDBY, error, StringUtils.stringifyException(io), "BLOCK_LOCATION_NOT_AVAILABLE_IN_STANDBY");
                                         readFromRemote = false;
                                         return read(json.put("readFromMaster", true).put("readFromRemote", readFromRemote));
                                     }
                                } else if (!isMasterRemoteConnection || readDueToFallback) {
                                     // A remote master reached through the fallback gets an extra
                                     // log entry before the common one.
                                     if (isMasterRemoteConnection) {
                                           if (noBlockAvailable) {
                                                  pushLog("READ", path, DFSConstants.BLOCK_NOT_AVAILABLE, error, StringUtils.stringifyException(io), "BLOCK_NOT_AVAILABLE");
                                           } else {
                                                  pushLog("READ", path, DFSConstants.BLOCK_LOCATION_NOT_AVAILABLE, error, StringUtils.stringifyException(io), "BLOCK_LOCATION_NOT_AVAILABLE");
                                         }
                                   } 
                            
                                   int ind = excMsg.lastIndexOf(",");
                                   int ind1 = excMsg.lastIndexOf("'");
                                   String validPath = excMsg.substring(ind + 2, ind1);
                                   String errorMsg = DFSLogger.getMessage(new Object[]{msg + " for this filepath ",
                                           getFinalPath(path,getBlkId(blockId)) + "," + validPath});
                                   LOG.info(errorMsg);
                                   pushLog("READ", path, errorCode, error, StringUtils.stringifyException(io), errorName);
                                   throw new DFSException(errorMsg, errorCode);
                            } else {
                                   // Remaining case: a remote master the caller chose on purpose;
                                   // the read is repeated on the local master.
                                   if (noBlockAvailable) {
                                           pushLog("READ", path, DFSConstants.BLOCK_NOT_AVAILABLE_IN_STANDBY, error, StringUtils.stringifyException(io), "BLOCK_NOT_AVAILABLE_IN_STANDBY");
                                           readFromRemote = false;
                                       return read(json.put("readFromMaster", true).put("readFromRemote", readFromRemote));	
                                    } else {
                                           pushLog("READ", path, DFSConstants.BLOCK_LOCATION_NOT_AVAILABLE_IN_STANDBY, error, StringUtils.stringifyException(io), "BLOCK_LOCATION_NOT_AVAILABLE_IN_STANDBY");
                                           readFromRemote = false;
                                           return read(json.put("readFromMaster", true).put("readFromRemote", readFromRemote));	
                                   }
                              }
                         
                } else {
                    // Any other IOException is reported through the connection's error report and
                    // mapped to READ_OPERATION_FAILED.
                    LOG.info(error);
                    String clientName = dfs.getClientName();
                    dfs.sendErrorReport("READ", path, DFSConstants.READ_OPERATION_FAILED, error, clientName, 
                                                    StringUtils.stringifyException(io), "READ_OPERATION_FAILED");  /* No I18N */
                    throw new DFSException(error,DFSConstants.READ_OPERATION_FAILED);
                }
            } catch (Exception ie) {
                // Retried reads also run inside this block, so their failures come back here and
                // are wrapped again.
                throw new DFSException( error + " :: " + ie.getMessage(), ie, DFSConstants.READ_OPERATION_FAILED);
            }
        } catch (DFSException de) {
            // Logged once more as a read failure before the DFSException reaches the caller.
            pushLog("READ", path, DFSConstants.READ_OPERATION_FAILED, de.getMessage(), StringUtils.stringifyException(de), "READ_OPERATION_FAILED");
            throw de;
        } catch (Exception e) {
            pushLog("READ", path, DFSConstants.READ_OPERATION_FAILED, e.getMessage(), StringUtils.stringifyException(e), "READ_OPERATION_FAILED");  /* No I18N */
            throw new DFSException(e.getMessage(),e);
        }
	}
	/**
	 * Local standby read.
	 */
	public InputStream read(String path, String blockId,
		boolean closeClient, boolean useGZIP) throws DFSException {
		return read(path, blockId, closeClient, useGZIP, false);
	}

	/**
	 * No remote read by default.
	 */
	public InputStream read(String path, String blockId,
		boolean closeClient, boolean useGZIP, boolean readFromMaster)	throws DFSException {
		return read(path, blockId, closeClient, useGZIP, readFromMaster, false);	
	}

    /**
     * Positional read with the same connection choice, rate-limit fallback and retry rules as
     * read(JSONObject); its retries call this method again with readFromMaster true and
     * readFromRemote false.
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
            setDFSConnectionToSlave(blockId, readFromMaster, readFromRemote);
            // Narrowed after the connection step has recomputed isRemoteReadEnabled.
            readFromRemote = readFromRemote && isRemoteReadEnabled;
            String nameNodeString = getNonWriteNameNodeString(readFromRemote);
            try {
                DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.READ, basePath, readFromRemote);
            } catch(DFSException e) {
                // When the rate limit is reached locally, the read may fall back to the remote cluster
                if(!readFromRemote && connectToRemoteDuringRateLimitReached(blockId, readFromMaster, e.getErrorCode())) {
                    readFromRemote = true;
                    readDueToFallback = true;
                } else {
                    throw e;
                }
            }
            InputStream retIs =null;
            // Recomputed because the fallback may have switched to the remote grid.
            nameNodeString = readFromRemote ? getRemoteReadNameNodeString() : getReadNameNodeString();
            path.substring(path.lastIndexOf("/")+1);
            Path finalPath = getFinalPath(path,getBlkId(blockId));
            LogsClient.pushDFSApiUsageDetails("read",finalPath.toString(),nameNodeString,blockId);
            dfs = readFromRemote ? remoteReadDfs : readDfs;
            // Positional open with the stored path, closeClient and the gzip flag.
            retIs = dfs.open(finalPath,closeClient,useGZIP);
            if(closeClient && (retIs != null)) {
                dfs.register(this);
                isListener = true;
            }
            return retIs;
        }
        catch(IOException io) {
            // A locked lookup leaves here with LOOKUP_LOCKED, outside the nested handling.
            setLookupLockedErrorCode(io);
            String error = DFSLogger.getMessage("Error while doing read for ", path, " block id ", blockId, " closeClient ", closeClient, " useGZIP", useGZIP, " :: ", io.getMessage(), io);
            try {
                String excMsg = io.getMessage();
                String noBlockAvailableMsg  = "No block is available in NameNode";
                String locationNotAvailableMsg  = "Block location is not available for operation";
                boolean noBlockAvailable = excMsg.contains(noBlockAvailableMsg);
                boolean locationNotAvailable = excMsg.contains(locationNotAvailableMsg);
                // Errors other than the two block-availability messages are reported and mapped to
                // READ_OPERATION_FAILED.
                if(!(noBlockAvailable || locationNotAvailable)) {
                    LOG.info(error);
                    String clientName = dfs.getClientName();
                    dfs.sendErrorReport("READ",path,DFSConstants.READ_OPERATION_FAILED,error,clientName, StringUtils.stringifyException(io), "READ_OPERATION_FAILED");
                    throw new DFSException(error,DFSConstants.READ_OPERATION_FAILED);
                }
                String msg = "";
                int errorCode = -1;
                String errorName = "";
                if(noBlockAvailable) {
                        msg = noBlockAvailableMsg;
                        errorCode = DFSConstants.BLOCK_NOT_AVAILABLE;
                        errorName = "BLOCK_NOT_AVAILABLE";
                } else {
                        msg = locationNotAvailableMsg;
                        errorCode = DFSConstants.BLOCK_LOCATION_NOT_AVAILABLE;
                        errorName = "BLOCK_LOCATION_NOT_AVAILABLE";
                }
                boolean isSlaveDfsConnection = false;
                boolean isMasterRemoteConnection = false;
                if(readFromRemote) {
                    isSlaveDfsConnection = DFSClientPool.isConnectionToRemoteSlave(getRemoteReadNameNodeString(), getRemoteReadDFSConnection());
                    isMasterRemoteConnection = DFSClientPool.isConnectionToRemoteMaster(getRemoteReadNameNodeString(), getRemoteReadDFSConnection());
                } else {
                    // For local reads only the standby check matters.
                    isSlaveDfsConnection = DFSClientPool.isConnectionToSlave(getReadNameNodeString(), getReadDFSConnection());
                }
                // A standby or a remote master that lacks the block: retry the read against the local master
                if(isSlaveDfsConnection) {
                    if(noBlockAvailable) {
                        pushLog("READ", path, DFSConstants.BLOCK_NOT_AVAILABLE_IN_STANDBY, error, StringUtils.stringifyException(io), "BLOCK_NOT_AVAILABLE_IN_STANDBY");
                        readFromRemote = false;
                        return read(path,blockId,closeClient,useGZIP,true, readFromRemote);
                    } else {
                        pushLog("READ", path, DFSConstants.BLOCK_LOCATION_NOT_AVAILABLE_IN_STANDBY, error, StringUtils.stringifyException(io), "BLOCK_LOCATION_NOT_AVAILABLE_IN_STANDBY");
                        readFromRemote = false;
                        return read(path,blockId,closeClient,useGZIP,true, readFromRemote);
                    }
                } else if(isMasterRemoteConnection && !readDueToFallback) {
                    if(noBlockAvailable) {
                        pushLog("READ", path, DFSConstants.BLOCK_NOT_AVAILABLE, error, StringUtils.stringifyException(io), "BLOCK_NOT_AVAILABLE");
                        readFromRemote = false;
                        return read(path,blockId,closeClient,useGZIP,true, readFromRemote);
                    } else {
                        pushLog("READ", path, DFSConstants.BLOCK_LOCATION_NOT_AVAILABLE, error, StringUtils.stringifyException(io), "BLOCK_LOCATION_NOT_AVAILABLE");
                        readFromRemote = false;
                        return read(path,blockId,closeClient,useGZIP,true, readFromRemote);
                    }
                } else {
                    // Final case: a local master, or a remote master after the fallback; the
                    // caller gets the block code's message inside the READ_OPERATION_FAILED
                    // wrapping below.
                    if (isMasterRemoteConnection) {
                        if(noBlockAvailable) {
                                pushLog("READ", path, DFSConstants.BLOCK_NOT_AVAILABLE, error, StringUtils.stringifyException(io), "BLOCK_NOT_AVAILABLE");
                        } else {                            
                                pushLog("READ", path, DFSConstants.BLOCK_LOCATION_NOT_AVAILABLE, error, StringUtils.stringifyException(io), "BLOCK_LOCATION_NOT_AVAILABLE");
                        }
                    }
                    // Same slicing as readZipEntry: from two characters after the last comma to
                    // the last single quote.
                    int ind = excMsg.lastIndexOf(",");
                    int ind1 = excMsg.lastIndexOf("'");
                    String validPath = excMsg.substring(ind + 2, ind1);
                    String errorMsg = DFSLogger.getMessage(msg + " for this filepath ", getFinalPath(path, getBlkId(blockId)) + "," + validPath);
                    LOG.info(errorMsg);
                    pushLog("READ", path, errorCode, error, StringUtils.stringifyException(io), errorName);
                    throw new DFSException(errorMsg, errorCode);
                }
            } catch (Exception ie) {
                throw new DFSException(error+" :: "+ie.getMessage(),ie,DFSConstants.READ_OPERATION_FAILED);
            }             
        }
        catch(DFSException de) {
            pushLog("READ", path, DFSConstants.READ_OPERATION_FAILED, de.getMessage(), StringUtils.stringifyException(de), "READ_OPERATION_FAILED");
            throw de;
        }
        catch(Exception e) {
            pushLog("READ", path, DFSConstants.READ_OPERATION_FAILED, e.getMessage(), StringUtils.stringifyException(e), "READ_OPERATION_FAILED");
            throw new DFSException(e.getMessage(),e);
        }
    }
    
    /**
     * Null-safe match against blockIdRegex; stricter than check, which accepts any non-empty text.
     */
    private boolean checkBlockId(String blockId) {
      if(blockId == null) {
          return false;
      }
      return Pattern.matches(blockIdRegex, blockId);
    }
    
    /**
     * Strict date check: with leniency off, an out-of-range day such as 32 is rejected instead of
     * rolling into the next month.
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

    /**
     * Write-mode check, then the chunked instant delete.
     */
    @Deprecated
    public void deleteInstantly(List<String> filesList, String blockId, boolean drDelete) throws DFSException
    {
        verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
        deleteFilesSyncInstantly(filesList, blockId, drDelete);
    }

    /**
     * Deletes files of one block in chunks of 300 on the read connection, sleeping 100 ms between
     * chunks. Null or empty paths are dropped, and ids not starting with "NN" return without
     * deleting. Example: 650 valid files give ceil(650 / 300) = 3 chunks of 300, 300 and 50, with
     * a pause after the first and the second.
     */
    @Deprecated
    public void deleteFilesSyncInstantly(List<String> filesList, String blockId, boolean drDelete) throws DFSException
    {
        int chunkSize=300;
        int chunkSizeToWait=300;
        verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
        verifyUserContext();
        logInfoMessage(DFSLogger.getMessage("deleteFilesSyncInstantly",filesList.size(),blockId));
        if(!check(blockId))
            throw new DFSException("Invalid blockId in deleteFilesSyncInstantly "+blockId);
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
                // Each path is turned into its stored form inside the block before chunking.
                files.add(getFinalPath(filePath,getBlkId(blockId)).toString());
            }
            if(files.isEmpty())
                throw new DFSException("No valid files available for deleting check the list in the files");
            int start=0;
            int noOfChunks = (int)Math.ceil(files.size()/(double)chunkSize);
            // The chunks go to the read connection of the block's grid.
            setDFSConnectionToSlave(blockId, false);
            DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.DELETE, basePath);
            LogsClient.pushDFSApiUsageDetails("deleteFilesSyncInstantly",basePath,nameNodeString,blockId);
            // Delete chunk by chunk, pausing briefly between chunks
            for(int i=1;i<=noOfChunks;i++) {
                List<String> f;
                // The last chunk takes the remainder; when the count divides evenly, e.g. 600, the
                // last chunk is a full 300.
                if(i==noOfChunks && files.size()%chunkSize!=0)
                    f = files.subList(start, start+(files.size())%chunkSize);
                else
                    f = files.subList(start, start+chunkSize);
                String[] fileNames = new String[f.size()];
                // A false answer for any chunk stops the loop; chunks already sent stay deleted.
                if(!readDfs.deleteFilesSyncInstantly(f.toArray(fileNames),drDelete))
                {
                    throw new DFSException("deleteFilesSyncInstantly operation failed for "+blockId);
                }
                start=start+chunkSize;
                // start is a multiple of 300 after every chunk, so the pause follows each chunk
                // except the last.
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

    /**
     * Same as the three-argument form with DR deletion on, but without the write-mode check of
     * that form.
     */
    @Deprecated
    public void delete(List<String> filesList, String blockId) throws DFSException
    {
        deleteFilesSync(filesList, blockId);
    }

    /**
     * Write-mode check, then the chunked delete.
     */
    @Deprecated
    public void delete(List<String> filesList, String blockId, boolean drDelete) throws DFSException
    {
        verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
        deleteFilesSync(filesList, blockId, drDelete);
    }

    /**
     * Asks for a block's deleted files to be restored as of a day written dd/MM/yyyy, through the
     * write connection of the block's grid and RestoreBlockAction.
     */
    public boolean restoreDeletedBlock(String path, String blockId, String date) throws DFSException
    {
        verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
        verifyUserContext();
        boolean isValidBlock = checkBlockId(blockId);
        if(!isValidBlock) {
            throw new DFSException("Invalid BlockId: "+blockId+", Kindly Check..");
        }
        boolean isValidDate = validateDate(date, "dd/MM/yyyy");
        if(!isValidDate) {
            throw new DFSException("Invalid date, please provide valid date in dd/MM/yyyy format. date:"+date);
        }
        // Write connection of the block's grid, without a lease check.
        setDFSConnection(blockId, false);
        DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.DELETE, basePath);
        // The block is passed in folder form, "NN1:42" as "blk_42".
        return RestoreBlockAction.getInstance(dfs).restoreDeletedBlock(path, getIdForBlock(blockId), date);
   }

    /**
     * DR deletion on by default.
     */
    public FailedDeletionInfo deleteFiles(List<String> filesList, String blockId) throws DFSException
    {
       return deleteFiles(filesList, blockId, true);
    }

    /**
     * Resource form of deleteFilesInstantly; entries whose name conversion throws are logged and
     * skipped.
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

    /**
     * Resource form of deleteFiles; entries whose name conversion throws are logged and skipped.
     */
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
     * Deletes files of one block in batches from DeleteRequest, which builds the stored paths from
     * the list, the block id and basePath. Each batch's failures are fed back into the request,
     * and the combined failures are returned instead of thrown. The deletes run on the read
     * connection of the block's grid.
     */
    public FailedDeletionInfo deleteFiles(List<String> filesList, String blockId, boolean drDelete) throws DFSException
    {
        verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
        verifyUserContext();
        logInfoMessage(DFSLogger.getMessage("deleteFiles",filesList.size(),blockId));
        if(filesList==null || filesList.isEmpty())
            throw new DFSException("Invalid files list in deleteFiles Request "+filesList);
        FailedDeletionInfo failedDeletionInfo = null;
        DeleteRequest deleteRequest = new DeleteRequest(filesList, blockId,getBasePath());
        deleteRequest.processFilesList();
        String[] files=null;
        try {
            setDFSConnectionToSlave(blockId, false);
            DFSClientPool.acquirePermission(getReadNameNodeString(), DFSRLOperationConstants.DELETE, basePath);
            // Each batch result is fed back so the request can gather the failures of all batches.
            while(deleteRequest.hasNextFileList()) {
                files = deleteRequest.nextFileList();
                FailedDeletionInfo fileInfo = readDfs.deleteFiles(files, drDelete);
                deleteRequest.processResponse(fileInfo);
            }
            failedDeletionInfo = deleteRequest.getResult();
            return failedDeletionInfo;
        }catch(IOException ioe) {
            // An IOException from any batch ends the loop; earlier batches stay deleted.
            throw new DFSException("Exception in deleteFiles operation:", ioe);
        } catch(DFSException de) {
            throw de;
        }
    }

    /**
     * Same batching as deleteFiles, with true as the third argument on each batch call.
     */
    public FailedDeletionInfo deleteFilesInstantly(List<String> filesList, String blockId, boolean drDelete) throws DFSException
    {
       verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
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

    /**
     * DR deletion on by default.
     */
    @Deprecated
    public void deleteFilesSync(List<String> filesList, String blockId) throws DFSException
    {
        deleteFilesSync(filesList, blockId, true);
    }

    /**
     * Same chunking as deleteFilesSyncInstantly, with deleteFilesSync per chunk and the read grid
     * id for the permit and usage record.
     */
    @Deprecated
    public void deleteFilesSync(List<String> filesList, String blockId, boolean drDelete) throws DFSException
    {
        int chunkSize=300;
        int chunkSizeToWait=300;
        verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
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

    /**
     * Groups entries by block id and deletes each group on its own grid. Entries with an invalid
     * block id or an empty path are dropped, and a failure on one block is ignored so the others
     * still run; only a failure while grouping reaches the caller.
     */
    @Deprecated
    public void deleteFileInfoListSync(List<FileInfo> fileInfoList, boolean drDelete) throws DFSException
    {
        verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
        verifyUserContext();
        if(fileInfoList==null || fileInfoList.isEmpty())
            throw new DFSException("Invalid files list "+fileInfoList);
        logInfoMessage(DFSLogger.getMessage("deleteFileInfoListSync",fileInfoList.size()));
        try
        {
            Iterator<FileInfo> iterator = fileInfoList.iterator();
            // HashMap keeps no order, so blocks are processed in no particular order.
            Map<String,List<String>> blockVsFiles=new HashMap<>();
            while(iterator.hasNext()) {
                FileInfo fileInfo =  iterator.next();
                String blockId = fileInfo.getBlockId();
                String filePath = fileInfo.getPath();
                // Entries failing either check are dropped without notice.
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
                    // A fresh pooled connection for the block's grid, closed in finally whether or
                    // not the delete succeeded.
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


	@Deprecated
	public void deleteFileInfoListSyncInstantly(List<FileInfo> fileInfoList, boolean drDelete) throws DFSException{		
		// Instant variant of deleteFileInfoListSync, with the same grouping and the same per-block
		// error swallowing.
		verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
		verifyUserContext();
		
		if(fileInfoList != null && !fileInfoList.isEmpty()) {
			logInfoMessage(DFSLogger.getMessage(new Object[]{"deleteFileInfoListSyncInstantly", fileInfoList.size()}));
			try {
				Iterator<FileInfo> iterator	= fileInfoList.iterator();
				FileInfo fileInfo			= null;
				String blockId				= "";
				String filePath				= "";
				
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
		// Deletes the listed files of one block on its read connection. Ids not starting with "NN"
		// return silently, and each FileInfo's path is used without a check.
		verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage(new Object[]{"deleteFileList", fileList.size(), blockId}));	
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
				// Each FileInfo's path is placed in the same block folder.
				files.add(getFinalPath(fileList.get(i).getPath(),getBlkId(blockId)).toString());
			}
			if(files.isEmpty()) {
				throw new DFSException("No valid files available for deleting check the list in the files");
			} else {
				String[] fileNames = new String[files.size()];
				setDFSConnectionToSlave(blockId,false);
				DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.DELETE,basePath);
				LogsClient.pushDFSApiUsageDetails("deleteFileList", basePath, nameNodeString, blockId);
				// The boolean result is ignored; only exceptions reach the caller.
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
		// Deletes one file of a block. A safe-mode RemoteException waits in handleSafeMode and
		// calls this method again; any other RemoteException leaves from handleSafeMode as a
		// DFSException.
		verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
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
			handleSafeMode(re);
			// The retry repeats validation, connection choice and permit.
			return delete(path, blockId,drDelete);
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
	}	
	
	/**  This method is used to delete the directory of corresponding dfsclient in all grids
	 * @param dirPath
	 * @return
	 * @throws DFSException
	 */
	public boolean deleteDirectory(String dirPath) throws DFSException{
		// DR deletion on by default.
		return deleteDirectory(dirPath,true);
	}
	
	/**  This method is used to delete the directory of corresponding dfsclient in all grids
	 * @param dirPath
	 * @return
	 * @throws DFSException
	 */
	public boolean deleteDirectory(String dirPath, boolean drDelete) throws DFSException{
		// Deletes basePath + dirPath on every data grid that has it. The result is the last
		// deletion's answer, and safe mode leads to a fresh attempt over all grids.
		verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage(new Object[]{"deleteDirectory", dirPath}));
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
					LogsClient.pushDFSApiUsageDetails("deleteDirectory", p.toString(), nameNodeString, "");
					if(dfs.exists(getCompletePath(dirPath))){
						// drDelete true uses the one-argument delete; false passes the flag
						// explicitly.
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
			return deleteDirectory(dirPath,drDelete);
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
		// Removes a block folder if it holds no files, through the write connection of the block's
		// grid. Only "NN" ids are accepted, and one segment is added to path so getFinalPath
		// places blk_<number> under it.
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage(new Object[]{"getBlockDetails", path, blockId}));
		if(!check(blockId)){
			throw new DFSException("deleteBlockIfEmpty :: Invalid BlockId :: " + blockId);
		}
		if(!blockId.startsWith("NN")){
            throw new DFSException("Invalid block id or does not have permission for delete , hence returning without deleting");
        }
		// The retry after safe mode starts again from the caller's path.
		final String givenPath = path;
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
			// The server decides whether the folder is empty; its answer is returned.
			return dfs.deleteBlockIfEmpty(getFinalPath(path,getBlkId(blockId)).toString());
		} catch(RemoteException re) {
			handleSafeMode(re);
			return deleteBlockIfEmpty(givenPath, blockId);
		}catch(IOException io){
			setLookupLockedErrorCode(io);			
			String error = "Error while doing deleteBlockIfEmpty for " + path +" and blockId "+blockId ;
			throw new DFSException(error+" :: "+ io.getMessage(),io);
		}catch(DFSException de){
			throw(de);
		}catch(Exception e){
			throw new DFSException(e.getMessage(),e);
		}
	}

	/**
	 * Like deleteDirectory, but removes without moving to trash.
	 */
	public boolean deleteDirectoryInstantly(String dirPath, boolean drDelete) throws DFSException{
		verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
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
			return deleteDirectoryInstantly(dirPath,drDelete);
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
		// Calls deleteUser for basePath on every data grid that holds it; the result is the last
		// grid's answer, and safe mode restarts the whole loop.
		verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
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
					if(dfs.exists(new Path(basePath)))
						result = dfs.deleteUser(new Path(basePath));
					close(dfs);
				}				
			}	
		} catch(RemoteException re) {
			handleSafeMode(re);
			return deleteUser();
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
		// Checks basePath + "/" + dirPath on one named grid. The grid must be one of the data
		// grids, and the check runs on this client's write connection, which the pool points at
		// that grid.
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
			// Grid ids outside getDataGridsHash are refused, so for MAIN clients only grids listed
			// in DFS_DATA_GRIDIDS can be named.
			if(!dfsHash.containsKey(gridId)){
				throw new DFSException("Invalid grid id given check dfs.properties file " + gridId);
			}
			// The pool replaces this client's write connection with one to gridId.
			DFSClientPool.setDFSConnection(this,gridId,false);			
			DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.OTHER,basePath);
			LogsClient.pushDFSApiUsageDetails("directoryExist", basePath+"/"+dirPath, gridId, "");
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
		// True on the first data grid holding basePath + "/" + dirPath, false when none does.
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
				if(dfs != null) {
					// The early return skips the close below; the finally block closes the
					// connection instead.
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
		// Creates basePath + path on every data grid that already has basePath; grids without it
		// are skipped, and the result is the last mkdirs answer.
		verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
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
					if(dfs.exists(new Path(basePath)))
						result = dfs.mkdirs(getCompletePath(path));
					close(dfs);
				}				
			}	
		} catch(RemoteException re) {
			handleSafeMode(re);
			// Safe mode restarts the whole loop once it has cleared.
			return mkdir(path);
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
		
	/**
	 * Deprecated chain ending in the positional write with no overwrite, the client's replication,
	 * gzip and DR write.
	 */
	@Deprecated
	public OutputStream write(String filePath) throws DFSException {
		return write(filePath,false,replication);
	}
	
	/**
	 * Rejects null, "" and paths ending with "/", then limits the last segment to 255 UTF-8 bytes.
	 * Multibyte names reach the limit sooner: 100 three-byte characters are 300 bytes and fail.
	 */
	private void validateFilePath(String filePath) throws DFSException {
		if(filePath == null || filePath.equals("") || filePath.endsWith("/")) {
			String errMsg = DFSLogger.getMessage(new Object[]{filePath, "Invalid FileName"});
			throw new DFSException(errMsg);
		} else {
			if(filePath.indexOf("\\") != -1){
				// Normalises only the local copy used to find the file name; the caller's path is
				// unchanged.
				filePath = filePath.replace("\\", "/");
			}
			
			String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
			int fileLength;
			try {
				// The limit is on UTF-8 bytes, not characters.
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
	
	/**
	 * Strips one leading slash or backslash and appends the rest to basePath: "/a/b" and "a/b"
	 * both give basePath + "a/b". No block folder is inserted, unlike getFinalPath.
	 */
	private Path getCompletePath(String filePath) {
		if(filePath.startsWith("/") || filePath.startsWith("\\")) {
			filePath = filePath.substring(1);
		}
		return new Path(basePath+filePath);
	}
	
	/**
	 * Checks archival paths against DFSPathConstants patterns, which must match the whole path.
	 * Big-file writes also need fileSize of at least 64 MiB. Returns true or throws.
	 */
	private boolean validateArchWritePath(String path, boolean bigFileWrite, long fileSize) throws DFSException{
		Matcher pm = null;
		if(bigFileWrite){
			if(fileSize < LARGEFILE_THRESHOLD){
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
	
	/**
	 * Big-file rules: size strictly above 67108864 bytes, a "BIGFILE/" prefix, at least one folder
	 * below it, and a parent folder that exists on no data grid. "BIGFILE/x" fails because its
	 * last slash is at index 7 and 7 - 8 < 1; "BIGFILE/d/x" passes with 9 - 8 = 1.
	 */
	private boolean validateBigFileWrite(String path, long fileSize) throws DFSException{
		
		if(fileSize > LARGEFILE_THRESHOLD) {
			
			//check whether path starts with BIGFILE and has at least sub dir
			if(!path.startsWith("BIGFILE/")) {
				throw new DFSException("BigFileWrite - path should start with BIGFILE/ ");
			} else {
				if((path.lastIndexOf('/') - 8) < 1){
					throw new DFSException("BigFileWrite should have at least one subdirectory after BIGFILE/ ");
				} else {
					//the parent directory of the file must not exist yet
					String dirPath = path.substring(0,path.lastIndexOf('/'));
					// directoryExist scans every data grid and takes a permit on each.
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
	
	/**
	 * Small files may not contain "BIGFILE/" anywhere in the path, not just at the start.
	 */
	private void validateSmallFileWrite(String filePath) throws DFSException{
		if(filePath.contains("BIGFILE/")){
			throw new DFSException("SmallFile write but path contains BIGFILE/");
		}
	}
	
	/**
	 * Deprecated chain with the client's replication.
	 */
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
	
	/**
	 * Chunk upload: the path must follow the chunk layout and not exist yet, and the request is
	 * forced to isChunkUpload true, drWrite false and overwrite false before write(JSONObject)
	 * runs. The caller's json is modified.
	 */
	public OutputStream writeChunk(JSONObject json) throws DFSException, IOException {
		String filePath = json.has("filePath")? json.getString("filePath"):null;
		validateChunkPath(filePath);
		json.put("isChunkUpload", true);
		json.put("drWrite", false);
		json.put("overwrite", false);
		return write(json);
	}
	
	/**
	 * Validates a merge request and turns each chunk into the folder form mergeChunks expects. All
	 * chunks must sit on one grid; the write connection then follows the grid of the last entry,
	 * whose block id is returned. Example: chunk "mpc/f/c1/largeResource" with block "NN1:42"
	 * becomes "mpc/f/c1/blk_42/dummy".
	 */
	public String mergeChunks(String finalPath, LinkedHashMap<String, String> chunkVsBlockId) throws DFSException, IOException{
		List<String> paths = new ArrayList<String>();
		StringBuilder stringBuilder = new StringBuilder();
		String blkId = null;
		//mp/FILE_NAME
		if(InputValidationUtil.isNullOrEmpty(finalPath) || finalPath.indexOf("/") == -1 ||
				!finalPath.startsWith("mp/")) {
			// finalPath must contain a slash and start with "mp/", as in "mp/report.pdf".
			throw new DFSException("FinalPath for mergeChunks has to follow the following convention  'mp/FILE_NAME'" +
					" where FILE_NAME is the name of the file. given finalPath:"+finalPath);
		}
		if(chunkVsBlockId == null || chunkVsBlockId.isEmpty()) {
			throw new DFSException("chunkVsBlockId is null or empty, cannot proceed with"+
					" mergeChunks");
		}
		String gridId = null;
		// LinkedHashMap keeps insertion order, so the last entry is the last one the caller added.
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
			// The chunk's file name is replaced by its block folder: the part before the last
			// slash, then "/blk_" and the number after the colon, then one more segment.
			stringBuilder.append(chunkPath.substring(0, chunkPath.lastIndexOf("/"))).
					append("/blk_").append(blkId.substring(blkId.indexOf(":")+1)).append("/dummy");
			paths.add(stringBuilder.toString());
			// The builder is emptied for the next chunk.
			stringBuilder.delete(0, stringBuilder.length());
		}
		
		// Write connection of the last chunk's grid, which the check above makes the grid of every
		// chunk.
		setDFSConnection(blkId,false);
		mergeChunks(finalPath,paths);
		return blkId;
	}

  /*method to merge multiple chunks of the same file (given their paths in zfs) into one file.*/

  void mergeChunks(String finalPath, List<String> paths) throws DFSException, IOException {
    // Checks that the final path is new and that every chunk folder exists, then hands the full
    // paths to the connection. The block id comes from the last chunk: in "mpc/f/c2/blk_7/dummy"
    // it is the text from "blk_" to the next slash, "blk_7".
    ArrayList<String> dfsPaths = new ArrayList<String>();
    String finalBlockId = null;
    Path fPath = getCompletePath(finalPath);

    if (dfs.exists(fPath)) {
      throw new DFSException("Final Path already exists, it has to be unique,");
    }

    for (int i = 0; i < paths.size(); i++) {
      String chunk = paths.get(i);
      LOG.info("Chunk:" + chunk);
      if (i == paths.size() - 1) {
        int index = chunk.indexOf("blk_");
        finalBlockId = chunk.substring(index, chunk.indexOf("/", index));
      }
      // The chunk's folder without its last segment, placed under basePath.
      Path completePath = getCompletePath(chunk.substring(0, chunk.lastIndexOf("/")));
      if (!dfs.exists(completePath)) {
        throw new DFSException("Chunk not available in dfs:" + completePath);
      }
      // The last segment is put back on the full path before it goes to the connection.
      dfsPaths.add(completePath.toString() + "/dummy");
    }

    dfs.mergeChunks(fPath.toString(), finalBlockId, dfsPaths);
  }

  /**
   * Chunk paths look like "mpc/FILE_NAME/c1/largeResource": that prefix, that suffix and exactly
   * three slashes. A write connection is opened if none is held, and the path must not already
   * exist under basePath.
   */
  private void validateChunkPath(String filePath) throws DFSException, IOException {
    validateFilePath(filePath);

    if (!(( filePath.startsWith("mpc/") ) && ( filePath.endsWith("/largeResource") ))) {
      throw new DFSException("ChunkPath has to follow the following convention  'mpc/FILE_NAME/c1/largeResource' where FILE_NAME is the name of the file, and c1,c2 are chunks inputPath:" + filePath);
    }
    int count = 0;
    // Counts slashes by repeated indexOf; "mpc/f/c1/largeResource" has three,
    // "mpc/f/largeResource" two.
    for (int index = filePath.indexOf("/"); index != -1; index = filePath.indexOf("/", index + 1)) {
      count++;
    }
    if (count != 3) {
      throw new DFSException("ChunkPath has to follow the following convention  'mpc/FILE_NAME/c1/largeResource' where FILE_NAME is the name of the file, and c1,c2 are chunks");
    }

    if (dfs == null) {
      setDFSConnection("", true);
    }
    if (dfs.exists(getCompletePath(filePath))) {
      throw new DFSException("filePath already exists, cannot be chunkPath");
    }

  }

  /*
   * <p>Writes to the archival environment using <code>ArchivalWriteHandler</code>.</p>
   *
   * @params request - JSON holding the keys below.
   * @params filePath - path in dfs to create file to.
   * @params bigFileWrite - flag to indicate whether large chunks of file would be written.
   * @params fileSize - size of file to be written to archival environment.
   * @return <code>OutputStream</code> to write byte array data to DFS.
   */
  public OutputStream writeInArchival(JSONObject request) throws DFSException {
    // Public archival entry: write-mode and user checks, then path validation in the private form.
    verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
    verifyUserContext();
    return writeInArchival(request, true);
  }

  /**
   * Shared by the public entry and write(JSONObject), which skips the path checks. The client type
   * must be allowed archival writes; a JSON error is only logged, and ArchivalWriteHandler
   * receives this client and the whole request.
   */
  private OutputStream writeInArchival(JSONObject request, boolean validateArchWritePath) throws DFSException {
    String filePath = null;
    boolean bigFileWrite = false;
    long fileSize = 0;
    try {        
      if(!DFSClientPool.isArchWriteAllowed(getClientType())){
        throw new DFSException("Arch Write is not allowed.");
      }
      
      filePath  = request.has("filePath") ? request.getString("filePath") : null;
      if(filePath == null){
        throw new DFSException("filePath cannot be null. kindly check and provide valid input");
      }
      bigFileWrite = request.has("bigFileWrite") && request.getBoolean("bigFileWrite");
      fileSize = request.has("fileSize") ? request.getLong("fileSize") : fileSize;
      if(validateArchWritePath){
        validateArchWritePath(filePath, bigFileWrite, fileSize);
      }
    } catch (JSONException e) {
      String errMsg = DFSLogger.getMessage(new Object[] { "error in JSON parsing for ", filePath});
      LOG.info(errMsg);
    }
    ArchivalWriteHandler archivalWriteHandler = new ArchivalWriteHandler();
    return archivalWriteHandler.writeArch(this, request);    
  }
  
  /**
   * <p>Writes to DFS with the options given in the JSON input.</p>
   * <p>overwrite indicates whether to overwrite the file.</p>
   *
   * @params filePath - path in dfs to create file to.
   * @params overwrite - flag which specifies whether to overwrite the file or not.
   * @params replicationCount - no of replication for the file.
   * @return <code>OutputStream</code> to write byte array data to DFS.
   */
  
  public OutputStream write(JSONObject json) throws DFSException {
    // Main file write. It validates the path and the big or small file rules, opens a write
    // connection if none is held, takes a WRITE permit or counts the file against the atomic
    // limit, and creates the file, wrapping the stream in GZIPOutputStream here when compression
    // is gzip. Server errors become coded DFSExceptions; capacity errors reconnect and retry, and
    // safe mode waits and retries.
    verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
    verifyUserContext();
    if(json == null){
      throw new DFSException("input parameters are null ");
    }
    // Archival writes are used only when requested and allowed for this client type; otherwise
    // archWrite is forced false in the caller's json.
    if(json.has("archWrite") && json.getBoolean("archWrite") && DFSClientPool.isArchWriteAllowed(this.getClientType())){
      return writeInArchival(json, false);
    }else{
    	json.put("archWrite", false);
    }
    
    String filePath = null;
    boolean overwrite = false; 
    short replicationCount = DFSConstants.DEFAULT_REPLICATION;
    boolean drWrite = true;
    boolean useBlockPooling = false;
    boolean bigFileWrite = false;
    long fileSize = 0;
    //Set default values
    long blockSize = getDefaultBlockSize();
    // gzipWrite => compressionKind( none or gzip)
    String compressionKind = "gzip";   
    boolean checkFileAvailability = false;
    
    try {
      filePath  = json.has("filePath") ? json.getString("filePath") : filePath;
      overwrite = json.has("overwrite") ? json.getBoolean("overwrite") : overwrite;
      replicationCount = (short) (json.has("replicationCount") ? json.getInt("replicationCount") : replicationCount);
      drWrite = json.has("drWrite") ? json.getBoolean("drWrite") : drWrite;

      useBlockPooling = json.has("useBlockPooling") ? json.getBoolean("useBlockPooling") : useBlockPooling;
      bigFileWrite = json.has("bigFileWrite") ? json.getBoolean("bigFileWrite") : bigFileWrite;
      checkFileAvailability = json.has("checkFileAvailability") && json.getBoolean("checkFileAvailability");
      
      fileSize = json.has("fileSize") ? json.getLong("fileSize") : fileSize;
      blockSize = json.has("blockSize") ? json.getLong("blockSize") : blockSize;
      // compressionKind wins when present; without it, gzipWrite false means "none" and anything
      // else "gzip".
      compressionKind = json.has("compressionKind") ? json.getString("compressionKind") : (json.has("gzipWrite") && !json.getBoolean("gzipWrite")) ? "none" : "gzip";
     } catch (JSONException e) {
      String errMsg = DFSLogger.getMessage(new Object[] { "error in JSON parsing for ", filePath});
      LOG.info(errMsg);
    }


    logInfoMessage(DFSLogger.getMessage(new Object[] { "write", json }));
    validateFilePath(filePath);
    Path path = getCompletePath(filePath);
    //check and add the path for appending atomic set
    //if set already contains it will throw exception
    checkAndAddInAtomicSet(path.toString());

    // validateBigFileWrite returns true or throws, so a big-file request either passes all
    // big-file rules or fails here.
    if (bigFileWrite) {
      bigFileWrite = validateBigFileWrite(filePath, fileSize);
    }
    // Reached when no big-file write was requested.
    if (!bigFileWrite) {
      validateSmallFileWrite(filePath);
    }

    if (overwrite) {
      LOG.warn("overwrite is deprecated, kindly use resource model, writeAsResource api instead.");
    }

    // Created lazily; once held, the connection serves later writes until a capacity error forces
    // a new one.
    if ( dfs == null) {
      setDFSConnection("", true);
    }
    // In a counted atomic write the file count takes the place of the rate-limit permit.
    if(atomic && atomicWithCount)
    {
        checkAndUpdateFileCount();
    }
    else
    {
        DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.WRITE, basePath);
    }
    try {
      // Defaults to true and is asked from the pool only for writable clients.
      boolean availability = true;
      if (getForWritable()) {
        availability = DFSClientPool.checkNNCapacity(nameNodeString);
      }
      
      LogsClient.pushDFSApiUsageDetails("write", path.toString(), nameNodeString, "");
      
      // Sets the block-pooling switch on the connection before create.
      validateBlockPooling(useBlockPooling);
      JSONObject jsonObject = new JSONObject();
      // All create options travel in one JSON object; replication and blockSize come from the
      // request or the defaults.
      jsonObject
      .put("path", path.toString())
      .put("overwrite", overwrite)
      .put("bufferSize", BUFFER)
      .put("replication", replicationCount)
      .put("blockSize", blockSize)
      .put("compressionKind", compressionKind)
      .put("drWrite", drWrite)
	  .put("availability", availability)
	  .put("bigFileWrite", bigFileWrite)
	  .put("fileSize", fileSize)
	  .put("checkFileAvailability", checkFileAvailability)
      ;
      
      adjustMinReplication(jsonObject);
      // The stream is wrapped here, so bytes are gzip-compressed before they reach the
      // connection's stream.
      if (compressionKind.equals("gzip")) {
        return new GZIPOutputStream(dfs.create(jsonObject));
      } else {
        return dfs.create(jsonObject);
      }
    } catch (RemoteException re) {
      try {
        String pathStr = path.toString();
        String exceptionTrace = StringUtils.stringifyException(re);
        // Messages are matched by text, in this order. The capacity cases reconnect with
        // setDFSConnection("", true), which drops the current connection because "" matches no
        // grid, and then call write again with the same json.
        if (re.getMessage().contains("MIN_REPLICATION")) {
          String errMsg = DFSLogger.getMessage(new Object[] { "MinReplication not met for ", path});
          LOG.info(errMsg);
          String clientName = dfs.getClientName();
          dfs.sendErrorReport("WRITE_FILE", pathStr, DFSConstants.MIN_REPLICATION_NOT_MET, errMsg, clientName, exceptionTrace, "MIN_REPLICATION_NOT_MET");
          throw new DFSException(errMsg, DFSConstants.MIN_REPLICATION_NOT_MET);
        } else if (re.getMessage().contains("has been locked, please unlock for further operation")) {
          String errMsg = DFSLogger.getMessage(new Object[] { path," has been locked, please unlock for further operation"});
          LOG.info(errMsg);
          pushLog("WRITE_FILE", pathStr, DFSConstants.LOOKUP_LOCKED, errMsg, exceptionTrace, "LOOKUP_LOCKED");
          throw new DFSException(errMsg, DFSConstants.LOOKUP_LOCKED);
        } else if (re.getMessage().contains(" lookup is already assigned for big file")) {
          String errMsg = DFSLogger.getMessage(new Object[] { path," has been assigned already to a big file, please use distinct distinct lookup/path"});
          LOG.info(errMsg);
          String clientName = dfs.getClientName();
          dfs.sendErrorReport("WRITE_FILE", pathStr, DFSConstants.BIG_FILE_LOOKUP_ALREADY_AVAILABLE, errMsg, clientName, exceptionTrace, "BIG_FILE_LOOKUP_ALREADY_AVAILABLE");          
          throw new DFSException(errMsg, DFSConstants.BIG_FILE_LOOKUP_ALREADY_AVAILABLE);
        } else if (re.getMessage().equals("DFS NameNode Capacity Reached, try another NameNode")) {
          String errMsg = DFSLogger.getMessage(new Object[] { path," DFS NameNode Capacity Reached, try another NameNode"});
          pushLog("WRITE_FILE", pathStr, DFSConstants.NN_BLOCK_CAPACITY_REACHED, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
          setDFSConnection("", true);
          return write(json);
        } else if (re.getMessage().contains("Namenode Block Count reached its threshold")) {
          String errMsg = DFSLogger.getMessage(new Object[] { path," Namenode Block Count reached its threshold, try another NameNode"});
          pushLog("WRITE_FILE", pathStr, DFSConstants.NN_BLOCK_CAPACITY_REACHED, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
          LOG.info(errMsg);
          setDFSConnection("", true);
          // The block-count case also turns off forWritable, so the retry skips the capacity
          // check.
          setForWritable(false);
          return write(json);
        } else {
          String errMsg = DFSLogger.getMessage(new Object[] { path," Write Operation failed"});
          pushLog("WRITE_FILE", pathStr, DFSConstants.WRITE_OPERATION_FAILED, errMsg, exceptionTrace, "WRITE_OPERATION_FAILED");
          throw new DFSException(re.getMessage(), re, DFSConstants.WRITE_OPERATION_FAILED);
        }
      } catch (Exception ie) {
        LOG.info("Error occurred during Write operation:: " + StringUtils.stringifyException(ie) + " " + filePath);
        // Coded errors from the branches above go to the caller unless the original error was safe
        // mode; otherwise handleSafeMode waits, throwing if safe mode persists or the error was
        // not safe mode, and the write is retried.
        if (ie instanceof DFSException && !isSafeModeException(re)) {
          throw (DFSException) ie;
        }
        handleSafeMode(re);
        return write(json);
      }
    } catch (UndeclaredThrowableException ut) {
      // An UndeclaredThrowableException ends any atomic write on this client and unwraps the
      // underlying cause.
      atomic = false;
      atomicLimit = 0;
      atomicFileCount = 0;
      atomicWithCount = false;
      enableAtomicSizeLimit(false);
      Throwable th = ut.getUndeclaredThrowable();
      if (th != null) {
        throw new DFSException(th.getMessage(), th);
      } else {
        // Without a cause the original exception is rethrown unchanged.
        throw ut;
      }
    } catch (IOException io) {
      String pathStr = path.toString();
      String exceptionTrace = StringUtils.stringifyException(io);
      LOG.info("Error while doing write api :: " + filePath + " " + StringUtils.stringifyException(io));
      // IOException messages are matched like the RemoteException ones, with the same reconnect
      // and retry for capacity errors.
      if (io.getMessage().endsWith("has been locked, please unlock for further operation")) {
        String errMsg = DFSLogger.getMessage(new Object[] { path," has been locked, please unlock for further operation"});
        LOG.info(errMsg);
        pushLog("WRITE_FILE", pathStr, DFSConstants.LOOKUP_LOCKED, errMsg, exceptionTrace, "LOOKUP_LOCKED");
        throw new DFSException(io.getMessage(), io, LOOKUP_LOCKED);
      } else if (io.getMessage().equals("DFS NameNode Capacity Reached, try another NameNode")) {
        String errMsg = DFSLogger.getMessage(new Object[] { path," DFS NameNode Capacity Reached, try another NameNode"});
        pushLog("WRITE_FILE", pathStr, DFSConstants.NN_BLOCK_CAPACITY_REACHED, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
        setDFSConnection("", true);
        return write(json);
      } else if (io.getMessage().contains("Namenode Block Count reached its threshold")) {
        String errMsg = DFSLogger.getMessage(new Object[] { path," DFS Namenode Block Count reached its threshold, try another NameNode"});
        pushLog("WRITE_FILE", pathStr, DFSConstants.NN_BLOCK_CAPACITY_REACHED, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
        LOG.info(errMsg);
        setDFSConnection("", true);
        setForWritable(false);
        return write(json);
      } else if (io.getMessage().startsWith("File Already available")) {
        String errMsg = DFSLogger.getMessage(new Object[] { path," File Already available"});
        pushLog("WRITE_FILE", pathStr, DFSConstants.FILE_ALREADY_AVAILABLE, errMsg, exceptionTrace, "FILE_ALREADY_AVAILABLE");
        throw new DFSException("File Already available", io, DFSConstants.FILE_ALREADY_AVAILABLE);
      } else {
        String errMsg = DFSLogger.getMessage(new Object[] { path," Write Operation failed"});
        pushLog("WRITE_FILE", pathStr, DFSConstants.WRITE_OPERATION_FAILED, errMsg, exceptionTrace, "WRITE_OPERATION_FAILED");
        throw new DFSException(io.getMessage(), io);
      }
    } catch (Exception e) {
      LOG.info("Error while doing write api :: " + filePath + " " + StringUtils.stringifyException(e));
      throw new DFSException(e.getMessage(), e);
    }
  }
  
  /**
   * Adds minReplication to the create options only when this client's value differs from the
   * pool's, e.g. client 2 against pool 1.
   */
  private void adjustMinReplication(JSONObject jsonObject) {
    if (minReplication != DFSClientPool.getMinReplication()) {
      jsonObject.put("minReplication", minReplication);
    }
  }
  
  /**
   * <p>Writes to DFS with specified overwriteflag and replication factor.</p>
   * <p>overwriteflag indicates whether to overwrite the file.</p>
   *
   * @params path - absolute path in dfs to create file to.
   * @params overwriteflag - flags which specifies whether to overwrite the file or not.
   * @params replicationCount - no of replication for the file.
   * @return <code>OutputStream</code> to write byte array data to DFS.
   */
  @Deprecated
  public OutputStream write(String filePath, boolean overwrite, short replicationCount, boolean gzipWrite, boolean drWrite) throws DFSException {
    // Positional write kept for older callers; unlike write(JSONObject) it has no big-file or
    // atomic-set handling and passes compression to the connection through gzipWrite instead of
    // wrapping the stream.
    verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
    verifyUserContext();
    validateFilePath(filePath);
    validateSmallFileWrite(filePath);
    Path path = getCompletePath(filePath);

    if ( dfs == null) {
      setDFSConnection("", true);
    }

    if (overwrite) {
      LOG.warn("overwrite is deprecated, kindly use resource model, writeAsResource api instead.");
    }

    logInfoMessage(DFSLogger.getMessage(new Object[] { "write", filePath, overwrite, replicationCount, gzipWrite, drWrite, getForWritable() }));

    if(atomic && atomicWithCount)
    {
        checkAndUpdateFileCount();
    }
    else
    {
        DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.WRITE, basePath);
    }
    try {
      boolean availability = true;

      if (getForWritable()) {
        availability = DFSClientPool.checkNNCapacity(nameNodeString);
      }
      
      LogsClient.pushDFSApiUsageDetails("write", path.toString(), nameNodeString, "");
      
      // replicationCount -1 means the connection's default replication.
      if (replicationCount != -1) {
         return dfs.create(path, overwrite, BUFFER, replicationCount, getDefaultBlockSize(), gzipWrite, drWrite, availability);
      } else {
         return dfs.create(path, overwrite, BUFFER, gzipWrite, drWrite, availability);
      }
    } catch (RemoteException re) {
      try {
        String pathStr = path.toString();
        String exceptionTrace = StringUtils.stringifyException(re);
        if (re.getMessage().contains("MIN_REPLICATION")) {
          String errMsg = DFSLogger.getMessage(new Object[] { "MinReplication not met for ", path});
          LOG.info(errMsg);
          String clientName = dfs.getClientName();
          dfs.sendErrorReport("WRITE_FILE", pathStr, DFSConstants.MIN_REPLICATION_NOT_MET, errMsg, clientName, exceptionTrace, "MIN_REPLICATION_NOT_MET");
          throw new DFSException(errMsg, DFSConstants.MIN_REPLICATION_NOT_MET);
        } else if (re.getMessage().contains("has been locked, please unlock for further operation")) {
          String errMsg = DFSLogger.getMessage(new Object[] { path, " has been locked, please unlock for further operation" });
          LOG.info(errMsg);
          pushLog("WRITE_FILE", pathStr, DFSConstants.LOOKUP_LOCKED, errMsg, exceptionTrace, "LOOKUP_LOCKED");
          throw new DFSException(errMsg, DFSConstants.LOOKUP_LOCKED);
        } else if (re.getMessage().contains(" lookup is already assigned for big file")) {
          String errMsg = DFSLogger.getMessage(new Object[] { path, " has been assigned already to a big file, please use distinct distinct lookup/path" });
          LOG.info(errMsg);
          String clientName = dfs.getClientName();
          dfs.sendErrorReport("WRITE_FILE", pathStr, DFSConstants.BIG_FILE_LOOKUP_ALREADY_AVAILABLE, errMsg, clientName, exceptionTrace, "BIG_FILE_LOOKUP_ALREADY_AVAILABLE");
          throw new DFSException(errMsg, DFSConstants.BIG_FILE_LOOKUP_ALREADY_AVAILABLE);
        } else if (re.getMessage().equals("DFS NameNode Capacity Reached, try another NameNode")) {
          String errMsg = DFSLogger.getMessage(new Object[] { path, " DFS NameNode Capacity Reached, try another NameNode" });
          pushLog("WRITE_FILE", pathStr, DFSConstants.NN_BLOCK_CAPACITY_REACHED, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
          setDFSConnection("", true);
          // Reconnected through setDFSConnection("", true), then the same arguments are tried
          // again.
          return write(filePath, overwrite, replicationCount,gzipWrite, drWrite);
        } else if (re.getMessage().contains("Namenode Block Count reached its threshold")) {
          String errMsg = DFSLogger.getMessage(new Object[] { path, " Namenode Block Count reached its threshold, try another NameNode" });
          pushLog("WRITE_FILE", pathStr, DFSConstants.NN_BLOCK_CAPACITY_REACHED, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
          LOG.info(errMsg);
          setDFSConnection("", true);
          setForWritable(false);
          return write(filePath, overwrite, replicationCount,gzipWrite, drWrite);
        } else {
          String errMsg = DFSLogger.getMessage(new Object[] { path, " Write Operation failed" });
          pushLog("WRITE_FILE", pathStr, DFSConstants.WRITE_OPERATION_FAILED, errMsg, exceptionTrace, "WRITE_OPERATION_FAILED");
          throw new DFSException(re.getMessage(),re, DFSConstants.WRITE_OPERATION_FAILED);
        }
      } catch (Exception ie) {
        LOG.info("Error occurred during Write operation:: " + StringUtils.stringifyException(ie) + " " + filePath);
        if (ie instanceof DFSException && !isSafeModeException(re)) {
          throw (DFSException) ie;
        }
        handleSafeMode(re);
        return write(filePath, overwrite, replicationCount,gzipWrite, drWrite);
      }
    } catch (UndeclaredThrowableException ut) {
      atomic = false;
      atomicLimit = 0;
      atomicFileCount = 0;
      atomicWithCount = false;
      enableAtomicSizeLimit(false);
      Throwable th = ut.getUndeclaredThrowable();
      if (th != null) {
        LOG.info(StringUtils.stringifyException(th));
        throw new DFSException(th.getMessage(), th);
      } else {
        LOG.info(StringUtils.stringifyException(ut));
        throw ut;
      }
    } catch (IOException io) {
      String pathStr = path.toString();
      String exceptionTrace = StringUtils.stringifyException(io);
      LOG.info("Error while doing write api :: " + filePath + " " + StringUtils.stringifyException(io));
      if (io.getMessage().endsWith("has been locked, please unlock for further operation")) {
        String errMsg = DFSLogger.getMessage(new Object[] { path, " has been locked, please unlock for further operation" });
        LOG.info(errMsg);
        pushLog("WRITE_FILE", pathStr, DFSConstants.LOOKUP_LOCKED, errMsg, exceptionTrace, "LOOKUP_LOCKED");
        throw new DFSException(io.getMessage(),io,LOOKUP_LOCKED);
      } else if (io.getMessage().equals("DFS NameNode Capacity Reached, try another NameNode")) {
        String errMsg = DFSLogger.getMessage(new Object[] { path, " DFS NameNode Capacity Reached, try another NameNode" });
        pushLog("WRITE_FILE", pathStr, DFSConstants.NN_BLOCK_CAPACITY_REACHED, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
        setDFSConnection("", true);
        return write(filePath, overwrite, replicationCount,gzipWrite, drWrite);
      } else if (io.getMessage().contains("Namenode Block Count reached its threshold")) {
        String errMsg = DFSLogger.getMessage(new Object[] { path, " DFS Namenode Block Count reached its threshold, try another NameNode" });
        pushLog("WRITE_FILE", pathStr, DFSConstants.NN_BLOCK_CAPACITY_REACHED, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
        LOG.info(errMsg);
        setDFSConnection("", true);
        setForWritable(false);
        return write(filePath, overwrite, replicationCount,gzipWrite, drWrite);
      } else if (io.getMessage().startsWith("File Already available")) {
        String errMsg = DFSLogger.getMessage(new Object[] { path, " File Already available" });
        pushLog("WRITE_FILE", pathStr, DFSConstants.FILE_ALREADY_AVAILABLE, errMsg, exceptionTrace, "FILE_ALREADY_AVAILABLE");
        throw new DFSException("File Already available", io, DFSConstants.FILE_ALREADY_AVAILABLE);
      } else {
        String errMsg = DFSLogger.getMessage(new Object[] { path, " Write Operation failed" });
        pushLog("WRITE_FILE", pathStr, DFSConstants.WRITE_OPERATION_FAILED, errMsg, exceptionTrace, "WRITE_OPERATION_FAILED");
        throw new DFSException(io.getMessage(),io);
      }
    } catch (Exception e) {
      LOG.info("Error while doing write api :: " + filePath + " " + StringUtils.stringifyException(e));
      throw new DFSException(e.getMessage(),e);
    }
  }

  /**
   * <p>Updates an existing resource; the request needs resourceId, blockId and filePath.</p> 
   *
   * @params request - JSON holding the resource details
   * @return <code>OutputStream</code> to write byte array data to DFS.
   */  

  public OutputStream updateResource(JSONObject request) throws DFSException {
    // Update entry: requires resourceId, blockId and filePath, then marks the request for
    // writeAsResource. The caller's request is modified.
    String resourceId  = request.has("resourceId") ? request.getString("resourceId") : null;;
    String blockId   = request.has("blockId") ? request.getString("blockId") : null;
    String filePath = request.has("filePath") ? request.getString("filePath") : null;
    if (resourceId != null && filePath != null && blockId != null) {
      request.put("updateResource", true);
      return writeAsResource(request);
    } else {
      throw new DFSException("Either ResourceId / blockId / filepath is invalid kindly check the input: " + request);
    }
  }

    /**
     * Writes a file in the resource model. A plain write gets an epoch ULID and keeps filePath. An
     * update checks that the old resource exists, writes under filePath + "#_" + a new random ULID
     * and records the old resource for later deletion. The WriteResponse set here carries the
     * grid, the new ULID and the stored path.
     */
    public OutputStream writeAsResource(JSONObject request) throws DFSException {
        verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
        verifyUserContext();
        if (request == null) {
            throw new DFSException("input parameters are null ");
        }
        String filePath = request.has("filePath") ? request.getString("filePath") : null;
        // drWrite and gzipWrite default to true, bigFileWrite to false, when their keys are
        // missing.
        boolean drWrite = !request.has("drWrite") || request.getBoolean("drWrite");
        boolean bigFileWrite = request.has("bigFileWrite") && request.getBoolean("bigFileWrite");
        long fileSize = request.has("fileSize") ? request.getLong("fileSize") : 0L;
        boolean gzipWrite = !request.has("gzipWrite") || request.getBoolean("gzipWrite");
        boolean isUpdateReq = request.has("updateResource") && request.getBoolean("updateResource");
        // Defaults to true; it is handed to the ResourceHandler of a non-atomic update.
        boolean deleteOldResource = !request.has("deleteOldResource")||request.getBoolean("deleteOldResource");
        // Removed so each retry can put back the original flag explicitly through
        // request.put("updateResource", isUpdateReq).
        request.remove("updateResource");
        Path path;
        String resourceId = null;
        String blockId = null;
        String filePathWithResource = null;
        boolean isNotEpochResourceId = true;
        Ulid ulid ;
        if (filePath == null) {
            throw new DFSException("filePath cannot be null. kindly check and provide proper filepath");
        }
        if (isUpdateReq) {
            // Outside an atomic write each update gets its own ResourceHandler; inside one the
            // atomic holder records the old resource.
            if(!atomic) {
                resourceHandler = new ResourceHandler(this);
                resourceHandler.setDeleteOldResource(deleteOldResource);
            }
            resourceId = request.has("resourceId") ? request.getString("resourceId") : null;
            blockId = request.has("blockId") ? request.getString("blockId") : null;
            // When resourceId is not a valid resource id, the old resource is looked for under the
            // plain filePath instead of filePath + "#_" + resourceId.
            isNotEpochResourceId = UlidFactory.isValidResourceId(resourceId);
            boolean isAvail = true;
            if(isNotEpochResourceId) {
                // The existence check reads from the master, without a remote read or a permit.
                isAvail = validateOldResource(constructFilePath(filePath, resourceId), blockId);
            } else {
                isAvail = validateOldResource(filePath, blockId);
            }
            // A missing old resource clears the handler made above before failing.
            if(!isAvail){
                resourceHandler = null;
                throw new DFSException("Old Resource is not available, Kindly check the input:" + request);
            }
            ulid = UlidFactory.randomULID();
            filePathWithResource = constructFilePath(filePath, ulid.toString());
        } else {
            ulid = UlidFactory.randomEpochULID();
            filePathWithResource = filePath;
        }
        validateFilePath(filePathWithResource);
        path = getCompletePath(filePathWithResource);
        // The stored name, resource id included, is what the atomic holder records.
        checkAndAddInAtomicSet(path.toString());
        if (bigFileWrite) {
            bigFileWrite = validateBigFileWrite(filePathWithResource, fileSize);
        }
        if (!bigFileWrite) {
            validateSmallFileWrite(filePathWithResource);
        }
        if (dfs == null) {
            setDFSConnection("", true);
        }
        if(atomic && atomicWithCount) {
            checkAndUpdateFileCount();
        }
        else
            DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.WRITE, basePath);
        try
        {
            boolean availability = true;
            if (getForWritable()) {
                availability = DFSClientPool.checkNNCapacity(nameNodeString);
            }
            LogsClient.pushDFSApiUsageDetails("writeAsResource", path.toString(), nameNodeString, "");
            // Compression is passed to the connection as "gzipWrite" or "none"; unlike
            // write(JSONObject), no GZIPOutputStream is added here.
            String compressionKind = gzipWrite ? "gzipWrite" : "none";
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("path", path.toString()).put("overwrite", false)
                    .put("bufferSize", BUFFER).put("compressionKind", compressionKind)
                    .put("drWrite", drWrite).put("availability", availability)
                    .put("bigFileWrite", bigFileWrite).put("fileSize", fileSize);
            // Update requests tell the connection which old resource is being replaced.
            if (isUpdateReq) {
                String oldResourcePath = null;
                if(isNotEpochResourceId) {
                    oldResourcePath = getCompletePath(constructFilePath(filePath, resourceId)).toString();
                }else
                    oldResourcePath = getCompletePath(filePath).toString();
                jsonObject.put("oldResourcePath", oldResourcePath)
                        .put("oldResourceBlockId", blockId);
                // The same old resource is recorded with the active trackers for deletion or
                // rollback.
                checkAndAddOldResource(oldResourcePath, blockId);
            }
            adjustMinReplication(jsonObject);
            FSDataOutputStream out = dfs.create(jsonObject);
            // The response is kept on the client for getWriteResponse and cleanup, and handed to
            // the connection.
            currentWriteResponse = new WriteResponse.WriteResponseBuilder(nameNodeString, ulid.toString(), path.toString()).build();
            currentWriteResponse.setResourceHandler(resourceHandler);
            dfs.setCurrentWriteResponse(currentWriteResponse);
            return out;
        } catch (RemoteException re) {
            try {
                String pathStr = path.toString();
                String exceptionTrace = StringUtils.stringifyException(re);
                if (re.getMessage().contains("MIN_REPLICATION")) {
                    String errMsg = DFSLogger.getMessage(new Object[]{"MinReplication not met for ", path});
                    LOG.info(errMsg);
                    String clientName = dfs.getClientName();
                    dfs.sendErrorReport("WRITE_FILE", pathStr, DFSConstants.MIN_REPLICATION_NOT_MET, errMsg, clientName, exceptionTrace, "MIN_REPLICATION_NOT_MET");
                    throw new DFSException(errMsg, DFSConstants.MIN_REPLICATION_NOT_MET);
                } else if (re.getMessage().contains("has been locked, please unlock for further operation")) {
                    String errMsg = DFSLogger.getMessage(new Object[]{path, " has been locked, please unlock for further operation"});
                    LOG.info(errMsg);
                    pushLog("WRITE_FILE", pathStr, DFSConstants.LOOKUP_LOCKED, errMsg, exceptionTrace, "LOOKUP_LOCKED");
                    throw new DFSException(errMsg, DFSConstants.LOOKUP_LOCKED);
                } else if (re.getMessage().contains(" lookup is already assigned for big file")) {
                    String errMsg = DFSLogger.getMessage(new Object[]{path, " has been assigned already to a big file, please use distinct distinct lookup/path"});
                    LOG.info(errMsg);
                    throw new DFSException(errMsg, DFSConstants.BIG_FILE_LOOKUP_ALREADY_AVAILABLE);
                } else if (re.getMessage().equals("DFS NameNode Capacity Reached, try another NameNode")) {
                    String errMsg = DFSLogger.getMessage(new Object[]{path, " DFS NameNode Capacity Reached, try another NameNode"});
                    pushLog("WRITE_FILE", pathStr, DFSConstants.NN_BLOCK_CAPACITY_REACHED, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
                    setDFSConnection("", true);
                    return writeAsResource(request.put("updateResource", isUpdateReq));
                } else if (re.getMessage().contains("Namenode Block Count reached its threshold")) {
                    String errMsg = DFSLogger.getMessage(new Object[]{path, " Namenode Block Count reached its threshold, try another NameNode"});
                    pushLog("WRITE_FILE", pathStr, DFSConstants.NN_BLOCK_CAPACITY_REACHED, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
                    LOG.info(errMsg);
                    setDFSConnection("", true);
                    setForWritable(false);
                    return writeAsResource(request.put("updateResource", isUpdateReq));
                } else {
                    String errMsg = DFSLogger.getMessage(new Object[]{path, " Write Operation failed"});
                    pushLog("WRITE_FILE", pathStr, DFSConstants.WRITE_OPERATION_FAILED, errMsg, exceptionTrace, "WRITE_OPERATION_FAILED");
                    throw new DFSException(re.getMessage(), re, DFSConstants.WRITE_OPERATION_FAILED);
                }
            } catch (Exception ie) {
                LOG.info("Error occurred during overwrite operation:: " + StringUtils.stringifyException(ie) + " " + filePath);
                if (ie instanceof DFSException && !isSafeModeException(re)) {
                    throw (DFSException) ie;
                }
            }
            // Reached after safe-mode errors and unexpected failures; when safe mode has cleared,
            // control falls through to the retry at the end of the method.
            handleSafeMode(re);
        } catch (UndeclaredThrowableException ut) {
            atomic = false;
            atomicWithCount = false;
            atomicFileCount = 0;
            atomicLimit = 0;
            Throwable th = ut.getUndeclaredThrowable();
            if (th != null) {
                throw new DFSException(th.getMessage(), th);
            } else
                throw ut;
        } catch (IOException io) {
            String pathStr = path.toString();
            String exceptionTrace = StringUtils.stringifyException(io);
            LOG.info("Error while doing overwrite api :: " + filePath + " " + StringUtils.stringifyException(io));
            if (io.getMessage().endsWith("has been locked, please unlock for further operation")) {
                String errMsg = DFSLogger.getMessage(new Object[]{path, " has been locked, please unlock for further operation"});
                LOG.info(errMsg);
                pushLog("WRITE_FILE", pathStr, DFSConstants.LOOKUP_LOCKED, errMsg, exceptionTrace, "LOOKUP_LOCKED");
                throw new DFSException(io.getMessage(), io, LOOKUP_LOCKED);
            } else if (io.getMessage().equals("DFS NameNode Capacity Reached, try another NameNode")) {
                String errMsg = DFSLogger.getMessage(new Object[]{path, " DFS NameNode Capacity Reached, try another NameNode"});
                pushLog("WRITE_FILE", pathStr, DFSConstants.NN_BLOCK_CAPACITY_REACHED, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
                // Capacity IOExceptions reconnect and fall through to the same final retry.
                setDFSConnection("", true);
            } else if (io.getMessage().contains("Namenode Block Count reached its threshold")) {
                String errMsg = DFSLogger.getMessage(new Object[]{path, " DFS Namenode Block Count reached its threshold, try another NameNode"});
                pushLog("WRITE_FILE", pathStr, DFSConstants.NN_BLOCK_CAPACITY_REACHED, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
                LOG.info(errMsg);
                setDFSConnection("", true);
                setForWritable(false);
            } else {
                String errMsg = DFSLogger.getMessage(new Object[]{path, " Write Operation failed"});
                pushLog("WRITE_FILE", pathStr, 119, errMsg, exceptionTrace, "OVERWRITE_OPERATION_FAILED");
                throw new DFSException(io.getMessage(), io);
            }
        } catch (Exception e) {
            LOG.info("Error while doing overwrite api :: " + filePath + " " + StringUtils.stringifyException(e));
            throw new DFSException(e.getMessage(), e);
        }

        // Shared retry for the fall-through cases, with the update flag restored in the request;
        // the new attempt picks a fresh ULID.
        return writeAsResource(request.put("updateResource", isUpdateReq));
    }


    /**
     * Existence check used before an update: master read, no remote, no permit.
     */
    private boolean validateOldResource(String filePath, String blockId) throws DFSException {
        return exists(filePath, blockId, true, false, true);
    }

    // A resource path is the file path and the resource id joined by "#_".
    String constructFilePath(String filePath, String resourceId) throws DFSException {
        // Both parts must be non-empty: "a.txt" and "01ABC" give "a.txt#_01ABC".
        if (InputValidationUtil.isNullOrEmpty(filePath) || InputValidationUtil.isNullOrEmpty(resourceId)) {
            throw new DFSException("Invalid resourceId / filepath ::" + filePath + " resourceId:" + resourceId);
        }
        return filePath + "#_" + resourceId;
    }

    /**
     * Splits a stored name at "#_": "a.txt#_01ABC" gives file "a.txt" and resource "01ABC"; a name
     * without the marker gets a null resource id. With more than one marker only the first two
     * parts are kept.
     */
    private FileResourceInfo constructFileResourceInfo(String fileName) throws DFSException {
        if (fileName.contains("#_")) {
            String vals[] = fileName.split("#_");
            return new FileResourceInfo(vals[0], vals[1]);
        }
        return new FileResourceInfo(fileName, null);
    }


    /**
     * read(JSONObject) already applies the resource id.
     */
    public InputStream readFromResource(JSONObject request) throws DFSException {
        return read(request);
    }

    // Block pooling is enabled only when both the caller and the pool allow it.
    private void validateBlockPooling(boolean useBlockPooling) {
        boolean useBP = false;
        // The flag is written into the write connection's Configuration, so it stays in force for
        // later creates on that connection until the next write sets it again.
        Configuration conf = dfs.getConf();
        if (useBlockPooling && DFSClientPool.useBlockPooling) {
            useBP = true;
        }
        conf.setBoolean("dfs.block.pooling.enable", useBP);
        LOG.debug("useBP:" + useBP);
    }


    /**
     * Deprecated overwrite of a file in an existing block, through the current write connection.
     * The block id must match blockIdRegex; safe mode waits and retries, and capacity errors
     * reconnect and retry.
     */
    @Deprecated
    public OutputStream overwrite(String filePath, String blockId, short replicationCount, boolean gzipWrite, boolean drWrite) throws DFSException {

        verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
        verifyUserContext();

        logInfoMessage(DFSLogger.getMessage(new Object[]{"overwrite", filePath, blockId, replicationCount, gzipWrite, drWrite, getForWritable()}));
        validateFilePath(filePath);
        boolean result = checkBlockId(blockId);
        if (!result) {
            throw new DFSException("invalid blockId  filePath :: " + filePath + " BlockId :: " + blockId);
        }
        Path path = getCompletePath(filePath);
        LOG.warn("overwrite is deprecated, kindly use resource model, writeAsResource api instead.");
        if (dfs == null) {
            setDFSConnection("", true);
        }

        try {
            // The permit sits inside the try, so a refusal lands in the generic catch and is
            // wrapped.
            DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.WRITE, basePath);
            boolean availability = true;
            if (getForWritable()) {
                availability = DFSClientPool.checkNNCapacity(nameNodeString);
            }
            LogsClient.pushDFSApiUsageDetails("overwrite", path.toString(), nameNodeString, blockId);
            return dfs.overwriteFile(path, blockId, BUFFER, replicationCount, getDefaultBlockSize(), gzipWrite, drWrite, availability);
        } catch (RemoteException re) {
            try {
                String pathStr = path.toString();
                String exceptionTrace = StringUtils.stringifyException(re);
                if (re.getMessage().contains("MIN_REPLICATION")) {
                    String errMsg = DFSLogger.getMessage(new Object[]{"MinReplication not met for ", path});
                    LOG.info(errMsg);
                    String clientName = dfs.getClientName();
                    dfs.sendErrorReport("WRITE_FILE", pathStr, DFSConstants.MIN_REPLICATION_NOT_MET, errMsg, clientName, exceptionTrace, "MIN_REPLICATION_NOT_MET");
                    throw new DFSException(errMsg, DFSConstants.MIN_REPLICATION_NOT_MET);
                } else if (re.getMessage().contains("has been locked, please unlock for further operation")) {
                    String errMsg = DFSLogger.getMessage(new Object[]{path, " has been locked, please unlock for further operation"});
                    LOG.info(errMsg);
                    pushLog("WRITE_FILE", pathStr, DFSConstants.LOOKUP_LOCKED, errMsg, exceptionTrace, "LOOKUP_LOCKED");
                    throw new DFSException(errMsg, DFSConstants.LOOKUP_LOCKED);
                } else if (re.getMessage().contains(" lookup is already assigned for big file")) {
                    String errMsg = DFSLogger.getMessage(new Object[]{path, " has been assigned already to a big file, please use distinct distinct lookup/path"});
                    LOG.info(errMsg);
                    String clientName = dfs.getClientName();
                    dfs.sendErrorReport("WRITE_FILE", pathStr, DFSConstants.BIG_FILE_LOOKUP_ALREADY_AVAILABLE, errMsg, clientName, exceptionTrace, "BIG_FILE_LOOKUP_ALREADY_AVAILABLE");
                    throw new DFSException(errMsg, DFSConstants.BIG_FILE_LOOKUP_ALREADY_AVAILABLE);
                } else if (re.getMessage().equals("DFS NameNode Capacity Reached, try another NameNode")) {
                    String errMsg = DFSLogger.getMessage(new Object[]{path, " DFS NameNode Capacity Reached, try another NameNode"});
                    pushLog("WRITE_FILE", pathStr, DFSConstants.NN_BLOCK_CAPACITY_REACHED, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
                    setDFSConnection("", true);
                    return overwrite(filePath, blockId, replicationCount, gzipWrite, drWrite);
                } else if (re.getMessage().contains("Namenode Block Count reached its threshold")) {
                    String errMsg = DFSLogger.getMessage(new Object[]{path, " Namenode Block Count reached its threshold, try another NameNode"});
                    pushLog("WRITE_FILE", pathStr, DFSConstants.NN_BLOCK_CAPACITY_REACHED, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
                    LOG.info(errMsg);
                    setDFSConnection("", true);
                    setForWritable(false);
                    return overwrite(filePath, blockId, replicationCount, gzipWrite, drWrite);
                } else {
                    String errMsg = DFSLogger.getMessage(new Object[]{path, " Write Operation failed"});
                    pushLog("WRITE_FILE", pathStr, DFSConstants.WRITE_OPERATION_FAILED, errMsg, exceptionTrace, "WRITE_OPERATION_FAILED");
                    throw new DFSException(re.getMessage(), re, DFSConstants.WRITE_OPERATION_FAILED);
                }
            } catch (Exception ie) {
                LOG.info("Error occurred during overwrite operation:: " + StringUtils.stringifyException(ie) + " " + filePath);
                if (ie instanceof DFSException && !isSafeModeException(re)) {
                    throw (DFSException) ie;
                }
            }
            // Reached only for safe mode or unexpected failures; handleSafeMode throws unless safe
            // mode has ended.
            handleSafeMode(re);
            return overwrite(filePath, blockId, replicationCount, gzipWrite, drWrite);
        }
        catch (UndeclaredThrowableException ut) {
            atomic=false;
            atomicWithCount=false;
            Throwable th =  ut.getUndeclaredThrowable();
            if(th != null) {
                throw new DFSException(th.getMessage(), th);
            }else
                throw ut;
        } catch (IOException io) {
            String pathStr = path.toString();
            String exceptionTrace = StringUtils.stringifyException(io);
            LOG.info("Error while doing overwrite api :: " + filePath + " " + StringUtils.stringifyException(io));
            if (io.getMessage().endsWith("has been locked, please unlock for further operation")) {
                String errMsg = DFSLogger.getMessage(new Object[]{path, " has been locked, please unlock for further operation"});
                LOG.info(errMsg);
                pushLog("WRITE_FILE", pathStr, DFSConstants.LOOKUP_LOCKED, errMsg, exceptionTrace, "LOOKUP_LOCKED");
                throw new DFSException(io.getMessage(), io, LOOKUP_LOCKED);
            } else if (io.getMessage().equals("DFS NameNode Capacity Reached, try another NameNode")) {
                String errMsg = DFSLogger.getMessage(new Object[]{path, " DFS NameNode Capacity Reached, try another NameNode"});
                pushLog("WRITE_FILE", pathStr, DFSConstants.NN_BLOCK_CAPACITY_REACHED, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
                setDFSConnection("", true);
                return overwrite(filePath, blockId, replicationCount, gzipWrite, drWrite);
            } else if (io.getMessage().contains("Namenode Block Count reached its threshold")) {
                String errMsg = DFSLogger.getMessage(new Object[]{path, " DFS Namenode Block Count reached its threshold, try another NameNode"});
                pushLog("WRITE_FILE", pathStr, DFSConstants.NN_BLOCK_CAPACITY_REACHED, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
                LOG.info(errMsg);
                setDFSConnection("", true);
                setForWritable(false);
                return overwrite(filePath, blockId, replicationCount, gzipWrite, drWrite);
            } else {
                String errMsg = DFSLogger.getMessage(new Object[]{path, " Write Operation failed"});
                pushLog("WRITE_FILE", pathStr, 119, errMsg, exceptionTrace, "OVERWRITE_OPERATION_FAILED");
                throw new DFSException(io.getMessage(), io);
            }
        } catch (Exception e) {
            LOG.info("Error while doing overwrite api :: " + filePath + " " + StringUtils.stringifyException(e));
            throw new DFSException(e.getMessage(), e);
        }
    }

    /**
     * Restores a file from an overwrite backup identified by overWriteId. When oldBlockId is
     * missing or equals blockId only the revert runs; otherwise the new copy under "blk_<new
     * number>/filePath" is deleted and a DR write request is sent for the old block.
     */
    @Deprecated
    public String revertOverWrite(JSONObject json) throws DFSException, IOException {
        verifyUserContext();

        String filePath = null;
        String blockId = null;
        String oldBlockId = null;
        String overwriteId = null;
        boolean result = false;
        boolean deleteNewBlockFile = true;
        try {
            filePath = json.has("filePath") ? json.getString("filePath") : filePath;
            oldBlockId = json.has("oldBlockId") ? json.getString("oldBlockId") : null;
            blockId = json.has("blockId") ? json.getString("blockId") : blockId;
            overwriteId = json.has("overWriteId") ? json.getString("overWriteId") : overwriteId;
        } catch (JSONException je) {
            LOG.info("Exception while parsing json for restoreBackup," + json, je);
        }
        validateFilePath(filePath);
        // Without a distinct old block there is no new copy to remove.
        if (oldBlockId == null || oldBlockId.equals(blockId)) {
            oldBlockId = blockId;
            deleteNewBlockFile = false;
        }
        result = checkBlockId(oldBlockId);
        if (!result) {
            throw new DFSException("Invalid BlockId:" + oldBlockId);
        }
        String oldBlkId = null;
        Path newFilePath = null;
        try {
            // The connection is opened for the old block's grid only when none is held.
            if (dfs == null) {
                setDFSConnection(oldBlockId, false);
            }
            // Folder form of the old block, "NN1:42" becoming "blk_42".
            oldBlkId = "blk_" + oldBlockId.substring(oldBlockId.indexOf(":") + 1);
            result = dfs.revertOverWrite(filePath, oldBlkId, overwriteId);
            if (!result) {
                throw new DFSException("Exception while restoring backup file, kindly retry.");
            }
        } catch (Exception ie) {
            // Any failure, a false result included, is wrapped as a restore failure.
            throw new DFSException("Exception while restoring backup file,", ie);
        }
        if (deleteNewBlockFile) {
            String blkId = "blk_" + blockId.substring(blockId.indexOf(":") + 1);
            // The new copy lives under basePath + "blk_<new number>/" + filePath.
            newFilePath = getCompletePath(blkId + "/" + filePath);
            dfs.delete(newFilePath);
        }
        if (result && oldBlkId != null && deleteNewBlockFile) {
            // The DR request goes to the name node address the pool maps the old block's grid to.
            String nameNodeIp = DFSClientPool.getNameNodeForID(getNameNodeString(oldBlockId));
            DRRequestHandler.sendDRRequest(nameNodeIp, "WRITE", oldBlockId, new String[]{filePath});
        }
        return oldBlockId;
    }


    /**
     * Resource form of restoreDeletedFiles: valid resource ids become stored names, then failed
     * names are mapped back. A failed name without "#_" is matched to the first entry whose
     * filePath it contains; one with "#_" is split into a new FileResourceInfo.
     */
    public List<FileResourceInfo> restoreDeletedResources(String subDir, String blockId, String date, List<FileResourceInfo> fileResourceInfos) throws DFSException, IOException {
        List<String> files = new ArrayList<>();
        for (FileResourceInfo fileResourceInfo : fileResourceInfos) {
            String fileName = fileResourceInfo.filePath;
            if(UlidFactory.isValidResourceId(fileResourceInfo.resourceId)) {
                fileName = constructFilePath(fileResourceInfo.filePath, fileResourceInfo.resourceId);
                files.add(fileName);
            }else
                files.add(fileResourceInfo.filePath);
        }
        List<String> failedFiles = restoreDeletedFiles(subDir, blockId, date, files);
        List<FileResourceInfo> fInfo = new ArrayList<>();
        for (String fName : failedFiles) {
            if (!fName.contains("#_")) {
                FileResourceInfo fInfo1 = fileResourceInfos.stream().filter(k -> fName.contains(k.filePath)).findFirst().orElse(null);
                if(fInfo1!=null) fInfo.add(fInfo1);
            } else
                fInfo.add(constructFileResourceInfo(fName));
        }
        return fInfo;
    }


    /**
     * Restores up to 20 deleted files of one block as of a dd-MM-yyyy day. The block must live at
     * basePath + subDir + File.separator + "blk_<number>", or basePath + "blk_<number>" without
     * subDir, which checkPathForBlockId confirms before the restore runs on the read connection.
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
        // All files share the one restore day.
        HashMap<String, List<String>> dateVsFiles = new HashMap<>();
        dateVsFiles.put(date, files);

        setDFSConnectionToSlave(blockId, false);

        DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.OTHER, basePath);

        // From here blockId holds the folder form, e.g. "blk_42".
        blockId = "blk_" + getBlkId(blockId);

        String path = null;
        if (subDir != null && !subDir.equals("")) {
            path = basePath + subDir + File.separator + blockId;
        } else {
            path = basePath + blockId;
        }

        path = new Path(path).toString();
        checkPathForBlockId(blockId, path);
        return readDfs.restoreDeletedFiles(blockId, dateVsFiles);
    }

    /**
     * Deprecated JSON overwrite. It writes the stored "path" and "overwrite" true into the
     * caller's json, adds an overWriteId from FileBackUpUtil when backupCurrentFile is true, and
     * wraps the stream in GZIPOutputStream when compressionKind is "gzip".
     */
    @Deprecated
    public OutputStream overwrite(JSONObject json) throws DFSException {
        verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
        verifyUserContext();
        String filePath = null;
        String blockId = null;
        int replicationCount = DFSConstants.DEFAULT_REPLICATION;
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
        json.put("path",path.toString());
        json.put("overwrite", true);

        if(dfs==null){
            setDFSConnection("",true);
        }

        // Unlike the positional overwrite, this permit is taken outside the try, so a refusal
        // reaches the caller directly.
        DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.WRITE, basePath);

        String overWriteId = null;

        if (backupCurrFile) {
            overWriteId = FileBackUpUtil.generateOverwriteId(this);
            json.put("overWriteId", overWriteId);
        }

        try
        {
            boolean availability = true;
            if(getForWritable())
            {
                availability = DFSClientPool.checkNNCapacity(nameNodeString);
                // availability is put into json only for writable clients; otherwise the key is
                // left as the caller sent it.
                json.put("availability",availability);
            }

            LogsClient.pushDFSApiUsageDetails("overwrite", path.toString(), nameNodeString, blockId);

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
                    dfs.sendErrorReport("WRITE_FILE", pathStr, DFSConstants.MIN_REPLICATION_NOT_MET,errMsg,clientName,exceptionTrace,"MIN_REPLICATION_NOT_MET");
                    throw new DFSException(errMsg,DFSConstants.MIN_REPLICATION_NOT_MET);
                }
                else if(re.getMessage().contains("has been locked, please unlock for further operation"))
                {
                    String errMsg = DFSLogger.getMessage(new Object[] {path," has been locked, please unlock for further operation"});
                    LOG.info(errMsg);
                    pushLog("WRITE_FILE", pathStr, DFSConstants.LOOKUP_LOCKED,errMsg,exceptionTrace,"LOOKUP_LOCKED");
                    throw new DFSException(errMsg, DFSConstants.LOOKUP_LOCKED);
                }
                else if(re.getMessage().contains(" lookup is already assigned for big file"))
                {
                    String errMsg = DFSLogger.getMessage(new Object[] {path," has been assigned already to a big file, please use distinct distinct lookup/path"});
                    LOG.info(errMsg);
                    String clientName = dfs.getClientName();
                    dfs.sendErrorReport("WRITE_FILE", pathStr, DFSConstants.BIG_FILE_LOOKUP_ALREADY_AVAILABLE,errMsg,clientName,exceptionTrace,"BIG_FILE_LOOKUP_ALREADY_AVAILABLE");
                    throw new DFSException(errMsg,DFSConstants.BIG_FILE_LOOKUP_ALREADY_AVAILABLE);
                }
                else if(re.getMessage().equals("DFS NameNode Capacity Reached, try another NameNode"))
                {
                    String errMsg = DFSLogger.getMessage(new Object[] {path," DFS NameNode Capacity Reached, try another NameNode"});
                    pushLog("WRITE_FILE", pathStr, DFSConstants.NN_BLOCK_CAPACITY_REACHED,errMsg,exceptionTrace,"NN_BLOCK_CAPACITY_REACHED");
                    setDFSConnection("", true);
                    return overwrite(json);
                }
                else if(re.getMessage().contains("Namenode Block Count reached its threshold")){
                    String errMsg =  DFSLogger.getMessage(new Object[] {path," Namenode Block Count reached its threshold, try another NameNode"});
                    pushLog("WRITE_FILE", pathStr, DFSConstants.NN_BLOCK_CAPACITY_REACHED,errMsg,exceptionTrace,"NN_BLOCK_CAPACITY_REACHED");
                    LOG.info(errMsg);
                    setDFSConnection("", true);
                    setForWritable(false);
                    return overwrite(json);
                }
                else
                {
                    String errMsg = DFSLogger.getMessage(new Object[] {path, " Write Operation failed"});
                    pushLog("WRITE_FILE", pathStr, DFSConstants.WRITE_OPERATION_FAILED,errMsg,exceptionTrace,"WRITE_OPERATION_FAILED");
                    throw new DFSException(re.getMessage(),re,DFSConstants.WRITE_OPERATION_FAILED);
                }
            } catch (Exception ie) {
                LOG.info("Error occurred during overwrite operation:: " + StringUtils.stringifyException(ie) + " " + filePath);
                if (ie instanceof DFSException && !isSafeModeException(re)) {
                    throw (DFSException) ie;
                }
                handleSafeMode(re);
                // Retries through the older overload with the parsed values and the requested
                // compression.
                return overwrite(filePath, blockId, (short) replicationCount, compressionKind.equals("gzip") || compressionKind.equals("gzipWrite"), drWrite);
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
            if (io.getMessage().endsWith("has been locked, please unlock for further operation")) {
                String errMsg =  DFSLogger.getMessage(new Object[] {path," has been locked, please unlock for further operation"});
                LOG.info(errMsg);
                pushLog("WRITE_FILE", pathStr, DFSConstants.LOOKUP_LOCKED,errMsg,exceptionTrace,"LOOKUP_LOCKED");
                throw new DFSException(io.getMessage(), io, LOOKUP_LOCKED);
            }
            else if(io.getMessage().equals("DFS NameNode Capacity Reached, try another NameNode"))
            {
                String errMsg = DFSLogger.getMessage(new Object[] {path," DFS NameNode Capacity Reached, try another NameNode"});
                pushLog("WRITE_FILE", pathStr, DFSConstants.NN_BLOCK_CAPACITY_REACHED,errMsg,exceptionTrace,"NN_BLOCK_CAPACITY_REACHED");
                setDFSConnection("", true);
                return overwrite(json);
            }
            else if(io.getMessage().contains("Namenode Block Count reached its threshold")){
                String errMsg = DFSLogger.getMessage(new Object[] {path," DFS Namenode Block Count reached its threshold, try another NameNode"});
                pushLog("WRITE_FILE", pathStr, DFSConstants.NN_BLOCK_CAPACITY_REACHED,errMsg,exceptionTrace,"NN_BLOCK_CAPACITY_REACHED");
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
    }

    /**
     * Sends an error record through the pool; unlike sendErrorReport it needs no connection.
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
        try {
            // Listeners attach to the current write connection, so a write connection must already
            // be held.
            return dfs.registerWriteListeners(listener);
        } catch (IOException ie) {
            throw new DFSException(ie.getMessage(), ie);
        }
    }


    /**
     * Deprecated big-file write. The path's parent folder must not exist on any data grid, so the
     * path needs at least one slash; the file is then created with createBigFile on the write
     * connection.
     */
    @Deprecated
    public OutputStream writeBigFile(String filePath, short replicationCount, boolean gzipWrite, boolean drWrite) throws DFSException {
        verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
        verifyUserContext();
        logInfoMessage(DFSLogger.getMessage(new Object[] {"write",filePath,replicationCount,gzipWrite,drWrite}));
        validateFilePath(filePath);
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
            return dfs.createBigFile(path, BUFFER, replicationCount, getDefaultBlockSize(), gzipWrite, drWrite);
        } catch (RemoteException re) {
            //write oprations
            try {
                if(re.getMessage().contains("MIN_REPLICATION"))
                {
                    String errMsg = DFSLogger.getMessage(new Object[] {"MinReplication not met for ",path});
                    LOG.info(errMsg);
                    dfs.sendErrorReport("WRITE_FILE", filePath, DFSConstants.MIN_REPLICATION_NOT_MET,errMsg,dfs.getClientName(),StringUtils.stringifyException(re),"MIN_REPLICATION_NOT_MET");
                    throw new DFSException(errMsg,DFSConstants.MIN_REPLICATION_NOT_MET);
                }
                else if(re.getMessage().contains("has been locked, please unlock for further operation"))
                {
                    String errMsg = path + " has been locked, please unlock for further operation";
                    LOG.info(errMsg);
                    throw new DFSException(errMsg, DFSConstants.LOOKUP_LOCKED);
                }
                else if(re.getMessage().contains(" lookup is already assigned for big file"))
                {
                    String errMsg = DFSLogger.getMessage(new Object[] {re.getMessage()+" for ",path});
                    LOG.info(errMsg);
                    dfs.sendErrorReport("WRITE_FILE", filePath, DFSConstants.BIG_FILE_LOOKUP_ALREADY_AVAILABLE,errMsg,dfs.getClientName(),StringUtils.stringifyException(re),"BIG_FILE_LOOKUP_ALREADY_AVAILABLE");
                    throw new DFSException(errMsg,DFSConstants.BIG_FILE_LOOKUP_ALREADY_AVAILABLE);
                }
                // Any other server error becomes WRITE_OPERATION_FAILED.
                throw new DFSException(re.getMessage(),re, DFSConstants.WRITE_OPERATION_FAILED);
            } catch (Exception ie) {
                LOG.info("Error occurred during Write operation:: " + StringUtils.stringifyException(ie) + " for " + filePath);
                if (ie instanceof DFSException && !isSafeModeException(re)) {
                    throw (DFSException) ie;
                }
                handleSafeMode(re);
                return writeBigFile(filePath, replicationCount, gzipWrite, drWrite);
            }
        } catch (IOException io) {
            LOG.info("Error while doing write big file api :: " + filePath + " " + StringUtils.stringifyException(io));
            if (io.getMessage().endsWith("has been locked, please unlock for further operation")) {
                throw new DFSException(io.getMessage(), io, LOOKUP_LOCKED);
            } else if (io.getMessage().equals("DFS NameNode Capacity Reached, try another NameNode")) {
                // Only the capacity message leads to a reconnect and retry here.
                setDFSConnection("", true);
                return writeBigFile(filePath, replicationCount, gzipWrite, drWrite);
            } else {
                throw new DFSException(io.getMessage(), io);
            }
        }
        catch (Exception e)
        {
            LOG.info("Error while doing write big file api :: " + filePath + " " + StringUtils.stringifyException(e));
            throw new DFSException(e.getMessage(),e);
        }
    }

    /**
     * Overwrite on by default.
     */
    @Deprecated
    public OutputStream writeFileForBlock(String filePath, String blockId) throws DFSException {
        return writeFileForBlock(filePath, blockId, true);
    }

    @Deprecated
    public OutputStream writeFileForBlock(String filePath, String blockId, boolean overwrite) throws DFSException {
        // The creation time defaults to now.
        return writeFileForBlock(filePath, blockId, overwrite, System.currentTimeMillis());
    }

    @Deprecated
    public OutputStream writeFileForBlock(String filePath, String blockId, boolean overwrite, short replication) throws DFSException {
        return writeFileForBlock(filePath, blockId, overwrite, replication, System.currentTimeMillis());
    }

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

    /**
     * Deprecated write of a file into a given existing block. The write connection follows the
     * block's grid with the lease check on, and the block is passed in folder form, "NN1:42" as
     * "blk_42"; replication -1 picks the overload without replication.
     */
    @Deprecated
    public OutputStream writeFileForBlock(String filePath, String blockId, boolean overwrite, short replication, long createdTime, boolean gzipWrite, boolean drWrite) throws DFSException {
        verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
        verifyUserContext();
        logInfoMessage(DFSLogger.getMessage(new Object[] {"writeFileForBlock",filePath,blockId,overwrite,replication,createdTime,gzipWrite}));
        validateFilePath(filePath);
        if (!check(blockId)) {
            throw new DFSException("Invalid BlockId :: " + blockId);
        }
        Path path = getCompletePath(filePath);
        logInfoMessage("DFSClient :: writeFileForBlock :: "+path.toString());
        try {
            setDFSConnection(blockId, true);

            DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.WRITE, basePath);

            LogsClient.pushDFSApiUsageDetails("writeFileForBlock", path.toString(), nameNodeString, blockId);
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
                    dfs.sendErrorReport("WRITE_FILE_FOR_BLOCK", pathStr, DFSConstants.MIN_REPLICATION_NOT_MET,errMsg,dfs.getClientName(),exceptionTrace,"MIN_REPLICATION_NOT_MET");
                    throw new DFSException(errMsg,DFSConstants.MIN_REPLICATION_NOT_MET);
                }
                else if(re.getMessage().contains("has been locked, please unlock for further operation"))
                {
                    String errMsg = DFSLogger.getMessage(new Object[] {path," has been locked, please unlock for further operation"});
                    LOG.info(errMsg);
                    pushLog("WRITE_FILE_FOR_BLOCK", pathStr, DFSConstants.LOOKUP_LOCKED,errMsg,exceptionTrace, "LOOKUP_LOCKED");
                    throw new DFSException(errMsg, DFSConstants.LOOKUP_LOCKED);
                }
                else if(re.getMessage().contains("DFS DataNode Capacity Reached"))
                {
                    // Data node capacity is reported with DATANODE_CAPACITY_REACHED and not
                    // retried.
                    String errMsg = DFSLogger.getMessage(new Object[] {path," DFS DataNode Capacity Reached"});
                    pushLog("WRITE_FILE_FOR_BLOCK", pathStr, DFSConstants.DATANODE_CAPACITY_REACHED,errMsg,exceptionTrace,"DATANODE_CAPACITY_REACHED");
                    throw new DFSException(re.getMessage(),DFSConstants.DATANODE_CAPACITY_REACHED);
                }
                else
                {
                    String errMsg = DFSLogger.getMessage(new Object[] {path," Write Operation failed"});
                    pushLog("WRITE_FILE_FOR_BLOCK", pathStr, DFSConstants.WRITE_OPERATION_FAILED,errMsg,exceptionTrace,"WRITE_OPERATION_FAILED");
                    throw new DFSException(re.getMessage(),re,DFSConstants.WRITE_OPERATION_FAILED);
                }
            } catch (Exception ie) {
                LOG.info("Error occurred during Write operation:: " + StringUtils.stringifyException(ie) + " for " + filePath);
                if (ie instanceof DFSException && !isSafeModeException(re)) {
                    throw (DFSException) ie;
                }
                handleSafeMode(re);
                return writeFileForBlock(filePath,blockId,overwrite,replication,createdTime,gzipWrite,drWrite);
            }
        } catch (IOException io) {
            String exceptionTrace = StringUtils.stringifyException(io);
            String pathStr = path.toString();
            if (io.getMessage().endsWith("has been locked, please unlock for further operation")) {
                String errMsg = DFSLogger.getMessage(new Object[] {path," has been locked, please unlock for further operation"});
                pushLog("WRITE_FILE_FOR_BLOCK", pathStr, DFSConstants.LOOKUP_LOCKED,errMsg,exceptionTrace,"LOOKUP_LOCKED");
                throw new DFSException(io.getMessage(), io, LOOKUP_LOCKED);
            } else if (io.getMessage().equals("DFS NameNode Capacity Reached, try another NameNode")) {
                String errMsg = DFSLogger.getMessage(new Object[] {path," DFS NameNode Capacity Reached, try another NameNode"});
                pushLog("WRITE_FILE_FOR_BLOCK", pathStr, DFSConstants.NN_BLOCK_CAPACITY_REACHED,errMsg,exceptionTrace,"NN_BLOCK_CAPACITY_REACHED");
                setDFSConnection("", true);
                return writeFileForBlock(filePath,blockId,overwrite,replication,createdTime,gzipWrite,drWrite);
            } else if (io.getMessage().startsWith("File Already available")) {
                String errMsg = DFSLogger.getMessage(new Object[] {path," File Already available"});
                pushLog("WRITE_FILE_FOR_BLOCK", pathStr, DFSConstants.FILE_ALREADY_AVAILABLE,errMsg,exceptionTrace,"FILE_ALREADY_AVAILABLE");
                throw new DFSException("File Already available", io, DFSConstants.FILE_ALREADY_AVAILABLE);
            } else {
                String errMsg = DFSLogger.getMessage(new Object[] {path," Write Operation failed"});
                pushLog("WRITE_FILE_FOR_BLOCK", pathStr, DFSConstants.WRITE_OPERATION_FAILED,errMsg,exceptionTrace,"WRITE_OPERATION_FAILED");
                throw new DFSException(io.getMessage(), io);
            }
        } catch (Exception e) {
            LOG.info("createFileForBlock error :: " + StringUtils.stringifyException(e) + " for " + filePath);
            throw new DFSException(e.getMessage(),e);
        }
    }

    @Deprecated
    private String startAtomicWrite(String initialFilePath) throws DFSException{
        return startAtomicWrite(initialFilePath, replication);
    }


  /**
   * Initiates an atomic write with the given replication.
   *
   * @param filePath
   *          the file path relative to the base path
   * @return the allocated block id, prefixed with the name node string
   */
  @Deprecated
  private String startAtomicWrite(String filePath, short replication) throws DFSException {
    verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
    verifyUserContext();
    logInfoMessage(DFSLogger.getMessage(new Object[] {"startAtomicWrite", basePath}));
    Path path = getCompletePath(filePath);
    LOG.debug("DFSClient :: startAtomicWrite " + path.toString());
    try {
      atomic = true;
      if (dfs == null) {
        setDFSConnection("", true);
      }
      DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.WRITE, basePath);
      String overWriteId = FileBackUpUtil.generateOverwriteId(this);
      String blockId = nameNodeString + ":" + dfs.startAtomic(path.toString(), replication, overWriteId);
      LogsClient.pushDFSApiUsageDetails("startAtomic", path.toString(), nameNodeString, blockId);
      LOG.debug("Allocated Block :: " + blockId);
      return blockId;
    } catch (RemoteException re) {
      try {
        handleSafeMode(re);
        return startAtomicWrite(filePath, replication);
      } catch (DFSException de) {
        atomic = false;
        atomicFileCount = 0;
        enableAtomicSizeLimit(false);
        throw de;
      }
    } catch (UndeclaredThrowableException ut) {
      atomic = false;
      atomicFileCount = 0;
      enableAtomicSizeLimit(false);
      Throwable th = ut.getUndeclaredThrowable();
      if (th != null) {
        th.printStackTrace();
        throw new DFSException(th.getMessage(), th);
      } else {
        ut.printStackTrace();
        throw ut;
      }
    } catch (Exception e) {
      e.printStackTrace();
      atomic = false;
      atomicFileCount = 0;
      throw new DFSException(e.getMessage(), e);
    }

  }

  /**
   * Starts an atomic write for the file described by the given request object.
   *
   * @param fInfo
   *            request params object by fileResourceInfo class
   * @param noOfFiles
   *            the number of files to be written in the atomic write
   * @return the allocated block id, prefixed with the name node string
   */
  public String startAtomicWrite(FileResourceInfo fInfo, int noOfFiles) throws DFSException {
    // Only the file path of the request is used.
    String filePath = fInfo.filePath;
    return startAtomicWrite(filePath, noOfFiles);
  }

  /**
   * Client can invoke this method to start an atomic transaction. The upper limit of files should be
   * known.
   *
   * @param filePath
   *            the file path relative to the base path
   * @param fileCount
   *            the number of files to be written in the atomic write
   * @return the allocated block id, prefixed with the name node string
   * @throws DFSException
   */
  public String startAtomicWrite(String filePath, int fileCount) throws DFSException {
    // Begins a counted atomic write: sets atomic and atomicWithCount, creates a fresh
    // AtomicOperationHolder, takes an ATOMIC permit, sets the file limit, switches on the size
    // limit and asks the grid for a new block. Any failure, including a fileCount above the hard
    // limit, resets the atomic state before the exception reaches the caller.
    verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
    verifyUserContext();
    logInfoMessage(DFSLogger.getMessage(new Object[] {"startAtomicWrite", basePath, " No of Files", fileCount}));
    Path path = getCompletePath(filePath);
    LOG.debug("DFSClient :: startAtomicWrite " + path.toString());
    try {
      atomic = true;
      atomicWithCount = true;
      atomicHolder = new AtomicOperationHolder(this);
      if (dfs == null) {
        setDFSConnection("", true);
      }
      DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.ATOMIC, basePath);
      setAtomicLimit(fileCount);
      enableAtomicSizeLimit(true);
      String overWriteId = FileBackUpUtil.generateOverwriteId(this);
      // The returned id joins the write grid and the server's number, e.g. "NN1:42".
      String blockId = nameNodeString + ":" + dfs.startAtomic(path.toString(), replication, overWriteId);
      LogsClient.pushDFSApiUsageDetails("startAtomicWrite", path.toString(), nameNodeString, blockId);
      LOG.debug("Allocated Block :: " + blockId);
      return blockId;
    } catch (RemoteException re) {
      try {
        handleSafeMode(re);
        return startAtomicWrite(filePath, fileCount);
      } catch (DFSException de) {
        atomic = false;
        atomicFileCount = 0;
        atomicLimit = 0;
        atomicWithCount = false;
        atomicHolder.clearTheFields();
        atomicHolder = null;
        enableAtomicSizeLimit(false);
        throw de;
      }
    } catch (UndeclaredThrowableException ut) {
      atomic = false;
      atomicFileCount = 0;
      atomicLimit = 0;
      atomicWithCount = false;
      atomicHolder.clearTheFields();
      atomicHolder = null;
      enableAtomicSizeLimit(false);
      Throwable th = ut.getUndeclaredThrowable();
      if (th != null) {
        LOG.info(StringUtils.stringifyException(th));
        throw new DFSException(th.getMessage(), th);
      } else {
        LOG.info(StringUtils.stringifyException(ut));
        throw ut;
      }
    } catch (Exception e) {
      LOG.info(StringUtils.stringifyException(e));
      atomic = false;
      atomicFileCount = 0;
      atomicLimit = 0;
      atomicWithCount = false;
      atomicHolder.clearTheFields();
      atomicHolder = null;
      enableAtomicSizeLimit(false);
      throw new DFSException(e.getMessage(), e);
    }

  }

  /**
   * Accepts up to atomicHardLimit files; with the default 50, a count of 60 is refused. SEARCH
   * clients first take the pool's hard limit.
   */
  private void setAtomicLimit(int fileCount) throws DFSException {
    if (clientType == ClientType.SEARCH.getValue()) {
      setAtomicHardLimit(DFSClientPool.getAtomicFileCountLimit());
    }
    if (fileCount <= atomicHardLimit) {
      atomicLimit = fileCount;
    } else {
      String errMsg = DFSLogger.getMessage(new Object[] {"Unable to set atomic limit to", fileCount, " Max allowed Limit:", atomicHardLimit});
      throw new DFSException(errMsg);
    }
  }

  /**
   * Sets the size-limit flag on the write connection's Configuration; without a connection nothing
   * changes.
   */
  private void enableAtomicSizeLimit(boolean value) {
    if (dfs != null) {
      Configuration conf = dfs.getConf();
      conf.setBoolean("dfs.atomic.limitsize", value);
    }
  }

  /**
   * With atomicLimit 3, the first three writes raise atomicFileCount to 1, 2 and 3 and the fourth
   * throws; atomicLimit 0 disables the check.
   */
  private void checkAndUpdateFileCount() throws DFSException {
    if (atomicLimit > 0) {
      if (atomicFileCount >= atomicLimit) {
        String errMsg = DFSLogger.getMessage(new Object[] {"Atomic Write Limit Reached, Limit:", atomicLimit});
        throw new DFSException(errMsg);
      } else {
        atomicFileCount++;
      }
    }
  }

  /**
   * End the atomic write process.
   *
   * @throws DFSException
   */
  public void endAtomicWrite() throws DFSException {
    // Ends the atomic write. Local state is cleared before the server call, so the client leaves
    // atomic mode even if the call fails; the holder then finishes its own bookkeeping. Safe mode
    // waits and calls this again.
    verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
    verifyUserContext();
    logInfoMessage(DFSLogger.getMessage(new Object[] {"endAtomicWrite", basePath}));
    if (dfs == null) {
      throw new DFSException("DFS Connection not available for " + getBasePath());
    }
    try {
      atomic = false;
      atomicLimit = 0;
      atomicFileCount = 0;
      enableAtomicSizeLimit(false);
      dfs.endAtomic();
      if (atomicHolder != null) {
        atomicHolder.endAtomicWrite();
        atomicHolder.clearTheFields();
      }
    } catch (RemoteException re) {
      handleSafeMode(re);
      endAtomicWrite();
    } catch (Exception e) {
      e.printStackTrace();
      throw new DFSException(e.getMessage(), e);
    }

  }

  /**
   * Rollsback the current atomic write operation
   *
   * @throws DFSException
   */
  public void rollbackAtomicWrite() throws DFSException {
    // Same order as endAtomicWrite, with the server and the holder rolling back instead.
    verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
    verifyUserContext();
    logInfoMessage(DFSLogger.getMessage(new Object[] {"rollbackAtomicWrite", basePath}));
    if (dfs == null) {
      throw new DFSException("DFS Connection not available for " + getBasePath());
    }
    try {
      atomic = false;
      atomicLimit = 0;
      atomicFileCount = 0;
      enableAtomicSizeLimit(false);
      dfs.rollbackAtomic();
      if (atomicHolder != null) {
        atomicHolder.rollBackAtomicWrite();
        atomicHolder.clearTheFields();
      }
    } catch (RemoteException re) {
      handleSafeMode(re);
      rollbackAtomicWrite();
    } catch (Exception e) {
      LOG.info("Error during rollbackAtomicWrite :: " + StringUtils.stringifyException(e));
      throw new DFSException(e.getMessage(), e);
    }
  }

  /**
   * Returns the response of the current write.
   *
   * @return WriteResponse object which contains the details of the write done. refer
   *         com.adventnet.dfs.WriteResponse
   */
  public WriteResponse getWriteResponse() {
    return currentWriteResponse;
  }

  /**
   * Returns the block id of the current connection. blockId will be of the format
   * nameNode + ":" + blockId
   *
   * @return String, or null if there is no connection or no block
   */
  public String getBlockId() {
    if (dfs == null) {
      return null;
    }
    // The connection reports the current block for "/"; a non-null answer is returned as grid +
    // ":" + number.
    String blockId = dfs.getBlockId(new Path("/"));
    if (blockId != null) {
      return nameNodeString + ":" + blockId;
    }
    return blockId;
  }

  /**
   * Returns the overWriteId of the current connection, or null if it could not be fetched.
   *
   * @return String
   */
  public String getOverWriteId() {
    String overwriteId = null;
    try {
      overwriteId = dfs.getOverWriteId();
    } catch (IOException ie) {
      LOG.info("Exception while getting overwriteid, ", ie);
    }
    return overwriteId;
  }

  /**
   * Gets the list of data node names that contain a copy of the block.
   *
   * @param entityIdentifier
   *            the block id
   * @return the data node names
   * @throws DFSException
   */
  public String[] getDatanodeNames(String entityIdentifier) throws DFSException {
    verifyUserContext();
    logInfoMessage(DFSLogger.getMessage(new Object[] {"getDatanodeNames", entityIdentifier}));
    // The block folder directly under basePath, e.g. "/u1/mail/blk_42".
    String path = basePath + "blk_" + getBlkId(entityIdentifier);
    try {
      setDFSConnectionToSlave(entityIdentifier, false);
      return readDfs.getDatanodeNames(path);
    } catch (IOException io) {
      throw new DFSException(io.getMessage(), io);
    }
  }

  /**
   * Closes the read connection, or the write connection together with the remote one.
   */
  protected void closeClient(boolean readClient) {
    // Closes the read side, or the write side plus remoteDfs; close errors are printed and the
    // field is cleared either way.
    try {
      if (readClient) {
        if (readDfs != null) {
          readDfs.close();
        }
      } else {
        if (dfs != null) {
          dfs.close();
        }
        close(remoteDfs);
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.err.println("Error while closing DFSClient " + e.getMessage());
    }
    if (readClient) {
      readDfs = null;
    } else {
      dfs = null;
    }
    LOG.debug("DFSClient closed successfully ");
  }

  /**
   * Closes remoteReadDfs and, through closeReadClient, readDfs too, then clears remoteReadDfs.
   */
  protected void closeRemoteReadClient() {
    close(remoteReadDfs);
    closeReadClient();
    remoteReadDfs = null;
  }

  protected void closeReadClient() {
    closeClient(true);
  }

  protected void closeClient() {
    closeClient(false);
  }

  /**
   * Turns a listed path into FileInfo. A last segment such as "blk_42##a.txt" is a file: block
   * "NN1:42", name "a.txt", absolute path parent + "/a.txt". Other segments are directories; when
   * the path contains "blk_", the text after "/blk_" becomes the block id, so ".../blk_42" gives
   * "NN1:42". The relative path is the absolute path minus basePath's length, and DfsPath entries
   * add size, locations, creation time, replication and version.
   */
  private FileInfo getFileInfo(String nameNodeString, Path path) {
    String filePath = path.toString();
    LOG.debug("get file info called " + filePath);
    FileInfo info = new FileInfo();
    int index = filePath.lastIndexOf("/");
    String blkAndFilename = filePath.substring(index + 1);
    int hashIndex = blkAndFilename.indexOf("##");
    if (hashIndex != -1) {
      // The block number is the text between "blk_" and "##", trimmed.
      String blockId = blkAndFilename.substring(blkAndFilename.indexOf("blk_") + 4, hashIndex).trim();
      info.setBlockId(nameNodeString + ":" + blockId);
      String fileName = blkAndFilename.substring(hashIndex + 2);
      info.setFileName(fileName);
      filePath = filePath.substring(0, index) + "/" + fileName;
      info.setAbsolutePath(filePath);
    } else {
      if (filePath.indexOf("blk_") != -1) {
        // index + 5 skips the slash and "blk_", which takes the last segment to start with "blk_".
        String blockId = filePath.substring(index + 5);
        info.setBlockId(nameNodeString + ":" + blockId);
      }
      info.setDirectory(true);
      info.setAbsolutePath(filePath);
      info.setFileName(filePath.substring(index + 1));
    }
    // The path must be at least as long as basePath, otherwise substring throws.
    String tempPath = filePath.substring(basePath.length());
    info.setPath(tempPath);
    if (path instanceof DfsPath) {
      long size = ((DfsPath) path).length();
      info.setSize(size);
      String[] locations = ((DfsPath) path).getLocations();
      info.setLocations(locations);
      info.setCreationTime(((DfsPath) path).getBlockCreationTime());
      info.setReplication(((DfsPath) path).getReplication());
      info.setCurrMaxDate(((DfsPath) path).getVersion());
    }
    return info;
  }

  /**
   * Retrieves the absolute path of a file in the data node for a particular block
   *
   * @param dataNodeName
   *            the data node name
   * @param entityIdentifier
   *            the block id
   * @return String absolute path of the file, or null if the lookup failed
   */
  public String getPath(String entityIdentifier, String dataNodeName) throws DFSException {
    verifyUserContext();
    logInfoMessage(DFSLogger.getMessage(new Object[] {"getPath", entityIdentifier, dataNodeName}));
    try {
      setDFSConnectionToSlave(entityIdentifier, false);
      DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.OTHER, basePath);
      // Path of the block folder directly under basePath, "blk_" plus the number after the colon.
      String path = basePath + "blk_" + getBlkId(entityIdentifier);
      LogsClient.pushDFSApiUsageDetails("getPath", path, nameNodeString, entityIdentifier);
      String docFilePath = readDfs.getPathInDataNode(path, dataNodeName);
      LOG.debug("Path returned from data node " + dataNodeName + " for Block " + entityIdentifier + " is " + docFilePath);
      return docFilePath;
    } catch (IOException e) {
      LOG.info("Error while doing getPath for blockId " + entityIdentifier + " from datanode " + dataNodeName + " :: "
          + e.getMessage(), e);
      // A failed lookup is logged and returned as null rather than thrown.
      return null;
    } catch (DFSException de) {
      throw de;
    } catch (Exception e) {
      throw new DFSException(e.getMessage(), e);
    }
  }

  /**
   * Returns the path of the specified block
   *
   * @param blockId
   *            block id of the the entity
   * @return String
   */
  public String getPathForBlock(String blockId) throws DFSException {
    verifyUserContext();
    logInfoMessage(DFSLogger.getMessage(new Object[] {"getPathForBlock", blockId}));
    if (!check(blockId)) {
      throw new DFSException("Invalid blockId in getPathForBlock " + blockId);
    }
    try {
      setDFSConnectionToSlave(blockId, false);
      // The read connection is asked with the folder form, "blk_42" for "NN1:42".
      String path = readDfs.getPathForBlock("blk_" + getBlkId(blockId));
      LogsClient.pushDFSApiUsageDetails("getPathForBlock", path, nameNodeString, blockId);
      logInfoMessage("Path for Block " + blockId + " is " + path);
      return path;
    } catch (IOException e) {
      String error = "Error while doing getPathForBlock for block " + blockId + " " + e.getMessage();
      throw new DFSException(error + " :: " + e.getMessage(), e);
    } catch (DFSException de) {
      throw de;
    } catch (Exception e) {
      throw new DFSException(e.getMessage(), e);
    }
  }

  /**
   * Adds a block to a file being written on the current write connection; no connection step runs,
   * so a write must already have opened one. The returned block's id is prefixed with the write
   * grid.
   */
  public LocatedBlock addBlock(String path) throws DFSException {
    verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
    logInfoMessage(DFSLogger.getMessage(new Object[] {"addBlock", path}));
    if (path == null) {
      throw new DFSException("invalid path  Path :: " + path);
    }
    Path filePath = getCompletePath(path);
    LOG.info("DFSClient :: addBlock file write :: " + filePath.toString());
    try {
      LogsClient.pushDFSApiUsageDetails("addBlock", filePath.toString(), nameNodeString, "");
      LocatedBlock lb = dfs.addBlock(filePath.toString());
      lb.setBlockId(nameNodeString + ":" + lb.getBlock().getBlockId());
      return lb;
    } catch (RemoteException re) {
      handleSafeMode(re);
      return addBlock(path);
    } catch (IOException io) {
      throw new DFSException(io.getMessage(), io);
    }
  }

  /**
   * Located block for an id, from the read connection of its grid; the returned object carries the
   * caller's id form.
   */
  public LocatedBlock getLocatedBlock(String entityIdentifier) throws DFSException {
    verifyUserContext();
    logInfoMessage(DFSLogger.getMessage(new Object[] {"getLocatedBlock", entityIdentifier}));
    if (!check(entityIdentifier)) {
      throw new DFSException("Invalid blockId in getLocatedBlock " + entityIdentifier);
    }
    try {
      setDFSConnectionToSlave(entityIdentifier, false);
      DFSClientPool.acquirePermission(getReadNameNodeString(), DFSRLOperationConstants.LIST, basePath);
      LogsClient.pushDFSApiUsageDetails("getLocatedBlock", basePath, getReadNameNodeString(), entityIdentifier);
      LocatedBlock lb = readDfs.getLocatedBlock("blk_" + getBlkId(entityIdentifier));
      lb.setBlockId(entityIdentifier);
      logInfoMessage("LocatedPath Block  for " + entityIdentifier + " is " + lb.toString());
      return lb;
    } catch (IOException e) {
      String error = "Error while doing getLocatedBlock for block " + entityIdentifier + " " + e.getMessage();
      throw new DFSException(error + " :: " + e.getMessage(), e);
    } catch (DFSException de) {
      throw de;
    } catch (Exception e) {
      throw new DFSException(e.getMessage(), e);
    }
  }

  /**
   * Located blocks of basePath + subpath from the write connection of the id's grid, each tagged
   * with the given id.
   */
  @Deprecated
  public LocatedBlock[] getLocatedBlocks(String entityIdentifier, String subpath) throws DFSException {
    verifyUserContext();
    logInfoMessage(DFSLogger.getMessage(new Object[] {"getLocatedBlock", entityIdentifier}));
    try {
      setDFSConnection(entityIdentifier, false);
      LogsClient.pushDFSApiUsageDetails("getLocatedBlocks", basePath + subpath, nameNodeString, entityIdentifier);
      LocatedBlock[] lb = dfs.getLocatedBlocks(basePath + subpath);
      for (int i = 0; i < lb.length; i++) {
        lb[i].setBlockId(entityIdentifier);
      }
      return lb;
    } catch (IOException e) {
      String error = "Error while doing getLocatedBlock for block " + entityIdentifier + " " + e.getMessage();
      throw new DFSException(error + " :: " + e.getMessage(), e);
    } catch (DFSException de) {
      throw de;
    } catch (Exception e) {
      throw new DFSException(e.getMessage(), e);
    }
  }

  private String getUserBlock() throws DFSException {
    String blockId = null;
    FileInfo info = getLatestBlock("");
    if (info == null) {
      OutputStream stream = null;
      DFSClient dfsCl = DFSClientPool.getDFSClientForWrite(userId, service, "", clientType);
      try {
        stream = dfsCl.write("dummyFile", true);
        stream.write("Dummy content".getBytes());
      } catch (Exception e) {
        throw new DFSException(e.getMessage());
      } finally {
        if (stream != null) {
          try {
            stream.close();
          } catch (Exception ex) {
            throw new DFSException(ex.getMessage());
          }
        }
        blockId = dfsCl.getBlockId();
        LOG.info("getUserBlock new block :: " + blockId);
        if (dfsCl != null) {
          DFSClientPool.returnDFSClient(dfsCl);
        }
      }
    } else {
      blockId = info.getBlockId();
    }
    return blockId;
  }

  /**
   * Asks every data grid for its latest block under basePath + dirPath and returns the first after
   * sorting all answers by FileInfo's natural order; null when no grid answered.
   */
  public FileInfo getLatestBlock(String dirPath) throws DFSException {
    verifyUserContext();
    logInfoMessage(DFSLogger.getMessage(new Object[] {"getLatestBlock", dirPath}));
    if (dirPath == null) {
      throw new DFSException("getLatestBlock :: invalid path  Path :: " + dirPath);
    }
    List<FileInfo> fInfoList = new ArrayList<FileInfo>();
    DistributedFileSystem dfs = null;
    try {
      Hashtable<String, Vector<DistributedFileSystem>> dfsHash = getDataGridsHash();
      Iterator<String> it = dfsHash.keySet().iterator();
      while (it.hasNext()) {
        String nameNodeString = it.next();
        dfs = getDFSConnection(nameNodeString, false);
        DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.OTHER, basePath);
        if (dfs != null) {
          LogsClient.pushDFSApiUsageDetails("getLatestBlock", basePath + dirPath, nameNodeString, "");
          Path filePath = dfs.getLatestBlock(basePath + dirPath);
          if (filePath != null) {
            FileInfo fInfo = getFileInfo(nameNodeString, filePath);
            fInfoList.add(fInfo);
          }
          close(dfs);
        }
      }
    } catch (DFSException de) {
      throw de;
    } catch (Exception e) {
      throw new DFSException(e.getMessage(), e);
    } finally {
      close(dfs);
    }
    if (fInfoList.isEmpty()) {
      return null;
    }
    FileInfo[] fInfoArray = new FileInfo[fInfoList.size()];
    // toArray fills fInfoArray because it has the exact size, so sorting the returned array sorts
    // fInfoArray.
    Arrays.sort(fInfoList.toArray(fInfoArray));
    return fInfoArray[0];
  }

  /**
   * Collects located blocks under basePath + path from every data grid, skipping block id 0 and
   * tagging each with its grid; sorted by natural order only when more than one grid answered.
   */
  private List<DFSFileInfo> getAllBlocks(String path) throws Exception {
    List<DFSFileInfo> fInfoList = new ArrayList<DFSFileInfo>();
    Hashtable<String, Vector<DistributedFileSystem>> dfsHash = getDataGridsHash();
    int nnCount = 0;
    Iterator<String> it = dfsHash.keySet().iterator();
    while (it.hasNext()) {
      String nameNodeString = it.next();
      DistributedFileSystem dfs = getDFSConnection(nameNodeString, false);
      if (dfs != null) {
        nnCount++;
        LogsClient.pushDFSApiUsageDetails("getAllBlocks", basePath + path, nameNodeString, "");
        DFSFileInfo[] fInfo = dfs.listBlocks(new Path(basePath + path));
        for (int i = 0; i < fInfo.length; i++) {
          long blockId = fInfo[i].getLocatedBlock().getBlock().getBlockId();
          if (blockId != 0) {
            fInfo[i].setNameNodeString(nameNodeString);
            fInfoList.add(fInfo[i]);
          }
        }
        close(dfs);
      }
    }
    if (nnCount > 1) {
      Collections.sort(fInfoList);
    }
    return fInfoList;
  }

  /**
   * Callback from a connection this client registered on. Only constant 202 is handled: it clears
   * isListener, returns this client to the pool when the last read used closeClient, and closes
   * remoteDfs.
   */
  @Override
  public void notify(int constant) {
    if (constant == 202) {
      isListener = false;
      if (closeClient) {
        DFSClientPool.returnDFSClient(this);
      }
      if (remoteDfs != null) {
        close(remoteDfs);
        remoteDfs = null;
      }
    }
  }

  protected boolean isListener() {
    return isListener;
  }

  public boolean getAtomic() {
    return atomic;
  }


    /**
     * Waits out safe mode. Other RemoteExceptions are rethrown as DFSException. Otherwise it polls
     * the write connection up to NUM_RETRIES times, sleeping RETRY_PERIOD after each poll that
     * still reports safe mode; a failed poll counts as a try without sleeping. Returning normally
     * means safe mode ended and the caller may retry. Trace: answers true, true, false give two
     * 6000 ms sleeps and a return.
     */
    private void handleSafeMode(RemoteException re) throws DFSException {
        if(isSafeModeException(re)) {
            re.printStackTrace();
            boolean safeMode = true;            
            int retryCount = 0;
            while(safeMode && (retryCount < NUM_RETRIES)) {
                try{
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
                            Thread.sleep(RETRY_PERIOD);
                    } catch (InterruptedException e) {
                            e.printStackTrace();
                    }
                }else{
                        break;
                }
            }
            // After five tries with safe mode still on, the original exception is attached.
            if(safeMode) {
                throw new DFSException("NameNode is still in safe mode even after retries", re);
            }
        } else {
            throw new DFSException(re.getMessage(), re);
        }
    }

    private boolean isSafeModeException(RemoteException re) {
        // Matches the server class name or, failing that, the text in the message.
        return re.getClassName().equals("org.apache.hadoop.dfs.SafeModeException") ||
                re.getMessage().contains("SafeModeException");
    }

    /**
     * The pool decides whether this client still matches the calling context; a mismatch stops the
     * call before any grid is touched.
     */
    private void verifyUserContext() throws DFSException {
        if(!DFSClientPool.verifyUserContext(this)) {
            throw new DFSException("User Context mismatch for "+getBasePath());
        }
    }
    
    // 113 marks a write operation, 109 the read only client mode
    private void verifyDFSClientMode(int operationType) throws DFSException{
    	// Only write operations are checked; in the pool's read-only mode they fail with
    	// WRITE_NOT_SUPPORTED_IN_READ_ONLY_MODE.
    	if(operationType == DFSConstants.WRITE_OPERATION){
    		 if(DFSClientPool.getDFSClientMode() == DFSConstants.READ_ONLY_CLIENT) {
    			 throw new DFSException("Write operation not supported in Read Only Mode", DFSConstants.WRITE_NOT_SUPPORTED_IN_READ_ONLY_MODE);
    		 }
    	}
    }

    /**
     * Drops the atomic holder, deletes the old resource of a completed update, forgets the
     * resource handler, then lets the write connection clean up; dfs must be set.
     */
    protected void cleanup() {
		if(atomicHolder !=null){
			atomicHolder.clearTheFields();
			atomicHolder = null;
		}
		// The old resource is deleted only once the write response reports the request complete;
		// otherwise the handler is kept.
		if(currentWriteResponse != null && currentWriteResponse.isRequestComplete()) {
			ResourceHandler resourceHandler = currentWriteResponse.getResourceHandler();
			if(resourceHandler !=null){
				resourceHandler.deleteOldResource();
			}
			this.resourceHandler = null;
		}
        dfs.cleanup();
    }
    
    /**
     * Archives basePath + path on every data grid that has basePath, passing the folder with one
     * more segment. A null path returns without doing anything.
     */
    public void archive(String path) throws DFSException {
    	verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
        verifyUserContext();
    	logInfoMessage(DFSLogger.getMessage("archive", path));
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
                    DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.WRITE, basePath);
                    if(dfs != null) {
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
        	close(dfs);
        }
    }

    /**
     * Locks basePath on every data grid that has it, keeping those connections until the end. An
     * already locked grid is skipped; any other failure unlocks the grids locked so far and
     * throws. The finally block closes the kept connections.
     */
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
                                } else {
                                close(dfs);
                                }
                        }catch(IOException e) {
                                if(e.getMessage().contains("has been locked already")) {
                                        close(dfs);
                                        continue;
                                }else {
                                        LOG.warn(DFSLogger.getMessage("lock", basePath, nameNodeString, e.getMessage()), e);
                                        // Rollback covers only grids locked earlier in this call.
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
                for(int i=0; i<dfsList.size(); i++) {
                        dfs = dfsList.get(i);
                        close(dfs);
                }
        }
    }
    
    /**
     * Unlocks basePath on every reachable data grid. "Already unlocked" answers are ignored; other
     * failures are remembered while the loop goes on, and the last one is thrown at the end.
     */
    public void unlock() throws DFSException {
        verifyUserContext(); 
        logInfoMessage(DFSLogger.getMessage("unlock", basePath));
        DistributedFileSystem dfs = null;
        Exception except = null;

        Hashtable<String, Vector<DistributedFileSystem>> dfsHash = getDataGridsHash();
        Iterator<String> it = dfsHash.keySet().iterator();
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
    
	/**
	 * For MAIN clients with DFS_DATA_GRIDIDS set, only the listed grids known to the pool are
	 * used: "NN1,NN2" keeps those two if present. Only the whole value is trimmed, so a space
	 * after a comma makes that entry miss. Other client types, or an unset value, use every grid
	 * of the pool.
	 */
	private Hashtable<String, Vector<DistributedFileSystem>> getDataGridsHash() throws DFSException {
		Hashtable<String, Vector<DistributedFileSystem>> totHash = getDFSHash();
		String dataGridId = com.zoho.conf.Configuration.getString("DFS_DATA_GRIDIDS", null);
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
     * All grids the pool holds for this client type.
     */
    private Hashtable<String, Vector<DistributedFileSystem>> getDFSHash() throws DFSException {
        return DFSClientPool.getDFSHash(clientType);
    }
    
    /**
     * True for any non-empty string; no format check.
     */
    private boolean check(String val) {
        if(val == null || val.equals("")) {
            return false;
        }
        return true;
    }

    /**
     * Plain copy: uncompressed read and uncompressed write.
     */
    public String copyFile(String srcPath, String srcBlockId, String destPath, boolean overwrite) throws DFSException {
        return copyFile(srcPath, srcBlockId, "none", destPath, overwrite, "none");
    } 
    
    /**
     * true reads the source as gzip.
     */
    @Deprecated 
    public String copyFile(String srcPath, String srcBlockId, boolean srcFileReadMode, String destPath, boolean overwrite) throws DFSException { 
    	String readMode= srcFileReadMode? "gzip":"none";
    	return copyFile(srcPath, srcBlockId, readMode, destPath, overwrite, "none"); 
    }

    
 /**
  * Copies a file into a new file of this lookup. The destination is written through a second
  * pooled write client, so this client's connections stay free for the read; bytes move in
  * 4096-byte pieces, and the destination's block id is taken after its stream is closed. The
  * second client goes back to the pool in finally.
  */
 public String copyFile(String srcPath, String srcBlockId, String srcFileReadMode, String destPath, boolean overwrite, String writeMode) throws DFSException {  
		verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage("copyFile", srcPath, srcBlockId, destPath, overwrite, writeMode));
		
		if (check(srcPath) && check(srcBlockId)) {
			validateFilePath(destPath);
			if (srcPath.equals(destPath)) {
				throw new DFSException("Same Source and Destination " + srcPath + " " + destPath);
			}

			BufferedInputStream bi = null;
			OutputStream out = null;
			String blkId = null;
			DFSClient dfsCl = null;
			try {
				LogsClient.pushDFSApiUsageDetails("copyFile", srcPath, nameNodeString, srcBlockId);


				dfsCl = DFSClientPool.getDFSClientForWrite(userId, service, "", clientType);
				JSONObject jobj = new JSONObject().put("filePath", destPath).put("overwrite", overwrite).put("compressionKind", writeMode);
				out = dfsCl.write(jobj);

				jobj = new JSONObject().put("filePath", srcPath).put("blockId", srcBlockId).put("compressionKind", srcFileReadMode);

				InputStream in = read(jobj);
				bi = new BufferedInputStream(in, BUFFER);

				byte[] data = new byte[BUFFER];
				int count;
				while ((count = bi.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}

				// Closing completes the destination file before its block id is read; setting out
				// to null keeps finally from closing it again.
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
			throw new DFSException("Invalid input " + srcPath + " " + srcBlockId);
		}
	}

	/**
	 * Copy for big files: the destination must meet the big-file rules for the source's size, and
	 * both sides are read and written without compression.
	 */
	public String copyLargeFile(String srcPath, String srcBlockId, String destPath) throws DFSException {
		verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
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

				// The second client is requested with the source block id.
				dfsCl = DFSClientPool.getDFSClientForWrite(userId, service, srcBlockId, clientType);
				
				FileInfo fileInfo = getDetail(srcPath, srcBlockId);
				long fileSize = 0;
				if(fileInfo != null){
					fileSize = fileInfo.getSize();
				}
				validateBigFileWrite(destPath, fileSize);
				JSONObject jobj = new JSONObject().put("filePath", destPath).put("overwrite", false)
						.put("compressionKind", "none").put("bigFileWrite", true).put("fileSize", fileSize);
				out = dfsCl.write(jobj);

                			 jobj = new JSONObject().put("filePath", srcPath)
                        			.put("blockId", srcBlockId).put("compressionKind", "none");

                InputStream in = read(jobj);
                                bi =  new BufferedInputStream(in, BUFFER);
                                                                
                byte[] data = new byte[BUFFER];
                int count;
                while ((count = bi.read(data, 0, BUFFER))!= -1)
                {
					out.write(data, 0, count);
				}
				
				out.close();

                blkId = dfsCl.getBlockId();
                out = null;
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
            throw new DFSException("Invalid input "+srcPath+" "+srcBlockId);
        }

    }
    
    /**
     * No overwrite by default.
     */
    public String copyFile(String srcPath, String srcBlockId, String destPath) throws DFSException {
        return copyFile(srcPath, srcBlockId, destPath, false);
    }
    

    protected void setRemoteWrite(boolean remoteWrite) {
            this.remoteWrite = remoteWrite;
    }
    
    // 303 marks a locked file system
    private void setLookupLockedErrorCode(IOException io) throws DFSException{
    	// Throws only for messages ending with the lock text; other IOExceptions return to the
    	// caller's own handling.
    	if( io.getMessage().endsWith("has been locked, please unlock for further operation")){
    		throw new DFSException(io.getMessage(), io, LOOKUP_LOCKED);
    	}
    }
    
    public void setDebug(boolean debug) {
    	this.debug = debug;
    }
    
    /**
     * Output goes to the pool's logger, only when debug is on.
     */
    public void logInfoMessage(String message){
    	if(debug){
    		DFSClientPool.getDFSLogger().info(message);
    	}
    }

    /**
     * Requires a write connection.
     */
    protected boolean leaseCheckEnabled() {
        return dfs.leaseCheckEnabled();
    }
    
    /**
     * Normal blocks and Archive blocks are fetched separately; each part is sorted on its own and
     * archive entries follow the normal ones.
     */
    public List<DFSFileInfo> getSortedBlocks(boolean includeNormal, boolean includeArchive) throws Exception {
    	verifyUserContext();
        List<DFSFileInfo> fInfoList = new ArrayList<DFSFileInfo>();
            if(includeNormal) {
                fInfoList = getAllBlocks("");
            }
            if(includeArchive) {
                List<DFSFileInfo> arcInfoList = getAllBlocks("Archive");
                fInfoList.addAll(arcInfoList);
            }
        return fInfoList;
    }
    
    

    /**
     * Copies the files of a block to a local folder with no regex filter.
     */
    public void copyToLocal(String srcPath, String blockId, String localFilePath) throws DFSException {
    	copyToLocal(srcPath, blockId, localFilePath, "");
    	
    }
    
    public void copyToLocal(String srcPath, String blockId, String localFilePath, String regex) throws DFSException {
    	copyToLocal(srcPath, blockId, false, localFilePath, regex);
    	
    }
    
    /**
     * Copies each file of the block matching regex to localFilePath + "/" + fileName, reading with
     * srcFileReadMode as the gzip flag. Ids not starting with "NN" return without copying, and any
     * failure stops the loop and is wrapped.
     */
    public void copyToLocal(String srcPath, String blockId, boolean srcFileReadMode, String localFilePath, String regex) throws DFSException {
        verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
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
           if(!blockId.startsWith("NN")) {
                   logInfoMessage("Invalid block id or does not have permission for copy , hence returning without copying");
                   return;
            }
            // Write connection of the block's grid, without a lease check.
            setDFSConnection(blockId, false);
            String fileList[] = listFilesOfBlock(srcPath,blockId,regex);

            for(int i=0;i<fileList.length;i++){
            	  String fileName = fileList[i];
            	  is = read(fileName,blockId,false,srcFileReadMode);
                  os = new FileOutputStream(new File(localFilePath + "/"+fileName));
                  byte[] buf = new byte[BUFFER];
                  int bytesRead = is.read(buf);
                  while (bytesRead >= 0) {
                      os.write(buf, 0, bytesRead);
                      bytesRead = is.read(buf);
                  }
                  is.close();
                  is = null;
                  os.close();
                  os = null;
            }


        } catch (Exception e) {
                String error = DFSLogger.getMessage("copyToLocal", srcPath, blockId, localFilePath, e.getMessage());
                throw new DFSException(error, e);
        } finally {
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

    
    /**
     * Reserves a block for a new file on the write connection and describes it as FileInfo. An
     * unset replication of -1 is replaced by the default and stays in the field for later writes.
     */
    public FileInfo getBlockForWrite(String path) throws DFSException {
    	    verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
	    verifyUserContext();
        logInfoMessage(DFSLogger.getMessage("getBlockForWrite", path));
        validateFilePath(path);
        Path filePath = getCompletePath(path);
        LOG.info("DFSClient :: getBlockForWrite :: "+ filePath.toString());

        if(dfs == null) {
                setDFSConnection("", true);
        }
        try {
        	
                if(replication == -1) {
                    replication = DFSConstants.DEFAULT_REPLICATION;
                }
                LocatedBlock lb = dfs.getBlockForWrite(filePath.toString(), replication);
                DatanodeInfo[] locations = lb.getLocations();
                String[] locs =  new String[locations.length];
                for(int i=0; i< locations.length; i++) {
                    locs[i] = locations[i].getName();
                }
                LOG.info("located block "+ lb.getBlock() + "Locations "+Arrays.asList(locs));
                FileInfo fInfo = new FileInfo();
                // The id joins the write grid and the server's block number.
                fInfo.setBlockId(nameNodeString+":"+lb.getBlock().getBlockId());
                fInfo.setLocations(locs);
                fInfo.setAbsolutePath(filePath.toString());
                fInfo.setReplication(replication);
                fInfo.setCreationTime(System.currentTimeMillis());
                fInfo.setCurrMaxDate(lb.getBlock().getVersion());
                return fInfo;
        } catch (Exception e) {
            String error = DFSLogger.getMessage("getBlockForWrite", path, e.getMessage());
            throw new DFSException(error, e);
        }
    }

    /**
     * Deprecated form returning the LocatedBlock itself, its id prefixed with the write grid;
     * negative replication means the default.
     */
    @Deprecated
    public LocatedBlock getBlockForWrite(String path, short replication) throws DFSException {
    	verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
        verifyUserContext();
        logInfoMessage(DFSLogger.getMessage("getBlockForWrite Rep", path));
        validateFilePath(path);
        Path filePath = getCompletePath(path);
        LOG.info("DFSClient :: getBlockForWrite with replication :: "+ filePath.toString());

        if(dfs == null) {
                setDFSConnection("", true);
        }
        try {
                if(replication < 0) {
                    replication = DFSConstants.DEFAULT_REPLICATION;
                }
                LocatedBlock lb = dfs.getBlockForWrite(filePath.toString(), replication);
                lb.setBlockId(nameNodeString+":"+lb.getBlock().getBlockId());
                return lb;
        } catch (Exception e) {
            String error = DFSLogger.getMessage("getBlockForWrite Repl", path, e.getMessage());
            throw new DFSException(error, e);
        }
    }
    
    
    
    /**
     * Marks a file in a block as complete on the write connection of the block's grid, passing the
     * number after the colon. Safe mode waits and retries.
     */
    public boolean completeFileWrite(String path, String blockId) throws DFSException {
    	verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
        logInfoMessage(DFSLogger.getMessage("completeFileWrite", path, blockId));
        if(!check(blockId)) {
            throw new DFSException("completeFileWrite :: Invalid BlockId :: " + blockId);
        }
        if(path == null) {
            throw new DFSException("completeFileWrite :: Invalid Path ::  " + path);
        }
        Path filePath = getCompletePath(path);
        LOG.info(DFSLogger.getMessage("completeFileWrite", filePath.toString(), blockId));
        try {
            setDFSConnection(blockId, false);
            return dfs.completeFileWrite(filePath.toString(), getBlkId(blockId));
        } catch(RemoteException re) {
                handleSafeMode(re);
                // If SAFE MODE Off, then it should come here
                return completeFileWrite(path, blockId);
        } catch (Exception e) {
            String error = DFSLogger.getMessage("completeFileWrite", path, blockId, e.getMessage());
            throw new DFSException(error, e);
        }
    }

    /**
     * Uses the write grid with an empty number, e.g. "NN1:", as the block id; check accepts it
     * because it is non-empty.
     */
    public void abandonFileWrite(String path) throws DFSException {
    	String preFix = nameNodeString+":";
        abandonFileWrite(path, preFix);
    }
    
    /**
     * Abandons a file being written and drops any pending old resource, so an abandoned update
     * deletes nothing.
     */
    public void abandonFileWrite(String path, String blockId) throws DFSException {
    	verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
        logInfoMessage(DFSLogger.getMessage("abandonFileWrite", path, blockId));
        
        resourceHandler = null;
        if(!check(blockId)) {
            throw new DFSException("abandonFileWrite :: Invalid BlockId :: " + blockId);
        }
        if(path == null) {
            throw new DFSException("abandonFileWrite :: Invalid Path ::  " + path);
        }
        Path filePath = getCompletePath(path);
        LOG.info(DFSLogger.getMessage("abandonFileWrite", filePath.toString(), blockId));
        try {
            setDFSConnection(blockId, false);
            LogsClient.pushDFSApiUsageDetails("getPath", filePath.toString(), nameNodeString, blockId);
            dfs.abandonFileWrite(filePath.toString(), getBlkId(blockId));
        } catch(RemoteException re) {
                handleSafeMode(re);
                // If SAFE MODE Off, then it should come here
                abandonFileWrite(path, blockId);
        } catch (Exception e) {
            String error = DFSLogger.getMessage("abandonFileWrite", path, blockId, e.getMessage());
            throw new DFSException(error, e);
        }

    }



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
			setDFSConnectionToSlave(blockId,false);
			LogsClient.pushDFSApiUsageDetails("getBlockDetails",basePath + path, nameNodeString,blockId);
			// Lists the block folder basePath + path + "/blk_" + number and uses only the first
			// entry.
			DFSFileInfo[] fInfoList = readDfs.listBlocks(new Path(basePath + path + "/blk_" + getBlkId(blockId)));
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
			DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.OTHER, basePath);
			LogsClient.pushDFSApiUsageDetails("getBlockInfo",basePath + path, nameNodeString,blockId);
			// Lists the block folder and returns its first entry, tagged with the write grid id
			// held in nameNodeString.
			DFSFileInfo[] fInfoList = readDfs.listBlocks(new Path(basePath + path + "/blk_" + getBlkId(blockId)));
			if(fInfoList != null && fInfoList.length > 0) {
				dfsInfo = fInfoList[0];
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
			// The folder form "blk_42" is sent for "NN1:42".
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
		verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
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
			setDFSConnection(blockId,false);
			String p = getFinalPath(sourcePath,getBlkId(blockId)).toString();
			LogsClient.pushDFSApiUsageDetails("rename",p, nameNodeString,blockId);
			// The stored source path, block folder included, is renamed to destFileName by the
			// connection.
			return dfs.rename(p, destFileName);
		} catch (Exception e) {
			String error = DFSLogger.getMessage(new Object[]{"rename",sourcePath,blockId,
					destFileName,e.getMessage()});
			throw new DFSException(error,e); 	
		}


	}

	/**
	 * Renames basePath + sourcePath to basePath + destPath on every data grid that has the source.
	 * Grids where the destination already exists are logged and skipped; the result is true when
	 * any grid renamed.
	 */
	public boolean renameDirectory(String sourcePath,String destPath) throws DFSException {
		verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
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
						if(dfs.exists(destinationPath)) {
							LOG.error("DestinationPath already exists, DestinationPath:" + destinationPath);
						}else {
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
	 * Copies one file of a block to the remote grid under the same block number. The grid and
	 * number come from splitting at the last colon: "NN1:42" gives "NN1" and "blk_42". The source
	 * is read uncompressed and written uncompressed with DR off.
	 */
	public void copyFileToDR(String filePath, String blockId, Short repl, boolean overwrite) throws DFSException
	{
		verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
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
			
			InputStream in = read(filePath, blockId, false, false);
			bi  = new BufferedInputStream ( in, BUFFER);		
			out = dfs.createFileForBlock(path, repl, blkId, System.currentTimeMillis(), overwrite,remoteWrite, false, false);
			LOG.debug("path:: "+path);
			LOG.debug("blockId:: "+ blockId );
			byte[] data = new byte[BUFFER];
			int count;
			while( (count = bi.read(data,0,BUFFER)) != -1){
				out.write(data,0,count);
			} 
			out.close();
			String latestBlkId = dfs.getBlockId(path);
			LOG.debug("latest blkId:: "+latestBlkId);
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

	/**
	 * Asks the write connection of the block's grid to copy the whole block to DR.
	 */
	public void copyBlockToDR(String filePath,String blockId) throws DFSException {
		verifyDFSClientMode(DFSConstants.WRITE_OPERATION);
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
			for(BlockReadRequest entry : blockReadRequests) {
				// Each request is validated and converted; one invalid request fails the whole
				// call.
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
			// Each block gets its grid and its full stored folder path before the reader runs.
			for(BlockReadInfo blockInformation : blockInfo) {
				blockInformation.setGridId(getNameNodeString(blockInformation.getBlockId()));
				blockInformation.setFullPath(getFinalPath(blockInformation.getSubPath(),getBlkId(blockInformation.getBlockId())).toString());
			}
			ReadFromMultipleBlock mbReadReq = new ReadFromMultipleBlock(blockInfo, multiBlockReadRequest, this);
			// getBlocksInfo must succeed for every block before any file is read.
			boolean result = mbReadReq.getBlocksInfo();
			if(!result)
			{
				throw new DFSException("Path Unavailable for the some of blockId.." + mbReadReq.getUnAvailableBlocks());
			}
			mbReadReq.readFromBlock();
			return mbReadReq.getMultiBlockReadResponse();
		} catch (Exception e) {
			// All failures, coded or not, reach the caller as a new DFSException carrying only the
			// message.
			throw new DFSException(e.getMessage());
		}
	}

	/**
	 * Validates a BlockReadRequest and converts it into a BlockReadInfo
	 */
	private BlockReadInfo getBlockInformation(BlockReadRequest entry) throws DFSException {
		String blockId = entry.getBlockId();
		if(!blockId.isEmpty() && checkBlockId(blockId)) {
			String subPath = entry.getSubPath();
			// subPath may not start or end with "/"; a non-empty one is wrapped in separators,
			// "a/b" becoming "/a/b/" where the separator is "/", and "" stays "" so the block
			// folder sits under basePath.
			if(!subPath.startsWith("/") && !subPath.endsWith("/")) {
				if(!subPath.isEmpty()) {
					subPath = File.separator + subPath + File.separator;
				}
				List<String> fileList = entry.getFileList();
				for(String file : fileList) {
					// File names must be non-empty and contain no "/".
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
	 * Set by the pool; adjustMinReplication compares it with the pool-wide value.
	 */
	void setMinReplication(int minReplication){
    	this.minReplication = minReplication;
    }
}
