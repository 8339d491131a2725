/*
 * Answers every call from the grid's local directories through FSNamesystem. A write fills a
 * temporary file that its stream's close commits to all replicas at once. An open atomic write
 * instead holds its files back until endAtomic commits them or rollbackAtomic drops them. Reads
 * chain a file's part files into one stream.
 */
package org.apache.hadoop.dfs;

import com.adventnet.dfs.DFSUsageInfo;
import com.adventnet.dfs.FileInfo;
import com.adventnet.dfs.StreamConditioner;
import com.adventnet.dfs.WriteResponse;
import com.adventnet.dfs.ZipEntryInfo;
import com.zoho.zdfs.commons.security.auth.ServiceAuthWithDigestRequest;
import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.fs.FSDataOutputStream;
import com.zoho.zdfs.fs.Path;
import com.zoho.zdfs.fs.PathFilter;
import com.zoho.zdfs.security.SSLStore;
import com.zoho.zdfs.security.authentication.server.AuthResponse;
import com.zoho.zdfs.security.authentication.server.AuthenticationException;
import com.zoho.zdfs.util.DFSPortConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.stream.ConditionableDFSInputStream;
import org.json.JSONObject;

/**
 * Grid stand-in (not the cluster's own client): a connection to one grid. initialize(URI, conf)
 * opens the grid directory ${server.dir}/grids/HOST_PORT for the name node URI http://HOST:PORT,
 * and every member does its work in the caller's process through FSNamesystem and the block files
 * (see FSNamesystem for the layout); there is no RPC, and the data-node reads go to the running
 * data nodes (DataNode). Members whose work the stand-in does not rebuild throw
 * UnsupportedOperationException naming that work.
 */
public class DistributedFileSystem {

  public static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.DistributedFileSystem");
  private static final AtomicInteger COUNT = new AtomicInteger();
  private static final Log ERRORS = LogFactory.getLog("org.apache.hadoop.dfs.DFSClientErrors");

  private URI uri;
  private Configuration conf;
  private boolean leaseCheck;
  private FSNamesystem fsn;
  private final String clientName = "DFSClient_" + System.nanoTime() + "_" + COUNT.incrementAndGet();
  private String lastBlockId;
  private WriteResponse writeResponse;
  private DFSClientListener listener;
  /** The overWriteId of the last overwrite or atomic write on this connection. */
  private String overWriteId;
  /** The block of the open atomic write, and the files written in it, not yet committed. */
  private Long atomicBlock;
  private final Map<String, File> staged = new LinkedHashMap<String, File>();
  /** Files opened by getBlockForWrite: path to the id of their first block. */
  private final Map<String, Long> openFiles = new HashMap<String, Long>();
  private final List<BlockOutputStream> writing = new ArrayList<BlockOutputStream>();

  public DistributedFileSystem() {
  }

  public void initialize(URI uri, Configuration conf) throws IOException {
    initialize(uri, conf, false);
  }

  /** Opens the grid of http://HOST:PORT; ConnectException when that grid is not set up. */
  public void initialize(URI uri, Configuration conf, boolean leaseCheck) throws IOException {
    this.fsn = FSNamesystem.getGrid(uri.getHost(), uri.getPort());
    this.uri = uri;
    this.conf = conf;
    this.leaseCheck = leaseCheck;
  }

  /**
   * Only forgets the write response and the listener, and fsn stays set, so later calls still
   * reach the grid; Hadoop's DistributedFileSystem instead closes its DFSClient here.
   */
  public void close() throws IOException {
    writeResponse = null;
    listener = null;
  }

  public void cleanup() {
    writeResponse = null;
  }

  public URI getUri() {
    return uri;
  }

  public Configuration getConf() {
    return conf;
  }

  public String getClientName() {
    return clientName;
  }

  public boolean leaseCheckEnabled() {
    return leaseCheck;
  }

  public boolean setSafeMode(FSConstants.SafeModeAction action) throws IOException {
    return fsn.setSafeMode(action);
  }

  private static UnsupportedOperationException missing(String work) {
    return new UnsupportedOperationException("The grid stand-in has no " + work);
  }

  /** The grid's answer to a service's sign-in (FSNamesystem.authenticate). */
  public AuthResponse authenticate(ServiceAuthWithDigestRequest request) throws IOException, AuthenticationException {
    return fsn.authenticate(request);
  }

  public boolean doServiceAuth(String[] serviceNames, String[] serviceKeys) throws IOException {
    throw missing("service authentication (the name node's sign-in service)");
  }

  // ---------------------------------------------------------------- name node stats and settings

  /** RT.capacity is the used % of the grid's data nodes; the other blocks come from grid.properties. */
  public JSONObject getNameNodeStatForService(String service) throws IOException {
    JSONObject stat = new JSONObject().put("RT", new JSONObject().put("capacity", fsn.getUsedPercent()));
    boolean archivalSpace = false;
    for (String dn : fsn.getArchivalNodes()) {
      archivalSpace = archivalSpace || fsn.getRemaining(dn) * 100 > fsn.getCapacity(dn) * 5;
    }
    stat.put("archivalStorageInfo", new JSONObject().put("archivalAvailability", archivalSpace));
    stat.put("serviceAuthInfo", new JSONObject().put("serviceAuthEnable", fsn.isServiceAuthEnabled()));
    String cache = fsn.getSetting("dfs.readcache.host", "");
    if (!cache.isEmpty()) {
      stat.put("nginxDetails", new JSONObject().put("nginxIp", cache).put("isReadCacheEnabled",
          Arrays.asList(fsn.getSetting("dfs.ratelimit.readcache", "").split(",")).contains(service)));
    }
    JSONObject user = settings("dfs.ratelimit.user.");
    if (!user.isEmpty()) {
      for (String key : user.keySet()) {
        user.put(key, Double.parseDouble(user.getString(key)));
      }
      stat.put("rateLimits", user.put("isEnabled", true));
    }
    String remote = fsn.getSetting("dfs.remote.namenode", "");
    String drHost = fsn.getSetting("dfs.dr.queue.host", "");
    if (!remote.isEmpty()) {
      stat.put("remoteDetails", new JSONObject().put("isAvailable", true).put("remoteNNIP", remote)
          .put("drQueueHost", drHost).put("drRepFlag", fsn.getSetting("dfs.dr.replication", "false")));
    }
    if (!drHost.isEmpty()) {
      stat.put("drrDetails", new JSONObject().put("drQueueHost", drHost));
    }
    return stat;
  }

