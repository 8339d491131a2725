/*
 * Re-replicates blocks that have fewer replicas than their file asks for. A PendingTransfer daemon
 * periodically pulls the namesystem's needed-replication list, checks each block with
 * isValidBlock, and fills either the normal or the archival queue. Two QueueProcessor daemons and
 * a HighPriorityQueueProcessor drain the queues through sendRequest. sendRequest re-checks the
 * block, picks a target with getTarget, picks a random source whose disk partition it reserves
 * through SrcDNUsage, opens a socket, and hands a ProcessRequest to a thread pool; that task asks
 * the source datanode to copy the block. The threads share targetList, ongoingBlocks, threadCount
 * and clientHighPriorityList, and init must run after construction to read settings and start the
 * daemons.
 */
package org.apache.hadoop.dfs;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.zoho.zdfs.conf.Configuration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FsShell;
import com.zoho.zdfs.util.Daemon;
import com.zoho.zdfs.util.StringUtils;

/**
 * Implementing FSConstants is what lets the opcodes OP_COPY_BLOCK and OP_BLOCK_SIZE be used
 * unqualified below.
 */
public class PendingBlockTransfer implements FSConstants {
  public static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.PendingBlockTransfer");
  /**
   * Receives one PBT.Start line per transfer, followed by PBT.End or PBT.Failed.
   */
  public static final Log BTLOG = LogFactory.getLog("org.apache.hadoop.dfs.BlockTransaction");
  /**
   * Master switch: when false, PendingTransfer stops filling queues and every processor only
   * sleeps.
   */
  private boolean transferBlocks=true;
  /**
   * Budget of transfers in flight: ProcessRequest decrements it on start and increments it in its
   * finally, and sendRequest refuses new work once it is zero or below; setThreadCount overwrites
   * it while transfers may still be running.
   */
  private int threadCount=20;
  /**
   * Static, but assigned by the instance method init, with writeProcessorCount threads.
   */
  private static ExecutorService pendBlockTransferPool = null;
  private int writeProcessorCount=50;
  /**
   * Paths of the include and exclude target files, built in init under the server.dir system
   * property.
   */
  private String targetsInput=null, targetsExc = null;
  /**
   * Names of datanodes currently reserved as transfer targets; selectTargetNode adds them (when
   * useTargets is on) and they are removed when the transfer ends or fails before submission, so
   * one node is not handed two copies at once.
   */
  private Vector<String> targetList = new Vector<String>();
  /**
   * Lock that serializes source selection and partition reservation across the three processor
   * threads.
   */
  private Object obj = new Object();
  private final Object threadCountLock = new Object();
  private SecureRandom r = new SecureRandom();
  /**
   * Non-archived blocks; archived ones go to archivalPBTQueue, and each queue has its own
   * QueueProcessor.
   */
  private Vector<PBT> queue = new Vector<PBT>();
  private Vector<PBT> archivalPBTQueue = new Vector<PBT>();
  private Vector<PBT> highPriorityQueue = new Vector<PBT>();
  /**
   * PBTs requested by clients; checkAndReAdd puts these back on the high-priority queue after a
   * failed attempt. PBT has no equals, so membership is by object identity.
   */
  private Vector<PBT> clientHighPriorityList = new Vector<PBT>();
  /**
   * Snapshots of the namesystem's datanode lists, replaced by getDNList at most once per
   * updatePeriod.
   */
  private ArrayList<DatanodeDescriptor> archivalNodes = new ArrayList<DatanodeDescriptor>();
  private ArrayList<DatanodeDescriptor> normalNodes = new ArrayList<DatanodeDescriptor>();
  private ArrayList<String> targetsExcludeList = new ArrayList<String>();
  private ArrayList<String> targetsInputList = new ArrayList<String>();
  /**
   * Held in ms, while init and setSleepInterval take minutes.
   */
  private long sleepInterval=300000;// in ms, defaults to 5 mins.
  /**
   * Pause in ms after each sendRequest in the processor loops.
   */
  private int timerToProcess = 100; //100ms
  private FSNamesystem namesystem;
  private Configuration conf;
  /**
   * lastUpdate starts at 0, so the first getDNList call always loads the lists.
   */
  private long lastUpdate, updatePeriod=300000;//5 min.
  /**
   * targetsExclude and targetsInclude follow whether the matching file list is non-empty after
   * refreshList.
   */
  private boolean targetsExclude=false, targetsInclude=false, refreshFlag=false;
  /**
   * Percent bounds, both exclusive, checked in isValidTarget.
   */
  private int minDiskUsage=0, maxDiskUsage=80;
  /**
   * The first processor loop that sees this clears its own queue, targetList and srcDNvsPartitions
   * and resets it; another loop clears its queue only if it reads the flag before that reset.
   */
  private volatile boolean clearFlag = false;
  /**
   * When true, the high-priority processor only sleeps and the normal processors no longer wait
   * for that queue to drain.
   */
  private volatile boolean disableHPQueue = false;
  private boolean useTargets=true;
  /**
   * Blocks with a ProcessRequest in flight; processors skip a queued block found here.
   */
  private Vector<Block> ongoingBlocks = new Vector<Block>();
  /**
   * Passed to SrcDNUsage as the limit on concurrent transfer streams per source disk.
   */
  private int pbtMaxReplStreams = 2;
  /**
   * Minutes added to the size-based socket read timeout in getClient.
   */
  private int minSoTimeOut = 5; // timeout 5 min
  /**
   * Bytes per second assumed when turning a block size into a read timeout.
   */
  private long defaultPBTBandWidthPerSec = 512000l;
  /**
   * Name-to-descriptor maps used to resolve include-file entries; getDNList fills them only while
   * include mode is on.
   */
  private Map<String,DatanodeDescriptor> normalDNMap = new HashMap<String,DatanodeDescriptor>();
  private Map<String,DatanodeDescriptor> archivalDNMap = new HashMap<String,DatanodeDescriptor>();
  private Map<String,List<String>> srcDNvsPartitions = new HashMap<String,List<String>>();
  /**
   * Used by getTarget when the block is archived or rack-aware placement is on.
   */
  private ReplicationTargetChooser replicator;

