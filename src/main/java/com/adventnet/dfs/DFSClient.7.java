package com.adventnet.dfs;

import com.adventnet.dfs.limiter.DFSRLOperationConstants;
import com.adventnet.dfs.util.DFSLogger;
import com.zoho.zdfs.fs.Path;
import com.zoho.zdfs.ipc.RemoteException;
import com.zoho.zdfs.util.StringUtils;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.DFSClientListener;
import org.apache.hadoop.dfs.DistributedFileSystem;
import org.apache.hadoop.dfs.LogsClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This client checks paths, applies rate or atomic-count limits and opens DFS output streams.
 * Server error messages are mapped to DFSException codes, and some capacity errors trigger a
 * reconnect and a retry.
 */
public class DFSClient implements DFSClientListener {

  public static final Log LOG = LogFactory.getLog("com.adventnet.dfs.DFSClient");

  /**
   * The connection is opened on first use through setDFSConnection("", true) when it is still
   * null.
   */
  private DistributedFileSystem dfs = null;
  private String basePath = null;
  private String nameNodeString = null;
  private int minReplication = 1;
  /**
   * The atomic flags and counters are all reset together when a write fails with
   * UndeclaredThrowableException.
   */
  private boolean atomic = false;
  private boolean atomicWithCount = false;
  private int atomicLimit = 0;
  private int atomicFileCount = 0;

  /*method to merge multiple chunks of the same file (given their paths in zfs) into one file.*/

  void mergeChunks(String finalPath, List<String> paths) throws DFSException, IOException {
    // Each chunk's parent directory must already exist in dfs, and the final path must not.
    ArrayList<String> dfsPaths = new ArrayList<String>();
    String finalBlockId = null;
    Path fPath = getCompletePath(finalPath);

    // Uniqueness is checked before any chunk, so an existing target fails without touching the
    // chunks.
    if (dfs.exists(fPath)) {
      throw new DFSException("Final Path already exists, it has to be unique,");
    }

    for (int i = 0; i < paths.size(); i++) {
      String chunk = paths.get(i);
      LOG.info("Chunk:" + chunk);
      if (i == paths.size() - 1) {
        int index = chunk.indexOf("blk_");
        // Only the last chunk supplies the block id. It is the text from "blk_" up to the next
        // "/", so "mpc/f/c3/blk_77/x" gives "blk_77". The last entry must contain "blk_" with a
        // later "/", or substring throws StringIndexOutOfBoundsException.
        finalBlockId = chunk.substring(index, chunk.indexOf("/", index));
      }
      // This is the chunk's parent directory, for example "mpc/f/c1/largeResource" becomes
      // "mpc/f/c1". A chunk with no "/" makes lastIndexOf return -1, and substring then throws.
      Path completePath = getCompletePath(chunk.substring(0, chunk.lastIndexOf("/")));
      if (!dfs.exists(completePath)) {
        throw new DFSException("Chunk not available in dfs:" + completePath);
      }
      // The merge receives each chunk directory with a "/dummy" leaf rather than the chunk's own
      // file name.
      dfsPaths.add(completePath.toString() + "/dummy");
    }

    // If paths is empty, finalBlockId stays null and an empty list is passed to the merge. The
    // order of dfsPaths follows the order of paths.
    dfs.mergeChunks(fPath.toString(), finalBlockId, dfsPaths);
  }

