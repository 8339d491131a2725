/*
 * Replays pending per-file replication work that is recorded in a database against block names,
 * copying named files between datanodes that already hold a block. A background daemon wakes at a
 * configured interval, opens one database connection and stores it in a shared field, then walks
 * every pending block. For each block it picks live source datanodes and target datanodes, and
 * sends each target's copy request through a fixed thread pool. Each request returns the files
 * that reached its target, and the database rows are then deleted or rewritten from those results.
 * init must run before anything else, because it reads the configuration and creates the pool.
 */
package org.apache.hadoop.dfs;

import com.adventnet.dfs.util.DFSDBUtil;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.zoho.zdfs.conf.Configuration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.zoho.zdfs.util.Daemon;
import com.zoho.zdfs.util.StringUtils;

public class PendingFileReplication {

  public static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.PendingFileReplication");

  private Configuration conf = null;

  /**
   * Static, so every instance shares whichever pool the latest init call built; each copy task
   * runs on it.
   */
  private static ExecutorService pool = null;
  /**
   * Sets the fixed pool size, so at most two copy tasks talk to datanodes at once.
   */
  private int numOfThreads = 2;

  private FSNamesystem namesystem = null;
  private String nameNodeStr = null;

  /**
   * Nothing shown sets this field, so processPendingReplicationFiles takes its per-target
   * sequential branch.
   */
  private boolean parallelFileCopy = false;

  /**
   * Opened anew on each daemon pass and closed after it; every database helper below reads this
   * field rather than opening its own connection.
   */
  private Connection con = null;
  /**
   * Measured in minutes: getClient adds it to its computed minutes before converting to
   * milliseconds.
   */
  private int minSoTimeOut = 5;
  /**
   * When true, each block first gets a pass driven by the prioritized file query, before the
   * normal pass.
   */
  private boolean prioritizeOverWrite = false;
  private boolean syncToDR = false;

  /**
   * Bytes per second, used only to estimate how long a block read may take when setting socket
   * read timeouts.
   */
  private long defaultPBTBandWidthPerSec = 512000; //0.5MBps --> 0.5MB per sec

  /**
   * Only checked for null, to decide whether files may be pushed to the disaster-recovery
   * replicator.
   */
  private String remoteNNIp = null;

  /**
   * Only stores its arguments; no field is read from the configuration until init runs.
   */
  PendingFileReplication(FSNamesystem namesystem, Configuration conf) {

    this.conf = conf;
    this.namesystem = namesystem;

  }

  public boolean isOverWritePrioritized() {
    return prioritizeOverWrite;
  }

  public void prioritizeOverWrite(boolean newModel) {
    this.prioritizeOverWrite = newModel;
  }

  public boolean isSyncToDREnabled() {
    return this.syncToDR;
  }

  public void setSyncToDR(boolean sync) {
    this.syncToDR = sync;
  }
  /**
   * Reads all tunables from the configuration, overwriting field defaults and any values set
   * earlier through setters, then starts the transfer daemon and builds the worker pool.
   */
  void init() {

    this.nameNodeStr = conf.get("fs.default.name");
    this.defaultPBTBandWidthPerSec = conf.getLong("pbt.default.bandwidthPerSec", 512000);    
    this.minSoTimeOut = conf.getInt("repl.min.socket.timeout", 5);
    this.prioritizeOverWrite = conf.getBoolean("pfr.prioritize.overwrite", false);
    this.syncToDR = conf.getBoolean("pfr.overwrite.drsync", false);
    this.remoteNNIp = conf.get("fs.remote.name");

    LOG.info("prioritizeOverWrite is set to :"+prioritizeOverWrite+" syncToDR:"+this.syncToDR );
    
    (new Daemon(new PendingFileTransfer())).start();


    // Named threads make the copy workers easy to spot in thread dumps.
    ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat(
            "dfs-nn-pft-pool-%d").build();

    this.pool = Executors.newFixedThreadPool(numOfThreads, threadFactory);

  }

  /**
   * Runs the polling loop: one startup sleep, then repeated database passes until the namesystem
   * stops running or its avatar status is no longer 2.
   */
  private class PendingFileTransfer extends Thread {

    public void run() {

      LOG.info("Starting Pending File Transfer Thread...");

      try {

        // The first pass is delayed by the namesystem's configured startup delay; an interrupt
        // only ends this wait early.
        Thread.sleep(namesystem.getPendingReplStartUpDelay());

      } catch(InterruptedException ie) {

        ie.printStackTrace();

      }


      while (namesystem.fsRunning  && namesystem.getAvatarStatus()==2) {

        try {

          // Replacing the shared field here means each pass works on a fresh connection, and the
          // finally block releases it even when the pass throws.
          con = DFSDBUtil.getConnection();

          pullPendingFileEntries();

        } catch(Exception e) {

          LOG.info("Exception in while getting doing Pending File Transfer:"+StringUtils.stringifyException(e));
        } finally {

          closeConnection(con);

        }

        try {

          // The pause comes after the connection is closed, so no connection is held between
          // passes.
          Thread.sleep(namesystem.getPendingFileCopyInterval());

        } catch(InterruptedException ie) {

          ie.printStackTrace();

        }
      }
    }
  }

