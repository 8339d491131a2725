/*
 * Runs a whole grid in one process: the namesystem, the data nodes, a Jetty web server and the
 * background jobs, all working on the grid directory on local disk. Unlike Hadoop's NameNode, this
 * stub opens no RPC server, so clients and data nodes cannot call it over the network. It also
 * does not hold the namespace in memory behind an fsimage and an edit log.
 */
package org.apache.hadoop.dfs;

import com.adventnet.dfs.util.AuditTask;
import com.adventnet.dfs.util.DFSDBUtil;
import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.util.DFSPortConstants;
import com.zoho.zdfs.util.Daemon;
import com.zoho.zdfs.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONObject;

/**
 * Grid stand-in (not the cluster's own code): the name node of a grid kept on local disk (the
 * layout is described in FSNamesystem). main starts the grid that fs.default.name (host:port) of
 * hadoop-site.xml names: its FSNamesystem, its data nodes, a web server on port 50070 of the name
 * node's host with AdminServlet (/admin), FSImageServlet (/fsimage) and StatsServlet (/stats: rack
 * settings, a slave's readiness), the sign-in (/token), log-search (/logsearch/search) and cache
 * front-end (/getfile) stand-ins, the data nodes' trash jobs, and the name-node jobs that nothing
 * in the tree starts: the URL signing, the log service and monitoring clients, the re-replication
 * driver (PendingBlockTransfer), the read-transaction and pending-file log uploads,
 * the pending-file log monitor and the hourly audit marker; on a master (grid setting
 * dfs.avatar.status 1) the edit-log server, the pending-file log server and the standby monitor,
 * on a slave (2: conf names its master in dfs.master.name, and it serves the master's grid with
 * no data nodes of its own) the pending-file log receiver from the master, the loading of that log into
 * the database, the per-file replication driven from it (PendingFileReplication) and the DR log
 * receiver (which gives up, logged, when no DR log server answers on dfs.drlog.port). A master
 * logs the grid's writes with the DR flag set to drtransaction.log and serves that log on
 * dfs.drlog.port (DRLogServer), and starts the DR queue host of its grid's dfs.dr.queue.host
 * (DRQueueHost, writing logs/drqueue.log). There is no RPC: clients work on the grid directory
 * through DistributedFileSystem.
 */
public class NameNode {

  public static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.NameNode");
  public static final Log transactionLog = LogFactory.getLog("org.apache.hadoop.dfs.TransactionLog");
  static final String DR_LOG = "org.apache.hadoop.dfs.DRTransactionLog";
  public static final Log drTransactionLog = LogFactory.getLog(DR_LOG);
  public static final Log REMTRANLOG = LogFactory.getLog("org.apache.hadoop.dfs.RemoteTransactionLog");
  public static final Log ERRMETRICSLOG = LogFactory.getLog("org.apache.hadoop.dfs.ErrorMetricsLog");
  static final String PENDING_FILE_LOG_NAME = "org.apache.hadoop.dfs.PendingFileTransactionLog";
  public static final Log PENDINGFILEREPLICATIONLOG = LogFactory.getLog(PENDING_FILE_LOG_NAME);
  static final String PENDING_FILE_LOG = "pendingfiletransaction.log";
  private static final long HOUR = 60 * 60 * 1000L;
  private static final long SECOND = 1000L;
  /** The JUL loggers given a file, held so that their settings stay. */
  private static final List<Logger> FILE_LOGGERS = new ArrayList<Logger>();
  /** The name node this process runs. */
  private static NameNode nameNode;

  final Configuration conf;
  final FSNamesystem namesystem;
  final String gridName;
  final List<DataNode> dataNodes = new ArrayList<DataNode>();
  private final Timer timer = new Timer("NameNode timer", true);
  PendingBlockTransfer pendingBlockTransfer;
  private Server infoServer;
  private DRLogServer drLogServer;
  private DRQueueHost drQueueHost;
  /** On a slave, its own grid address, linked to the grid it serves while it runs. */
  private File standbyLink;

  interface Job {
    void start() throws Exception;
  }