  private void validateChunkPath(String filePath) throws DFSException, IOException {
    validateFilePath(filePath);

    // A chunk path must start with "mpc/" and end with "/largeResource".
    if (!(( filePath.startsWith("mpc/") ) && ( filePath.endsWith("/largeResource") ))) {
      throw new DFSException("ChunkPath has to follow the following convention  'mpc/FILE_NAME/c1/largeResource' where FILE_NAME is the name of the file, and c1,c2 are chunks inputPath:" + filePath);
    }
    int count = 0;
    // This counts the "/" separators. Exactly three means four segments:
    // "mpc/report/c1/largeResource" passes, while "mpc/a/b/c1/largeResource" has four and is
    // rejected.
    for (int index = filePath.indexOf("/"); index != -1; index = filePath.indexOf("/", index + 1)) {
      count++;
    }
    if (count != 3) {
      throw new DFSException("ChunkPath has to follow the following convention  'mpc/FILE_NAME/c1/largeResource' where FILE_NAME is the name of the file, and c1,c2 are chunks");
    }

    // The connection is opened here because the existence check below needs it.
    if (dfs == null) {
      setDFSConnection("", true);
    }
    // A chunk path must not already name an existing file.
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
    verifyDFSClientMode(113);
    verifyUserContext();
    // The public entry always validates the archive path. write(JSONObject) calls the private
    // overload with false, so archive writes routed through it skip validateArchWritePath.
    return writeInArchival(request, true);
  }

