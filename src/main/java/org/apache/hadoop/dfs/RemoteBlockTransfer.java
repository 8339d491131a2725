/*
 * Copies the blocks named in a local input file from the primary DFS grid to a remote grid, and
 * records each outcome on the DRLOG log. main reads the configuration, builds two fixed thread
 * pools and the controller, whose constructor starts a heartbeat thread, a one-shot loader thread
 * and two queue consumers. The heartbeat sets remoteGridAlive from a capacity query on the remote
 * grid; once it is true, the loader resolves each block's path on both grids, creates placeholder
 * files on the remote side where the path is absent, and queues single-block files on
 * BlockTransferQueue and multi-block files on bigFileQueue. The loader then sets addedToQueue,
 * which both consumers poll before they take any work. Single-block copies run as
 * RemoteBlockWriter tasks that ask a primary datanode to push the block. ongoingBlocks and
 * blockVsDN, shared with those tasks, allow one copy per block and one in-flight copy per source
 * datanode at a time.
 */
package org.apache.hadoop.dfs;

import com.adventnet.dfs.DFSConstants;
import com.adventnet.dfs.dr.DRBlockTransfer;
import com.adventnet.dfs.util.SocketConnectionUtil;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.fs.Path;
import com.zoho.zdfs.util.Daemon;
import com.zoho.zdfs.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class RemoteBlockTransfer implements FSConstants, Runnable {

	public static final Log LOG = LogFactory
			.getLog("org.apache.hadoop.dfs.RemoteBlockTransfer");

	/**
	 * Outcome log: a successful copy is written as the bare block name, and a failed one is
	 * prefixed with "FAILURE:".
	 */
	public static final Log DRLOG = LogFactory
			.getLog("org.apache.hadoop.dfs.DRTransaction");

	/**
	 * Read by run, the heartbeat loop and the loader loop; shutdown sets it to false.
	 */
	volatile boolean shouldRun = true;
	private String nameNodeStr = null;
	private String remoteNameNodeStr = null;
	private Daemon blockTransferThread = null;
	private static Thread controllerThread = null;
	private Daemon heartBeatThread = null;
	/**
	 * Milliseconds; the constructor overwrites it with its minute argument converted.
	 */
	private long blockTransferInterval = 900000;
	private long heartbeatInterval = 300000; // default 5 mins
	/**
	 * Picks a random datanode when a RemoteBlockWriter is given no fixed source datanode.
	 */
	private SecureRandom ran = new SecureRandom();

	/**
	 * Set by main before the controller is built; every DistributedFileSystem instance here is
	 * initialised with it.
	 */
	private static Configuration conf = null;

	/**
	 * Written only by HeartBeatMonitor and read by RemoteBlockTransferMonitor to decide when to
	 * load the input file.
	 */
	private boolean remoteGridAlive = false;
	/**
	 * Both pools are created in main before the constructor runs, because the consumer threads and
	 * shutdown use them.
	 */
	private static ExecutorService blockTransferPool = null;
	private static ExecutorService bigblockTransferPool = null;

	/**
	 * Names of blocks with a copy in flight; an entry is added before a task is submitted and
	 * removed when that task ends.
	 */
	private Vector<String> ongoingBlocks = new Vector<String>();

	/**
	 * Maps each in-flight block to the datanode it is read from; the values are scanned to avoid
	 * giving one datanode two copies at once.
	 */
	private Hashtable<String, String> blockVsDN = new Hashtable<String, String>();

	private Vector<String> processedBlocks = new Vector<String>();

	/**
	 * Multi-block files waiting for BigFileProcessor, served oldest first.
	 */
	private Vector<BigFileTransfer> bigFileQueue = new Vector<BigFileTransfer>();

	private URI remoteUri = null, uri = null;

	private BlockTransferQueue blockTransferQueue = null;

	/**
	 * Replication asked of the remote grid for copied blocks; main replaces the default 3 with the
	 * dr.repl.count setting.
	 */
	private static short drreplCount = 3;

	/**
	 * Milliseconds a consumer thread idles when its queue is empty.
	 */
	private static final int SLEEP_TIME = 300000; // 5mins

	private String drInputFile = "/home/sas/dfs/drinput/blocks.txt";

	/**
	 * Stays false until the loader's single pass finishes; both consumer threads sleep in
	 * 60-second steps until it becomes true.
	 */
	private boolean addedToQueue = false;

	/**
	 * Starts all worker threads before returning. blockTransferQueue is assigned only after the
	 * loader thread has started, but the loader's first step is a 30-second sleep.
	 */
	RemoteBlockTransfer(String nameNodeStr, String remoteNameNodeStr,
			long blockTransferInterval, long heartbeatInterval, int blockLimit,
			String drInputFile) throws Exception {
		this.nameNodeStr = nameNodeStr;
		this.uri = new URI("http://" + this.nameNodeStr);
		this.remoteNameNodeStr = remoteNameNodeStr;
		this.remoteUri = new URI("http://" + this.remoteNameNodeStr);
		// For example an interval of 15 minutes becomes 15 * 60 * 1000 = 900000 ms.
		this.blockTransferInterval = blockTransferInterval * 60 * 1000; // Interval
																		// in
																		// mins,
																		// change
																		// to
																		// millis
		this.heartbeatInterval = heartbeatInterval * 60 * 1000;
		this.drInputFile = drInputFile;

		// The heartbeat starts first, because the loader does nothing until the heartbeat has
		// reported the remote grid alive.
		this.heartBeatThread = new Daemon(new HeartBeatMonitor());
		this.heartBeatThread.setName("HeartBeatMonitor");
		this.heartBeatThread.start();

		this.blockTransferThread = new Daemon(new RemoteBlockTransferMonitor());
		this.blockTransferThread.setName("RemoteBlockTransfer");
		this.blockTransferThread.start();
		this.blockTransferQueue = new BlockTransferQueue();

		new BlockTransferExecutor("BlockTransferExecutor",
				this.blockTransferQueue).start();

		new BigFileProcessor().start();

	}

	/**
	 * Stops the loops that check shouldRun and makes both pools refuse new tasks; per
	 * ExecutorService.shutdown, tasks already submitted still run to completion.
	 */
	public void shutdown() {
		this.shouldRun = false;
		this.blockTransferPool.shutdown();
		this.bigblockTransferPool.shutdown();

	}

	/**
	 * Body of the controller thread: it only sleeps in blockTransferInterval steps until shouldRun
	 * is false, and main joins it, which keeps main alive while it loops.
	 */
	public void run() {

		while (shouldRun) {
			try {
				Thread.sleep(this.blockTransferInterval);

			} catch (Exception ex) {
				LOG
						.info("RemoteSiteFileTransfer Thread received Exception: "
								+ StringUtils.stringifyException(ex));
				ex.printStackTrace();
				continue;
			}
		}
	}

	/**
	 * Waits on the static controller thread. It returns at once if main has not set that thread,
	 * and an interrupt ends the wait early.
	 */
	void join() {
		if (controllerThread != null) {
			try {
				controllerThread.join();
			} catch (InterruptedException ie) {
				;
			}
		}
	}

	/**
	 * One pool task per single-block copy: it connects to a primary datanode, sends a copy request
	 * and waits for the datanode's one-string reply.
	 */
	private class RemoteBlockWriter implements Runnable {

		String[] locations = null;

		String blockId = null;
		String filePath = null;

		String sourceDN = null;

		public RemoteBlockWriter(String[] locations, String blockId,
				String filePath, String sourceDN) {
			this.locations = locations;
			this.blockId = blockId;
			this.filePath = filePath;
			this.sourceDN = sourceDN;
		}

		public void run() {

			LOG.info("RemoteBlockWriter for :: " + this.blockId
					+ " file path " + this.filePath + " DNs " + locations
					+ "sourceDN " + sourceDN);
			Socket s = null;
			// Attempt budget: one try per known location, or a single try when no location list is
			// given, which is how BlockTransferExecutor calls it.
			int retries = 1;

			if(locations != null) {
				retries = locations.length;
			}
			String dnName = null;
			if(sourceDN != null) {
				dnName = sourceDN;
			}
			// With no fixed source datanode, each attempt picks a random location, so the same
			// datanode may be tried more than once.
			while (true) {
				try {
					if(sourceDN == null) {
						int index = ran.nextInt(locations.length);
						dnName = locations[index];
					}

					InetSocketAddress target = SocketConnectionUtil.createSocketAddr(dnName);
					s = new Socket();
					// A connect has 30 seconds to succeed; the read timeout of 1800000 * 10 =
					// 18000000 ms equals five hours, as the reply only arrives once the copy ends.
					s.connect(target, 30000);
					s.setSoTimeout(1800000 * 10); // set read timeout to 5 hr
					LOG.info("Socket connected successfully :: "
									+ s.getRemoteSocketAddress().toString());

					break;
				} catch (Exception e) {
					if (--retries == 0) {
						break;
					}
				}
			}

			if (s == null) {
				RemoteBlockTransfer.LOG
						.warn("Not able to connect to any datanode for "
								+ blockId);
				ongoingBlocks.remove(this.blockId);
				blockVsDN.remove(this.blockId);
				DRLOG.info("FAILURE:" + this.blockId);
				return;
			}

			
			DataOutputStream out = null;
			DataInputStream in = null;

			try {
				out = new DataOutputStream(new BufferedOutputStream(s
						.getOutputStream()));

				// Request layout: the opcode byte, the block name, the parent directory, the
				// remote namenode string, then the replication count as a short. The datanode
				// reads the fields in this order.
				out.write(OP_COPY_TO_DR);

				out.writeUTF(blockId);
				out.writeUTF(this.filePath); // parent dir of the file to be
				// received.
				out.writeUTF(remoteNameNodeStr);
				out.writeShort(drreplCount);
				out.flush();

				in = new DataInputStream(new BufferedInputStream(s
						.getInputStream()));
				RemoteBlockTransfer.LOG.info("GOING TO WAIT FOR RESULT "
						+ blockId);
				String blkId = in.readUTF();

				RemoteBlockTransfer.LOG.info("result :: " + blkId);

				// An empty reply means the datanode could not copy the block; any other reply
				// counts as success.
				if(blkId.equals("")) {
					DRLOG.info("FAILURE:" + this.blockId);
				} else {
					DRLOG.info(blockId);
				}
				
			} catch (Exception e) {
				RemoteBlockTransfer.LOG
						.warn("Error while executing remote block transfer :: "
								+ StringUtils.stringifyException(e));
				DRLOG.info("FAILURE:" + this.blockId);
				return;
			} finally {
				// Runs on every exit path, including the return in the catch, so the block can be
				// scheduled again and its source datanode becomes free for other blocks.
				ongoingBlocks.remove(this.blockId);
				blockVsDN.remove(this.blockId);
				closeOutputStream(out);
				closeInputStream(in);
				closeSocket(s);
			}

			

		}
	}

	/**
	 * Polls every 30 seconds. After the first pass made while the remote grid is alive, the loop
	 * exits, so the input file is loaded at most once.
	 */
	class RemoteBlockTransferMonitor implements Runnable {

		public void run() {

			while (shouldRun) {
				try {
					Thread.sleep(30000);

					// if remote grid is up only proceed with remote block
					// transfer; the input file is queued once
					if (remoteGridAlive) {
						// If this throws, for example because the input file cannot be read,
						// addedToQueue stays false and the next tick tries again.
						doPendingRemoteBlockTransfer();
						addedToQueue = true;
						break;
					}
				} catch (InterruptedException ie) {
					;
				} catch (Exception ie) {
					ie.printStackTrace();
					LOG
							.warn("RemoteBlockTransferMonitor thread received exception. "
									+ ie);
				}
			}
		}
	}

	/**
	 * Copies every block of a multi-block file to the remote grid one after another with
	 * DRBlockTransfer, then registers the file with the remote namenode using the full block list.
	 */
	private void writeLargeFile(String filePath, LocatedBlock[] lbList)
			throws Exception {

		// findout file path
		int index = filePath.indexOf("blk_");
		// filePath must contain "blk_": for "/a/b/blk_9", fpath is "/a/b/" and blockId is "blk_9".
		// Without it, substring(0, -1) throws before anything is tracked.
		String fpath = filePath.substring(0, index);
		String blockId = filePath.substring(index);

		LOG.info("Received DFS Large file Write Request::" + filePath);

		DistributedFileSystem remotedfs = null;
		Block[] blocks = null;
		try {
			remotedfs = new DistributedFileSystem();
			remotedfs.initialize(this.remoteUri, conf, false);
			blocks = new Block[lbList.length];
			LocatedBlock lb = null;

			// Avoid processing of blocks which are already in the middle of
			// remote block transfer
			if (ongoingBlocks.contains(blockId)) {
				LOG
						.info("Already big file transfer is happening for this block , hence continue :: "
								+ blockId);
				return;
			}

			// Added before any copy starts, so a second request for the same file is turned away
			// until the finally block removes it.
			ongoingBlocks.addElement(blockId);

			// Blocks are sent in list order; the first failed block throws, the remaining blocks
			// are skipped and the file is not registered.
			for (int k = 0; k < lbList.length; k++) {
				lb = lbList[k];
				LOG.info(lb.getBlock() + " "
						+ Arrays.asList(lb.getLocations()));

				blocks[k] = lb.getBlock();

				DatanodeInfo[] nodeInfo = lb.getLocations();
				String locations[] = new String[nodeInfo.length];

				for (int i = 0; i < nodeInfo.length; i++)
					locations[i] = nodeInfo[i].getName();

				DRBlockTransfer rw = new DRBlockTransfer(locations,
						lb.getBlock().getBlockName(), fpath, null,
						remoteNameNodeStr,drreplCount);

				if (!rw.doDRBlockTransfer()) {
					throw new Exception(
							"Error while doing large file write for "
									+ lb.getBlock().getBlockName());
				}

			}
			Thread.sleep(3000);
			LOG.debug("filePath::" + filePath);

			try {
				short rep = remotedfs.getReplication(new Path(filePath));
				LOG.info("replication::" + rep);
				// After the loop, lb holds the last located block, so for a three-block file the
				// name registered is fpath plus the name of lbList[2].
				boolean res = remotedfs.addFile(fpath + lb.b.getBlockName(),
						blocks, remotedfs.getReplication(new Path(filePath)));
				LOG.info("Result after adding entry in NameNode:: " + res);
			} catch (Exception e) {
				LOG
						.warn(" Error, While getting replication, So putting entry with default replication 2::"
								+ StringUtils.stringifyException(e));
				// Only a failure whose message contains "list paths is null" falls back to
				// replication 2; any other failure leaves the file unregistered and is
				// rethrown.
				if (e.getMessage().contains("list paths is null")) {
					boolean res = remotedfs.addFile(fpath
							+ lb.b.getBlockName(), blocks, (short) 2);
					LOG.info("Result after adding entry in NameNode:: " + res);
				} else {
					throw e;
				}
			}
			LOG.info("WRITE_COMPLETE :  " + lb.getBlock().getBlockName() + " "
					+ fpath);
		} catch (Exception e) {
			LOG.debug("Error while doing large file write req :: "
					+ StringUtils.stringifyException(e));

			if (ongoingBlocks.contains(blockId)) {
				ongoingBlocks.remove(blockId);
			}
			throw e;
		} finally {
			if (remotedfs != null)
				remotedfs.close();
			ongoingBlocks.remove(blockId);
		}

	}

	/**
	 * Loader pass: every line of drInputFile is taken as one block name, and each is looked up and
	 * queued in file order. An error while reading the file propagates to the monitor, which
	 * retries it.
	 */
	private void doPendingRemoteBlockTransfer() throws Exception {

		LOG.info("doPendingRemoteBlock Transfer called :: ");
		BufferedReader br = null;
		ArrayList<String> blocks = new ArrayList<String>();
		try {
			br = new BufferedReader(new FileReader(this.drInputFile));
			String line = null;
			while ((line = br.readLine()) != null) {
				blocks.add(line);
			}
		} finally {
			if (br != null) {
				br.close();
			}
		}

		LOG.info("Blocks :: " + blocks);

		// An empty file ends the pass, and the monitor still sets addedToQueue, so no later pass
		// re-reads the file.
		if (blocks.size() == 0) {
			return;
		}

		DistributedFileSystem dfs = null, remDfs = null;
		try {
			dfs = new DistributedFileSystem();
			dfs.initialize(this.uri, conf);
			remDfs = new DistributedFileSystem();
			remDfs.initialize(this.remoteUri, conf);

			for (int i = 0; i < blocks.size(); i++) {
				String blockName = blocks.get(i);
				LOG.info("Block Name :: " + blockName);
				// get path for the block
				String mainPath = null, remPath = null;
				// Resolves the block on the primary grid, then on the remote grid. A remote lookup
				// error only leaves remPath null, which later triggers creation of a placeholder.
				// A primary lookup error records a failure and skips the block.
				try {
					mainPath = dfs.getPathForBlock(blockName);
					if (mainPath != null) {
						try {
							remPath = remDfs.getPathForBlock(blockName);
						} catch (Exception e) {
							LOG
									.error("BLOCK NOT AVAILABLE IN DR CREATE A DUMMY FILE FOR BLOCK ID :: "
											+ blockName);
						}
					}
					LOG.info("Path :: " + mainPath + " for blockName "
							+ blockName);
				} catch (Exception e) {
					LOG.error("EXCEPTION WHILE GETTING PATH FOR BLOCK :: "
							+ blockName + StringUtils.stringifyException(e));
					DRLOG.info("FAILURE:: " + blockName );
					continue;
				}

				addToBlockTransferQueue(mainPath, remPath, blockName, remDfs);
			}

		} catch (Exception e) {
			LOG.error("EXCEPTION WHILE DOING PENDING BLOCK TRANSFER "
					+ "INPUT FILE NAME : " + this.drInputFile + ", "
					+ "MAIN URI : " + this.uri + ", " + "rem URI : "
					+ this.remoteUri + StringUtils.stringifyException(e));
			return;
		} finally {
			closeDFS(dfs);
			closeDFS(remDfs);
		}
	}
	
	/**
	 * Supplies the random suffix of placeholder file names.
	 */
	SecureRandom r = new SecureRandom();

    /**
     * Creates an empty file named dummy_ plus a random int in the parent directory of path on the
     * remote grid, bound to the given block name, and then deletes a path under that block's name.
     * For path "/x/y/blk_7" and suffix 42 it creates "/x/y/dummy_42" and deletes
     * "/x/y/blk_7/dummy_42". Errors are logged only, and the caller queues the block anyway.
     */
    private void writeDummyFile(String path, String blkidStr, short drReplCnt, DistributedFileSystem remotedfs) {
        OutputStream out = null;
        String dummyFile = "dummy_" + r.nextInt();
        try {
            // When path has no '/', lastIndexOf gives -1, so the prefix is empty and the file name
            // is used on its own.
            String filepath = path.substring(0, path.lastIndexOf("/") + 1);
            LOG.debug("filepath:: " + filepath);
            out = remotedfs.createFileForBlock(new Path(filepath + dummyFile), drReplCnt,
                                               blkidStr, System.currentTimeMillis(), false, false, false, false);
            out.write("".getBytes());
            out.flush();
            // The stream is closed before the delete; the close in finally runs again, and
            // closeOutputStream ignores any error it raises.
            closeOutputStream(out);
            LOG.info("WRITING A DUMMY FILE : " + dummyFile + ", FILE PATH : " + filepath + blkidStr + "/" + dummyFile);
            remotedfs.delete(new Path(filepath + blkidStr + "/" + dummyFile),false);
        } catch (Exception e) {
            LOG.error("EXCEPTION OCCUR WHILE WRITING A DUMMY FILE : " + dummyFile + ", " + "FILE PATH : " + path + blkidStr + "/" + dummyFile + ", "
                    + "DURING NEW BLOCK CREATION IN DR !!! " + StringUtils.stringifyException(e));
            return;
        } finally {
            closeOutputStream(out);
        }
    }

    /**
     * Same sequence as writeDummyFile, but the file is created through a JSON create request
     * marked as an archival write, not a DR write, with overwrite enabled and the given
     * replication.
     */
    private void writeArchivalDummyFile(String path, String blkidStr, short drReplCnt, DistributedFileSystem remotedfs) {
        OutputStream out = null;
        String dummyFile = "dummy_" + r.nextInt();
        try {
            String filepath = path.substring(0, path.lastIndexOf("/") + 1);
            LOG.debug("filepath:: " + filepath);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("path", filepath + dummyFile)
                      .put("overwrite", true)
                      .put("blockName", blkidStr)
                      .put("archWrite", true)
                      .put("drWrite", false)
                      .put("replication", drReplCnt);
            out = remotedfs.create(jsonObject);
            out.write("".getBytes());
            out.flush();
            closeOutputStream(out);
            LOG.info("WRITING A DUMMY FILE : " + dummyFile + ", FILE PATH : " + filepath + blkidStr + "/" + dummyFile);
            remotedfs.delete(new Path(filepath + blkidStr + "/" + dummyFile),false);
        } catch (Exception e) {
            LOG.error("EXCEPTION OCCUR WHILE WRITING A DUMMY FILE : " + dummyFile + ", " + "FILE PATH : " + path + blkidStr + "/" + dummyFile + ", "
                    + "DURING NEW BLOCK CREATION IN DR !!! " + StringUtils.stringifyException(e));
            return;
        } finally {
            closeOutputStream(out);
        }
    }

	/**
	 * Sorts one resolved block into a queue. It reads the located blocks of mainFilePath +
	 * "/dummy" from the primary grid; zero blocks queues nothing, one goes to blockTransferQueue
	 * and more go to bigFileQueue. remDfs belongs to the caller and is not closed here.
	 */
	private void addToBlockTransferQueue(String mainFilePath, String remFilePath,
			String blockName,DistributedFileSystem remDfs) {
		DistributedFileSystem dfs = null;
		try {

			dfs = new DistributedFileSystem();
			dfs.initialize(uri, conf, false);
			LocatedBlock[] lblist = dfs.getLocatedBlocks(mainFilePath + "/dummy");
			// Closed right after the lookup; the second close in finally covers the exception
			// path, and closeDFS ignores its errors.
			closeDFS(dfs);
            if(lblist.length == 0) {
                LOG.info("Block is null, hence return in do pending remote block transfer :: " + mainFilePath);
                return;
            }
            else if(lblist.length == 1) {
                LocatedBlock lb = lblist[0];
                Block b = lb.b;
                if (b == null) {
                    LOG.info("Block is null, hence return in do pending remote block transfer :: " + mainFilePath);
                    return;
                }
                LOG.info("Block :: " + b);
                boolean isArchived = b.isArchived();
                // The placeholder for a single block uses the name read from the input file, while
                // the multi-block branch uses each block's own name. Archived blocks take the
                // archival variant with the archival default replication.
                if(mainFilePath!=null && remFilePath == null) {
                	if(isArchived)
                		writeArchivalDummyFile(mainFilePath, blockName, DFSConstants.DEFAULT_ARCHIVAL_REPLICATION, remDfs);
                	else
                    	writeDummyFile(mainFilePath, blockName, DFSConstants.DEFAULT_REPLICATION, remDfs);
                }
                addToBlockTransferQueue(new BlockTransfer(mainFilePath, lb));
            } else {
                if(mainFilePath!=null && remFilePath == null) {
                    for(int index=0; index<lblist.length; index++) {
                        LocatedBlock lb = lblist[index];
                        Block b = lb.b;
                        String blockId = b.getBlockName();
                        boolean isArchived = b.isArchived();
                        LOG.info("Block :: "+ b);
                        if(isArchived)
                            writeArchivalDummyFile(mainFilePath, blockId, DFSConstants.DEFAULT_ARCHIVAL_REPLICATION, remDfs);
                        else
                            writeDummyFile(mainFilePath, blockId, DFSConstants.DEFAULT_REPLICATION, remDfs);
                    }
                }
                addBigFileToQueue(new BigFileTransfer(mainFilePath, lblist));
            }
		} catch (Exception e) {
			LOG.warn("Error while adding into queue "
					+ StringUtils.stringifyException(e));
		} finally {
			closeDFS(dfs);
		}

	}

	/**
	 * Probes the remote grid once per heartbeatInterval. Any non-negative raw capacity marks it
	 * alive and any exception marks it down; a negative capacity leaves the flag as it was.
	 */
	class HeartBeatMonitor implements Runnable {

		public void run() {

			while (shouldRun) {
				try {

					DistributedFileSystem dfs = null;
					try {
						dfs = new DistributedFileSystem();
						dfs.initialize(remoteUri, conf, false);
						
						long capacity = dfs.getRawCapacity();

						LOG.info("Heart Beat Monitor :: capacity :: "
								+ capacity);

						LOG.info("Ongoing BLocks :: " + ongoingBlocks);

						if (capacity >= 0) {
							remoteGridAlive = true;
						}

					} catch (Exception e) {
						remoteGridAlive = false;
						LOG.info("remote grid alive is set to false "+e.getMessage());
					} finally {
						closeDFS(dfs);
					}
					// An interrupt cuts this sleep short, and the next probe runs straight away.
					Thread.sleep(heartbeatInterval);
				} catch (InterruptedException ie) {
					;
				} catch (Exception ie) {
					ie.printStackTrace();
					LOG
							.warn("HeartBeatMonitor thread received exception. "
									+ ie);
					try{
						Thread.sleep(heartbeatInterval);
					}catch(Exception e) {
						;
					}
				}
			}
		}
	}

	/**
	 * These close helpers accept null and swallow errors, so cleanup inside finally blocks never
	 * replaces the exception already being thrown.
	 */
	private void closeDFS(DistributedFileSystem dfs) {
		if (dfs != null) {
			try {
				dfs.close();
			} catch (Exception e) {
				;
			}
		}
	}

	private void closeOutputStream(OutputStream out) {
		try {
			if (out != null) {
				out.close();
			}
		} catch (Exception e) {
			;
		}
	}

	private void closeInputStream(InputStream in) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (Exception e) {
			;
		}
	}

	private void closeSocket(Socket s) {
		try {
			if (s != null) {
				s.close();
			}
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Holds a single-block file's path and its located block while it waits on BlockTransferQueue.
	 */
	class BlockTransfer {

		String filePath = null;

		LocatedBlock lb = null;

		public BlockTransfer(String filePath, LocatedBlock lb) {
			this.filePath = filePath;
			this.lb = lb;
		}

	}

	/**
	 * Holds a multi-block file's path and its located blocks while it waits on bigFileQueue.
	 */
	class BigFileTransfer {

		String filePath = null;

		LocatedBlock[] lblist = null;

		public BigFileTransfer(String filePath, LocatedBlock[] lb) {
			this.filePath = filePath;
			this.lblist = lb;
		}

	}

	

	private void addToBlockTransferQueue(BlockTransfer blockTransfer) {
		this.blockTransferQueue.add(blockTransfer);
	}
	
	private void addBigFileToQueue(BigFileTransfer bigFileTransfer) {
		// Duplicates are judged by Vector.contains, which uses equals.
		if (!this.bigFileQueue.contains(bigFileTransfer))
			this.bigFileQueue.add(bigFileTransfer);
	}

	/**
	 * FIFO of single-block work on a synchronized Vector; add and remove never block, and
	 * consumers poll.
	 */
	private class BlockTransferQueue {

		private Vector<BlockTransfer> queue = new Vector<BlockTransfer>();

		public void add(BlockTransfer blockTransfer) {
			try {
				this.queue.add(blockTransfer);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		/**
		 * Returns the oldest entry, or null when the queue is empty, which the caller takes as a
		 * signal to idle for SLEEP_TIME.
		 */
		public BlockTransfer remove() {
			if (!this.queue.isEmpty()) {
				return this.queue.remove(0);
			}

			return null;
		}

		public long size() {
			return this.queue.size();
		}
	}

	/**
	 * Once addedToQueue is set, hands multi-block files one at a time to bigblockTransferPool,
	 * idling SLEEP_TIME whenever the queue is empty. Any Throwable escaping the loop ends the
	 * thread.
	 */
	private class BigFileProcessor extends Thread {
		BigFileTransfer bigFile = null;

		public BigFileProcessor() {
		}

		public void run() {
			try {
				while (true) {
					if (!addedToQueue) {
						Thread.sleep(60000);
						continue;
					}

					if (bigFileQueue.size() == 0) {
						Thread.sleep(SLEEP_TIME);
						continue;
					}
					Thread.sleep(10);
					if (!bigFileQueue.isEmpty()) {
						bigFile = bigFileQueue.remove(0);
					}
					String filePath = bigFile.filePath;
					LocatedBlock[] lblist = bigFile.lblist;
					try {

						// A submission the pool rejects, for instance after shutdown, is caught
						// and the file is appended back to the tail of bigFileQueue.
						bigblockTransferPool.execute(new RemoteBigBlockWriter(filePath,
								lblist));

					} catch (Exception e) {
						LOG
								.warn("Error While processing Big File::"
										+ filePath + " Error :: "
										+ StringUtils.stringifyException(e));
						bigFileQueue.add(bigFile);
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

	}

	/**
	 * Pool task for one multi-block file; a failure of writeLargeFile is recorded on DRLOG with
	 * the path and the full block list.
	 */
	private class RemoteBigBlockWriter implements Runnable {

		String filePath = null;
		LocatedBlock[] lbList = null;

		public RemoteBigBlockWriter(String filePath, LocatedBlock[] lbList) {
			this.filePath = filePath;
			this.lbList = lbList;
		}

		public void run() {
			try {
				
					writeLargeFile(filePath, lbList);
				 

			} catch (Exception e) {
				LOG.info("BigBlock Failed: " + filePath + ", exception: " + e);
				DRLOG.info("FAILURE:" + this.filePath + " block list " + Arrays.asList(this.lbList));
			}
		}

	}

	/**
	 * The only thread that takes from BlockTransferQueue. Each entry is started as a
	 * RemoteBlockWriter once a free source datanode exists; otherwise it is put back at the tail.
	 */
	private class BlockTransferExecutor extends Thread {
		private BlockTransferQueue queue;

		public BlockTransferExecutor(String name, BlockTransferQueue queue) {
			setName(name);
			this.queue = queue;
		}

		public void run() {
			try {
				while (true) {
					if (!addedToQueue) {
						Thread.sleep(60000);
						continue;
					}

					BlockTransfer blockTransfer = queue.remove();

					if (blockTransfer == null) {
						try {
							Thread.sleep(SLEEP_TIME);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
						continue;
					}
					Thread.sleep(10);
					LOG.debug("BlockTransfer from Queue " + blockTransfer.lb
							+ " for " + blockTransfer.filePath);
					String filePath = blockTransfer.filePath;
					LocatedBlock lb = blockTransfer.lb;
					String blockId = lb.b.getBlockName();

					// Avoid processing of blocks which are already in the
					// middle of
					// remote block transfer
					if (ongoingBlocks.contains(blockId)) {
						LOG
								.info("Already Block transfer is happening for this block , hence continue :: "
										+ blockId);
						continue;
					}

					String sourceDN = null;
					try {
						DatanodeInfo[] dnInfo = lb.getLocations();
						Collection<String> sourceDNs = blockVsDN.values();

						// Takes the first location not already used as a source: for locations
						// [dn1, dn2, dn3] with dn1 serving another block, dn2 is chosen.
						for (DatanodeInfo dn : dnInfo) {
							String dnName = dn.getName();
							if (!sourceDNs.contains(dnName)) {
								sourceDN = dnName;
								break;
							}
						}

						// Every location is busy, so the entry goes back to the tail and is tried
						// on a later pass.
						if (sourceDN == null) {
							queue.add(blockTransfer);
							continue;
						}

						// The parent directory is the text before "blk_". If "blk_" is missing,
						// substring throws and the catch below logs the error and clears the
						// entries.
						int index = filePath.indexOf("blk_");
						String path = filePath.substring(0, index);

						LOG.info("path :: " + path +", rem queue.size:"+queue.size());
						// The block is marked busy before the job is submitted; RemoteBlockWriter's
						// finally block clears both entries when it ends.
						ongoingBlocks.addElement(blockId);
						blockVsDN.put(blockId, sourceDN);
						// Passing null locations with a fixed source datanode gives the writer
						// exactly one connection attempt.
						blockTransferPool.execute(new RemoteBlockWriter(null,
								blockId, path, sourceDN));
					} catch (Exception e) {
						ongoingBlocks.remove(blockId);
						blockVsDN.remove(blockId);
						LOG
								.warn("Error while executing remote block transfer for block :: "
										+ blockId
										+ " Error :: "
										+ StringUtils
												.stringifyException(e));
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Start-up: intervals are read in minutes with defaults of 15 and 5, the single-block pool
	 * size defaults to 10, and dr.repl.count defaults to "3". A non-numeric replication value
	 * throws and reaches the exit below.
	 */
	public static void main(String[] args) throws Exception {
		try {

			conf = new Configuration();

			String nameNodeStr = conf.get("fs.default.name");

			String remoteNameNodeStr = conf.get("fs.remote.name");

			LOG.info("remoteNameNodeStr " + remoteNameNodeStr);

			long blockTransferInterval = conf.getLong(
					"remote.blocktransfer.interval", 15);
			long heartbeatInterval = conf.getLong("remote.heartbeat.interval",
					5);

			int remoteWriteProcessorCount = conf.getInt(
					"remote.writeprocessor.count", 10);

			int blockLimit = conf.getInt("remote.blocktransfer.limit", 100);

			String drInputFile = conf.get("dr.input.file",
					"/home/sas/dfs/drinput/blocks.txt");
			
			drreplCount = Short.parseShort(conf.get("dr.repl.count","3"));

			ThreadFactory threadFactory = new ThreadFactoryBuilder()
					.setNameFormat("dfs-rbt-bt-pool-%d").build();
			// The pool size caps how many single-block copies run at once; the big-file pool is
			// fixed at 10 threads.
			blockTransferPool = Executors.newFixedThreadPool(
					remoteWriteProcessorCount,threadFactory);
			
			threadFactory = new ThreadFactoryBuilder()
			.setNameFormat("dfs-rbt-bigbt-pool-%d").build();
			bigblockTransferPool = Executors.newFixedThreadPool(10,threadFactory);

			RemoteBlockTransfer controller = new RemoteBlockTransfer(
					nameNodeStr, remoteNameNodeStr, blockTransferInterval,
					heartbeatInterval, blockLimit, drInputFile);

			// The controller thread is a daemon, so the JVM stays up because main joins it.
			controllerThread = new Thread(controller, "Controller");
			controllerThread.setDaemon(true);
			controllerThread.start();

			// Wait for the controller to exit
			if (controller != null) {
				controller.join();
			}
		} catch (Throwable t) {
			t.printStackTrace();
			if (blockTransferPool != null) {
				blockTransferPool.shutdown();
			}
			System.exit(1);
		}
	}

}
