/*
 * Reconciles the copies of each block that live on several datanodes, so that every replica holds
 * the same set of files. For each block it asks every datanode which files it has. The request
 * goes either over a raw socket for a full listing or over HTTP for a named set of files. It then
 * compares each replica with its peers to build a map from "block##file" to the datanodes that can
 * serve that file. transferFile groups that map by source list and sends a copy request to a
 * source for every datanode that lacks the files. The namenode URI, grid name and file list are
 * static, so every instance and the static helpers share them.
 */
package org.apache.hadoop.dfs;

import com.adventnet.dfs.util.DFSLogger;
import com.adventnet.dfs.util.SocketConnectionUtil;
import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * Drives one sync pass per block. The run starts in main, goes through syncblocks, then reaches
 * syncBlock and transferFile. The listing helpers, the transfer step and the close helpers are
 * shared by these calls.
 */
public class FileSync 
{

  public static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.FileSync");  
  /**
   * Per-block outcome log, kept apart from the general log so that results and skipped blocks can
   * be followed on their own.
   */
  public static final Log BLOCK_LOG = LogFactory.getLog("org.apache.hadoop.dfs.SyncBlockStatus");
  private static Configuration conf = null;
  /**
   * Path of the input file that syncblocks reads, one block name per line; main replaces it with
   * the configured value.
   */
  private static String blockList = "/home/sas/dfs/fileSync/blocks.txt";
  /**
   * Created by init and used only to resolve block ids to their located blocks in syncblocks.
   */
  private static DistributedFileSystem dfs = null;
  /**
   * Namenode URI passed to init; it is static, so each constructor call overwrites it for every
   * instance.
   */
  private static String uri = null;
  private static Connection con = null;
  private static boolean deleteFromDB = false;
  private static long olderthan = System.currentTimeMillis();
  /**
   * Default file filter for the one- and two-argument syncBlock overloads; when empty, syncBlock
   * lists every file of the block instead of checking named ones.
   */
  private static ArrayList<String> fileList = new ArrayList<String>();
  /**
   * Parses the lastModTime text returned by the datanode HTTP endpoint in checkDatanodeForFiles,
   * for example "2020 01 31 13:05:00".
   */
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
  /**
   * Socket read timeout for copy requests, in minutes: transferFile multiplies it by 60*1000, so
   * the default 60 becomes 3,600,000 ms.
   */
  private static int soTimeOut = 60;
  /**
   * Grid name used both to sign HTTP requests in invokeURL and to look up block locations through
   * SrcDNUsage.
   */
  static String gridName  = null;
  static String authKey  = null;

  private static HashMap<String,Integer> srcVsConnectionCount = new HashMap<String,Integer>();
  
  /**
   * True once a caller has reserved source disks through addDNDisksToUse. syncBlock then skips its
   * own reservation and release, and the caller stays responsible for releasing the reservation.
   */
  private boolean isDNDisksToUseAdded = false;
  
  /**
   * The constructors write the static uri (and deleteFromDB or gridName) through this, so the
   * values from the latest constructor apply to all instances.
   */
  public FileSync(String nnuri)
  {
    this.uri = nnuri;
  }
  
  public FileSync(String nnuri, boolean delDb)
  {
    this.uri = nnuri;
    this.deleteFromDB = delDb;
  }
  
  public FileSync(String nnuri, String gridName)
  {
    this.uri = nnuri;
    this.gridName = gridName;
  }
  
  /**
   * Builds a fresh DistributedFileSystem for the given URI with a default Configuration and stores
   * it in the static dfs, replacing any earlier one.
   */
  static void init(String localUri) throws URISyntaxException, IOException 
  {
    Configuration conf = new Configuration();
    URI uri = new URI(localUri);
    dfs = new DistributedFileSystem();
    dfs.initialize(uri, conf, false);
  }
  
  /**
   * Reads block names line by line from the stream and runs syncBlock on each. Lines whose block
   * cannot be located are logged and skipped. If init fails, nothing is read.
   */
  private void syncblocks(InputStream in)
  {
    try 
    {
      init(uri);
    } 
    catch (Exception e) 
    {
      LOG.warn("Exception in init "+uri+", srcpath:"+blockList+",Error:"+e);
      return;
    }
    String blockName = null;
    LocatedBlock lb = null;
    int ind = 0; 
    String blkid = null;
    // try-with-resources closes the reader, and with it the given stream, whether reading ends
    // normally or by an exception.
    try(BufferedReader br = new BufferedReader(new InputStreamReader(in)))
    {
      while ((blockName = br.readLine()) != null) 
      {
        LOG.info("blockName: "+blockName);
        // The block id is the text after the first underscore, so "abc_42" yields "42". A line
        // with no underscore gives indexOf -1, and substring(0) keeps the whole line.
        ind = blockName.indexOf ("_");
        blkid  = blockName.substring(ind+1);
        try
        {
          lb = dfs.getLocatedBlock(blkid);
        }
        catch(Exception e)
        {
          LOG.info("Exception in getting locatedblock:"+blockName+". Error:"+e);
          continue;
        }
        // The boolean result is ignored here; outcomes are only visible in the logs.
        this.syncBlock(lb);
      }
    }
    catch (Exception ex) 
    {
      LOG.info(StringUtils.stringifyException(ex));
    }
  }
  
