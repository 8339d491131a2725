/*
 * Keeps static, process-wide pools of DistributedFileSystem connections for each client type and
 * grid, and hands out DFSClient objects bound to them. The static initializer reads grid and
 * tuning settings into zacdfsProp and, through reflection, into this class's static fields. It
 * then opens the pools and starts daemon threads that poll namenode stats, retry service
 * authentication and refresh remote-grid details. The write variants of the get methods attach a
 * connection through setDFSConnection, which picks a pooled or new connection after
 * verifyServiceAuth. returnDFSClient later puts connections back in the pools or closes them.
 * Write-grid choice relies on nameNodeUsage, which the capacity monitor fills, and standby or
 * remote reads rely on the DFSGridInfo maps.
 */
package com.adventnet.dfs;

import com.adventnet.dfs.config.DFSGridInfo;
import com.adventnet.dfs.limiter.DFSRLOperationConstants;
import com.adventnet.dfs.limiter.DFSRateLimiter;
import com.adventnet.dfs.limiter.DFSRateLimiterUtil;
import com.adventnet.dfs.ratelimiter.RateLimiterUtil;
import com.adventnet.dfs.s3.S3DFSClient;
import com.adventnet.dfs.util.InputValidationUtil;
import com.zoho.zdfs.commons.security.auth.AuthRequest;
import com.zoho.zdfs.commons.security.auth.ServiceAuthWithDigestRequest;
import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.security.authentication.server.AuthResponse;
import com.zoho.zdfs.security.authentication.server.AuthenticationException;
import com.zoho.zdfs.security.authentication.server.AuthenticationToken;
import com.zoho.zdfs.util.Daemon;
import com.zoho.zdfs.util.HMACUtil;
import com.zoho.zdfs.util.StringUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.BlockCacheUtil;
import org.apache.hadoop.dfs.DFSClientExecutorService;
import org.apache.hadoop.dfs.DistributedFileSystem;
import org.apache.hadoop.dfs.FSConstants;
import org.apache.hadoop.dfs.LogsClient;
import org.json.JSONObject;

public class DFSClientPool
{	
	public static final Log LOG = LogFactory.getLog("com.adventnet.dfs.DFSClientPool");
	private static Properties dfsProp = new Properties();
	/**
	 * Flat key/value store filled by readConfigurationProperties: DFS_-prefixed settings copied
	 * from configuration, plus one entry per grid id mapping it to its host and an id.WRITABLE
	 * flag derived from the writable list.
	 */
	private static Properties zacdfsProp = new Properties();
	/**
	 * Per-grid properties built from zacdfsProp keys of the form id.name and keyed by the id;
	 * setGridReplication reads their SERVICE entries.
	 */
	private static Hashtable<String,Properties> gridProp = new Hashtable<String,Properties>();
	/**
	 * Replication per service name, kept as text. Any getDFSClient call that passes a replication
	 * overwrites the value for every later client of that service in this process.
	 */
	private static HashMap<String, String> serviceVsReplication = new HashMap<String, String>();
	private static HashMap<String, String> serviceVsKey = new HashMap<String, String>();
	private static ConcurrentHashMap<String, String> nameNodeDetails = new ConcurrentHashMap<String, String>();
        private static Hashtable<String,String> nnIdVsNNIp = new Hashtable<String, String>();
	/**
	 * Grid id to DFSGridInfo holding the cluster URI, the cached Configurations and the standby,
	 * remote and archival flags that populateNameNodeStats refreshes.
	 */
	private static Hashtable<String,DFSGridInfo> gridIdVsGridInfo = new Hashtable<String,DFSGridInfo>();
	protected static HashMap<String,String> namenodeVsNginxDetails = new HashMap<String,String>();
	/**
	 * Grid id to the http URI of that grid's remote namenode, filled lazily by setRemoteDetails.
	 */
	private static Hashtable<String,String> remoteNameNodeDetails = new Hashtable<String,String>(); 
	/**
	 * Remote-side counterpart of gridIdVsGridInfo: standby host, standby readiness and active host
	 * of each grid's remote namenode.
	 */
	private static Hashtable<String,DFSGridInfo> remoteGridIdVsGridInfo = new Hashtable<String,DFSGridInfo>();
	/**
	 * Target size of each grid's pool. initializeConnectionPool opens this many connections per
	 * grid, and returnDFSClient pools a returned connection only while the pool holds fewer.
	 * setDFSClientPoolFields may overwrite this field reflectively by the DFSConfigProperty key,
	 * so the field's name and type must match that key and declared type.
	 */
	private static short clientCount = Short.parseShort(DFSConfigProperty.CLIENT_COUNT.getDefaultValue());
	/**
	 * Per-thread map with the keys basePath and refCount, kept by populateThreadLocal and
	 * cleanUpThreadLocal and checked by verifyUserContext.
	 */
	private static ThreadLocal<HashMap> tl = new ThreadLocal<HashMap>();
	/**
	 * Client name to a Throwable captured when a connection was attached. closeDFS removes
	 * entries, so the size counts clients handed out and not yet returned. Guarded by LOCKOBJ.
	 */
	private static HashMap<String, Throwable> dfsVsTrace = new HashMap<String, Throwable>();
	/**
	 * Monitor guarding dfsVsTrace, since a HashMap is not synchronized by itself.
	 */
	private static final Integer LOCKOBJ = new Integer(1);
	private static int maxAllowedDFSClientCount = Integer.parseInt(DFSConfigProperty.MAX_CLIENT_COUNT.getDefaultValue());
	private static long dfsClientPoolMonitorInterval = Long.parseLong(DFSConfigProperty.CLIENTPOOL_MONITOR_INTERVAL.getDefaultValue());
	private static Daemon dfsClientPoolMonitorThread = null;
	private static Daemon remoteSyncMonitorThread = null; 
	private static Daemon dfsClientAuthDaemon = null; 
	private static Daemon remoteGridStatsDaemon = null;
	/**
	 * Client type to its pool table (grid id to idle connections). createDFSHash adds an entry for
	 * every ClientType before any grid is configured.
	 */
	private static ConcurrentHashMap<ClientType,Hashtable<String, Vector<DistributedFileSystem>>> clientTypeVsHash = new ConcurrentHashMap<ClientType,Hashtable<String, Vector<DistributedFileSystem>>> ();
	/**
	 * Cache for getDFSClientType, so the prefix regexes run once per grid id.
	 */
	private static HashMap<String,ClientType> gridIdVsClientType = new HashMap<String,ClientType>();
	/**
	 * Idle connections to each grid's standby namenode. Only the MAIN type uses them, and
	 * getSlaveDFSConnections creates each vector on first use.
	 */
	private static Hashtable<String, Vector<DistributedFileSystem>> dfsMainStandByHash = new Hashtable<String, Vector<DistributedFileSystem>>();
	/**
	 * The remote master and remote standby pools that follow are also MAIN-only and are created on
	 * first use.
	 */
	private static Hashtable<String, Vector<DistributedFileSystem>> dfsRemoteHash = new Hashtable<String, Vector<DistributedFileSystem>>();
	private static Hashtable<String, Vector<DistributedFileSystem>> dfsRemoteStandByHash = new Hashtable<String, Vector<DistributedFileSystem>>();
	/**
	 * Per-grid Configuration for remote namenode connections, fetched once from RemoteSyncMonitor
	 * and reused afterwards.
	 */
	private static Hashtable<String, Configuration> remoteNnStandbyVsConf = new Hashtable<String, Configuration>();
	private static Configuration remoteConf = null;
	private static Configuration conf = new Configuration();
	/**
	 * Last known usage percentage per grid, stored as a decimal string. populateNameNodeStats and
	 * isNameNodeCapacityReached write it, and write-grid selection compares it with
	 * nnCapacityThreshold.
	 */
	private static Hashtable<String,String> nameNodeUsage = new Hashtable<String,String>();
	/**
	 * Grids seen above the threshold, and at or below it. Entries are added but never removed in
	 * this class, so a grid whose usage changes can sit in both sets.
	 */
	private static HashSet<String> limitReachedNamenodes = new HashSet<String>();
	private static HashSet<String> availableNamenodes = new HashSet<String>();
	/**
	 * 60000 ms between the stats passes of NameNodeCapacityMonitor.
	 */
	private static long nameNodeCapacityMonitorInterval = 60000;
	private static Daemon nnCapacityMonitorThread = null;
	private static int dfsCacheSize = Integer.parseInt(DFSConfigProperty.CACHE_SIZE.getDefaultValue());
	private static long dfsCacheExpiryInterval = Long.parseLong(DFSConfigProperty.CACHE_EXPIRY_INTERVAL.getDefaultValue());
	private static int ipcRetries =  Integer.parseInt(DFSConfigProperty.IPC_RETRIES.getDefaultValue());
	private static int ipcClientTimeoutRetries = Integer.parseInt(DFSConfigProperty.IPC_CLIENT_TIMEOUT_RETRIES.getDefaultValue());
	private static int ipcClientTimeout = Integer.parseInt(DFSConfigProperty.IPC_CLIENT_TIMEOUT.getDefaultValue());
	private static int ipcClientConnectTimeout = Integer.parseInt(DFSConfigProperty.IPC_CLIENT_CONNECT_TIMEOUT.getDefaultValue());
	private static long defaultBlockSize = Long.parseLong(DFSConfigProperty.DEFAULT_BLOCK_SIZE.getDefaultValue());
	private static long defaultMaxFileSizeAllowedToWrite = Long.parseLong(DFSConfigProperty.DEFAULT_MAX_FILE_SIZE.getDefaultValue());
	private static int minReplication = Integer.parseInt(DFSConfigProperty.MIN_REPLICATION.getDefaultValue());
	private static int readTimeout = Integer.parseInt(DFSConfigProperty.READ_TIMEOUT.getDefaultValue());
	private static int writeTimeout =  Integer.parseInt(DFSConfigProperty.WRITE_TIMEOUT.getDefaultValue());
	private static SecureRandom secureRandom = new SecureRandom();
	private static String serverDir = System.getProperty("server.dir");
	
	private static boolean debug = Boolean.parseBoolean(DFSConfigProperty.DEBUGGING.getDefaultValue());
	private static int dfsClientMode = DFSConstants.READ_WRITE_CLIENT;
	
	/**
	 * Turns true once a writable-grid list is configured or populateNNDetails runs. From then on,
	 * write selection considers only the grids in writeGrids.
	 */
	private static boolean writeGridOption = false;
	/**
	 * Grid ids that may take writes, added and removed by readConfigurationProperties and
	 * populateNNDetails.
	 */
	private static Vector<String> writeGrids = new Vector<String>();
	/**
	 * Grid ids listed as archival; getAvailableNameNodeForArchWrite and isArchWriteAllowed pick
	 * from these.
	 */
	private static Set<String>    archGrids = new HashSet<String>(); 
	/**
	 * Grids whose connections get RPC and data encryption, but only when encryptionEnable is also
	 * true.
	 */
	private static Set<String>    sslGrids = new HashSet<String>(); 
	private static boolean nioWrite = Boolean.parseBoolean(DFSConfigProperty.NIO_WRITE.getDefaultValue());
	
	private static boolean dfsClientModeSet = false;
	
	private static boolean s3Client = Boolean.parseBoolean(DFSConfigProperty.S3_CLIENT.getDefaultValue());
	private static String s3AccessKey = null;
	private static String s3SecretAccessKey = null;
        private static boolean s3ProxyEnabled = false;
        private static String s3ProxyUri = null;
        private static String s3ProxyUser = null;
        private static String s3ProxyPassword = null;
        private static String s3Region = null;
	
	private static boolean localClient = Boolean.parseBoolean(DFSConfigProperty.LOCAL_CLIENT.getDefaultValue());
	private static String localFS = "";

	private static boolean instrumentation = Boolean.parseBoolean(DFSConfigProperty.INSTRUMENTATION.getDefaultValue());
	private static boolean isMergeFile = Boolean.parseBoolean(DFSConfigProperty.MERGEFILE.getDefaultValue());
	private static boolean socksProxyEnabled = false;
	private static boolean isNameNodeStatsInit = false;
	private static boolean isClientAuthInit = false;

	/**
	 * Replication that every five-argument getDFSClientForWrite call registers for its service.
	 */
	private static int defaultReplication = 3;
	
	private static int remoteSyncQueueSize =  Integer.parseInt(DFSConfigProperty.REMOTE_SYNC_REQUEST_QUEUE_SIZE.getDefaultValue());
	private static int remoteSyncMonitorInterval = Integer.parseInt(DFSConfigProperty.REMOTE_SYNC_MONITOR_INTERVAL.getDefaultValue());
	private static boolean remoteGridReadEnable = Boolean.parseBoolean(DFSConfigProperty.REMOTE_GRID_READ_ENABLE.getDefaultValue());
	private static boolean initConnectionPool = Boolean.parseBoolean(DFSConfigProperty.INIT_CONNECTION_POOL.getDefaultValue());
	private static boolean readFromCacheEnable = Boolean.parseBoolean(DFSConfigProperty.READ_FROM_CACHE_ENABLE.getDefaultValue());
	private static boolean writepipelinerandom = Boolean.parseBoolean(DFSConfigProperty.WRITE_PIPELINE_RANDOM.getDefaultValue());
	
	private static boolean  pushErrorLogs = Boolean.parseBoolean(DFSConfigProperty.PUSH_ERROR_LOGS.getDefaultValue());
	
	/**
	 * Usage percentage limit. A grid takes new writes only while its usage is strictly below this
	 * value.
	 */
	private static int nnCapacityThreshold = 50;
	
	protected static boolean useBlockPooling = Boolean.parseBoolean(DFSConfigProperty.USE_BLOCK_POOLING.getDefaultValue());
	
	protected static boolean rateLimiterEnabled = Boolean.parseBoolean(DFSConfigProperty.RATELIMITER_ENABLE.getDefaultValue());
  
	protected static int maxRetriesForAlreadyBeingCreated = Integer.parseInt(DFSConfigProperty.CLIENT_RETRIES_FOR_WRITE.getDefaultValue());
	
	protected static long sleepTimeForAlreadyBeingCreated = Long.parseLong(DFSConfigProperty.CLIENT_CREATE_POLICY_SLEEP_TIME.getDefaultValue());
	
	protected static boolean allowStandbyNonWriteOps = Boolean.parseBoolean(DFSConfigProperty.ALLOW_STANDBY_NONWRITE_OPS.getDefaultValue());
	
	
	/**
	 * Passed to DFSRateLimiter.initialize at the end of initialize and reported by
	 * getIsClientRLEnabled.
	 */
	protected static boolean isRLEnabled = true;
	private static boolean rateLimiterWarn = Boolean.parseBoolean(DFSConfigProperty.RATELIMITER_WARN_LOG.getDefaultValue());
	private static boolean rateLimiterRemoteFallBack = Boolean.parseBoolean(DFSConfigProperty.RATELIMITER_REMOTE_FALLBACK.getDefaultValue());

	protected static boolean proxyEnabled = false;
	private static String serviceName = null;
	private static final Logger LOGGER = Logger.getLogger("dfsholder");
	/**
	 * HMAC key for service authentication, set from the AUTHENTICATION_KEY property. While it is
	 * empty, no authentication request is sent.
	 */
	private static String serviceAuthKey = "";
	private static long serviceAuthRetryInterval = 30000L;
	private static int serviceAuthRetryCount = Integer.parseInt(DFSConfigProperty.SERVICE_AUTH_RETRY_COUNT.getDefaultValue());
	/**
	 * 900000 ms (15 minutes) between passes of remoteGridStatsDaemon.
	 */
	private static long remoteGridMonInterval = 900000L;
	/**
	 * While false, verifyServiceAuth accepts every grid and no authentication is attempted.
	 */
	private static boolean serviceAuthentication = false;
	/**
	 * Tokens from successful authentication per grid; verifyServiceAuth treats a non-null token as
	 * proof.
	 */
	private static HashMap<String, AuthenticationToken> gridVsServiceAuthRes = new HashMap<String, AuthenticationToken>();
	/**
	 * Whether each grid's namenode reports service auth as enabled. A missing entry makes
	 * isServiceAuthenticationDisabledForGrid fetch the grid's stats.
	 */
	private static HashMap<String, Boolean> gridVsAuthEnable = new HashMap<String, Boolean>();
	/**
	 * Grids whose last authentication attempt failed; the retry daemon in initialize works through
	 * a copy of this set.
	 */
	private static HashSet<String> failedDFSAuthGrids = new HashSet<String>();
	private static boolean dfsBlockCacheEnable = Boolean.parseBoolean(DFSConfigProperty.BLOCK_CACHE_ENABLE.getDefaultValue());
	private static int atomicFileCountLimit = Integer.parseInt(DFSConfigProperty.ATOMIC_FILE_COUNT_LIMIT.getDefaultValue());
	static String tlsVersion = DFSConfigProperty.SSL_VERSION.getDefaultValue();
	static String trustStoreType = DFSConfigProperty.TRUST_STORE_TYPE.getDefaultValue();
	static String trustStorePath = DFSConfigProperty.TRUST_STORE_PATH.getDefaultValue();
	static String trustStorePass = DFSConfigProperty.TRUST_STORE_PASS.getDefaultValue();
	static boolean sslAuthentication = Boolean.parseBoolean(DFSConfigProperty.SSL_AUTHENTICATION.getDefaultValue());
	private static String oldPort = DFSConfigProperty.OLD_PORT.getDefaultValue();
	private static String newPort = DFSConfigProperty.NEW_PORT.getDefaultValue();
	static String sslPort = DFSConfigProperty.SSL_PORT.getDefaultValue();
	private static boolean newPortEnable = Boolean.parseBoolean(DFSConfigProperty.NEW_PORT_ENABLE.getDefaultValue());