  public int getNameNodeCapacity() throws IOException {
    return fsn.getUsedPercent();
  }

  /** The settings under prefix, prefix dropped, as strings. */
  private JSONObject settings(String prefix) {
    JSONObject o = new JSONObject();
    Properties p = fsn.getSettings();
    for (String key : p.stringPropertyNames()) {
      if (key.startsWith(prefix)) {
        o.put(key.substring(prefix.length()), p.getProperty(key).trim());
      }
    }
    return o;
  }

  /** {"KEY.OP": "n", ...} into {"KEY": {"OP": n}} */
  private static JSONObject group(JSONObject flat) {
    JSONObject grouped = new JSONObject();
    for (String key : flat.keySet()) {
      int dot = key.lastIndexOf('.');
      JSONObject inner = grouped.optJSONObject(key.substring(0, dot));
      if (inner == null) {
        grouped.put(key.substring(0, dot), inner = new JSONObject());
      }
      inner.put(key.substring(dot + 1), Integer.parseInt(flat.getString(key)));
    }
    return grouped;
  }

  /** The grid's rate limits (dfs.ratelimit.grid/service/clientip.* in grid.properties). */
  public JSONObject getRLConfigs(String service, String clientIp) throws IOException {
    JSONObject grid = new JSONObject();
    JSONObject flat = settings("dfs.ratelimit.grid.");
    for (String key : flat.keySet()) {
      grid.put(key, Integer.parseInt(flat.getString(key)));
    }
    JSONObject services = group(settings("dfs.ratelimit.service."));
    JSONObject ips = group(settings("dfs.ratelimit.clientip."));
    return new JSONObject().put("isGridDefaultRLEnabled", !grid.isEmpty()).put("gridDefaultRLConfigs", grid)
        .put("isServiceRLEnabled", !services.isEmpty()).put("serviceVsRLConfigs", services)
        .put("isClientIpRLEnabled", !ips.isEmpty()).put("clientIpVsRLConfigs", ips);
  }

  public JSONObject getRemoteNN() throws IOException {
    String remote = fsn.getSetting("dfs.remote.namenode", "");
    return remote.isEmpty() ? new JSONObject() : new JSONObject().put("remoteNNIP", remote);
  }

  public JSONObject getDRProp() throws IOException {
    String host = fsn.getSetting("dfs.dr.queue.host", "");
    return host.isEmpty() ? new JSONObject() : new JSONObject().put("drQueueHost", host);
  }

  /**
   * The master by host alone (its readers add their fs.default.port) and, when the grid setting
   * dfs.standby.namenode names one, the standby as host:port.
   */
  public JSONObject getGridConfigDetail() throws IOException {
    String nn = uri.getHost();
    JSONObject standby = new JSONObject().put("activeNameNodeIp", nn);
    String standbyNN = fsn.getSetting("dfs.standby.namenode", "");
    if (!standbyNN.isEmpty()) {
      standby.put("standByNameNodeIp", standbyNN);
    }
    return new JSONObject().put("dfs.namenode.ip", nn).put("dfs.standbynninfo", standby);
  }

  /**
   * The log-search client of the grid (dfs.logsearch.KEY in grid.properties for the keys clientId,
   * clientSecret, refreshToken, appId, service, range (100) and order (asc)), with the sign-in and
   * search stand-ins of the name node's web server (dfs.info.port, 50070) as its endpoints.
   */
  public JSONObject getLogsSearchCredentials() throws IOException {
    String web = "http://" + uri.getHost() + ":" + conf.getInt("dfs.info.port", DFSPortConstants.NAMENODE_OLD_INFO_PORT);
    JSONObject credentials = new JSONObject().put("clientId", "").put("clientSecret", "").put("refreshToken", "")
        .put("appId", "").put("service", "").put("range", 100).put("order", "asc");
    JSONObject configured = settings("dfs.logsearch.");
    for (String key : configured.keySet()) {
      credentials.put(key, configured.get(key));
    }
    return credentials.put("oneAuthTokenUrl", web + TokenServlet.PATH).put("searchUrl", web + LogSearchServlet.PATH);
  }

  public DatanodeInfo[] getDataNodeStats() throws IOException {
    try {
      return fsn.getDescriptors(fsn.getAllNodes()).toArray(new DatanodeInfo[0]);
    } catch (UncheckedIOException e) {
      throw e.getCause();
    }
  }