  /**
   * Lets a caller reserve source disks before calling syncBlock; the result is kept so that
   * syncBlock does not reserve the same disks again.
   */
  public boolean addDNDisksToUse(HashMap<String, String> dnVsLocs, boolean isBigFile){
	 isDNDisksToUseAdded = SrcDNUsage.addDNDisksToUse(dnVsLocs, isBigFile);
	 return isDNDisksToUseAdded;
  }
  
  public boolean syncBlock(LocatedBlock lb)
  {
    return syncBlock(lb, fileList);
  }
  
  public boolean syncBlock(LocatedBlock lb, boolean isBigFile)
  {
    return syncBlock(lb, fileList, isBigFile);
  }
  
  /**
   * Overloads funnel into the four-argument syncBlock. An empty filesList means a full listing,
   * and isBigFile defaults to false.
   */
  boolean syncBlock(LocatedBlock lb, List<String> filesList)
  {
    return syncBlock(lb, filesList, false);
  }
  
  /**
   * Returns true when the block is already in sync, has one location, or is empty on every
   * replica, or when the transfer succeeds. It returns false when sources are unavailable, when an
   * 8-byte length gap is found, when listing fails or when the transfer fails.
   */
  boolean syncBlock(LocatedBlock lb, List<String> filesList, boolean isBigFile)
  {
	boolean synced = true;  
    String blockName = lb.getBlock().getBlockName();
    DatanodeInfo[] dns = lb.getLocations();
    long blklen = lb.getBlock().len;
    // The location count decides the comparison: 1 returns at once, 3 compares each replica
    // against both peers, and other counts use the pairwise branch below.
    int len = dns.length; // replication factor of the block
    ArrayList<String> srcdnlist = new ArrayList<String>();
    HashMap<String,Integer> dnVsFileCount = new HashMap<String,Integer>();
    LOG.info("syncBlock started for: "+blockName);

    if (len == 1)
    {// repl = 1
      LOG.info("Repl is 1 for block:"+blockName);
      return true;
    }
    if (len == 2)
    {// repl = 2
      LOG.info("Repl is 2 for block:"+blockName);
    }
	// Datanode name to on-disk location of the block. It is filled only when this call reserves
	// the disks itself, and the same map is used to release them in finally.
	HashMap<String,String> dnVsLocs = new HashMap();
	 boolean srcAvail = false;
    try
    {
      HashMap<String,HashMap<String,ZFileAttribute>> dnVsFileList = new HashMap<String,HashMap<String,ZFileAttribute>>();
      HashMap<String,ArrayList<String>> filesToCopy = new HashMap<String,ArrayList<String>>();
      HashMap<String,DatanodeInfo>  dnVsdnInfo = new HashMap<String,DatanodeInfo>();
      boolean busy = false;
	  
	  // Reservation happens before any listing, so no datanode is contacted when the sources are
	  // busy. srcAvail stays false when the caller reserved the disks, which keeps finally from
	  // releasing them.
	  if(!isDNDisksToUseAdded){
		  for(DatanodeInfo dn : dns){
			  //populate dnVsLocs
			  String location = SrcDNUsage.getBlockLocationInDN(dn, blockName, gridName);
			  dnVsLocs.put(dn.getName(),location);
		  }
		  srcAvail = SrcDNUsage.addDNDisksToUse(dnVsLocs,isBigFile);
		  if(!srcAvail){
			  LOG.info("Source Nodes not available for FileSync, Block:"+blockName);
			  return false;
		  }
	  }
	  
	  
      // Both listing helpers fill dnVsdnInfo, srcdnlist and dnVsFileList in location order, which
      // the index arithmetic below relies on. They return true only if no datanode reported any
      // file.
      boolean isEmpty = true;
      if(filesList.size() == 0){
    	  isEmpty = getFileListFromDatanodes(lb, dns, dnVsdnInfo, srcdnlist, dnVsFileList);
      }
      else if(filesList.size() > 0){
    	  isEmpty = this.checkDatanodeForFiles(lb, dns, dnVsdnInfo, srcdnlist, dnVsFileList,filesList);
      }
      
      if(isEmpty){
        LOG.debug(blockName+ " EMPTY IN ALL "+len+" DATANODES");
        return true;
      }
      // Each datanode in turn is treated as the holder of its own files and checked against its
      // peers. A file becomes a copy candidate when a peer lacks it, or when one side has length
      // zero and the other does not.
      for(int i =0; i < srcdnlist.size(); i ++)
      {
        String datanode = srcdnlist.get(i);
        HashMap<String,ZFileAttribute> srcfilelist = dnVsFileList.get(datanode); 
        // Counts files per datanode after filtering, for the summary logs only.
        dnVsFileCount.put(datanode, new Integer(srcfilelist.size()));
        String dn1 = null;
        String dn2 = null;
        HashMap<String,ZFileAttribute> list1 = null;
        HashMap<String,ZFileAttribute> list2 = null;
        // With three replicas, index i is compared with the other two: 0 with 1 and 2, 1 with 2
        // and 0, 2 with 1 and 0.
        if(len == 3)
        {// repl =3
          if(i == 0)
          {
            dn1 = srcdnlist.get(i+1);
            list1 = dnVsFileList.get(dn1);
            dn2 = srcdnlist.get(i+2);
            list2 = dnVsFileList.get(dn2);
          }
          else if(i == 1)
          {
            dn1 = srcdnlist.get(i+1);
            list1 = dnVsFileList.get(dn1);
            dn2 = srcdnlist.get(i-1);
            list2 = dnVsFileList.get(dn2);
          }
          else if(i == 2)
          { 
            dn1 = srcdnlist.get(i-1);
            list1 = dnVsFileList.get(dn1);
            dn2 = srcdnlist.get(i -2);
            list2 = dnVsFileList.get(dn2);
          }
          // Example: file f of length 100 is on A and C but not on B. At i=0, B lacks f, so the
          // key maps to [A]. At i=2, B again lacks f, so the key becomes [A, C]. transferFile then
          // targets B.
          for(String f : srcfilelist.keySet())
          {
            // The key joins the block name and file name with "##"; transferFile splits on that
            // separator, so it must match there.
            String k = blockName+"##"+f;
            ZFileAttribute fInfo = srcfilelist.get(f);
            long length = fInfo.getFileLength();
            long modtime = fInfo.getLastModifiedTime();
            // Missing on the peer: the current datanode becomes a source, and each datanode is
            // added to a key's list only once.
            if(!list1.containsKey(f))
            {
              ArrayList<String> v = null;
              if(filesToCopy.containsKey(k))
              {
                v = filesToCopy.get(k);
              }
              else
              {
                  v = new ArrayList<>();
              }
              if(!v.contains(datanode))
                v.add(datanode);
              filesToCopy.put(k, v);
              LOG.debug("NOTAVAILABLE "+k+","+dn1+","+datanode);
            }
            else
            {
              ZFileAttribute fInfo1 = list1.get(f);
              long length1 = fInfo1.getFileLength();
              long modtime1 = fInfo1.getLastModifiedTime();
              // Unequal lengths where both are non-zero, and the gap is not 8, are only logged and
              // produce no copy.
              if(length != length1)
              {
                // A gap of exactly 8 bytes on any file stops the whole block before any transfer,
                // and the block is reported as not synced.
                if(Math.abs(length - length1) == 8)
                {
                  BLOCK_LOG.info("File length diff by 8 bytes... skipping the block:"+blockName);
                  return false;
                }   
                LOG.debug("LENGTHDIFF "+k+","+datanode+","+length+","+modtime+" "+dn1+","+length1+","+modtime1);
                // The current copy is empty but the peer's is not, so the peer is recorded as the
                // source for this file.
                if(length == 0 && length1 > 0)
                {
                  LOG.debug("LENGTHDIFF0 "+k+","+datanode+","+dn1);
                  ArrayList<String> v = null;
                  if(filesToCopy.containsKey(k))
                  {
                    v = filesToCopy.get (k);
                  }
                  else
                  {
                    v = new ArrayList<String> ();
                  }
                  if(!v.contains(dn1))
                    v.add(dn1);
                  filesToCopy.put(k, v);
                }
                // The peer's copy is empty but the current one is not, so the current datanode is
                // the source.
                if(length > 0 && length1 == 0)
                {
                  LOG.debug("LENGTHDIFF0 "+k+","+dn1+","+datanode);
                  ArrayList<String> v = null;
                  if(filesToCopy.containsKey(k))
                  {
                    v = filesToCopy.get (k);
                  }
                  else
                  {
                    v = new ArrayList<String> ();
                  }
                  if(!v.contains(datanode))
                    v.add(datanode);
                  filesToCopy.put(k, v); 
                }
              }
              else if(length == 0 && length1 == 0)
              {
                LOG.debug("BOTHZEROLENGTH "+k+","+datanode+","+dn1); 
              }
            }
            // The same checks as for dn1 are repeated against the second peer, so a file can gain
            // up to two sources from one datanode.
            if(!list2.containsKey(f))
            {
              ArrayList<String> v = null;
              if(filesToCopy.containsKey(k))
              {
                v = filesToCopy.get (k);
              }
              else
              {
                v = new ArrayList<String> ();
              }
              if(!v.contains(datanode))
                v.add(datanode);
              filesToCopy.put(k, v);
              LOG.debug("NOTAVAILABLE "+k+","+dn2+","+datanode);
            }
            else
            {
              ZFileAttribute fInfo2 = list2.get(f);
              long length2 = fInfo2.getFileLength();
              long modtime2 = fInfo2.getLastModifiedTime();
              if(length != length2)
              {
                if(Math.abs(length - length2) == 8)
                {
                  BLOCK_LOG.info("File length diff by 8 bytes... skipping the block:"+blockName);
                  return false;
                }  
                LOG.debug("LENGTHDIFF "+k+","+datanode+","+length+","+modtime+" "+dn2+","+length2+","+modtime2);
                if(length == 0 && length2 > 0)
                {
                  LOG.debug("LENGTHDIFF0 "+k+","+datanode+","+dn2);
                  ArrayList<String> v = null;
                  if(filesToCopy.containsKey(k))
                  {
                    v = filesToCopy.get (k);
                  }
                  else
                  {
                    v = new ArrayList<String> ();
                  }
                  if(!v.contains(dn2))
                    v.add(dn2);
                  filesToCopy.put(k, v);
                }
                if(length > 0 && length2 == 0)
                {
                  LOG.debug("LENGTHDIFF0 "+k+","+dn2+","+datanode);
                  ArrayList<String> v = null;
                  if(filesToCopy.containsKey(k))
                  {
                      v = filesToCopy.get (k);
                  }
                  else
                  {
                      v = new ArrayList<String> ();
                  }
                  if(!v.contains(datanode))
                    v.add(datanode);
                  filesToCopy.put(k, v); 
                }
              }
              else if(length == 0 && length2 == 0)
              {
                LOG.debug("BOTHZEROLENGTH "+k+","+datanode+","+dn2); 
              }
            }
          }
        }
        else
        {// Repl = 2
          // Pairwise comparison: index 0 is checked against 1 and 1 against 0, with a single peer
          // list.
          if(i == 0)
          {
            dn1 = srcdnlist.get(i+1);
            list1 = dnVsFileList.get(dn1);
          }
          if(i == 1)
          {       
            dn1 = srcdnlist.get(i-1);
            list1 = dnVsFileList.get(dn1);
          }
          // The same missing, zero-length and 8-byte rules apply as in the three-replica branch,
          // but against one peer only.
          for(String f : srcfilelist.keySet())
          {
            String k = blockName+"##"+f;
            ZFileAttribute fInfo = srcfilelist.get(f);
            long length = fInfo.getFileLength();
            long modtime = fInfo.getLastModifiedTime();
            if(!list1.containsKey(f))
            {
              ArrayList<String> v = null;
              if(filesToCopy.containsKey(k))
              {
                v = filesToCopy.get (k);
              }
              else
              {
              v = new ArrayList<String> ();
              }
              if(!v.contains(datanode))
                v.add(datanode);
              filesToCopy.put(k, v);
              LOG.debug("NOTAVAILABLE "+k+","+dn1+","+datanode);
            }
            else
            {
              ZFileAttribute fInfo1 = list1.get(f);
              long length1 = fInfo1.getFileLength();
              long modtime1 = fInfo1.getLastModifiedTime();
              if(length != length1)
              {
                if(Math.abs(length - length1) == 8)
                {
                  BLOCK_LOG.info("File length diff by 8 bytes... skipping the block:"+blockName);
                  return false;
                } 
                LOG.debug("LENGTHDIFF "+k+","+datanode+","+length+","+modtime+" "+dn1+","+length1+","+modtime1);
                if(length == 0 && length1 > 0)
                {
                  LOG.debug("LENGTHDIFF0 "+k+","+datanode+","+dn1);
                  ArrayList<String> v = null;
                  if(filesToCopy.containsKey(k))
                  {
                    v = filesToCopy.get (k);
                  }
                  else
                  {
                    v = new ArrayList<String> ();
                  }
                  if(!v.contains(dn1))
                    v.add(dn1);
                  filesToCopy.put(k, v);
                }
                if(length > 0 && length1 == 0)
                {
                  LOG.debug("LENGTHDIFF0 "+k+","+dn1+","+datanode);
                  ArrayList<String> v = null;
                  if(filesToCopy.containsKey(k))
                  {
                    v = filesToCopy.get (k);
                  }
                  else
                  {
                    v = new ArrayList<String> ();
                  }
                  if(!v.contains(datanode))
                    v.add(datanode);
                  filesToCopy.put(k, v); 
                }
              }
              else if(length == 0 && length1 == 0)
              {
                LOG.debug("BOTHZEROLENGTH "+k+","+datanode+","+dn1); 
              }
            }
          } 
        }
      }

      // synced stays true unless some file needs copying; its final value then comes from
      // transferFile.
      if(filesToCopy.size() > 0)
      {
        synced = false;
        int size = filesToCopy.keySet().size();
        LOG.info("DNlocations for block:"+blockName+" :: DNDetails:"+Arrays.deepToString(dnVsFileCount.entrySet().toArray()) + " NUMOFFILESNOTSYNCED " +size);
        LOG.debug(" NUMOFFILESNOTSYNCED "+blockName + " "+ size+"  filesToCopy:\n"+ Arrays.deepToString(filesToCopy.entrySet().toArray()).replaceAll("],", "]\n"));
        // Transfer failures are caught inside transferFile and reported as false, so they do not
        // reach the catch below.
        synced = transferFile(filesToCopy,srcdnlist,dnVsdnInfo,blklen);
        LOG.info("FileSync Operation for "+blockName +" :"+ (synced ? "Success" : "Failed"));
        BLOCK_LOG.info(DFSLogger.getMessage(new Object[]{blockName,Arrays.deepToString(dnVsFileCount.entrySet().toArray()),synced}));
      }
      else
      { 
        LOG.info("Block is already in sync:"+blockName);
      }

    }
    catch(Exception e)
    {
      LOG.warn("Exception: "+ blockName +", Error:"+ StringUtils.stringifyException(e));
      return false;
    }
    finally
    {
    	// Releases only what this call reserved; disks reserved earlier through addDNDisksToUse
    	// are left to the caller.
    	if(srcAvail){
    		SrcDNUsage.removeDNDisksUsed(dnVsLocs,isBigFile);
    	}
    }
    return synced;
  }
    
