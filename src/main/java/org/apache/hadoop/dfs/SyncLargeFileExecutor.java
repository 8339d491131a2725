/*
 * A worker loop over queues and settings held statically in ArchivalBlockTransfer: it polls the
 * sync queue, syncs every block of one large file, and passes the path on only when all of its
 * blocks succeeded.
 */
package org.apache.hadoop.dfs;

import com.zoho.zdfs.util.StringUtils;

/**
 * Takes large-file paths from syncLargeFileQueue, syncs the replicas of each of their blocks with
 * the shared FileSync, and hands the path on to archivalLargeFileQueue. A path whose sync fails is
 * queued again.
 */
class SyncLargeFileExecutor implements Runnable {

	DistributedFileSystem dfs;

	public void run() {
		ArchivalBlockTransfer.LOG.info("Starting thread " + Thread.currentThread().getName() + " for Large File Sync...");
		try {
			dfs = new DistributedFileSystem();
			dfs.initialize(ArchivalBlockTransfer.uri, ArchivalBlockTransfer.conf);
			while (true) {
				// A null from remove is treated as an empty queue: the loop waits 5 seconds and
				// polls again.
				String path = ArchivalBlockTransfer.syncLargeFileQueue.remove();
				if (path == null) {
					Thread.sleep(1000 * 5);
					continue;
				}
				sync(path);
				// The pause is configured in seconds; multiplying by 1000L keeps the product a
				// long.
				Thread.sleep(ArchivalBlockTransfer.interBlockSleepTime * 1000L);
			}
		} catch (Throwable te) {
			// Anything thrown outside sync, such as a failed initialize or an interrupted sleep,
			// and any Error from sync ends the thread after this log line.
			ArchivalBlockTransfer.LOG.info("Large File Sync Executor exit :: " + StringUtils.stringifyException(te));
		}
	}

	void sync(String path) {
		try {
			LocatedBlock[] lb = dfs.getLocatedBlocks(path + "/dummy");
			if (ArchivalBlockTransfer.syncBlock) {
				for (LocatedBlock lblock : lb) {
					// The first failing block stops the loop, so a retry starts again from the
					// first block.
					if (!ArchivalBlockTransfer.syncTool.syncBlock(lblock, true)) {
						ArchivalBlockTransfer.LOG.info("Block " + lblock.getBlock().getBlockName() + " of " + path + " sync failed, not going to archive. Current QueueSize: "
								+ ArchivalBlockTransfer.syncLargeFileQueue.size());
						ArchivalBlockTransfer.syncLargeFileQueue.add(path);
						return;
					}
				}
			}
			ArchivalBlockTransfer.LOG.info("Large file synced: " + path);
			ArchivalBlockTransfer.archivalLargeFileQueue.add(path);
		} catch (Exception e) {
			ArchivalBlockTransfer.LOG.info("Error while syncing large file :: " + path + " " + StringUtils.stringifyException(e));
			ArchivalBlockTransfer.syncLargeFileQueue.add(path);
		}
	}
}
