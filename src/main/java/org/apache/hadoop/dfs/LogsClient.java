/*
 * Builds flat key/value log records for file-system events (block transactions, name-node and
 * data-node request queues, exceptions, client errors, start-up timings, metrics) and hands each
 * to LogAPI.log under a per-kind stream name. All state is static and shared: nothing is sent
 * until one of the init methods sets the initialized flag, and earlier records are silently
 * dropped. When a grid name was given to init, most senders add it as "dfs_grid_name". Every
 * LogAPI.log call sits in a try block whose catch only logs a warning, so a failed send never
 * reaches the caller.
 */
package org.apache.hadoop.dfs;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.zdfs.util.ReflectionUtils;
import com.zoho.zdfs.util.StringUtils;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogsClient {

	public static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.LogsClient");
	
	/**
	 * Stays false until init is called; every sender checks it and skips LogAPI.log while it is
	 * false.
	 */
	private static boolean initialized = false;
	/**
	 * Null unless set through init(String); only while it is non-null do senders add the
	 * "dfs_grid_name" field.
	 */
	private static String gridName = null;
	/**
	 * Name-node RPC method names whose queue records pushNNQueueLog drops, matched
	 * case-sensitively after splitting the literal on commas.
	 */
	private static HashSet<String> skipTheseNNMethods = Sets.newHashSet(Splitter.on(",")
			.split("sendHeartbeat,getProtocolVersion,blockModified,getNameNodeStatForService,versionRequest,getDRProp,getRemoteNN,register,blockReport,getNameNodeInfo,getNameNodeCapacity"));

	/**
	 * Turns a data-node opcode value into a readable action name for the DN queue records; a code
	 * not found here gives a null action.
	 */
	private static Map<Object, String> opCodeNames = ReflectionUtils.getDeclaredFields4Values(FSConstants.class);

	/**
	 * Holds no instance state; callers use the static members.
	 */
	LogsClient() {}
	/**
	 * Stores the grid name before enabling sending, so the first record already carries it.
	 */
	static void init(String gName){
		gridName = gName;
		initialized = true;
	}

	/**
	 * Enables sending without touching gridName, so a name set earlier stays in use.
	 */
	public static void init(){
		initialized = true;
	}
	/**
	 * Adds the grid name to the caller's map in place, so the same map reused later already holds
	 * that field.
	 */
	static void pushBlockTransactionLog(ZLMap logMessage){
		try {
			if(initialized){
				if(gridName != null){
					logMessage.put("dfs_grid_name", gridName);
				}
				LogAPI.log("dfsblocktransaction", logMessage);
			}
		} catch (Exception e) {
			LOG.warn("Exception in sending message to logserver: "+StringUtils.stringifyException(e));
		}
	}
	
	/**
	 * Same pattern as pushBlockTransactionLog, sent to the block-deletion stream.
	 */
	static void pushBlockDelTransactionLog(ZLMap logMessage){
		try {
			if(initialized){
				if(gridName != null){
					logMessage.put("dfs_grid_name", gridName);
				}
				LogAPI.log("dfsblockdeltransaction", logMessage);
			}
		} catch (Exception e) {
			LOG.warn("Exception in sending message to logserver: "+StringUtils.stringifyException(e));
		}
	}

	/**
	 * Same pattern for name-node transaction records.
	 */
	static void pushNameNodeLogMessage(ZLMap logMessage){
		try {
			if(initialized){
				if(gridName != null){
					logMessage.put("dfs_grid_name", gridName);
				}
				LogAPI.log("dfstransaction", logMessage);
			}
		} catch (Exception e) {
			LOG.warn("Exception in sending message to logserver: "+StringUtils.stringifyException(e));
		}
	}

	/**
	 * Same pattern for name-node read records.
	 */
	static void pushNameNodeReadLogMessage(ZLMap logMessage) {
		try {
			if (initialized) {
				if (gridName != null) {
					logMessage.put("dfs_grid_name", gridName);
				}
				LogAPI.log("dfsreadtransaction", logMessage);
			}
		} catch (Exception e) {
			LOG.warn("Exception in sending message to logserver: "+StringUtils.stringifyException(e));
		}
	}


	
	/**
	 * Null arguments are put into the record unchanged; sending goes through the private overload
	 * below, which adds the grid name and catches failures.
	 */
	static void pushNameNodeExceptionLogMessage(String action,String clientMachine,String exceptionName,String exceptionMsg,String filePath){
		ZLMap logMessage = new ZLMap();
		logMessage.put("action", action);
		logMessage.put("remote_ip", clientMachine);
		logMessage.put("file_path", filePath);
		logMessage.put("exception_name", exceptionName);
		logMessage.put("exception_msg", exceptionMsg);
		pushNameNodeExceptionLogMessage(logMessage);

	}
	
	/**
	 * The skip check runs first, so filtered methods cost no map building; for example
	 * "sendHeartbeat" returns at once, while "create" is sent.
	 */
	public static void pushNNQueueLog(String methodName, int queueTime,
			int processingTime, int numOfConnections, int callQueueLen, String clientMachine){

		if (shouldSkipThisNNMethod( methodName))
			return;

		ZLMap logMessage = new ZLMap();
		// A missing client address is sent as "NA" rather than left out.
		if(clientMachine != null){
			logMessage.put("remote_ip", clientMachine);
		}else{
			logMessage.put("remote_ip", "NA");
		}
		logMessage.put("action", methodName);
		logMessage.put("nnqueue_size", callQueueLen);
		logMessage.put("nnactive_connections", numOfConnections);
		logMessage.put("nnprocessing_time", processingTime);
		logMessage.put("nnqueue_time", queueTime);
		
		pushNNQueueLog(logMessage);

	}

	/**
	 * A null methodName is simply looked up and not found, so it is never skipped.
	 */
	private static boolean shouldSkipThisNNMethod( String methodName) {


		return skipTheseNNMethods.contains(methodName);
	}
	/**
	 * When dropped is true the opcode's name gets a "DROP_" prefix, so the opcode named READ would
	 * be logged as DROP_READ.
	 */
	public static void pushDNQueueLog(Object opCode, String remoteIp, long reqId, long xceiverCount, long writeReqCount,
			long readCount, boolean dropped, String appName){
		ZLMap logMessage = new ZLMap();
		String action=opCodeNames.get(opCode);
		if (dropped) {
			action = "DROP_" + action;
		}
		logMessage.put("action", action);
		logMessage.put("xceivercount", xceiverCount);
		logMessage.put("writecount", writeReqCount);
		logMessage.put("readcount", readCount);
		logMessage.put("remote_ip", remoteIp);
		logMessage.put("reqid", reqId);
		logMessage.put("app_name", appName);

		
		pushDNQueueLog(logMessage);

	}
	
	/**
	 * The byte is boxed before the Object overload is called, so the lookup uses a Byte key;
	 * dropped is false and appName is "NA".
	 */
	public static void pushDNQueueLog(byte opCode, String remoteIp, long reqId, long xceiverCount, long writeReqCount,
			long readCount) {
		pushDNQueueLog(opCode, remoteIp, reqId, xceiverCount, writeReqCount, readCount, false,
				"NA");
	}

	/**
	 * Timing variant with no dropped flag, so the action is always the bare opcode name.
	 */
	public static void pushDNQueueLog(byte opCode, String remoteIp,long reqId, long timeTaken, long queueWaitTime,long timeForOperation,
			long xceiverCount, long writeCount, long readCount,String headers,String appName){
				ZLMap logMessage = new ZLMap();
				String action=opCodeNames.get(opCode);
				logMessage.put("action", action);
				logMessage.put("xceivercount", xceiverCount);
				logMessage.put("writecount", writeCount);
				logMessage.put("readcount", readCount);
				logMessage.put("remote_ip", remoteIp);
				logMessage.put("reqid", reqId);
				logMessage.put("time_taken", timeTaken);
				logMessage.put("time_in_queue", queueWaitTime);
				logMessage.put("timeForOperation", timeForOperation);
				logMessage.put("app_name", appName);
				pushDNQueueLog(logMessage);
			
	}
	
	/**
	 * Shared sender for all DN queue records; it adds the grid name and catches any failure.
	 */
	static void pushDNQueueLog(ZLMap logMessage) {
		try {
			if (initialized) {
				if (gridName != null) {
					logMessage.put("dfs_grid_name", gridName);
				}
				LogAPI.log("dfsdnqueue", logMessage);
			}
		} catch (Exception e) {
			LOG.warn("Exception in sending message to logserver: " + StringUtils.stringifyException(e));
		}
	}

	/**
	 * Private sender reached only through the public pushNNQueueLog after its skip filter.
	 */
	private static void pushNNQueueLog(ZLMap logMessage) {
		try {
			if (initialized) {
				if (gridName != null) {
					logMessage.put("dfs_grid_name", gridName);
				}
				LogAPI.log("dfsnnqueue", logMessage);
			}
		} catch (Exception e) {
			LOG.warn("Exception in sending message to logserver: " + StringUtils.stringifyException(e));
		}
	}
	/**
	 * Private sender for records built by the public pushNameNodeExceptionLogMessage.
	 */
	private static void pushNameNodeExceptionLogMessage(ZLMap logMessage){
		try {
			if(initialized){
				if(gridName != null){
					logMessage.put("dfs_grid_name", gridName);
				}
				LogAPI.log("dfsexception", logMessage);
			}
		} catch (Exception e) {
			LOG.warn("Exception in sending message to logserver: "+StringUtils.stringifyException(e));
		}
	}
	


	/**
	 * Same pattern for data-node request records.
	 */
	static void pushDataNodeLogMessage(ZLMap logMessage){
		try {
			if(initialized){
				if(gridName != null){
					logMessage.put("dfs_grid_name", gridName);
				}
				LogAPI.log("dndfsrequest", logMessage);
			}
		} catch (Exception e) {
			LOG.warn("Exception in sending message to logserver: "+StringUtils.stringifyException(e));
		}
	}
	
	/**
	 * Same pattern for data-node write-request records.
	 */
	static void pushDataNodeWriteLogMessage(ZLMap logMessage){
		try {
			if(initialized){
				if(gridName != null){
					logMessage.put("dfs_grid_name", gridName);
				}
				LogAPI.log("dndfswriterequest", logMessage);
			}
		} catch (Exception e) {
			LOG.warn("Exception in sending message to logserver: "+StringUtils.stringifyException(e));
		}		
	}
	
	/**
	 * remote_ip holds this machine's host name, not a peer's; no grid name is added. blockId must
	 * be non-null: a null makes isEmpty throw, the catch logs a warning and nothing is sent. An
	 * empty string just leaves block_id out.
	 */
	public static void pushDFSApiUsageDetails(String methodName, String path, String gridId, String blockId){
		try {
			if(initialized){
				ZLMap logMessage = new ZLMap();
				logMessage.put("action", methodName);
				logMessage.put("file_path", path);
				logMessage.put("grid_id", gridId);
				logMessage.put("remote_ip", getLocalHost());
				if(!blockId.isEmpty()){
					logMessage.put("block_id", blockId);
				}
				LogAPI.log("dfsapirequest", logMessage);
			}
		} catch (Exception e) {
			LOG.warn("Exception in sending message to logserver: "+StringUtils.stringifyException(e));
		}		
	}
	
	/**
	 * Like pushDFSApiUsageDetails, this reports the local host name and adds no grid name.
	 */
	public static void pushDFSClientLogMessage(String action, String path,int errorCode,String errorMsg, String exceptionTrace,String errorName){
		try {
			if(initialized){
				ZLMap logMessage = new ZLMap();
				logMessage.put("action", action);
				logMessage.put("file_path", path);
				logMessage.put("errorCode", errorCode);
				logMessage.put("errorMsg", errorMsg);
				logMessage.put("exception", exceptionTrace);
				logMessage.put("errorName", errorName);
				logMessage.put("remote_ip", getLocalHost());
				LogAPI.log("dfsclient", logMessage);
			}
		} catch (Exception e) {
			LOG.warn("Exception in sending message to logserver: "+StringUtils.stringifyException(e));
		}
	}
	
	/**
	 * Returns null when the host name cannot be found, so callers put a null remote_ip rather than
	 * failing.
	 */
	static String getLocalHost(){
		String remoteip = null;
		try{
			remoteip =  InetAddress.getLocalHost().getHostName();
		}catch(Exception e){}
		return remoteip;
	}
	
	public static boolean isInitialized(){
		return initialized;
	}

	/**
	 * The caller's map is set as the ZLMap's map field instead of being copied entry by entry.
	 */
	public static void pushNameNodestats(Map<String, Object> statsmap) {
		try {
			ZLMap stats=new ZLMap();
			stats.map=statsmap;
			if(initialized){
				if(gridName != null){
					stats.put("dfs_grid_name", gridName);
				}
				LogAPI.log("dfsnamenodestats",stats);
				// The size is logged only at debug level, after the send has succeeded.
				LOG.debug("namenodestats:"+stats.size());
			}
		} catch (Exception e) {
			LOG.warn("Exception in getting stats from namenode: " + StringUtils.stringifyException(e));
		}

	}
	
	/**
	 * Unlike most senders, this adds the grid name before the metric fields.
	 */
	public static void pushNNMetrics(String action,long timeInQ,long timeToProcess,long totaltimetaken){
		try {
			
			if(initialized){
				ZLMap logMessage=new ZLMap();
				if(gridName != null){
					logMessage.put("dfs_grid_name", gridName);
				}
				logMessage.put("action", action);
				logMessage.put("timeInQ", timeInQ);
				logMessage.put("timetoprocess", timeToProcess);
				logMessage.put("totaltime", totaltimetaken);
				
			LogAPI.log("nnmetrics", logMessage);
			}
		} catch (Exception e) {
			LOG.warn("Exception in sending message to logserver: " + StringUtils.stringifyException(e));
		}
	}
	
	/**
	 * Sends the caller's map as given, with no grid name added.
	 */
	public static void pushDRReqLog(ZLMap logMessage){
		try{
			if(initialized){
				LogAPI.log("drrreq",logMessage);
			}
		}catch (Exception e) {
			LOG.warn("Exception in sending message to logserver: "+StringUtils.stringifyException(e));
		}
	}

	/**
	 * Also sends without adding a grid name.
	 */
	public static void pushDfsBlockOperationLog(ZLMap logMessage) {
		try {
			if (initialized) {
				LogAPI.log("blockoperation", logMessage);
			}
		} catch (Exception e) {
			LOG.warn("Exception in sending message to logserver: " + StringUtils.stringifyException(e));
		}
	}
	
	public static void pushBlockMetaLog(String action,String nodeType,String date,String blockId,String blockpath,String trashPath,String datanodeInfo){
		try {
			if (initialized) {
				ZLMap logMessage=new ZLMap();
				logMessage.put("action", action);
				logMessage.put("block_id", blockId);
				logMessage.put("date", date);
				logMessage.put("block_path",blockpath);
				logMessage.put("datanode_info", datanodeInfo);
				logMessage.put("node_type", nodeType);
				// trash_path is left out when null; every other field is put even if null.
				if (trashPath!=null) {
				logMessage.put("trash_path", trashPath);
					
				}
				LogAPI.log("dfsblockmeta", logMessage);
			}
		} catch (Exception e) {
			LOG.warn("Exception in sending message to logserver: " + StringUtils.stringifyException(e));
		}
		
	}
	
	/**
	 * time_taken is endTime minus sTime; for example sTime 1000 and endTime 4500 give 3500, in
	 * whatever unit the caller passes.
	 */
	public static void pushStartUpDNLogs(String action, String machineName,
			String infoPort, String listenPort, long sTime, long endTime,
			long blockCount) {

		ZLMap logMessage = new ZLMap();
		logMessage.put("node_type", "DN");
		logMessage.put("action", action);
		logMessage.put("node_ip", machineName);
		logMessage.put("listen_port", listenPort);
		logMessage.put("info_port", infoPort);
		logMessage.put("start_time", sTime);
		logMessage.put("end_time", endTime);
		logMessage.put("block_count", blockCount);
		logMessage.put("time_taken", (endTime-sTime));
		// The shared start/stop sender adds the grid name and catches failures.
		pushStartStopLogs(logMessage);
	}
	
	public static void pushStartStopLogs(ZLMap logMessage) {
		try {

			if (initialized) {
				if (gridName != null) {
					logMessage.put("dfs_grid_name", gridName);
				}
				LogAPI.log("jvmstartupmetrics", logMessage);
			}
		} catch (Exception e) {
			LOG.warn("Exception in sending message to logserver: " + StringUtils.stringifyException(e));
		}
	}



	/**
	 * operation_type and error_type are always sent as empty strings.
	 */
	public static void pushDfsNNErrorReport(String src, int errorCode,
			String client, String errorMsg, String clientMachine) {

		try {
			if (initialized) {

				ZLMap logMessage = new ZLMap();
				if (gridName != null) {
					logMessage.put("dfs_grid_name", gridName);
				}
				logMessage.put("path", src);
				logMessage.put("error_code", errorCode);
				logMessage.put("client", client);
				logMessage.put("error_msg", errorMsg);
				logMessage.put("remote_ip", clientMachine);
				logMessage.put("operation_type", "");
				logMessage.put("error_type", "");
				
				LogAPI.log("dfsnnerrorreport", logMessage);
			}
		} catch (Exception e) {
			LOG.warn("Exception in sending DfsNNErrorReport to logs Server "
					+ StringUtils.stringifyException(e));
		}
	}

}