  /**
   * Sends one copy request per pair of source list and missing datanode. It returns false on the
   * first failure, logged to both logs, and returns true only if every request succeeds.
   */
  private boolean transferFile(HashMap<String,ArrayList<String>> filesToCopy,ArrayList<String> srcdnlist,HashMap<String,DatanodeInfo>  dnVsdnInfo,long blklen) throws Exception
  {
    Socket s = null;
    Socket s1 = null; 
    Socket s2 = null;
    DataOutputStream blockStream = null;
    DataOutputStream blockStream1 = null;
    DataOutputStream out = null;
    DataInputStream in = null;
    BufferedInputStream br = null;
    DataOutputStream out1 = null;
    DataOutputStream out2 = null;
    // Keyed by the list of source datanodes itself, so files that share the same sources, in the
    // same order, are sent in one request. [A, C] and [C, A] form separate groups.
    HashMap<ArrayList<String>, ArrayList<String>> srcListVsFiles = new HashMap<ArrayList<String>, ArrayList<String>>();
    String blk = null;
     
    try
    {
      // Group the files by the list of source datanodes holding them
      for (String key : filesToCopy.keySet()) 
      {
        ArrayList<String> srcdns = filesToCopy.get(key);
        String[] tok = key.split("##");
        blk = tok[0];
        String fileName = tok[1];

        // Every key was built from one block name, so blk ends up holding that block's name
        // whichever key comes last.
        if(srcListVsFiles.containsKey(srcdns))
        {
          if( ! srcListVsFiles.get(srcdns).contains(fileName)){
            srcListVsFiles.get(srcdns).add(fileName);
          }
        }
        else
        {
          ArrayList<String> fileList = new ArrayList<>();
          fileList.add(fileName);
          srcListVsFiles.put(srcdns, fileList);    
        }
      }
      // The datanodes in srcdnlist that are not in a group's source list are its targets; each
      // gets its own connection and request to the group's first source.
      Set<ArrayList<String>> srcListSet = srcListVsFiles.keySet();
      Iterator itr = srcListSet.iterator();
      while(itr.hasNext())
      {
        ArrayList<String> srcs = (ArrayList<String>)itr.next();
        ArrayList<String> fileList = srcListVsFiles.get(srcs);
        ArrayList<String> targets = new ArrayList<String>();
          
        // The block id is the block name without its first four characters, parsed as a long and
        // paired with the block length from the located block.
        Block b = new Block(Long.parseLong(blk.substring(4)),blklen);
          
        // targets keeps growing across the loop and is used only in log lines; each request names
        // just the current datanode.
        for(String src : srcdnlist){
          if (!srcs.contains(src)){
            targets.add(src);
              
            // Every request for a group goes to the first datanode in its source list; the other
            // sources are not contacted.
            InetSocketAddress srcAddr = SocketConnectionUtil.createSocketAddr (srcs.get(0));
            close(in);
            close(out);
            close(s);
      
            // The previous stream pair and socket are closed just above, before this new
            // connection replaces them. The connection is allowed 60 seconds to open and then uses
            // the configured read timeout in minutes.
            s = new Socket ();
            s.connect (srcAddr, 60*1000);
            s.setSoTimeout (soTimeOut*60*1000);

            String dnSource = s.getRemoteSocketAddress().toString();
            LOG.info("Socket Connected to datanode:"+ dnSource);
            Vector<String>failedFiles = new Vector<String>();
            in = new DataInputStream (new BufferedInputStream(s.getInputStream()) );
            out = new DataOutputStream ( new BufferedOutputStream (s.getOutputStream ()));
            try
            {
              // pending file copy request
              out.write (-120);
              b.write (out);
              out.writeInt(1);
              dnVsdnInfo.get(src).write(out);
              // Wire order: request code, block, target count 1, target info, file count, then
              // each file name as UTF. The reply is a status string.
              int noOfFilesToRead = fileList.size();
              LOG.info("NoOfFiles:"+noOfFilesToRead);
              out.writeInt(noOfFilesToRead);
              LOG.info(b.getBlockName () + " src:" + s.getInetAddress ().getHostAddress () + " targets " + targets.toString () + " " + noOfFilesToRead);
              for(int fileCnt=0; fileCnt<noOfFilesToRead; fileCnt++)
              {
                String file = fileList.get(fileCnt);
                out.writeUTF(file);
              }/* for files*/
              out.flush();
              // Blocks until the source replies, for as long as the socket timeout set above.
              String result = in.readUTF();

              // On SUCCESS, the source also sends a count of files it failed to copy, followed by
              // their names. Any non-zero count fails the whole transfer. A reply other than
              // SUCCESS or empty is passed over, and the loop continues.
              if(result.equals("SUCCESS")){
                int failedFilesSize = in.readInt();
                if(failedFilesSize > 0)
                {
                  for(int i =0;i<failedFilesSize;i++)
                  {
                    String f = in.readUTF();
                    failedFiles.add(f);
                  }
                  LOG.info("result:" + result  + " failedFileSize:" + failedFilesSize+" source: "+s.getInetAddress ().getHostName () + " targets: " + targets.toString () + " block: " + b.getBlockName ()+ "  failed files:"+failedFiles.toString());
                  BLOCK_LOG.info("Sync Failed for block:"+b.getBlockName()+"  failedFileSize:"+failedFilesSize);
                  throw new Exception("File Sync Failed for block :"+b.getBlockName());
                }
                else
                {
                  LOG.info("result:" + result + " FailedFileSize:" + failedFilesSize +" source: "+s.getInetAddress ().getHostName () + " targets: " + targets.toString () + " block: " + b.getBlockName ());
                }
              }
              else if(result.equals(""))
              {
                LOG.info("Result from Datanode is empty string (not success), no further processing, block"+b.getBlockName ());
                throw new Exception("File Sync Failed for block :"+b.getBlockName());
              }
            }
            catch(Exception e)
            {
              // The exception is logged with the source host and rethrown, so the outer catch
              // turns it into a false result.
              LOG.error("Exception while Sending Pending_File_Copy Request to dn:"+ srcAddr.getHostName() + " ::"+ StringUtils.stringifyException(e));
              throw e;
            }
          }
        }
      }
    }
    catch(Exception e)
    {
      LOG.error("Exception while sying file for block:"+blk+" ::"+ StringUtils.stringifyException(e));
      BLOCK_LOG.info("Sync Failed for block:" + blk + "  Exception:" + StringUtils.stringifyException(e));
      return false;
    }
    finally 
    {
      // The close helpers rethrow, so an error while closing here leaves transferFile with that
      // exception even after a successful transfer.
      if (br != null)
      br.close();
      if(out1 != null)
      out1.close();
      if(out2 != null)
      out2.close();
      close(blockStream);
      close(blockStream1);
      close(s1);
      close(s2);
      close(in);
      close(out);
      close(s);
    }
    return true;
  }
  