  /**
   * Builds only the target chooser; init must be called before any queue is processed.
   */
  PendingBlockTransfer(FSNamesystem namesystem, Configuration conf) {
    this.namesystem = namesystem;
    this.conf = conf;
    replicator = new ReplicationTargetChooser(
        conf.getBoolean("dfs.replication.considerLoad", true),
        namesystem, namesystem.clusterMap, LOG);
  }

  /**
   * Order matters: SrcDNUsage receives its per-disk limit and the pool is created before the
   * daemons start, so the first transfers already see the configured values.
   */
  void init() {
    this.transferBlocks = conf.getBoolean("dfs.blocks.transfer", true);
    this.refreshFlag=conf.getBoolean("targets.list.refresh",false);
    this.targetsInput=System.getProperty("server.dir")+"/input/targets.txt";
    this.targetsExc=System.getProperty("server.dir")+"/input/targetsToBeExcluded.txt";
    this.minDiskUsage=conf.getInt("dn.min.usage.percentage", 0);
    this.maxDiskUsage=conf.getInt("dn.max.usage.percentage", 80);
    // The setting is in minutes, so the default 5 becomes 5 * 60 * 1000 = 300000 ms.
    this.sleepInterval = conf.getLong("blocks.transfer.sleep",5) * 60 * 1000;
    this.writeProcessorCount = conf.getInt("pbt.write.threads",50);
    this.threadCount = conf.getInt("pbt.thread.counter",20);
    this.timerToProcess = conf.getInt("pbt.block.interval",100);
    this.useTargets = conf.getBoolean("pbt.targets.use",true);
    this.pbtMaxReplStreams = conf.getInt("pbt.max.repl.streams", 2);
    ThreadFactory threadFactory = new ThreadFactoryBuilder()
        .setNameFormat("dfs-nn-pbt-pool-%d").build();
    this.pendBlockTransferPool = Executors.newFixedThreadPool(writeProcessorCount,threadFactory);
    this.minSoTimeOut = conf.getInt("repl.min.socket.timeout", 5);
    this.defaultPBTBandWidthPerSec = conf.getLong("pbt.default.bandwidthPerSec", 512000l);
    SrcDNUsage.setSrcDNOPPerDiskLimit(pbtMaxReplStreams);
    // One producer and three consumers; the two QueueProcessors share a class but each drains its
    // own vector.
    new Daemon(new PendingTransfer()).start();
    new Daemon(new QueueProcessor(this.queue)).start();
    new Daemon(new QueueProcessor(this.archivalPBTQueue)).start();
    new Daemon(new HighPriorityQueueProcessor()).start();
  }

  public void setConsiderLoad(boolean considerLoad) {
    this.replicator.setConsiderLoad(considerLoad);
  }

  /**
   * Producer thread: scans needed replications every sleepInterval and fills whichever of the
   * normal and archival queues was empty at the start of the round.
   */
  private class PendingTransfer extends Thread{
    Vector<Block> neededReplications = new Vector<Block>();
    Vector<Block> neededReplications1 = new Vector<Block>(0);
    Block block;
    public void run(){
      LOG.info("Starting Block Transfer Thread...");
      try{
        // Waits the namesystem's start-up delay before the first scan.
        Thread.sleep(namesystem.getPendingReplStartUpDelay());
      } catch(InterruptedException ie) {
        ie.printStackTrace();
      }
      while(namesystem.fsRunning){
        if(transferBlocks){
          if(highPriorityQueue.isEmpty()){
            int size =0;
            if(size>0){
              for(int i=0; i<size; i++){
                block = neededReplications1.get(i);
                LOG.debug("Block :" + block + "  added to HP Queue, Queue.size::" + highPriorityQueue.size());
                PBT pbt = isValidBlock(block);
                if(pbt == null){
                  continue;
                }

                synchronized (highPriorityQueue) {
                  highPriorityQueue.add(pbt);
                }

                if(i%25==0){
                  try{
                    Thread.sleep(10);
                  } catch(InterruptedException ie){
                    ie.printStackTrace();
                  }

                }
              }
              synchronized (highPriorityQueue) {
                highPriorityQueue.notify();
              }

            }
          }
          // Emptiness is sampled once per round; if a queue is still non-empty, blocks of that
          // kind are not queued this round and wait for a later scan.
          boolean isQueueEmpty = queue.isEmpty();
          boolean isArchQueueEmpty = archivalPBTQueue.isEmpty();
          if(isQueueEmpty || isArchQueueEmpty){
            neededReplications = namesystem.getNeededReplications();
            int size = neededReplications.size();

            if(size>0)
            {
              for(int i=0;i<size;i++){
                block = neededReplications.get(i);
                LOG.debug("Block :" + block + "  added to Queue, Queue.size::" + queue.size());
                // isValidBlock also drops already satisfied blocks from the namesystem's needed
                // list, so a scan shrinks that list as a side effect.
                PBT pbt = isValidBlock(block);
                if(pbt == null){
                  continue;
                }
                if(!block.isArchived() && isQueueEmpty){
                  synchronized (queue) {
                    queue.add(pbt);
                    LOG.info("added in queue: " + block.getBlockName());
                  }
                }else if(block.isArchived() && isArchQueueEmpty){
                  synchronized (archivalPBTQueue) {
                    archivalPBTQueue.add(pbt);
                    LOG.info("added in archivalPBTQueue: " + block.getBlockName());
                  }
                }
                // Sleeps 10 ms at i = 0, 25, 50 and so on, to spread the namesystem lookups out
                // over a long list.
                if(i%25==0){
                  try{
                    Thread.sleep(10);
                  } catch(InterruptedException ie){
                    ie.printStackTrace();
                  }
                }
              }
              // Wakes the QueueProcessor blocked in queue.wait() on an empty queue.
              if (isQueueEmpty) {
                synchronized (queue) {
                  queue.notify();
                }
              }
              if (isArchQueueEmpty) {
                synchronized (archivalPBTQueue) {
                  archivalPBTQueue.notify();
                }
              }
            }
          }
        }
        LOG.debug("Waiting For Blocks to Transfer....");
        try{
          // After each sleep the include and exclude files are re-read; a failure there is logged
          // and the loop goes on.
          Thread.sleep(sleepInterval);
          refreshList();
        } catch(InterruptedException ie) {
          ie.printStackTrace();
        } catch (Exception e) {
          LOG.info("Error in refreshList :: "+StringUtils.stringifyException(e));
        }
      }
    }


  }