  /** One record per data node, named host:port:infoPort and sent through its own wire format. */
  public DNStatusInfo[] getDNStatusInfo() throws IOException {
    List<String> all = fsn.getAllNodes();
    Map<String, Integer> blocks = new LinkedHashMap<String, Integer>();
    for (Object o : fsn.getListing("/", true)) {
      if (o instanceof FSDirectory.INode) {
        for (String dn : ((FSDirectory.INode) o).locations) {
          blocks.merge(dn, 1, Integer::sum);
        }
      }
    }
    DNStatusInfo[] infos = new DNStatusInfo[all.size()];
    for (int i = 0; i < infos.length; i++) {
      String dn = all.get(i);
      DNStatusInfo info = new DNStatusInfo(dn + ":" + fsn.getInfoPort(), true, blocks.getOrDefault(dn, 0));
      info.setCapacity(fsn.getCapacity(dn));
      info.setRemaining(fsn.getRemaining(dn));
      info.setLastUpdate(System.currentTimeMillis());
      info.setAdminState(fsn.getArchivalNodes().contains(dn) ? "ARCHIVAL_DN" : "NORMAL");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      info.write(new DataOutputStream(bytes));
      infos[i] = new DNStatusInfo();
      infos[i].readFields(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }
    return infos;
  }

  public long getRawCapacity() throws IOException {
    long capacity = 0;
    for (String dn : fsn.getAllNodes()) {
      capacity += fsn.getCapacity(dn);
    }
    return capacity;
  }

  public void pushErrorMetrics(String errorMap) throws IOException {
    ERRORS.info(uri + " error metrics " + errorMap);
  }

  public void sendErrorReport(String action, String path, int code, String msg, String clientName, String trace,
      String errorName) throws IOException {
    ERRORS.info(uri + " " + clientName + " " + action + " " + path + " " + code + " " + errorName + " " + msg);
  }

  /** The name-node process hands the request on to its re-replication job's high-priority queue. */
  public void setHighPriorityForReplication(String blk) throws IOException {
    fsn.requestHighPriority(blk);
  }

  /** Copies the block into the grid of this grid's remote name node, while its DR replication is on. */
  public void copyBlockToDR(String path, String blk) throws IOException {
    String remote = fsn.getSetting("dfs.remote.namenode", "");
    if (remote.isEmpty() || !Boolean.parseBoolean(fsn.getDRDetails()[1])) {
      throw new IOException("DR replication is off or no remote name node is set for " + uri);
    }
    FSDirectory.INode n = fsn.getBlockInfo(FSNamesystem.parseBlockId(blk));
    fsn.copyToGrid(fsn.getReplicaDir(n.locations.get(0), n.id), n.id, FSDirectory.parent(n.path), remote,
        n.replication);
  }

  // ---------------------------------------------------------------- namespace queries

  private static String str(Path p) {
    return FSNamesystem.normalize(p.toString());
  }

  public boolean exists(Path path) throws IOException {
    return fsn.exists(path.toString());
  }

  /** A file inside a block exists. */
  public boolean doesFileExist1(Path path) throws IOException {
    return fsn.isFile(str(path));
  }

  private DfsPath fileEntry(FSDirectory.INode n, String name, LocatedBlock lb) throws IOException {
    return new DfsPath(new DFSFileInfo(n.path + "##" + name, fsn.getFileLength(n, name), false, n.replication, lb));
  }

  /** descs: the data node descriptors made so far in this call (see FSNamesystem.getLocatedBlock). */
  private DFSFileInfo blockInfo(FSDirectory.INode n, Map<String, DatanodeDescriptor> descs) throws IOException {
    LocatedBlock lb = fsn.getLocatedBlock(n, descs);
    return new DFSFileInfo(n.path, lb.getBlock().getNumBytes(), false, n.replication, lb);
  }

  private static DFSFileInfo dirInfo(String dir) {
    return new DFSFileInfo(dir, 0, true, (short) 0, new LocatedBlock());
  }

  /** The file DIR/blk_ID/NAME as DIR/blk_ID##NAME, or null. */
  public Path getPathDetail(Path path) throws IOException {
    String p = str(path);
    if (!fsn.isFile(p)) {
      return null;
    }
    FSDirectory.INode n = fsn.getBlockAt(FSDirectory.parent(p));
    return fileEntry(n, FSNamesystem.getName(p), fsn.getLocatedBlock(n));
  }

  /** The block, path and uncompressed size of a stored file. */
  public FileInfo getCompressedDetail(String finalPath) throws IOException {
    String p = FSNamesystem.normalize(finalPath);
    List<File> parts = fsn.getFileForRead(p);
    FSDirectory.INode n = fsn.getBlockAt(FSDirectory.parent(p));
    long size = 0;
    for (File f : parts) {
      size += f.length();
    }
    if (GzipUtil.isGZipped(parts.get(0))) {
      // a big file's gzip stream runs on over its parts: only a whole one has its size in its trailer
      if (parts.size() == 1) {
        size = GzipUtil.getUncompressedSize(parts.get(0));
      } else {
        try (InputStream in = openFile(p, true)) {
          size = in.transferTo(OutputStream.nullOutputStream());
        }
      }
    }
    FileInfo info = new FileInfo();
    info.setBlockId(n.getName());
    info.setPath(p);
    info.setFileName(FSNamesystem.getName(p));
    info.setSize(size);
    info.setCreationTime(n.ctime);
    info.setReplication(n.replication);
    info.setLocations(n.locations.toArray(new String[0]));
    return info;
  }

  /** Sizes of the named entries of a zip file (entries not in it are left out). */
  public Map<String, ZipEntryInfo> getZipEntryInfo(String finalPath, String path, String[] entries) throws IOException {
    Map<String, ZipEntryInfo> infos = new LinkedHashMap<String, ZipEntryInfo>();
    List<String> wanted = new ArrayList<String>(java.util.Arrays.asList(entries));
    try (ZipInputStream zin = new ZipInputStream(openFile(FSNamesystem.normalize(finalPath), true))) {
      for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
        if (wanted.contains(e.getName())) {
          long size = 0;
          for (long n; (n = zin.skip(8192)) > 0; ) {
            size += n;
          }
          infos.put(e.getName(), new ZipEntryInfo(path, e.getName(), size));
        }
      }
    }
    return infos;
  }

