/*
 * Wraps an instrument library so namenode and datanode servers can time each operation as a
 * request and push time series values. initializeMIServer reads configuration into static fields
 * and, for a non-"default" domain, initializes the library. The no-argument TCP initializer reuses
 * those fields, so it must run after initializeMIServer. Callers pair start with one of the end
 * overloads, optionally calling setDFSCall and setBytesInOut in between with the same Request. The
 * static initialized flag gates start: while it is false, start returns null and every other
 * per-request method then does nothing.
 */
package org.apache.hadoop.dfs;

import com.zoho.instrument.InstrumentInitiator;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.MetricHolder;
import com.zoho.instrument.MonitoringClient;
import com.zoho.instrument.ParamVO;
import com.zoho.instrument.Request;
import com.zoho.instrument.Stats;
import com.zoho.instrument.TimeSeries;
import com.zoho.instrument.TimeSeriesDispatcher;
import com.zoho.instrument.dfs.DFSCall;
import com.zoho.instrument.transport.HandShake;
import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.util.DFSPortConstants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.zoho.zdfs.util.StringUtils;

public class ServerInstrumentation {
	
  public static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.ServerInstrumentation");
  
  /**
   * Stays "default" unless configured, and that value makes initializeMIServer skip library
   * initialization.
   */
  private static String miDomainName = "default";
  /**
   * Held in lower case. On a namenode an op in this list is not instrumented, and an empty list
   * means no op is instrumented.
   */
  private static List<String> listOfRPCCallsToExclude = new ArrayList<String>();
  /**
   * Filled only on a datanode by loadDNOps; on a namenode it stays null, so getOprType returns the
   * op unchanged.
   */
  private static Map<String,String> oprTypes=null;
  private static String dfs_ip=null;
  private static String dfs_port = null;
  private static String baseUrl = null;
  private static String nodeType=null;
  /**
   * Read by start on every call, and written by initialization, pause and resume.
   */
  private static boolean initialized = false;
  /**
   * Name of the static field that setCallDuration reads by reflection. It can be overridden by
   * mi.reflect.get.field, but only when the domain is not "default".
   */
  private static String fieldToGet="configurationMap";
  /**
   * Stays -1 until setCallDuration completes without error.
   */
  private static long callDuration = -1;
  /**
   * Outer and inner keys of the reflected map that setCallDuration updates.
   */
  private static final int MI_REQUEST_TYPE = 1;
  private static final int MI_CALL_DURATION = 102;
  private static String clusterIp = "";
  	
  /**
   * type selects the port key and the op setup: "NN" loads the exclusion list and "DN" loads op
   * names from FSConstants, while any other type leaves dfs_port unset. Failures while setting up
   * the library are logged, not thrown.
   */
  static void initializeMIServer(Configuration conf,String dfsip, String type){    
    miDomainName = conf.get("mi.domain.name","default");
    if(type.equalsIgnoreCase("NN")){
      String[] rpcCallsToExclude=conf.get("mi.nn.rpc.calls.excl","sendheartbeat,getprotocolversion,blockmodified").split(",");
      loadNNRPCCallsToExclude(rpcCallsToExclude);
      dfs_port=String.valueOf(conf.getInt("fs.default.port",DFSPortConstants.NAMENODE_DEFAULT_LISTEN_PORT));
    }else if(type.equalsIgnoreCase("DN")){
      dfs_port=String.valueOf(conf.getInt("dfs.datanode.port",DFSPortConstants.DATANODE_PORT));
      loadDNOps();
    }
    clusterIp = conf.get("fs.default.name","default");
    dfs_ip=dfsip;
	nodeType=type;
	// Example: grid "g1" on a namenode gives "g1/NN?", which start extends for each request.
	baseUrl=conf.get("dfs.grid.name","gridName")+"/"+nodeType+"?";    
	try{
	  // The client port falls back to the server's own port when the property is not configured.
	  String miClientPort = conf.get("com.zoho.instrument.client.port",dfs_port);
	  System.setProperty("com.zoho.instrument.client.port", miClientPort);
	  LOG.info(miDomainName+", "+System.getProperty("com.zoho.instrument.client.port"));
	  if(!miDomainName.equals("default")){
		LOG.debug("server.dir= "+System.getProperty("server.dir"));  
		System.setProperty("com.zoho.instrument.req.chain","true");
		com.zoho.instrument.Configuration.load(System.getProperty("server.dir")+"/conf/instrument-configuration.xml",true);
		fieldToGet=conf.get("mi.reflect.get.field","configurationMap");
		String xmlPath=System.getProperty("server.dir")+"/conf/instrument-configuration.xml";
		// initialized takes the library's result, so a failed init leaves start returning null.
		initialized=InstrumentInitiator.initialize("https", miDomainName, dfs_port, xmlPath, true,true);
	  }
    } catch (Throwable t) {
       LOG.warn("Exception in initializing mi server :" + StringUtils.stringifyException(t));
    }	
  }
  