  /**
   * Consumer for one queue; it waits while the high-priority queue has entries unless that queue
   * is disabled.
   */
  private class QueueProcessor extends Thread{
    PBT pbt = null;
    private Vector<PBT> queue;
    QueueProcessor(Vector<PBT> queue) {
      this.queue = queue;
    }
    public void run(){
      LOG.info("Starting Queue Processor Thread...");
      while(namesystem.fsRunning){
        try{
          if(clearFlag) {
            queue.clear();
            targetList.clear();
            srcDNvsPartitions.clear();
            clearFlag = false;
          }

          if(transferBlocks==false){
            LOG.debug("PBT set to false. So Sleep....");
            Thread.sleep(sleepInterval);
            continue;
          }else if(!disableHPQueue && highPriorityQueue.size()>0){
            LOG.debug("High priority queue has entries, so wait till it finishes...");
            Thread.sleep(sleepInterval);
            continue;
          }
          // The emptiness check and wait() share the monitor that the producer holds while adding
          // and notifying, so a notify cannot slip in between check and wait.
          synchronized(queue) {
            if(queue.size()==0){
              LOG.debug("queue is empty...so wait...");
              queue.wait();
              // Target files are re-read after each wake-up, then the loop restarts to re-check
              // the flags.
              refreshList();
              continue;
            }
          }

          pbt = null;
          // Locks again to take the head, and checks the size again because the queue may have
          // been cleared since the check above.
          synchronized (queue) {
            if(queue.size()>0){
              LOG.debug("PBT Queue Size::"+queue.size());
              pbt = queue.remove(0);
            }
          }
         if(pbt!=null){
          // Age of the block since creation; a block younger than the replication delay is dropped
          // from this queue without being put back.
          long diff= System.currentTimeMillis()-pbt.lblock.getBlock().getCreatedTime();
          LOG.debug("diff :: " + diff + " block creation time :: " + pbt.lblock.getBlock().getCreatedTime());
          if(diff < namesystem.getReplDelay()){
          LOG.debug("Time difference is less than Pending replication Delay "+namesystem.getReplDelay()+" sec, hence continuing without doing Pending replication");
          continue;
          }
          LOG.debug("Block removed from queue::"+pbt.lblock.getBlock());
          // Refreshes the datanode snapshot first if it is older than updatePeriod, because
          // getTarget reads it.
          getDNList();
          // Vector.contains compares with Block.equals, so a block already being copied is skipped
          // and not re-queued here.
          if(ongoingBlocks.contains(pbt.lblock.getBlock())){
            LOG.debug("Block Transfer is already in progress for:: "+pbt.lblock.getBlock()+". So, choosing other block!!! ");
            continue;
          }
          sendRequest(pbt);
          Thread.sleep(timerToProcess);
        }
        }catch (Exception e) {
          LOG.warn("Error occured for :: "+(pbt != null ? pbt.lblock.getBlock() : null)+" "+e.getMessage());
        }
      }
    }


  }
  /**
   * Same flow as QueueProcessor for the high-priority queue, but without the block-age check.
   */
  private class HighPriorityQueueProcessor extends Thread {
    PBT pbt = null;

    public void run(){

      LOG.info("Starting High priority Queue Processor Thread...");

      while(namesystem.fsRunning){
        try{
          if(clearFlag) {
            highPriorityQueue.clear();
            targetList.clear();
            srcDNvsPartitions.clear();
            clearFlag = false;
          }
          if(transferBlocks==false || disableHPQueue){
            LOG.debug("PBT set to false OR HighPriorityQueue processing is disabled. So Sleep....");
            Thread.sleep(sleepInterval);
            continue;
          }
          // Check and wait() share one monitor for the same reason as in QueueProcessor.
          synchronized (highPriorityQueue) {
          if(highPriorityQueue.size()==0){
            LOG.debug("highPriorityQueue is empty...so wait...");
            highPriorityQueue.wait();
            refreshList();
            continue;
          }
          }

          pbt = null;
          synchronized (highPriorityQueue) {
          if(highPriorityQueue.size()>0){
            LOG.debug("PBT highPriorityQueue Size::"+highPriorityQueue.size());
            pbt = highPriorityQueue.remove(0);
          }
          }
          if(pbt!=null){
          LOG.debug("Block removed from HP queue::"+pbt.lblock.getBlock());
          getDNList();
          if(ongoingBlocks.contains(pbt.lblock.getBlock())){
            LOG.debug("HPQ:Block Transfer is already in progress for:: "+pbt.lblock.getBlock()+". So, choosing other block!!! ");
            continue;
          }

          sendRequest(pbt);
          Thread.sleep(timerToProcess);
          }
        }catch (Exception e) {
          LOG.warn("HPQ:Error occured for :: "+(pbt != null ? pbt.lblock.getBlock() : null)+"-->"+StringUtils.stringifyException(e));
        }
      }
    }
  }