  /**
   * An empty list returns before any database work; a list with fewer than 50 entries goes out in
   * a single delete call.
   */
  private void deleteEntriesFromDB(Connection con,String blockId, List<String> deleteFileEntries) {

    if(deleteFileEntries.isEmpty()) {		
      return;
    }

    LOG.debug("Going to delete files from DB: " +deleteFileEntries.toString());
    try { 

      if(deleteFileEntries.size()<50) {

        DFSDBUtil.deleteFromPendingReplicationFiles(con, blockId, deleteFileEntries, nameNodeStr);



      } else {

        List<String> list = new ArrayList<String>();

        for(int k=0; k<deleteFileEntries.size(); k++) {

          list.add(deleteFileEntries.get(k));


          if(k%50==0) {

            DFSDBUtil.deleteFromPendingReplicationFiles(con, blockId, list, nameNodeStr);

            list = new ArrayList<String>();
          }

          Thread.sleep(500); //500ms sleep
        }

        DFSDBUtil.deleteFromPendingReplicationFiles(con, blockId, list, nameNodeStr);

      }		

    } catch(Exception e) {
      LOG.info(deleteFileEntries.size()+" " +blockId+" Exception in deleting from DB:"+StringUtils.stringifyException(e));

    }
  }

  /**
   * Records a partial success: the file's remaining needed count and the nodes now known to hold
   * it.
   */
  private void updateEntriesFromDB(Connection con,String blockId, String file, String neededCount, HashSet<String> src ) {


    if(src.isEmpty()) {
      return;
    }

    try {

      // Flattens the set's printed form into a comma-separated list, e.g. [a:1, b:2] becomes
      // a:1,b:2, the same format processPendingReplicationFiles splits on.
      String srcNodes = src.toString().replace("[", "").replace("]", "").replace(" ", "");

      DFSDBUtil.updatePendingReplicationForFiles(con, blockId, file, neededCount, srcNodes, nameNodeStr);

    } catch(Exception e) {

      LOG.info(blockId+" Exception while Updating Entries for PENDINGREPLICATIONFILE: "+StringUtils.stringifyException(e));

    }
  }

  /**
   * Returns a map of file name to source-node string, or null on any failure, which the caller
   * logs and skips.
   */
  private HashMap<String,String> getPendingReplicationFilesWithPriority(Connection con, String blockName, String nameNodeStr) {

    try {

      return DFSDBUtil.getPendingReplicationFilesWithPriority(con, blockName, nameNodeStr);

    } catch(Exception e) {

      LOG.info("Exception while getting Latest Files for blockid:"+blockName+" namenodeStr:"+nameNodeStr+" ::"+StringUtils.stringifyException(e));
      return null;
    }
  }