  /**
   * Runs on a new thread and returns at once. initialized becomes true only after all three TCP
   * clients, the monitoring client and the dispatcher start without error. Uses miDomainName,
   * dfs_ip and dfs_port as initializeMIServer set them.
   */
  static void initializeMonitoringClientViaTCP(){
    new Thread(){
	  @Override
	  public void run() {
		try{
		  String service = "mi";
	      HandShake handshake= new HandShake(miDomainName, service, dfs_ip, dfs_port);
	      MonitoringClient.initializeTCPClient(handshake, MetricHolder.MetricHolderType.REQUEST);
	      MonitoringClient.initializeTCPClient(handshake, MetricHolder.MetricHolderType.LINE);
	      MonitoringClient.initializeTCPClient(handshake, MetricHolder.MetricHolderType.HISTOGRAM);
	      MonitoringClient.initialize();
		  TimeSeriesDispatcher.initialize();
		  initialized=true;
        } catch (Throwable t) {
          LOG.warn("Exception in initializing mi server via tcp client :" + StringUtils.stringifyException(t));
    	}
	  }    	
    }.start();    
  }
  
  /**
   * Runs the same sequence as the no-argument form, but takes domain, address and port directly
   * and sets the client port and request chain properties itself. The port is trimmed before use.
   */
  public static void initializeMonitoringClientViaTCP(String domain, String dfsIp, String dfsPort){
	new Thread(){
	  @Override
	  public void run() {
		try{
		  System.setProperty("com.zoho.instrument.client.port", dfsPort.trim());
	      System.setProperty("com.zoho.instrument.req.chain","true");
	      String service = "mi";
	      HandShake handshake= new HandShake(domain, service, dfsIp, dfsPort.trim());
	      MonitoringClient.initializeTCPClient(handshake, MetricHolder.MetricHolderType.REQUEST);
	      MonitoringClient.initializeTCPClient(handshake, MetricHolder.MetricHolderType.LINE);
	      MonitoringClient.initializeTCPClient(handshake, MetricHolder.MetricHolderType.HISTOGRAM);
	      MonitoringClient.initialize();
	      TimeSeriesDispatcher.initialize();
	      initialized=true;
        } catch (Throwable t) {
        	LOG.warn("Exception in initializing mi server via tcp client :" + StringUtils.stringifyException(t));
    	}
	  }    	
	}.start();    
  }
  