  /**
   * The sub-directories and blocks of dir (every block below it when recursive), as DfsPath:
   * a block is DIR/blk_ID, its length the bytes of its files.
   */
  public Path[] listBlocks(Path dir, boolean recursive) throws IOException {
    List<Path> list = new ArrayList<Path>();
    Map<String, DatanodeDescriptor> descs = new HashMap<String, DatanodeDescriptor>();
    for (Object o : fsn.getListing(str(dir), recursive)) {
      list.add(new DfsPath(o instanceof String ? dirInfo((String) o) : blockInfo((FSDirectory.INode) o, descs)));
    }
    return list.toArray(new Path[0]);
  }

  /** The sub-directories of dir and the files of its blocks (DIR/blk_ID##NAME); a block path lists its files. */
  public Path[] listAllPaths(Path dir) throws IOException {
    String d = str(dir);
    List<Path> list = new ArrayList<Path>();
    FSDirectory.INode block = fsn.getBlockAt(d);
    List<Object> entries = block != null ? Collections.singletonList((Object) block) : fsn.getListing(d, false);
    Map<String, DatanodeDescriptor> descs = new HashMap<String, DatanodeDescriptor>();
    for (Object o : entries) {
      if (o instanceof String) {
        list.add(new DfsPath(dirInfo((String) o)));
      } else {
        FSDirectory.INode n = (FSDirectory.INode) o;
        List<String> names = fsn.getFileNames(n);
        LocatedBlock lb = names.isEmpty() ? null : fsn.getLocatedBlock(n, descs);
        for (String name : names) {
          list.add(fileEntry(n, name, lb));
        }
      }
    }
    return list.toArray(new Path[0]);
  }

  public Path[] listPaths(Path dir, PathFilter filter) throws IOException {
    List<Path> list = new ArrayList<Path>();
    for (Path p : listAllPaths(dir)) {
      if (filter.accept(p)) {
        list.add(p);
      }
    }
    return list.toArray(new Path[0]);
  }

  /** The blocks under dir (at any depth) with their located blocks. */
  public DFSFileInfo[] listBlocks(Path dir) throws IOException {
    List<DFSFileInfo> list = new ArrayList<DFSFileInfo>();
    Map<String, DatanodeDescriptor> descs = new HashMap<String, DatanodeDescriptor>();
    for (Object o : fsn.getListing(str(dir), true)) {
      if (o instanceof FSDirectory.INode) {
        list.add(blockInfo((FSDirectory.INode) o, descs));
      }
    }
    return list.toArray(new DFSFileInfo[0]);
  }

  /** Names of the files in the block of DIR/blk_ID/dummy that match regex ("" matches all). */
  public String[] listFilesOfBlock(String finalPath, String regex) throws IOException {
    return filesOf(getBlockOf(finalPath), regex);
  }

  private String[] filesOf(FSDirectory.INode n, String regex) throws IOException {
    List<String> names = new ArrayList<String>();
    for (String name : fsn.getFileNames(n)) {
      if (regex == null || regex.isEmpty() || name.matches(regex)) {
        names.add(name);
      }
    }
    return names.toArray(new String[0]);
  }

  private FSDirectory.INode getBlockOf(String filePath) throws IOException {
    String blockPath = FSDirectory.parent(FSNamesystem.normalize(filePath));
    FSDirectory.INode n = fsn.getBlockAt(blockPath);
    if (n == null) {
      throw new IOException("No block is available in NameNode for this filename, " + blockPath + "'");
    }
    return n;
  }

  public Path getLatestBlock(String dir) throws IOException {
    FSDirectory.INode n = fsn.getLatestBlock(dir);
    return n == null ? null : new DfsPath(blockInfo(n, new HashMap<String, DatanodeDescriptor>()));
  }

  /** The block's directory, DIR/blk_ID (its trash path once deleted). */
  public String getPathForBlock(String blk) throws IOException {
    return fsn.getBlockInfo(FSNamesystem.parseBlockId(blk)).path;
  }

  /** The replica directory of the block at path on data node dn. */
  public String getPathInDataNode(String path, String dn) throws IOException {
    FSDirectory.INode n = fsn.getBlockInfo(FSNamesystem.parseBlockId(path));
    if (!n.locations.contains(dn)) {
      throw new IOException("Block " + n.getName() + " has no replica on datanode " + dn);
    }
    return fsn.getReplicaDir(dn, n.id).getAbsolutePath();
  }

  public String[] getDatanodeNames(String path) throws IOException {
    return fsn.getBlockInfo(FSNamesystem.parseBlockId(path)).locations.toArray(new String[0]);
  }

  public LocatedBlock getLocatedBlock(String blk) throws IOException {
    return fsn.getLocatedBlock(blk);
  }

  /** DIR/blk_ID/dummy: the block and the parts of its big file, in order, each with its own bytes. */
  public LocatedBlock[] getLocatedBlocks(String filePath) throws IOException {
    return fsn.getLocatedBlocks(getBlockOf(filePath));
  }

  /** Per path (DIR/blk_ID/NAME) its located blocks; none when the file is not there. */
  public PathResponse[] openBlocks(String[] paths) throws IOException {
    PathResponse[] responses = new PathResponse[paths.length];
    for (int i = 0; i < paths.length; i++) {
      responses[i] = new PathResponse();
      responses[i].setPath(paths[i]);
      responses[i].setLocatedBlocks(doesFileExist1(new Path(paths[i])) ? getLocatedBlocks(paths[i])
          : new LocatedBlock[0]);
    }
    return responses;
  }

