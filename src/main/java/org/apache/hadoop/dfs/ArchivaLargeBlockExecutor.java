/*
 * Worker thread that takes directory paths from the large-file archival queue and sends each block
 * not yet archived as its own transfer request. Each path is locked before its blocks are sent and
 * unlocked on every exit. A failed transfer or an exception puts the path back on the queue.
 * Between paths the thread sleeps interBlockSleepTime seconds and lets the shared data node lists
 * refresh.
 */
package org.apache.hadoop.dfs;

import java.io.IOException;

import com.zoho.zdfs.util.StringUtils;

class ArchivaLargeBlockExecutor extends ArchivalQueueExecutor {

  public void run() {

		ArchivalBlockTransfer.LOG.info("Starting thread "+Thread.currentThread().getName()+" for Archival Block Transfer..." );
		String path=null;

		boolean locked= false;
		try
		{
			dfs=new DistributedFileSystem();
			dfs.initialize(ArchivalBlockTransfer.uri, ArchivalBlockTransfer.conf);
			while(true)
			{
				// A null result is treated as an empty queue, which is polled again after five
				// seconds.
				path=ArchivalBlockTransfer.archivalLargeFileQueue.remove();
				if(path==null)
				{
					try{
						Thread.sleep(1000*5);
						continue;						
					}catch(InterruptedException ex){
						ArchivalBlockTransfer.LOG.info(ex);
						continue;
					}
				}
				locked=false;
				try
				{
					try
					{
						// Block locations are looked up through a child named "dummy" under the
						// path.
						lb = dfs.getLocatedBlocks(path+"/"+"dummy");
						boolean flag = false;
						try
						{
							// If locking fails, the exception reaches the handler below, which
							// requeues the path without sending any block.
							lockPath(path);
							locked = true;
						}
						catch (IOException ie)
						{
							ArchivalBlockTransfer.LOG.info("Exception while locking the user: " + StringUtils.stringifyException(ie));
							throw ie;
						}
						boolean archSuccess= true;
						for (LocatedBlock lblock : lb)
						{
							String blockId = lblock.getBlockId();
							for (DatanodeInfo node : lblock.getLocations())
							{
								// skip blocks already on an archival node or already carrying the archival version
								if (ArchivalBlockTransfer.archivalNodes.contains(node.getName()) || lblock.getBlock().getVersion() == Block.ARCHIVED_VERSION)
								{
									// One matching replica is enough to skip the whole block; flag
									// is reset before the next block is checked.
									flag = true;
									ArchivalBlockTransfer.LOG.info("Block " + blockId + " with version : " + lblock.getBlock().getVersion() + " in an archivalNode: " + node.getName());
									break;
								}
							}
							if (flag)
							{
								flag = false;
								continue;
							}
							else
							{
								// Each block is sent alone, so blocks that already succeeded stay
								// moved even if a later one fails.
								LocatedBlock[] lblocks = {lblock};
								BlockTransferRequest br = new BlockTransferRequest(lblocks,true);
								long start = System.currentTimeMillis();
								boolean result = br.sendRequest();
								ArchivalBlockTransfer.LOG.info(Thread.currentThread().getName()+ "Result: "+ result);
								long timeTaken = System.currentTimeMillis() - start;
								// The first failed block stops work on the path and leaves the
								// remaining blocks to the requeued attempt. The lock is released
								// here, so the check after the loop does not unlock a second time.
								if (!result)
								{
									ArchivalBlockTransfer.LOG.info(Thread.currentThread().getName()+"Archival Failure :: " + lblock.b.getBlockName() + " Time taken; "+ timeTaken + " ms Block Length:" + lblock.b.len+"  Current Queue Size"+ArchivalBlockTransfer.archivalLargeFileQueue.size());
									archSuccess = false;
									if(locked)
									{
										unLockPath(path);
										locked = false;
									}
									Thread.sleep(ArchivalBlockTransfer.interBlockSleepTime * 1000L);
									break;
								}
								else
								{
									ArchivalBlockTransfer.LOG.info(Thread.currentThread().getName()+" Archival Success :: " + lblock.b.getBlockName() + " Time taken: "+ timeTaken + " ms Block Length:" + lblock.b.len+"  Current Queue Size:"+ArchivalBlockTransfer.archivalLargeFileQueue.size());
								}
							}
						}
						if(!archSuccess)
						{
							// On the next attempt, blocks that already succeeded are skipped only
							// if they now have a replica on an archival node or carry the archived
							// version.
							ArchivalBlockTransfer.archivalLargeFileQueue.add(path);	
						}
						if(locked)
						{
							unLockPath(path);
							locked=false;
						}
					}catch(Exception e)
					{
						ArchivalBlockTransfer.LOG.info("Error while doing Archiving for :: " +path +" "+StringUtils.stringifyException(e));
						ArchivalBlockTransfer.archivalLargeFileQueue.add(path);
						if(locked)
						{
							unLockPath(path);
							locked=false;
						}
					}
				}catch(Throwable throwable){
					ArchivalBlockTransfer.LOG.info("Exception in LargeFile Archival Executor:", throwable);
				}
				// An interrupt during this sleep reaches the outer catch and ends the thread.
				Thread.sleep(ArchivalBlockTransfer.interBlockSleepTime * 1000L);
				// refreshList reloads the data node lists only if five minutes have passed since
				// the last refresh.
				ArchivalBlockTransfer.refreshList();	
			}
		}catch(Throwable te)
		{
			ArchivalBlockTransfer.LOG.info("Archival Queue Executor exit  :: " + StringUtils.stringifyException(te));
		}
	}
}
