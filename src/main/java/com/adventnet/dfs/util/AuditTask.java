/*
 * Timer task that emits empty records on a set of loggers, chosen by the node type given at
 * construction. For "NameNode" it touches three NameNode logs on every run. During hour 0 it also
 * touches the transaction log and pushes full name-node stats. For "DataNode" it touches the file
 * log only during hour 0.
 */
package com.adventnet.dfs.util;

import java.util.Calendar;
import java.util.Map;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.DataNode;
import org.apache.hadoop.dfs.LogsClient;
import org.apache.hadoop.dfs.NameNode;

public class AuditTask extends TimerTask {

	public static final Log LOG = LogFactory.getLog("com.adventnet.util.AuditTask");
	private String host ;
	private String type ;

	public AuditTask(String host, String type) {
		this.host =  host;
		this.type =  type;
	}


	@Override
	public void run() {

		// Lines holding this logger's name and a colon are skipped by
		// AuditLogCollector.writeContent.
		LOG.warn("");
		if(type.equalsIgnoreCase("NameNode")) {
			NameNode.drTransactionLog.debug("");
			NameNode.REMTRANLOG.debug("");
			NameNode.ERRMETRICSLOG.debug("");
			Calendar cal = Calendar.getInstance(); 
	        cal.setTimeInMillis(System.currentTimeMillis());
			// Fires on every run that lands between midnight and 00:59, so how many times depends
			// on the schedule.
			if(cal.get(Calendar.HOUR_OF_DAY) == 0){
				NameNode.transactionLog.debug("");
				try{
					Map<String,Object> stats = NameNode.getFullNamenodeStats();
						LogsClient.pushNameNodestats(stats);
				} 
				catch (Exception e) {
					LOG.warn("Exception while getting namenodemetrics",e);
				}
			}	
		} 
		if(type.equalsIgnoreCase("DataNode")) {
			Calendar cal = Calendar.getInstance(); 
	        cal.setTimeInMillis(System.currentTimeMillis());
			if(cal.get(Calendar.HOUR_OF_DAY) == 0){
				DataNode.FILELOG.debug("");
			}	

		}

	}
}