  public void getUsage(String basePath, DFSUsageInfo usage) throws IOException {
    Map<String, DatanodeDescriptor> descs = new HashMap<String, DatanodeDescriptor>();
    for (Object o : fsn.getListing(basePath, true)) {
      usage.addFileInfo(o instanceof String ? dirInfo((String) o) : blockInfo((FSDirectory.INode) o, descs));
    }
  }

  /** The replication of the block at path (DIR/blk_ID). */
  public short getReplication(Path path) throws IOException {
    return fsn.getBlockInfo(FSNamesystem.parseBlockId(path.toString())).replication;
  }

  // ---------------------------------------------------------------- namespace changes

  public boolean mkdirs(Path path) throws IOException {
    return fsn.mkdirs(path.toString());
  }

  public boolean rename(Path src, Path dst) throws IOException {
    return fsn.rename(src.toString(), dst.toString());
  }

  public boolean rename(Path src, Path dst, boolean drRename) throws IOException {
    return rename(src, dst);
  }

  /** Renames the file src (DIR/blk_ID/NAME) within its block. */
  public boolean rename(String src, String destFileName) throws IOException {
    return fsn.renameFile(src, destFileName);
  }

  /** A directory or block, else a file of a block, to trash; false when there is none. */
  public boolean delete(Path path) throws IOException {
    if (fsn.delete(path.toString(), true)) {
      return true;
    }
    try {
      fsn.deleteFile(path.toString(), true);
      return true;
    } catch (FileNotFoundException e) {
      return false;
    }
  }

  public boolean delete(Path path, boolean drDelete) throws IOException {
    return delete(path);
  }

  public boolean deleteWithoutMovingToTrash(Path path) throws IOException {
    return fsn.delete(path.toString(), false);
  }

  public boolean deleteWithoutMovingToTrash(Path path, boolean drDelete) throws IOException {
    return deleteWithoutMovingToTrash(path);
  }

  public boolean deleteUser(Path path) throws IOException {
    return fsn.delete(path.toString(), false);
  }

  public boolean deleteBlockIfEmpty(String path) throws IOException {
    return fsn.deleteBlockIfEmpty(path);
  }

  public FailedDeletionInfo deleteFiles(String[] paths, boolean drDelete) throws IOException {
    return deleteFiles(paths, drDelete, false);
  }

  /** Deletes the files (to trash unless instantly); the result names those not deleted. */
  public FailedDeletionInfo deleteFiles(String[] paths, boolean drDelete, boolean instantly) throws IOException {
    List<String> failed = new ArrayList<String>();
    for (String p : paths) {
      try {
        fsn.deleteFile(p, !instantly);
      } catch (FileNotFoundException e) {
        failed.add(p);
      }
    }
    return new FailedDeletionInfo(failed.isEmpty(), failed);
  }

  public boolean deleteFilesSync(String[] paths, boolean drDelete) throws IOException {
    for (String p : paths) {
      fsn.deleteFile(p, true);
    }
    return true;
  }

  public boolean deleteFilesSyncInstantly(String[] paths, boolean drDelete) throws IOException {
    for (String p : paths) {
      fsn.deleteFile(p, false);
    }
    return true;
  }

  /** Moves the blocks directly under the directory src into dest (an absolute path). */
  public boolean moveBlocksToAnotherPath(String src, String dest, boolean drMove) throws IOException {
    return fsn.moveBlocks(src, dest);
  }

  /** DIR/dummy: moves the blocks under DIR to archival data nodes and marks them archived. */
  public void archive(String path) throws IOException {
    fsn.archive(FSDirectory.parent(FSNamesystem.normalize(path)));
  }

  public void lock(String path) throws IOException {
    fsn.lock(path);
  }

  public void unlock(String path) throws IOException {
    fsn.unlock(path);
  }

  /** Restores files deleted on each date (dd-MM-yyyy) into block blk; returns those not restored. */
  public List<String> restoreDeletedFiles(String blk, Map<String, List<String>> dateVsFiles) throws IOException {
    List<String> failed = new ArrayList<String>();
    for (Map.Entry<String, List<String>> e : dateVsFiles.entrySet()) {
      failed.addAll(fsn.restoreFiles(FSNamesystem.parseBlockId(blk), e.getKey(), e.getValue()));
    }
    return failed;
  }

  /** Puts back the file of that name in block oldBlkId as it was before the overwrite overwriteId. */
  public boolean revertOverWrite(String filePath, String oldBlkId, String overwriteId) throws IOException {
    return fsn.revertOverwrite(FSNamesystem.parseBlockId(oldBlkId), FSNamesystem.getName(filePath), overwriteId);
  }

  // ---------------------------------------------------------------- write

  /**
   * A new file at "path" in the block "blockName" or, without one, in a new block of its
   * directory. "gzipWrite" makes create gzip; "gzip" and "none" store the bytes as given. With
   * "archWrite", a block "blockName" the grid lacks is made, archived, on its archival data nodes.
   * "drWrite" logs the file for the DR transaction log.
   */
  public FSDataOutputStream create(JSONObject json) throws IOException {
    Path path = new Path(json.getString("path"));
    boolean gzip = "gzipWrite".equals(json.optString("compressionKind", "none"));
    short repl = (short) json.optInt("replication", 3);
    String blockName = json.optString("blockName", null);
    BlockOutputStream out;
    boolean big = json.optBoolean("bigFileWrite");
    if (blockName == null && !big && atomicBlock == null && conf != null
        && conf.getBoolean("dfs.block.pooling.enable", false)) {
      FSDirectory.INode latest = fsn.getLatestBlock(FSDirectory.parent(str(path)));
      blockName = latest == null || latest.isArchived() || !latest.parts.isEmpty() ? null : latest.getName();
    }
    boolean archival = blockName != null && json.optBoolean("archWrite")
        && fsn.getBlockOrNull(FSNamesystem.parseBlockId(blockName)) == null;
    if (blockName != null) {
      out = writeIntoBlock(path, blockName, json.optBoolean("overwrite"), repl, gzip, archival,
          archival ? fsn.chooseNodes(fsn.getArchivalNodes(), repl) : null);
      if (archival) {
        fsn.moveToArchival(FSNamesystem.parseBlockId(blockName));
      }
    } else {
      out = writeNewBlock(path, json.optBoolean("overwrite"), repl, json.optInt("minReplication", minReplication()),
          gzip, big ? json.optLong("blockSize", blockSize()) : 0);
    }
    return new FSDataOutputStream(logForDR(out, json.optBoolean("drWrite", true)));
  }

