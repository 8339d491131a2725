/*
 * Asks datanodes to copy blocks to archival targets, one block at a time. sendRequest first checks
 * each block's file count over HTTP on the first replica. It then has getTargets choose and
 * reserve target datanodes in the shared ArchivalBlockTransfer.targetList. Next it picks a random
 * source replica whose disk slot it can claim through SrcDNUsage, and sends an OP_COPY_BLOCK
 * request over a socket. A finally block releases the reserved targets, the streams, the socket
 * and the claimed disk slot, so reservations last only for one request.
 */
package org.apache.hadoop.dfs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.hadoop.fs.FsShell;
import com.zoho.zdfs.util.StringUtils;

/**
 * Holds one transfer request: the blocks to copy, plus the source address and block location of
 * the attempt in progress.
 */
class BlockTransferRequest {
    LocatedBlock[] lb;
    InetSocketAddress source;
    /**
     * Disk location of the block on the chosen source, kept so the same location can be freed in
     * SrcDNUsage later.
     */
    String location = null;
    String blockName = null;
    /**
     * When true, blocks whose reported file count is below one are still transferred.
     */
    boolean partOfLF = false;
	
	public BlockTransferRequest (LocatedBlock[] lb) {
        this.lb = lb;
    }
	
	public BlockTransferRequest (LocatedBlock[] lb, boolean partOfLF) {
        this.lb = lb;
        this.partOfLF = partOfLF;
    }

    /**
     * Static and synchronized so that concurrent requests cannot pick and reserve the same names
     * in the shared targetList. Candidates are datanodes with non-zero capacity, deduplicated by
     * name. Any whose name contains a source replica's name are removed. Of the rest, only those
     * under 95% used and listed in archivalNodes are kept, and names in targetExcludeList are then
     * dropped. Returns exactly numTargets nodes and reserves their names in targetList, or returns
     * null when that many cannot be found.
     */
    private synchronized static DatanodeInfo[] getTargets (DatanodeInfo[] sourceList, int numTargets) {
    	ArrayList<DatanodeInfo> targets = new ArrayList<DatanodeInfo>();
    	HashMap<String, DatanodeInfo> tnodes = new HashMap<String, DatanodeInfo>();
    	
    	for(int j=0 ; j<ArchivalBlockTransfer.dnList.length ; j++){
    	    DatanodeInfo node=ArchivalBlockTransfer.dnList[j];
    	    if(node.getCapacity()!=0 && !tnodes.containsKey(node.getName())){
    	        tnodes.put(node.getName(),node);
    	    }
    	}
    	ArrayList<String> toRemove = new ArrayList<String>();
    	// The source names are collected first and removed in a later loop, so the map is never
    	// changed while its key iterator is open.
    	for(int k=0;k<sourceList.length;k++){
    	  String srcname = sourceList[k].getName();
    	  Iterator<String> it = tnodes.keySet().iterator();
          while(it.hasNext()){
            String nodeName=it.next();
  	        // This is a substring test, not equality, so any candidate whose name contains a
  	        // source name is dropped.
  	        if(nodeName.contains(srcname)){
  	          toRemove.add(nodeName);
            }
          }
        }
    	for(int m=0;m<toRemove.size();m++){
    	    tnodes.remove(toRemove.get(m));
        }
        Iterator<String> it = tnodes.keySet().iterator();
        while(it.hasNext()){
          String nodeName=it.next();
          DatanodeInfo node=tnodes.get(nodeName);
          if(!targets.contains(nodeName)){
            if(getUsedPercentage(node)<95 && ArchivalBlockTransfer.archivalNodes.contains(nodeName))
              targets.add(node);
          }
          ArchivalBlockTransfer.LOG.debug("Cur Targets:: ::"+targets);
        }
        
        // This runs after the usage filter, so excluded nodes are removed from the already
        // filtered list.
        if(!ArchivalBlockTransfer.targetExcludeList.isEmpty()){
          it = tnodes.keySet().iterator();
          while(it.hasNext()){
            String nodeName=it.next();
            DatanodeInfo node=tnodes.get(nodeName);
            if(ArchivalBlockTransfer.targetExcludeList.contains(nodeName)){
              targets.remove(node);
            }
          }
        }
        

        ArchivalBlockTransfer.LOG.debug("targets:: obtained:: ::"+targets);
        
        if (targets.size() > 0) {
            DatanodeInfo[] toCopy = new DatanodeInfo[numTargets];
            Vector<String> targetNodes = new Vector<String>();
            int j=0;
            int size = targets.size();
            for(int i=0 ; i<size ; i++) {
                // Each pick removes a random element from the list, so nodes are drawn without
                // replacement. Picking stops early once numTargets is reached.
                DatanodeInfo node = targets.remove(ArchivalBlockTransfer.r.nextInt(targets.size()));
                //rack management should be taken care of after wards
                ArchivalBlockTransfer.LOG.debug("getName: " + node.getName() + "  getHost: "+node.getHost());
                // This skips nodes already reserved by another request and a second node on a host
                // already chosen, so each target is on a distinct host. With numTargets 2 and
                // candidates A(host1), B(host1), C(host2), the draw order B, A, C yields [B, C].
                if(!ArchivalBlockTransfer.targetList.contains(node.getName())  && !targetNodes.contains(node.getHost())){
                  toCopy[j++] = node;
                  targetNodes.add(node.getHost());
                  ArchivalBlockTransfer.LOG.debug("to copy " + j +" " + node.getName());
                }
                if(j == numTargets){
                  break;
                }
            }
            // Nothing has been added to targetList yet at this point, so returning null leaves no
            // reservation behind.
            if(j<numTargets)return null;
            // These reservations are removed in sendRequest's finally block.
            for(int k=0;k<toCopy.length;k++){
              ArchivalBlockTransfer.targetList.add(toCopy[k].getName());
            }
            ArchivalBlockTransfer.LOG.debug("end target list :: " + ArchivalBlockTransfer.targetList);
            return toCopy;
        }
        else {
            return null;
        }
    }