  /**
   * Drives one database pass over every pending block. It checks status and the enable flag before
   * each block, resolves the block and its file, and prunes rows that need no work. It then
   * batches each source group's files into copy rounds.
   */
  private void pullPendingFileEntries() {

    if(!namesystem.getPendingReplicationStatus()) {

      LOG.debug("PendingReplicationForFile is disabled, hence returning");
      return;
    }

    Socket socket = null;

    try {

      // Each entry is a block name such as blk_123, listing blocks that have pending file rows for
      // this namenode.
      Vector<String> blockIds = DFSDBUtil.getPendingReplicationBlocks(con, nameNodeStr);

      for(int i=0; i<blockIds.size(); i++) {

        // Re-checked per block, so a status change stops the pass between blocks rather than after
        // the whole list.
        if(namesystem.fsRunning  && namesystem.getAvatarStatus()==1) {

          LOG.info("Namenode takeover happened as Master , hence returning");
          return;
        }


        if(!namesystem.getPendingReplicationStatus()) {

          LOG.debug("PendingReplicationForFile is disabled during runtime, hence returning");
          return;
        }


        String blockName = blockIds.elementAt(i);
        LOG.info(i+" processing blockName :: "+blockName+" totalBlocks count:"+blockIds.size());

        LocatedBlock lblock = null;
        Block block = null;
        FSDirectory.INode fileINode = null;
        boolean blockAvailable = true;

        try {

          lblock = namesystem.getLocatedBlock(blockName);
          block = lblock.getBlock();

        } catch(Exception e) {

          // Only this specific message is treated as a missing located block; any other lookup
          // failure skips the block and leaves its rows for the next pass.
          if(e.getMessage().contains("Block not available for blockId")) {

            LOG.info("LocatedBlock is not available for the block: "+blockName);
            blockAvailable = false;
            // Rebuilds a Block from the numeric part of the name: blk_123 splits into an empty
            // string and 123, giving id 123.
            block = new Block(Long.parseLong(blockName.split("blk_")[1]),System.currentTimeMillis());				
          } else {
            LOG.info("Exception in getting locatedblock for: "+blockName+"  :: "+StringUtils.stringifyException(e));
            continue;
          }
        }


        if(!blockAvailable) {

          LOG.info("File Inode exists, but located block not available for: "+blockName);

        } else {

          // A block with no owning file has nothing to replicate, so all of its rows are deleted.
          fileINode = namesystem.getFileINode(block);

          if(fileINode==null) {

            //file does not exist in namenode
            DFSDBUtil.deleteBlockFromPendingReplicationFiles(con, blockName, nameNodeStr);
            LOG.info("Block is not available, So Deleting from PendingReplicationForFile "+blockName);		

          } else {


            short replication = fileINode.getReplication();

            // With replication 1 there is no second copy to make, so the block's rows are removed.
            if(replication==1) {
              //replication=1, no need to process these files.				
              DFSDBUtil.deleteBlockFromPendingReplicationFiles(con, blockName, nameNodeStr);
              LOG.debug("Block "+blockName+" replication is 1");

            } else {

              //getSourceDN for block
              DatanodeInfo[] blockLocations = lblock.getLocations();

              // With no known locations there is nowhere to copy from; the rows stay for a later
              // pass.
              if(blockLocations.length==0) {

                LOG.debug("BlockLocations for block "+blockName+" is zero");

              } else {

                List<String> srclocations = new ArrayList<String>();

                for(int n=0; n<blockLocations.length; n++) {
                  String nodeName = blockLocations[n].getName();
                  srclocations.add(nodeName);
                }

                // Work proceeds only when the block already has at least as many locations as its
                // replication, e.g. replication 3 needs three locations. Files are copied only
                // between nodes that hold the block.
                if(srclocations.size() < replication ) {

                  LOG.debug(blockName+" SrcLocations :"+srclocations.size()+" less than replication: "+replication);

                } else {


                  if(this.prioritizeOverWrite) {

                    HashMap<String, String> fileVsSrcDN = getPendingReplicationFilesWithPriority(con, blockName, nameNodeStr);

                    // Inverts file to source into source to list of files, e.g. {f1=a, f2=a, f3=b}
                    // becomes {a=[f1, f2], b=[f3]}, so each source group is sent together.
                    Map<String, List<String>> sourceVsFileList = fileVsSrcDN == null ? null : fileVsSrcDN.entrySet().stream().collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.mapping(Map.Entry::getKey, Collectors.toList())));

                    LOG.debug("This is sourceVsFileList ::"+Arrays.asList(sourceVsFileList));

                    if(sourceVsFileList!=null) {

                      Vector<String> sourceDNs = new Vector(sourceVsFileList.keySet());

                      LOG.debug(blockName+" sourceDNs :: "+sourceDNs+"" +" srclocations:"+srclocations);

                      for(String src: sourceDNs) {

                        Vector<String> pendingFile = new Vector(sourceVsFileList.get(src));


                        int size = pendingFile.size();
                        int index = 0;

                        // Splits the group into batches of 100 with a one-second pause between
                        // them. For 250 files this gives 0–100 and 100–200 here, and the last 50
                        // after the loop. For exactly 200, the loop sends 0–100 and the tail sends
                        // 100–200.
                        while(index+100 < size) {

                          List<String> pendingFiles = pendingFile.subList(index, index+100);

                          // Only this prioritized pass forwards the syncToDR setting; the normal
                          // pass below passes false, so DR pushes happen only from here.
                          processPendingReplicationFiles(new Vector<String>(Arrays.asList(src)), lblock, replication, blockName, srclocations, pendingFiles, block, syncToDR);
                          index += 100;
                          Thread.sleep(1000);

                        }

                        List<String> pendingFiles = pendingFile.subList(index, size);
                        processPendingReplicationFiles(new Vector<String>(Arrays.asList(src)), lblock, replication, blockName, srclocations, pendingFiles, block, syncToDR);


                      }


                    } else {

                      LOG.info("Unable to get PendingReplicationFile details for block:"+blockName);
                    }


                  }

                  // The normal pass still runs after the prioritized one, because it is not in an
                  // else branch, so it sees whatever rows the first pass left.
                  Vector<String> sourceDNs = DFSDBUtil.getSourceDNToCopyFrom(con, blockName, nameNodeStr);

                  LOG.debug(blockName+" sourceDNs :: "+sourceDNs+"" +" srclocations:"+srclocations);

                  for(String src: sourceDNs) {		

                    Vector<String> pendingFile = DFSDBUtil.getPendingReplicationFiles(con, blockName, src, nameNodeStr);

                    int size = pendingFile.size();
                    int index = 0;

                    while(index+100 < size) {

                      List<String> pendingFiles = pendingFile.subList(index, index+100);

                      processPendingReplicationFiles(new Vector<String>(Arrays.asList(src)), lblock, replication, blockName, srclocations, pendingFiles, block, false);
                      index += 100;
                      Thread.sleep(1000);

                    }

                    // Also runs when the group is empty: subList(0, 0) yields an empty batch that
                    // still reaches processPendingReplicationFiles.
                    List<String> pendingFiles = pendingFile.subList(index, size);
                    processPendingReplicationFiles(new Vector<String>(Arrays.asList(src)), lblock, replication, blockName, srclocations, pendingFiles, block, false);


                  }

                }// src locations end
              }


            } //replication == 1 act as else 


          } //fileINode Check act as else


        } //block available check

      } //total pending blocks check

    } catch(Exception e) {

      LOG.warn("Exception in computing PendingReplicationFiles to Copy. Error:"+StringUtils.stringifyException(e));

    } finally {

      close(socket);	
    }
  }

  /**
   * Each sourceDNs entry is a comma-separated list of nodes recorded as already holding the files.
   * The method checks that list against the block's current locations, copies to the remaining
   * locations and turns per-target results into row deletes or updates. The syncToDR parameter
   * shadows the field of the same name.
   */
  private void processPendingReplicationFiles(Vector<String> sourceDNs, LocatedBlock lblock, short replication, String blockName, List<String> srclocations, List<String> pendingFiles, Block block, boolean syncToDR ) throws Exception {

    for(int l=0; l< sourceDNs.size(); l++) {		    			

      long sTime = System.currentTimeMillis();

      String src = sourceDNs.get(l);
      LOG.debug("sourceDN.get:"+src);

      String[] dns = src.split(",");
      // When the recorded holders already number the replication, e.g. three nodes for replication
      // 3, the work is done and the rows are deleted without copying.
      if(dns.length == replication ) {	    			

        LOG.info("Number of SourceDNs in db equals INode Replication, hence deleting entries (" +blockName+ "+["+src+"]) from DB");

        DFSDBUtil.deleteBlockFromPendingReplicationFiles(con, blockName, nameNodeStr, src);

      } else {

        ArrayList<DatanodeDescriptor> sourceDNList = new ArrayList<DatanodeDescriptor>();
        List<String> srclist = new ArrayList<String>();
        boolean srcNotValid = true;
        // Only recorded nodes that are current block locations count; of those, only live ones
        // with a descriptor become usable sources.
        for(String d: dns) {

          if(srclocations.contains(d)) {
            srcNotValid = false;

            DatanodeDescriptor node = namesystem.getDataNodeInfo1(d);
            if(node==null) {

              LOG.info("DatanodeDescriptor for "+d+ " is null, probably datanode is no more valid");

            } else if(node.isAlive) {

              sourceDNList.add(node);

              LOG.debug(d+" node.getname:"+node.getName()+" "+node.getHost());
              srclist.add(node.getName());

            }			     
          }
        } // src node remove end

        LOG.debug("pendingFiles:"+pendingFiles);

        // Set only when none of the recorded nodes is a current location; the files are then
        // handed to the block-level file sync instead of a datanode copy.
        if(srcNotValid) {

          boolean syncStatus = syncFiles(lblock, pendingFiles);  

          String status = (syncStatus)?"Success":"Failure";
          LOG.info("Datanode(s): "+src+" are not valid datanodes for block: "+blockName+" --> fileSyncOperation Status:"+status);

        } else {

          // Targets are the block's locations minus the live sources, so a node is never asked to
          // copy to itself.
          ArrayList<DatanodeDescriptor> targets = new ArrayList<DatanodeDescriptor>();    					
          for(String s: srclocations) {

            if(srclist.contains(s)) {
              //already available in sourceList, so cannot select as target
              LOG.debug("already available in sourceList, so cannot select as target:"+s);
              continue;
            }

            targets.add(namesystem.getDataNodeInfo1(s));
          }

          LOG.debug("src & target list size:"+sourceDNList.size()+" "+targets.size());

          if(targets.size() > 0) {                	    			               			    				


            List<Future<List<String>>> res = null;

            if(parallelFileCopy) {

              List<ProcessRequest>  tasks = new ArrayList<ProcessRequest>();    				
              for(int k=0; k<targets.size(); k++) {    					

                // getSourceNodeSocket is called once per target, so each task gets its own
                // connection and may be served by a different source.
                ProcessRequest t = new ProcessRequest(block, pendingFiles, getSourceNodeSocket(sourceDNList,lblock.b, pendingFiles.size()), targets.get(k));
                tasks.add(t);

              }

              res = pool.invokeAll(tasks);    				


            } else {

              res = new ArrayList<Future<List<String>>>();

              List<ProcessRequest> tasks = new ArrayList<ProcessRequest>();

              for(DatanodeDescriptor node : targets) {
                LOG.debug("filesSize: "+pendingFiles.size());

                // One target per invokeAll call, which waits for that task to finish before the
                // next target's socket is opened.
                tasks = new ArrayList<ProcessRequest>();
                tasks.add(new ProcessRequest(block, pendingFiles, getSourceNodeSocket(sourceDNList,lblock.b, pendingFiles.size()), node));

                res.addAll(pool.invokeAll(tasks));  			        							

              }
            }  

            // Maps each copied file to the set of targets that reported it; the set drops a target
            // that reports the same file twice.
            Map<String,HashSet<String>> successList = new HashMap<String,HashSet<String>>();

            int partialSuccessCount = 0;
            for(Future<List<String>> flist: res ) {    			        				

              if(flist == null) {

                LOG.debug("Future Res is null for block"+blockName);
                continue;
              }

              try {    				

                // invokeAll has already waited for the task to finish, so this get returns its
                // list; any failure is only logged and that target contributes nothing.
                List<String> s = flist.get(60, TimeUnit.SECONDS);

                if(s.size() == 0) {

                  LOG.debug("Problem in thread processing filesCopy.. returns empty list");

                } else {

                  LOG.debug("s:"+s.size()+"  s(0): "+s.get(0)+"  s(1): "+s.get(1));

                  String trgt = s.get(0);    				   				

                  // Reads the task's reply layout: index 0 is the target name, index 1 the file
                  // count, then that many file names. For ["n1", "2", "f1", "f2"], j runs over 2
                  // and 3.
                  for(int j=2; j< Integer.parseInt(s.get(1))+2; j++) {

                    if(!successList.containsKey(s.get(j))) {

                      HashSet<String> hs = new HashSet<String>();
                      hs.add(trgt);

                      successList.put(s.get(j), hs);

                    } else {

                      successList.get(s.get(j)).add(trgt);

                    }
                  }
                }

              }
              catch(Exception e) {

                LOG.debug("Exception while parsing files info from DN for "+blockName+":: "+StringUtils.stringifyException(e));
              }

            }


            int neededCount = 0;
            List<String> deleteFileEntries = new ArrayList<String>();


            for(String file: successList.keySet()) {

              successList.get(file).addAll(srclist);

              // Sources are added to the holders before counting. With replication 3, one live
              // source and one successful target, the set has size 2 and needed is 1, so the row
              // is updated rather than deleted.
              neededCount = replication - successList.get(file).size();
              LOG.debug("Block replication: "+replication+" currentFileReplication"+successList.get(file).size() +" for file: "+file+"  neededReplication for file:" +neededCount);


              if(neededCount>0) {

                updateEntriesFromDB(con, blockName, file, ""+neededCount, successList.get(file));
                partialSuccessCount++;

              } else {

                deleteFileEntries.add(file);

              }
            }


            // Here syncToDR is the parameter, so only the prioritized pass can push the fully
            // replicated files to DR; the push happens before their rows are deleted.
            if(syncToDR && prioritizeOverWrite) {
              syncFilesToDR(blockName, deleteFileEntries);
            }
            deleteEntriesFromDB(con, blockName, deleteFileEntries);
            LOG.info(blockName+" Replication: "+replication+" complete Success: "+deleteFileEntries.size() + " partialSuccess: "+partialSuccessCount + " TimeTaken: "+ (System.currentTimeMillis()-sTime)+ " ms");


          }  else {

            LOG.info(blockName+" No target Available ... ");

          }

        } //validsorce check act as else

      } //src replication check end

    } //sourceDNs end   

  }

  /**
   * Synchronized because it edits the caller's source list. Each failed node is removed from the
   * list, and a node that yields a socket goes back at the end. Successive calls for different
   * targets therefore try sources in rotation.
   */
  synchronized Socket getSourceNodeSocket(ArrayList<DatanodeDescriptor> dnVec, Block block, int fileCount) {

    Socket s = null;
    if(dnVec.size() <= 0) {

      return s;
    }
    // iterate over a copy, since dnVec is modified inside the loop
    for(DatanodeDescriptor node: new ArrayList<DatanodeDescriptor>(dnVec)) {
      try {

    	// Removing before the attempt means a node that throws or gives no socket stays out of the
    	// list.
    	dnVec.remove(node);
    	
        // to fetch from DN
        long blockSize   =  getBlockSizeFromDatanode(node.getName(), block.getBlockName() );

        LOG.debug("BlockSizeFrom DN("+node.getName()+"):"+blockSize+"  Blocksize from meta:"+block.getNumBytes());
        // A negative size means the datanode query failed; the namenode's recorded length is used
        // for the timeout instead.
        if(blockSize < 0) {

          LOG.info("blocklength is invalid from datanode for: "+block.getBlockName()+" from:"+node.getName());
          blockSize = block.getNumBytes();
        }

        s = getClient(node.getName(), blockSize, fileCount);
        if(s==null) {
          continue;
        } else {

          dnVec.add(node);
          
          return s;

        }

      } catch(Exception e) {

        LOG.debug("Exception while creating socket for "+node.getName()+" :: "+StringUtils.stringifyException(e));
      }
    }

    if(s==null) {

      LOG.debug("Unable to connect to any of the sources...");
    }
    
    return s;

  }

  /**
   * Asks a datanode for its stored length of the named block over a short-lived socket; returns -1
   * on an I/O failure.
   */
  private long getBlockSizeFromDatanode(String sourceName, String blockName) {


    Socket s = null;


    DataInputStream dis = null;
    DataOutputStream dos = null;

    try {

      // The fixed size and count only shape the timeout. With defaults, 65536000 / 512000 is 128
      // s, which rounds up to 3 minutes; the minimum of 5 makes 8 and 1000 files add 2, giving 10
      // minutes.
      s = getClient(sourceName, 65536000L, 1000 );

      dos =new DataOutputStream(s.getOutputStream());
      dis =new DataInputStream(s.getInputStream());

      // request the block length from the datanode
      dos.write(FSConstants.OP_BLOCK_SIZE);    	   
      dos.writeUTF(blockName); 	            
      dos.flush();

      // The reply is a single long; the socket and streams are closed in finally whatever happens.
      long blen = dis.readLong();

      return (blen);

    } catch(IOException e) {

      LOG.warn("Exception while getting BlockSize from datanode" +  sourceName +" blodkId:"+blockName+ " ::"+StringUtils.stringifyException(e));

      return -1;

    } finally {
      try {
        if(dis!=null) 
          dis.close();

        if(dos!=null) 
          dos.close();    			

        if(s!=null) 
          s.close();

      } catch(Exception e) {

        LOG.warn("Exxception while closing the socket/stream to datanode:" +  sourceName+ " ::"+StringUtils.stringifyException(e));
      }

    }
  }


  /**
   * Sends the files that reached full replication to the DR replicator as full paths under the
   * block's directory; any failure is only logged.
   */
  private void syncFilesToDR(String blockName, List<String> fileList) {
    try {

      LOG.debug("syncFilesToDR Called with blockName:"+blockName+" files:"+fileList.toString());
      fileList.size();

      String[] drDetails = this.namesystem.getDRDetails();

      // Index 0 of the DR details is used as the replicator's host, and index 1 as a flag that
      // must parse as true.
      if(remoteNNIp==null || !Boolean.parseBoolean(drDetails[1]) ) {
        LOG.debug("DR Replication is disabled/ RemoteNN not configured.. so not syncing fiiles to DR");
      } else {

        String blockPath = this.namesystem.getPathForBlock(blockName);
        String path = blockPath.substring(9, blockPath.indexOf("blk_")); // drop the leading scheme prefix


        // Prefixes each file name with the block's directory, e.g. path dir and file f1 become
        // dir/f1.
        String[] files = fileList.stream().map(f -> path +"/"+f ).collect(Collectors.toList()).stream().toArray(String[]::new);

        URL url = new URL("http://"+drDetails[0]+ "/dr");
        // Drops the first four characters of the name, e.g. blk_123 is sent as 123.
        sendDRRequest(url, "WRITE", blockName.substring(4), files);

      }



    } catch(Exception e) {

      LOG.info("Exception while syncing PFR Files..", e);
    }
  }


  /**
   * Posts one request whose headers describe it and whose body holds one file path per line.
   * Errors are logged at debug level and not passed to the caller.
   */
  private void sendDRRequest(URL url, String req, String blkid, String[] fileList) {

    LOG.debug("DRRequest: "+req+" "+blkid+" "+Arrays.asList(fileList));

    try {
      HttpURLConnection con = (HttpURLConnection)url.openConnection();

      con.setConnectTimeout(5000);
      // The read timeout scales at 100 ms per file, e.g. 20 files allow 2000 ms.
      con.setReadTimeout(100*fileList.length);

      con.setUseCaches(false);
      con.setDoInput(true);
      con.setDoOutput(true);
      con.setRequestMethod("POST");

      con.setRequestProperty("req", req);
      con.setRequestProperty("blkid", blkid);
      con.setRequestProperty("filecnt", fileList.length+"");
      con.setRequestProperty("overwrite", "false");

      PrintWriter writer = new PrintWriter(con.getOutputStream());

      for(int i=0; i<fileList.length; i++) {
        writer.println(fileList[i]);
        LOG.debug("F LIST: "+fileList[i]);
      }

      writer.flush();
      writer.close();	    

      // The response body is opened and closed only to complete the exchange; its content is not
      // read.
      InputStream is = con.getInputStream();

      is.close();


    } catch(Exception e) {	    	

      LOG.debug("Unable to send DR request to DR Replicator "+StringUtils.stringifyException(e));
    }
  }



  /**
   * Task for processing file requests
   *
   */
  private class ProcessRequest implements Callable<List<String>> {

    Block b = null;
    List<String> files = null;
    Socket s = null;
    DatanodeDescriptor target = null;

    /**
     * The file list is copied here, so removing failed files inside call leaves the batch that
     * other targets share untouched.
     */
    public ProcessRequest(Block b, List<String> files, Socket s, DatanodeDescriptor target) {

      this.b = b;
      this.files = new ArrayList<String>(files);
      this.s = s;
      this.target = target;

    }
    /**
     * Runs one copy request over a pre-opened source socket. It returns [target, count, files...]
     * on SUCCESS or NA, and an empty list for any other reply, a missing socket or an exception.
     */
    public List<String> call() {

      List<String> res = new ArrayList<String>();

      DataInputStream in = null;
      DataOutputStream out = null;
      try {

        // A null socket means getSourceNodeSocket found no reachable source, so the task reports
        // nothing.
        if (s == null || s.isClosed()) {

          LOG.debug("Socket connection is null or closed" + b.getBlockName());																
          return res;
        }

        String dnSource = s.getRemoteSocketAddress().toString();
        LOG.info("Socket Connected to datanode:"+dnSource);

        Vector<String> failedFiles = new Vector<String>();											

        in = new DataInputStream(new BufferedInputStream(s.getInputStream()));

        out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));  


        // request opcode
        out.write(FSConstants.OP_COPY_NAMED_FILES);
        // The header is opcode, block, the literal 1, target, file count and the file names, in
        // that order; changing it breaks the datanode side's parsing.
        b.write(out);
        out.writeInt(1);
        target.write(out);

        int noOfFilesToRead = files.size();

        out.writeInt(noOfFilesToRead);

        LOG.info(b.getBlockName()+" src:"+s.getInetAddress().getHostAddress()+" target "+target.getName()+" "+noOfFilesToRead );



        for(int fileCnt = 0; fileCnt < noOfFilesToRead; fileCnt++) {

          String file = files.get(fileCnt);

          LOG.debug("file:: "+file);					

          out.writeUTF(file);

        }

        out.flush();

        // The reply starts with a status string; only SUCCESS is followed by a count of failed
        // files and their names.
        String result = in.readUTF();	

        if(result.equals("SUCCESS")){							    				

          int failedFilesSize = in.readInt();

          if(failedFilesSize > 0) {
            for(int i =0; i< failedFilesSize; i++) {

              String f = in.readUTF();
              failedFiles.add(f);
            }    					
          }

          //number of failed requests
          LOG.debug("result:"+result+" "+failedFilesSize+" source: "+s.getInetAddress().getHostName()+" target: "+target.getName()+" block: "+b.getBlockName());

          for(String file: failedFiles) {

            // files is this task's own copy of the batch, so the caller's list stays whole.
            files.remove(file);

          }

          res.add(target.getName());
          res.add(""+files.size());
          res.addAll(files);

        } else if(result.equals("NA")) {

          // An NA reply still returns every file as done for this target, so these rows count
          // toward replication as if the copy succeeded.
          LOG.info("No valid files were there for pendingfilereplication in datanode:"+dnSource);
          res.add(target.getName());
          res.add(String.valueOf(files.size()));
          res.addAll(files);

        } else {

          LOG.debug("Result from Datanode is empty string (not success), no further processing, block"+b.getBlockName());

        }

      } catch (Exception e) {

        LOG.warn(" Exception in writing block: " + b.getBlockName()+ " Src: "+s.getInetAddress().getHostName()+ " Target: "+target.getName() +" ::"+ StringUtils.stringifyException(e));

        return res;
      } finally {

        // The socket is closed here, so each socket from getSourceNodeSocket serves one request
        // only.
        close(in);
        close(out);
        close(s);
      }

      return res;
    }

  }

  /**
   * Connects with a 30-second connect timeout and sets a read timeout in minutes based on block
   * size and file count. Returns null instead of throwing when the connection fails.
   */
  Socket getClient(String nodeName, long blockSize, int fileCount) throws IOException {

    Socket client =null;

    try {

      InetSocketAddress source = DataNode.createSocketAddr(nodeName);

      // Converts bytes to minutes and rounds up. A 67108864-byte block at 512000 B/s takes about
      // 131 s, or 2.18 minutes, which rounds up to 3.
      int newSoTimeOut = (int)Math.ceil(((double)blockSize/defaultPBTBandWidthPerSec)/60.0); // 0.5MB/Sec --> 64MB may take 2Mins to transfer.
      newSoTimeOut +=minSoTimeOut; // plus the configured minimum
      LOG.debug("BlockSize:"+blockSize+" final newSoTimeOut in min:"+newSoTimeOut);    			      	  

      // Adds one minute per started thousand files plus one. With 100 files that adds 2, so the
      // example above becomes 3 + 5 + 2 = 10 minutes, or 600000 ms.
      newSoTimeOut+= (Math.ceil(fileCount/1000.0) + 1);

      client = new Socket();
      client.connect(source, 30000);

      // if datanode is running very slower, or file count is high for copy, then 
      // use block length to extend the read-timeout
      client.setSoTimeout(newSoTimeOut*60*1000);            

    }catch(Exception e) {

      LOG.debug("Exception in getting client for "+nodeName+" ::"+StringUtils.stringifyException(e));
      if(client!=null)
        client.close();
    }

    return client;
  }

  void setMinWaitSocketTimeout(int minSoTimeOut) {

    this.minSoTimeOut = minSoTimeOut;
  }

  int getMinWaitSocketTimeout() {

    return minSoTimeOut;
  }

  /**
   * Null-safe close; a failure is logged, not thrown.
   */
  void close(Socket s) {

    if(s!=null) {
      try {

        s.close();

      } catch(Exception e) {

        LOG.info("Exception in closing socket for: "+ s.getInetAddress().getHostName()+" :: "+StringUtils.stringifyException(e));
      }
    }
  }


  void close(DataOutputStream out) {

    if(out!=null) {

      try {

        out.close();

      } catch(Exception e) {

        LOG.info("Exception in closing outputstream: "+StringUtils.stringifyException(e));
      }
    }

  }

  void close(DataInputStream in) {

    if(in!=null) {

      try {

        in.close();

      } catch(Exception e) {

        LOG.info("Exception in closing inputstream: "+StringUtils.stringifyException(e));
      }
    }

  }

  /**
   * Null-safe close of the pass's database connection; SQL errors are only logged.
   */
  private void closeConnection(Connection con) {

    if(con!=null) {

      try {

        con.close();

      }catch(SQLException e) {

        LOG.info(StringUtils.stringifyException(e));				

      }
    }
  }

  /**
   * Falls back to a block-level file sync through the namenode's HTTP address when no recorded
   * source is a current location. Returns false only when an exception is thrown.
   */
  boolean syncFiles(LocatedBlock lb, List<String> pendingFiles) {

    boolean synced = false;
    try {

      FileSync fileSync = new FileSync("http://"+nameNodeStr, false);

      String blockName = lb.getBlock().getBlockName();

      LOG.debug("Going to process Block :"+blockName+" for FileSync");

      long fileSyncTimeStamp = System.currentTimeMillis();

      // The timestamp is taken before the sync, so the delete below removes only rows older than
      // this attempt; rows added while the sync ran are kept.
      boolean res = fileSync.syncBlock(lb, pendingFiles);

      if(res) {

        LOG.info("going to delete entries from db "+blockName +"  files:"+pendingFiles.toString());

        deletePendingReplicationEntries(con, blockName, pendingFiles, fileSyncTimeStamp);			
      }

      synced = true;
    }  catch(Exception e1) {

      LOG.info("Exception while Syncing Files:: "+StringUtils.stringifyException(e1));
    }

    return synced;
  }

  /**
   * Removes this block's rows for the listed files that were recorded before olderThan.
   */
  void deletePendingReplicationEntries(Connection con, String blockName, List<String> fileList, long olderThan ) throws Exception {

    DFSDBUtil.deleteOldFromPendingReplicationFiles(con, nameNodeStr, blockName, fileList, olderThan);

  }
}