  /** Starts the grid fs.default.name names; conf's dfs.info.port moves the web server off 50070. */
  public NameNode(Configuration conf) throws Exception {
    this.conf = conf;
    String nn = conf.get("fs.default.name", "127.0.0.1:9000");
    InetSocketAddress addr = DataNode.createSocketAddr(nn);
    String host = addr.getHostString();
    String master = conf.get("dfs.master.name");
    if (master == null) {
      FSNamesystem.getGridDir(host, addr.getPort()).mkdirs();
      namesystem = FSNamesystem.getGrid(host, addr.getPort());
    } else {
      InetSocketAddress masterAddr = DataNode.createSocketAddr(master);
      namesystem = FSNamesystem.getGrid(masterAddr.getHostString(), masterAddr.getPort());
      namesystem.avatarStatus = 2;
      // a client that asks the slave's own address reaches the grid it serves while it runs
      java.nio.file.Path own = FSNamesystem.getGridDir(host, addr.getPort()).toPath();
      if (!Files.exists(own, LinkOption.NOFOLLOW_LINKS)) {
        standbyLink = Files.createSymbolicLink(own, namesystem.gridDir.toPath()).toFile();
        standbyLink.deleteOnExit();
      }
    }
    gridName = conf.get("dfs.grid.name", nn);
    String authKey = conf.get("dfs.auth.key");
    File logsDir = new File(System.getProperty("server.dir"), "logs");
    logToFile(PENDING_FILE_LOG_NAME, new File(logsDir, PENDING_FILE_LOG));
    logToFile(DR_LOG, new File(logsDir, "drtransaction.log"));
    if (authKey != null) {
      SecuritySign.addSecuritySign(gridName, authKey);
    } else {
      SecuritySign.disableAuth(true);
    }
    LogsClient.init(gridName);
    ServerInstrumentation.initializeMIServer(conf, host, "NN");
    // This stub creates and starts the grid's data nodes inside the name node's own process. In
    // Hadoop, data nodes are separate daemons that register with the name node over RPC, and the
    // name node never starts them.
    for (String dn : master == null ? namesystem.getAllNodes() : List.<String>of()) {
      DataNode dataNode = new DataNode(namesystem, dn, conf);
      dataNode.start();
      dataNodes.add(dataNode);
    }
    if (!dataNodes.isEmpty()) {
      DataNode.startTrashJobs(dataNodes, timer);
    }
    infoServer = new Server(new InetSocketAddress(host, conf.getInt("dfs.info.port", DFSPortConstants.NAMENODE_OLD_INFO_PORT)));
    ServletContextHandler context = new ServletContextHandler();
    context.setAttribute("name.node", this);
    context.addServlet(AdminServlet.class, "/admin");
    context.addServlet(FSImageServlet.class, "/fsimage");
    context.addServlet(StatsServlet.class, "/stats");
    context.addServlet(TokenServlet.class, TokenServlet.PATH);
    context.addServlet(LogSearchServlet.class, LogSearchServlet.PATH + "/search");
    context.addServlet(CacheFrontEnd.class, "/getfile");
    infoServer.setHandler(context);
    infoServer.start();
    nameNode = this;
    pendingBlockTransfer = new PendingBlockTransfer(namesystem, conf);
    pendingBlockTransfer.init();
    int avatar = namesystem.getAvatarStatus();
    int logPort = conf.getInt("dfs.pendingfilelog.port", 9006);
    if (avatar == 1) {
      startJob("edit-log server", () -> FSEditLogServer.run(conf));
      startJob("pending-file log server", () -> LogServer.run(PENDING_FILE_LOG, logPort, host, gridName, logsDir.getPath(), authKey));
      startJob("standby monitor", () -> new StandByNamenodeMonitor(gridName).start());
      startJob("DR transaction log server", () -> drLogServer = new DRLogServer(
          new InetSocketAddress(host, conf.getInt("dfs.drlog.port", 50515)), new File(logsDir, "drtransaction.log")));
      String drQueue = namesystem.getDRDetails()[0];
      if (!drQueue.isEmpty()) {
        startJob("DR queue host", () -> drQueueHost = new DRQueueHost(drQueue, new File(logsDir, "drqueue.log")));
      }
    } else {
      startJob("pending-file log receiver",
          () -> new LogClient(PENDING_FILE_LOG, logPort, conf.get("dfs.master.name"), gridName, authKey).startLogReceiver());
      startJob("per-file replication", () -> {
        DFSDBUtil.setNNIP(nn);
        DFSDBUtil.initialize(null, true);
        new PendingFileReplication(namesystem, conf).init();
      });
      startJob("pending-file log process", () -> new PendingFileReplLogProcess(nn, logsDir.getPath()).startProcessingLog());
      startJob("DR log receiver", () -> new DRLogClient(conf).startDRLogReceiver());
    }
    String dc = conf.get("dfs.dc.name", "dc");
    startJob("pending-file log monitor", () -> PendingFileReplLogMonitor.run(avatar, gridName, logsDir.getPath()));
    startJob("pending-file log upload", () -> PendingFileReplLogUploader.start(nn, gridName, dc, avatar, conf));
    startJob("read-transaction log upload",
        () -> new Daemon(new DFSReadTransactionUploader(nn, gridName, dc, avatar, "h", 1)).start());
    timer.schedule(new AuditTask(host, "NameNode"), HOUR, HOUR);
    timer.schedule(new TimerTask() {
      public void run() {
        try {
          for (Block b : namesystem.takeHighPriorityRequests()) {
            pendingBlockTransfer.addToHighPriorityQueue(b);
          }
        } catch (IOException e) {
          LOG.warn("High-priority replication requests not read: " + StringUtils.stringifyException(e));
        }
        try {
          for (String line : avatar == 1 ? namesystem.takeDRWrites() : new ArrayList<String>()) {
            drTransactionLog.debug(line);
          }
        } catch (IOException e) {
          LOG.warn("DR writes not logged: " + StringUtils.stringifyException(e));
        }
      }
    }, SECOND, SECOND);
    LOG.info("NameNode " + nn + " (" + gridName + ") runs " + namesystem.gridDir + " with data nodes " + namesystem.getAllNodes());
  }

