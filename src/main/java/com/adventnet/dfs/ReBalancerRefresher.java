/*
 * Keeps the ReBalancer's view of the cluster current. Every five minutes, run() first reconnects
 * to the standby namenode if its address has changed, then calls refreshDN. refreshDN reads
 * datanode stats, slave first and master as fallback, and publishes a capacity-filtered node map
 * plus two least-used-first target lists, one archival and one normal. ReBalancer.init also calls
 * refreshDN once directly, so the lists exist before this loop starts.
 */
package com.adventnet.dfs;

import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.util.StringUtils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.DatanodeInfo;
import org.apache.hadoop.dfs.DistributedFileSystem;
import org.json.JSONObject;

/**
 * Utility class to fetch slave ip from the given master.
 * Refresh DataNode Details for every given interval
 */
class ReBalancerRefresher implements Runnable {
	
	public static final Log LOG = LogFactory.getLog(ReBalancerRefresher.class.getName());
	
	private boolean shouldRun = true;
	/**
	 * Five minutes in milliseconds.
	 */
	private long sleepInterval = 5 * 60 * 1000;
	ReBalancer reBalancer = null;
	
	ReBalancerRefresher(ReBalancer reBalancer){
		this.reBalancer = reBalancer;
	}

	@Override 
	public void run(){
		while(shouldRun){
			refreshSlaveDFS();
			refreshDN();
			sleep(sleepInterval);
		}
	}
	
	/**
	 * Refresh the DataNodeStats and the under-utilized node lists
	 */
	protected void refreshDN() {

			try{
				DatanodeInfo[] dnStats = getDataNodeStats(reBalancer.getSlaveDFS(), reBalancer.getMasterDFS());
				List<DatanodeInfo> dnStatsList = new ArrayList<>();
				List<String> archDNStats = new ArrayList<>();
				List<String> normalDNStats = new ArrayList<>();
	        	for (DatanodeInfo dnInfo : dnStats) {
	        		// Zero-capacity nodes are dropped here, which also keeps getDNUsedPercent from
	        		// dividing by zero.
	        		if(dnInfo.getCapacity() != 0L) {
	        			dnStatsList.add(dnInfo);
	        		}
	        	}
	        	//For Every refresh, Order the list again, so that Ordered and under limit list gives good target for blocks
	        	dnStatsList.sort((dn1,dn2) -> Float.compare(getDNUsedPercent(dn1), getDNUsedPercent(dn2)));
	        	for (DatanodeInfo dnInfo : dnStatsList) {
	        		// For example, capacity 1000 and remaining 300 give 70 percent, which is below
	        		// a threshold of 80, so the node becomes a target.
	        		if(dnInfo.getCapacity() != 0L && getDNUsedPercent(dnInfo) < reBalancer.getMinDiskUsageForTarget()) {
	        			// Nodes whose network location contains /ARCHIVAL/ go only to the archival
	        			// list.
	        			if(dnInfo.getNetworkLocation().contains("/ARCHIVAL/")) {
	        				archDNStats.add(dnInfo.getName());
	        			}else {
	        				normalDNStats.add(dnInfo.getName());
	        			}
	        		}
	        	}
	        	// Published only after all lists are built; on any exception the previous map and
	        	// lists stay in place.
	        	reBalancer.setDnVsInfoMap(dnStatsList);
	        	reBalancer.setUnderUtilizedNodes(normalDNStats);
	        	reBalancer.setUnderUtilizedArchNodes(archDNStats);
	        }catch(Exception e){
	        	LOG.error("Exception while refreshing DN Details for ReBalancing", e);
	        }
	}
	
	/**
	 * Get used disk percentage from DataNodeInfo
	 * 
	 * @param dnInfo
	 * @return used disk space in percent
	 */
	protected float getDNUsedPercent(DatanodeInfo dnInfo) {
		long capacity = dnInfo.getCapacity();
		long remaining = dnInfo.getRemaining();
		// The cast makes the division floating point; 700 used out of 1000 gives 70.0.
		return (float) (capacity - remaining) / capacity * 100;
	}
	
	/**
	 * Refresh slave dfs when the standby namenode changes
	 */
	private void refreshSlaveDFS() {
		String slaveIp ="";
		try {
			DistributedFileSystem dfs = reBalancer.getMasterDFS();
			Configuration conf = reBalancer.getConf();
			JSONObject gridConfigDetails = dfs.getGridConfigDetail();
			JSONObject standByNNInfo = gridConfigDetails.getJSONObject("dfs.standbynninfo");
			// Without a standby entry, the existing slave connection is left as it is.
			if (standByNNInfo.has("standByNameNodeIp")) {
				slaveIp = standByNNInfo.getString("standByNameNodeIp");
				DistributedFileSystem slaveDFS = reBalancer.getSlaveDFS();
				// Rebuilds when no slave connection exists or when the standby address differs
				// from the stored one; the old connection is closed under its monitor first.
				if (slaveIp != null && (slaveDFS == null||!slaveIp.equals(reBalancer.getSlaveIp()))) {
					DistributedFileSystem newSlaveDFS = null;
					if(slaveDFS != null) {
						synchronized(slaveDFS){
							closeDFS(slaveDFS);
						}
					}
					newSlaveDFS = new DistributedFileSystem();
					URI uri = new URI("http://"+slaveIp);
					newSlaveDFS.initialize(uri, conf, false);
					reBalancer.setSlaveIp(slaveIp);
					reBalancer.setSlaveDFS(newSlaveDFS);
				}
			}	
		} catch (Exception e) {
			LOG.error("Exception while running DN Refresher"+StringUtils.stringifyException(e));
		}
	}

	/**
	 * Get the data node stats
	 * 
	 * @param slaveDfs
	 * @param masterDfs
	 * @return DatanodeInfo Array
	 * @throws IOException
	 */
	private DatanodeInfo[] getDataNodeStats(DistributedFileSystem slaveDfs, DistributedFileSystem masterDfs) throws IOException {
		DatanodeInfo[] dnStats = null;
		// Slave errors are logged and fall back to the master; a master error is rethrown; with
		// neither connection present, null is returned.
		if (slaveDfs != null) {
			try{
				dnStats = slaveDfs.getDataNodeStats();
				return dnStats;
			}catch(Exception e){
				LOG.error("Unable to get DataNodeStats from slave nameNode ",e);
			}
		}
		if (masterDfs != null) {
			try{
				dnStats = masterDfs.getDataNodeStats();
			}catch(Exception e){
				throw new IOException("Unable to get DataNodeStats from slave and master nameNode \n"+StringUtils.stringifyException(e));
			}
		}
		return dnStats;
	}
	
	/**
	 * To close the opened dfs instance.
	 * @param dfs
	 */
	protected void closeDFS(DistributedFileSystem dfs){
		if(dfs != null){
			try {
				// Close errors are logged rather than thrown, so a reconnect can proceed.
				dfs.close();
			} catch (Exception e) {
				LOG.error("Exception while closing DistributedFileSystem",e);
			}
		}
	}
	
	void sleep(long timeInterval){
		try {
			Thread.sleep(timeInterval);
		} catch (InterruptedException e) {
        	LOG.info("Sleep Interrupted...");
		}
	}
}
