/*
 * Starts the archival and sync tool. main reads settings into static fields, registers the grid's
 * security sign and loads the excluded targets. It then creates four shared queues and submits
 * worker pools that read them. After that, the block list file is loaded into the sync queue one
 * entry per line.
 */
package org.apache.hadoop.dfs;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.zoho.zdfs.conf.Configuration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the block list into the sync queue and starts the executors that
 * sync and archive the queued blocks and large files.
 */
public class ArchivalBlockTransfer implements FSConstants {

  public static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.ArchivalBlockTransfer");
  /**
   * Static state is shared by all worker threads; main overwrites most of these defaults from
   * configuration before any worker starts.
   */
  static Configuration conf=new Configuration();
  static URI uri=null;
  static String blockListFile="/home/appuser/dfs/blocks.txt";
  static String targetsExcludedInputFile="/home/appuser/dfs/targets.exclude";
  static ArrayList<String> targetExcludeList= new ArrayList<String>();
  static Vector<String> targetList= new Vector<String>();
  static int srcDNDiskOpLimit=1;
  static long interBlockSleepTime=5;
  static boolean syncBlock=false;
  static boolean populated=false;
  static int replication=2;
  /**
   * Starts at 0, so the first refreshList call always refreshes.
   */
  private static long lastUpdate;
  static  String gridName=null;
  static  String authKey=null;
  static SecureRandom r = new SecureRandom();
  static int readSocketTimeout  = 120;
  static DatanodeInfo dnList[]=null;
  static Queue syncBlockQueue=null;
  static Queue syncLargeFileQueue=null;
  static Queue archivalQueue=null;
  static Queue archivalLargeFileQueue=null;
  static FileSync syncTool=null;
  /**
   * Host names of data nodes in the ARCHIVAL_DN admin state; the large-file worker skips blocks
   * with a replica on one of these.
   */
  static ArrayList<String> archivalNodes = new ArrayList<String>();
  
  private static void populateSyncBlockQueue(File blklistfile) throws IOException {
  	  BufferedReader br=null;
  	  // The data node lists are loaded before the queue is filled.
  	  refreshDNList();
  	  String blockid=null;
  	  try {
  		  br = new BufferedReader(new FileReader(blklistfile));
  		  int blockCount=0;
  		  while ((blockid = br.readLine()) != null) { 
  			  try {
  				  // Each line, blank ones included, becomes one queue entry; a line whose add
  				  // fails is skipped and not counted.
  				  syncBlockQueue.add(blockid);
  				  blockCount++;
  				  if(!populated) 
  					  populated=true;
  			  }catch(Exception e ) { 
  				  continue;
  			  }
  		  }
  		  LOG.info("Total blocks added into the queue: "+blockCount);
  	  }catch (Exception eof) { 
  		  LOG.info("Exception while populating the queue for archival::",eof);
  	  }finally {
  		  if (br != null) { 
  			  br.close();
  		  }
  	  }
  }

  private static ArrayList<String> getTargetExcList(String filepath) throws Exception {
  	  BufferedReader br = null;
  	  ArrayList<String> targetsToExc=new ArrayList<String>();
  	  try { 
  		  br = new BufferedReader(new FileReader(filepath));
  		  String line=null;
  		  while ((line = br.readLine()) != null){
  			  // Drops repeated lines while keeping the order in which lines first appear.
  			  if (targetsToExc.contains(line)) { 
  				  continue;
  			  }
  			  targetsToExc.add(line);
  		  }
  	  }catch (Exception e)
  	  { LOG.info("Exception while getting target excluded list ::",e);
  	  // Rethrown so that main stops before it creates the queues.
  	  throw e;
  	  }
  	  finally 
  	  { if (br != null) { 
  		  br.close();
  	  }
  	  }
  	  return targetsToExc;
  }

  static synchronized void refreshList()
  {
  	long diff=System.currentTimeMillis()-lastUpdate;
  	// Five minutes, or 300000 ms; e.g. a call 200 seconds after the last refresh does nothing.
  	long interval=5*60*1000;
  	if(diff>interval)
  	{
  		refreshDNList();
  		lastUpdate=System.currentTimeMillis();
  	}
  }
  
