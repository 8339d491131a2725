package org.apache.hadoop.dfs;

import com.adventnet.dfs.search.DFSSearchUtil;
import com.adventnet.dfs.search.RemoteUtil;
import com.adventnet.dfs.search.SearchGridAuthentication;
import com.adventnet.dfs.util.AuditTask;
import com.adventnet.dfs.util.SocketConnectionUtil;
import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.io.Text;
import com.zoho.zdfs.security.SSLStore;
import com.zoho.zdfs.util.Daemon;
import com.zoho.zdfs.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONObject;

/**
 * Grid stand-in (not the cluster's own code): one data node of a grid kept on local disk (the
 * layout is described in FSNamesystem). The node named "host:port" serves its replicas
 * dnN/data/current/blk_ID/: a socket server on host:port answers the opcodes of FSConstants as the
 * tree's clients send them, and a web server on host:infoPort hosts DNAdmin at /dnadmin. The copy
 * between data nodes behind ops 7, -120 and 120, which the tree does not hold, copies into the
 * target's directory of the grid and records the replica with the name node; op 103 copies into
 * the remote grid's directory. It starts the node's block report and its audit marker (AuditTask);
 * startTrashJobs runs the trash jobs (TrashController, TrashCleanup) over the nodes of a process.
 * With dfs.dn.tls.enable it also answers the same opcodes over TLS on host:fs.tls.port, its server
 * socket made by the tree's SSLStore from the dfs.ssl.* keys.
 */
public class DataNode implements Runnable {

  public static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.DataNode");
  /** One line per file a request copies, moves or deletes. */
  public static final Log FILELOG = LogFactory.getLog("org.apache.hadoop.dfs.DataNode.FileLog");
  /** The status BlockMover expects for a moved block (0xCAFAE11A sign-extended). */
  static final long MOVE_SUCCESS = 0xCAFAE11A;
  private static final long HOUR = 60 * 60 * 1000L;
  private static Configuration conf = new Configuration();

  final FSNamesystem namesystem;
  final String name;
  final File dataDir;
  /** dataDir/current: the node's replicas. */
  private final File current;
  private final FSDataset.FSVolumeSet volumes;
  private final AtomicLong requests = new AtomicLong();
  private final Timer timer = new Timer("DataNode timer", true);
  private ServerSocket ss;
  /** The TLS listener on fs.tls.port, or null. */
  private ServerSocket tls;
  private Server infoServer;
  private TrashCleanup trashCleanup;
  /** Runs the connections: the tree's data-node pool, one a data node, as each is a process of its own. */
  private DNExecutorService executor;
  private volatile boolean shouldRun = true;

  public DataNode(FSNamesystem namesystem, String name, Configuration conf) throws IOException {
    DataNode.conf = conf;
    this.namesystem = namesystem;
    this.name = name;
    this.dataDir = namesystem.getDataDir(name);
    this.current = new File(dataDir, "current");
    this.volumes = new FSDataset.FSVolumeSet(new FSDataset.FSVolume(dataDir));
  }

  public static Configuration getConf() {
    return conf;
  }

  /** "host:port" as a socket address. */
  public static InetSocketAddress createSocketAddr(String target) {
    return SocketConnectionUtil.createSocketAddr(target);
  }

