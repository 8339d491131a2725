/*
 * Polls a standby namenode every 30 seconds and publishes whether it is ready to take over in a
 * static flag, which other code reads through isStandByNamenodeReady. The address is set through
 * the static setter; until it is set, or while shouldRun is false, the flag stays false. shutDown
 * makes the loop clear the flag and the address, then exit after its current sleep.
 */
package org.apache.hadoop.dfs;

import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.zoho.zdfs.util.DFSPortConstants;
import com.zoho.zdfs.util.StringUtils;

public class StandByNamenodeMonitor extends Thread{
  public static final Log LOG =
    LogFactory.getLog("org.apache.hadoop.dfs.StandByNamenodeMonitor");
  private static boolean isStandByNamenodeReady=false;
  public static boolean isStandByNamenodeReady(){
   return isStandByNamenodeReady; 
  }
  private boolean shouldRun = true;
  private boolean stopSlaveNNMon = false;
	public static void setStandByNameNodeIp(String standByIp) { 
		standByNameNodeIp=standByIp;
	}

	public static String getStandByNameNodeIp() {
		return standByNameNodeIp;
	}

  private static String standByNameNodeIp=null;
  private String gridName = null;
  public StandByNamenodeMonitor(String gridName){
    this.gridName = gridName;
  }
  
  @Override
  public void run(){
    // The stop flag is checked before polling so that a shutdown also clears the static state. Any
    // failure in a poll sets the flag false, and errors during sleep are logged while the loop
    // goes on.
    while (true) {
      try {
    	if (stopSlaveNNMon) {
    	  isStandByNamenodeReady = false;
    	  standByNameNodeIp = null;
    	  break;
    	}
    	if (shouldRun && standByNameNodeIp != null) {
    	  try {
            isStandByNamenodeReady = isSlaveReadyForTakeOver();
    	  }catch (Exception e) {
    		isStandByNamenodeReady = false;
    	  }
    	}else {
    	  isStandByNamenodeReady = false;
    	}
        Thread.sleep(30*1000);
      } catch (Exception e) {
        LOG.info("Exception in StandByNameNodeMonitor:"+StringUtils.stringifyException(e));
      }
    }
  }
  public boolean getShouldRun(){
	return shouldRun;
  }
  public void setShouldRun(boolean shouldRun) {
	this.shouldRun = shouldRun;
  }
    
  public boolean isSlaveReadyForTakeOver() throws Exception {
    boolean res = false;
    try {
      // The body must equal "true" exactly, with nothing trimmed.
      String url = "http://" + standByNameNodeIp + ":" + DFSPortConstants.NAMENODE_OLD_INFO_PORT + "/stats?req=slave_takeoverready_status";
      res = invokeURL(url,gridName).equals("true");
    }catch (Exception e) {
      LOG.info("Exception in isSlaveReadyForTakeOver" + StringUtils.stringifyException(e));
      throw e;
    }
    return res;
  }
  
  /**
   * Connect and read timeouts of 5 and 10 seconds bound each poll. The body is decoded with the
   * platform's default charset.
   */
  private static String invokeURL(String url, String gridName) throws Exception {
	URL path = new URL(url);
    URLConnection connection = path.openConnection();
    SecuritySign.signURLConnection(connection, gridName);
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(10000);
	try(InputStream stream = connection.getInputStream()){
	  byte[] bytes = ByteStreams.toByteArray(stream);
	  return new String(bytes);
	}
  }
  
  public void shutDown() {
    shouldRun = false;
    stopSlaveNNMon = true;
  }
}