	public static boolean isEncryptionEnabledForGrid(String gridId)
	{
		// A block-style id containing ':' is first reduced to its grid id by InputValidationUtil.
		// The result is true only when the grid is in sslGrids and encryption is on globally.
		if(gridId.contains(":"))
		{
			gridId = InputValidationUtil.getGridId(gridId);
		}
		return sslGrids.contains(gridId) && encryptionEnable;
	}

	/**
	 * Global encryption switch. When it is true at start-up, initialize also prepares the SSL
	 * client factory.
	 */
	private static boolean encryptionEnable = Boolean.parseBoolean(DFSConfigProperty.ENCRYPTION_ENABLE.getDefaultValue());

	// Runs after all static fields above have been initialized
	static
	{
		initialize();
	}

	public static int getAtomicFileCountLimit(){
		return atomicFileCountLimit;
	}

	public static String getServiceName()
	{
		return serviceName;
	}

	public static void setServiceName(String serviceName)
	{
		DFSClientPool.serviceName = serviceName;
		LOG.info("DFS ServiceName set as:"+DFSClientPool.serviceName);
	}
	
  public static boolean isRateLimiterRemoteFallBack() {
		return rateLimiterRemoteFallBack;
	}
	public static int getMinReplication() {
    return minReplication;
  }

	/**
	 * Order matters here. Pool tables must exist before configuration adds grids, and
	 * configuration must be read before SSL setup and pool creation. Authentication runs on an
	 * executor because authenticateWithAllGrids blocks until the capacity monitor's first stats
	 * pass ends. A configuration failure is only logged, so pools and monitors still start on the
	 * defaults.
	 */
	public static void initialize()
	{
		try
		{
			String mode = System.getProperty("app.readonly.mode");
			// Only true or false, ignoring case and surrounding spaces, changes the mode. Any
			// other value leaves the read-write default and dfsClientModeSet false.
			if(mode != null)
			{
				if(mode.trim().equalsIgnoreCase("TRUE"))
				{
					dfsClientMode = DFSConstants.READ_ONLY_CLIENT;
					dfsClientModeSet = true;
				}
				else if(mode.trim().equalsIgnoreCase("FALSE"))
				{
					dfsClientMode = DFSConstants.READ_WRITE_CLIENT;
					dfsClientModeSet = true;
				}
			}
			createDFSHash();
			try
			{
				readConfigurationProperties();
				if(encryptionEnable)
				{
					DFSClientFactory.initializeSSLClient();
				}
				DFSClientExecutorService.getInstance().submit(DFSClientPool::authenticateWithAllGrids);
			}
			catch (Exception e)
			{
				LOG.info("Exception in getting configuration from configuration.properties file: "+ StringUtils.stringifyException(e));
			}

			// S3 and local clients need no namenode connections. Pools, monitors and the
			// authentication and remote-stats daemons therefore start only for grid clients.
			if(!s3Client && !localClient)
			{
				initializeConnectionPool();
				dfsClientPoolMonitorThread = new Daemon(new DFSClientPoolMonitor());
				dfsClientPoolMonitorThread.start();

				nnCapacityMonitorThread = new Daemon(new NameNodeCapacityMonitor());
				nnCapacityMonitorThread.start();

				LOG.debug("configuration.properties file read and clients initialized properly");
				
				// The null check keeps a second initialize call from starting another remote sync
				// monitor.
				if(remoteGridReadEnable && remoteSyncMonitorThread == null)
				{
					remoteSyncMonitorThread = new Daemon(new RemoteSyncMonitor(remoteSyncMonitorInterval,remoteSyncQueueSize));
					remoteSyncMonitorThread.start();
				}

				// Every serviceAuthRetryInterval (30000 ms by default) this loop retries the grids
				// that failed authentication. On round serviceAuthRetryCount (5 by default) it waits twice that interval more
				// and retries once again. The counter is never reset, so that extra pass happens
				// only once. Any exception ends the loop and the thread.
				dfsClientAuthDaemon = new Daemon(()-> {
					try {
						int counter = 0;
						while(true) {
							if(isServiceAuthenticationDisabled()) {
								Thread.sleep(dfsClientPoolMonitorInterval);
								continue;
							}
							Thread.sleep(serviceAuthRetryInterval);
							ArrayList<String> tempFailedList = new ArrayList<String>(failedDFSAuthGrids);
							if(tempFailedList.isEmpty()) {
								continue;
							}
							tempFailedList.forEach(DFSClientPool::authenticateClient);
							counter++;
							if(counter == serviceAuthRetryCount) {
								Thread.sleep(serviceAuthRetryInterval*2);
								tempFailedList = new ArrayList<String>(failedDFSAuthGrids);
								tempFailedList.forEach(DFSClientPool::authenticateClient);
							}
						}
					}catch(Exception e) {
						LOG.debug("Exception while retrying authenticate call ::",e);
					}
				});
				dfsClientAuthDaemon.start();


				// Every remoteGridMonInterval (900000 ms) this refreshes the remote namenode and
				// standby details of each grid while remote reads are enabled. The first pass runs
				// at once, and any exception ends the loop and the thread.
				remoteGridStatsDaemon = new Daemon(()-> {
					try {
						while(true) {
							if(isRemoteReadEnabled()) {
							Iterator<String> itr = nameNodeDetails.keySet().iterator();
							while (itr.hasNext())
							{
								String key = itr.next();
								setRemoteDetails(key);
							}
							}
								Thread.sleep(remoteGridMonInterval);
						}
					}catch(Exception e) {
						LOG.debug("Exception while retrying authenticate call ::",e);
					}
				});


				remoteGridStatsDaemon.start();
			}
			setLoggingConfig();
			if (pushErrorLogs)
			{
				LogsClient.init();
			}
			LOG.info("Starting clienterrormetrics ..");

			Thread clientErrorMetrics = new Thread(new DFSClientErrorMetrics());
			clientErrorMetrics.setDaemon(true);
			clientErrorMetrics.start();
			DFSClientExecutorService.getInstance().submit((Runnable) DFSConfigUtil::registerKey);
			LOG.info("Initializing RateLimiter");
			// Runs last so the limiter gets the service name read from configuration, which may
			// still be null.
			DFSRateLimiter.initialize(serviceName, isRLEnabled, true);
		}
		catch (Exception e)
		{
			LOG.error("Exception while initializing DFSClientPool",e);
		}
	}
	private static void createDFSHash() {
		// Gives every ClientType an empty pool table, so later lookups in clientTypeVsHash find
		// one.
		for (ClientType type : ClientType.values()) {
			clientTypeVsHash.put(type,new Hashtable<String, Vector<DistributedFileSystem>>());
		}
	}

	private static boolean verifyServiceAuth(String gridId){
		// Checks run cheapest first: auth off globally or for this grid, then a cached token.
		// After the start-up pass (isClientAuthInit), a grid with neither a token nor a failure
		// record is not re-authenticated here. A REMOTE-type grid is accepted when the first
		// SEARCH grid is, and any other type is refused. Before that pass, or for a grid in
		// failedDFSAuthGrids, it authenticates on the spot.
		if(isServiceAuthenticationDisabled() || isServiceAuthenticationDisabledForGrid(gridId)){
			return true;
		}
		if(gridVsServiceAuthRes.containsKey(gridId) && gridVsServiceAuthRes.get(gridId) != null) {
			return true;
		}
		if(isClientAuthInit && !failedDFSAuthGrids.contains(gridId)) {
			try {
				if(getDFSClientType(gridId) != ClientType.REMOTE.getValue()) {
					return false;
				}
				// The key order of the SEARCH table decides which grid stands in. An empty SEARCH
				// table gives an empty Optional and so false.
				Optional<String> searchId = getDFSHash(ClientType.SEARCH.getValue()).keySet().stream().findFirst();
				return searchId.filter(DFSClientPool::verifyServiceAuth).isPresent();
			}catch (DFSException e) {
				LOG.info("Exception wile verifying service authentication, gridId:"+gridId,e);
				return false;
			}
		}
		return authenticateClient(gridId);
	}

	private static boolean isServiceAuthenticationDisabled() {
		return !serviceAuthentication;
	}

	private static boolean isServiceAuthenticationDisabledForGrid(String gridId) {
		// The first query for a grid fetches its namenode stats. If that fails, the
		// RuntimeException from validateAuthConfigForGrid reaches the caller.
		if(!gridVsAuthEnable.containsKey(gridId)){
			validateAuthConfigForGrid(gridId);
		}
		return !gridVsAuthEnable.containsKey(gridId) || gridVsAuthEnable.get(gridId) == false;
	}

	private static void validateAuthConfigForGrid(String gridId){
		// Records whether the grid's stats report serviceAuthEnable; stats without serviceAuthInfo
		// count as disabled. When the flag changes and authentication is on globally, the grid is
		// authenticated at once. A DFSException from the stats fetch is rethrown unchecked.
		JSONObject nnStat = null;
		try {
			nnStat = getNameNodeStat(gridId);
			JSONObject serviceAuthInfo = (JSONObject)(nnStat.has("serviceAuthInfo") ? nnStat
					.get("serviceAuthInfo") : null);
			if (serviceAuthInfo == null) {
				gridVsAuthEnable.put(gridId, false);
			}else {
				boolean serviceAuthEnable = serviceAuthInfo.has("serviceAuthEnable") && serviceAuthInfo.getBoolean("serviceAuthEnable");
				if(gridVsAuthEnable.getOrDefault(gridId, false) != serviceAuthEnable) {
					gridVsAuthEnable.put(gridId,serviceAuthEnable);
					if(!isServiceAuthenticationDisabled()) {
						authenticateClient(gridId);
					}
				}
			}
		} catch (DFSException e) {
			throw new RuntimeException(e);
		}
	}

	private static void authenticateWithAllGrids()
	{

		// Returns at once when authentication is off or the name or key is missing. Otherwise it
		// polls every 500 ms until populateNameNodeStats sets isNameNodeStatsInit, so each grid's
		// auth flag is known, then tries every grid once. Grids that fail go to failedDFSAuthGrids
		// for the retry daemon. Setting isClientAuthInit at the end switches verifyServiceAuth
		// from authenticating on demand to trusting this pass.
		if(isServiceAuthenticationDisabled() || InputValidationUtil.isNullOrEmpty(serviceName) || InputValidationUtil.isNullOrEmpty(serviceAuthKey)) {
			return;
		}
		long authStart = System.currentTimeMillis();
		while(!isNameNodeStatsInit) {
			LOG.debug("Waiting for populate namenode stats to finish...");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}

     	// On success the token is cached. Unlike authenticateClient, this neither removes the grid
     	// from failedDFSAuthGrids nor handles other response codes.
     	BiConsumer<String,String> authenticateForGrid = (nnId,uri) -> {

				DistributedFileSystem dfsConnection = null;
				try {
					if (isServiceAuthenticationDisabledForGrid(nnId)) {
						return;
					}
					if (gridVsServiceAuthRes.containsKey(nnId) && gridVsServiceAuthRes.get(nnId) != null) {
						LOG.info("looks like already authenticated for nnid:" + nnId);
						return;
					}

					if (InputValidationUtil.isNullOrEmpty(serviceAuthKey) || InputValidationUtil.isNullOrEmpty(serviceName)) {
						LOGGER.info("DFS Service Auth Credential is not configured properly for serviceName:" + serviceName);
						return;
					}
					// The two-argument overload runs verifyServiceAuth first. Since
					// isClientAuthInit is still false here, that check can itself authenticate
					// through authenticateClient before this lambda sends its own request.
					dfsConnection = getDFSConnection(nnId, false);
					String authType = "servicekeydigest";
					AuthResponse authResponse = null;
					ServiceAuthWithDigestRequest authRequest = (ServiceAuthWithDigestRequest) createAuthRequest(
							authType, serviceName, serviceAuthKey);
					if (authRequest == null) {
						LOG.info("Unable to create AuthRequest:" + authType + " serviceName:" + serviceName);
						failedDFSAuthGrids.add(nnId);
						return;
					}
					authResponse = dfsConnection.authenticate(authRequest);
					if (authResponse.getResponseCode() == AuthRequest.SUCCESS) {
						gridVsServiceAuthRes.put(nnId, authResponse.getToken());
						LOG.info("DFS Authentication Successful for Service:" + serviceName + " with DFSGridId:" + nnId);
					}
				}catch (DFSException e) {
						LOG.info("DFSException while authenticating with grid:"+nnId,e);
						failedDFSAuthGrids.add(nnId);
						return;
					} catch (IOException e) {
						LOG.info("IOException while authenticating with grid:"+nnId,e);
						failedDFSAuthGrids.add(nnId);
						return;
					}catch (AuthenticationException e){
						LOG.info("IOException while authenticating with grid:"+nnId,e);
						failedDFSAuthGrids.add(nnId);
						return;
					}

					finally{
						closeDistributedFileSystem(dfsConnection);
					}
		};
			nameNodeDetails.forEach(authenticateForGrid);
		isClientAuthInit = true;
	}

	private static AuthRequest createAuthRequest(String authType,String serviceName,String serviceAuthKey) throws DFSException {
		// For servicekeydigest it concatenates serviceName, 20 random bytes turned into a String
		// with the platform charset, and the current time in milliseconds, then signs them with
		// HMAC-SHA256 under serviceAuthKey as a hex digest. The request carries the name, random
		// string, timestamp and digest, so the server can recompute the signature. Any other type
		// gives null, which callers treat as failure.
		if("servicekeydigest".equals(authType)) {
			try {
				byte[] randBytes = new byte[20];
				secureRandom.nextBytes(randBytes);
				String randByteStr = new String(randBytes);
				long timeStamp = System.currentTimeMillis();
				String data = serviceName + randByteStr + timeStamp;
				String digest = HMACUtil.computeHmacSha256Hex(data, serviceAuthKey);
				return ServiceAuthWithDigestRequest.createServiceAuthWithDigestRequest(serviceName, randByteStr, timeStamp, digest);
			} catch (NoSuchAlgorithmException e) {
				throw new DFSException("Exception while creating auth request:", e);
			} catch (InvalidKeyException e) {
				throw new DFSException("Exception while creating auth request::", e);
			}
		}
		return null;
	}

	private static boolean authenticateClient(String gridId){
		// Connects with checkAuthForConnection false, because the usual check in getDFSConnection
		// would call verifyServiceAuth and from there this method again. SUCCESS caches the token
		// and clears the failure record, and UNAUTHORIZED drops any cached token. Other codes
		// return false and leave the failure set alone. I/O and authentication errors mark the
		// grid failed for the retry daemon, while a DFSException from connecting is only logged.
		DistributedFileSystem dfs = null;
		try{
			if(isServiceAuthenticationDisabledForGrid(gridId)){
				return true;
			}
			if(InputValidationUtil.isNullOrEmpty(serviceAuthKey) || InputValidationUtil.isNullOrEmpty(serviceName)) {
				LOGGER.info("DFS Service Auth Credential is not configured properly for serviceName:"+serviceName);
				return false;
			}
			dfs = getDFSConnection(gridId,false,false);

			String authType = "servicekeydigest";
			AuthResponse authResponse = null;

			ServiceAuthWithDigestRequest authRequest = (ServiceAuthWithDigestRequest) createAuthRequest(authType,serviceName,serviceAuthKey);
			if(authRequest == null ) {
				LOG.info("Unable to create AuthRequest:"+authType+" serviceName:"+serviceName);
				failedDFSAuthGrids.add(gridId);
				return false;
			}
			authResponse = dfs.authenticate(authRequest);
			if(authResponse.getResponseCode() == AuthRequest.SUCCESS) {
				gridVsServiceAuthRes.put(gridId,authResponse.getToken());
				failedDFSAuthGrids.remove(gridId);
				return true;
			}else if(authResponse.getResponseCode() == AuthRequest.UNAUTHORIZED) {
				gridVsServiceAuthRes.remove(gridId);
			}
				return false;
		}catch(IOException | AuthenticationException exception) {
			LOG.info("Exception while authententicating to DFSGrid:"+gridId,exception);
			failedDFSAuthGrids.add(gridId);
			return false;
		}catch(DFSException e) {
			LOG.info("Exception connecting to namenode for authentication, DFSGrid:: "+gridId);
		}finally {
			closeDistributedFileSystem(dfs);
		}
		return false;
	}

	protected static void refreshDFSConfig() throws Exception {
		// Re-reads the settings, then opens pools for newly listed grids. It then clears each
		// DFSGridInfo's cached Configuration so later connections pick up the new values, and
		// finally re-authenticates in the background. Pools already open keep their existing
		// connections.
		readConfigurationProperties();
		updateDFSHash();
		dropExistingNNConf();
		DFSClientExecutorService.getInstance().submit(DFSClientPool::authenticateWithAllGrids);

	}

	private static void dropExistingNNConf(){
		gridIdVsGridInfo.values().forEach(DFSGridInfo::clearConf);
	}