  /**
   * Opens the socket and web servers and starts the block report (at once, then every
   * dfs.datanode.blockreport.interval ms, 60000) and the hourly audit marker.
   */
  public void start() throws Exception {
    current.mkdirs();
    InetSocketAddress addr = createSocketAddr(name);
    ss = new ServerSocket();
    ss.setReuseAddress(true);
    ss.bind(addr);
    DNExecutorService.initialize();
    executor = DNExecutorService.getInstance();
    new Daemon(this).start();
    if (conf.getBoolean(SSLStore.SSL_DN_ENABLE, false)) {
      tls = SSLStore.getInstanceForServer(conf).getSslContext().getServerSocketFactory().createServerSocket();
      tls.setReuseAddress(true);
      tls.bind(new InetSocketAddress(addr.getAddress(), conf.getInt("fs.tls.port", 9020)));
      new Daemon(() -> accept(tls)).start();
      LOG.info("DataNode " + name + " answers over TLS on " + tls.getLocalSocketAddress());
    }
    infoServer = new Server(new InetSocketAddress(addr.getAddress(), namesystem.getInfoPort()));
    ServletContextHandler context = new ServletContextHandler();
    context.setAttribute("dfs.datanode", this);
    context.addServlet(DNAdmin.class, "/dnadmin");
    infoServer.setHandler(context);
    infoServer.start();
    timer.schedule(new TimerTask() {
      public void run() {
        blockReport();
      }
    }, 0, conf.getLong("dfs.datanode.blockreport.interval", 60000));
    timer.schedule(new AuditTask(addr.getHostString(), "DataNode"), HOUR, HOUR);
    LOG.info("DataNode " + name + " serves " + dataDir + ", web server on port " + namesystem.getInfoPort());
  }

  /**
   * Starts one TrashCleanup and one TrashController over the volumes of all the nodes, as their
   * expiries and current trash subdir are the process's (static). The trash settings (days to keep
   * each trash type, the delete flag and the clean-up hour) come from the dfs.trash.* keys, and
   * setParams changes them at run time.
   */
  static void startTrashJobs(List<DataNode> nodes, Timer timer) {
    FSDataset.FSVolumeSet all = getVolumes(nodes);
    TrashCleanup cleanup = new TrashCleanup(conf.getInt("dfs.trash.file.expiry", 7), conf.getInt("dfs.trash.block.expiry", 7),
        conf.getInt("dfs.trash.arch.expiry", 30), conf.getInt("dfs.trash.backup.expiry", 7),
        conf.getInt("dfs.trash.instantdel.expiry", 1), conf.getBoolean("dfs.trash.delete", true),
        conf.getInt("dfs.trash.cleanup.hour", 2), all);
    for (DataNode dn : nodes) {
      dn.trashCleanup = cleanup;
    }
    new Daemon(cleanup).start();
    timer.schedule(new TrashController(all), 0, HOUR);
  }

  /** The volumes of all the nodes, as one set. */
  static FSDataset.FSVolumeSet getVolumes(List<DataNode> nodes) {
    List<FSDataset.FSVolume> all = new ArrayList<FSDataset.FSVolume>();
    for (DataNode dn : nodes) {
      all.addAll(Arrays.asList(dn.volumes.getFSVolumes()));
    }
    return new FSDataset.FSVolumeSet(all.toArray(new FSDataset.FSVolume[0]));
  }

  /** Tells the name node the blocks this node holds: it drops the node from those it lost. */
  void blockReport() {
    try {
      String[] held = current.list((dir, blk) -> blk.startsWith("blk_"));
      namesystem.blockReport(name, held == null ? new String[0] : held);
    } catch (IOException e) {
      LOG.warn("DataNode " + name + " block report failed: " + StringUtils.stringifyException(e));
    }
  }

  public void shutdown() throws Exception {
    shouldRun = false;
    timer.cancel();
    if (trashCleanup != null) {
      trashCleanup.shouldRun = false;
    }
    if (ss != null) {
      ss.close();
    }
    if (tls != null) {
      tls.close();
    }
    if (executor != null) {
      executor.shutdown();
    }
    if (infoServer != null) {
      infoServer.stop();
    }
  }

  public void run() {
    accept(ss);
  }

  /** Serves each connection of one listener, the data port's or the TLS port's. */
  private void accept(ServerSocket ss) {
    while (shouldRun) {
      try {
        final Socket s = ss.accept();
        executor.execute(() -> serve(s));
      } catch (IOException e) {
        if (shouldRun) {
          LOG.warn("DataNode " + name + " accept failed: " + StringUtils.stringifyException(e));
        }
      }
    }
  }

