package com.adventnet.dfs;

import com.adventnet.dfs.limiter.DFSRLOperationConstants;
import com.adventnet.dfs.util.DFSLogger;
import com.adventnet.dfs.util.FileBackUpUtil;
import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.fs.Path;
import com.zoho.zdfs.ipc.RemoteException;
import com.zoho.zdfs.util.StringUtils;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.DFSClientListener;
import org.apache.hadoop.dfs.DFSFileInfo;
import org.apache.hadoop.dfs.DfsPath;
import org.apache.hadoop.dfs.DistributedFileSystem;
import org.apache.hadoop.dfs.LocatedBlock;
import org.apache.hadoop.dfs.LogsClient;

/**
 * Wraps a write connection (dfs), its remote peer (remoteDfs), a read connection (readDfs) and its
 * remote peer (remoteReadDfs). Block ids handed to callers are prefixed with the name node string
 * and a colon. The atomic fields below describe at most one open atomic write per client.
 */
public class DFSClient implements DFSClientListener {
  public static final Log LOG = LogFactory.getLog("com.adventnet.dfs.DFSClient");
  private DistributedFileSystem dfs = null;
  private DistributedFileSystem remoteDfs = null;
  private DistributedFileSystem readDfs = null;
  private DistributedFileSystem remoteReadDfs = null;
  private String userId = null;
  private String service = null;
  private String basePath = null;
  private String nameNodeString = null;
  private short replication = -1;
  private boolean atomic = false;
  private boolean atomicWithCount = false;
  /**
   * Zero means no file count is enforced; checkAndUpdateFileCount only counts while this is
   * positive.
   */
  private int atomicLimit = 0;
  /**
   * Upper bound for atomicLimit. SEARCH clients replace it with the pool's limit when an atomic
   * write starts.
   */
  private int atomicHardLimit = 50;
  private int atomicFileCount = 0;
  private boolean isListener = false;
  private boolean closeClient = false;
  private int clientType = ClientType.MAIN.getValue();
  private WriteResponse currentWriteResponse = null;
  AtomicOperationHolder atomicHolder;