  /**
   * Returns a PBT only for a block whose file exists and which has at least one but fewer replicas
   * than the file's replication. For example, replication 3 with 2 locations gives a PBT, and 3
   * locations removes the block from neededReplications and gives null. Any exception also yields
   * null.
   */
  private PBT isValidBlock(Block block){
    String blockName=null;
    PBT pbt = null;
    try{
      blockName=block.getBlockName();
      FSDirectory.INode fileINode = namesystem.getFileINode(block);
      if(fileINode==null){
        LOG.debug("FileINode not available for block "+blockName);
        return null;
      }
      LocatedBlock lblock = namesystem.getLocatedBlock(blockName);
      DatanodeInfo[] blockLocations = lblock.getLocations();
      if(blockLocations.length==0){
        LOG.debug("No datanode contains this block "+blockName);
        return null;
      }
      short inodeReplication = fileINode.getReplication();
      if(blockLocations.length>=inodeReplication){
        LOG.debug("Already met default replication of: "+inodeReplication+" ,for this block "+blockName+". So Current Block cannot be Transferred");
        namesystem.removeBlockFromNeededReplications(block);
        LOG.info("remove Block from NeededReplications, BlockId: "+block.getBlockName());
        return null;
      }

      pbt = new PBT(lblock,inodeReplication);
    }catch (Exception e) {
      LOG.info("Exception in getting block meta:"+blockName);
    }
    return pbt;
  }
  /**
   * Pairs the located block with its file's replication; a new object is made on every validation.
   */
  private class PBT {
    LocatedBlock lblock=null;
    short replication = 0;
    PBT(LocatedBlock lblock, short replication){
      this.lblock = lblock;
      this.replication = replication;
    }
  }

  /**
   * Client requests go to the head of the high-priority queue so they run before scanned blocks,
   * and are remembered for re-queueing on failure.
   */
  public void addToHighPriorityQueue(Block b) {
    PBT pbt = isValidBlock(b);
    if(pbt == null) {
      LOG.info("Block "+b.getBlockName()+" not a valid block to be added into highPriorityQueue");
      return;
    }
    LOG.info("Block added to  HighPriorityQueue by CLIENT: "+b.getBlockId());
    boolean isEmpty = highPriorityQueue.isEmpty();
    // Vector's own methods are synchronized, so this insert holds the queue's monitor even outside
    // the block below.
    highPriorityQueue.insertElementAt(pbt, 0);
    // Notifies only on the empty-to-non-empty change, because the processor waits only while the
    // queue is empty.
    if(isEmpty) {
      synchronized (highPriorityQueue) {
      highPriorityQueue.notify();
      }
    }
    // Each call builds a new PBT, so the identity check does not stop two requests for the same
    // block from both being listed.
    if(!clientHighPriorityList.contains(pbt)) {
      clientHighPriorityList.add(pbt);
    }
  }

  private void removeFromClientHighPriorityList(PBT pbt){
    if(clientHighPriorityList.contains(pbt)) {
      clientHighPriorityList.remove(pbt);
    }
  }

  /**
   * Only client-requested PBTs go back, to the tail of the high-priority queue; others are dropped
   * and rely on a later scan.
   */
  private void checkAndReAdd(PBT pbt) {
    if(clientHighPriorityList.contains(pbt)) {
      synchronized (highPriorityQueue) {
      highPriorityQueue.add(pbt);
      highPriorityQueue.notify();
      }
    }
  }

  private String getIpv6Address(String ip) {
    if (((ip.lastIndexOf(":") > ip.indexOf(":")) && ((!ip.contains("[") || !ip.contains("]"))))) {
      ip = "[" + ip + "]";
    }
    return ip;
  }
  /**
   * Validates again, picks a target and then a source, and submits a ProcessRequest; every failure
   * is logged at debug level and nothing is thrown to the caller.
   */
  private void sendRequest(PBT pbt) throws IOException {
    String blockName = null;
    String location = null;
    Block block = null;
    try{
      block = pbt.lblock.getBlock();
      // The queued PBT may be stale by now, so the block is checked again against current
      // locations.
      PBT validPbt = isValidBlock(block);
      if(validPbt == null) {
        removeFromClientHighPriorityList(pbt);
        throw new IOException("Block is replicated properly before processing, so skip "+blockName);
      }
      blockName=block.getBlockName();
      LocatedBlock lblock = validPbt.lblock;
      DatanodeInfo[] blockLocations = lblock.getLocations();
      if(blockLocations.length==0){
        throw new IOException("No datanode contains this block "+blockName);
      }
      short inodeReplication = validPbt.replication;
      if(blockLocations.length>=inodeReplication){
        removeFromClientHighPriorityList(pbt);
        throw new IOException("Already met default replication of: "+inodeReplication+" ,for this block "+blockName+". So Current Block cannot be Transferred");
      }
      // Read without threadCountLock, so it reflects the budget only approximately.
      if(threadCount<=0){
        LOG.debug("Thread count limit reached: "+threadCount);
        throw new IOException("Thread count limit reached!!!");
      }

      Vector<DatanodeDescriptor> dnVec = new Vector<DatanodeDescriptor>();
      for(int n=0;n<blockLocations.length;n++){
        DatanodeDescriptor node = (DatanodeDescriptor) blockLocations[n] ;
        dnVec.add(node);
      }
      LOG.debug("Block Locations[]::"+dnVec);
      // Missing replica count passed to getTarget; e.g. replication 3 with 1 location gives 2, yet
      // only one target is used per request, so further replicas come from later passes.
      int nedRep = inodeReplication-blockLocations.length;
      if(dnVec.isEmpty()){
        checkAndReAdd(pbt);
        throw new IOException("No source available currently for sending request "+blockName);
      }
      DatanodeDescriptor sourceNode=null;
      DatanodeDescriptor targetNode=null;
      Socket client = null;
      String sourceName = null;
      String diskPartition = null;
      // The target is chosen before any source, with sourceNode still null; when useTargets is on
      // it is now reserved in targetList, so each failure path below removes its name again.
      targetNode = getTarget(blockLocations,sourceNode,nedRep,block);
      if(targetNode == null) {
        checkAndReAdd(pbt);
        throw new IOException("No target available currently for processing "+ block+". SourceNode:"+sourceNode+" , TargetList:"+targetList);
      }
      synchronized (obj) {
         //Randomly getting Source from dnVec
        while(!dnVec.isEmpty()) {
          // A random replica is taken out of dnVec, so each candidate source is tried at most
          // once.
          sourceNode = dnVec.remove(r.nextInt(dnVec.size()));
          sourceName = sourceNode.getName();
          try {
            // If the source's partition cannot be read, the target reservation is released and the
            // exception leaves the loop for the outer catch.
            diskPartition = getDiskPartition(sourceNode, blockName);
          } catch (Exception ex) {
            targetList.remove(targetNode.getName());
            throw ex;
          }
          LOG.debug("Source Node::" + sourceName);
          // Returns null when the partition is at its stream limit or the connection fails, and
          // the next replica is then tried.
          client = getClient(sourceName, diskPartition, block); //This method will set srcDNPartition when returns successfully
          LOG.debug("Source::" + sourceNode + ", TargetNode::" + targetNode + ", Client::" + client);
          if (client != null) { //Getting Socket to particular source for Replication
            break;
          }
        }
      }
      if(client == null){
        targetList.remove(targetNode.getName());
        LOG.info("remove useTargets:: "+targetList + " , "+ block.getBlockName());
        checkAndReAdd(pbt);
        throw new IOException("No source available currently for processing "+ block+". TargetList:"+targetList);
      }

      // From here the socket, the partition reservation and the target reservation belong to
      // ProcessRequest, whose finally releases them.
      pendBlockTransferPool.execute(new ProcessRequest(block, sourceName, targetNode, client, diskPartition, pbt));
    }catch(Exception e){
      LOG.debug("Exception occured while Sending request::"+blockName+", "+StringUtils.stringifyException(e) +" , "+ e.getMessage());
    }
  }