	private static void updateDFSHash()
	{
		// Only grids not yet in their type's table get a pool, and grids dropped from
		// configuration keep theirs. Errors are logged per grid, so one bad id does not stop the
		// rest.
		for(String key: nameNodeDetails.keySet())
		{
			try
			{
				int clientType = getDFSClientType(key);
				Hashtable<String, Vector<DistributedFileSystem>> dfsHash = getDFSHash(clientType);
				if (!dfsHash.containsKey(key))
				{
					dfsHash.put(key, new Vector<DistributedFileSystem>());
					if(initConnectionPool) {
					createDFSConnections(key, clientCount, clientType);
				}
			}
			}
			catch (Exception e)
			{
				LOG.error("Exception while creating DFS Connections for :: "+key,e);
			}

		}
	}

	/**
	 * Does not override a logging config file that is already set.
	 */
	private static void setLoggingConfig()
	{
		String logConfigFile =System.getProperty("java.util.logging.config.file");
		if(logConfigFile == null)
		{
			System.setProperty("java.util.logging.config.file", serverDir+"/conf/logging.properties");
		}
	}
	
	private static void readConfigurationProperties() throws Exception
	{
		populateDFSConfigFromConfiguration();
		LOG.debug(zacdfsProp);

		final java.util.HashMap<String,String> gridVsClusterIp=new java.util.HashMap<String,String>();
		ArrayList<String> dgridids=null;
		ArrayList<String> wgridids=null;
		String allNNIps=zacdfsProp.getProperty("DFS_"+DFSGridConfigKey.ALL_NAMENODEIPS,null);
		String writableGridIds=zacdfsProp.getProperty("DFS_"+DFSGridConfigKey.WRITABLE_GRIDIDS,null);
		String archGridIds=zacdfsProp.getProperty("DFS_"+DFSGridConfigKey.ARCH_GRIDIDS,null);
		String sslGridsIds=zacdfsProp.getProperty("DFS_"+DFSGridConfigKey.SSL_GRIDIDS,null);


		if(allNNIps != null)
			Arrays.stream(allNNIps.split(",")).forEach(grid->{String[] gridInfo =grid.split("="); gridVsClusterIp.put(gridInfo[0],gridInfo[1]);});
		
		if(writableGridIds !=null){
			wgridids=new ArrayList<String>(Arrays.asList(writableGridIds.split(",")));
		}

		if(archGridIds!=null){
			// Lists only add to archGrids and sslGrids, so an id dropped from configuration stays
			// until restart.
			archGrids.addAll(Arrays.stream(archGridIds.split(",")).collect(Collectors.toList()));
		}

		if(wgridids != null && wgridids.size()>0)
		{
			// writeGridOption is never set back to false here, even when a later refresh has no
			// writable list.
			zacdfsProp.put("WRITABLE_GRID",true);
			writeGridOption = true;
		}
		if(sslGridsIds != null && !sslGridsIds.isEmpty())
		{
			sslGrids.addAll(Arrays.stream(sslGridsIds.split(",")).collect(Collectors.toList()));
		}

		for(Map.Entry<String,String> entry: gridVsClusterIp.entrySet()) {
			String nnId = entry.getKey();
			String nnIp = gridVsClusterIp.get(nnId);
			if(nnIp != null) {
				zacdfsProp.put(nnId,nnIp);
				String wrKey = nnId+".WRITABLE";
				String value = "false";
				if (wgridids != null && wgridids.contains(nnId))
				{
					value = (wgridids.contains(nnId))?"true":"false";
				}
				zacdfsProp.put(wrKey, value);
			}else {
				LOG.info("IP not configured for GridId:"+nnId);
			}
		}



				Enumeration<Object> propKeys = zacdfsProp.keys();
				while (propKeys.hasMoreElements())
				{
					String dfsPropKey = ((String) propKeys.nextElement());
					// Only keys starting with NN count. A bare id defines a grid and its URI, and
					// id.name becomes a per-grid property; DFS_ keys and all others are skipped.
					if (dfsPropKey.startsWith("NN") && dfsPropKey.indexOf('.') == -1)
					{
						String uri = "http://" + zacdfsProp.getProperty(dfsPropKey).trim();
						nameNodeDetails.put(dfsPropKey, uri);
						nnIdVsNNIp.put(dfsPropKey, zacdfsProp.getProperty(dfsPropKey).trim());
						if (!gridProp.containsKey(dfsPropKey))
						{
							gridProp.put(dfsPropKey, new Properties());
						}
					}
					else if (dfsPropKey.startsWith("NN") && dfsPropKey.indexOf('.') != -1)
					{
						int index = dfsPropKey.indexOf('.');
						String gridKey = dfsPropKey.substring(0, index);
						String propKey = dfsPropKey.substring(dfsPropKey.indexOf('.') + 1);
						String propVal = zacdfsProp.getProperty(dfsPropKey).trim();
						if (gridProp.containsKey(gridKey))
						{
							Properties prop = gridProp.get(gridKey);
							prop.put(propKey, propVal);
						}
						else
						{
							Properties prop = new Properties();
							prop.put(propKey, propVal);
							gridProp.put(gridKey, prop);
						}
						// An id key containing .WRITABLE with value true adds the grid to
						// writeGrids, and any other value removes it, so the latest read decides.
						if (dfsPropKey.contains(".WRITABLE"))
						{
							if(propVal.equalsIgnoreCase("TRUE"))
							{
								if(!writeGrids.contains(gridKey))
								{
									writeGrids.add(gridKey);
								}
							}
							else
							{
								writeGrids.remove(gridKey);
							}
						}
					}
				}
				// Four properties go to their own setters. Every other DFS_ property that is
				// present is written into the static field its key names. A parse error or missing
				// field there propagates and skips the remaining properties.
				for (DFSConfigProperty dfsConfigProperty : DFSConfigProperty.values()) {
					String value = zacdfsProp.getProperty("DFS_" + dfsConfigProperty.name(), null);
					if (value != null) {
						if(dfsConfigProperty == DFSConfigProperty.ERRORMETRICS_PUSH){
							DFSClientErrorMetrics.setErrorMetricsCollection(Boolean.parseBoolean(value));
						}else if(dfsConfigProperty == DFSConfigProperty.AUTOBLOCKPOOLING_WRITERATE_PERCENTAGE){
							RateLimiterUtil.setWriteRateThresholdPerCent(Double.parseDouble(value)/100);
						}else if(dfsConfigProperty == DFSConfigProperty.APPNAME) {
							setServiceName(value);
						}else if(dfsConfigProperty == DFSConfigProperty.AUTHENTICATION_KEY) {
							serviceAuthKey = value;
						}
						else{
							setDFSClientPoolFields(dfsConfigProperty,value);
						}
					}
				}
	}
	
	private static void populateDFSConfigFromConfiguration() throws Exception
	{
		// Copies settings from the application configuration into zacdfsProp under their DFS_
		// names. Grid lists are read only when the S3 client is off, and every DFSConfigProperty
		// value present is copied either way. Optional lists that are missing are not put, since
		// Properties rejects null values.
		try
		{
			if(!com.zoho.conf.Configuration.getBoolean("DFS_"+DFSConfigProperty.S3_CLIENT,"false"))
			{
				try
				{
					String gridIdsStr = com.zoho.conf.Configuration.getString("DFS_" + DFSGridConfigKey.ALL_GRIDIDS, null);
					if (gridIdsStr == null)
					{
						LOG.warn("DFSGrid Details are not configured in configuration.properties... kindly check with dfs team");
					}
				}
				catch (Exception e)
				{
					LOG.info("Exception in getting DFS_ALL_GRIDIDS from configuration.properties file:" + StringUtils.stringifyException(e));
				}
				
					// Properties rejects null values, so a missing ALL_NAMENODEIPS
					// throws here. The whole read then fails with a DFSException.
					zacdfsProp.put("DFS_"+DFSGridConfigKey.ALL_NAMENODEIPS, com.zoho.conf.Configuration.getString("DFS_"+DFSGridConfigKey.ALL_NAMENODEIPS,null));
					String writableGrids = com.zoho.conf.Configuration.getString("DFS_"+DFSGridConfigKey.WRITABLE_GRIDIDS,null);
					if(writableGrids != null){
						zacdfsProp.put("DFS_"+DFSGridConfigKey.WRITABLE_GRIDIDS, writableGrids);
					}

					String archGrid = com.zoho.conf.Configuration.getString("DFS_"+DFSGridConfigKey.ARCH_GRIDIDS,null);
					if(archGrid != null){
						zacdfsProp.put("DFS_"+DFSGridConfigKey.ARCH_GRIDIDS, archGrid);
					}
					String sslGrids = com.zoho.conf.Configuration.getString("DFS_"+DFSGridConfigKey.SSL_GRIDIDS,null);
					if(sslGrids != null){
						zacdfsProp.put("DFS_"+DFSGridConfigKey.SSL_GRIDIDS, sslGrids);
					}



			}
			for (DFSConfigProperty dfsConfigProperty : DFSConfigProperty.values()) {
					String value = com.zoho.conf.Configuration.getString("DFS_"+dfsConfigProperty.name(),null);
					if(value != null) {
						zacdfsProp.put("DFS_" + dfsConfigProperty.name(), value);
					}
			}
			}
		catch( Exception e)
		{
			throw new DFSException("Exception while loading DFS Related properties from configuration.properties, please check",e);
		}

	}

	
	
	
	private static void populateDFSConfigForNonSas(String compFile) throws DFSException
	{
		// Loads grid settings from a properties file, although the archival list still comes from
		// the application configuration. Any failure, including a null namenode or writable list
		// that Properties refuses, is logged and rethrown as a DFSException without the cause.
		Properties compProps = null;
		try
		{
			compProps = new Properties();
			compProps.load(new FileInputStream(compFile));
			if (!compProps.containsKey("DFS_" + DFSGridConfigKey.ALL_GRIDIDS))
			{
				throw new DFSException("DFS Config not present in component.properties, kindly check");
			}

			zacdfsProp.put("DFS_"+DFSGridConfigKey.ALL_NAMENODEIPS,compProps.getProperty("DFS_"+DFSGridConfigKey.ALL_NAMENODEIPS,null));
			zacdfsProp.put("DFS_"+DFSGridConfigKey.WRITABLE_GRIDIDS,compProps.getProperty("DFS_"+DFSGridConfigKey.WRITABLE_GRIDIDS,null));
			String archGrid = com.zoho.conf.Configuration.getString("DFS_"+DFSGridConfigKey.ARCH_GRIDIDS,null);
			if(archGrid != null){
				zacdfsProp.put("DFS_"+DFSGridConfigKey.ARCH_GRIDIDS, archGrid);
			}
			for (DFSConfigProperty dfsConfigProperty : DFSConfigProperty.values()) {
				String value = compProps.getProperty("DFS_"+dfsConfigProperty.name(),null);
				if(value != null) {
					zacdfsProp.put("DFS_" + dfsConfigProperty.name(), value);
				}
			}

		}
		catch (Exception e)
		{
			LOG.info("Exception while loading DFS Related properties from component.properties, please check",e);
			throw new DFSException("Exception while loading DFS Related properties from component.properties, please check");
		}
	}

	private static void setDFSClientPoolFields(DFSConfigProperty dfsConfigProperty, String value) throws Exception {
		// Sets the static field named by the property's key, boxing the parsed value as the
		// declared type. Field.set unboxes it for a primitive field and ignores the object
		// argument for a static field. A type string not listed here sets nothing. A bad number
		// throws NumberFormatException, and an unknown field name throws NoSuchFieldException.
		switch (dfsConfigProperty.getType()){
			case "int":
			{
				DFSClientPool.class.getDeclaredField(dfsConfigProperty.getKey()).set(DFSClientPool.class,Integer.valueOf(value));
				break;
			}
			case "long":
			{
				DFSClientPool.class.getDeclaredField(dfsConfigProperty.getKey()).set(DFSClientPool.class,Long.valueOf(value));
				break;
			}
			case "boolean":
			{
				DFSClientPool.class.getDeclaredField(dfsConfigProperty.getKey()).set(DFSClientPool.class,Boolean.valueOf(value));
				break;
			}
			case "short":
			{
				DFSClientPool.class.getDeclaredField(dfsConfigProperty.getKey()).set(DFSClientPool.class,Short.valueOf(value));
				break;
			}
			case "double":
			{
				DFSClientPool.class.getDeclaredField(dfsConfigProperty.getKey()).set(DFSClientPool.class,Double.valueOf(value));
				break;
			}
			case "string":
			{
				DFSClientPool.class.getDeclaredField(dfsConfigProperty.getKey()).set(DFSClientPool.class,value);
				break;
			}

		}
	}

	static boolean isRemoteReadEnabled()
	{
		return remoteGridReadEnable;
	}

	public static Configuration getConfForRemote()
	{
		return remoteConf;
	}

	public static void putConfForRemote(Configuration conf)
	{
		remoteConf = conf;
	}
	
	public static int getDFSCacheSize()
	{
		return dfsCacheSize;
	}

	public static long getDFSCacheExpiryInterval()
	{
		return dfsCacheExpiryInterval;
	}
	
	public static void populateNameNodeDetails(HashMap<String,String> nameNodeMap) throws DFSException
	{
		// Replaces the configured grids with the given map and sets clientCount and dfsCacheSize
		// to 0. With clientCount 0, initializeConnectionPool opens no connections and
		// returnDFSClient closes every returned client. Configurations built afterwards get a zero
		// cache size. A null map changes nothing, and old pool tables and grid infos are not
		// cleared.
		if(nameNodeMap != null)
		{
			nameNodeDetails.clear();
			clientCount = 0;
			dfsCacheSize = 0;
			Iterator<String> it = nameNodeMap.keySet().iterator();
			while(it.hasNext())
			{
				String nameNodeString = it.next();
				nameNodeDetails.put(nameNodeString, nameNodeMap.get(nameNodeString));
			}
			initializeConnectionPool();
		}
		LOG.debug("nameNodeDetails :: "+ nameNodeDetails);
	}
	public static String getNameNodeForID(String namenodeStr) {
		return nameNodeDetails.get(namenodeStr);
	}

	public static ConcurrentHashMap<String,String> getNamenodeVsURI()
	{
		return nameNodeDetails;
	}
	
	public static String getNNIp(String nnId){
		return nameNodeDetails.get(nnId);
	}

	public static boolean getIsClientRLEnabled() {
		return isRLEnabled;
	}

	public static void populateNNDetails(String gridId, String nameNodeIp)  throws DFSException
	{
		populateNNDetails(gridId,nameNodeIp,false);
	}
	
	public static void populateNNDetails(String gridId, String nameNodeIp, boolean writable)  throws DFSException
	{
		if (gridId != null && !gridId.equals("") && gridId.startsWith("NN"))
		{
			if (nameNodeIp != null && !nameNodeIp.equals(""))
			{
				String uri = "http://" + nameNodeIp.trim();
				if(nameNodeDetails.containsKey(gridId))
				{
					throw new DFSException(nameNodeIp+ " or " +gridId+ " is already configured in configuration.properties, please use unique gridid/nameNodeIp");
				}
				nameNodeDetails.put(gridId,uri);
				writeGridOption = true;
				if (writable && !writeGrids.contains(gridId))
				{
					writeGrids.add(gridId);
				}

				DFSGridInfo dfsGridInfo = gridIdVsGridInfo.get(gridId);
				if (dfsGridInfo == null)
				{
					DFSGridInfo gridInfo = new DFSGridInfo(gridId, uri);
					gridIdVsGridInfo.put(gridId, gridInfo);
				}

				try
				{
					int clientType = getDFSClientType(gridId);
					getDFSHash(clientType).put(gridId, new Vector<DistributedFileSystem>());
					createDFSConnections(gridId, clientCount,clientType);
				}
				catch (Exception e)
				{
					LOG.error("Exception while creating DFS Connections for :: "+gridId,e);
					throw new DFSException(e.getMessage(),e);
				}
			}
			else {
				throw new DFSException("Invalid nameNodeIp, please provide a proper nameNodeIp:" + nameNodeIp);
			}
		}
		else {
			throw new DFSException("Invalid gridId, please provide a proper gridId:" + gridId);
		}
	}

	public static void addNNRSB(String gridId, String nnrsb,boolean writable)  throws DFSException
	{
		// Asks the given grid for its remote namenode and registers that host as a new grid under
		// the id nnrsb.
		DistributedFileSystem dfscon= getDFSConnection(gridId,false);
		try
		{
			JSONObject remoteNN = dfscon.getRemoteNN();
			if (remoteNN.has("remoteNNIP"))
			{
				populateNNDetails(nnrsb, remoteNN.getString("remoteNNIP"), writable);
			}
			else
			{
				throw new DFSException("Remote Namenode is not configured for gridid:"+gridId);
			}
		}
		catch (IOException ioException)
		{
			String errMsg = "Exception while getting remoteNN for:"+gridId;
			throw new DFSException(errMsg,ioException);
		}
	}

	private static void initializeConnectionPool()
	{
		// Creates an empty pool for each configured grid, replacing any existing one. It fills the
		// pool only when initConnectionPool is set; otherwise pools start empty and fill as
		// clients are returned. An invalid grid id is logged and skipped.
		Iterator<String> itr = nameNodeDetails.keySet().iterator();
		while (itr.hasNext())
		{
			String key = itr.next();
			try
			{
				int clientType = getDFSClientType(key);
				getDFSHash(clientType).put(key, new Vector<DistributedFileSystem>());

				if(initConnectionPool) {
					createDFSConnections(key, clientCount,clientType);
				}
			}
			catch (Exception e)
			{
				LOG.error("Exception while creating DFS Connections for :: "+key,e);
			}
		}
	}