  private OutputStream writeInArchival(JSONObject request, boolean validateArchWritePath) throws DFSException {
    String filePath = null;
    boolean bigFileWrite = false;
    long fileSize = 0;
    try {        
      // This permission is checked before anything is read from the request.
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
    verifyDFSClientMode(113);
    verifyUserContext();
    if(json == null){
      throw new DFSException("input parameters are null ");
    }
    // A JSON null here throws before any field is read.
    if(json.has("archWrite") && json.getBoolean("archWrite") && DFSClientPool.isArchWriteAllowed(this.getClientType())){
      OutputStream outputStream = writeInArchival(json, false);
      return outputStream;
    }else{
    	// The caller's JSON is changed here: archWrite is set to false whenever the archival
    	// branch is not taken, including when archWrite was true but the client type is not
    	// allowed to write there. The retries below pass the same object back into write(json), so
    	// they go through the normal write path.
    	json.put("archWrite", false);
    }
    
    String filePath = null;
    boolean overwrite = false; 
    short replicationCount = 3;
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
      // The int is narrowed to short, so a value outside the short range wraps: 70000 becomes
      // 4464.
      replicationCount = (short) (json.has("replicationCount") ? json.getInt("replicationCount") : replicationCount);
      drWrite = json.has("drWrite") ? json.getBoolean("drWrite") : drWrite;

      useBlockPooling = json.has("useBlockPooling") ? json.getBoolean("useBlockPooling") : useBlockPooling;
      bigFileWrite = json.has("bigFileWrite") ? json.getBoolean("bigFileWrite") : bigFileWrite;
      checkFileAvailability = json.has("checkFileAvailability") && json.getBoolean("checkFileAvailability");
      
      fileSize = json.has("fileSize") ? json.getLong("fileSize") : fileSize;
      blockSize = json.has("blockSize") ? json.getLong("blockSize") : blockSize;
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

    if (bigFileWrite) {
      // validateBigFileWrite may return false, and then the request is checked as a small-file
      // write below.
      bigFileWrite = validateBigFileWrite(filePath, fileSize);
    }
    if (!bigFileWrite) {
      validateSmallFileWrite(filePath);
    }

    if (overwrite) {
      LOG.warn("overwrite is deprecated, kindly use resource model, writeAsResource api instead.");
    }

    if ( dfs == null) {
      setDFSConnection("", true);
    }
    // The file-count check and the rate-limit permission are exclusive: atomic writes with a count
    // use only the former.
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
      // When forWritable is off, availability stays true and no capacity check is made.
      if (getForWritable()) {
        availability = DFSClientPool.checkNNCapacity(nameNodeString);
      }
      
      LogsClient.pushDFSApiUsageDetails("write", path.toString(), nameNodeString, "");
      
      validateBlockPooling(useBlockPooling);
      JSONObject jsonObject = new JSONObject();
      jsonObject
      .put("path", path.toString())
      .put("overwrite", overwrite)
      .put("bufferSize", 4096)
      .put("replication", replicationCount)
      .put("blockSize", blockSize)
      .put("compressionKind", compressionKind)
      .put("drWrite", drWrite)
	  .put("availability", availability)
	  .put("bigFileWrite", bigFileWrite)
	  .put("fileSize", fileSize)
	  .put("checkFileAvailability", checkFileAvailability)
      ;
      
      // minReplication is sent only when it differs from the pool's value. Otherwise the key is
      // left out of the request.
      adjustMinReplication(jsonObject);
      if (compressionKind.equals("gzip")) {
        // The gzip trailer is written only when the caller finishes or closes the returned
        // GZIPOutputStream.
        return new GZIPOutputStream(dfs.create(jsonObject));
      } else {
        return dfs.create(jsonObject);
      }
    } catch (RemoteException re) {
      try {
        String pathStr = path.toString();
        String exceptionTrace = StringUtils.stringifyException(re);
        // Server errors are told apart only by message text. Most branches use contains, but the
        // capacity message must match exactly, so its wording has to stay in step with the server.
        if (re.getMessage().contains("MIN_REPLICATION")) {
          String errMsg = DFSLogger.getMessage(new Object[] { "MinReplication not met for ", path});
          LOG.info(errMsg);
          String clientName = dfs.getClientName();
          dfs.sendErrorReport("WRITE_FILE", pathStr, 106, errMsg, clientName, exceptionTrace, "MIN_REPLICATION_NOT_MET");
          throw new DFSException(errMsg, 106);
        } else if (re.getMessage().contains("has been locked, please unlock for further operation")) {
          String errMsg = DFSLogger.getMessage(new Object[] { path," has been locked, please unlock for further operation"});
          LOG.info(errMsg);
          pushLog("WRITE_FILE", pathStr, 103, errMsg, exceptionTrace, "LOOKUP_LOCKED");
          throw new DFSException(errMsg, 103);
        } else if (re.getMessage().contains(" lookup is already assigned for big file")) {
          String errMsg = DFSLogger.getMessage(new Object[] { path," has been assigned already to a big file, please use distinct distinct lookup/path"});
          LOG.info(errMsg);
          String clientName = dfs.getClientName();
          dfs.sendErrorReport("WRITE_FILE", pathStr, 122, errMsg, clientName, exceptionTrace, "BIG_FILE_LOOKUP_ALREADY_AVAILABLE");          
          throw new DFSException(errMsg, 122);
        } else if (re.getMessage().equals("DFS NameNode Capacity Reached, try another NameNode")) {
          String errMsg = DFSLogger.getMessage(new Object[] { path," DFS NameNode Capacity Reached, try another NameNode"});
          pushLog("WRITE_FILE", pathStr, 124, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
          // This reconnects and then restarts the whole write with the same JSON, so every
          // validation step runs again.
          setDFSConnection("", true);
          return write(json);
        } else if (re.getMessage().contains("Namenode Block Count reached its threshold")) {
          String errMsg = DFSLogger.getMessage(new Object[] { path," Namenode Block Count reached its threshold, try another NameNode"});
          pushLog("WRITE_FILE", pathStr, 124, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
          LOG.info(errMsg);
          setDFSConnection("", true);
          // With forWritable off, the retried write skips checkNNCapacity and sends availability
          // as true.
          setForWritable(false);
          return write(json);
        } else {
          String errMsg = DFSLogger.getMessage(new Object[] { path," Write Operation failed"});
          pushLog("WRITE_FILE", pathStr, 119, errMsg, exceptionTrace, "WRITE_OPERATION_FAILED");
          throw new DFSException(re.getMessage(), re, 119);
        }
      } catch (Exception ie) {
        LOG.info("Error occurred during Write operation:: " + StringUtils.stringifyException(ie) + " " + filePath);
        handleSafeMode(re);
        write(json);
      }
      return null;
    } catch (UndeclaredThrowableException ut) {
      // All atomic state, including the size limit, is cleared before rethrowing, so later writes
      // on this client run non-atomically.
      atomic = false;
      atomicLimit = 0;
      atomicFileCount = 0;
      atomicWithCount = false;
      enableAtomicSizeLimit(false);
      Throwable th = ut.getUndeclaredThrowable();
      if (th != null) {
        throw new DFSException(th.getMessage(), th);
      } else {
        throw ut;
      }
    } catch (IOException io) {
      String pathStr = path.toString();
      String exceptionTrace = StringUtils.stringifyException(io);
      LOG.info("Error while doing write api :: " + filePath + " " + StringUtils.stringifyException(io));
      // For IOException, the lock text is matched as a suffix and "File Already available" as a
      // prefix.
      if (io.getMessage().endsWith("has been locked, please unlock for further operation")) {
        String errMsg = DFSLogger.getMessage(new Object[] { path," has been locked, please unlock for further operation"});
        LOG.info(errMsg);
        pushLog("WRITE_FILE", pathStr, 103, errMsg, exceptionTrace, "LOOKUP_LOCKED");
        throw new DFSException(io.getMessage(), io, 303);
      } else if (io.getMessage().equals("DFS NameNode Capacity Reached, try another NameNode")) {
        String errMsg = DFSLogger.getMessage(new Object[] { path," DFS NameNode Capacity Reached, try another NameNode"});
        pushLog("WRITE_FILE", pathStr, 124, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
        setDFSConnection("", true);
        return write(json);
      } else if (io.getMessage().contains("Namenode Block Count reached its threshold")) {
        String errMsg = DFSLogger.getMessage(new Object[] { path," DFS Namenode Block Count reached its threshold, try another NameNode"});
        pushLog("WRITE_FILE", pathStr, 124, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
        LOG.info(errMsg);
        setDFSConnection("", true);
        setForWritable(false);
        return write(json);
      } else if (io.getMessage().startsWith("File Already available")) {
        String errMsg = DFSLogger.getMessage(new Object[] { path," File Already available"});
        pushLog("WRITE_FILE", pathStr, 101, errMsg, exceptionTrace, "FILE_ALREADY_AVAILABLE");
        throw new DFSException("File Already available", io, 101);
      } else {
        String errMsg = DFSLogger.getMessage(new Object[] { path," Write Operation failed"});
        pushLog("WRITE_FILE", pathStr, 119, errMsg, exceptionTrace, "WRITE_OPERATION_FAILED");
        throw new DFSException(io.getMessage(), io);
      }
    } catch (Exception e) {
      LOG.info("Error while doing write api :: " + filePath + " " + StringUtils.stringifyException(e));
      throw new DFSException(e.getMessage(), e);
    }
  }
  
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
    verifyDFSClientMode(113);
    verifyUserContext();
    validateFilePath(filePath);
    // This overload always validates as a small-file write and never registers the path in the
    // atomic set.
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
      
      // A replicationCount of -1 selects the create overload that takes neither replication nor
      // block size.
      if (replicationCount != -1) {
         return dfs.create(path, overwrite, 4096, replicationCount, getDefaultBlockSize(), gzipWrite, drWrite, availability);
      } else {
         return dfs.create(path, overwrite, 4096, gzipWrite, drWrite, availability);
      }
    } catch (RemoteException re) {
      try {
        String pathStr = path.toString();
        String exceptionTrace = StringUtils.stringifyException(re);
        if (re.getMessage().contains("MIN_REPLICATION")) {
          String errMsg = DFSLogger.getMessage(new Object[] { "MinReplication not met for ", path});
          LOG.info(errMsg);
          String clientName = dfs.getClientName();
          dfs.sendErrorReport("WRITE_FILE", pathStr, 106, errMsg, clientName, exceptionTrace, "MIN_REPLICATION_NOT_MET");
          throw new DFSException(errMsg, 106);
        } else if (re.getMessage().contains("has been locked, please unlock for further operation")) {
          String errMsg = DFSLogger.getMessage(new Object[] { path, " has been locked, please unlock for further operation" });
          LOG.info(errMsg);
          pushLog("WRITE_FILE", pathStr, 103, errMsg, exceptionTrace, "LOOKUP_LOCKED");
          throw new DFSException(errMsg, 103);
        } else if (re.getMessage().contains(" lookup is already assigned for big file")) {
          String errMsg = DFSLogger.getMessage(new Object[] { path, " has been assigned already to a big file, please use distinct distinct lookup/path" });
          LOG.info(errMsg);
          String clientName = dfs.getClientName();
          dfs.sendErrorReport("WRITE_FILE", pathStr, 122, errMsg, clientName, exceptionTrace, "BIG_FILE_LOOKUP_ALREADY_AVAILABLE");
          throw new DFSException(errMsg, 122);
        } else if (re.getMessage().equals("DFS NameNode Capacity Reached, try another NameNode")) {
          // This reconnects and retries with the same arguments.
          String errMsg = DFSLogger.getMessage(new Object[] { path, " DFS NameNode Capacity Reached, try another NameNode" });
          pushLog("WRITE_FILE", pathStr, 124, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
          setDFSConnection("", true);
          return write(filePath, overwrite, replicationCount,gzipWrite, drWrite);
        } else if (re.getMessage().contains("Namenode Block Count reached its threshold")) {
          String errMsg = DFSLogger.getMessage(new Object[] { path, " Namenode Block Count reached its threshold, try another NameNode" });
          pushLog("WRITE_FILE", pathStr, 124, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
          LOG.info(errMsg);
          setDFSConnection("", true);
          setForWritable(false);
          return write(filePath, overwrite, replicationCount,gzipWrite, drWrite);
        } else {
          String errMsg = DFSLogger.getMessage(new Object[] { path, " Write Operation failed" });
          pushLog("WRITE_FILE", pathStr, 119, errMsg, exceptionTrace, "WRITE_OPERATION_FAILED");
          throw new DFSException(re.getMessage(),re, 119);
        }
      } catch (Exception ie) {
        LOG.info("Error occurred during Write operation:: " + StringUtils.stringifyException(ie) + " " + filePath);
        handleSafeMode(re);
        write(filePath, overwrite, replicationCount,gzipWrite, drWrite);
      }
      return null;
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
        pushLog("WRITE_FILE", pathStr, 103, errMsg, exceptionTrace, "LOOKUP_LOCKED");
        throw new DFSException(io.getMessage(),io,303);
      } else if (io.getMessage().equals("DFS NameNode Capacity Reached, try another NameNode")) {
        String errMsg = DFSLogger.getMessage(new Object[] { path, " DFS NameNode Capacity Reached, try another NameNode" });
        pushLog("WRITE_FILE", pathStr, 124, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
        setDFSConnection("", true);
        return write(filePath, overwrite, replicationCount,gzipWrite, drWrite);
      } else if (io.getMessage().contains("Namenode Block Count reached its threshold")) {
        String errMsg = DFSLogger.getMessage(new Object[] { path, " DFS Namenode Block Count reached its threshold, try another NameNode" });
        pushLog("WRITE_FILE", pathStr, 124, errMsg, exceptionTrace, "NN_BLOCK_CAPACITY_REACHED");
        LOG.info(errMsg);
        setDFSConnection("", true);
        setForWritable(false);
        return write(filePath, overwrite, replicationCount,gzipWrite, drWrite);
      } else if (io.getMessage().startsWith("File Already available")) {
        String errMsg = DFSLogger.getMessage(new Object[] { path, " File Already available" });
        pushLog("WRITE_FILE", pathStr, 101, errMsg, exceptionTrace, "FILE_ALREADY_AVAILABLE");
        throw new DFSException("File Already available", io, 101);
      } else {
        String errMsg = DFSLogger.getMessage(new Object[] { path, " Write Operation failed" });
        pushLog("WRITE_FILE", pathStr, 119, errMsg, exceptionTrace, "WRITE_OPERATION_FAILED");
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
    String resourceId  = request.has("resourceId") ? request.getString("resourceId") : null;;
    String blockId   = request.has("blockId") ? request.getString("blockId") : null;
    String filePath = request.has("filePath") ? request.getString("filePath") : null;
    // All three keys are required. The request is marked with updateResource=true before it goes
    // to writeAsResource, so the caller's object is changed.
    if (resourceId != null && filePath != null && blockId != null) {
      request.put("updateResource", true);
      return writeAsResource(request);
    } else {
      throw new DFSException("Either ResourceId / blockId / filepath is invalid kindly check the input: " + request);
    }
  }
}