  // ################## SRC DATANODE RELATED METHODS ####################################
  private String getDiskPartition(DatanodeDescriptor node, String blockName) throws Exception {
    // Asks the source datanode's dnadmin HTTP page where the block lives and keeps the path
    // through /data/current/; for example, a reply of /disk2/data/current/subdir3/blk_1 gives
    // /disk2/data/current/.
    String host = node.getHost();
    int port = node.getInfoPort();
    String url = "http://" + getIpv6Address(host) + ":" + port + "/dnadmin?block.dir=" + blockName;
    String loc = invokeURL(url);
    int index = loc.indexOf("/data/current/");
    String location = loc.substring(0, index + "/data/current/".length());
    LOG.debug("Block location in DN:: " + location);
    return location;
  }

  private void removeSrcDNPartition(String node, String location){
    // Returns quietly when no partition was reserved.
    if( node == null || location == null) return;
    SrcDNUsage.removeDNDiskUsed(node, location);
  }

  /**
   * Opens a signed connection with 5 s connect and read timeouts and reads the whole body as
   * UTF-8, one character at a time.
   */
  private String invokeURL(String url) throws Exception{
    String toReturn = "";
    URL path = new URL(url);
    URLConnection connection = path.openConnection();
    connection = SecuritySign.signURLConnection(connection);
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(5000);
    InputStream stream = connection.getInputStream();
    InputStreamReader input = new InputStreamReader(stream, "UTF-8");
    try {
      for (int c = input.read(); c != -1; c = input.read())
        toReturn += (char) c;
    } finally {
      input.close();
    }
    return toReturn;
  }

  /**
   * Sends OP_BLOCK_SIZE and the block name, then reads one long; any failure gives -1, and the
   * caller then uses the size from metadata.
   */
  private long getBlockSizeFromDatanode(String sourceName, String blockName){
    Socket s = null;
    DataInputStream dis = null;
    DataOutputStream dos=null;
    try{
      s = getClient(sourceName, 65536000l); //Assuming block size less then 64 MB, RPC timeout is just for handshake only
      dos=new DataOutputStream(s.getOutputStream());
      dis=new DataInputStream(s.getInputStream());
      dos.write(OP_BLOCK_SIZE);
      dos.writeUTF(blockName);
      dos.flush();

      long blen=dis.readLong();
      return blen;
    } catch (IOException e) {
      LOG.debug("IOException while getting BlockSize from datanode"+sourceName +" blodkId:"+blockName +" ::"+StringUtils.stringifyException(e));

    } catch (Exception e) {
      LOG.debug("Exception while getting BlockSize from datanode:"+sourceName+" blockId:"+blockName+" :: "+StringUtils.stringifyException(e));
    } finally {
      try {
        if(dis!=null) dis.close();
        if(dos!=null) dos.close();
        if(s!=null) s.close();
      } catch (Exception e) {
        LOG.warn("Exxception while closing the socket/stream to datanode:"+sourceName+" ::"+StringUtils.stringifyException(e));
      }
    }
    return -1;
  }

  private class ProcessRequest implements Runnable{
    Block block=null;
    String sourceNode=null, srcDNPartition = null;
    DatanodeInfo targetNode = null;
    Socket client=null;
    PBT pbt = null;

