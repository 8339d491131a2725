/*
 * Moves the blocks listed in an input file onto less-used datanodes. run() first calls init(),
 * which signs requests, reads the rack settings, connects to the master namenode and loads the
 * datanode lists once before a refresher daemon keeps them current. It then starts a bounded
 * worker pool and a consumer thread, and streams block ids from the file into a shared queue. The
 * consumer resolves each id to a LocatedBlock, trying the slave namenode first and the master
 * second, and hands it to a BlockMover on the pool. chooseTargets hands out destinations and
 * counts each pick in targetDNVsCount until removeTargetDNCount lowers the count again.
 */
package com.adventnet.dfs;

import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.util.DFSPortConstants;
import com.zoho.zdfs.util.Daemon;
import com.zoho.zdfs.util.StringUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.DatanodeInfo;
import org.apache.hadoop.dfs.DistributedFileSystem;
import org.apache.hadoop.dfs.LocatedBlock;
import org.apache.hadoop.dfs.SecuritySign;
import org.json.JSONObject;

/**
 * Rebalances blocks between datanodes - the block ids are read from an input file and each block is moved to an under-utilized target node.
 */
public class ReBalancer implements Runnable {

	public static final Log LOG = LogFactory.getLog(ReBalancer.class.getName());

	private String clusterIp;
	private String gridName;
	private String authKey;
	private String slaveIp;

	private DistributedFileSystem masterDfs = null;
	private DistributedFileSystem slaveDfs = null;
	private Configuration conf;

	/**
	 * Hand-off between run(), which fills it from the input file, and QueueProcessor, which drains
	 * it; run() holds off while it holds more than 1000 entries.
	 */
	private BlockingQueue<String> queue = new LinkedBlockingQueue<>();

	/**
	 * Number of times chooseTargets has handed out each target name, lowered again by
	 * removeTargetDNCount; it is guarded by its own monitor.
	 */
	private HashMap<String,Integer> targetDNVsCount = new HashMap<>();
	/**
	 * Names of datanodes below minDiskUsageForTarget, ordered least used first by the refresher;
	 * archival nodes are kept apart in the next list.
	 */
	private List<String> underUtilizedNodes = new ArrayList<>();
	private List<String> underUtilizedArchNodes = new ArrayList<>();
	/**
	 * Maps each datanode name to its latest info and is rebuilt on each refresh from the nodes
	 * with non-zero capacity.
	 */
	private Map<String,DatanodeInfo> dnVsInfoMap = new HashMap<>();

	private ExecutorService executorService;
	/**
	 * Upper bound on worker threads and also the capacity of the pool's task queue.
	 */
	private int maxThreadPoolCount = 50;
	private boolean uniqueRack = false;
	private boolean rackAwareness = false;
	/**
	 * Path of the newline-separated block id list, set from the command line by main.
	 */
	private static String inputFile = null;
	/**
	 * Percent-used threshold: only nodes strictly below it become targets.
	 */
	private int minDiskUsageForTarget = 80;
	private int maxDiskUsageForReBalance = 90;
	private int readTimeOut = 5000;
	private int connectTimeOut = 5000;
	
    /**
     * Number of distinct other-replica racks below which targets on those racks are excluded.
     */
    private static final int MIN_REPLICATION = 2;
	/**
	 * Most concurrent selections a single target may hold; for example, a node counted at 2 is
	 * skipped until a release brings it back to 1.
	 */
	private int maxTargetUsage = 2;
	
	public ReBalancer(String clusterIp, String gridName, String authKey){
		this.clusterIp = clusterIp;
		this.gridName = gridName;
		this.authKey = authKey;
	}

	/**
	 * Order matters: the grid signature is registered before the signed config request, the master
	 * DFS must exist before refreshDN queries it, and one synchronous refreshDN fills the target
	 * lists before the daemon takes over periodic refreshes.
	 */
	public void init() throws Exception{

		conf = new Configuration();
		SecuritySign.addSecuritySign(this.gridName, this.authKey);
		getRackAwareConfig();
		setMasterDFS();
		ReBalancerRefresher reBalancerRefresher = new ReBalancerRefresher(this);
		reBalancerRefresher.refreshDN();
		new Daemon(reBalancerRefresher).start();
	}