  /**
   * Initiates an atomic write with the given replication.
   *
   * @param filePath
   *          the file path relative to the base path
   * @return the allocated block id, prefixed with the name node string
   */
  @Deprecated
  private String startAtomicWrite(String filePath, short replication) throws DFSException {
    verifyDFSClientMode(113);
    verifyUserContext();
    logInfoMessage(DFSLogger.getMessage(new Object[] {"startAtomicWrite", basePath}));
    Path path = getCompletePath(filePath);
    LOG.debug("DFSClient :: startAtomicWrite " + path.toString());
    try {
      // The atomic flag is set before the connection is opened, so every failure path below must
      // clear it again.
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
        // Retries the whole start after handleSafeMode returns; a DFSException from either one
        // ends the attempt.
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
    String filePath = fInfo.filePath;
    // noOfFiles is an int, so this resolves to the public (String, int) overload, not the
    // deprecated short one.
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
    verifyDFSClientMode(113);
    verifyUserContext();
    logInfoMessage(DFSLogger.getMessage(new Object[] {"startAtomicWrite", basePath, " No of Files", fileCount}));
    Path path = getCompletePath(filePath);
    LOG.debug("DFSClient :: startAtomicWrite " + path.toString());
    try {
      // These flags and the holder are set first because every catch block below resets them. In
      // particular, atomicHolder must be assigned before any call that can throw, since the
      // handlers call clearTheFields on it.
      atomic = true;
      atomicWithCount = true;
      atomicHolder = new AtomicOperationHolder(this);
      if (dfs == null) {
        // An empty identifier is used only when no write connection exists yet; startAtomic below
        // relies on dfs being non-null afterwards.
        setDFSConnection("", true);
      }
      DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.ATOMIC, basePath);
      // Must run before enabling the size limit and before startAtomic, so an over-limit count
      // fails before a block is allocated.
      setAtomicLimit(fileCount);
      enableAtomicSizeLimit(true);
      String overWriteId = FileBackUpUtil.generateOverwriteId(this);
      String blockId = nameNodeString + ":" + dfs.startAtomic(path.toString(), replication, overWriteId);
      LogsClient.pushDFSApiUsageDetails("startAtomicWrite", path.toString(), nameNodeString, blockId);
      LOG.debug("Allocated Block :: " + blockId);
      return blockId;
    } catch (RemoteException re) {
      try {
        handleSafeMode(re);
        // Recursive retry rebuilds all atomic state, including a new AtomicOperationHolder.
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
   * Example: with the default hard limit of 50, fileCount 50 is accepted and 51 throws. A
   * fileCount of zero or less is stored as is, which disables counting.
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
   * Toggles the "dfs.atomic.limitsize" flag on the write connection's configuration. Does nothing
   * when no write connection is open.
   */
  private void enableAtomicSizeLimit(boolean value) {
    if (dfs != null) {
      Configuration conf = dfs.getConf();
      conf.setBoolean("dfs.atomic.limitsize", value);
    }
  }

  /**
   * Must be called once per file written in an atomic write. Example: with atomicLimit 3, the
   * first three calls raise the count to 3 and the fourth throws.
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
    verifyDFSClientMode(113);
    verifyUserContext();
    logInfoMessage(DFSLogger.getMessage(new Object[] {"endAtomicWrite", basePath}));
    if (dfs == null) {
      throw new DFSException("DFS Connection not available for " + getBasePath());
    }
    try {
      // Local atomic state is cleared before the server call, so it is already reset if endAtomic
      // fails with anything other than a RemoteException.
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
      // After safe mode is handled, the whole end is repeated, including the server call.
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
    verifyDFSClientMode(113);
    verifyUserContext();
    logInfoMessage(DFSLogger.getMessage(new Object[] {"rollbackAtomicWrite", basePath}));
    if (dfs == null) {
      throw new DFSException("DFS Connection not available for " + getBasePath());
    }
    try {
      // Same ordering as endAtomicWrite: local state is cleared before the server rollback is
      // attempted.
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
    // A null block id from the connection is returned unprefixed, as null.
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
    // The field is cleared even when close threw, so a failed close is not retried on that
    // connection.
    if (readClient) {
      readDfs = null;
    } else {
      dfs = null;
    }
    LOG.debug("DFSClient closed successfully ");
  }

  /**
   * The remote read connection is closed before the local read connection, then both references
   * are dropped.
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
   * The last path segment has the form "blk_<id>##<name>" for files and "blk_<id>" for block
   * directories. Example with basePath "/base/": "/base/blk_123##a.txt" gives block "nn:123", name
   * "a.txt", absolute "/base/a.txt" and path "a.txt".
   */
  private FileInfo getFileInfo(String nameNodeString, Path path) {
    String filePath = path.toString();
    LOG.debug("get file info called " + filePath);
    FileInfo info = new FileInfo();
    int index = filePath.lastIndexOf("/");
    String blkAndFilename = filePath.substring(index + 1);
    int hashIndex = blkAndFilename.indexOf("##");
    if (hashIndex != -1) {
      String blockId = blkAndFilename.substring(blkAndFilename.indexOf("blk_") + 4, hashIndex).trim();
      info.setBlockId(nameNodeString + ":" + blockId);
      String fileName = blkAndFilename.substring(hashIndex + 2);
      info.setFileName(fileName);
      filePath = filePath.substring(0, index) + "/" + fileName;
      info.setAbsolutePath(filePath);
    } else {
      if (filePath.indexOf("blk_") != -1) {
        // index + 5 skips "/blk_". Example: "/base/blk_123" has its last slash at 5, so the id is
        // "123".
        String blockId = filePath.substring(index + 5);
        info.setBlockId(nameNodeString + ":" + blockId);
      }
      info.setDirectory(true);
      info.setAbsolutePath(filePath);
      info.setFileName(filePath.substring(index + 1));
    }
    // Assumes filePath starts with basePath; the remainder becomes the client-relative path.
    String tempPath = filePath.substring(basePath.length());
    info.setPath(tempPath);
    // Size, locations, creation time, replication and version are filled in only for DfsPath
    // results.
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
      String path = basePath + "blk_" + getBlkId(entityIdentifier);
      LogsClient.pushDFSApiUsageDetails("getPath", path, nameNodeString, entityIdentifier);
      String docFilePath = readDfs.getPathInDataNode(path, dataNodeName);
      LOG.debug("Path returned from data node " + dataNodeName + " for Block " + entityIdentifier + " is " + docFilePath);
      return docFilePath;
    } catch (IOException e) {
      // A data node lookup failure yields null instead of an exception; other failures still
      // throw.
      LOG.info("Error while doing getPath for blockId " + entityIdentifier + " from datanode " + dataNodeName + " :: "
          + e.getMessage(), e);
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

  public LocatedBlock addBlock(String path) throws DFSException {
    verifyDFSClientMode(113);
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

  public LocatedBlock getLocatedBlock(String entityIdentifier) throws DFSException {
    verifyUserContext();
    logInfoMessage(DFSLogger.getMessage(new Object[] {"getLocatedBlock", entityIdentifier}));
    if (!check(entityIdentifier)) {
      throw new DFSException("Invalid blockId in getLocatedBlock " + entityIdentifier);
    }
    try {
      setDFSConnectionToSlave(entityIdentifier, false);
      // Permission is requested for the read name node, because the lookup goes through the slave
      // read connection.
      DFSClientPool.acquirePermission(getReadNameNodeString(), DFSRLOperationConstants.LIST, basePath);
      LogsClient.pushDFSApiUsageDetails("getLocatedBlock", basePath, getReadNameNodeString(), entityIdentifier);
      LocatedBlock lb = readDfs.getLocatedBlock("blk_" + getBlkId(entityIdentifier));
      // The caller's identifier is kept as the block id instead of the server's raw id.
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

  /**
   * Falls back to writing a small dummy file through a pooled write client when no block exists
   * yet. The new block id is then read from that client before it goes back to the pool.
   */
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
   * Queries every name node in the data grids hash. Each connection is closed right after use; the
   * local dfs and nameNodeString shadow the fields.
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
    // Null means no name node reported a block under dirPath.
    if (fInfoList.isEmpty()) {
      return null;
    }
    FileInfo[] fInfoArray = new FileInfo[fInfoList.size()];
    // toArray fills fInfoArray itself because it has exactly the list's size, so the sort reorders
    // fInfoArray. The first element after sorting is returned.
    Arrays.sort(fInfoList.toArray(fInfoArray));
    return fInfoArray[0];
  }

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
          // Entries whose block id is zero are skipped.
          if (blockId != 0) {
            // Each entry is tagged with its name node so callers can rebuild the prefixed block
            // id.
            fInfo[i].setNameNodeString(nameNodeString);
            fInfoList.add(fInfo[i]);
          }
        }
        close(dfs);
      }
    }
    // With a single name node, listBlocks order is kept; results are only sorted when several name
    // nodes contributed.
    if (nnCount > 1) {
      Collections.sort(fInfoList);
    }
    return fInfoList;
  }

  @Override
  public void notify(int constant) {
    // On 202 the client stops acting as a listener, goes back to the pool if closeClient was set,
    // and drops its remote write connection.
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

}