  private int minReplication() {
    return conf == null ? 1 : conf.getInt("dfs.min.replication", 1);
  }

  private long blockSize() {
    return conf == null ? 67108864L : conf.getLong("dfs.block.size", 67108864L);
  }

  /** A file in a new block of its directory, or in the block of the open atomic write. */
  private BlockOutputStream writeNewBlock(Path path, boolean overwrite, short repl, int minRepl, boolean gzip,
      long partSize) throws IOException {
    if (atomicBlock != null) {
      return writeIntoBlock(path, String.valueOf(atomicBlock), overwrite, repl, gzip, false, null);
    }
    String p = str(path);
    FSDirectory.INode n = fsn.addBlock(FSDirectory.parent(p), repl, minRepl, 0, null);
    return new BlockOutputStream(n.id, FSNamesystem.getName(p), overwrite, gzip, partSize);
  }

  /** Into block blk; a block unknown here is created with that id in the file's directory (on nodes, when given). */
  private BlockOutputStream writeIntoBlock(Path path, String blk, boolean overwrite, short repl, boolean gzip,
      boolean create, List<String> nodes) throws IOException {
    String p = str(path);
    long id = FSNamesystem.parseBlockId(blk);
    FSDirectory.INode n = fsn.getBlockOrNull(id);
    if (n == null) {
      if (!create) {
        throw new IOException("No block is available in NameNode for this filename, " + p + "'");
      }
      fsn.addBlock(FSDirectory.parent(p), repl <= 0 ? 3 : repl, 1, id, nodes);
    }
    fsn.checkWrite(id, FSNamesystem.getName(p), overwrite);
    return new BlockOutputStream(id, FSNamesystem.getName(p), overwrite, gzip, 0);
  }

  public OutputStream create(Path path, boolean overwrite, int bufferSize) throws IOException {
    return create(path, overwrite, bufferSize, false, true);
  }

  public OutputStream create(Path path, boolean overwrite, int bufferSize, boolean gzip, boolean drWrite)
      throws IOException {
    return create(path, overwrite, bufferSize, gzip, drWrite, true);
  }

  public OutputStream create(Path path, boolean overwrite, int bufferSize, short replication, long blockSize,
      boolean gzip, boolean drWrite, boolean availability) throws IOException {
    return logForDR(writeNewBlock(path, overwrite, replication, minReplication(), gzip, 0), drWrite);
  }

  private static BlockOutputStream logForDR(BlockOutputStream out, boolean drWrite) {
    out.drWrite = drWrite;
    return out;
  }

  public OutputStream create(Path path, boolean overwrite, int bufferSize, boolean gzip, boolean drWrite,
      boolean availability) throws IOException {
    return create(path, overwrite, bufferSize, (short) 3, blockSize(), gzip, drWrite, availability);
  }

  /**
   * Replaces the file at "path" in block "blockId"; with an "overWriteId", the file replaced is
   * kept for revertOverWrite. "gzipWrite" makes it gzip; other kinds store the bytes as given.
   */
  public OutputStream overwriteFile(JSONObject json) throws IOException {
    overWriteId = json.optString("overWriteId", null);
    BlockOutputStream out = writeIntoBlock(new Path(json.getString("path")), json.getString("blockId"), true,
        (short) json.optInt("replicationCount", 3), "gzipWrite".equals(json.optString("compressionKind")), false, null);
    out.backupId = overWriteId;
    return logForDR(out, json.optBoolean("drWrite", true));
  }

  /** Replaces the file in block blk. */
  public OutputStream overwriteFile(Path path, String blk, int bufferSize, short replication, long blockSize,
      boolean gzip, boolean drWrite, boolean availability) throws IOException {
    return logForDR(writeIntoBlock(path, blk, true, replication, gzip, false, null), drWrite);
  }

  public String getOverWriteId() throws IOException {
    return overWriteId;
  }

  /** A file whose bytes run over several blocks of blockSize. */
  public OutputStream createBigFile(Path path, int bufferSize, short replication, long blockSize, boolean gzip,
      boolean drWrite) throws IOException {
    return logForDR(writeNewBlock(path, false, replication, minReplication(), gzip, blockSize), drWrite);
  }

  public OutputStream createFileForBlock(Path path, short replication, String blk, long createdTime,
      boolean overwrite, boolean remoteWrite, boolean gzip, boolean drWrite) throws IOException {
    return logForDR(writeIntoBlock(path, blk, overwrite, replication, gzip, true, null), drWrite);
  }

  public OutputStream createFileForBlock(Path path, String blk, long createdTime, boolean overwrite,
      boolean remoteWrite, boolean gzip, boolean drWrite) throws IOException {
    return logForDR(writeIntoBlock(path, blk, overwrite, (short) 3, gzip, true, null), drWrite);
  }

  /** Into block blk on the given data nodes. */
  public OutputStream createFileForBlock(Path path, String blk, String[] dataNodes, int bufferSize)
      throws IOException {
    return writeIntoBlock(path, blk, true, (short) dataNodes.length, false, true, java.util.Arrays.asList(dataNodes));
  }