	private static void createDFSConnections(String key, int clientCount, int clientType) throws DFSException
	{
		// Opens up to clientCount lease-check connections, each after verifyServiceAuth. The first
		// failure stops the loop, so a pool can end up smaller: with clientCount 5 and the third
		// connect throwing, it holds 2. The caller must already have put a vector for the key into
		// the type's table.
		Vector<DistributedFileSystem> dfsConnections = getDFSHash(clientType).get(key);
		for (int i = 0; i < clientCount; i++)
		{
			DistributedFileSystem dfs = null;
			try
			{
				dfs = getDFSConnection(key,true);
			}
			catch (Exception e)
			{
				LOG.error("Error while getting DFS Connection :: " + e);
				break;
			}
			if(dfs != null)
			{
				dfsConnections.addElement(dfs);
			}
		}
		LOG.info("No of DFS Client connections created "+ dfsConnections.size()+ "  with " +getDFSHash(clientType).get(key) +" for " +key);

	}

	private static void setRemoteDetails(String gridId)
	{
		DistributedFileSystem remoteDfs = null;
		try
		{
			String  remoteIp = null;
			String mainIp = nameNodeDetails.get(gridId).split("http://")[1];
			if(mainIp != null && RemoteSyncMonitor.isRemoteAvailable(mainIp))
			{
				JSONObject jsonObject =  RemoteSyncMonitor.getRemoteDRDetails(mainIp);
				remoteIp=jsonObject.getString("remoteNNIP");
			}
			if (remoteIp != null && !remoteIp.contains("localhost") && !remoteIp.contains(FSConstants.LOCAL_HOST_IP) && !remoteIp.contains("remotehost"))
			{
				String remoteUri = "http://" + remoteIp;
				remoteNameNodeDetails.put(gridId,remoteUri);
				remoteDfs = new DistributedFileSystem();
				Configuration conf= null;
				conf = remoteNnStandbyVsConf.get(gridId);
				if(conf == null){
					conf = RemoteSyncMonitor.getRemoteNNConf(gridId);
					remoteNnStandbyVsConf.put(gridId,conf);
				}
				remoteDfs.initialize(new URI(remoteUri),conf);
				JSONObject nnStat = remoteDfs.getNameNodeStatForService(getServiceName());
				JSONObject standbyNNInfo = (JSONObject)(nnStat.has("standbyNNInfo") ? nnStat.get("standbyNNInfo") : null);
				if(standbyNNInfo!=null)
				{
					String standbyNNIp= standbyNNInfo.has("standByNameNodeIp") ? standbyNNInfo.getString("standByNameNodeIp") : null;
					boolean isStandByUsable= standbyNNInfo.has("isStandByNamenodeReady") && standbyNNInfo.getBoolean("isStandByNamenodeReady");
					String activeNNIp = standbyNNInfo.has("activeNameNodeIp") ? standbyNNInfo.getString("activeNameNodeIp") : null;
					DFSGridInfo info = remoteGridIdVsGridInfo.get(gridId);
					if(info == null)
					{
						info= new DFSGridInfo(gridId,remoteIp);
					}
					info.setStandByIp(standbyNNIp);
					if(allowStandbyNonWriteOps)
					{
						info.setStandByUsable(isStandByUsable);
					}
					else 
					{
						info.setStandByUsable(false);
					}
					info.setActiveIp(activeNNIp);
					remoteGridIdVsGridInfo.put(gridId,info);
				}
			}
		}
		catch (Exception e)
		{
			LOG.info("Error while getting getRemoteDetails: " + StringUtils.stringifyException(e));
		}

		finally
		{
			// The temporary connection is closed on every path, including after an error.
			if(remoteDfs != null)
			{
				try
				{
					remoteDfs.close();
				}
				catch (IOException e)
				{
					LOG.info("Error closing dfs while getting getRemoteDetails: ",e);
				}
			}
		}
	}

	protected static Hashtable<String, Vector<DistributedFileSystem>> getDFSHash(int clientType)
	{
		// An unknown type gets a new empty table that is not stored in clientTypeVsHash.
		ClientType cType = ClientType.getClientType(clientType);
		return clientTypeVsHash.getOrDefault(cType, new Hashtable<>());
	}

	public static DFSClient getDFSClient(String userId,String service) throws DFSException
	{
		// Returns a client with its base path and type set but no connection; the write variants
		// and setDFSConnection attach one. Each call also raises this thread's reference count for
		// the base path, and closeDFS lowers it again. Any replication stored for the service by
		// an earlier call is applied.
		if(InputValidationUtil.isNullOrEmpty(userId) || InputValidationUtil.isNullOrEmpty(service)) {
			throw new DFSException("userId , service cannot be null or empty, kindly check");
		}
		if(s3Client){
			return getS3DFSClient(userId,service);
		}else if(localClient){
			return getLocalDFSClient(userId,service);
		}else{
			DFSClient dfsClient = new DFSClient();
			checkIfAuthCredentialsAreAvailable();
			dfsClient.setBasePath(userId, service);
			dfsClient.setClientType(ClientType.MAIN.getValue());
			dfsClient.setDebug(debug);
			populateThreadLocal(dfsClient.getBasePath());
			if(serviceVsReplication.containsKey(service))
			{
				dfsClient.setReplication(Short.parseShort(serviceVsReplication.get(service)));
			}
			return dfsClient;
		}
	}

	private static DFSClient getS3DFSClient(String userId, String service) throws DFSException
	{
		// Builds the JSON form from the configured S3 fields and delegates to the public overload.
		// Both keys must be set.
		if(s3AccessKey != null && s3SecretAccessKey != null ) {
			JSONObject json = new JSONObject().put("accesskey", s3AccessKey).put("secretkey", s3SecretAccessKey).put("region", s3Region);
			if (s3ProxyEnabled) {
				json.put("proxyEnabled", true).put("proxyUri", s3ProxyUri).put("proxyUser", s3ProxyUser).put("proxyPassword", s3ProxyPassword);
			}
			json.put("user", userId).put("service", service);
			return getS3DFSClient(json);
		}else {
			throw new DFSException("S3 Credentials are not configured properly, kindly check- S3_ACCESS_KEY, S3_SECRET_ACCESS_KEY, S3_REGION");
		}
	}

	public static DFSClient getDFSClient(String userId, String service,ClientType type) throws DFSException
	{
		DFSClient dfsClient = getDFSClient(userId,service);
		// DEFAULT is mapped to MAIN; any other type is used as given.
		if(type.getValue() == ClientType.DEFAULT.getValue())
		{
			dfsClient.setClientType(ClientType.MAIN.getValue());
		}
		else
		{
			dfsClient.setClientType(type.getValue());
		}
		return dfsClient;
	}
	
	public static DFSClient getDFSClient(String userId, String service,int replication) throws DFSException
	{
		// Records the replication for the service before building the client, so it applies to
		// this client and to later clients of the same service.
		String repStr = "" + replication;
		serviceVsReplication.put(service, repStr);
		return getDFSClient(userId, service);
	}
	public static DFSClient getDFSClient(String userId, String service,int replication,int minReplication) throws DFSException
	{
		DFSClient dfsClient = getDFSClient(userId,service,replication);
		dfsClient.setMinReplication(minReplication);
		return dfsClient;
	}
	
	public static DFSClient getSearchDFSClient(String userId, String service) throws DFSException
	{
		DFSClient dfsClient = getDFSClient(userId, service);
		dfsClient.setClientType(ClientType.SEARCH.getValue());
		return dfsClient;
	}
	public static DFSClient getCrmImapDFSClient(String userId, String service) throws DFSException
	{
		DFSClient dfsClient = getDFSClient(userId, service);
		dfsClient.setClientType(ClientType.CRM_IMAP.getValue());
		return dfsClient;
	}

	public static DFSClient getIamDFSClient(String userId, String service) throws DFSException
	{
		DFSClient dfsClient = getDFSClient(userId, service);
		dfsClient.setClientType(ClientType.IAM.getValue());
		return dfsClient;
	}
	public static DFSClient getAMWDFSClient(String userId, String service) throws DFSException
	{
		DFSClient dfsClient = getDFSClient(userId, service);
		dfsClient.setClientType(ClientType.AMW.getValue());
		return dfsClient;
	}
	public static DFSClient getTempImapDFSClient(String userId, String service) throws DFSException
	{
		DFSClient dfsClient = getDFSClient(userId, service);
		dfsClient.setClientType(ClientType.TEMP_STORAGE.getValue());
		return dfsClient;
	}
	public static DFSClient getColdStorageDFSClient(String userId, String service) throws DFSException
	{
		DFSClient dfsClient = getDFSClient(userId, service);
		dfsClient.setClientType(ClientType.COLD_STORAGE.getValue());
		return dfsClient;
	}
	public static DFSClient getStratusDFSClient(String userId, String service) throws DFSException
	{
		DFSClient dfsClient = getDFSClient(userId, service);
		dfsClient.setClientType(ClientType.STRATUS.getValue());
		return dfsClient;
	}

	public static DFSClient getRemoteDFSClient(String userId,String service) throws DFSException {
		DFSClient dfsClient = getDFSClient(userId,service);
		dfsClient.setClientType(ClientType.REMOTE.getValue());
		dfsClient.setRemoteWrite(true);
		return dfsClient;
	}
	public static DFSClient getS3DFSClient(JSONObject s3Details) throws DFSException{
		String userId = s3Details.has("user") ? s3Details.getString("user") : null;
		String service = s3Details.has("service") ? s3Details.getString("service") : null;
		String s3AccessKey = s3Details.has("accesskey") ? s3Details.getString("accesskey") : null;
		String s3SecretAccessKey = s3Details.has("secretkey") ? s3Details.getString("secretkey") : null;
		String region = s3Details.has("region") ? s3Details.getString("region") : null;
		boolean proxyEnabled = s3Details.has("proxyEnabled") ? s3Details.getBoolean("proxyEnabled"):false;
		// Missing essential keys are only logged, and the client is still built with null values.
		// Proxy settings are applied only when proxyEnabled is true and all three proxy fields are
		// present.
		if(Stream.of(new String[]{userId,service,s3AccessKey,s3SecretAccessKey}).anyMatch(InputValidationUtil::isNullOrEmpty)) {
			LOG.info("One or more essential keys are null ,kindly check. EssentialKeys:{user,service,accesskey,secretkey}");
		}
		S3DFSClient s3DFSClient = new S3DFSClient();
		s3DFSClient.setS3AccessKey(s3AccessKey);
		s3DFSClient.setS3SecretAccessKey(s3SecretAccessKey);
		s3DFSClient.setRegionStr(region);
		if(proxyEnabled) {
			String proxyUri = s3Details.has("proxyUri") ? s3Details.getString("proxyUri"):null;
			String proxyUser = s3Details.has("proxyUser") ? s3Details.getString("proxyUser"):null;
			String proxyPassword = s3Details.has("proxyPassword") ? s3Details.getString("proxyPassword"):null;
			if((proxyUri != null && proxyUser != null && proxyPassword != null)) {
				JSONObject proxyDetails = new JSONObject().put("proxyUri",proxyUri).put("proxyUser",proxyUser).put("proxyPassword",proxyPassword);
				s3DFSClient.setProxyDetails(s3Details);
			}
		}
		DFSClient dfsClient = (DFSClient)s3DFSClient;
		dfsClient.setBasePath(userId, service);
		dfsClient.setClientType(ClientType.S3.getValue());
		dfsClient.setDebug(debug);
		return dfsClient;
	}

	public static DFSClient getLocalDFSClient(String userId,String service) throws DFSException {
		if(InputValidationUtil.isNullOrEmpty(userId) || InputValidationUtil.isNullOrEmpty(service)) {
			throw new DFSException("userId , service cannot be null or empty, kindly check");
		}
		DFSClient dfsClient = new LocalDFSClient(localFS);
		dfsClient.setBasePath(userId,service);
		dfsClient.setClientType(ClientType.LOCAL.getValue());
		dfsClient.setDebug(debug);
		return dfsClient;
	}
	
	
	public static DFSClient getDFSClient(String userId, String service,String gridId) throws DFSException
	{
		DFSClient dfsClient = getDFSClient(userId,service);
		// The type comes from the grid id's prefix, and REMOTE-type grids also mark the client for
		// remote writes.
		int clientType = getDFSClientType(gridId);
		dfsClient.setClientType(clientType);
		if(clientType == ClientType.REMOTE.getValue()) {
			dfsClient.setRemoteWrite(true);
		}
		return dfsClient;
	}

	public static int getDFSClientType(String gridId) throws DFSException {
		// Each ClientType prefix is used as a regular expression that must match the whole id,
		// tried in enum order. The first match is cached in gridIdVsClientType, and no match
		// throws.
		if(gridIdVsClientType.containsKey(gridId)){
			return gridIdVsClientType.get(gridId).getValue();
		}else {
			Optional<ClientType> clientTypeOptional = Arrays.stream(ClientType.values()).filter(cType->gridId.matches(cType.getPrefix())).findFirst();
			if (clientTypeOptional.isPresent()) {
				ClientType cType =  clientTypeOptional.get();
				gridIdVsClientType.put(gridId,cType);
				return cType.getValue();
			}
		}
		throw new DFSException("Invalid gridId "+gridId);
	}

	public static DFSClient getWriteDFSClientForGrid(String userId,String service,String gridId) throws DFSException
	{
		// The given grid is used only while its usage is below nnCapacityThreshold; otherwise this
		// throws. If writable grids are configured and this grid is not one of them, the
		// lowest-usage writable grid is picked instead. The given grid is kept when no such grid
		// qualifies.
		if(s3Client){
			return getS3DFSClient(userId, service);
		}else if(localClient) {
			return getLocalDFSClient(userId, service);
		}

		checkIfAuthCredentialsAreAvailable();


		if(gridId != null && !gridId.equals(""))
		{
			if(isNameNodeCapacityReached(gridId))
			{
				DFSClient dfsClient = getDFSClient(userId, service);
				dfsClient.setClientType(ClientType.MAIN.getValue());
				if(writeGridOption && !writeGrids.contains(gridId))
				{
					try
					{
						gridId = getAvailableNameNodeStringFromPool(dfsClient.getClientType());
					} catch(Exception e)
					{	
						LOG.warn("Going to write in given "+ gridId+ " DFS Grid, as thre is no other writeable grid available for write");
					}
				}
				setDFSConnection(dfsClient,gridId,true);				
				return dfsClient;
			}
			throw new DFSException("NameNode Capacity "+ nameNodeUsage.get(gridId) +" reached the Threshold 90%  for this grid " +gridId+ " , try another grid ");
		}
		else
		{
			throw new DFSException("Invalid gridId, please provide a proper gridId");
		}	
	}


	private static void checkIfAuthCredentialsAreAvailable() throws DFSException {
		// Name and key must both be set only when authentication is on globally; otherwise nothing
		// is checked.
		if(isServiceAuthenticationDisabled()) {
			return;
		}else if(InputValidationUtil.isNullOrEmpty(serviceName) || InputValidationUtil.isNullOrEmpty(serviceAuthKey)){
			throw new DFSException("Servicekey / Servicename is not configured properly, kindly check configuration.properties", DFSConstants.SERVICE_KEY_NOT_CONFIGURED);
		}
	}

	public static DFSClient getDFSClientForWrite(String userId,String service,String latestBlockId) throws DFSException
	{
		if(localClient) {
			return getLocalDFSClient(userId, service);
		}
		int clientType = ClientType.MAIN.getValue();
		// A valid block id picks the client type from the grid part of the id; otherwise MAIN is
		// used.
		if(InputValidationUtil.isValidBlockId(latestBlockId)) {
			clientType = getDFSClientType(getGridId(latestBlockId)) ;
	    }
		return getDFSClientForWrite(userId,service,latestBlockId,clientType);
	}

	private static String getGridId(String latestBlockId) {
		// For NN1:abc this returns NN1. An id that does not start with NN or has no ':' is
		// returned unchanged.
		if(latestBlockId != null && latestBlockId.startsWith("NN") && latestBlockId.contains(":")){
			return latestBlockId.substring(0,latestBlockId.indexOf(":"));
		}
		return latestBlockId;
	}

	public static DFSClient getDFSClientForWrite(String userId, String service, String latestBlockId, int clientType) throws DFSException {
		return getDFSClientForWrite(userId,service,latestBlockId,clientType,minReplication);
	}