	public void initializeThreadPool (){
		ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("dfs-block-balancer-pool-%d").build();

		// With one core thread and a queue of maxThreadPoolCount, extra threads start only when
		// the queue is full; once 50 threads are running and 50 tasks are waiting, the handler
		// makes submit block rather than throw.
		executorService = new ThreadPoolExecutor(1, maxThreadPoolCount, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(maxThreadPoolCount), threadFactory, new BlockingRejectedExecutionHandler());
	}
	
	public void initializeQueueProcessor() {
		QueueProcessor queueProcessor = new QueueProcessor(queue,this);
		new Thread(queueProcessor).start();
	}

	public void setMasterDFS() throws IOException, URISyntaxException {

		masterDfs = new DistributedFileSystem();
		URI uri = new URI("http://" + this.clusterIp);
		masterDfs.initialize(uri, conf, false);
	}

	public void getRackAwareConfig() throws Exception {
		DataInputStream in = null;
		try {
			String hostName = this.clusterIp.split(":")[0];
			// The namenode's info port serves its configuration as JSON; only the host part of
			// clusterIp is reused, so host:port yields host.
			StringBuffer str = new StringBuffer("http://" + hostName + ":" + DFSPortConstants.NAMENODE_OLD_INFO_PORT + "/stats?req=conf");
			final URL url = new URL(str.toString());
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(this.connectTimeOut);
			connection.setReadTimeout(this.readTimeOut);
			connection = SecuritySign.signURLConnection(connection, this.gridName);
			in = new DataInputStream(connection.getInputStream());
			JSONObject miscellaneous = new JSONObject(new String(ByteStreams.toByteArray(in))).getJSONObject("MISCELLANEOUS");
			// Each setting is an object whose first key maps to the boolean value; the key name is
			// not fixed, so it is read through names().
			uniqueRack = miscellaneous.getJSONObject("dn.unique.rack").getBoolean(miscellaneous.getJSONObject("dn.unique.rack").names().getString(0));
			rackAwareness = miscellaneous.getJSONObject("dn.rack.aware").getBoolean(miscellaneous.getJSONObject("dn.rack.aware").names().getString(0));
		}catch(final Exception e){
			LOG.warn("Exception while getting rack config for grid: "+this.gridName, e);
			// Rethrown so that init, and with it run, stops before any block is processed without
			// rack settings.
			throw e;
		}
		finally{
			if ( in != null ) {
				try{
					in.close();
				}
				catch(IOException e){
					LOG.warn(StringUtils.stringifyException(e));
				}
			}
		}
	}
	
	@Override
	public void run() {

		BufferedReader reader = null;
		try {
			init();
			initializeThreadPool();
			initializeQueueProcessor();
			if(new File(inputFile).exists() == false) {
				throw new IOException(inputFile + "not exist");
			}
			reader = new BufferedReader(new FileReader(inputFile));
			String blockId = reader.readLine();
			while(blockId != null) {
				// While the queue is full, the current blockId is held and retried after the pause
				// rather than reading ahead, so no id is skipped.
				if(queue.size() > 1000) {
					this.sleep(5,TimeUnit.SECONDS);
					continue;
				}
				queue.add(blockId);
				blockId = reader.readLine();
			}
		}catch(Exception e) {
			// A missing file or a failed init ends only this loop; threads that have already
			// started keep running.
			LOG.error(StringUtils.stringifyException(e));
		}
	}

	public synchronized void addInQueue(String blockId){
		queue.add(blockId);
	}
	
	public class BlockingRejectedExecutionHandler implements RejectedExecutionHandler {

		@Override
		public void rejectedExecution(Runnable r,
				ThreadPoolExecutor executor) {
			try {
				// put waits until the pool frees a queue slot, turning overload into a pause for
				// the submitting QueueProcessor.
				executor.getQueue().put(r);
			} catch (InterruptedException e) {
				// The interrupt flag is restored before failing so the submitting thread can see
				// it.
				Thread.currentThread().interrupt();
				throw new RejectedExecutionException("Task interrupted while waiting to be queued", e);
			}
		}
	}

	private class QueueProcessor implements Runnable{

		private BlockingQueue<String> queue = null;
		ReBalancer reBalancer = null;

		QueueProcessor(BlockingQueue<String> queue, ReBalancer reBalancer) {
			this.queue = queue;
			this.reBalancer = reBalancer;
		}
		
