/*
 * Serves every namespace query and change by reading the grid's namespace file, running the step
 * and, for a change, writing the file back, all inside transact. Replica bytes are copied, moved
 * and listed directly in the data-node directories. Hadoop's FSNamesystem instead keeps the
 * namespace in memory, records each change in an edit log and learns replica locations from
 * data-node heartbeats and block reports. Here the locations are stored in the namespace file with
 * the blocks.
 */
package org.apache.hadoop.dfs;

import com.zoho.zdfs.commons.security.auth.AuthRequest;
import com.zoho.zdfs.ipc.RemoteException;
import com.zoho.zdfs.security.authentication.server.AuthResponse;
import com.zoho.zdfs.security.authentication.server.AuthenticationException;
import com.zoho.zdfs.security.authentication.server.DFSAuthenticationHandler;
import com.zoho.zdfs.security.authentication.server.ServiceAuthenticationHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Grid stand-in (not the cluster's own code): the name node's logic over one grid kept on local
 * disk, used in the caller's process by DistributedFileSystem and in the name-node stand-in
 * process. There is no RPC: every process works on the grid directory, and what one run writes
 * the next one reads.
 *
 * On-disk layout of the grid whose name node URI is http://HOST:PORT:
 * <pre>
 * ${server.dir}/grids/HOST_PORT/          the grid; it exists once set up (mkdir), else ConnectException
 *   grid.properties                       optional settings (below); absent keys take their defaults
 *   name/namespace.json                   the namespace (FSDirectory): {"nextId", "safeMode",
 *                                         "dirs":[path..], "locks":[path..], "blocks":{"ID":{"path",
 *                                         "ctime", "version", "repl", "locs":[dn name..], "parts":[ID..],
 *                                         "owner"}}}; version -100000 marks an archived block
 *   name/lock                             FileLock held around every read-modify-write of namespace.json
 *   name/highpriority                     block ids queued by setHighPriorityForReplication for the NameNode
 *   name/drwrites                         "WRITE blk_ID PATH" of files written with the DR flag, for the master NameNode
 *   tmp/                                  files being written, until close commits them to the replicas
 *   dnN/data/current/blk_ID/FILE          replica of block ID on data node N (1-based: the nodes of
 *                                         dfs.datanodes, then those of dfs.archival.datanodes)
 *   dnN/data/trash/DELETE/dd-MM-yyyy/blk_ID/FILE   a file deleted (to trash) from block ID that day
 *   dnN/data/trash/NORMAL/dd-MM-yyyy/subdir0/blk_ID/FILE   a replica of block ID removed from the namespace that day
 *   dnN/data/Trash/BACKUP/dd-MM-yyyy/blk_ID_FILE##OWID   a file that the overwrite with id OWID
 *                                         replaced (DatanodeBackup)
 * </pre>
 * A block is the namespace directory DIR/blk_ID; its files live only in the replicas, all written
 * alike. A deleted directory or block moves to /Trash/Current&lt;path&gt; (/Trash/&lt;millis&gt;&lt;path&gt; when
 * that is taken) with its replicas left in place; instant deletes move the replicas to the data
 * nodes' trash/NORMAL. A big file
 * is one file name in block ID whose bytes run on in the blocks listed in "parts" (each part has
 * "owner" ID and holds the next dfs.block.size bytes under the same file name).
 *
 * grid.properties keys (defaults): dfs.datanodes (127.0.0.2:8110,127.0.0.3:8110,127.0.0.4:8110),
 * dfs.archival.datanodes (127.0.0.5:8110,127.0.0.6:8110), dfs.datanode.info.port (8510),
 * dfs.datanode.capacity (bytes per data node; a node's remaining bytes are that less those under its
 * dnN/data; unset, each node reports the volume's size and free space, and RT.capacity is the used %
 * of the normal nodes), dfs.remote.namenode,
 * dfs.dr.queue.host, dfs.dr.replication (false), dfs.standby.namenode, dfs.avatar.status (1),
 * dfs.pending.replication (true), dfs.pending.repl.startup.delay (60000 ms), dfs.replication.delay
 * (300000 ms), dfs.pending.file.copy.interval (60000 ms), dfs.ratelimit.grid.OP,
 * dfs.ratelimit.service.SERVICE.OP, dfs.ratelimit.clientip.IP.OP (OP: write read delete list other
 * atomic refresh timeout drLimitFactor) and dfs.ratelimit.user.KEY (writeLimit readLimit deleteLimit
 * timeout); dfs.readcache.host (the read-cache front end's host:port, none: no nginxDetails) and
 * dfs.ratelimit.readcache (the services whose reads go through it, comma list, none).
 * Service sign-in: dfs.service.auth.enable (false) and dfs.service.auth.keys (servicekeys.json).
 */
public class FSNamesystem {

  public static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.FSNamesystem");
  static final String DATE_FORMAT = "dd-MM-yyyy";
  private static final Map<File, FSNamesystem> GRIDS = new HashMap<File, FSNamesystem>();

  boolean fsRunning = true;
  /** 2 once a slave name node of this process serves the grid (its master's); 0 keeps the grid's setting. */
  int avatarStatus;
  NetworkTopology clusterMap = new NetworkTopology();

  final File gridDir;
  private final File image;
  private final File lockFile;
  /** Block ids a client asked to replicate first, one a line, until the name-node process takes them. */
  private final File highPriority;
  /** Lines for the DR transaction log, one a written file, until the master name-node process takes them. */
  private final File drWrites;
  private final File settingsFile;
  private Properties settings = new Properties();
  private long settingsTime = -1;
  /** The sign-in handlers, registered at the first sign-in. */
  private DFSAuthenticationHandler authHandler;
  private ServiceAuthenticationHandler serviceAuth;

  interface Op<T> {
    T run(FSDirectory ns) throws IOException;
  }

  FSNamesystem(File gridDir) {
    this.gridDir = gridDir;
    File name = new File(gridDir, "name");
    name.mkdirs();
    new File(gridDir, "tmp").mkdirs();
    this.image = new File(name, "namespace.json");
    this.lockFile = new File(name, "lock");
    this.highPriority = new File(name, "highpriority");
    this.drWrites = new File(name, "drwrites");
    this.settingsFile = new File(gridDir, "grid.properties");
  }

  /** ${server.dir}/grids/HOST_PORT */
  public static File getGridDir(String host, int port) throws IOException {
    String home = System.getProperty("server.dir");
    if (home == null || home.equals("")) {
      throw new IOException("server.dir is not set, the grid directory cannot be found");
    }
    return new File(new File(home, "grids"), host + "_" + port);
  }

  /** The grid for this name node address; ConnectException when it is not set up. */
  public static FSNamesystem getGrid(String host, int port) throws IOException {
    File dir = getGridDir(host, port).getCanonicalFile();
    if (!dir.isDirectory()) {
      throw new ConnectException("Connection refused: no grid at " + dir);
    }
    synchronized (GRIDS) {
      return GRIDS.computeIfAbsent(dir, FSNamesystem::new);
    }
  }

  // ---------------------------------------------------------------- settings and data nodes

  synchronized Properties getSettings() {
    long time = settingsFile.lastModified();
    if (time != settingsTime) {
      Properties p = new Properties();
      if (settingsFile.exists()) {
        try (InputStream in = new FileInputStream(settingsFile)) {
          p.load(in);
        } catch (IOException e) {
          LOG.warn("Cannot read " + settingsFile, e);
        }
      }
      settings = p;
      settingsTime = time;
    }
    return settings;
  }

  String getSetting(String key, String def) {
    return getSettings().getProperty(key, def).trim();
  }

  long getLongSetting(String key, long def) {
    return Long.parseLong(getSetting(key, String.valueOf(def)));
  }

  private static List<String> split(String list) {
    List<String> names = new ArrayList<String>();
    for (String s : list.split(",")) {
      if (!s.trim().isEmpty()) {
        names.add(s.trim());
      }
    }
    return names;
  }

  List<String> getNormalNodes() {
    return split(getSetting("dfs.datanodes", "127.0.0.2:8110,127.0.0.3:8110,127.0.0.4:8110"));
  }

  List<String> getArchivalNodes() {
    return split(getSetting("dfs.archival.datanodes", "127.0.0.5:8110,127.0.0.6:8110"));
  }

  List<String> getAllNodes() {
    List<String> all = new ArrayList<String>(getNormalNodes());
    all.addAll(getArchivalNodes());
    return all;
  }

  int getInfoPort() {
    return Integer.parseInt(getSetting("dfs.datanode.info.port", "8510"));
  }

  /** dnN/data of the named data node: the volume its replicas and trash live in. */
  public File getDataDir(String dnName) throws IOException {
    int i = getAllNodes().indexOf(dnName);
    if (i < 0) {
      throw new IOException("Unknown datanode " + dnName);
    }
    return new File(new File(gridDir, "dn" + (i + 1)), "data");
  }

  public File getReplicaDir(String dnName, long blockId) throws IOException {
    return getReplicaDir(getDataDir(dnName), blockId);
  }

  /** dataDir/current/blk_ID: the replica of block ID in a data node's volume. */
  static File getReplicaDir(File dataDir, long blockId) {
    return new File(new File(dataDir, "current"), "blk_" + blockId);
  }

  static String today() {
    return new SimpleDateFormat(DATE_FORMAT).format(new Date());
  }

  /**
   * Moves a data node's replica file f of block id to its trash/DELETE/trashDate/blk_ID/, or, with
   * no trashDate, deletes it; false when it could not be deleted.
   */
  boolean deleteReplicaFile(String dn, long id, File f, String trashDate) throws IOException {
    if (trashDate == null) {
      return f.delete();
    }
    File trash = getTrashDir(dn, trashDate, id);
    trash.mkdirs();
    Files.move(f.toPath(), new File(trash, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    return true;
  }

  File getTrashDir(String dnName, String date, long blockId) throws IOException {
    return new File(getDataDir(dnName), "trash/DELETE/" + date + "/blk_" + blockId);
  }

  /**
   * dnName is ignored, so every node reports the same capacity: the dfs.datanode.capacity setting
   * or else the size of the volume holding the grid. A Hadoop data node reports its own volumes'
   * capacity in its heartbeats.
   */
  long getCapacity(String dnName) throws IOException {
    return getLongSetting("dfs.datanode.capacity", gridDir.getTotalSpace());
  }

  long getUsed(String dnName) throws IOException {
    File dir = getDataDir(dnName);
    if (!dir.exists()) {
      return 0;
    }
    try (Stream<java.nio.file.Path> s = Files.walk(dir.toPath())) {
      return s.map(java.nio.file.Path::toFile).filter(File::isFile).mapToLong(File::length).sum();
    }
  }

  long getRemaining(String dnName) throws IOException {
    if (getSetting("dfs.datanode.capacity", "").isEmpty()) {
      // With no capacity set, every node reports the same free space, that of the grid's volume.
      // getUsedPercent sums this over the normal nodes: three nodes on a 100-byte volume with 40
      // free give cap 300 and rem 120, so 60, the volume's own used percent.
      return gridDir.getFreeSpace();
    }
    return Math.max(0, getCapacity(dnName) - getUsed(dnName));
  }

  /** The used % of the normal data nodes, the name node's capacity figure. */
  public int getUsedPercent() throws IOException {
    long cap = 0, rem = 0;
    for (String dn : getNormalNodes()) {
      cap += getCapacity(dn);
      rem += getRemaining(dn);
    }
    return cap <= 0 ? 100 : (int) ((cap - rem) * 100 / cap);
  }

  DatanodeDescriptor getDescriptor(String dnName) throws IOException {
    return new DatanodeDescriptor(dnName, getInfoPort(), getCapacity(dnName), getRemaining(dnName),
        getArchivalNodes().contains(dnName));
  }

  /** Queues a client's request to replicate a block first, for the name-node process's re-replication job. */
  void requestHighPriority(String blk) throws IOException {
    long id = parseBlockId(blk);
    transact(false, ns -> {
      getBlock(ns, id);
      return Files.write(highPriority.toPath(), (id + "\n").getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    });
  }

  /** Takes the queued high-priority requests. */
  List<Block> takeHighPriorityRequests() throws IOException {
    List<Block> blocks = new ArrayList<Block>();
    for (String id : takeLines(highPriority)) {
      blocks.add(new Block(Long.parseLong(id), 0));
    }
    return blocks;
  }

  /** Takes the lines queued in the file for the name-node process. */
  private List<String> takeLines(File queue) throws IOException {
    if (!queue.exists()) {
      return new ArrayList<String>();
    }
    return transact(false, ns -> {
      List<String> lines = new ArrayList<String>();
      if (queue.exists()) {
        lines.addAll(Files.readAllLines(queue.toPath()));
        Files.delete(queue.toPath());
      }
      return lines;
    });
  }

  /** Queues the DR transaction line of the file name written into block id. */
  void logDRWrite(long id, String name) throws IOException {
    transact(false, ns -> Files.write(drWrites.toPath(), ("WRITE blk_" + id + " " + getBlock(ns, id).path + "/" + name
        + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND));
  }

  /** Takes the queued DR transaction lines. */
  List<String> takeDRWrites() throws IOException {
    return takeLines(drWrites);
  }

  // ---------------------------------------------------------------- namespace transactions

  /** Runs op on the namespace under the grid's file lock; a changing op writes it back. */
  synchronized <T> T transact(boolean change, Op<T> op) throws IOException {
    // Every call rereads the whole namespace file, and a change rewrites it whole, so the cost
    // grows with the number of blocks, unlike Hadoop's in-memory namespace. The method's own lock
    // orders the threads of this process, since the FileLock only keeps other processes out.
    try (FileChannel ch = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock lock = ch.lock()) {
      FSDirectory ns = FSDirectory.read(image);
      T result = op.run(ns);
      if (change) {
        ns.write(image);
      }
      return result;
    }
  }

  static String normalize(String path) {
    String p = path.replaceAll("/+", "/");
    if (!p.startsWith("/")) {
      p = "/" + p;
    }
    return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
  }

  static String getName(String path) {
    return path.substring(path.lastIndexOf('/') + 1);
  }

  /** The id in "blk_ID", "ID", "GRID:ID" or a path ending in blk_ID. */
  static long parseBlockId(String blk) throws IOException {
    String id = getName(blk.trim());
    id = id.substring(id.lastIndexOf(':') + 1);
    try {
      return Long.parseLong(id.startsWith("blk_") ? id.substring(4) : id);
    } catch (NumberFormatException e) {
      throw new IOException("Invalid block id " + blk);
    }
  }

  private static void checkChange(FSDirectory ns, String path) throws IOException {
    if (ns.safeMode) {
      throw new RemoteException("org.apache.hadoop.dfs.SafeModeException",
          "Cannot change " + path + ". Name node is in safe mode.");
    }
    String lock = ns.lockOf(path);
    if (lock != null) {
      throw new IOException(lock + " has been locked, please unlock for further operation");
    }
  }

  private static FSDirectory.INode getBlock(FSDirectory ns, long id) throws IOException {
    FSDirectory.INode n = ns.blocks.get(id);
    if (n == null) {
      throw new IOException("Block not available for blockId blk_" + id);
    }
    return n;
  }

  /** The block holding the file DIR/blk_ID/NAME, or null. */
  private static FSDirectory.INode getBlockOfFile(FSDirectory ns, String filePath) {
    return ns.blockAt(FSDirectory.parent(filePath));
  }

  private File getReplicaFile(FSDirectory.INode n, String name) throws IOException {
    for (String dn : n.locations) {
      File f = new File(getReplicaDir(dn, n.id), name);
      if (f.isFile()) {
        return f;
      }
    }
    return null;
  }

  // ---------------------------------------------------------------- queries

  public boolean exists(String path) throws IOException {
    final String p = normalize(path);
    return transact(false, ns -> ns.isDir(p) || ns.blockAt(p) != null || fileExists(ns, p));
  }

  private boolean fileExists(FSDirectory ns, String filePath) throws IOException {
    FSDirectory.INode n = getBlockOfFile(ns, filePath);
    return n != null && getReplicaFile(n, getName(filePath)) != null;
  }

  /** The file DIR/blk_ID/NAME exists. */
  public boolean isFile(String filePath) throws IOException {
    final String p = normalize(filePath);
    return transact(false, ns -> fileExists(ns, p));
  }

  public FSDirectory.INode getBlockAt(String path) throws IOException {
    final String p = normalize(path);
    return transact(false, ns -> ns.blockAt(p));
  }

  public FSDirectory.INode getBlockInfo(long id) throws IOException {
    return transact(false, ns -> getBlock(ns, id));
  }

  public FSDirectory.INode getBlockOrNull(long id) throws IOException {
    return transact(false, ns -> ns.blocks.get(id));
  }

  /** The sub-directories and blocks of dir (all blocks below it when recursive). */
  public List<Object> getListing(String dir, boolean recursive) throws IOException {
    final String d = normalize(dir);
    return transact(false, ns -> {
      List<Object> list = new ArrayList<Object>();
      for (String c : ns.dirs) {
        if (!c.equals(d) && (recursive ? FSDirectory.isUnder(c, d) : FSDirectory.parent(c).equals(d))) {
          list.add(c);
        }
      }
      list.addAll(ns.blocksUnder(d, recursive));
      return list;
    });
  }

  /** Names of the files in a block, sorted. */
  public List<String> getFileNames(FSDirectory.INode n) throws IOException {
    for (String dn : n.locations) {
      String[] names = getReplicaDir(dn, n.id).list();
      if (names != null) {
        Arrays.sort(names);
        return new ArrayList<String>(Arrays.asList(names));
      }
    }
    return new ArrayList<String>();
  }

  /** Bytes of all files of a block, parts of big files included. */
  public long getBlockLength(FSDirectory.INode n) throws IOException {
    long len = 0;
    for (String name : getFileNames(n)) {
      len += getFileLength(n, name);
    }
    return len;
  }

  long getFileLength(FSDirectory.INode n, String name) throws IOException {
    long len = 0;
    for (File f : getFileParts(n, name)) {
      len += f.length();
    }
    return len;
  }

  /** The replica files holding a file's bytes in order: its block, then the big file's parts. */
  List<File> getFileParts(final FSDirectory.INode n, String name) throws IOException {
    List<File> files = new ArrayList<File>();
    File f = getReplicaFile(n, name);
    if (f == null) {
      return files;
    }
    files.add(f);
    if (!n.parts.isEmpty()) {
      List<FSDirectory.INode> parts = transact(false, ns -> withParts(ns, n));
      for (FSDirectory.INode p : parts.subList(1, parts.size())) {
        File pf = getReplicaFile(p, name);
        if (pf != null) {
          files.add(pf);
        }
      }
    }
    return files;
  }

  /** The files to read for DIR/blk_ID/NAME, with the messages the client maps when absent. */
  public List<File> getFileForRead(String filePath) throws IOException {
    final String p = normalize(filePath);
    FSDirectory.INode n = transact(false, ns -> getBlockOfFile(ns, p));
    if (n == null) {
      throw new IOException("No block is available in NameNode for this filename, " + p + "'");
    }
    List<File> files = getFileParts(n, getName(p));
    if (files.isEmpty()) {
      throw new FileNotFoundException("File does not exist: " + p);
    }
    return files;
  }

  /** The newest block under dir, or null. */
  public FSDirectory.INode getLatestBlock(String dir) throws IOException {
    final String d = normalize(dir);
    return transact(false, ns -> {
      FSDirectory.INode latest = null;
      for (FSDirectory.INode n : ns.blocksUnder(d, false)) {
        if (latest == null || n.ctime > latest.ctime || (n.ctime == latest.ctime && n.id > latest.id)) {
          latest = n;
        }
      }
      return latest;
    });
  }

  // ---------------------------------------------------------------- namespace changes

  public boolean mkdirs(String path) throws IOException {
    final String p = normalize(path);
    return transact(true, ns -> {
      checkChange(ns, p);
      ns.addDirs(p);
      return true;
    });
  }

  /** Creates a block in dir on chosen data nodes (or the given id and nodes). */
  public FSDirectory.INode addBlock(String dir, short replication, int minReplication, long id, List<String> nodes)
      throws IOException {
    final String d = normalize(dir);
    return transact(true, ns -> newBlock(ns, d, replication, minReplication, id, nodes));
  }

  private FSDirectory.INode newBlock(FSDirectory ns, String dir, short replication, int minReplication, long id,
      List<String> nodes) throws IOException {
    checkChange(ns, dir);
    if (nodes == null) {
      nodes = chooseNodes(getNormalNodes(), replication);
    }
    if (nodes.size() < Math.max(1, minReplication)) {
      throw new RemoteException("java.io.IOException", "File " + dir + " could only be replicated to "
          + nodes.size() + " nodes, instead of MIN_REPLICATION " + minReplication);
    }
    FSDirectory.INode n = new FSDirectory.INode();
    n.id = id != 0 ? id : ++ns.nextId;
    if (ns.blocks.containsKey(n.id)) {
      throw new IOException("Block blk_" + n.id + " already exists at " + ns.blocks.get(n.id).path);
    }
    n.path = dir + (dir.equals("/") ? "" : "/") + "blk_" + n.id;
    n.ctime = System.currentTimeMillis();
    n.replication = replication;
    n.locations.addAll(nodes);
    for (String dn : nodes) {
      getReplicaDir(dn, n.id).mkdirs();
    }
    ns.addDirs(dir);
    ns.blocks.put(n.id, n);
    return n;
  }

  /** Up to count nodes of the list, least used first. */
  List<String> chooseNodes(List<String> candidates, int count) throws IOException {
    final Map<String, Long> used = new HashMap<String, Long>();
    for (String dn : candidates) {
      used.put(dn, getUsed(dn));
    }
    List<String> sorted = new ArrayList<String>(candidates);
    Collections.sort(sorted, Comparator.comparing(used::get));
    return new ArrayList<String>(sorted.subList(0, Math.min(Math.max(count, 1), sorted.size())));
  }

  /** Fails when the file may not be written into the block. */
  public void checkWrite(long blockId, String name, boolean overwrite) throws IOException {
    transact(false, ns -> {
      FSDirectory.INode n = getBlock(ns, blockId);
      checkChange(ns, n.path);
      if (!overwrite && getReplicaFile(n, name) != null) {
        throw new IOException("File Already available " + n.path + "/" + name);
      }
      return null;
    });
  }

  /**
   * Commits written files (name to temporary file) to every replica of the block in one change;
   * bytes past partSize (when above 0) go into new part blocks on the same data nodes. With a
   * backupId, a file replaced is first copied to each node's backup store (DatanodeBackup), from
   * which revertOverwrite brings it back.
   */
  public void commitFiles(long blockId, Map<String, File> files, boolean overwrite, long partSize, String backupId)
      throws IOException {
    try {
      transact(true, ns -> {
        FSDirectory.INode n = getBlock(ns, blockId);
        checkChange(ns, n.path);
        for (Map.Entry<String, File> e : files.entrySet()) {
          String name = e.getKey();
          File tmp = e.getValue();
          if (getReplicaFile(n, name) != null) {
            if (!overwrite) {
              throw new IOException("File Already available " + n.path + "/" + name);
            }
            if (backupId != null) {
              backup(n, name, backupId);
            }
          }
          long len = tmp.length();
          storeReplicas(n, name, tmp, 0, partSize <= 0 ? len : Math.min(partSize, len));
          for (long off = partSize; partSize > 0 && off < len; off += partSize) {
            storeReplicas(newPart(ns, n), name, tmp, off, Math.min(partSize, len - off));
          }
        }
        return null;
      });
    } finally {
      for (File tmp : files.values()) {
        tmp.delete();
      }
    }
  }

  /** A new part block of the big file held by block n, on n's data nodes. */
  private FSDirectory.INode newPart(FSDirectory ns, FSDirectory.INode n) throws IOException {
    FSDirectory.INode part = newBlock(ns, FSDirectory.parent(n.path), n.replication, 1, 0, n.locations);
    part.owner = n.id;
    part.path = n.path;
    n.parts.add(part.id);
    return part;
  }

  /** The next block of the big file held by block ownerId (the low-level write's addBlock). */
  public FSDirectory.INode addPart(long ownerId) throws IOException {
    return transact(true, ns -> newPart(ns, getBlock(ns, ownerId)));
  }

  /** A file the overwrite backupId replaces goes to each data node's backup store (DatanodeBackup). */
  private void backup(FSDirectory.INode n, String name, String backupId) throws IOException {
    for (String dn : n.locations) {
      File dir = getReplicaDir(dn, n.id);
      if (new File(dir, name).isFile()) {
        DatanodeBackup.backupFile(new Block(n.id, 0), dir.getPath(), name, backupId);
      }
    }
  }

  /** Puts back the file that the overwrite backupId replaced in the block; false when no backup holds it. */
  public boolean revertOverwrite(long blockId, String name, String backupId) throws IOException {
    return transact(true, ns -> {
      FSDirectory.INode n = getBlock(ns, blockId);
      checkChange(ns, n.path);
      Block b = new Block(n.id, 0);
      boolean reverted = false;
      for (String dn : n.locations) {
        String dir = getReplicaDir(dn, n.id).getPath();
        if (DatanodeBackup.restoreBackupFile(b, dir, name, backupId)) {
          DatanodeBackup.deleteBackup(b, dir, name, backupId);
          reverted = true;
        }
      }
      return reverted;
    });
  }

  private void storeReplicas(FSDirectory.INode n, String name, File src, long off, long len) throws IOException {
    for (String dn : n.locations) {
      File dir = getReplicaDir(dn, n.id);
      dir.mkdirs();
      File part = new File(dir, "." + name + ".part");
      try (FileChannel in = FileChannel.open(src.toPath(), StandardOpenOption.READ);
          FileChannel out = FileChannel.open(part.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
              StandardOpenOption.TRUNCATE_EXISTING)) {
        for (long done = 0; done < len; ) {
          done += in.transferTo(off + done, len - done, out);
        }
      }
      Files.move(part.toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** A temporary file to write into before commitFiles. */
  public File createTempFile() throws IOException {
    return File.createTempFile("write", ".tmp", new File(gridDir, "tmp"));
  }

  /**
   * Moves a directory or block to the trash (/Trash/Current&lt;path&gt;) or removes it, its replicas to
   * the data nodes' trash.
   */
  public boolean delete(String path, boolean toTrash) throws IOException {
    final String p = normalize(path);
    return transact(true, ns -> {
      if (!ns.isDir(p) && ns.blockAt(p) == null) {
        return false;
      }
      checkChange(ns, p);
      if (toTrash && !p.startsWith(FSDirectory.TRASH)) {
        String target = "/Trash/Current" + p;
        if (ns.isDir(target) || ns.blockAt(target) != null) {
          target = FSDirectory.TRASH + System.currentTimeMillis() + p;
        }
        move(ns, p, target);
      } else {
        remove(ns, p);
      }
      return true;
    });
  }

  private void remove(FSDirectory ns, String p) throws IOException {
    ns.dirs.removeIf(d -> FSDirectory.isUnder(d, p));
    String date = today();
    for (FSDirectory.INode n : new ArrayList<FSDirectory.INode>(ns.blocks.values())) {
      if (FSDirectory.isUnder(n.path, p)) {
        ns.blocks.remove(n.id);
        trashReplicas(n, date);
      }
    }
  }

  /** The action of the block meta logs that record where a removed block's replicas went. */
  static final String BLOCK_DELETE = "BLOCK DELETE";

  /**
   * Moves the replicas of a block removed from the namespace to each data node's
   * trash/NORMAL/dd-MM-yyyy/subdir0/blk_ID (which TrashCleanup expires) and records, as BLOCK DELETE
   * block meta logs, the block's path (node type NN) and each node's trash directory: what
   * RestoreBlockAction searches to bring the block back.
   */
  private void trashReplicas(FSDirectory.INode n, String date) throws IOException {
    LogsClient.pushBlockMetaLog(BLOCK_DELETE, "NN", date, n.getName(), n.path, null, null);
    for (String dn : n.locations) {
      File replica = getReplicaDir(dn, n.id);
      File trash = new File(new FSDataset.FSVolume(getDataDir(dn)).getNormalDir(),
          date + "/" + FSDataset.currentSubdir + "/" + replica.getName());
      if (replica.isDirectory()) {
        deleteTree(trash);
        trash.getParentFile().mkdirs();
        Files.move(replica.toPath(), trash.toPath());
        LogsClient.pushBlockMetaLog(BLOCK_DELETE, "DN", date, n.getName(), trash.getAbsolutePath(), null, dn);
      }
    }
  }

  static void deleteTree(File f) {
    File[] children = f.listFiles();
    if (children != null) {
      for (File c : children) {
        deleteTree(c);
      }
    }
    f.delete();
  }

  private static void move(FSDirectory ns, String src, String dst) {
    List<String> moved = new ArrayList<String>();
    for (String d : ns.dirs) {
      if (FSDirectory.isUnder(d, src)) {
        moved.add(d);
      }
    }
    ns.dirs.removeAll(moved);
    for (String d : moved) {
      ns.dirs.add(dst + d.substring(src.length()));
    }
    for (FSDirectory.INode n : ns.blocks.values()) {
      if (FSDirectory.isUnder(n.path, src)) {
        n.path = dst + n.path.substring(src.length());
      }
    }
    ns.addDirs(FSDirectory.parent(dst));
  }

  /** Moves a directory or block; into dst when dst is an existing directory. */
  public boolean rename(String src, String dst) throws IOException {
    final String s = normalize(src);
    return transact(true, ns -> {
      String d = normalize(dst);
      if (!ns.isDir(s) && ns.blockAt(s) == null) {
        return false;
      }
      if (ns.isDir(d)) {
        d = d + "/" + getName(s);
      }
      if (ns.isDir(d) || ns.blockAt(d) != null || FSDirectory.isUnder(d, s)) {
        return false;
      }
      checkChange(ns, s);
      checkChange(ns, d);
      move(ns, s, d);
      return true;
    });
  }

  /** Moves the blocks directly under the directory src into dest; false when src is no directory. */
  public boolean moveBlocks(String src, String dest) throws IOException {
    final String s = normalize(src);
    final String d = normalize(dest);
    return transact(true, ns -> {
      if (!ns.isDir(s)) {
        return false;
      }
      checkChange(ns, s);
      checkChange(ns, d);
      for (FSDirectory.INode n : ns.blocksUnder(s, false)) {
        move(ns, n.path, d + "/" + n.getName());
      }
      return true;
    });
  }

  /**
   * Joins blocks copied in from another grid (op 103 made each in the file's directory) into one
   * big file: the first holds its start, the others become its parts, in order.
   */
  public boolean addFile(Block[] blocks, short replication) throws IOException {
    return transact(true, ns -> {
      FSDirectory.INode first = getBlock(ns, blocks[0].getBlockId());
      checkChange(ns, first.path);
      first.replication = replication;
      first.parts.clear();
      for (int i = 1; i < blocks.length; i++) {
        FSDirectory.INode part = getBlock(ns, blocks[i].getBlockId());
        part.owner = first.id;
        part.path = first.path;
        part.replication = replication;
        first.parts.add(part.id);
      }
      return true;
    });
  }

  /**
   * Joins the files of the chunk blocks (chunkPaths DIR/blk_ID/dummy, in order) into the file
   * finalPath. It is held by a block of finalPath's directory that takes the id (and the data
   * nodes) of blk, the last chunk's block; the chunk blocks go.
   */
  public void mergeChunks(String finalPath, String blk, List<String> chunkPaths) throws IOException {
    final String p = normalize(finalPath);
    final long id = parseBlockId(blk);
    final List<String> chunks = new ArrayList<String>();
    File tmp = createTempFile();
    try {
      try (OutputStream out = new FileOutputStream(tmp)) {
        for (String c : chunkPaths) {
          FSDirectory.INode n = getBlockAt(FSDirectory.parent(normalize(c)));
          if (n == null) {
            throw new FileNotFoundException("Chunk not available in dfs: " + c);
          }
          for (String name : getFileNames(n)) {
            for (File f : getFileParts(n, name)) {
              Files.copy(f.toPath(), out);
            }
          }
          chunks.add(n.path);
        }
      }
      transact(true, ns -> {
        FSDirectory.INode last = getBlock(ns, id);
        for (String c : chunks) {
          checkChange(ns, c);
          remove(ns, c);
        }
        FSDirectory.INode n = newBlock(ns, FSDirectory.parent(p), last.replication, 1, id, last.locations);
        storeReplicas(n, getName(p), tmp, 0, tmp.length());
        return null;
      });
    } finally {
      tmp.delete();
    }
  }

  /** Renames the file DIR/blk_ID/NAME to newName within its block. */
  public boolean renameFile(String filePath, String newName) throws IOException {
    final String p = normalize(filePath);
    return transact(true, ns -> {
      FSDirectory.INode n = getBlockOfFile(ns, p);
      if (n == null || getReplicaFile(n, getName(p)) == null || getReplicaFile(n, newName) != null) {
        return false;
      }
      checkChange(ns, p);
      for (FSDirectory.INode b : withParts(ns, n)) {
        for (String dn : b.locations) {
          File f = new File(getReplicaDir(dn, b.id), getName(p));
          if (f.exists()) {
            Files.move(f.toPath(), new File(f.getParentFile(), newName).toPath());
          }
        }
      }
      return true;
    });
  }

  private static List<FSDirectory.INode> withParts(FSDirectory ns, FSDirectory.INode n) throws IOException {
    List<FSDirectory.INode> all = new ArrayList<FSDirectory.INode>();
    all.add(n);
    for (long id : n.parts) {
      all.add(getBlock(ns, id));
    }
    return all;
  }

  /**
   * Deletes the file DIR/blk_ID/NAME: to the data nodes' trash/DELETE/&lt;today&gt;, from which
   * restoreFiles brings it back, or outright.
   */
  public void deleteFile(String filePath, boolean toTrash) throws IOException {
    final String p = normalize(filePath);
    transact(true, ns -> {
      FSDirectory.INode n = getBlockOfFile(ns, p);
      if (n == null || getReplicaFile(n, getName(p)) == null) {
        throw new FileNotFoundException("File Not Available in DFS " + p);
      }
      checkChange(ns, p);
      String date = toTrash ? today() : null;
      for (FSDirectory.INode b : withParts(ns, n)) {
        for (String dn : b.locations) {
          File f = new File(getReplicaDir(dn, b.id), getName(p));
          if (f.exists()) {
            deleteReplicaFile(dn, b.id, f, date);
          }
        }
      }
      return null;
    });
  }

  /** Brings files deleted on date (dd-MM-yyyy) back into the block; returns the names not restored. */
  public List<String> restoreFiles(long blockId, String date, List<String> names) throws IOException {
    return transact(true, ns -> {
      FSDirectory.INode n = getBlock(ns, blockId);
      checkChange(ns, n.path);
      List<String> failed = new ArrayList<String>();
      for (String name : names) {
        boolean restored = false;
        for (FSDirectory.INode b : withParts(ns, n)) {
          for (String dn : b.locations) {
            File f = new File(getTrashDir(dn, date, b.id), name);
            File live = new File(getReplicaDir(dn, b.id), name);
            if (f.isFile() && !live.exists()) {
              Files.move(f.toPath(), live.toPath());
              restored = restored || b == n;
            }
          }
        }
        if (!restored) {
          failed.add(name);
        }
      }
      return failed;
    });
  }

  /** Removes the block of DIR/blk_ID/dummy when it holds no file. */
  public boolean deleteBlockIfEmpty(String filePath) throws IOException {
    final String blockPath = FSDirectory.parent(normalize(filePath));
    return transact(true, ns -> {
      FSDirectory.INode n = ns.blockAt(blockPath);
      if (n == null || !getFileNames(n).isEmpty()) {
        return false;
      }
      checkChange(ns, blockPath);
      remove(ns, blockPath);
      return true;
    });
  }

  /** Moves the replicas of the blocks at or under path to archival data nodes and marks them archived. */
  public int archive(String path) throws IOException {
    final String p = normalize(path);
    return transact(true, ns -> {
      checkChange(ns, p);
      int count = 0;
      for (FSDirectory.INode n : new ArrayList<FSDirectory.INode>(ns.blocks.values())) {
        if (n.isArchived() || !FSDirectory.isUnder(n.path, p)) {
          continue;
        }
        List<String> targets = chooseNodes(getArchivalNodes(), Math.min(n.replication, 2));
        if (targets.isEmpty()) {
          throw new IOException("No archival datanode available to archive " + n.path);
        }
        File source = getReplicaDir(n.locations.get(0), n.id);
        for (String dn : targets) {
          File target = getReplicaDir(dn, n.id);
          if (!n.locations.contains(dn)) {
            copyTree(source, target);
          }
        }
        keepArchived(n, targets);
        count++;
      }
      return count;
    });
  }

  /** A block copied onto archival data nodes moves there: its other replicas go and it is marked archived. */
  void moveToArchival(long blockId) throws IOException {
    transact(true, ns -> {
      FSDirectory.INode n = getBlock(ns, blockId);
      List<String> archival = new ArrayList<String>(n.locations);
      archival.retainAll(getArchivalNodes());
      keepArchived(n, archival);
      return null;
    });
  }

  /** The block keeps its replicas on the nodes kept only, and is marked archived. */
  private void keepArchived(FSDirectory.INode n, List<String> kept) throws IOException {
    for (String dn : n.locations) {
      if (!kept.contains(dn)) {
        deleteTree(getReplicaDir(dn, n.id));
      }
    }
    n.locations = kept;
    n.replication = (short) kept.size();
    n.version = Block.ARCHIVED_VERSION;
  }

  static void copyTree(File src, File dst) throws IOException {
    dst.mkdirs();
    File[] files = src.listFiles();
    if (files != null) {
      for (File f : files) {
        Files.copy(f.toPath(), new File(dst, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /**
   * Copies a replica of block id into the grid whose name node is remote (host:port): into its
   * block of that id, made in dir when absent, on each of that block's data nodes.
   */
  void copyToGrid(File replica, long id, String dir, String remote, short replication) throws IOException {
    InetSocketAddress addr = DataNode.createSocketAddr(remote);
    FSNamesystem grid = getGrid(addr.getHostString(), addr.getPort());
    FSDirectory.INode n = grid.getBlockOrNull(id);
    if (n == null) {
      n = grid.addBlock(dir, replication, 1, id, null);
    }
    for (String dn : n.locations) {
      copyTree(replica, grid.getReplicaDir(dn, id));
    }
  }

  public void lock(String path) throws IOException {
    final String p = normalize(path);
    transact(true, ns -> {
      if (ns.locks.contains(p)) {
        throw new IOException(p + " has been locked already");
      }
      ns.locks.add(p);
      return null;
    });
  }

  public void unlock(String path) throws IOException {
    final String p = normalize(path);
    transact(true, ns -> {
      if (!ns.locks.remove(p)) {
        throw new IOException(p + " has already been unlocked");
      }
      return null;
    });
  }

  /** SAFEMODE_ENTER / SAFEMODE_LEAVE change the state; every action answers whether it is on. */
  public boolean setSafeMode(FSConstants.SafeModeAction action) throws IOException {
    // Safe mode here is only a stored flag, off in a new namespace and left only through
    // SAFEMODE_LEAVE. Hadoop's name node starts in safe mode and leaves it on its own once enough
    // blocks have been reported, unless it was entered by hand.
    boolean change = action != FSConstants.SafeModeAction.SAFEMODE_GET;
    return transact(change, ns -> {
      if (change) {
        ns.safeMode = action == FSConstants.SafeModeAction.SAFEMODE_ENTER;
      }
      return ns.safeMode;
    });
  }

  /** Records that a data node now holds (or no longer holds) a replica of the block. */
  public void setReplica(long blockId, String dnName, boolean present) throws IOException {
    transact(true, ns -> {
      FSDirectory.INode n = getBlock(ns, blockId);
      n.locations.remove(dnName);
      if (present) {
        n.locations.add(dnName);
      }
      return null;
    });
  }

  /**
   * A data node's block report, the replica directories (blk_ID) it holds: the node leaves the
   * locations of the blocks it no longer holds, which then count as under-replicated.
   */
  public void blockReport(String dnName, String[] held) throws IOException {
    // Only drops locations: a replica the report names that the namespace lacks is neither added
    // nor marked for deletion, whereas Hadoop's report processing adds such replicas and
    // invalidates unknown blocks. A location is dropped only when the replica directory is also
    // absent on disk. That check is repeated inside the changing transaction, so a directory made
    // between the two calls keeps its place.
    Set<Long> ids = new HashSet<Long>();
    for (String blk : held) {
      ids.add(parseBlockId(blk));
    }
    if (!transact(false, ns -> getLostReplicas(ns, dnName, ids)).isEmpty()) {
      transact(true, ns -> {
        for (FSDirectory.INode n : getLostReplicas(ns, dnName, ids)) {
          n.locations.remove(dnName);
          LOG.info("blk_" + n.id + " lost its replica on " + dnName);
        }
        return null;
      });
    }
  }

  /** The blocks at dnName that its report leaves out, and whose replica directory is gone (not made since). */
  private List<FSDirectory.INode> getLostReplicas(FSDirectory ns, String dnName, Set<Long> held) throws IOException {
    List<FSDirectory.INode> lost = new ArrayList<FSDirectory.INode>();
    for (FSDirectory.INode n : ns.blocks.values()) {
      if (n.locations.contains(dnName) && !held.contains(n.id) && !getReplicaDir(dnName, n.id).isDirectory()) {
        lost.add(n);
      }
    }
    return lost;
  }

  // ---------------------------------------------------------------- the name-node jobs' members

  Block getBlock(FSDirectory.INode n) throws IOException {
    return new Block(n.id, getBlockLength(n), n.ctime, n.version);
  }

  LocatedBlock getLocatedBlock(FSDirectory.INode n) throws IOException {
    return getLocatedBlock(n, new HashMap<String, DatanodeDescriptor>());
  }

  /** descs: the data nodes' descriptors (each walks the node's disk) made so far in one call, by name. */
  LocatedBlock getLocatedBlock(FSDirectory.INode n, Map<String, DatanodeDescriptor> descs) throws IOException {
    return getLocatedBlock(n, getBlock(n), descs);
  }

  /** The blocks of block n's big file in order, n then its parts, each with the bytes its replicas hold. */
  public LocatedBlock[] getLocatedBlocks(FSDirectory.INode n) throws IOException {
    List<FSDirectory.INode> blocks = transact(false, ns -> withParts(ns, n));
    LocatedBlock[] lbs = new LocatedBlock[blocks.size()];
    Map<String, DatanodeDescriptor> descs = new HashMap<String, DatanodeDescriptor>();
    for (int i = 0; i < lbs.length; i++) {
      FSDirectory.INode b = blocks.get(i);
      long len = 0;
      for (String name : getFileNames(b)) {
        len += getReplicaFile(b, name).length();
      }
      lbs[i] = getLocatedBlock(b, new Block(b.id, len, b.ctime, b.version), descs);
    }
    return lbs;
  }

  private LocatedBlock getLocatedBlock(FSDirectory.INode n, Block b, Map<String, DatanodeDescriptor> descs)
      throws IOException {
    DatanodeInfo[] locs = new DatanodeInfo[n.locations.size()];
    for (int i = 0; i < locs.length; i++) {
      String dn = n.locations.get(i);
      if (!descs.containsKey(dn)) {
        descs.put(dn, getDescriptor(dn));
      }
      locs[i] = descs.get(dn);
    }
    return new LocatedBlock(b, locs, n.getName());
  }

  /** "blk_ID": the block and its replicas (DatanodeDescriptor locations). */
  public LocatedBlock getLocatedBlock(String blk) throws IOException {
    long id = parseBlockId(blk);
    return getLocatedBlock(getBlockInfo(id));
  }

  /** The block's directory behind a 9-character scheme prefix ("namenode:/u/s/dir/blk_ID"). */
  public String getPathForBlock(String blk) throws IOException {
    return "namenode:" + getBlockInfo(parseBlockId(blk)).path;
  }

  public FSDirectory.INode getFileINode(Block b) throws IOException {
    return getBlockOrNull(b.getBlockId());
  }

  /**
   * The live blocks with fewer replicas than their replication, as the re-replication job needs.
   * PendingBlockTransfer calls it outside any IOException handler, so a failure is unchecked.
   */
  public Vector<Block> getNeededReplications() {
    // Rebuilt from the whole namespace on each call and not ordered by priority, unlike Hadoop's
    // under-replicated queues. Blocks under /Trash/ are left out, and each part block is judged
    // apart from its owner. A block with replication 3 and two locations is listed.
    try {
      List<FSDirectory.INode> under = transact(false, ns -> {
        List<FSDirectory.INode> l = new ArrayList<FSDirectory.INode>();
        for (FSDirectory.INode n : ns.blocks.values()) {
          if (n.locations.size() < n.replication && !n.path.startsWith(FSDirectory.TRASH)) {
            l.add(n);
          }
        }
        return l;
      });
      Vector<Block> needed = new Vector<Block>();
      for (FSDirectory.INode n : under) {
        needed.add(getBlock(n));
      }
      return needed;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Nothing to do: getNeededReplications works the list out afresh on each call. */
  public void removeBlockFromNeededReplications(Block b) {
  }

  public ArrayList<DatanodeDescriptor> getNormalDNList() {
    return getDescriptors(getNormalNodes());
  }

  public ArrayList<DatanodeDescriptor> getArchivalDNList() {
    return getDescriptors(getArchivalNodes());
  }

  /** PendingBlockTransfer asks for the node lists outside any IOException handler: a failure is unchecked. */
  ArrayList<DatanodeDescriptor> getDescriptors(List<String> names) {
    ArrayList<DatanodeDescriptor> list = new ArrayList<DatanodeDescriptor>();
    try {
      for (String dn : names) {
        list.add(getDescriptor(dn));
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return list;
  }

  /** The data node "host:port", or null when the grid has none such. */
  public DatanodeDescriptor getDataNodeInfo1(String name) throws IOException {
    return getAllNodes().contains(name) ? getDescriptor(name) : null;
  }

  /** [0] the DR queue host:port, [1] "true" when DR replication is on. */
  public String[] getDRDetails() {
    return new String[] {getSetting("dfs.dr.queue.host", ""), getSetting("dfs.dr.replication", "false")};
  }

  /** 1 master, 2 slave: a slave name node's, else the grid's dfs.avatar.status. */
  public int getAvatarStatus() {
    return avatarStatus != 0 ? avatarStatus : Integer.parseInt(getSetting("dfs.avatar.status", "1"));
  }

  public boolean getPendingReplicationStatus() {
    return Boolean.parseBoolean(getSetting("dfs.pending.replication", "true"));
  }

  public long getPendingReplStartUpDelay() {
    return getLongSetting("dfs.pending.repl.startup.delay", 60000);
  }

  public long getReplDelay() {
    return getLongSetting("dfs.replication.delay", 300000);
  }

  public long getPendingFileCopyInterval() {
    return getLongSetting("dfs.pending.file.copy.interval", 60000);
  }

  /** dfs.service.auth.enable (false): whether the grid's clients sign in. */
  public boolean isServiceAuthEnabled() {
    return Boolean.parseBoolean(getSetting("dfs.service.auth.enable", "false"));
  }

  /**
   * A client's sign-in, answered by the tree's DFSAuthenticationHandler through the
   * ServiceAuthenticationHandler registered for the digest type: code 200 and a token for the right
   * key, 401 for a wrong one. The service keys, a JSON object {"SERVICE": "KEY", ...}, are read at
   * each sign-in from the file that dfs.service.auth.keys names (servicekeys.json), under the grid
   * directory unless absolute.
   */
  synchronized AuthResponse authenticate(AuthRequest request) throws IOException, AuthenticationException {
    java.nio.file.Path keys = gridDir.toPath().resolve(getSetting("dfs.service.auth.keys", "servicekeys.json"));
    if (authHandler == null) {
      serviceAuth = new ServiceAuthenticationHandler(keys);
      authHandler = new DFSAuthenticationHandler();
      authHandler.addHandler(AuthRequest.SERVICE_KEY_DIGEST, serviceAuth);
    } else {
      serviceAuth.init(keys);
    }
    return authHandler.authenticate(request);
  }
}