		public static DFSClient getDFSClientForWrite(String userId,String service,String latestBlockId,int clientType,int minReplication) throws DFSException
	{
		// Registers defaultReplication (3) for the service through getDFSClient. With an existing
		// block id (not empty and not CREATENEW), the write goes to that block's grid and the
		// client is marked writable. If that grid is not writable, a random writable grid under
		// the threshold is used instead, and the original grid is kept when none is found. Without
		// such an id, the lowest-usage grid under the threshold is chosen.
		if(s3Client){
			return getS3DFSClient(userId, service);
		}else if(localClient){
			return getLocalDFSClient(userId, service);
		}

		checkIfAuthCredentialsAreAvailable();
		DFSClient dfsClient = getDFSClient(userId,service, DFSClientPool.defaultReplication,minReplication);
		dfsClient.setClientType(clientType);
		String nameNodeString = null;
		if(latestBlockId != null && !latestBlockId.equals("") && !latestBlockId.equals("CREATENEW"))
		{
			nameNodeString = dfsClient.getNameNodeString(latestBlockId);
			if(writeGridOption && !writeGrids.contains(nameNodeString))
			{
				try
				{
					nameNodeString = getAvailableNameNodeStringFromPoolForWrite(dfsClient.getClientType());
				} catch(Exception e)
				{	
					LOG.warn("Going to write in given "+ nameNodeString+ " DFS Grid, as thre is no other writable grid available for write");
				}
			}
			dfsClient.setForWritable(true);
			setDFSConnection(dfsClient,nameNodeString,true);
		}
		else
		{
			nameNodeString = getAvailableNameNodeStringFromPool(dfsClient.getClientType());
			setDFSConnection(dfsClient,nameNodeString,true);
		}

		return dfsClient;
	}


	private static String getAvailableNameNodeStringFromPool(int clientType) throws DFSException
	{
		// Considers only writable grids when writeGridOption is set, sorts them by ascending usage
		// and returns the first strictly below nnCapacityThreshold. An unreachable grid counts as
		// a connection failure, and other DFSException codes are skipped without counting. The
		// thrown message compares the counts with the size of the whole type table. For example, 3
		// grids that are all full give the capacity message, while 2 full writable grids out of 3
		// give the generic one.
		Set<String> keySet = getDFSKeySet(clientType);
		String key = null;
		int spaceFailure = 0;
		int conFailure = 0;
		int count = -1;
		if(keySet != null && !keySet.isEmpty())
		{
			Set<String> writableGrids = new HashSet<>();
			for(String key1: keySet) {
				if (writeGridOption && !writeGrids.contains(key1)) {
					key = null;
				} else {
					writableGrids.add(key1);
				}
			}

			String[] keys = sortKeys(writableGrids);
			count=keySet.size();
			for(int i=0; i < keys.length; i++)
			{
				boolean flag = false;
				key = keys[i];
				LOG.debug("key :: "+key);
				try
				{
					flag= isNameNodeCapacityReached(key);
				} catch(DFSException de){
					LOG.debug("error :: "+de);
					switch(de.getErrorCode()){

						case DFSConstants.NAMENODE_NOT_AVAILABLE:
						{
							conFailure++;
							break;
						}
					}
					continue;
				}
				if(flag)
				{
					return key;
				}
				else
				{
					LOG.warn("NameNode capacity reached threshold for :: "+ key);
					spaceFailure++;
				}
			}
			LOG.debug("confailure :: "+conFailure + "sp failure "+ spaceFailure);
			if(conFailure == count)
			{
				throw new DFSException("Not able to connect to any configured NameNode,  check whether the NameNode is UP");
			}
			else if(spaceFailure == count)
			{
				throw new DFSException("No NameNode available in DFS Grid to serve the write request, NameNode capacity would have been reached to threshold ");
			}
			else
			{
				throw new DFSException("Not able to get DFSConnection for write from any Grids configured in configuration.properties, check configuration.properties file");
			}
		}
		else
		{
			// No grid is configured for this type at all; the error is pushed to the log service
			// and thrown.
			String errorMsg = "No NameNode configured for this client type :: "+ clientType +", in DFS Grid, check Configuration.properties file for configuration";
			pushLog("ANY",errorMsg,DFSConstants.NAMENODE_NOT_AVAILABLE,String.valueOf(clientType),errorMsg, "NAMENODE_NOT_AVAILABLE");
			throw new DFSException(errorMsg);
		}

	}

	protected static String getAvailableNameNodeForArchWrite(int clientType) throws  DFSException
	{
		// Walks the archival grids in ascending usage order. It returns the first one that is in
		// this type's table, has archival space and is below the threshold. Grids that throw are
		// skipped, and the result is null when none qualifies.
		String [] archIds = sortKeys(archGrids);
		boolean canBeUsed =false;
		int count = archIds.length;
		int spaceFailure = 0;
		int conFailure = 0;
		for(String gId:archIds){
			if(getDFSHash(clientType).keySet().contains(gId)) {
				try {
					canBeUsed = isArchWriteAllowed(gId) && isNameNodeCapacityReached(gId);
				} catch (DFSException de) {
					LOG.debug("error :: " + de);
					switch (de.getErrorCode()) {

						case DFSConstants.NAMENODE_NOT_AVAILABLE: {
							conFailure++;
							break;
						}
					}
					continue;
				}
				if (canBeUsed) {
					return gId;
				} else {
					spaceFailure++;
				}
			}
		}
		return null;
	}


	private static String getAvailableNameNodeStringFromPoolForWrite(int clientType) throws DFSException
	{
		// Draws grids in random order without repeats using secureRandom, skipping non-writable
		// ones while writeGridOption is set. It returns the first grid below the threshold, which
		// spreads writes instead of always favouring the least-used grid. Failure messages follow
		// the same counting rules as getAvailableNameNodeStringFromPool.
		Set<String> keySet = getDFSKeySet(clientType);
		String key = null;
		int spaceFailure = 0;
		int conFailure = 0;
		int count = -1;
		if(keySet != null && !keySet.isEmpty())
		{
			count=keySet.size();
			ArrayList<String> keylist= new ArrayList<String>(keySet);
			 while(keylist.size() > 0)
			 {
				 key = keylist.remove(secureRandom.nextInt(keylist.size()));
				 LOG.debug("key :: "+key);
				 if(writeGridOption && !writeGrids.contains(key)){
					 continue;
				 }
				 boolean flag = false;
				 try
				 {
					 flag= isNameNodeCapacityReached(key);
				 } catch(DFSException de){
				 	LOG.debug("error :: "+de);
				 	switch(de.getErrorCode()){

						case DFSConstants.NAMENODE_NOT_AVAILABLE:
						{
							conFailure++;
							break;
						}
					}
				 	continue;
				 }
				 if(flag)
				 {
					 return key;
				 }
				 else
				 {
					 LOG.warn("NameNode capacity reached threshold for :: "+ key);
					 spaceFailure++;
				 }
			 }
			LOG.debug("confailure :: "+conFailure + "sp failure "+ spaceFailure);
			if(conFailure == count) {
				throw new DFSException("Not able to connect to any configured NameNode,  check whether the NameNode is UP");
			}
			else if(spaceFailure == count)
			{
				throw new DFSException("No NameNode available in DFS Grid to serve the write request, NameNode capacity would have been reached to threshold ");
			}
			else
			{
				throw new DFSException("Not able to get DFSConnection for write from any Grids configured in configuration.properties, check configuration.properties file");
			}
		}
		else
		{
			String errorMsg = "No NameNode configured for this client type :: "+ clientType +", in DFS Grid, check configuration.properties file for configuration";
			pushLog("ANY",errorMsg,DFSConstants.NAMENODE_NOT_AVAILABLE,String.valueOf(clientType),errorMsg, "NAMENODE_NOT_AVAILABLE");
			throw new DFSException(errorMsg);
		}
	}
	/**
	 * sort the keys based on NameNode Capacity
	 * @param keySet NameNode Keys
	 * @return return sorted key
	 */
	private static String[] sortKeys(Set<String> keySet)
	{
		// The comparator uses cached usage, and for an uncached grid it fetches capacity live on
		// every comparison without caching it. A failed fetch leaves that value, and any not yet
		// read, at -1, so such grids sort first. An exception from the sort itself is only logged,
		// and the array is returned in whatever order it had reached.
		String[] keys = new String[keySet.size()];
		keySet.toArray(keys);
		try{
			Arrays.sort(keys , new Comparator<String>()
			{
				@Override
				public int compare(String key1,String key2)
				{
					int cap1=-1;
					int cap2=-1;
					try
					{   
						if (nameNodeUsage.containsKey(key1))                               
							cap1 = Integer.parseInt(nameNodeUsage.get(key1));
						else
							cap1 = getNameNodeCapacity(key1);                         
						if (nameNodeUsage.containsKey(key2))                               
							cap2 = Integer.parseInt(nameNodeUsage.get(key2));
						else
							cap2 = getNameNodeCapacity(key2);      
					LOG.debug(key1 + " capacity is " + cap1);
					LOG.debug(key2 + " capacity is " + cap2);
					}
					catch(Exception e)
					{
						LOG.debug("Error While getting NNCapacity, May be one of the NameNode is not UP. Check!!!" + e);
					}
					return ( ( cap1 < cap2 ) ? -1 : (( cap1 == cap2 ) ? 0 : 1));
	
				}
			});
		}
		catch(Exception e)
		{
			LOG.debug("Error While sorting NNCapacity" + e);
		}
		return keys;
	}


	private static Set<String> getDFSKeySet(int clientType)
	{
		// Returns the live key view of the type's pool table, so grids added later appear in it.
		ClientType cType = ClientType.getClientType(clientType);
		Hashtable<String, Vector<DistributedFileSystem>> dfsHash =  clientTypeVsHash.get(cType);
		if(dfsHash != null)
		{
			return dfsHash.keySet();
		}
		return null;
	}

	public static boolean checkNNCapacity(String nameNodeString)
	{
		LOG.debug(writeGridOption + " " + writeGrids.size() + " " + writeGrids + " " + nameNodeDetails.size() + " " + availableNamenodes + " " + limitReachedNamenodes);
	  // Returns true (the grid may take the write) in several cases: write grids are not
	  // configured, exactly one grid is writable, or only one grid exists. It is also true when no
	  // grid is known to be under the threshold while some are over it. Otherwise the recorded
	  // usage decides: none recorded, -1, or at most nnCapacityThreshold gives true. With
	  // threshold 50 and two writable grids, a recorded usage of 60 gives false, and a parse error
	  // gives true.
	  if(writeGridOption&& writeGrids.size()==1 || !writeGridOption || nameNodeDetails.size()==1 )
	  {
		  return true;
	  }
	  if(availableNamenodes.size()==0 && limitReachedNamenodes.size()>0)
	  {
		  return true;
	  }
	  
	  try
	  {
		  int capacity = -1;
		  if (!nameNodeUsage.containsKey(nameNodeString))
          {
              return true;
          }
		  capacity =Integer.parseInt (nameNodeUsage.get(nameNodeString));
		  if ( capacity == -1 || capacity <= nnCapacityThreshold || !writeGridOption || writeGrids.size() <= 1 ) {
			  return true;
          }
		  return false;
	  }
	  catch(Exception e)
	  {
		  LOG.info("Exception in checking nn capacity threshold:"+StringUtils.stringifyException(e));
		  return true;
	  }
  }
	
	private static boolean isNameNodeCapacityReached(String nameNodeString) throws DFSException
	{
		// True means the grid is below the threshold and may take writes. A cached usage is
		// trusted until the monitor refreshes it, and an uncached grid is queried live and cached.
		// With threshold 50, a usage of 50 is filed in availableNamenodes yet returns false, since
		// only a strictly lower value passes. A capacity of -1 is neither cached nor accepted.
		if(nameNodeUsage.containsKey(nameNodeString))
		{
			String usage = nameNodeUsage.get(nameNodeString);
			int usagePercent = Integer.parseInt(usage);
			if( usagePercent < nnCapacityThreshold)
			{
				return true;
			}
		}
		else
		{
			int capacity = getNameNodeCapacity(nameNodeString);
			if (capacity != -1)
			{
				nameNodeUsage.put(nameNodeString, new Integer(capacity).toString());
				if (capacity > nnCapacityThreshold)
				{
					limitReachedNamenodes.add(nameNodeString);
				}
				else
				{
					availableNamenodes.add(nameNodeString);
				}
				if(capacity < nnCapacityThreshold)
				{
					return true;
				}
			}
		}
		return false;
	}

	protected static void setDFSConnection(DFSClient dfsClient, String nameNodeString,boolean leaseCheck) throws DFSException
	{
		int clientType = dfsClient.getClientType();
		boolean writable = dfsClient.getForWritable();
		// A grid missing from this type's pool table is treated as unset. It is replaced by a pool
		// pick, random for writable clients and lowest-usage otherwise.
		if (nameNodeString != null && !getDFSHash(clientType).keySet().contains(nameNodeString))
  	  	{
  	  		nameNodeString = null;
  	  	}
		if(nameNodeString == null || nameNodeString.equals("") || nameNodeString.startsWith("CREATENEW"))
		{
			if(writable)
			{
				nameNodeString = getAvailableNameNodeStringFromPoolForWrite(clientType);
			}
			else
			{
				nameNodeString = getAvailableNameNodeStringFromPool(clientType);
			}
		}
		// Authentication is checked before any connection is taken from the pool or opened.
		if(!verifyServiceAuth(nameNodeString)){
			throw new DFSException("Unauthenticated DFSClient Usage. Kindly check with DFS Team. DFSGrid:"+nameNodeString+ " Servicename:"+serviceName,DFSConstants.UNAUTHENTICATED_CLIENT);
		}
		Vector<DistributedFileSystem> dfsConnections = getDFSConnections(clientType,nameNodeString);
		if(dfsConnections != null && dfsConnections.size() > 0)
		{
			try
			{
				// The oldest idle connection is taken from the head of the pool. If another thread
				// emptied the pool between the size check and this remove, the exception leads to
				// a new connection instead.
				DistributedFileSystem dfs = dfsConnections.remove(0);
				if(dfs != null)
				{
					if(leaseCheck)
					{
						// A pooled connection without lease check cannot serve a lease-check
						// request: it goes back to the pool and a new connection is opened instead.
						if (!dfs.leaseCheckEnabled())
						{
							dfsConnections.add(dfs);
							newDFSConnection(dfsClient,nameNodeString,leaseCheck);
						}
						else
						{
							dfsClient.setDFSConnection(dfs);
							dfsClient.setNameNodeString(nameNodeString);
							setGridReplication(nameNodeString,dfsClient);
							populateDFSTrace(dfsClient.getClientName());
						}
					}
					else
					{
						dfsClient.setDFSConnection(dfs);
						dfsClient.setNameNodeString(nameNodeString);
						setGridReplication(nameNodeString,dfsClient);
						populateDFSTrace(dfsClient.getClientName());
					}
				}
			}
			catch (Exception e)
			{
				newDFSConnection(dfsClient,nameNodeString,leaseCheck);
			}
		}
		else
		{
			newDFSConnection(dfsClient,nameNodeString,leaseCheck);
		}
	}

	private static Vector<DistributedFileSystem> getSlaveDFSConnections(int clientType, String nameNodeString)
	{
		// Only MAIN clients have standby pools. Other types get null, so their standby connections
		// are never pooled.
		if(clientType == ClientType.MAIN.getValue())
		{
			Vector<DistributedFileSystem> dfshash = dfsMainStandByHash.get(nameNodeString);
			if (dfshash == null)
			{
				dfshash = new Vector<DistributedFileSystem>();
				dfsMainStandByHash.put(nameNodeString, dfshash);
			}
			return dfshash;
		}
		return null;
	}

	private static Vector<DistributedFileSystem> getRemoteDfsConnections(int clientType, String nameNodeString)
	{
		Hashtable<String, Vector<DistributedFileSystem>> dfsHash = null;
		Vector<DistributedFileSystem> dfsConnections = null;
		// Only MAIN has remote master pools, and other types get null. The remote standby lookup
		// below follows the same rule.
		if (clientType == ClientType.MAIN.getValue())
		{
			dfsHash = dfsRemoteHash;
		}
		if (dfsHash != null)
		{
			dfsConnections = dfsHash.get(nameNodeString);
			if (dfsConnections == null)
			{
				dfsConnections = new Vector<DistributedFileSystem>();
				dfsRemoteHash.put(nameNodeString, dfsConnections);
			}
 		}
		return dfsConnections;
	}

	private static Vector<DistributedFileSystem> getRemoteSlaveDfsConnections(int clientType, String nameNodeString)
	{
		Hashtable<String, Vector<DistributedFileSystem>> dfsHash = null;
		Vector<DistributedFileSystem> dfsConnections = null;
		if (clientType == ClientType.MAIN.getValue())
		{
			dfsHash = dfsRemoteStandByHash;
		}
		if (dfsHash != null)
		{
			dfsConnections = dfsHash.get(nameNodeString);
			if (dfsConnections == null)
			{
				dfsConnections = new Vector<DistributedFileSystem>();
				dfsRemoteStandByHash.put(nameNodeString, dfsConnections);
			}
		}
		return dfsConnections;
	}

	private static Vector<DistributedFileSystem> getDFSConnections(int clientType, String nameNodeString)
	{
		// Null when the type has no table or the grid has no pool yet.
		ClientType cType = ClientType.getClientType(clientType);
		  Hashtable<String, Vector<DistributedFileSystem>> dfsHash = clientTypeVsHash.get(cType);
		  if(dfsHash != null)
		  {
			  return dfsHash.get(nameNodeString);
		  }
		  return null;
	}

	
	private static void newDFSConnection(DFSClient dfsClient, String nameNodeString,boolean leaseCheck) throws DFSException
	{
		// getDFSConnection returns null for a grid not in nameNodeDetails. That case is pushed to
		// the log service and thrown.
		DistributedFileSystem dfs = getDFSConnection(nameNodeString,leaseCheck);
		if(dfs != null)
		{
			dfsClient.setDFSConnection(dfs);
			dfsClient.setNameNodeString(nameNodeString);
			setGridReplication(nameNodeString,dfsClient);
			populateDFSTrace(dfsClient.getClientName());
		}
		else
		{
			String errorMsg = "Not able to get DFSClient Connection for "+ nameNodeString;
			pushLog("ANY",errorMsg,DFSConstants.NAMENODE_NOT_AVAILABLE,nameNodeString,errorMsg, "NAMENODE_NOT_AVAILABLE");
			throw new DFSException(errorMsg);
		}
	}