  /** Registers the blocks copied into path's directory as one big file, in order. */
  public boolean addFile(String path, Block[] blocks, short replication) throws IOException {
    return fsn.addFile(blocks, replication);
  }

  /** Joins the chunks (DIR/blk_ID/dummy) into finalPath, in the block blockId of its directory. */
  public void mergeChunks(String finalPath, String blockId, List<String> chunkPaths) throws IOException {
    fsn.mergeChunks(finalPath, blockId, chunkPaths);
  }

  /**
   * Zips the named files of the block of finalPath (DIR/blk_ID/dummy) into the file targetZip of
   * that block; each entry holds what a read gives (gzip files gunzipped), and gzip gzips the zip.
   */
  public void createLocalZipFileInBlock(String[] files, String finalPath, String targetZip, boolean gzip,
      boolean overwrite, boolean drWrite) throws IOException {
    FSDirectory.INode n = getBlockOf(finalPath);
    for (String f : files) {
      fsn.getFileForRead(n.path + "/" + f);
    }
    try (ZipOutputStream zip = new ZipOutputStream(logForDR(writeIntoBlock(new Path(n.path + "/" + targetZip),
        n.getName(), overwrite, n.replication, gzip, false, null), drWrite))) {
      for (String f : files) {
        zip.putNextEntry(new ZipEntry(f));
        try (InputStream in = openFile(n.path + "/" + f, true)) {
          in.transferTo(zip);
        }
      }
    }
  }

  /** The bare id of the block the last write on this connection went into. */
  public String getBlockId(Path path) {
    return lastBlockId;
  }

  public void setCurrentWriteResponse(WriteResponse response) {
    this.writeResponse = response;
  }

  public boolean registerWriteListeners(DFSClientWriteListener listener) throws IOException {
    return true;
  }

  /**
   * Opens an atomic write: the writes that follow on this connection go into a new block of path's
   * directory, held back until endAtomic commits them together; rollbackAtomic drops them and the
   * block. A file they replace is kept under overWriteId.
   */
  public String startAtomic(String path, short replication, String overWriteId) throws IOException {
    FSDirectory.INode n = fsn.addBlock(FSDirectory.parent(str(new Path(path))), replication <= 0 ? 3 : replication,
        minReplication(), 0, null);
    this.overWriteId = overWriteId;
    atomicBlock = n.id;
    return String.valueOf(n.id);
  }

  public void endAtomic() throws IOException {
    try {
      if (atomicBlock != null && !staged.isEmpty()) {
        fsn.commitFiles(atomicBlock, new LinkedHashMap<String, File>(staged), true, 0, overWriteId);
      }
    } finally {
      staged.clear();
      atomicBlock = null;
    }
  }

  public void rollbackAtomic() throws IOException {
    staged.values().forEach(File::delete);
    staged.clear();
    if (atomicBlock != null) {
      fsn.deleteBlockIfEmpty(fsn.getBlockInfo(atomicBlock).path + "/dummy");
      atomicBlock = null;
    }
  }

  /** A new block for the file path; the file stays open for addBlock until it is completed or abandoned. */
  public LocatedBlock getBlockForWrite(String path, short replication) throws IOException {
    String p = str(new Path(path));
    FSDirectory.INode n = fsn.addBlock(FSDirectory.parent(p), replication, minReplication(), 0, null);
    openFiles.put(p, n.id);
    return fsn.getLocatedBlock(n);
  }

  /** The next block of the file path opened by getBlockForWrite: a part of its big file. */
  public LocatedBlock addBlock(String path) throws IOException {
    Long first = openFiles.get(str(new Path(path)));
    if (first == null) {
      throw new IOException("File is not open for writing: " + path);
    }
    return fsn.getLocatedBlock(fsn.addPart(first));
  }

  /** Ends the write of path into block id: true when the block holds the file. */
  public boolean completeFileWrite(String path, String id) throws IOException {
    String p = str(new Path(path));
    openFiles.remove(p);
    return !fsn.getFileParts(fsn.getBlockInfo(FSNamesystem.parseBlockId(id)), FSNamesystem.getName(p)).isEmpty();
  }

  /**
   * Drops the write of path: this connection's unclosed streams of that file name, then its
   * blocks (id, the one getBlockForWrite gave, those streams') that hold no file.
   */
  public void abandonFileWrite(String path, String id) throws IOException {
    String p = str(new Path(path));
    List<Long> blocks = new ArrayList<Long>();
    if (id != null && !id.isEmpty()) {
      blocks.add(FSNamesystem.parseBlockId(id));
    }
    Long first = openFiles.remove(p);
    if (first != null) {
      blocks.add(first);
    }
    for (BlockOutputStream s : new ArrayList<BlockOutputStream>(writing)) {
      if (s.name.equals(FSNamesystem.getName(p))) {
        s.abort();
        blocks.add(s.blockId);
      }
    }
    for (long b : blocks) {
      FSDirectory.INode n = fsn.getBlockOrNull(b);
      if (n != null) {
        fsn.deleteBlockIfEmpty(n.path + "/dummy");
      }
    }
  }

  /**
   * Buffers the file in the grid's tmp/ and commits it to every replica on close (keeping the file
   * it replaces under backupId, when set); in the block of an open atomic write it is held back.
   */
  private class BlockOutputStream extends OutputStream {
    private final long blockId;
    private final String name;
    private final boolean overwrite;
    private final long partSize;
    private final File tmp;
    private final OutputStream out;
    private String backupId;
    /** The file goes into the DR transaction log once committed. */
    private boolean drWrite;
    private boolean closed;

