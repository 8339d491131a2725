/*
 * Puts a per-namenode permission check in front of file-system calls and keeps the limits behind
 * that check current. Callers run initialize once to set the enable flag, service name, client
 * address and client mode. When limiting is enabled, initialize starts a background task that
 * every five minutes asks each known namenode for its limit settings and passes them to
 * DFSRateLimiterUtil. acquirePermission reads the same static flags, allows the call at once when
 * limiting is off, and otherwise leaves the decision to DFSRateLimiterUtil.
 */
package com.adventnet.dfs.limiter;

import com.adventnet.dfs.DFSClientFactory;
import com.adventnet.dfs.DFSClientPool;
import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.util.StringUtils;

import java.net.InetAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.DistributedFileSystem;
import org.json.JSONObject;

public class DFSRateLimiter {
	public static final Log LOGGER = LogFactory.getLog(DFSRateLimiter.class.getName());
	public static boolean isClient = true;
	/**
	 * Both stay empty until initialize runs, and the refresher uses them as keys into the JSON
	 * each namenode returns.
	 */
	public static String serviceName = "";
	public static String clientIp = "";
	/**
	 * This value is read from the pool once, at class load, and initialize overwrites it
	 * afterwards.
	 */
	public static boolean isDFSRLEnabled = DFSClientPool.getIsClientRLEnabled();
	public static boolean isServiceNameEmpty = false;
	public static Configuration configuration = new Configuration();
	/**
	 * A single thread runs the periodic refresh, so refresh passes run one after another.
	 */
	private static ScheduledExecutorService dfsRLRefresher = Executors.newScheduledThreadPool(1);


	/**
	 * A null namenode id or a disabled limiter returns true without consulting DFSRateLimiterUtil.
	 * A blank service name does not block the call; it only logs a warning, on every call.
	 */
	public static boolean acquirePermission(String nameNodeId, DFSRLOperationConstants dfsOperation, boolean isRemoteConnection, boolean rateLimiterWarn){
		if(nameNodeId == null){
			return true;
		}

		if(!isDFSRLEnabled){
			return true;
		}

		if(isServiceNameEmpty){
			LOGGER.warn("DFS_APPNAME is not set !!.Please set service name in the configuration.properties.");
		}

		return DFSRateLimiterUtil.acquirePermission(nameNodeId, dfsOperation, isRemoteConnection, rateLimiterWarn);
	}
	
	/**
	 * The parameter hides the static field, so the blank-name substitution changes only the local
	 * value, which the class-qualified line then stores. Example: "  " is stored as
	 * NO_SERVICE_NAME and sets isServiceNameEmpty. A null argument throws at trim, which is why
	 * initialize turns null into an empty string first.
	 */
	public static void setServiceName(String serviceName){
		isServiceNameEmpty = serviceName.trim().isEmpty();
		if(isServiceNameEmpty){
			serviceName = "NO_SERVICE_NAME";
		}
		DFSRateLimiter.serviceName = serviceName;
	}
	
	public static void setClientIp(){
		DFSRateLimiter.clientIp = getClientIp();
	}
	
	public static void setIsClient(boolean isClient) {
		DFSRateLimiter.isClient = isClient;
	}
	
	public static void setIsDFSRLEnabled(boolean isDFSRLEnabled){
		DFSRateLimiter.isDFSRLEnabled = isDFSRLEnabled;
	}

	/**
	 * Looks up the local host name, then resolves that name again to get a textual address. Any
	 * failure is logged at info level, and the result falls back to NO_CLIENT_IP.
	 */
	public static String getClientIp(){
		String clientIp = "";
		try {
			String hostName = InetAddress.getLocalHost().getHostName();
			InetAddress inetAddress = InetAddress.getByName(hostName);
			clientIp = inetAddress.getHostAddress();
		}catch(Exception e){
			LOGGER.info("Exception while getClientIp : "+StringUtils.stringifyException(e));
		}
		if(clientIp.isEmpty()){
			clientIp = "NO_CLIENT_IP";
		}
		return clientIp;
	}
									
	/**
	 * The service name and client IP are set before the task is scheduled because every refresh
	 * pass reads them. The first pass runs after 1 second and later passes every 300 seconds.
	 */
	public static void initialize(String serviceName, boolean isDFSRLEnabled, boolean isClient){
		LOGGER.info("Initializing DFSRateLimiter serviceName : "+serviceName+" "+"isClient : "+isClient);

		setIsDFSRLEnabled(isDFSRLEnabled);
		if(serviceName == null){
			serviceName = "";
		}
		setServiceName(serviceName);
		setClientIp();
		setIsClient(isClient);
		if(isDFSRLEnabled){
			dfsRLRefresher.scheduleAtFixedRate(new DFSRateLimiterRefresher(), 1, 300, TimeUnit.SECONDS);
		}
	}