  private static synchronized void refreshDNList()
  {
	  DNStatusInfo nodes[] = null;
	  DistributedFileSystem dfs = null;
      try
      {
    	  dfs = new DistributedFileSystem();
    	  dfs.initialize(uri, conf,false);
    	  nodes = dfs.getDNStatusInfo();
    	  // The list is cleared only after the status call succeeds, so a failed call keeps the
    	  // previous names.
    	  archivalNodes.clear();
    	  for (int i = 0; i < nodes.length; i++)
    	  {
    		  DNStatusInfo node = nodes[i];
    		  if (node.getAdminState().equals("ARCHIVAL_DN"))
    		  {
        		  archivalNodes.add(node.getHostName());  			  
    		  }
    	  }
    	  dnList = dfs.getDataNodeStats();
      }catch(Exception e)
      {
    	  LOG.info("Exception refreshing dnlist ::",e );
      }
      finally {
    	  if (dfs != null) { 
    		  try { 
    			  dfs.close();
    		  } catch (Exception e) { 
    			  LOG.info("Exception closing dfs::", e);
    		  }
    	  }
      }
   }

  public static void main(String args[]) throws Exception  { 
      conf = new Configuration();
  	  String nameNodeString=conf.get("fs.default.name");
  	  String uriStr="http://"+nameNodeString;
  	  uri=new URI(uriStr);
  	  
  	  // read configurations
  	  blockListFile = conf.get("archival.input.file");
  	  targetsExcludedInputFile=conf.get("archival.targets.exclude.file");
  	  replication=conf.getInt("dfs.archival.replication", 2);
  	  syncBlock=conf.getBoolean("dfs.sync.block", true);
  	  int noOfThreads=conf.getInt("dfs.archival.writeprocessor.count", 3);
  	  readSocketTimeout = conf.getInt("dfs.archival.thread.read.timeout", 120);
  	  interBlockSleepTime=conf.getInt("dfs.archival.thread.sleeptime", 5);
  	  srcDNDiskOpLimit=conf.getInt("dfs.src.dn.disk.op.limit", 1);
  	  gridName=conf.get("dfs.grid.name",null);
  	  authKey=conf.get("dfs.auth.key",null); 
  	  // register the security sign for this grid
  	  
  	  try {
  		  LOG.info("adding key:"+gridName);
  		  SecuritySign.addSecuritySign(gridName, authKey);
  		  targetExcludeList=getTargetExcList(targetsExcludedInputFile);
  		  syncBlockQueue=new Queue();
  		  archivalQueue=new Queue();
  		  syncLargeFileQueue=new Queue();
  		  archivalLargeFileQueue = new Queue();
  		  
  		  // FileSync instance used for the syncing logic
  		  syncTool = new FileSync(uriStr,false);
  		  ThreadFactory threadFactory= new ThreadFactoryBuilder().setNameFormat("dfs-archqueuepool-%d").build();
  		  // Each pool has noOfThreads threads, but the two large-file pools get one task each, so
  		  // only one thread in each does work.
  		  ExecutorService archQExecutor=Executors.newFixedThreadPool(noOfThreads,threadFactory);
  		  threadFactory= new ThreadFactoryBuilder().setNameFormat("dfs-blocksyncpool-%d").build();
  		  ExecutorService blockSyncExecutor=Executors.newFixedThreadPool(noOfThreads,threadFactory);
  		  threadFactory= new ThreadFactoryBuilder().setNameFormat("dfs-largefilesyncpool-%d").build();
  		  ExecutorService largeFileSyncExecutor=Executors.newFixedThreadPool(noOfThreads,threadFactory);
  		  threadFactory= new ThreadFactoryBuilder().setNameFormat("dfs-largefilearchpool-%d").build();
  		  ExecutorService largeFileArchivalExecutor=Executors.newFixedThreadPool(noOfThreads,threadFactory);
  		  SrcDNUsage.setSrcDNOPPerDiskLimit(srcDNDiskOpLimit);
  		  for(int i=0; i< noOfThreads;i++)
  		  { 
			  archQExecutor.submit(new ArchivalQueueExecutor());
			  blockSyncExecutor.submit(new BlockSyncQueueExecutor());
  		  }
  		  largeFileSyncExecutor.submit(new SyncLargeFileExecutor());
  		  largeFileArchivalExecutor.submit(new ArchivaLargeBlockExecutor());
		  // shutdown only refuses new tasks; workers already submitted keep running.
		  blockSyncExecutor.shutdown();
		  archQExecutor.shutdown();
		  largeFileSyncExecutor.shutdown();
  		  largeFileArchivalExecutor.shutdown();
  	}catch(Exception e) {
  		  LOG.info("Exception initializing queues ::",e);
  		  throw e;
  	}
  
  	// Runs after every worker has been submitted, so the block list is loaded while the workers
  	// are already running.
  	populateSyncBlockQueue(new File(blockListFile));
  }
}