    public ProcessRequest(Block b, String source, DatanodeInfo target, Socket s, String loc, PBT pbtObj){
      block=b;sourceNode=source; targetNode = target; client=s; srcDNPartition = loc; pbt = pbtObj;
    }
    public void run() {
      DataOutputStream out=null;
      DataInputStream in=null;
      String result = "";
      try {
        // Marks the block busy before anything else so the processors skip it while this copy
        // runs.
        ongoingBlocks.add(block);
        BTLOG.info("PBT.Start " + block.getBlockName() + " " + block.getNumBytes() + " " + sourceNode + " " + targetNode);
        synchronized (threadCountLock) {
          threadCount--;
        }
        LOG.debug("THREAD Count::"+threadCount);
        in = new DataInputStream(
            new BufferedInputStream(client.getInputStream()));
        out = new DataOutputStream(
            new BufferedOutputStream(client.getOutputStream()));
        // Request layout: opcode, block, target count 1, then the one target; the datanode replies
        // with a single UTF string.
        out.write(OP_COPY_BLOCK); // method call
        block.write(out);	// blockId
        out.writeInt(1);	// array length
        targetNode.write(out);	// target
        out.flush();
        result=in.readUTF(); // reading the results from Datanode....

        LOG.debug("PBT.Result::" + result);
        // A reply starting with blk_ counts as success; any other reply is a failure and re-queues
        // only client-requested blocks, and an exception such as a read timeout re-queues nothing.
        if(result.startsWith("blk_")){
          BTLOG.info("PBT.End " + block.getBlockName() + " " + block.getNumBytes() + " " + sourceNode + " " + targetNode);
          removeFromClientHighPriorityList(pbt);
        }else{
          BTLOG.info("PBT.Failed " + block.getBlockName() + " " + block.getNumBytes() + " " + sourceNode + " " + targetNode);
          checkAndReAdd(pbt);
        }
      }catch(Exception e){
        LOG.warn("Exception occured while processing request::"+block.getBlockName()+", "+StringUtils.stringifyException(e) +" , "+ e.getMessage());
      }finally{
        synchronized (threadCountLock) {
          threadCount++;
        }
        ongoingBlocks.remove(block);
        removeSrcDNPartition(sourceNode, srcDNPartition);
        targetList.remove(targetNode.getName());
        try{
          if(out!=null) out.close();
          if(in!=null) in.close();
          if(client!=null) client.close();
        }catch(Exception e){
          LOG.warn("Exception closing stream/client "+StringUtils.stringifyException(e));
        }
      }
    }
  }

  /**
   * Reserves the source disk partition first and, if SrcDNUsage refuses, returns null without
   * contacting the node; on success the reservation is kept for ProcessRequest, on failure it is
   * released and null is returned.
   */
  Socket getClient(String nodeName, String location, Block block) throws IOException {
    Socket client = null;
    boolean result = false;
    try {
      result = SrcDNUsage.addDNDiskToUse(nodeName, location);
      if(result) {
        String blockName = block.getBlockName();
        long blockSize = getBlockSizeFromDatanode(nodeName, blockName);
        LOG.debug("BlockSizeFrom DN("+nodeName+"):"+blockSize+"  Blocksize from meta:"+block.getNumBytes());
        if(blockSize<0){
          LOG.debug("blocklength is invalid from datanode for: "+blockName+" from:"+nodeName);
          blockSize = block.getNumBytes();
        }
        client = getClient(nodeName, blockSize);
      }
    } catch (Exception e) {
      LOG.debug("Exception while getting client object for :" + nodeName+ " :: " + StringUtils.stringifyException(e));
      if(result) removeSrcDNPartition(nodeName, location);
      if (client != null) {
        client.close();
      }
    }
    return client;
  }


  /**
   * Connects with a 30 s connect timeout and sets a read timeout that grows with block size, in
   * minutes: ceil(size / bandwidth / 60) + minSoTimeOut.
   */
  Socket getClient(String nodeName, long blockSize) throws IOException {
    int READ_TIMEOUT = 30 * 1000;
    Socket client = null;
    try {
      InetSocketAddress source = DataNode.createSocketAddr(nodeName);
      // With the defaults, 65536000 bytes / 512000 B/s = 128 s, /60 = 2.13, ceil gives 3, plus 5
      // gives an 8 minute read timeout.
      int newSoTimeOut = (int) Math.ceil(((double) blockSize/defaultPBTBandWidthPerSec)/ 60.0);
      newSoTimeOut += minSoTimeOut;
      LOG.debug("BlockSize:" + blockSize+" final newSoTimeOut in min:" + newSoTimeOut);
      client = new Socket();
      client.connect(source, READ_TIMEOUT);
      client.setSoTimeout(newSoTimeOut * 60 * 1000);
      return client;
    } catch (Exception e) {
      LOG.debug("Exception while getting client object for :" + nodeName+ " :: " + StringUtils.stringifyException(e));
      if (client != null) {
        client.close();
      }
      // Unlike the three-argument overload, this rethrows, so its caller decides what to release.
      throw e;
    }
  }
  // #########################################################################

  DatanodeDescriptor selectTargetNode(Vector<DatanodeDescriptor> selectedNodes,
      List<String> rackList, boolean isArchived){
    // Keeps at most one candidate per host, skips names already in targetList when useTargets is
    // on, and for archived blocks skips racks that already hold a replica; then picks a random
    // survivor and reserves its name. Returns null when no candidate survives.
    DatanodeDescriptor node = null;
    if(selectedNodes.size()>0){
      Vector<String> targetNodes = new Vector<String>();//containing host names only, needed to avoid two data nodes from same host.
      Vector<DatanodeDescriptor> toCopy = new Vector<DatanodeDescriptor>();
      DatanodeDescriptor info;
      for(int i=0;i<selectedNodes.size();i++){
        info = selectedNodes.get(i);
        if(useTargets){
          if(!targetList.contains(info.getName()) && !targetNodes.contains(info.getHost()) &&
                  (!isArchived || (isArchived && !rackList.contains(info.getNetworkLocation())))){
            toCopy.add(info);
            targetNodes.add(info.getHost());
            LOG.debug("targetNodes::"+targetNodes);
          }
        }else{
          if(!targetNodes.contains(info.getHost()) &&
                  (!isArchived || (isArchived && !rackList.contains(info.getNetworkLocation())))){
            toCopy.add(info);
            targetNodes.add(info.getHost());
            LOG.debug("targetNodes::" + targetNodes);
          }
        }
      }
      LOG.debug("toCopy[]:: "+toCopy);
      while(toCopy.size()>0){
        node = toCopy.remove(r.nextInt(toCopy.size()));
        if(useTargets==false){
          return node;
        }
        // Checked again at pick time because targetList is shared with the other processor
        // threads.
        if(!targetList.contains(node.getName())) {
          targetList.add(node.getName());//adding to targetsList
          return node;
        }
      }
    }
    return node;
  }