		@Override
		public void run() {
			LOG.info("Starting Queue Processor Thread...");
			// Never exits: an empty queue is polled again every 5 seconds, and a failure on one
			// block is logged before the loop moves on.
			while(true){
				String blockId = queue.poll();
				if(blockId  == null ){
					sleep(5,TimeUnit.SECONDS);
					continue;
				}
				try {
					LocatedBlock lb = getLocatedBlock(blockId);
					// A null block, returned when neither namenode connection exists, is skipped.
					if(lb != null){
						executorService.submit(new BlockMover(lb, reBalancer));
					}
				} catch (Exception e) {
					LOG.info("Exception while submitting task for block: "+ blockId,e);
				}
			}
		}
	}
	
	private LocatedBlock getLocatedBlock(String blockId)
			throws IOException {

		LocatedBlock lb = null;
		// The slave namenode is tried first; any slave failure falls through to the master, and a
		// master failure is rethrown as IOException.
		if (slaveDfs != null) {
			try {
				lb = slaveDfs.getLocatedBlock(blockId);
				return lb;
			} catch (Exception e) {
				LOG.info("Unable to get Located Block from slave namenode for blockId: "+ blockId +"\n"+StringUtils.stringifyException(e));
			}
		}

		if (masterDfs != null) {
			try {
				lb = masterDfs.getLocatedBlock(blockId);
			} catch (Exception e) {
				throw new IOException("Unable to get Located Block from slave and master namenode for grid: "+this.gridName+", blockId: "+blockId+"\n" + e.getMessage());

			}
		}
		return lb;
	}
	