  /**
   * Asks each location in turn for the full listing of the block's files and fills the three
   * shared maps in location order. Any failure on one datanode is rethrown, so no comparison is
   * made from a partial view.
   */
  static boolean getFileListFromDatanodes(LocatedBlock lb, DatanodeInfo[] dns,HashMap<String,DatanodeInfo>  dnVsdnInfo,ArrayList<String> srcdnlist, HashMap<String,HashMap<String,ZFileAttribute>> dnVsFileList ) throws Exception
  {
    boolean isEmpty = true;
    int noOfFiles;
    
    String blockName = lb.getBlock().getBlockName();
    for(DatanodeInfo dn : dns)
    {
    	String dnName = dn.getName();
    	dnVsdnInfo.put(dnName, dn);
    	srcdnlist.add(dnName);
    	// A short 10 ms pause before each datanode spaces out the requests.
    	Thread.sleep(10L); 
    	Socket s = null;
    	DataOutputStream out = null;
    	DataInputStream in = null;
    	try
    	{
    		InetSocketAddress targetAddr = SocketConnectionUtil.createSocketAddr (dnName);
    		s = new Socket ();
    		s.connect (targetAddr, 60*1000);
    		// Read timeout of 120 seconds for the listing reply, separate from the copy timeout.
    		s.setSoTimeout (120*1000);
    		out = new DataOutputStream ( new BufferedOutputStream (s.getOutputStream ()) );
    		// file list request
    		out.write ( -124 );
    		lb.getBlock().write( out );
    		out.flush();
    		in = new DataInputStream( new BufferedInputStream(s.getInputStream()) );      
    		// The datanode replies with a file count and then that many serialized file
    		// attributes, read with readFields.
    		noOfFiles = in.readInt();
    		// The reported count, not the number kept after filtering, decides emptiness. A
    		// datanode whose only files are skipped below still marks the block as non-empty.
    		if(noOfFiles > 0){
    			isEmpty = false;
    		}
    		LOG.debug("BLOCKVSFILECOUNT "+blockName + " "+dnName+":"+noOfFiles);
    		HashMap<String, ZFileAttribute> fObjs = new HashMap<>();
    		for(int j=0; j<noOfFiles; j++)
    		{
    			ZFileAttribute fInfo = new ZFileAttribute();
    			fInfo.readFields(in);
    			String fName = fInfo.getFileName();
    			// Names starting with "dummy" are dropped and never compared.
    			if(fName.startsWith("dummy")){
    				continue;
    			}
    			long lastModTime = fInfo.getLastModifiedTime();
    			// Files changed in the last 60 seconds are left out, so writes in progress are not
    			// treated as differences between replicas.
    			if(lastModTime > (System.currentTimeMillis()-(60*1000)))
    			{
    				LOG.debug("file: "+blockName+"##"+fName+" created newly, so excluding");

    			}
    			else
    			{
    				fObjs.put(fName, fInfo);

    				// Pauses 10 ms at kept indexes 0, 10000, 20000 and so on, to pace very large
    				// listings.
    				if(j%10000 == 0){
    					Thread.sleep(10L);
    				}
    			}
    		}
    		// Each datanode gets an entry, even an empty map, so the comparison loop always finds
    		// a list for every name in srcdnlist.
    		dnVsFileList.put(dnName, fObjs);
    	}
    	catch(Exception e1)
    	{
    		LOG.info("Error while getting listing of files in the datanode :: "+dnName+" Error:"+ StringUtils.stringifyException(e1)+" for "+blockName );
    		throw e1;
    	}
    	finally{
    		s.close();
    		if(out !=null){
    			out.close();
    		}
    		if(in != null){
    			in.close();
    		}
    	}
    }
    return isEmpty;
  }
  