  /** A job that cannot start (left unconfigured) is logged, and the name node runs on without it. */
  private static void startJob(String name, Job job) {
    try {
      job.start();
    } catch (Exception e) {
      LOG.warn("The " + name + " did not start: " + StringUtils.stringifyException(e));
    }
  }

  public void stop() throws Exception {
    namesystem.fsRunning = false;
    timer.cancel();
    infoServer.stop();
    if (drLogServer != null) {
      drLogServer.stop();
    }
    if (drQueueHost != null) {
      drQueueHost.stop();
    }
    for (DataNode dn : dataNodes) {
      dn.shutdown();
    }
    if (standbyLink != null) {
      standbyLink.delete();
    }
    nameNode = null;
  }

  public static void main(String[] args) throws Exception {
    // The arguments are ignored and the web server's join keeps the process alive, unlike Hadoop's
    // NameNode, which reads startup options such as -format from its arguments.
    new NameNode(new Configuration()).infoServer.join();
  }

  FSImage getFSImage() {
    return new FSImage(namesystem);
  }

  /** The counts of the running name node's grid. */
  public static Map<String, Object> getFullNamenodeStats() throws IOException {
    NameNode nn = nameNode;
    if (nn == null) {
      throw new IllegalStateException("No name node runs in this process");
    }
    List<Object> entries = nn.namesystem.getListing("/", true);
    long blocks = entries.stream().filter(e -> e instanceof FSDirectory.INode).count();
    Map<String, Object> stats = new LinkedHashMap<String, Object>();
    stats.put("usedPercent", nn.namesystem.getUsedPercent());
    stats.put("blocks", blocks);
    stats.put("directories", entries.size() - blocks);
    stats.put("datanodes", nn.namesystem.getAllNodes().size());
    stats.put("safeMode", nn.namesystem.setSafeMode(FSConstants.SafeModeAction.SAFEMODE_GET));
    return stats;
  }