    /**
     * Used space is capacity minus remaining. For capacity 200 and remaining 20, used is 180,
     * giving 90.
     */
    public static int getUsedPercentage(DatanodeInfo info) {
        long c = info.getCapacity(), 
        r = info.getRemaining(), u = c - r;
        // The value is formatted with zero decimals, and the last character of that string is
        // dropped before it is parsed as an integer.
        String usedStr = FsShell.limitDecimal(1.0*u/c*100,0);
        return Integer.parseInt(usedStr.substring(0, usedStr.length()-1));
    }

    /**
     * Fetches a signed URL with 5-second connect and read timeouts and returns the whole response
     * body as a string, read one character at a time. The stream is closed even if reading fails.
     */
    private String invokeURL (String url) throws Exception {
        String toReturn = "";
        URL path = new URL(url);
        URLConnection connection = path.openConnection();
        connection = SecuritySign.signURLConnection(connection);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        InputStream stream = connection.getInputStream();
        InputStreamReader input = new InputStreamReader(stream, StandardCharsets.UTF_8);
        try {
            for (int c = input.read(); c != -1; c = input.read())
            toReturn += (char) c;
        } 
        finally {input.close();}
        return toReturn;
    }

    /**
     * For each block: it reads the file count, reserves targets, picks a source, sends the copy
     * request and records the datanode's reply. Returns true when the last recorded result is
     * non-empty. This includes the "0" set for a skipped block, so the outcome reflects only the
     * final block processed.
     */
    boolean sendRequest () throws Exception {
		String result = "";
        for (int i=0; i<lb.length; i++) {
            LocatedBlock lblock = lb[i];
            DatanodeInfo[] nodes = lblock.getLocations();
            blockName = lblock.b.getBlockName();
            ArchivalBlockTransfer.LOG.info("Archival BlockTransfer for block " + blockName +" started...");
            if (nodes.length == 0) {
                throw new IOException("No datanode contains this block "+blockName);
            }
            List<DatanodeInfo> dnList = Arrays.asList(nodes);
            Vector<DatanodeInfo> dnVec = new Vector<DatanodeInfo>(dnList);
            if(dnVec.isEmpty()){
                ArchivalBlockTransfer.LOG.info("No source available currently for sending request " + blockName);
                return false;
           }
             
           DatanodeInfo node = nodes[0];
           String nodeName = node.getName();
           int infoPort = node.getInfoPort();
           // The host part of the first replica's name (before ":") is combined with its info port
           // to query the block's file count.
           String url = "http://" + (nodeName.split(":"))[0] + ":" +
           infoPort + "/dnadmin?block.filecount=" + blockName;
           String res = invokeURL(url);
           // The response must be a plain integer, or parseInt throws and the exception leaves
           // sendRequest.
           int noOfFiles = Integer.parseInt(res);
           if (noOfFiles < 1 && !partOfLF) {
               ArchivalBlockTransfer.LOG.info("Archival: no of files in block is 0, hence not archiving... blockID:"+blockName);
               result = "0";
           }
           else {
               // Each failed connection attempt uses up one retry, so there are as many attempts
               // as there are replicas.
               int retries = dnVec.size();
               boolean result1 = false;
               Socket client = null;
               DatanodeInfo[] targets = null;
               DataOutputStream out = null;
               DataInputStream in = null;
               try {
                    
                       // Targets are reserved once per block, before any source is tried, and are
                       // released in the finally block whatever the outcome.
                       targets = getTargets(nodes, ArchivalBlockTransfer.replication);
                       if (targets == null) {
                           ArchivalBlockTransfer.LOG.info("No targets available currently for processing " + blockName);
                           return false;
                       }
                       do {
                           result1 = false;
          				   try {
                               // Each attempt picks a replica at random, so a replica may be
                               // picked more than once.
                               DatanodeInfo dnInfo = dnVec.get(ArchivalBlockTransfer.r.nextInt(dnVec.size()));
                               nodeName = dnInfo.getName();
                               location = SrcDNUsage.getBlockLocationInDN(dnInfo,blockName,ArchivalBlockTransfer.gridName);
                               // Checking the disk limit and claiming the disk happen under one
                               // class lock, so two requests cannot both pass the check for the
                               // last free slot.
                               synchronized (SrcDNUsage.class) {
        				            if(!SrcDNUsage.dnDiskLimitReached(nodeName,location)){
        				                source = DataNode.createSocketAddr(nodeName);
        				                client = new Socket();
        				                client.connect(source);
        				                // timeout is configured in minutes
        				                client.setSoTimeout(ArchivalBlockTransfer.readSocketTimeout * 60 * 1000);
                                        ArchivalBlockTransfer.LOG.info("Socket Connected to :"+nodeName+
                                                                        " socketLocalPort:"+
                                                                        client.getLocalPort()+
                                                                        " socketRemotePort:"+
                                                                        client.getPort()+
                                                                        " client:"+client.toString());
        				                // result1 records whether this request claimed the disk
        				                // slot, so it is freed only when it was actually taken.
        				                result1 = SrcDNUsage.addDNDiskToUse(dnInfo.getName(),location);
        				            }
                               }
        				    }
                               catch (Exception e) {
                               ArchivalBlockTransfer.LOG.info("Exception while sending request to datanode "+e);
                               // The continue jumps to the always-true loop condition and starts a
                               // new attempt. After the last attempt the claim is undone here and
                               // control falls through to the client check.
                               if(--retries != 0) {
                                   continue;
                               }
                               if(client != null) client.close();
                               if(result1) {
                                   SrcDNUsage.removeDNDiskUsed(nodeName,location);
                               }
            			    }
                                                  
        					// A null client means no source was connected, for example because
        					// every try found the disk limit reached. The sleep delays the next
        					// block before the IOException is raised.
        					if(client == null){
                                        Thread.sleep(ArchivalBlockTransfer.interBlockSleepTime*1000L);
                                        throw new IOException("No source available currently for processing "+lblock.getBlockId());
        					}
                            else {
                                    	in = new DataInputStream(
                                                           new BufferedInputStream(client.getInputStream()));
                			            out = new DataOutputStream(
                			                new BufferedOutputStream(client.getOutputStream()));
            			                StringBuilder strbldr =
                                                new StringBuilder();
                                        ArchivalBlockTransfer.LOG.info(Thread.currentThread().getName()+" "+
                                                                        "Archival for BlockId:"+blockName+
                                                                        " fileCount:"+noOfFiles+
                                                                        " sending block transfer req to "+
                                                                        client.getInetAddress().getHostName());
                                        // archive block operation code
                                        out.write(FSConstants.OP_COPY_BLOCK);
                                        // The request is the copy opcode, the block, the target
                                        // count and then each target. The reply is read as a
                                        // single UTF string.
                                        lblock.b.write(out);
                                        out.writeInt(targets.length);
                                        strbldr.append(lblock.b.getBlockName()+" "+source+" ");
                    			        for(int j=0;j<targets.length;j++){
                    			            strbldr.append(targets[j].getName()+" ");
                    			            targets[j].write(out);
                                        }
                      		            out.flush();
                      		      
					                    result = in.readUTF();
            			                strbldr.append(" :"+result+"\n");
                                        ArchivalBlockTransfer.LOG.info("Block Transferred : "+strbldr.toString());
                                        // After a successful reply the retry loop ends.
                                        break;
                                }
                       }
                       while (true);
               }
               catch (IOException e) {
                   // IOExceptions, including the no-source case, are wrapped and rethrown so the
                   // caller sees the failure.
                   throw new IOException("Exception while sending request to datanode "+e);
               }
               catch (Exception e1) {
    		       // Other exceptions are only logged, leaving result as it was, so the return
    		       // value alone shows the failure.
    		       ArchivalBlockTransfer.LOG.info(StringUtils.stringifyException(e1));
               }
               finally {
                       // Runs on every exit path: releases target reservations, closes the streams
                       // and socket, and frees the source disk slot if this request took it.
                       if(targets!=null) {
                           for(int k=0;k<targets.length;k++){
                               ArchivalBlockTransfer.targetList.remove(targets[k].getName());
                           }
                       }
                       if(out != null) out.close();
                       if(in != null) in.close();
                       if(client != null) {
                           ArchivalBlockTransfer.LOG.info("Closing Client:"+client.toString()); 
                           client.close();
                           
                       }
                       // nodeName and location belong to the last attempt, which is the one that
                       // claimed the slot when result1 is true.
                       if(result1) SrcDNUsage.removeDNDiskUsed(nodeName,location);
               }
           }
        }
		// result is overwritten for each block, so only the last block's outcome decides the
		// return value.
		if(!result.equals("")) {
		    ArchivalBlockTransfer.LOG.info("Block Transfer Completed Successfully...for block:: " + lb[0].getBlockId());
			return true;
		}
		else {
		    ArchivalBlockTransfer.LOG.info("Block Transfer failed as result from dn is :"+result+" (empty str)");
			return false;
		}
	}

}