    BlockOutputStream(long blockId, String name, boolean overwrite, boolean gzip, long partSize) throws IOException {
      this.blockId = blockId;
      this.name = name;
      this.overwrite = overwrite;
      this.partSize = partSize;
      this.tmp = fsn.createTempFile();
      OutputStream o = new BufferedOutputStream(new FileOutputStream(tmp));
      this.out = gzip ? new GZIPOutputStream(o) : o;
      writing.add(this);
    }

    @Override
    public void write(int b) throws IOException {
      out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
      if (closed) {
        return;
      }
      closed = true;
      out.close();
      writing.remove(this);
      if (atomicBlock != null && atomicBlock == blockId) {
        File old = staged.put(name, tmp);
        if (old != null) {
          old.delete();
        }
      } else {
        fsn.commitFiles(blockId, Collections.singletonMap(name, tmp), overwrite, partSize, backupId);
        if (drWrite) {
          fsn.logDRWrite(blockId, name);
        }
      }
      lastBlockId = String.valueOf(blockId);
      if (writeResponse != null) {
        writeResponse.setBlockId("blk_" + blockId);
        writeResponse.setRequestComplete(true);
      }
    }

    /** Drops the write: nothing is committed. */
    void abort() throws IOException {
      closed = true;
      writing.remove(this);
      out.close();
      tmp.delete();
    }
  }

  // ---------------------------------------------------------------- read

  private InputStream openFile(String filePath, boolean gunzipIfGzip) throws IOException {
    List<File> parts = fsn.getFileForRead(filePath);
    List<InputStream> streams = new ArrayList<InputStream>();
    for (File f : parts) {
      streams.add(new FileInputStream(f));
    }
    InputStream in = new BufferedInputStream(new SequenceInputStream(Collections.enumeration(streams)));
    return gunzipIfGzip && GzipUtil.isGZipped(parts.get(0)) ? new GZIPInputStream(in) : in;
  }

  /** Tells the listener registered on this connection (202) when the stream closes. */
  private class ReadStream extends FilterInputStream {
    private boolean closed;

    ReadStream(InputStream in) {
      super(in);
    }

    @Override
    public void close() throws IOException {
      if (closed) {
        return;
      }
      closed = true;
      super.close();
      if (listener != null) {
        listener.notify(202);
      }
    }
  }

  /** Keys: finalPath (a Path), closeClient ("true"/"false"), gzipWrite (gunzip), checkFileAvailability. */
  public InputStream open(JSONObject json) throws IOException {
    return open(new Path(json.get("finalPath").toString()), Boolean.parseBoolean(json.optString("closeClient")),
        json.optBoolean("gzipWrite"));
  }

  public InputStream open(Path path, boolean closeClient, boolean gzip) throws IOException {
    InputStream in = openFile(str(path), false);
    return new ReadStream(gzip ? new GZIPInputStream(in) : in);
  }

  /** One entry of the zip file at path. */
  public InputStream open(Path path, boolean closeClient, String zipEntry) throws IOException {
    ZipInputStream zin = new ZipInputStream(openFile(str(path), true));
    for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
      if (e.getName().equals(zipEntry)) {
        return new ReadStream(zin);
      }
    }
    zin.close();
    throw new FileNotFoundException("Zip entry " + zipEntry + " is not in " + path);
  }

  public void register(DFSClientListener listener) {
    this.listener = listener;
  }

  /** Feeds each file of the block of DIR/blk_ID/dummy matching regex to the listener. */
  public void readFullBlock(String finalPath, String regex, BlockReadListener listener, boolean gzip)
      throws IOException {
    FSDirectory.INode n = getBlockOf(finalPath);
    readFiles(n, filesOf(n, regex), listener, false, gzip);
  }

  public void readMultipleFile(String[] files, String finalPath, BlockReadListener listener,
      boolean ignoreFileNotFound, boolean gzip) throws IOException {
    readFiles(getBlockOf(finalPath), files, listener, ignoreFileNotFound, gzip);
  }

  private void readFiles(FSDirectory.INode n, String[] names, BlockReadListener listener, boolean ignoreNotFound,
      boolean gzip) throws IOException {
    for (String name : names) {
      try (InputStream in = gzip ? new GZIPInputStream(openFile(n.path + "/" + name, false))
          : openFile(n.path + "/" + name, false)) {
        listener.consumeBytes(in, name, n.getName());
      } catch (FileNotFoundException e) {
        if (!ignoreNotFound) {
          listener.handleReadException(e);
        }
      }
    }
  }

  /** The byteRanges of the file "filePath" (DIR/blk_ID/NAME), read from its data nodes (op 106). */
  public void readMultipleChunksOfFile(JSONObject json, FileReadListener listener) throws IOException {
    String p = FSNamesystem.normalize(json.getString("filePath"));
    FileInfo info = new FileInfo();
    for (File f : fsn.getFileForRead(p)) {
      info.setSize(info.getSize() + f.length());
    }
    new ChunkReadHandler().handleMultiChunkRead(getLocatedBlocks(p), json, listener, null, info, dataEncryption());
  }

  /** The file "filePath" (DIR/blk_ID/NAME) from its data nodes (op 82), each block's stream conditioned. */
  public InputStream readFileWithConditioner(JSONObject json, StreamConditioner conditioner) throws IOException {
    String p = FSNamesystem.normalize(json.getString("filePath"));
    fsn.getFileForRead(p);
    return new ReadStream(new ConditionableDFSInputStream(getLocatedBlocks(p), conditioner, FSNamesystem.getName(p),
        dataEncryption()));
  }

  /** Whether the pool asked for data over TLS on this grid (dfs.data.encryption: DFS_SSL_GRIDIDS with DFS_ENCRYPTION_ENABLE). */
  private boolean dataEncryption() {
    return conf != null && conf.getBoolean(SSLStore.USE_SSL_FOR_DATA, false);
  }
}