  void serve(Socket s) {
    requests.incrementAndGet();
    try (Socket sock = s;
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()))) {
      byte op = in.readByte();
      switch (op) {
        case FSConstants.OP_COPY_BLOCK: copyBlock(in, out); break;
        case FSConstants.OP_READ_FILE: readFile(in, out); break;
        case FSConstants.OP_READ_RANGES: readRanges(in, out); break;
        case FSConstants.OP_READ_NAMED_FILES: readNamedFiles(in, out); break;
        case FSConstants.OP_READ_FILES_BY_REGEX: readFilesByRegex(in, out); break;
        case FSConstants.OP_LIST_FILES: listFiles(in, out); break;
        case FSConstants.OP_COPY_NAMED_FILES: copyNamedFiles(in, out); break;
        case FSConstants.OP_BLOCK_SIZE: out.writeLong(getBlockLength(in.readUTF())); break;
        case FSConstants.OP_DELETE_FILES_INSTANTLY: deleteFiles(in, out, true); break;
        case FSConstants.OP_DELETE_FILES: deleteFiles(in, out, false); break;
        case FSConstants.OP_COPY_TO_DR: copyToDR(in, out); break;
        case FSConstants.OP_RESTORE_BLOCK: restoreBlock(in, out); break;
        case FSConstants.OP_MOVE_BLOCK: moveBlock(in, out); break;
        case FSConstants.OP_SEARCH: search(in, out); break;
        default: throw new IOException("Unknown opcode " + op);
      }
      out.flush();
    } catch (IOException e) {
      LOG.warn("DataNode " + name + " request failed: " + StringUtils.stringifyException(e));
    }
  }

  // ---------------------------------------------------------------- replicas

  File getReplica(long blockId) {
    return FSNamesystem.getReplicaDir(dataDir, blockId);
  }

  private static Block readBlock(DataInputStream in) throws IOException {
    Block b = new Block();
    b.readFields(in);
    return b;
  }

  private static DatanodeInfo readDatanode(DataInputStream in) throws IOException {
    DatanodeInfo dn = new DatanodeInfo();
    dn.readFields(in);
    return dn;
  }

  private static DatanodeInfo[] readTargets(DataInputStream in) throws IOException {
    DatanodeInfo[] targets = new DatanodeInfo[in.readInt()];
    for (int i = 0; i < targets.length; i++) {
      targets[i] = readDatanode(in);
    }
    return targets;
  }

  /** Reads a count and that many file names: the files of dir found go to found; answers the names missing. */
  private static List<String> readNames(DataInputStream in, File dir, List<File> found) throws IOException {
    List<String> missing = new ArrayList<String>();
    for (int i = in.readInt(); i > 0; i--) {
      String fileName = in.readUTF();
      File f = new File(dir, fileName);
      if (f.isFile()) {
        found.add(f);
      } else {
        missing.add(fileName);
      }
    }
    return missing;
  }

  /** Reads a Block and answers whether this node holds its replica: the replica's directory, or null. */
  private File readReplica(DataInputStream in, DataOutputStream out) throws IOException {
    File dir = getReplica(readBlock(in).getBlockId());
    out.writeBoolean(dir.isDirectory());
    out.flush();
    return dir.isDirectory() ? dir : null;
  }

  /** The files of a replica directory, by name; none when it is absent. */
  private static File[] listReplica(File dir) {
    File[] files = dir.listFiles(File::isFile);
    if (files == null) {
      return new File[0];
    }
    Arrays.sort(files);
    return files;
  }

  private static void sendFile(File f, long start, long len, DataOutputStream out) throws IOException {
    try (FileChannel ch = FileChannel.open(f.toPath(), StandardOpenOption.READ)) {
      sendFile(ch, f, start, len, out);
    }
  }

  /** Sends len bytes from start of the file f open as ch. */
  private static void sendFile(FileChannel ch, File f, long start, long len, DataOutputStream out) throws IOException {
    ch.position(start);
    InputStream in = Channels.newInputStream(ch);
    byte[] buf = new byte[FSConstants.BUFFER_SIZE];
    for (long left = len; left > 0; ) {
      int n = in.read(buf, 0, (int) Math.min(buf.length, left));
      if (n < 0) {
        throw new IOException(f + " ended before " + len + " bytes from " + start);
      }
      out.write(buf, 0, n);
      left -= n;
    }
  }

  /** Sends k files as (long length, UTF name, bytes). */
  private static void sendFiles(List<File> files, DataOutputStream out) throws IOException {
    out.writeInt(files.size());
    for (File f : files) {
      long len = f.length();
      out.writeLong(len);
      out.writeUTF(f.getName());
      sendFile(f, 0, len, out);
    }
  }

  /** Copies the replica's files to the target data node's replica and records it there. */
  private void transfer(File replica, String target, long blockId) throws IOException {
    FSNamesystem.copyTree(replica, namesystem.getReplicaDir(target, blockId));
    namesystem.setReplica(blockId, target, true);
    FILELOG.info("COPY blk_" + blockId + " " + name + " " + target);
  }

  // ---------------------------------------------------------------- opcodes

  /** 7: Block, targets; answers the block name once every target holds a copy, else "". Archival targets take the block over. */
  private void copyBlock(DataInputStream in, DataOutputStream out) throws IOException {
    Block b = readBlock(in);
    DatanodeInfo[] targets = readTargets(in);
    String result = "";
    try {
      File replica = getReplica(b.getBlockId());
      if (!replica.isDirectory()) {
        throw new FileNotFoundException("No replica of " + b + " on " + name);
      }
      boolean archival = targets.length > 0;
      for (DatanodeInfo t : targets) {
        transfer(replica, t.getName(), b.getBlockId());
        archival &= namesystem.getArchivalNodes().contains(t.getName());
      }
      if (archival) {
        namesystem.moveToArchival(b.getBlockId());
      }
      result = b.getBlockName();
    } catch (IOException e) {
      LOG.warn("Copy of " + b + " failed: " + StringUtils.stringifyException(e));
    }
    out.writeUTF(result);
  }

  /** 82: Block, file, skip; answers the checksum header (none) and the file's bytes from skip. */
  private void readFile(DataInputStream in, DataOutputStream out) throws IOException {
    Block b = readBlock(in);
    ZohoFileAttribute attr = new ZohoFileAttribute();
    attr.readFields(in);
    long skip = in.readLong();
    File f = new File(getReplica(b.getBlockId()), attr.getFileName());
    if (!f.isFile()) {
      throw new FileNotFoundException(f.toString());
    }
    out.writeLong(0);
    out.writeLong(0);
    long len = f.length();
    sendFile(f, Math.min(skip, len), Math.max(0, len - skip), out);
  }

  /** 106: Block; then file name and ranges "start-endExclusive"; answers each range as start, length, bytes. */
  private void readRanges(DataInputStream in, DataOutputStream out) throws IOException {
    File dir = readReplica(in, out);
    if (dir == null) {
      return;
    }
    File f = new File(dir, in.readUTF());
    String[] ranges = new String[in.readInt()];
    for (int i = 0; i < ranges.length; i++) {
      ranges[i] = in.readUTF();
    }
    if (!f.isFile()) {
      throw new FileNotFoundException(f.toString());
    }
    long flen = f.length();
    try (FileChannel ch = FileChannel.open(f.toPath(), StandardOpenOption.READ)) {
      for (String r : ranges) {
        int dash = r.indexOf('-');
        long start = Math.min(Long.parseLong(r.substring(0, dash)), flen);
        long end = Math.min(Long.parseLong(r.substring(dash + 1)), flen);
        out.writeLong(start);
        out.writeLong(Math.max(0, end - start));
        sendFile(ch, f, start, Math.max(0, end - start), out);
      }
    }
  }

  /** 38: Block; then names; answers the files found and the names missing. */
  private void readNamedFiles(DataInputStream in, DataOutputStream out) throws IOException {
    File dir = readReplica(in, out);
    if (dir == null) {
      return;
    }
    List<File> found = new ArrayList<File>();
    List<String> missing = readNames(in, dir, found);
    sendFiles(found, out);
    out.writeInt(missing.size());
    for (String m : missing) {
      out.writeUTF(m);
    }
  }

  /** -125: Block, regex ("" matches all); answers the matching files. */
  private void readFilesByRegex(DataInputStream in, DataOutputStream out) throws IOException {
    File dir = getReplica(readBlock(in).getBlockId());
    String regex = in.readUTF();
    List<File> files = new ArrayList<File>();
    for (File f : listReplica(dir)) {
      if (regex.isEmpty() || f.getName().matches(regex)) {
        files.add(f);
      }
    }
    sendFiles(files, out);
  }

  /** -124: Block; answers each file's name, length and modification time. */
  private void listFiles(DataInputStream in, DataOutputStream out) throws IOException {
    File[] files = listReplica(getReplica(readBlock(in).getBlockId()));
    out.writeInt(files.length);
    for (File f : files) {
      new ZFileAttribute(f.getName(), f.length(), f.lastModified()).write(out);
    }
  }

  /** -120: Block, targets, names; copies the named files to the targets. */
  private void copyNamedFiles(DataInputStream in, DataOutputStream out) throws IOException {
    Block b = readBlock(in);
    DatanodeInfo[] targets = readTargets(in);
    File dir = getReplica(b.getBlockId());
    List<File> files = new ArrayList<File>();
    List<String> failed = readNames(in, dir, files);
    if (files.isEmpty()) {
      out.writeUTF("NA");
      return;
    }
    for (File f : files) {
      try {
        for (DatanodeInfo t : targets) {
          File target = namesystem.getReplicaDir(t.getName(), b.getBlockId());
          target.mkdirs();
          Files.copy(f.toPath(), new File(target, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
          FILELOG.info("COPY " + b + "/" + f.getName() + " " + name + " " + t.getName());
        }
      } catch (IOException e) {
        LOG.warn("Copy of " + f + " failed: " + e);
        failed.add(f.getName());
      }
    }
    out.writeUTF("SUCCESS");
    out.writeInt(failed.size());
    for (String f : failed) {
      out.writeUTF(f);
    }
  }

  /** -118: the bytes of the replica's files, or -1 when the node holds no replica. */
  private long getBlockLength(String blk) throws IOException {
    File dir = getReplica(FSNamesystem.parseBlockId(blk));
    long len = 0;
    for (File f : listReplica(dir)) {
      len += f.length();
    }
    return dir.isDirectory() ? len : -1;
  }

  /**
   * 127 / 151: dr flag, Block, FileDeleteInfo; deletes the files at once, or moves them to the
   * node's trash (trash/DELETE/dd-MM-yyyy/blk_ID/), and answers "true" with the names deleted.
   */
  private void deleteFiles(DataInputStream in, DataOutputStream out, boolean instantly) throws IOException {
    boolean dr = in.readBoolean();
    Block b = readBlock(in);
    FileDeleteInfo info = new FileDeleteInfo();
    info.readFields(in);
    File dir = getReplica(b.getBlockId());
    String date = instantly ? null : FSNamesystem.today();
    List<String> deleted = new ArrayList<String>();
    for (String fileName : info.getFileList()) {
      File f = new File(dir, fileName);
      if (!f.isFile() || !namesystem.deleteReplicaFile(name, b.getBlockId(), f, date)) {
        continue;
      }
      deleted.add(fileName);
      FILELOG.info((instantly ? "DELETE " : "TRASH ") + b + "/" + fileName + (dr ? " dr" : ""));
    }
    out.writeUTF("true");
    out.writeInt(deleted.size());
    for (String d : deleted) {
      out.writeUTF(d);
    }
  }

  /**
   * 103: block id, directory, remote name node, replication; copies the replica into the remote
   * grid's block of that id (made in the directory when absent) and answers the block name, or "".
   */
  private void copyToDR(DataInputStream in, DataOutputStream out) throws IOException {
    String blk = in.readUTF();
    String dir = in.readUTF();
    String remote = in.readUTF();
    short replication = in.readShort();
    String result = "";
    try {
      long id = FSNamesystem.parseBlockId(blk);
      File replica = getReplica(id);
      if (!replica.isDirectory()) {
        throw new FileNotFoundException("No replica of " + blk + " on " + name);
      }
      namesystem.copyToGrid(replica, id, dir, remote, replication);
      FILELOG.info("DRCOPY blk_" + id + " " + name + " " + remote);
      result = "blk_" + id;
    } catch (IOException e) {
      LOG.warn("DR copy of " + blk + " failed: " + StringUtils.stringifyException(e));
    }
    out.writeUTF(result);
  }

  /**
   * 112: block id, trash directory (absolute, or under this node's data directory); moves the
   * block's files from there back into its replica.
   */
  private void restoreBlock(DataInputStream in, DataOutputStream out) throws IOException {
    String blk = in.readUTF();
    File trash = new File(in.readUTF());
    if (!trash.isAbsolute()) {
      trash = new File(dataDir, trash.getPath());
    }
    boolean restored = false;
    try {
      File replica = getReplica(FSNamesystem.parseBlockId(blk));
      File[] files = trash.listFiles(File::isFile);
      if (files == null) {
        throw new FileNotFoundException("No trash directory " + trash);
      }
      replica.mkdirs();
      for (File f : files) {
        File live = new File(replica, f.getName());
        if (!live.exists()) {
          Files.move(f.toPath(), live.toPath());
          FILELOG.info("RESTORE " + blk + "/" + f.getName() + " " + name);
        }
      }
      restored = true;
    } catch (IOException e) {
      LOG.warn("Restore of " + blk + " failed: " + StringUtils.stringifyException(e));
    }
    out.writeBoolean(restored);
  }

  /** 120: Block, storage id, target; moves the replica to the target. */
  private void moveBlock(DataInputStream in, DataOutputStream out) throws IOException {
    Block b = readBlock(in);
    Text.readString(in);
    DatanodeInfo target = readDatanode(in);
    long status = -1;
    try {
      File replica = getReplica(b.getBlockId());
      if (!replica.isDirectory()) {
        throw new FileNotFoundException("No replica of " + b + " on " + name);
      }
      transfer(replica, target.getName(), b.getBlockId());
      FSNamesystem.deleteTree(replica);
      namesystem.setReplica(b.getBlockId(), name, false);
      status = MOVE_SUCCESS;
    } catch (IOException e) {
      LOG.warn("Move of " + b + " failed: " + StringUtils.stringifyException(e));
    }
    out.writeLong(status);
  }

  /**
   * -113: authkey, block id, locations, operation type, method key, implementation class and the
   * serialized arguments. With the right key, a read (type 1) and a replica of the block here, the
   * public method of the class whose key is the one sent runs over the replica (the class built with
   * its public (File replica) constructor when it has one, else with no argument) and the answer is
   * 0 and the serialized result; any refusal or failure answers -1.
   */
  private void search(DataInputStream in, DataOutputStream out) throws IOException {
    String authKey = in.readUTF();
    String blockId = in.readUTF();
    for (int i = in.readInt(); i > 0; i--) {
      in.readUTF();
    }
    int oprType = in.readInt();
    int methodKey = in.readInt();
    String implClass = in.readUTF();
    byte[] args = new byte[in.readInt()];
    in.readFully(args);
    byte[] result;
    try {
      SearchGridAuthentication.doAuth(authKey);
      File replica = getReplica(FSNamesystem.parseBlockId(blockId));
      if (oprType != 1 || !replica.isDirectory()) {
        throw new IOException("No read of " + blockId + " on " + name + " (operation " + oprType + ")");
      }
      Class<?> searcher = Class.forName(implClass);
      result = DFSSearchUtil.serializeObject(searchMethod(searcher, methodKey)
          .invoke(newSearcher(searcher, replica), (Object[]) DFSSearchUtil.deSerializeObject(args)));
    } catch (Exception | LinkageError e) {
      LOG.warn("Search on " + blockId + " with " + implClass + " refused: " + StringUtils.stringifyException(e));
      out.writeInt(-1);
      return;
    }
    out.writeInt(0);
    out.write(result);
  }

  private static Method searchMethod(Class<?> implClass, int methodKey) throws NoSuchMethodException {
    for (Method m : implClass.getMethods()) {
      if (RemoteUtil.getMethKey(m) == methodKey) {
        return m;
      }
    }
    throw new NoSuchMethodException("No method of key " + methodKey + " in " + implClass.getName());
  }

  private static Object newSearcher(Class<?> implClass, File replica) throws ReflectiveOperationException {
    try {
      return implClass.getConstructor(File.class).newInstance(replica);
    } catch (NoSuchMethodException e) {
      return implClass.getConstructor().newInstance();
    }
  }

  // ---------------------------------------------------------------- DNAdmin

  /** The run-time settings that setParams changes, as JSON text. */
  String getDNRuntimeConf() {
    return new JSONObject().put("name", name).put("dataDir", dataDir.getPath())
        .put("dfs.trash.delete", trashCleanup.deleteFlag)
        .put("dfs.trash.file.expiry", TrashCleanup.fileTrashExpiry)
        .put("dfs.trash.block.expiry", TrashCleanup.blockTrashExpiry)
        .put("dfs.trash.arch.expiry", TrashCleanup.archTrashExpiry)
        .put("dfs.trash.backup.expiry", TrashCleanup.backupTrashExpiry)
        .put("dfs.trash.instantdel.expiry", TrashCleanup.instantDelTrashExpiry)
        .put("dfs.trash.cleanup.hour", TrashCleanup.cleanUpHour).toString();
  }

  void setParams(String key, String value) throws IOException {
    switch (key) {
      case "dfs.trash.delete": trashCleanup.deleteFlag = Boolean.parseBoolean(value); break;
      case "dfs.trash.file.expiry": TrashCleanup.fileTrashExpiry = Integer.parseInt(value); break;
      case "dfs.trash.block.expiry": TrashCleanup.blockTrashExpiry = Integer.parseInt(value); break;
      case "dfs.trash.arch.expiry": TrashCleanup.archTrashExpiry = Integer.parseInt(value); break;
      case "dfs.trash.backup.expiry": TrashCleanup.backupTrashExpiry = Integer.parseInt(value); break;
      case "dfs.trash.instantdel.expiry": TrashCleanup.instantDelTrashExpiry = Integer.parseInt(value); break;
      case "dfs.trash.cleanup.hour": TrashCleanup.cleanUpHour = Integer.parseInt(value); break;
      default: throw new IOException("Unknown data node parameter " + key);
    }
    LOG.info("DataNode " + name + " set " + key + " to " + value);
  }

  /** The replica directory of "blk_ID" (it contains /data/current/), or null. */
  String getBlockDir(String blk) throws IOException {
    File dir = getReplica(FSNamesystem.parseBlockId(blk));
    return dir.isDirectory() ? dir.getAbsolutePath() : null;
  }

  int getBlockFileCount(String blk) throws IOException {
    return listReplica(getReplica(FSNamesystem.parseBlockId(blk))).length;
  }

  Block getBlockObj(String blk) throws IOException {
    long len = getBlockLength(blk);
    return len < 0 ? null : new Block(FSNamesystem.parseBlockId(blk), len);
  }

  /** Availability, modification time (yyyy MM dd HH:mm:ss) and size of one file, all as strings. */
  JSONObject getFileDetails(String blk, String fileName) throws IOException {
    File f = new File(getReplica(FSNamesystem.parseBlockId(blk)), fileName);
    JSONObject details = new JSONObject().put("Availability", String.valueOf(f.isFile()));
    if (f.isFile()) {
      details.put("lastModTime", new SimpleDateFormat("yyyy MM dd HH:mm:ss").format(new Date(f.lastModified())))
          .put("fileSize", String.valueOf(f.length()));
    }
    return details;
  }

  /** The names of the blocks this node holds, one a line. */
  void printBlockList(DataOutputStream out) throws IOException {
    String[] blocks = current.list();
    if (blocks != null) {
      Arrays.sort(blocks);
      for (String b : blocks) {
        out.writeBytes(b + "\n");
      }
    }
    out.flush();
  }

  Object getDatanodeMetrics() throws IOException {
    String[] blocks = current.list();
    return new JSONObject().put("name", name).put("blocks", blocks == null ? 0 : blocks.length)
        .put("usedBytes", namesystem.getUsed(name)).put("requests", requests.get());
  }
}