  /** Changes a setting of the re-replication driver or of the monitoring client at run time. */
  void setParams(String key, String value) throws IOException {
    PendingBlockTransfer pbt = pendingBlockTransfer;
    switch (key) {
      case "dfs.blocks.transfer": pbt.setBlockTransfer(Boolean.parseBoolean(value)); break;
      case "dfs.replication.considerLoad": pbt.setConsiderLoad(Boolean.parseBoolean(value)); break;
      case "targets.list.refresh": pbt.refresh(value); break;
      case "pbt.clear.queue": pbt.clearQueue(value); break;
      case "dn.max.usage.percentage": pbt.setMaxDNUsage(value); break;
      case "dn.min.usage.percentage": pbt.setMinDNUsage(value); break;
      case "pbt.max.repl.streams": pbt.setPBTMaxReplStreams(value); break;
      case "pbt.targets.use": pbt.setUseTarget(value); break;
      case "pbt.highpriority.queue": pbt.setHighPriorityQueueFlag(value); break;
      case "pbt.thread.counter": pbt.setThreadCount(value); break;
      case "blocks.transfer.sleep": pbt.setSleepInterval(value); break;
      case "pbt.block.interval": pbt.setTimerToProcess(value); break;
      case "repl.min.socket.timeout": pbt.setMinSocketTimeout(value); break;
      case "mi.nn.rpc.calls.excl": ServerInstrumentation.setListOfRPCCallsToExclude(value); break;
      default: throw new IOException("Unknown name node parameter " + key);
    }
  }

  /**
   * Signed /stats?req=conf: the rack settings dn.unique.rack and dn.rack.aware (default false);
   * /stats?req=slave_takeoverready_status: true on a slave name node (it runs, so it is ready).
   */
  public static class StatsServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      String what = req.getParameter("req");
      if (!SecuritySign.validateRequest(req) || !("conf".equals(what) || "slave_takeoverready_status".equals(what))) {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
        return;
      }
      NameNode nn = (NameNode) getServletContext().getAttribute("name.node");
      if (what.startsWith("slave")) {
        resp.getWriter().write(String.valueOf(nn.namesystem.getAvatarStatus() == 2));
        return;
      }
      Configuration conf = nn.conf;
      JSONObject misc = new JSONObject();
      for (String key : new String[] {"dn.unique.rack", "dn.rack.aware"}) {
        misc.put(key, new JSONObject().put(key, conf.getBoolean(key, false)));
      }
      resp.getWriter().write(new JSONObject().put("MISCELLANEOUS", misc).toString());
    }
  }

  /** Sends the records of the log of that name, debug ones included, to file alone. */
  static void logToFile(String logName, File file) throws IOException {
    Logger logger = Logger.getLogger(logName);
    file.getParentFile().mkdirs();
    file.createNewFile(); // the readers that tail it (LogServer, PendingFileReplLogProcess) open it at once
    logger.setLevel(Level.FINE);
    logger.setUseParentHandlers(false);
    logger.addHandler(new LogFile(file));
    FILE_LOGGERS.add(logger);
  }

  /**
   * Writes records as "TIME MESSAGE" lines (TIME has no space). A record in a new quarter hour
   * first rolls the file to NAME.yyyy-MM-dd-HH-mm, the start of the quarter it was written in:
   * the names LogServer sends and then deletes.
   */
  static class LogFile extends Handler {
    private final File file;
    private String quarter;
    private Writer out;

    LogFile(File file) {
      this.file = file;
      this.quarter = quarterOf(file.exists() ? file.lastModified() : System.currentTimeMillis());
    }

    static String quarterOf(long time) {
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(time);
      c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) / 15 * 15);
      return new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(c.getTime());
    }

    @Override
    public synchronized void publish(LogRecord r) {
      if (!isLoggable(r)) {
        return;
      }
      try {
        String q = quarterOf(r.getMillis());
        if (!q.equals(quarter)) {
          close();
          if (file.exists() && !file.renameTo(new File(file.getPath() + "." + quarter))) {
            throw new IOException("Cannot roll " + file);
          }
          quarter = q;
        }
        if (out == null) {
          out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
        }
        out.write(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date(r.getMillis())) + " "
            + r.getMessage() + "\n");
        out.flush();
      } catch (IOException e) {
        reportError("Cannot write " + file, e, ErrorManager.WRITE_FAILURE);
      }
    }

    @Override
    public void flush() {
    }

    @Override
    public synchronized void close() {
      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
        reportError("Cannot close " + file, e, ErrorManager.CLOSE_FAILURE);
      }
      out = null;
    }
  }
}