  /**
   * Checks only the named files on each location through the datanode's HTTP admin page and builds
   * the same maps as the full listing. Files reported as unavailable, or with unparsable fields,
   * are simply absent from that datanode's map.
   */
  boolean checkDatanodeForFiles(LocatedBlock lb, DatanodeInfo[] dns,HashMap<String,DatanodeInfo>  dnVsdnInfo,ArrayList<String> srcdnlist, HashMap<String,HashMap<String,ZFileAttribute>> dnVsFileList,List<String> filesList ) throws Exception{
    
    boolean isEmpty = true;
    String blockName = lb.getBlock().getBlockName();
    
    for(DatanodeInfo dn : dns)
    {
      String dnName = dn.getName();
      String dnHost = dn.getHost();
      int dnInfoPort = dn.getInfoPort();
      dnVsdnInfo.put(dnName, dn);
      srcdnlist.add(dnName);
      Thread.sleep(10L); 
      try
      {
        HashMap<String, ZFileAttribute> fObjs = new HashMap<String, ZFileAttribute>();
        for(String filename : filesList){
        	
          // The block name and the URL-encoded file name are both sent as getFile parameters, to
          // the datanode's info port rather than its data port.
          String url  = "http://"+dnHost+":"+dnInfoPort+"/dnadmin?getFile="+blockName+"&getFile="+URLEncoder.encode(filename, "UTF-8");
          String response = invokeURL(url);
          // A failed request or a response that is not JSON escapes the inner try and is rethrown,
          // aborting the check for the whole block.
          JSONObject jobj = new JSONObject(response);
          try 
          {
            String availability = jobj.getString("Availability");
            // Only an Availability value equal to "true" (case-insensitive) counts as present; any
            // other text leaves the file out.
            if(Boolean.valueOf(availability)){
              ZFileAttribute zInfo = new ZFileAttribute();
              zInfo.setFileName( filename);
              // The date text is parsed with the shared dateFormat pattern and the size is parsed
              // as a long, giving the same fields that the full listing provides.
              zInfo.lastModifiedTime = dateFormat.parse(jobj.getString("lastModTime")).getTime();
              zInfo.length = Long.parseLong(jobj.getString("fileSize"));
              fObjs.put(filename, zInfo);
              if(isEmpty){
                isEmpty = false;
              }
            }
          } 
          catch (Exception e1) {
            // Missing keys or bad values for one file are logged at debug level, and the check
            // moves on to the next file.
            LOG.debug("Exception while  parsing json..."+ StringUtils.stringifyException(e1));
          }
        }
        dnVsFileList.put(dnName, fObjs);
      }
      catch(Exception e1)
      {
        LOG.info("Error while getting listing of files in the datanode :: "+dnName+" Error:"+ StringUtils.stringifyException(e1)+" for "+blockName );
        throw e1;
      }
    }
    // isEmpty stays true only if no named file was available on any datanode.
    if(isEmpty){
      LOG.info("None of the files listed for filesync is available in any of the datanodes");
    }
    return isEmpty;
  }
  
