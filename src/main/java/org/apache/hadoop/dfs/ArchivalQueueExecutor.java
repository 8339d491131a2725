/*
 * Runs a worker loop that archives queued blocks one at a time. run builds a single
 * DistributedFileSystem and then repeatedly takes a block id, archives it, sleeps and refreshes
 * the shared list. archive resolves the block's path and locations into the lb field, skips blocks
 * that are already archived, and transfers the rest while holding the path lock. It re-queues only
 * when the transfer fails or throws.
 */
package org.apache.hadoop.dfs;

import com.zoho.zdfs.util.StringUtils;

import java.io.IOException;

/**
 * Takes block ids from archivalQueue and sends each block that is not archived yet to archival
 * nodes, with its path locked meanwhile. A block whose lookup fails is dropped, as the sync step
 * drops it; a block whose transfer fails is queued again.
 */
class ArchivalQueueExecutor implements Runnable {

	DistributedFileSystem dfs;
	/**
	 * Set by archive and read by the transfer request. One executor must not archive two blocks
	 * concurrently.
	 */
	LocatedBlock[] lb;

	public void run() {
		ArchivalBlockTransfer.LOG.info("Starting thread " + Thread.currentThread().getName() + " for Archival Block Transfer...");
		try {
			dfs = new DistributedFileSystem();
			dfs.initialize(ArchivalBlockTransfer.uri, ArchivalBlockTransfer.conf);
			// The loop never ends normally. Any Throwable, including an interrupt during sleep, is
			// logged and stops the thread.
			while (true) {
				String blockId = ArchivalBlockTransfer.archivalQueue.remove();
				// A null id is treated as an empty queue: the loop waits 5 seconds and polls
				// again.
				if (blockId == null) {
					Thread.sleep(1000 * 5);
					continue;
				}
				archive(blockId);
				// interBlockSleepTime is in seconds. Multiplying by 1000L keeps the product in
				// long.
				Thread.sleep(ArchivalBlockTransfer.interBlockSleepTime * 1000L);
				ArchivalBlockTransfer.refreshList();
			}
		} catch (Throwable te) {
			ArchivalBlockTransfer.LOG.info("Archival Queue Executor exit  :: " + StringUtils.stringifyException(te));
		}
	}

	void archive(String blockId) {
		String path;
		try {
			path = dfs.getPathForBlock(blockId);
			lb = dfs.getLocatedBlocks(path + "/dummy");
			if (isArchived(lb)) {
				ArchivalBlockTransfer.LOG.info("Block " + blockId + " is already archived");
				return;
			}
		} catch (Exception e) {
			ArchivalBlockTransfer.LOG.info("Exception while checking if the block is already archived. So not going to archive block: " + blockId);
			return;
		}
		// locked ensures unlock runs only when lockPath succeeded. If the lock failed, the path is
		// not released under another holder.
		boolean locked = false;
		try {
			lockPath(path);
			locked = true;
			long start = System.currentTimeMillis();
			boolean result = new BlockTransferRequest(lb).sendRequest();
			long timeTaken = System.currentTimeMillis() - start;
			ArchivalBlockTransfer.LOG.info(Thread.currentThread().getName() + " Archival " + (result ? "Success" : "Failure") + " :: " + blockId
					+ " Time taken: " + timeTaken + " ms Current Queue Size: " + ArchivalBlockTransfer.archivalQueue.size());
			if (!result) {
				// A false result puts the id back at the queue's tail for a later retry, just as
				// an exception does below.
				ArchivalBlockTransfer.archivalQueue.add(blockId);
			}
		} catch (Exception e) {
			ArchivalBlockTransfer.LOG.info("Error while doing Archiving for :: " + blockId + " " + StringUtils.stringifyException(e));
			ArchivalBlockTransfer.archivalQueue.add(blockId);
		} finally {
			if (locked) {
				unLockPath(path);
			}
		}
	}

	/**
	 * A block counts as archived when a replica is on an archival node or it carries the archival
	 * version.
	 */
	static boolean isArchived(LocatedBlock[] lbs) {
		// Returns true as soon as any block carries the archival version or has a replica on a
		// listed archival node. An empty array gives false.
		for (LocatedBlock lblock : lbs) {
			if (lblock.getBlock().isArchived()) {
				return true;
			}
			for (DatanodeInfo node : lblock.getLocations()) {
				if (ArchivalBlockTransfer.archivalNodes.contains(node.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	void lockPath(String path) throws IOException {
		dfs.lock(path);
	}

	/**
	 * Unlock failures are logged and not thrown, so they cannot hide the outcome of the archive
	 * step in the finally block.
	 */
	void unLockPath(String path) {
		try {
			dfs.unlock(path);
		} catch (IOException ie) {
			ArchivalBlockTransfer.LOG.info("Exception while unlocking " + path + ": " + StringUtils.stringifyException(ie));
		}
	}
}