  /**
   * Used share is (capacity - remaining) / capacity * 100, formatted to no decimals and then
   * parsed after dropping the string's last character; isValidTarget filters out zero capacity
   * before calling this.
   */
  int getUsedPercentage(DatanodeInfo info){
    long c = info.getCapacity();
    long r = info.getRemaining();
    long u = c - r;
    String usedStr = FsShell.limitDecimal(1.0*u/c*100,0);
    int used = Integer.parseInt (usedStr.substring(0, usedStr.length() - 1));
    LOG.debug("Used percentage for node ::"+info +" is::"+used);
    return used;
  }

  /**
   * Synchronized with getDNList so the node snapshot is not swapped mid-selection. Candidates come
   * from the include file, resolved through the name maps, or else from the full snapshot for the
   * block's kind, and are split into valid targets and an exclude list. If the block is not
   * archived and rack placement is off, all valid targets are kept; otherwise the replicator
   * chooses among them.
   */
  synchronized DatanodeDescriptor getTarget(DatanodeInfo[] sourceList, DatanodeDescriptor sourceNode, int nedRep, Block block) {
    ArrayList<String> hostList = new ArrayList<String>();//containing host names only of source data nodes.
    Vector<DatanodeDescriptor> targetsChoosen = new Vector<DatanodeDescriptor>(); //after choosing
    List<DatanodeDescriptor> targets = new ArrayList<DatanodeDescriptor>(); //Target List for making diff or to obtain targets intact.
    List<DatanodeDescriptor> excludeList = new ArrayList<DatanodeDescriptor>();
    List<DatanodeDescriptor> choosenNodes = new ArrayList<DatanodeDescriptor>();
    ArrayList<String> rackList = new ArrayList<String>();
    for(DatanodeInfo info : sourceList){
      DatanodeDescriptor node = (DatanodeDescriptor) info;
      String host = node.getHost();
      String rack = node.getNetworkLocation();
      if(!hostList.contains(host))
        hostList.add(host);
      if(!choosenNodes.contains(node))
        choosenNodes.add(node);
      if(!rackList.contains(rack))
        rackList.add(rack);
    }

    LOG.debug("hostList::"+hostList);
    LOG.debug("choosenNodes::"+choosenNodes);
    LOG.debug("rackList::"+rackList);
    boolean isArchived = block.isArchived();

    if(targetsInclude) {
      for(int i=0; i< targetsInputList.size(); i++) {
        String target = targetsInputList.get(i);
        DatanodeDescriptor node = null;
        if(isArchived) {
          node = archivalDNMap.get(target);
        } else {
          node = normalDNMap.get(target);
        }

        if(node!=null){
          if(isValidTarget(node, hostList)){
            if(!targets.contains(node))
              targets.add(node);
          }else {
            // Replica holders stay out of excludeList because they are passed to the replicator
            // separately as choosenNodes.
            if(!excludeList.contains(node) && !choosenNodes.contains(node))
              excludeList.add(node);
          }
        }
      }
    } else {
      ArrayList<DatanodeDescriptor> nodesList = null;
      if(isArchived) {
        nodesList = new ArrayList<DatanodeDescriptor>(archivalNodes);
      } else {
        nodesList = new ArrayList<DatanodeDescriptor>(normalNodes);
      }

      for(int i=0; i<nodesList.size(); i++) {
        DatanodeDescriptor node = nodesList.get(i);
        if(node!=null){
          if(isValidTarget(node, hostList)){
            if(!targets.contains(node))
              targets.add(node);
          }else{
            if(!excludeList.contains(node) && !choosenNodes.contains(node))
              excludeList.add(node);
          }
        }
      }
    }

    LOG.debug("excludelist::"+excludeList+" "+nedRep);
    boolean getRackForDN = replicator.getRackForDN();
    LOG.debug("getRackForDN:"+getRackForDN +", isArchived: "+isArchived);
    if(!isArchived && !getRackForDN){
      targetsChoosen.addAll(targets);
    } else {
      try{
        if(isArchived){
          LOG.debug(block.getBlockName()+" is archived...");
          replicator.setNeedArchivalDN(true);
        }

        DatanodeDescriptor selectedNodes[] = replicator.chooseTarget(nedRep, sourceNode, choosenNodes,excludeList, block.getNumBytes());
        LOG.debug("selectedNodes:"+selectedNodes+" "+selectedNodes.length);
        targetsChoosen.addAll(Arrays.asList(selectedNodes));
        LOG.debug("targetsChoosen:: "+targetsChoosen);
      }catch(Throwable e){
        LOG.debug("Exception in getting choosing Target:"+block.getBlockName()+" Error:"+StringUtils.stringifyException(e));
      }finally{
        replicator.setNeedArchivalDN(false);
      }

    }
    LOG.debug("1targetsChoosen:"+targetsChoosen);
    if(targetsChoosen.size()>0){
      return selectTargetNode(targetsChoosen,rackList,isArchived);
    }else{
      return null;
    }
  }
  /**
   * Rejects nodes with zero capacity, nodes on a host that already holds a replica, and excluded
   * names; the rest need usage strictly between the bounds, so with 0 and 80, usage 0 and 80 fail
   * and 79 passes.
   */
  private boolean isValidTarget(DatanodeInfo node, ArrayList<String> hostList){
    if(node.getCapacity()==0 || hostList.contains(node.getHost()) ||
        (targetsExclude && targetsExcludeList.contains(node.getName())) ){
      LOG.debug(node+" is Not Valid Target.");
      return false;
    }
    int used=getUsedPercentage(node);
    if(used<maxDiskUsage && used>minDiskUsage){
      LOG.debug(node+" is Valid Target.");
      return true;
    }
    LOG.debug(node+" is Not Valid Target.");
    return false;
  }