  /**
   * Signs the connection for the current gridName, then reads the whole response as UTF-8 one
   * character at a time and returns it as a string.
   */
  private static String invokeURL(String url) throws Exception{
    LOG.debug("invokeURL Called URL:"+url);
    String toReturn = "";
    URL path = new URL(url);
    URLConnection connection  = path.openConnection();
    connection = SecuritySign.signURLConnection(connection, gridName);
    InputStream stream = connection.getInputStream();
    InputStreamReader input = new InputStreamReader(stream,"UTF-8");
    int c;
    try{
      c = input.read();
      while( c != -1){
        toReturn += (char) c;
        c = input.read();
      }
    }
    finally{
      input.close();
    }
    return toReturn;
  }
  
  /**
   * The close helpers skip null and rethrow any close error, so callers see close failures.
   */
  static void close (Socket s) throws Exception
  {
    try
    {
      if (s != null) s.close ();
    }
    catch (Exception ex)
    {
      throw(ex);
    }
  }

  
  static void close (DataOutputStream out) throws Exception
  {
    try
    {
      if (out != null) out.close ();
    }
    catch (Exception ex)
    {
      throw (ex);
    }
  }

  
  static void close (DataInputStream in) throws Exception
  {
    try
    {
      if (in != null) in.close ();
    }
    catch (Exception ex)
    {
      throw (ex);
    }
  }
  
	
  /**
   * Reads the namenode address, input file, socket timeout, grid name and auth key from
   * configuration. It registers the signing key, then syncs every block listed in the input file.
   * Any startup or read error is logged at info level and ends the run.
   */
  public static void main (String[] args)
  {
    try
    {
      conf = new Configuration ();
      String nameNodeStr = conf.get ("fs.default.name");
      uri = "http://"+nameNodeStr;
      blockList = conf.get ("dfs.syncfile.inputfile", "/home/sas/dfs/fileSync/blocks.txt");
      deleteFromDB = conf.getBoolean ("dfs.syncfile.deletefromdb", false);
      olderthan = conf.getLong ("dfs.syncfile.deleteolderthan", System.currentTimeMillis ());
      // The configured value is in minutes, because transferFile multiplies it by 60*1000.
      soTimeOut = conf.getInt ("dfs.filesync.socket.timeout", 60);
      LOG.info("Staring FileSync tool ... " + "NN:" + uri + " input file: " + blockList + " deleteFromDB: " + deleteFromDB  + " EntriesOlderThan: " + olderthan +" soTimeOut:" + soTimeOut );
      gridName = conf.get ("dfs.grid.name", null);
      authKey = conf.get ("dfs.auth.key", null);
      
      // Signing must be set up before any syncing, because invokeURL signs every HTTP request with
      // it.
      SecuritySign.addSecuritySign(gridName, authKey);
      FileSync fsync = new FileSync (uri);
      
      // syncblocks closes this stream through its try-with-resources reader.
      InputStream in1 = new FileInputStream(blockList);
      fsync.syncblocks(in1);
    }
    catch (Exception ex)
    {
      LOG.info ("Exception in starting syncblocks..." + StringUtils.stringifyException (ex));
    }
  }

}
