/*
 * Runs as a worker thread that takes block ids from the shared sync queue in ArchivalBlockTransfer
 * and passes them on to the archival queue. For each id it finds the block's path through the file
 * system and loads its located blocks. Files with more than one block go to the large-file queue,
 * and blocks already on an archival node or at the archived version are skipped. Otherwise the
 * block is optionally synced first, and a failed sync puts the id back on the sync queue.
 */
package org.apache.hadoop.dfs;

import com.zoho.zdfs.util.StringUtils;

class BlockSyncQueueExecutor extends Thread {
    
    private static final int SLEEP_TIME                 = 5000;
    
    private DistributedFileSystem dfs                   = null;
    /**
     * Kept as a field so that the sync step and its error log can both read the blocks found
     * during the check step.
     */
    LocatedBlock                  lb[];
    
    public void run() {
	ArchivalBlockTransfer.LOG.info("Starting thread " + currentThread().getName() + " for Block Sync...");
        String blockId = null,path;
	try{
	    dfs =  new DistributedFileSystem();
	    dfs.initialize(ArchivalBlockTransfer.uri, ArchivalBlockTransfer.conf);
	    while (true) {
		blockId = ArchivalBlockTransfer.syncBlockQueue.remove();
		// A null from remove is taken to mean the queue is empty, so the thread waits five seconds
		// and polls again.
		if (blockId == null) {
		    try {
			sleep(SLEEP_TIME);
		    } catch (InterruptedException ex) {
			ArchivalBlockTransfer.LOG.info(ex);
		    }
		    continue;
		}
                path = null;
		try {
		    path = dfs.getPathForBlock(blockId);		        
		    lb = dfs.getLocatedBlocks(path+"/dummy");		    
		    boolean flag = false;		    
		    // Whole-file handling applies here: the path goes to the large-file queue, this id is
		    // not sent to the archival queue, and the loop moves on without the usual inter-block
		    // sleep.
		    if (lb.length > 1) {
			handleBigFileSync(path);
			continue; 
		    }		  
		    for(DatanodeInfo node : lb[0].getLocations()){
			// The version test does not depend on the node, so any located node triggers the skip;
			// if the location list is empty the loop never runs and the block goes on to sync.
			if (ArchivalBlockTransfer.archivalNodes.contains(node.getName()) || lb[0].getBlock().getVersion() == Block.ARCHIVED_VERSION) {
			    flag = true;
			    ArchivalBlockTransfer.LOG.info("Block " + blockId + " with version : " + lb[0].getBlock().getVersion() +" in an archivalNode: " + node.getName());
			    break;
			}
		    }
		    if(flag) {
			continue;
		    }
		}catch(Exception e) {
		    // An id that fails here is dropped, not put back on the queue.
		    ArchivalBlockTransfer.LOG.info("Exception while checking if the block is already archived. So not going to archive block: " + blockId);
		    continue;
		}
		try {
		     if(ArchivalBlockTransfer.syncBlock){
			 boolean isSynced=false;
			 lb[0].getLocations();
			 isSynced = ArchivalBlockTransfer.syncTool.syncBlock(lb[0]);
			 if(!isSynced){
                              ArchivalBlockTransfer.LOG.info("Block "+lb[0].getBlock().getBlockName()+" sync failed, not going to archive. Current QueueSize: "+ArchivalBlockTransfer.syncBlockQueue.size());
                              ArchivalBlockTransfer.syncBlockQueue.add(blockId);
			      // interBlockSleepTime is in seconds; multiplying by 1000L does the math as long,
			      // so 3 becomes 3000 ms.
			      sleep(ArchivalBlockTransfer.interBlockSleepTime * 1000L);
                              continue;
                         }
			 ArchivalBlockTransfer.LOG.info("Block Synced for "+lb[0].getBlock().getBlockName()+" :"+isSynced);
		     }
		     ArchivalBlockTransfer.archivalQueue.add(blockId);
		} catch (Exception e) {
		    // On any error during sync or enqueue, the id goes back to the tail of the sync queue.
		    ArchivalBlockTransfer.LOG.info("Error while doing blockCopy for :: " + lb[0].b.getBlockName() + " " + StringUtils.stringifyException(e));
		    ArchivalBlockTransfer.syncBlockQueue.add(blockId);
		}
                sleep(ArchivalBlockTransfer.interBlockSleepTime * 1000L);
	    }
	}catch(Throwable te) {
	    // Reaching this catch ends the thread, since run returns after logging.
	    ArchivalBlockTransfer.LOG.info(te);
	}
    }
    
    private void handleBigFileSync(String path) {
	ArchivalBlockTransfer.syncLargeFileQueue.add(path);
    }
}