  /**
   * Refreshes at most once per updatePeriod; the maps are filled only while include mode is on, so
   * include-file names resolve after the next refresh in that mode.
   */
  synchronized void getDNList(){
    long diff = System.currentTimeMillis()-lastUpdate;
    if(diff>updatePeriod){
      //Here Copy of Datanodelist or archivallist is maintained
      normalNodes = namesystem.getNormalDNList();
      archivalNodes = namesystem.getArchivalDNList();
      if(targetsInclude) {
        for(DatanodeDescriptor info: normalNodes){
          normalDNMap.put(info.getName(), info);
        }
        for(DatanodeDescriptor info: archivalNodes){
          archivalDNMap.put(info.getName(), info);
        }
      }
      lastUpdate=System.currentTimeMillis();
    }
  }

  /**
   * A missing file gives an empty list; lines keep file order and are not trimmed, and repeated
   * lines are kept once.
   */
  static ArrayList<String> getListFromFile(String filepath) throws Exception{
    BufferedReader br = null;
    ArrayList<String> targetsToInc = new ArrayList<String>();
    LOG.debug("File path given::"+filepath);
    File f = new File(filepath);
    if(!f.exists()) return targetsToInc;
    try{
      br = new BufferedReader(new FileReader(filepath));
      String line = null;
      while((line=br.readLine())!=null){
        if(targetsToInc.contains(line)) continue;
        targetsToInc.add(line);
      }
    }catch(Exception e){
      throw e;
    }finally{
      if(br!=null) br.close();
    }
    return targetsToInc;
  }

  /**
   * Replaces both lists and sets the flags from their sizes, so an empty or missing include file
   * sends getTarget back to the full node snapshot.
   */
  void refreshList() throws Exception{
    targetsInputList=getListFromFile(targetsInput);
    targetsExcludeList=getListFromFile(targetsExc);
    LOG.debug("targetsInput::"+targetsInputList);
    LOG.debug("targetsExcludeList::"+targetsExcludeList);
    if(targetsExcludeList.size()>0) targetsExclude=true;
    else targetsExclude=false;
    if(targetsInputList.size()>0) targetsInclude=true;
    else targetsInclude=false;
  }
// #######Alter PBT Settings#################
  void setBlockTransfer(boolean value) {
    this.transferBlocks=value;
    LOG.info("transfer Blocks flag set to ::"+transferBlocks);
  }
  boolean getBlockTransfer(){
    return transferBlocks;
  }
  int getDNMinUsage(){
    return minDiskUsage;
  }
  int getDNMaxUsage(){
    return maxDiskUsage;
  }
  void setMaxDNUsage(String value) {
    // A value that is not a number throws NumberFormatException to the caller, and the old bound
    // stays.
    this.maxDiskUsage=Integer.parseInt(value);
    LOG.info("Max DN Usage set to::"+maxDiskUsage);
  }
  int getPBTMaxReplStreams() {
    return pbtMaxReplStreams;
  }
  void setPBTMaxReplStreams(String value) {
    this.pbtMaxReplStreams = Integer.parseInt(value);
    // Also pushes the new limit to SrcDNUsage so source reservations use it at once.
    SrcDNUsage.setSrcDNOPPerDiskLimit(pbtMaxReplStreams);
    LOG.info("pbtMaxReplStreams set to::"+pbtMaxReplStreams);
  }
  void setMinDNUsage(String value){
    this.minDiskUsage=Integer.parseInt(value);
    LOG.info("Min DN Usage set to::"+minDiskUsage);
  }
  void setUseTarget(String value){
    this.useTargets=Boolean.parseBoolean(value);
    LOG.info("useTargets set to::"+useTargets);
  }
  boolean getUseTarget(){
    return useTargets;
  }
  /**
   * Re-reads the target files only for the value true; errors while reading are ignored and the
   * flag is reset only on success.
   */
  void refresh(String value){
    this.refreshFlag=Boolean.parseBoolean(value);
    try{
      if(refreshFlag){
        refreshList();
        refreshFlag=false;
      }
    }catch (Exception e) {
    }
  }
  void clearQueue(String value){
    // Acted on by the next processor loop iteration, as described at clearFlag.
    this.clearFlag=Boolean.parseBoolean(value);
    LOG.info("Clear Flag for Clearing PendingBlockTransfer Queue is set to:" + clearFlag);
  }
  void setHighPriorityQueueFlag(String value){

    // Accepts enable or disable, or a boolean string in which true disables the queue.
    if(value.equals("enable")) {
      disableHPQueue = false;
    } else if(value.equals("disable")) {
      disableHPQueue = true;
    } else {
      disableHPQueue = Boolean.parseBoolean(value);
    }
    LOG.info("disableHPQueue flag is set to: "+disableHPQueue);
  }
  void setThreadCount(String value) {
    this.threadCount = Integer.parseInt(value);
    LOG.info("Thread count for PBT set to::"+threadCount);
  }
  int getThreadCount() {
    return threadCount;
  }
  void setSleepInterval(String value){
    // Takes minutes, e.g. 2 becomes 120000 ms; a loop already sleeping keeps its old interval
    // until it wakes.
    this.sleepInterval= Long.parseLong(value) * 60 * 1000;
    LOG.info("Sleep Interval for PBT is set to::"+sleepInterval);
  }
  long getSleepInterval(){
    return sleepInterval;
  }
  void setTimerToProcess(String value){
    this.timerToProcess= Integer.parseInt(value);
    LOG.info("Timer Interval to process block from queue is set to::"+timerToProcess);
  }
  long getTimerToProcess(){
    return timerToProcess;
  }
  int getMinSoTimeOut(){
    return minSoTimeOut;
  }
  void setMinSocketTimeout(String value) {
    this.minSoTimeOut = Integer.parseInt(value);
    LOG.info("PBT min socket timeout is set to::"+minSoTimeOut);
    LOG.info("PBT min socket timeout is set to::"+minSoTimeOut);
  }
}