	private static void setGridReplication(String nameNodeString, DFSClient dfsClient)
	{
		// Each per-grid key starting with SERVICE holds text such as svc:2, and the number after
		// the first ':' becomes the client's replication, here 2. The part before ':' is not
		// compared with the client's service, and with several such keys the last one iterated
		// wins. A value without ':' is parsed whole.
		if(gridProp.containsKey(nameNodeString))
		{
			Properties prop = gridProp.get(nameNodeString);
			Iterator it = prop.keySet().iterator();
			while(it.hasNext())
			{
				String key = (String)it.next();
				if(key.startsWith("SERVICE"))
				{
					String value = prop.getProperty(key);
					short replication = Short.valueOf(value.substring(value.indexOf(':')+1));
					dfsClient.setReplication(replication);
				}
			}
		}
	}

	private static void populateDFSTrace(String clientName)
	{
		// Captures the current stack, so printDFSClientHoldersTrace can show where each unreturned
		// client was handed out. A client name reused before return overwrites the earlier entry.
		Throwable t = new Throwable();
		t.fillInStackTrace();
		synchronized(LOCKOBJ)
		{  
			dfsVsTrace.put(clientName, t);
		} 
	}
	

	public static Logger getDFSLogger()
	{
		return LOGGER;
	}


	public static void printDFSClientHoldersTrace()
	{
		// Logs one entry per outstanding client with its captured stack. It holds LOCKOBJ so
		// entries cannot change during the iteration.
		synchronized(LOCKOBJ)
		{  
			StringBuilder stringBuilder = new StringBuilder();
			Iterator<String> it = dfsVsTrace.keySet().iterator();
			while(it.hasNext())
			{
				String clientName = it.next();
				Throwable t = dfsVsTrace.get(clientName);
				LOGGER.log(Level.INFO, stringBuilder.append(clientName).append(" ").append(StringUtils.stringifyException(t)).toString(),t);
				stringBuilder.delete(0, stringBuilder.length());
			}
		}
	}

	private static void removeDFSTrace(String clientName)
	{ 
		synchronized(LOCKOBJ)
		{  
			dfsVsTrace.remove(clientName);
		}
	}
	
	
	static boolean checkUserContextRateLimitEnabledForGrid(String nameNodeString)
	{
		String uri = nameNodeDetails.get(nameNodeString);
		String nn = uri.substring(7);
		return RateLimiterUtil.checkRateLimitEnabledForGrid(nn);
		
	}

	public static boolean checkRateLimit(String nameNodeString, String basePath,int op)
	{
		try
		{
			// Without a service name, one is taken from the second path segment. For /user1/svc/x,
			// indexOf("/",1) is 6, so the name spans indexes 7 to 10 and is svc.
			if(getServiceName()==null)
			{
				int sIndex=basePath.indexOf("/",1)+1;
				String service = basePath.substring(sIndex,basePath.indexOf("/",sIndex));
				setServiceName(service);
			}
			String uri = nameNodeDetails.get(nameNodeString);
			String nn = uri.substring(7);
			// Op codes 0, 1 and 2 check the write, read and delete limits, and any other code is
			// refused. Any Throwable, such as a path with too few segments, lets the operation
			// through.
			switch(op)
			{
			case 0:
				return RateLimiterUtil.checkWriteRateLimit(nn, basePath);
				
			case 1:
				return RateLimiterUtil.checkReadRateLimit(nn, basePath);

			case 2:
				return RateLimiterUtil.checkDeleteRateLimit(nn, basePath);
				default:
					return false;
			}
		} catch (Throwable t)
		{
			LOG.info("Exception while checking ratelimit,",t );
			return true;
		}
	}
	
	
	public static void acquirePermission(String nameNodeId, DFSRLOperationConstants dfsOperation,String basePath) throws DFSException {
		acquirePermission(nameNodeId, dfsOperation,basePath,false);
	}

	public static void acquirePermission(String nameNodeId, DFSRLOperationConstants dfsOperation,String basePath,boolean isRemoteConnection) throws DFSException {
		// When the process-wide limiter refuses, the call fails at once in three cases: remote
		// connections, grids without per-user limits, and operations other than codes 0 and 1. It
		// then carries a remote or local threshold code. Otherwise the per-base-path limit
		// decides: refusal throws BASE_PATH_THRESHOLD_LIMIT_REACHED, and acceptance lets the
		// operation through despite the process-wide limit.
		if(!DFSRateLimiter.acquirePermission(nameNodeId, dfsOperation,isRemoteConnection,rateLimiterWarn)){
			int currentLimitForOP = DFSRateLimiterUtil.getCurrentLimitByOPCode(nameNodeId,dfsOperation.getOpCode(),isRemoteConnection);
			if(isRemoteConnection  ||  !checkUserContextRateLimitEnabledForGrid(nameNodeId) ||
					(dfsOperation.opCode != 0 && dfsOperation.opCode != 1)){
				int errorCode = isRemoteConnection ? DFSConstants.REMOTE_THRESHOLD_LIMIT_REACHED : DFSConstants.THRESHOLD_LIMIT_REACHED;
				String errMsg = "Current AppServer Threshold limit :: "+ currentLimitForOP + " reached for the "
						+dfsOperation.opName+ " Operation for GRID :: " +nameNodeId+". Kindly retry later !!. ErrorCode:" + errorCode;
				throw new DFSException(errMsg,errorCode);
			}
			LOG.info("Current AppServer Threshold limit :: "+ currentLimitForOP + " reached for the  "+dfsOperation.opName+ " Operation for GRID :: "+ nameNodeId);
			if(!checkRateLimit(nameNodeId,basePath,dfsOperation.getOpCode())){
				int errorCode = DFSConstants.BASE_PATH_THRESHOLD_LIMIT_REACHED;
				String errMsg = "Current user Threshold Limit reached for the user - "+ basePath + " for "
				+dfsOperation.opName+ 	" Operation for GRID :: "+nameNodeId + "Unable to throttle further, kindly retry later !! . ErrorCode: "+ errorCode;
				throw new DFSException(errMsg,errorCode);
			}
		}
	}

	static boolean isArchWriteAllowed(int clienttype) throws DFSException {
		// True when any grid of the type allows archival writes; the check stops at the first such
		// grid.
		Hashtable<String, Vector<DistributedFileSystem>> dfsHash = getDFSHash(clienttype);
		if(dfsHash==null || dfsHash.keySet().isEmpty()){
			throw new DFSException("No Grids Configured for clientType:"+clienttype);
		}
		boolean res = false;
		for(String grid : dfsHash.keySet()){
			res = res || isArchWriteAllowed(grid);
		}
		return res;
	}

	public static boolean isArchWriteAllowed(String nameNodeString)
	{
		// The archival space flag comes from the latest populateNameNodeStats pass.
		if(archGrids !=null && archGrids.contains(nameNodeString))
		{
			DFSGridInfo info = gridIdVsGridInfo.get(nameNodeString);
			return info !=null && info.isArchivalSpaceAvailable();
		}
		return false;
	}


	public static Set<String> getArchGridIds(){
		return archGrids;
	}
	/**
	 * This method will check the dfsconnection corresponding to nameNodeString is pointing out to Standby NameNode
	 */
	static boolean isConnectionToSlave(String nameNodeString, DistributedFileSystem dfs)
	{
		if (nameNodeString != null && dfs != null)
		{
			DFSGridInfo info = gridIdVsGridInfo.get(nameNodeString);
			if (info != null && info.isStandByUsable())
				return dfs.getUri() != null && dfs.getUri().toString().contains(info.getStandByIp());
		}
		return false;
	}


	/**
	 * This method will check the dfsconnection corresponding to nameNodeString is pointing out to remote master NameNode
	 */
	static boolean isConnectionToRemoteMaster(String nameNodeString, DistributedFileSystem dfs)
	{
		if (nameNodeString != null && dfs != null)
		{
			DFSGridInfo info = remoteGridIdVsGridInfo.get(nameNodeString);
			if (info == null)
			{
				return false;
			}
			return dfs.getUri() != null && dfs.getUri().toString().contains(info.getClusterUri());
		}
		return false;
	}


	/**
	 * This method will check the dfsconnection corresponding to nameNodeString is pointing out to remote Standby NameNode
	 */
	static boolean isConnectionToRemoteSlave(String nameNodeString, DistributedFileSystem dfs)
	{
		if (nameNodeString != null && dfs != null)
		{
			DFSGridInfo info = remoteGridIdVsGridInfo.get(nameNodeString);
			if (info != null && info.isStandByUsable())
			return dfs.getUri() != null &&  dfs.getUri().toString().contains(info.getStandByIp());
		}
		return false;
	}

	static boolean isStandByReadEnabled(String nameNodeString)
	{
		DFSGridInfo dfsGridInfo = gridIdVsGridInfo.get(nameNodeString);
		return dfsGridInfo !=null && dfsGridInfo.isStandByUsable();
	}


	static boolean isRemoteStandByReadEnabled(String nameNodeString) {
		DFSGridInfo dfsGridInfo = remoteGridIdVsGridInfo.get(nameNodeString);
		return dfsGridInfo !=null && dfsGridInfo.isStandByUsable();
	}


	public static boolean isWritableGrid(String nameNodeString)
	{
		return writeGrids.contains(nameNodeString);
	}
	
	static boolean isRemoteAvailable(String nameNodeString)
	{
		DFSGridInfo dfsGridInfo = gridIdVsGridInfo.get(nameNodeString);
		return dfsGridInfo !=null && dfsGridInfo.isRemoteUsable();
	}

	
	public static void setDFSConnectionToRemote(DFSClient dfsClient, String nameNodeString,boolean connectToMaster) throws DFSException
	{
		// Sets the client's remote read connection, taking a pooled one when the MAIN remote pools
		// have one. Other types always open a new connection.
		if(!verifyServiceAuth(nameNodeString)){
			throw new DFSException("Unauthenticated DFSClient Usage. Kindly check with DFS Team. DFSGrid:"+nameNodeString+ " Servicename:"+serviceName,DFSConstants.UNAUTHENTICATED_CLIENT);
		}
		int clientType = dfsClient.getClientType();
		Vector<DistributedFileSystem> dfsConnections = null;
		if (connectToMaster)
		{
			dfsConnections = getRemoteDfsConnections(clientType, nameNodeString);
		} else
		{
			dfsConnections = getRemoteSlaveDfsConnections(clientType, nameNodeString);
		}
		if(dfsConnections != null && dfsConnections.size() > 0)
		{
			try
			{
				DistributedFileSystem dfs = dfsConnections.remove(0);
				if(dfs != null)
				{
						dfsClient.setRemoteReadDfsConnection(dfs);
						dfsClient.setRemoteReadNameNodeString(nameNodeString);
						populateDFSTrace(dfsClient.getClientName());
				}
			}
			catch (Exception e)
			{
				newDFSConnectionToRemote(dfsClient,nameNodeString,connectToMaster);
			}
		}
		else
		{
			newDFSConnectionToRemote(dfsClient,nameNodeString,connectToMaster);
		}
	}

	public static void setDFSConnectionToSlave(DFSClient dfsClient, String nameNodeString,boolean connectToMaster) throws DFSException
	{
		// For a master read the connection comes from this type's regular grid pool, and for a
		// standby read from the MAIN-only standby pool. It becomes the client's read connection,
		// and closeDFS later decides whether it goes back to the standby pool or is closed.
		if(!verifyServiceAuth(nameNodeString)){
			throw new DFSException("Unauthenticated DFSClient Usage. Kindly check with DFS Team. DFSGrid:"+nameNodeString+ " Servicename:"+serviceName,DFSConstants.UNAUTHENTICATED_CLIENT);
		}
		int clientType = dfsClient.getClientType();
		boolean writable = false;
		Vector<DistributedFileSystem> dfsConnections = null;
		if (connectToMaster)
		{
			dfsConnections = getDFSConnections(clientType, nameNodeString);
		} else
		{
			dfsConnections = getSlaveDFSConnections(clientType, nameNodeString);
		}
		
		if(dfsConnections != null && dfsConnections.size() > 0)
		{
			try
			{
				DistributedFileSystem dfs = dfsConnections.remove(0);
				if(dfs != null)
				{
					
					dfsClient.setReadDFSConnection(dfs);
					dfsClient.setReadNameNodeString(nameNodeString);
					populateDFSTrace(dfsClient.getClientName());
				}
			}
			catch (Exception e)
			{
				newDFSConnectionToSlave(dfsClient,nameNodeString,connectToMaster);
			}
		}
		else
		{
			newDFSConnectionToSlave(dfsClient,nameNodeString,connectToMaster);
		}
	}
	
	private static void newDFSConnectionToRemote(DFSClient dfsClient, String nameNodeString, boolean connectToMaster) throws DFSException
	{
		// A null connection marks the remote standby as unusable, then it retries against the
		// remote master, which can itself fall back to the local grid. It throws only when that
		// also gives null.
		DistributedFileSystem dfs = null;
		if(connectToMaster)
		{
			dfs = getDFSConnectionForRemote(nameNodeString,false);
		}
		else
		{
			dfs = getRemoteSlaveDFSConnection(nameNodeString);
		}
		if(dfs != null)
		{
			dfsClient.setRemoteReadDfsConnection(dfs);
			dfsClient.setRemoteReadNameNodeString(nameNodeString);
			setGridReplication(nameNodeString,dfsClient);
			populateDFSTrace(dfsClient.getClientName());
		}
		else
		{
			String errorMsg = "Not able to get Remote DFSClient StandByNameNode Connection for "+ nameNodeString;
			DFSGridInfo dfsGridInfo = remoteGridIdVsGridInfo.get(nameNodeString);
			if(dfsGridInfo != null)
			{
				dfsGridInfo.setStandByUsable(false);
			}
			pushLog("ANY","",DFSConstants.STANDBY_NAMENODE_NOT_AVAILABLE,errorMsg,"", "STANDBY_NAMENODE_NOT_AVAILABLE");
			dfs = getDFSConnectionForRemote(nameNodeString,false);
			if(dfs == null)
			{
				errorMsg = "Not able to get Remote DFSClient Connection for "+ nameNodeString;
				pushLog("ANY",errorMsg,DFSConstants.NAMENODE_NOT_AVAILABLE,nameNodeString,errorMsg, "NAMENODE_NOT_AVAILABLE");
				throw new DFSException(errorMsg);
			}
			dfsClient.setRemoteReadDfsConnection(dfs);
			dfsClient.setRemoteReadNameNodeString(nameNodeString);
			setGridReplication(nameNodeString,dfsClient);
			populateDFSTrace(dfsClient.getClientName());
		}
	}

	private static void newDFSConnectionToSlave(DFSClient dfsClient, String nameNodeString, boolean connectToMaster) throws DFSException
	{
		// A null connection marks the local standby as unusable and retries the master without
		// lease check. It throws only when that also gives null.
		DistributedFileSystem dfs = null;
		if(connectToMaster)
		{
			dfs = getDFSConnection(nameNodeString,false);
		}
		else
		{
			dfs = getSlaveDFSConnection(nameNodeString);
		}
		if(dfs != null)
		{
			dfsClient.setReadDFSConnection(dfs);
			dfsClient.setReadNameNodeString(nameNodeString);
			setGridReplication(nameNodeString,dfsClient);
			populateDFSTrace(dfsClient.getClientName());
		}
		else
		{
			String errorMsg = "Not able to get DFSClient StandByNameNode Connection for "+ nameNodeString;
			DFSGridInfo dfsGridInfo = gridIdVsGridInfo.get(nameNodeString);
			if(dfsGridInfo != null)
			{
				dfsGridInfo.setStandByUsable(false);
			}
			pushLog("ANY","",DFSConstants.STANDBY_NAMENODE_NOT_AVAILABLE,errorMsg,"", "STANDBY_NAMENODE_NOT_AVAILABLE");
			dfs = getDFSConnection(nameNodeString,false);
			if(dfs == null)
			{
				errorMsg = "Not able to get DFSClient Connection for "+ nameNodeString;
				pushLog("ANY",errorMsg,DFSConstants.NAMENODE_NOT_AVAILABLE,nameNodeString,errorMsg, "NAMENODE_NOT_AVAILABLE");
				throw new DFSException(errorMsg);
			}
			dfsClient.setReadDFSConnection(dfs);
			dfsClient.setReadNameNodeString(nameNodeString);
			setGridReplication(nameNodeString,dfsClient);
			populateDFSTrace(dfsClient.getClientName());
		}
	}


	static boolean validateURI(String namenodeString, URI uri) {
		// Exact string comparison of the URI with the grid's cluster URI; it needs a DFSGridInfo
		// entry for the grid.
		DFSGridInfo dfsGridInfo = gridIdVsGridInfo.get(namenodeString);
		String clusterIp = dfsGridInfo.getClusterUri();
		LOG.info("ClusterIp:"+clusterIp+" uri:"+uri);
		return uri != null && clusterIp.equals(uri.toString());
	}