  static long getCallDuration(){
	return callDuration;  
  }
  /**
   * Reaches into the library's configuration by reflection: reads the map named by fieldToGet,
   * sets entry MI_CALL_DURATION under MI_REQUEST_TYPE, and stores a new map holding only that
   * MI_REQUEST_TYPE entry. If the field or entry is missing, the error is logged and callDuration
   * keeps its old value.
   */
  static void setCallDuration(long duration){
	try{
	  Field field = com.zoho.instrument.Configuration.class.getDeclaredField(fieldToGet);
	  field.setAccessible(true);
	  Map<Integer, Map<Integer, Long>> m=(Map<Integer, Map<Integer, Long>>) field.get(com.zoho.instrument.Configuration.class);
	  Map<Integer, Long> req=m.get(MI_REQUEST_TYPE);
	  LOG.info("Available field duration value: "+String.valueOf(req.get(MI_CALL_DURATION)));
	  req.put(MI_CALL_DURATION, duration);
	  Map<Integer, Map<Integer, Long>> configurationMap = new HashMap<Integer, Map<Integer, Long>>();
	  configurationMap.put(MI_REQUEST_TYPE, req);
	  field.set(com.zoho.instrument.Configuration.class, configurationMap);
	  LOG.info("Setting call duration value: "+duration);
	  callDuration = duration;
	}catch(Throwable t){
	  LOG.warn("Exception in setting call duration :"+duration+", Error: "+StringUtils.stringifyException(t));
	}	
  }
	
  public static Request start(String op){
	return start(op, "");
  }
  /**
   * Returns null when not initialized or when the op is excluded; the caller passes that null on,
   * and the other methods then do nothing. An op containing "(" is cut there and lower-cased, so
   * "create(path)" becomes "create". With the default grid name on a namenode and no port, the URL
   * is "gridName/NN?__create.do".
   */
  public static Request start(String op,String port){
    Request req = null;
    if (initialized) {
      op = op.indexOf("(")!=-1 ? op.substring(0, op.indexOf("(")).toLowerCase() : op;
      if (!isNNCallExcluded(op) ) {
        InstrumentManager.startInstrumentation();
        req = InstrumentManager.getCurrentRequest();
        req.setRequestType(Request.requestType.WEB_REQUEST.ordinal());
        req.setURL(baseUrl + "_" + port + "_" + getOprType(op) + ".do");
        req.hasCrossedSF = true;
        LOG.debug("Start instrumentation " + nodeType + ", op: " + op);
      }
    }
    return req;
  }
  /**
   * The Request only decides whether anything happens. The DFSCall is started, given the path and
   * cluster address, and completed at once.
   */
  public static void setDFSCall(Request req,String path){
	if(req!=null){
	  DFSCall call=new DFSCall();
      call.start();  
      call.setPath(path);  
      call.setClusterIP(clusterIp);
      call.complete();
    }
  }
  public static void setBytesInOut(Request req,long bytesIn, long bytesOut){
	if(req!=null){
      req.setBytesIn(bytesIn);
      req.setBytesOut(bytesOut);
    }
  }
  public static void end(Request req){
    end(req,-1);
  }
  /**
   * A negative waitTime, as the one-argument form passes, leaves the waited time unset. The
   * request is marked 200 and completed before the thread's instrumentation is finished.
   */
  public static void end(Request req, int waitTime){
	if(req!=null){
      if(waitTime>=0){
        req.setWaitedTime(waitTime);
      }
      req.setResponseStatus(200);
      req.complete();
      InstrumentManager.finishInstrumentation();
      LOG.debug("Finish instrumentation: "+req.toString());
    }
  }
  public static void end(Request req,Exception e){
	end(req, -1, e);
  }
  /**
   * Follows the success path but records status 500 and completes the request with the exception.
   */
  public static void end(Request req,int waitTime, Exception e){
	if(req!=null){
	  if(waitTime>=0){
        req.setWaitedTime(waitTime);
      }
      req.setResponseStatus(500);
      req.complete(e);
      InstrumentManager.finishInstrumentation();
      LOG.debug("Finish instrumentation: "+req.toString());
    }
  }	
  private static void loadNNRPCCallsToExclude(String[] rpcCallsToExclude){
    for (String op:rpcCallsToExclude) {
      listOfRPCCallsToExclude.add(op.toLowerCase());
    }
  }
  /**
   * Maps an op through oprTypes when that map has entries, and otherwise returns it as is. On a
   * datanode this turns a constant's value back into its field name.
   */
  private static String getOprType(String type){
    if(oprTypes!=null && !oprTypes.isEmpty()){
      return oprTypes.containsKey(type)?oprTypes.get(type):type;
    }else{
      return type;
    }
  }
  /**
   * Builds a reverse map from each public FSConstants field's value, as a string, to that field's
   * name. When two fields share a value, the one later in getFields order wins. Access errors are
   * logged and leave the map partly filled.
   */
  private static void loadDNOps(){
    oprTypes=new HashMap<String,String>();
    try{
      Field[] fields=FSConstants.class.getFields();
      for(Field f:fields){
        String oprName = f.getName();
        String value = f.get(oprName).toString();
        LOG.debug(value+" -- > "+oprName);
        oprTypes.put(value,oprName);
      }
    }catch(IllegalArgumentException e){
      LOG.warn("Exception: " + StringUtils.stringifyException(e));
    }catch(IllegalAccessException e1){
      LOG.warn("Exception1:" + StringUtils.stringifyException(e1));
    }
  }
  /**
   * Datanode ops are never excluded. On a namenode the op must match a lower-case list entry
   * exactly, and ops without "(" reach here unchanged, so their case must match too. An empty list
   * excludes everything.
   */
  private static boolean isNNCallExcluded(String op){
	if(nodeType.equalsIgnoreCase("DN")){
	  return false;
    }else if(listOfRPCCallsToExclude!=null && !listOfRPCCallsToExclude.isEmpty()){
      return listOfRPCCallsToExclude.contains(op);
    }else{
      return true;
    }
  }
  /**
   * Pauses start while the list is rebuilt from a comma-separated value. Resume then sets
   * initialized to true whatever it was before.
   */
  static void setListOfRPCCallsToExclude(String value) {
    pauseServerInstrumentation();
    listOfRPCCallsToExclude.clear();
    loadNNRPCCallsToExclude(value.split(","));
    resumeServerInstrumentation();
  }
  