	private static class DFSRateLimiterRefresher implements Runnable {
		public void run() {
			ConcurrentHashMap<String, String> nameNodeIdVsURI = DFSClientPool.getNamenodeVsURI();
			LOGGER.debug("DFSRateLimiterRefresher :: nameNodeIdVsURI :: "+nameNodeIdVsURI);
			// Iterating a ConcurrentHashMap key set is weakly consistent, so a namenode added
			// during a pass may be picked up only on the next pass.
			for(String nameNodeId : nameNodeIdVsURI.keySet()){
				DistributedFileSystem dfs = null;
				try{
					// Each pass opens its own connection for each namenode and closes it in the
					// finally block. An exception is logged for that namenode only, and the loop
					// goes on to the next one.
					dfs = DFSClientFactory.getDFSConnectionForGrid(nameNodeId);
					JSONObject dfsRLConfigJSON = dfs.getRLConfigs(serviceName, clientIp);
					LOGGER.debug("DFSRateLimiterRefresher :: nameNodeId :: "+nameNodeId+" ,dfsRLConfigJSON :: "+dfsRLConfigJSON);
					// A null or empty reply leaves whatever was last stored for this namenode
					// unchanged.
					if(dfsRLConfigJSON != null && !dfsRLConfigJSON.isEmpty()) {
						// A missing flag counts as false, so leaving a key out of the reply turns
						// that level off.
						boolean isGridDefaultRLEnabled = (dfsRLConfigJSON.has("isGridDefaultRLEnabled")) ? dfsRLConfigJSON.getBoolean("isGridDefaultRLEnabled") : false;
						boolean isServiceRLEnabled = (dfsRLConfigJSON.has("isServiceRLEnabled")) ? dfsRLConfigJSON.getBoolean("isServiceRLEnabled") : false;
						boolean isClientIpRLEnabled = (dfsRLConfigJSON.has("isClientIpRLEnabled")) ? dfsRLConfigJSON.getBoolean("isClientIpRLEnabled") : false;
						DFSRateLimiterUtil.updateGridDefaultRLEnabledGrid(nameNodeId,isGridDefaultRLEnabled);
						DFSRateLimiterUtil.updateServiceRLEnabledGrid(nameNodeId,isServiceRLEnabled);
						DFSRateLimiterUtil.updateClientIpRLEnabledGrid(nameNodeId,isClientIpRLEnabled);

						// A missing section is passed on as an empty object rather than skipped.
						JSONObject gridDefaultRLConfigs = (dfsRLConfigJSON.has("gridDefaultRLConfigs")) ? dfsRLConfigJSON.getJSONObject("gridDefaultRLConfigs") : new JSONObject();
						DFSRateLimiterUtil.updateDefaultRLConfigs(nameNodeId, gridDefaultRLConfigs);

						JSONObject serviceVsRLConfigs = (dfsRLConfigJSON.has("serviceVsRLConfigs")) ? dfsRLConfigJSON.getJSONObject("serviceVsRLConfigs") : new JSONObject();
						// Only this process's own service entry is used. When that entry is
						// absent, the stored service limits are removed, so limits from an earlier
						// pass do not stay in force.
						if(serviceVsRLConfigs.keySet().contains(serviceName)) {
							JSONObject serviceRLConfigs = serviceVsRLConfigs.getJSONObject(serviceName);
							DFSRateLimiterUtil.updateServiceRLConfigs(nameNodeId, serviceRLConfigs);
						}else{
							DFSRateLimiterUtil.removeServiceRLConfigs(nameNodeId);
						}

						JSONObject clientIpVsRLConfigs = (dfsRLConfigJSON.has("clientIpVsRLConfigs")) ? dfsRLConfigJSON.getJSONObject("clientIpVsRLConfigs") : new JSONObject();
						// Works like the service lookup but is keyed by client address, including
						// the NO_CLIENT_IP fallback when the address could not be found.
						if(clientIpVsRLConfigs.keySet().contains(clientIp)) {
							JSONObject clientIpRLConfigs = clientIpVsRLConfigs.getJSONObject(clientIp);
							DFSRateLimiterUtil.updateClientIpRLConfigs(nameNodeId, clientIpRLConfigs);
						}else{
							DFSRateLimiterUtil.removeClientIpRLConfigs(nameNodeId);
						}
					}
				} catch (Exception e) {
					LOGGER.info("Exception while DFSRateLimiterRefresher :: nameNodeId :: "+nameNodeId+" : "+StringUtils.stringifyException(e));
				} finally {
					try {
						if (dfs != null) {
							dfs.close();
						}
					} catch (Exception e) {
						LOGGER.info("Exception while closing dfs :: nameNodeId :: "+nameNodeId+" : "+StringUtils.stringifyException(e));
						dfs = null;
					}
				}
			}
		}
	}
}