	/**
	 * Choose a target node from given list
	 * 
	 * @param sourceDNList
	 * @param sourceDN
	 * @param isArchived
	 * @return DatanodeInfo object for target
	 * @throws IOException
	 */
	protected synchronized DatanodeInfo chooseTargets(DatanodeInfo[] sourceDNList, DatanodeInfo sourceDN, boolean isArchived) throws IOException {

		// Works on a copy so the shared lists stay unchanged; the copy keeps the refresher's
		// least-used-first order.
		List<String> targetDNList = new ArrayList<>(isArchived?underUtilizedArchNodes:underUtilizedNodes);
		Set<String> sourceDNRacks = new HashSet<>();
		List<String> toRemove = new ArrayList<>();
		DatanodeInfo target = null;
		
		// Drops names with no current info or with zero capacity, then every node that already
		// holds a replica.
		for(String targetDN :targetDNList) {
			DatanodeInfo node = dnVsInfoMap.get(targetDN);
			if(node != null && node.getCapacity() != 0) {
				continue;
			}
			toRemove.add(targetDN);
		}
		
		for (DatanodeInfo srcDNInfo : sourceDNList) {
			if(toRemove.contains(srcDNInfo.getName()) == false) {
				toRemove.add(srcDNInfo.getName());
			}
		}
		
		// Racks are collected only from replicas other than sourceDN, the one the block is being
		// moved away from.
		if(isRackAware() || isArchived) {
			for (DatanodeInfo srcDN : sourceDNList) {
				if (srcDN.getName().equals(sourceDN.getName()) == false) {
					sourceDNRacks.add(srcDN.getNetworkLocation());
				}
			}

			// When racks must be unique, fewer than two other racks hold the block, or the block
			// is archival, targets on those racks are dropped. For example, other replicas both on
			// rack r1 give one rack, which is below MIN_REPLICATION, so r1 nodes are excluded even
			// if racks need not be unique.
			if(isUniqueRack() || sourceDNRacks.size() < MIN_REPLICATION || isArchived) {
				for(String targetDN :targetDNList) {
					DatanodeInfo dnInfo = dnVsInfoMap.get(targetDN);
					if((dnInfo != null && sourceDNRacks.contains(dnInfo.getNetworkLocation()) == false) || toRemove.contains(targetDN)){
						continue;
					}
					toRemove.add(targetDN);
				}
			}
		}
		
		for(String node :toRemove) {
			targetDNList.remove(node);
		}

		// Throws when filtering leaves no candidate; the null returned below instead means
		// candidates exist but all are at maxTargetUsage.
		if(targetDNList.size() == 0){
			throw new IOException("No targets are available for Block Copy");
		}
		
		// First fit in list order: the least-used candidate whose count is under maxTargetUsage
		// wins, and its count is raised by one.
		synchronized (targetDNVsCount) {
			for(String targetDN :targetDNList) {
				int count = targetDNVsCount.getOrDefault(targetDN, 0);
				if(count < this.maxTargetUsage) {
					target = dnVsInfoMap.get(targetDN);
					if (target != null) {
						targetDNVsCount.put(targetDN, count + 1);
						return target;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Reduce the target usage count
	 * @param dnName
	 */
	protected void removeTargetDNCount(String dnName) {
		// dnName must already have a count from chooseTargets, because the stored value is unboxed
		// directly.
		synchronized (targetDNVsCount) {
			int count = targetDNVsCount.get(dnName);
			targetDNVsCount.put(dnName, count-1);
		}
	}
	
	/**
	 * Set the all DataNodeInfo list with new data
	 * @param dnInfoList
	 */
	protected void setDnVsInfoMap(List<DatanodeInfo> dnInfoList) {
		// Contents are replaced whole under the map's monitor, so a refresh does not mix new
		// entries with nodes from an earlier refresh.
		synchronized (dnVsInfoMap) {
			this.dnVsInfoMap.clear();
			for(DatanodeInfo dnInfo :dnInfoList) {
				dnVsInfoMap.put(dnInfo.getName(), dnInfo);
			}
		}
	}

	/**
	 * Update the list of underUtilized nodes
	 * @param dnList
	 */
	protected void setUnderUtilizedNodes(List<String> dnList) {
		// Replaced whole under the list's own monitor; the order given by the refresher is kept.
		synchronized(this.underUtilizedNodes) {
			this.underUtilizedNodes.clear();
			for(String dn :dnList) {
				underUtilizedNodes.add(dn);
			}
		}
	}

	/**
	 * Update the list of underUtilized archive nodes
	 * @param dnList
	 */
	protected void setUnderUtilizedArchNodes(List<String> dnList) {
		synchronized(this.underUtilizedArchNodes) {
			this.underUtilizedArchNodes.clear();
			for(String dn :dnList) {
				underUtilizedArchNodes.add(dn);
			}
		}
	}
	
	protected void setSlaveIp(String slaveIp){
		this.slaveIp = slaveIp;
	}
	
	protected DistributedFileSystem getMasterDFS() {
		return masterDfs;
	}

	protected DistributedFileSystem getSlaveDFS(){
		return slaveDfs;
	}
	
	protected void setSlaveDFS(DistributedFileSystem slaveDFS){
		this.slaveDfs = slaveDFS;
	}
	
	protected Configuration getConf(){
		return this.conf;
	}
	
	/**
	 * An interrupt only cuts the wait short and is logged.
	 */
	private void sleep(long interval, TimeUnit timeUnit){
		 try {
			Thread.sleep(timeUnit.toMillis(interval));
		} catch (InterruptedException e) {
        	LOG.debug("Sleep Interrupted...");
		}
	}
	
	protected String getNameNodeUri() {
		return "http://"+ this.clusterIp;
	}

	/**
	 * Arguments, in order: namenode host:port, grid name, auth key, input file, min disk usage for
	 * targets, and max disk usage for rebalance; run() then executes on the main thread.
	 */
	public static void main(String[] args) throws Exception {
		String clusterIp = args[0];
		String gridName = args[1];
		String authKey = args[2];
		inputFile = args[3];

		ReBalancer blockBalancer = new ReBalancer(clusterIp,gridName,authKey);
		blockBalancer.setMinDiskUsageForTarget(Integer.parseInt(args[4]));
		blockBalancer.setMaxDiskUsageForReBalance(Integer.parseInt(args[5]));
		blockBalancer.run();
	}

	public String getSlaveIp() {
		return slaveIp;
	}
	
	public String getClusterIp() {
		return clusterIp;
	}

	public boolean isRackAware() {
		return rackAwareness;
	}
	
	public boolean isUniqueRack(){
		return uniqueRack;
	}
	
	public int getMinDiskUsageForTarget() {
		return minDiskUsageForTarget;
	}

	public int getMaxDiskUsageForReBalance() {
		return maxDiskUsageForReBalance;
	}

	public void setMaxDiskUsageForReBalance(int maxDiskUsageForReBalance) {
		this.maxDiskUsageForReBalance = maxDiskUsageForReBalance;
	}

	public void setMinDiskUsageForTarget(int minDiskUsageForTarget) {
		this.minDiskUsageForTarget = minDiskUsageForTarget;
	}
	
	public String getGridName(){
		return this.gridName;
	}
}