  static String getListOfRPCCallsToExclude() {
	// Turns the list's "[a, b]" form into "a,b", the same form setListOfRPCCallsToExclude accepts.
	return listOfRPCCallsToExclude.toString().replace("[", "").replace("]", "").replace(", ", ",").trim();
  }
  
  static void pauseServerInstrumentation() {
    initialized = false;
  }
  
  static void resumeServerInstrumentation() {
    initialized = true;
  }
  
  public static boolean isInitialized() {
    return initialized;
  }
  
  static String getMIServerIp() {
	return miDomainName;
  }
  
  /**
   * Resume runs right after the background thread starts, without waiting for it, so start is
   * re-enabled before the new client is connected.
   */
  static void reInitMIServerIp(String domainName) {
	pauseServerInstrumentation();
	miDomainName = domainName;
	initializeMonitoringClientViaTCP();
	resumeServerInstrumentation();
  }
  
  public static void sendTimeSeriesData(String param, long value) {
	sendTimeSeriesData(param, value, null);
  }
  
  /**
   * Increments Stats and adds a summed series under the "DFS" label. When a client address is
   * given, a second series under that address is summed too. Both use the current time in
   * milliseconds.
   */
  public static void sendTimeSeriesData(String param, long value, String clientIp) {
	Stats.increment(param, System.currentTimeMillis(), value);
	ParamVO vo = new ParamVO("Jvm-Parameters", param, "DFS", "DFSApp", System.currentTimeMillis(), value);
	TimeSeries.sum(vo);
	vo.setAddInServiceSummary(true);
	if (clientIp != null) {
	  ParamVO vo1 = new ParamVO("Jvm-Parameters", param, clientIp, "DFSApp", System.currentTimeMillis(), value);
  	  TimeSeries.sum(vo1);
  	  vo1.setAddInServiceSummary(true);
	}
  }
}