	static class DFSClientPoolMonitor implements Runnable
	{
		/**
		 * Every dfsClientPoolMonitorInterval it logs an entry with a stack when outstanding
		 * clients exceed maxAllowedDFSClientCount, for example 101 against a limit of 100.
		 * Interrupts and other exceptions are swallowed, so the thread runs for the life of the
		 * process.
		 */
		public void run()
		{
			while(true)
			{
				try
				{
					Thread.sleep(dfsClientPoolMonitorInterval);
					if(dfsVsTrace.size() > maxAllowedDFSClientCount)
					{
						String exceptionString = "Max DFSClientCount("+ maxAllowedDFSClientCount + ") reached, Current Count:"+ dfsVsTrace.size();
						LOGGER.log(Level.INFO , exceptionString, new DFSException(exceptionString));
					}
					if(debug)
					{
						LOGGER.info("READ COUNT FROM CACHE :: "+ BlockCacheUtil.getReadCountFromCache());
					}
				}
				catch (InterruptedException e)
				{
					continue;
				}   
				catch(Exception ie)
				{
					LOGGER.info("DFSClientPoolMonitor thread received exception. " + ie);
				}
			}
		}
	}

	private static void populateThreadLocal(String dfsBasePath)
	{
		// Counts how many clients this thread holds for one base path. The same path again raises
		// refCount, while a different path overwrites the entry and restarts at 1. Two clients on
		// /u/s give a count of 2, and returning both clears the entry.
		HashMap temp = tl.get();
		if(temp != null && temp.containsKey("basePath"))
		{
			String basePath = (String)temp.get("basePath");
			if(basePath.equals(dfsBasePath))
			{
				int count = (Integer)temp.get("refCount");
				count = count + 1;
				temp.put("refCount", new Integer(count));
			}
			else
			{
				temp.put("basePath", dfsBasePath);
				temp.put("refCount", new Integer(1));
			}
		}
		else
		{
			temp = new HashMap();
			temp.put("basePath", dfsBasePath);
			temp.put("refCount", new Integer(1));
		}
		tl.set(temp);
	}
	
	private static void cleanUpThreadLocal()
	{
		// At refCount 1 the thread's entry is removed completely; above that it is decremented.
		HashMap temp = tl.get();
		if(temp != null)
		{
			int refCount = (Integer)temp.get("refCount");
			if(refCount == 1)
			{
				tl.set(null);
			}
			else
			{
				refCount = refCount - 1;
				temp.put("refCount", refCount);
			}
		}
	}
	
	protected static HashMap getThreadLocal()
	{
		return tl.get();
	}

	protected static void setThreadLocal(HashMap map)
	{
		// A null map is ignored, so the thread keeps its current entry.
		if(map == null)
		{
			return;
		}
		tl.set(map);
		LOG.debug("Thread Local set to "+ map);
	}

	/**
	 * Listener clients are left open for their input stream to close. A client with no write
	 * connection has its read connections, if any, closed. An unfinished atomic write is rolled
	 * back and closed. A client goes back to the pool only if it has no lease check and the pool
	 * holds fewer than clientCount connections. For example, with clientCount 5 and 5 pooled, it
	 * is closed.
	 */
	public static void returnDFSClient(DFSClient dfsClient)
	{
		if(dfsClient != null)
		{
			if(dfsClient.isListener())
			{
				LOG.debug("Returning without returning the DFSClient instance, since it will be closed by the close call of InputStream, got from read API");
				return ;
			}

			// A client without a write connection is not pooled and skips closeDFS. Its dfsVsTrace
			// entry and thread-local count stay as they are, and only its read connections are
			// closed.
			if(dfsClient.getDFSConnection() == null)
			{
				dfsClient.closeRemoteReadClient(); // closes the read connection too
				dfsClient = null;
				return ;
			}
			
			Vector<DistributedFileSystem> dfsClients = null;
			
			dfsClients = getDFSConnections(dfsClient.getClientType(),dfsClient.getNameNodeString());

			// An unfinished atomic write is rolled back first. The connection is then closed,
			// never pooled, whatever the rollback result.
			if(dfsClient.getAtomic())
			{
				LOG.warn("Warning!! Atomic operation has not been completed, hence DFSClient instance will be cleaned up now");
				try
				{
					dfsClient.rollbackAtomicWrite();
				}
				catch (Exception e)
				{
					LOG.warn("Error while rollback atomic in returnDFSClient ",e);
				}
				closeDFS(dfsClient,dfsClients,true);
				return ;
			}

			// A clientCount of 0, as set by populateNameNodeDetails, turns pooling off.
			if (clientCount == 0)
			{
				closeDFS(dfsClient,dfsClients,true);
			}
			else if (!dfsClient.leaseCheckEnabled() && dfsClients != null && dfsClients.size() < clientCount)
			{
				closeDFS(dfsClient,dfsClients,false);
			}
			else
			{
				closeDFS(dfsClient,dfsClients,true);
			}
		}
	}
	
	private static void closeDFS(DFSClient dfsClient, Vector<DistributedFileSystem> dfsClients,boolean closeClient)
	{
		// The standby status of the read connections is checked before anything is closed, because
		// closeRemoteReadClient closes both read connections.
		removeDFSTrace(dfsClient.getClientName());
		cleanUpThreadLocal();
		dfsClient.cleanup();
		Vector<DistributedFileSystem> slaveDFSConnections = null;
		Vector<DistributedFileSystem> remoteSlaveDFSConnections = null;
		String nameNodeString = dfsClient.getNameNodeString();
		boolean hasStandByConnection = isConnectionToSlave(nameNodeString, dfsClient.getReadDFSConnection());
		if(hasStandByConnection)
		{
			 slaveDFSConnections = getSlaveDFSConnections(dfsClient.getClientType(),nameNodeString);
		}
		boolean hasRemoteStandByConnection = isConnectionToRemoteSlave(nameNodeString, dfsClient.getRemoteReadDFSConnection());
		if(hasRemoteStandByConnection)
		{
			remoteSlaveDFSConnections = getRemoteSlaveDfsConnections(dfsClient.getClientType(),nameNodeString);
		}
		if(closeClient)
		{
			dfsClient.closeRemoteReadClient(); // closes the read connection too
			dfsClient.closeClient();
		}
		else
		{
			// When pooling, the write connection goes to the end of its grid pool. Read
			// connections return to the MAIN standby pools only if they point at a standby host;
			// otherwise they are closed. returnDFSClient passes false only with a non-null pool.
			DistributedFileSystem dfs = dfsClient.getDFSConnection();
			dfsClient.setDFSConnection(null);
			dfsClients.add(dfs);
			DistributedFileSystem readDfs = dfsClient.getReadDFSConnection();
			if(readDfs != null && hasStandByConnection && slaveDFSConnections != null)
			{
				slaveDFSConnections.add(readDfs);
			}
			else if(readDfs != null)
			{
				closeDistributedFileSystem(readDfs);
			}
			dfsClient.setReadDFSConnection(null);
			dfsClient.setReadNameNodeString(null);
			DistributedFileSystem remoteReadDfs = dfsClient.getRemoteReadDFSConnection();
			if(remoteReadDfs != null && hasRemoteStandByConnection && remoteSlaveDFSConnections != null)
			{
				remoteSlaveDFSConnections.add(remoteReadDfs);
			}
			else if(remoteReadDfs != null)
			{
				closeDistributedFileSystem(remoteReadDfs);
			}
			dfsClient.setRemoteReadDfsConnection(null);
			dfsClient = null;
		}
	}
	
	protected static DistributedFileSystem getDFSConnectionForRemote(String nameNodeString, boolean leaseCheck) throws DFSException
	{
		// Looks up the grid's remote namenode, fetching its details on first use. With no remote
		// known, or when connecting fails, it falls back to getSlaveDFSConnection on the local
		// grid, which picks the standby or the master. The remote Configuration is cached per
		// grid.
		DistributedFileSystem dfs=null;
		Configuration conf = null;
		String remoteIp = null;
		
		try
		{
			if(remoteNameNodeDetails == null)
			{
				LOG.error("NameNode not configured. Please Check!!! "+ nameNodeString);
				throw new DFSException("NameNode not configured for this Grid !!! "+ nameNodeString);
			}
			else
			{
				if (!remoteNameNodeDetails.containsKey(nameNodeString))
				{
					setRemoteDetails(nameNodeString);
				}
				remoteIp = remoteNameNodeDetails.get(nameNodeString);
				if (remoteIp == null)
				{
					LOG.debug("Remote is either not configured or unavailable, so falling back to master :: " + nameNodeString);
					dfs = getSlaveDFSConnection(nameNodeString);
					return dfs;
				}
				dfs = new DistributedFileSystem();
				conf = remoteNnStandbyVsConf.get(nameNodeString);
				if(conf == null){
					conf = RemoteSyncMonitor.getRemoteNNConf(nameNodeString);
					remoteNnStandbyVsConf.put(nameNodeString,conf);
				}

				dfs.initialize(new URI(remoteIp),conf, leaseCheck);
			}
		}
		catch (ConnectException ce)
		{
			String errorMsg = "Error while getting Connection to DR NameNode "+ nameNodeString + ":"+remoteIp+" not available "+ StringUtils.stringifyException(ce);
			LOG.error(errorMsg);
			pushLog("ANY",errorMsg,DFSConstants.NAMENODE_NOT_AVAILABLE,remoteIp,StringUtils.stringifyException(ce), "NAMENODE_NOT_AVAILABLE");
			dfs = getSlaveDFSConnection(nameNodeString);
		}
		catch (Exception e)
		{
			String errorMsg = "Error while getting DFS Client to DR NameNode "+ nameNodeString + ":"+remoteIp;
			LOG.error(errorMsg, e);
			pushLog("ANY",errorMsg,DFSConstants.NAMENODE_NOT_AVAILABLE,nameNodeString,StringUtils.stringifyException(e), "NAMENODE_NOT_AVAILABLE");
			dfs = getSlaveDFSConnection(nameNodeString);
		}
		return dfs;


	}

	protected static DistributedFileSystem getRemoteDfs(String remoteNNIP, String nameNodeString) throws DFSException {
		// Shares one Configuration through remoteConf, created on first use with a block cache
		// size of 0. Every error is rethrown as a DFSException carrying only the message.
		DistributedFileSystem remoteDfs;
		String uri=null;
		Configuration conf = null;
		try
		{
			uri="http://"+remoteNNIP;
			remoteDfs = new DistributedFileSystem();
			conf = getConfForRemote();
			if(conf == null){
				conf = new Configuration();
				conf.setInt("dfs.cache.size", 0);
				putConfForRemote(conf);
			}
			remoteDfs.initialize(new URI(uri),conf,false);
			return remoteDfs;
		}
		catch(Exception e)
		{
			throw new DFSException(e.getMessage());
		}
	}


	protected static DistributedFileSystem getRemoteSlaveDFSConnection(String nameNodeString) throws DFSException
	{
		// Prefers the remote standby when it is marked ready, and otherwise uses the remote master
		// URI. Connection failures fall back to getDFSConnectionForRemote. Without remote info at
		// all it falls back to the local grid, and a null id gives null.
		DistributedFileSystem dfs=null;
		String uri=null;
		if (nameNodeString != null)
		{
			if (!remoteGridIdVsGridInfo.containsKey(nameNodeString))
			{
				setRemoteDetails(nameNodeString);
			}
			DFSGridInfo dfsGridInfo = remoteGridIdVsGridInfo.get(nameNodeString);
			if(dfsGridInfo != null)
			{
				if (dfsGridInfo.isStandByUsable() && dfsGridInfo.getStandByIp() != null)
				{
					uri = "http://" + dfsGridInfo.getStandByIp();
				} else
				{
					LOG.info("Remote Slave is either not ready or unavailable, so falling back to master");
					uri = remoteNameNodeDetails.get(nameNodeString);
				}
				Configuration conf = null;
				conf = remoteNnStandbyVsConf.get(nameNodeString);
				try
				{
					dfs = new DistributedFileSystem();
					if(conf == null){
						conf = RemoteSyncMonitor.getRemoteNNConf(nameNodeString);
						remoteNnStandbyVsConf.put(nameNodeString,conf);
					}
					dfs.initialize(new URI(uri),conf,false);
				}
				catch (ConnectException ce)
				{
					String errorMsg = "Error while getting Connection to Standby DR NameNode "+ nameNodeString + " : "+ uri+ StringUtils.stringifyException(ce);
					LOG.error(errorMsg);
					pushLog("ANY","",DFSConstants.STANDBY_NAMENODE_NOT_AVAILABLE,uri,StringUtils.stringifyException(ce), "STANDBY_NAMENODE_NOT_AVAILABLE");
					dfs =  getDFSConnectionForRemote(nameNodeString,false);
				}

				catch (Exception e)
				{
					String errorMsg = "Error while getting Remote DFS Client Connection to Standby DR NameNode"+ nameNodeString + " : "+ uri;
					LOG.error(errorMsg, e);
					pushLog("ANY",errorMsg,DFSConstants.SOCKET_TIMEOUT,uri,StringUtils.stringifyException(e), "SOCKET_TIMEOUT");
					dfs =  getDFSConnectionForRemote(nameNodeString,false);
				}
			} else
			{
				LOG.info("Remote is either not configured or unavailable, so falling back to master :: " + nameNodeString);
				dfs = getSlaveDFSConnection(nameNodeString);
			}
		}
		return dfs;
	}

	/**
	 * Returns Slave Dfs Connection corresponding to the gridname/NamenodeString
	 */
	protected static DistributedFileSystem getSlaveDFSConnection(String nameNodeString) throws DFSException
	{
		// Gives null for a grid without a DFSGridInfo. A ready standby is used with timeouts and
		// retries reduced by adjustForSlaveCon, and otherwise the master URI is used. Each role
		// caches its own Configuration in the DFSGridInfo, so setting changes apply only after
		// dropExistingNNConf. On failure it falls back to a master connection without lease check,
		// which may throw.
		DistributedFileSystem dfs=null;
		boolean isSlaveCon = false;
		if(nameNodeString != null && gridIdVsGridInfo.containsKey(nameNodeString))
		{
		String uri=null;
		
			Configuration conf = null;
			DFSGridInfo dfsGridInfo = gridIdVsGridInfo.get(nameNodeString);
			if(dfsGridInfo == null)
			{
				uri = nameNodeDetails.get(nameNodeString);
				dfsGridInfo = new DFSGridInfo(nameNodeString,uri);
				gridIdVsGridInfo.put(nameNodeString,dfsGridInfo);
			}
			else if (dfsGridInfo.isStandByUsable() && dfsGridInfo.getStandByIp() != null)
			{
				uri = "http://" + dfsGridInfo.getStandByIp();
				isSlaveCon = true;
			} else
			{
				LOG.debug("Slave is either not ready or unavailable, so falling back to master");
				uri = dfsGridInfo.getClusterUri();
			}
			conf = isSlaveCon ?  dfsGridInfo.getStandByConf() : dfsGridInfo.getConf();

			try
			{
				dfs = new DistributedFileSystem();
				if(conf == null){
					conf = new Configuration();
					if(isSlaveCon){
						conf.setInt("ipc.client.connect.max.retries", adjustForSlaveCon(ipcRetries));
						conf.setInt("ipc.client.timeout", adjustForSlaveCon(ipcClientTimeout));
						conf.setInt("ipc.client.connect.timeout", adjustForSlaveCon(ipcClientConnectTimeout));
						conf.setInt("dfs.ipc.client.timeout.retries", adjustForSlaveCon(ipcClientTimeoutRetries));
					}else {
						conf.setInt("ipc.client.connect.max.retries", ipcRetries);
						conf.setInt("ipc.client.timeout", ipcClientTimeout);
						conf.setInt("ipc.client.connect.timeout", ipcClientConnectTimeout);
						conf.setInt("dfs.ipc.client.timeout.retries", ipcClientTimeoutRetries);
					}
					// Grids whose id starts with NNQ accept writes with a single replica.
					if(nameNodeString.startsWith("NNQ")){
						conf.setInt("dfs.min.replication", 1);
					}else{
						conf.setInt("dfs.min.replication", minReplication);
					}
					conf.setInt("dfs.client.write.timeout", writeTimeout);
					conf.setInt("dfs.client.read.timeout", readTimeout);
					conf.setBoolean("dfs.nonblocking.write",nioWrite);
					conf.setInt("dfs.cache.size", dfsCacheSize );
					conf.setLong("dfs.cache.expiry.interval", dfsCacheExpiryInterval) ;
					conf.setLong("dfs.block.size", defaultBlockSize) ;
					conf.setBoolean("dfs.mergeFile.enable",isMergeFile);
					conf.setBoolean("dfs.instrumentation.enable",instrumentation);
					conf.setLong("dfs.max.file.size", defaultMaxFileSizeAllowedToWrite);
					conf.setBoolean("dfs.remote.read", remoteGridReadEnable);
					conf.setBoolean("dfs.read.from.cache", readFromCacheEnable);
					conf.setInt("dfs.client.create.policy.retries", maxRetriesForAlreadyBeingCreated);
					conf.setLong("dfs.client.create.policy.sleeptime", sleepTimeForAlreadyBeingCreated);
					conf.setBoolean("dfs.client.block.cache.enable" ,dfsBlockCacheEnable);
					conf.setBoolean("dfs.write.randomize.pipeline", writepipelinerandom);
					if(sslGrids.contains(nameNodeString) && encryptionEnable)
					{
						conf.setBoolean("dfs.rpc.encryption", true);
						conf.setBoolean("dfs.data.encryption", true);
					}
					if(isSlaveCon){
						dfsGridInfo.setStandByConf(conf);
					}else{
						dfsGridInfo.setNNConf(conf);
					}
				}
				dfs.initialize(new URI(uri),conf,false);
			}
			catch (ConnectException ce)
			{
				String errorMsg = "getStandByDFSConnection error for "+ nameNodeString+ StringUtils.stringifyException(ce);
				LOG.error(errorMsg);
				pushLog("ANY","",DFSConstants.STANDBY_NAMENODE_NOT_AVAILABLE,uri,StringUtils.stringifyException(ce), "STANDBY_NAMENODE_NOT_AVAILABLE");
				dfs =  getDFSConnection(nameNodeString,false);
			}

			catch (Exception e)
			{
				String errorMsg = "Error while getting DFS Client Connection to Standby"+ "namenode"+ nameNodeString+ " uri "+ uri;
				LOG.error(errorMsg, e);
				pushLog("ANY",errorMsg,DFSConstants.SOCKET_TIMEOUT,uri,StringUtils.stringifyException(e), "SOCKET_TIMEOUT");
				dfs =  getDFSConnection(nameNodeString,false);
			}
		}
		return dfs;
	}

