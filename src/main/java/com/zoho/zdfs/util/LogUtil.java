/*
 * Holds two shared Commons Logging loggers, one for error reports and one for DFS read
 * transactions.
 */
package com.zoho.zdfs.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogUtil
{	
	public static final Log ERROR_LOG = LogFactory.getLog("org.apache.hadoop.dfs.ErrorReport");
	public static final Log DFS_READ_TX_LOG     = LogFactory.getLog("org.apache.hadoop.dfs.DFSReadTransaction");	
}