	private static int adjustForSlaveCon(int value) {
		// Shrinks a timeout or retry count for standby connections by
		// SLAVECONN_TIMEOUT_REDUCTION_FACTOR, rounding up before the cast.
		return (int)Math.ceil(value/DFSConstants.SLAVECONN_TIMEOUT_REDUCTION_FACTOR);
	}


	protected static DistributedFileSystem getDFSConnection(String nameNodeString, boolean leaseCheck) throws DFSException
	{
		return getDFSConnection(nameNodeString,leaseCheck,true);
	}

	protected static DistributedFileSystem getDFSConnection(String nameNodeString, boolean leaseCheck,boolean checkAuthForConnection) throws DFSException
	{
		// With checkAuthForConnection, verifyServiceAuth runs first and a refusal throws
		// UNAUTHENTICATED_CLIENT. A grid missing from nameNodeDetails gives null, not an
		// exception.
		if(checkAuthForConnection && !verifyServiceAuth(nameNodeString)){
			throw new DFSException("Unauthenticated DFSClient Usage. Kindly check with DFS Team. DFSGrid:"+nameNodeString+ " Servicename:"+serviceName,DFSConstants.UNAUTHENTICATED_CLIENT);
		}
		LOG.debug("get dfs conn"+ nameNodeDetails);
		DistributedFileSystem dfs=null;
		if(nameNodeString != null && nameNodeDetails.containsKey(nameNodeString))
		{
			DFSGridInfo dfsGridInfo = gridIdVsGridInfo.get(nameNodeString);
			String uri = null;
			Configuration conf = null;
			if(dfsGridInfo != null)
			{
				uri = dfsGridInfo.getClusterUri();
				conf = dfsGridInfo.getConf();
			}
			else
			{
				uri = nameNodeDetails.get(nameNodeString);
			}
			try
			{
				dfs = new DistributedFileSystem();
				// The Configuration is built once per grid from the static settings and cached in
				// its DFSGridInfo, which is created if needed. Later changes to those settings
				// reach new connections only after dropExistingNNConf.
				if(conf == null){
					conf = new Configuration();
					conf.setInt("ipc.client.connect.max.retries", ipcRetries);
					conf.setInt("ipc.client.timeout", ipcClientTimeout);
					conf.setInt("ipc.client.connect.timeout", ipcClientConnectTimeout);
					conf.setInt("dfs.ipc.client.timeout.retries", ipcClientTimeoutRetries);
					if(nameNodeString.startsWith("NNQ")){
						conf.setInt("dfs.min.replication", 1);
					}else{
						conf.setInt("dfs.min.replication", minReplication);
					}
					conf.setInt("dfs.client.write.timeout", writeTimeout);
					conf.setInt("dfs.client.read.timeout", readTimeout);
					conf.setBoolean("dfs.nonblocking.write",nioWrite);
					conf.setInt("dfs.cache.size", dfsCacheSize );
					conf.setLong("dfs.cache.expiry.interval", dfsCacheExpiryInterval) ;
					conf.setLong("dfs.block.size", defaultBlockSize) ;
					conf.setBoolean("dfs.mergeFile.enable",isMergeFile);
					conf.setBoolean("dfs.instrumentation.enable",instrumentation);
					conf.setLong("dfs.max.file.size", defaultMaxFileSizeAllowedToWrite);
					conf.setBoolean("dfs.remote.read", remoteGridReadEnable);
					conf.setBoolean("dfs.read.from.cache", readFromCacheEnable);
					conf.setInt("dfs.client.create.policy.retries", maxRetriesForAlreadyBeingCreated);
					conf.setLong("dfs.client.create.policy.sleeptime", sleepTimeForAlreadyBeingCreated);
					conf.setBoolean("dfs.socks.proxy", socksProxyEnabled);
					conf.setBoolean("dfs.client.block.cache.enable" ,dfsBlockCacheEnable);
					conf.setBoolean("dfs.write.randomize.pipeline", writepipelinerandom);
					if(sslGrids.contains(nameNodeString) && encryptionEnable)
					{
						conf.setBoolean("dfs.rpc.encryption", true);
						conf.setBoolean("dfs.data.encryption", true);
					}
					if(dfsGridInfo != null)
					{
						dfsGridInfo.setNNConf(conf);
					}
					else
					{
						dfsGridInfo = new DFSGridInfo(nameNodeString, nameNodeDetails.get(nameNodeString));
						dfsGridInfo.setNNConf(conf);
						gridIdVsGridInfo.put(nameNodeString,dfsGridInfo);
					}
				}
				dfs.initialize(new URI(uri),conf,leaseCheck);
			}
			catch (ConnectException ce)
			{
				String errorMsg = "getDFSConnection error for "+ nameNodeString+ StringUtils.stringifyException(ce);
				LOG.error(errorMsg);
				pushLog("ANY",errorMsg,DFSConstants.NAMENODE_NOT_AVAILABLE,uri,StringUtils.stringifyException(ce), "NAMENODE_NOT_AVAILABLE");
				// A ConnectException is rethrown with NAMENODE_NOT_AVAILABLE, which the pool
				// pickers count as a connection failure. Other errors are rethrown without that
				// code.
				throw new DFSException("Connection to NameNode: "+ nameNodeString+" uri "+ uri+ " not available ",ce ,DFSConstants.NAMENODE_NOT_AVAILABLE);
			}

			catch (Exception e)
			{
				String errorMsg = "Error while getting DFS Client Connection to "+ nameNodeString+ " uri "+ uri;
				LOG.error(errorMsg, e);
				pushLog("ANY",errorMsg,DFSConstants.SOCKET_TIMEOUT,uri,StringUtils.stringifyException(e), "SOCKET_TIMEOUT");
				throw new DFSException(e.getMessage(),e);
			}
		}
		return dfs;
	}

	static void pushLog(String action,String path,int errorCode, String requestIp,String errMsg, String errorName)
	{
		LogsClient.pushDFSClientLogMessage(action,path,errorCode, requestIp, errMsg,errorName);
	}
	
	private static boolean doServiceLevelAuth(DistributedFileSystem dfs) throws IOException
	{
		// Fills parallel name and key arrays in one pass over serviceVsKey, so index i of each
		// array belongs to the same service.
		int servKeyLen = serviceVsKey.size();
		String[] servNameList = new String[servKeyLen];
		String[] servKeyList = new String[servKeyLen];
		Iterator<Map.Entry<String, String>> iter = serviceVsKey.entrySet().iterator();
		int idx = 0;
		while (iter.hasNext()) 
		{
            Map.Entry<String, String> entry = iter.next();
            servNameList[idx] = entry.getKey();
            servKeyList[idx] = entry.getValue();
            ++idx;
        }
		return dfs.doServiceAuth(servNameList, servKeyList);
	}
	
	public static boolean verifyUserContext(DFSClient dfsClient)
	{
		LOG.debug("VerifyUserContext called : " +dfsClient.getBasePath() + " from thread local " + tl.get());
		if (dfsClient.getBasePath() == null)
		{
			LOG.info("Verify User context failed, since basePath is null");
			return false;
		}
		HashMap temp = tl.get();
		if(temp != null && temp.get("basePath").equals(dfsClient.getBasePath()))
		{
			return true;
		}
		else
		{
			LOG.info("VerifyUserContext failed : " + dfsClient.getBasePath() + " from thread local " + tl.get());
		}
		return false;
	}

	static class NameNodeCapacityMonitor implements Runnable
	  {
	    /**
	     * Runs a stats pass first and then sleeps nameNodeCapacityMonitorInterval (60000 ms). The
	     * first pass, which authenticateWithAllGrids waits for, therefore starts as soon as the
	     * thread does.
	     */
	    public void run()
	    {
	      while(true)
	      {
	        try {
	        populateNameNodeStats();
	        Thread.sleep(nameNodeCapacityMonitorInterval);
	       }
	       catch (InterruptedException e)
	       {
	         continue;
	       }   
	       catch(Exception ie)
	       {
	           LOG.warn("NameNodeCapacityMonitor thread received exception. "+StringUtils.stringifyException(ie));
	       }
	    }
	  }
	}
	
	private static void populateNameNodeStats()
	{
		// For each grid it reads the namenode's stats without an auth check. Capacity goes to
		// nameNodeUsage, and the rest goes to its consumers: rate limits, remote DR and replicator
		// details, read-cache details, standby info, archival availability and the service-auth
		// flag. A failure for one grid is logged and the loop goes on, leaving that grid's cached
		// usage as it was. isNameNodeStatsInit is set after the first full pass even if every grid
		// failed.
		Iterator<String> itr = nameNodeDetails.keySet().iterator();
		while (itr.hasNext())
		{
			String nameNodeString = itr.next();
			int capacity = -1;
			try
			{
				JSONObject nnStat = getNameNodeStat(nameNodeString);
				String uri = nameNodeDetails.get(nameNodeString);
				if(nnStat != null)
				{
					capacity = (nnStat.getJSONObject("RT")).getInt("capacity");
					try
					{
						JSONObject rateLimits = (JSONObject)(nnStat.has("rateLimits") ? nnStat.get("rateLimits") : null);
						if(serviceName!= null && rateLimits != null)
						{
							String prefix = "http://";
							String nn = uri.substring(uri.indexOf(prefix)+prefix.length());
							RateLimiterUtil.updateLimitsForNN(nn,rateLimits);
						}
						else
						{
							LOG.debug("rateLimits is null in nnstat for nn:"+nameNodeString);
						}
					}catch(Exception e){
						LOG.info("Exception while getting ratelimiter details from NN ",e);
					}
					String nnip = nameNodeDetails.get(nameNodeString).split("http://")[1];
					//Remote Details
					JSONObject  remoteDetails = (JSONObject) (nnStat.has("remoteDetails") ? nnStat.get("remoteDetails") : new JSONObject().put("isAvailable",false));
					boolean isRemoteUsable = remoteDetails.has("isAvailable") && remoteDetails.getBoolean("isAvailable");
					RemoteSyncMonitor.putRemoteDRDetails(nnip,remoteDetails);

					//DRReplicatorDetails
					JSONObject drrDetails = nnStat.has("drrDetails") ? nnStat.getJSONObject("drrDetails") : null;
					DRRequestHandler.putDRReplicatorDetails(nameNodeString,drrDetails);
					
					
					JSONObject nuginxDetails = (JSONObject) (nnStat.has("nginxDetails") ? nnStat.get("nginxDetails") : null);
					if(nuginxDetails != null)
					{
					
						boolean isReadCacheEnabled = nuginxDetails.getBoolean("isReadCacheEnabled");
						RateLimiterUtil.setIsReadCacheEnabled(nameNodeString, isReadCacheEnabled);
						if(isReadCacheEnabled)
						{
							namenodeVsNginxDetails.put(nameNodeString, nuginxDetails.toString());
						}
						else
						{
							namenodeVsNginxDetails.remove(nameNodeString);
						}
					}
					//StandbyNNDetails..
					JSONObject standbyNNInfo = (JSONObject)(nnStat.has("standbyNNInfo") ? nnStat.get("standbyNNInfo") : null);
					if(standbyNNInfo!=null)
					{
						String standbyNNIp= standbyNNInfo.has("standByNameNodeIp") ? standbyNNInfo.getString("standByNameNodeIp") : null;
						boolean isStandByUsable= standbyNNInfo.has("isStandByNamenodeReady") && standbyNNInfo.getBoolean("isStandByNamenodeReady");
						String activeNNIp = standbyNNInfo.has("activeNameNodeIp") ? standbyNNInfo.getString("activeNameNodeIp") : null;
						DFSGridInfo info = gridIdVsGridInfo.get(nameNodeString);
						if(info == null)
						{
							info= new DFSGridInfo(nameNodeString,uri);
						}
						info.setStandByIp(standbyNNIp);
						if(allowStandbyNonWriteOps)
						{
							info.setStandByUsable(isStandByUsable);
						}
						else 
						{
							info.setStandByUsable(false);
						}
						info.setActiveIp(activeNNIp);
						info.setIsRemoteUsable(isRemoteUsable);
						gridIdVsGridInfo.put(nameNodeString,info);
					}
					//ArchivalDetails
					JSONObject archivalStorageInfo = (JSONObject)(nnStat.has("archivalStorageInfo") ? nnStat.get("archivalStorageInfo") : null);
					if(archivalStorageInfo!=null)
					{
						boolean archivalAvailability= archivalStorageInfo.has("archivalAvailability") && archivalStorageInfo.getBoolean("archivalAvailability");
						DFSGridInfo info = gridIdVsGridInfo.get(nameNodeString);
						if(info == null)
						{
							info = new DFSGridInfo(nameNodeString,uri);
						}
						info.setArchivalSpaceAvailability(archivalAvailability);
					}

					// Unlike validateAuthConfigForGrid, a change here only updates the flag and
					// does not start authentication.
					JSONObject serviceAuthInfo = (JSONObject)(nnStat.has("serviceAuthInfo") ? nnStat.get("serviceAuthInfo") : null);
					if(serviceAuthInfo == null){
						gridVsAuthEnable.put(nameNodeString,false);
					}else {
						boolean serviceAuthEnable = serviceAuthInfo.has("serviceAuthEnable") && serviceAuthInfo.getBoolean("serviceAuthEnable");
						if(gridVsAuthEnable.getOrDefault(nameNodeString,false)!=serviceAuthEnable) {
							gridVsAuthEnable.put(nameNodeString,serviceAuthEnable);
						}
					}
				}
			}catch (Exception e)
			{
				LOG.warn("Error while getting NameNodeStats :: "+StringUtils.stringifyException(e));
			}
			if (capacity != -1)
			{
				nameNodeUsage.put(nameNodeString, new Integer(capacity).toString());
				if (capacity > nnCapacityThreshold)
				{
					limitReachedNamenodes.add(nameNodeString);
				}
				else
				{
					availableNamenodes.add(nameNodeString);
				}
			}
		}
		isNameNodeStatsInit = true;
	}
	
	private static JSONObject getNameNodeStat(String nameNodeString) throws DFSException
	{
		// Opens a temporary connection without the auth check, so stats can be read before
		// authentication, and always closes it. It returns null when the grid is unknown.
		JSONObject nnStat = null;
		DistributedFileSystem dfs=null;
		try
		{
			dfs = getDFSConnection(nameNodeString, false,false);
			if(dfs != null)
			{
				nnStat = dfs.getNameNodeStatForService(getServiceName());
			}
		}
		catch(DFSException e)
		{
			throw e;
		}
		catch(IOException e)
		{
			throw new DFSException(e.getMessage(),e);
		}
		finally
		{
			closeDistributedFileSystem(dfs);
		}
		return nnStat;
	}
	
	private static int getNameNodeCapacity(String nameNodeString) throws DFSException
	{
		// Like getNameNodeStat but with the auth check, and it returns -1 when the grid is
		// unknown.
		int capacity = -1;
		DistributedFileSystem dfs=null;
		
		try
		{
			dfs = getDFSConnection(nameNodeString, false);
			if(dfs != null)
			{
				capacity = dfs.getNameNodeCapacity();
			}
		}
		catch(DFSException e)
		{
			LOG.info("Error while getting NameNodeCapacity :: "+StringUtils.stringifyException(e));
			throw e;
		}
		catch(IOException e)
		{
			throw new DFSException(e.getMessage(),e);
		}
		finally
		{
			closeDistributedFileSystem(dfs);
		}
		return capacity;
	}
	
	private static void closeDistributedFileSystem(DistributedFileSystem dfs)
	{	
		try
		{
			if(dfs != null)
			{
				dfs.close();
			}
		}
		catch(Exception e)
		{
			LOG.warn("Error while closing DistributedFileSystem "+ e.getMessage(),e);
		}
	}

	public static long getDefaultBlockSize(long defaultBlockSize) {
		// conf is created when the class loads, so the configured dfs.block.size is read from it,
		// or the argument when that key is absent.
		if(conf != null) {
			return conf.getLong("dfs.block.size", defaultBlockSize);
		}
		return 67108864; //64MB
  }

	public static int getDFSClientMode() {
		// READ_ONLY_CLIENT only when app.readonly.mode was true when the class loaded.
		return dfsClientMode;
	}
}
