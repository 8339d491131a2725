/*
 * Backs every search proxy. Each call reads the method's ChunkConf mode, fetches the block list of
 * the logical chunk, and sends the call with its serialized arguments to a data node for each
 * block. The per-block results are then merged by the configured Merger using startRange and
 * limit. Sequential mode queries the blocks in list order on the calling thread. Parallel mode
 * submits one task per block to the shared pool and waits on a latch. A failure on any block fails
 * the whole call.
 */
package com.adventnet.dfs.search;

import com.adventnet.dfs.DFSConstants;
import com.adventnet.dfs.DFSException;
import com.adventnet.dfs.FileInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class handles the search over different chunks with Chunk annotated on
 * it.
 * 
 * 
 */
@SuppressWarnings({"rawtypes","unchecked"})
class ChunkHandler implements InvocationHandler {
	// Passed to DFSSearchUtil.getChunkList on every call to find the blocks to query.
	private String chunkLogicalName;
	/**
	 * this implClassName is the class who implements the interface on which the
	 * proxy is created and this implClassName is used in data nodes
	 */
	private String implClassName; 
	// startRange and limit never reach the data nodes; only the merger receives them, to select
	// the window of merged results.
	private int startRange;
	private int limit;
	private int size;
	/**
	 * Indicates whether it is a MainGrid or a DR Grid
	 */
	private boolean isMain = true;

	// When true, a failed or empty block lookup on the first grid is retried on the other grid
	// inside DFSSearchUtil.
	private boolean isRemoteSearchEnabled = false;
	/**
	 * This is the private log for this class to be used  
	 */
	private static Logger logger = Logger.getLogger(ChunkHandler.class.getName()) ;

	// Defaults to the main grid with no fallback to the other grid.
	ChunkHandler(String chunkLogicalName, String implClassName, int startRange,
			int limit) throws Exception {
		this.chunkLogicalName = chunkLogicalName;
		this.implClassName = implClassName;
		this.startRange = startRange;
		this.limit = limit;
	}

	ChunkHandler(String chunkLogicalName, String implClassName, int startRange,
			int limit, boolean isMain, boolean isRemoteSearchEnabled) throws Exception {
		this.chunkLogicalName = chunkLogicalName;
		this.implClassName = implClassName;
		this.startRange = startRange;
		this.limit = limit;
		this.isMain = isMain;
		this.isRemoteSearchEnabled = isRemoteSearchEnabled;
	}

	// The block list is fetched again on every proxy call, so each call sees the chunk's current
	// blocks.
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		Chunk chunk = RemoteUtil.getChunk(method);
		/** 1 for read operation **/
		int oprType = 1;
		List<FileInfo> fInfoList = null;
		FileInfo fInfo = null;
		if (chunk == Chunk.ALL_SEQUENTIAL || chunk == Chunk.ALL_PARALLEL) {
			fInfoList = DFSSearchUtil.getChunkList(chunkLogicalName,isMain,isRemoteSearchEnabled);
			// An empty block list is reported as CHUNK_NOT_AVAILABLE instead of returning an empty
			// merge.
			if (fInfoList.isEmpty()) {
				throw new DFSException(
						"No chunks available to process this read request for "
								+ chunkLogicalName,
						DFSConstants.CHUNK_NOT_AVAILABLE);
			}
			if (chunk == Chunk.ALL_SEQUENTIAL) {
				return handleAllSequential(method, args, fInfoList);
			} else if (chunk == Chunk.ALL_PARALLEL) {
				return handleAllParallel(method, args, fInfoList);
			}
		} else {
            throw new DFSException(
              "Invalid annotation configured for Chunk ");
        }
		
		
		throw new DFSException("Invalid annotation configured for DFSConf");
	}

	// Stops at the first failing block and rethrows, so later blocks are never queried.
	private Object handleAllSequential(Method method, Object[] args,
			List<FileInfo> fInfoList) throws Exception {
		logger.finest("handleAllSequential() " + method.getName());
		int size = fInfoList.size();
		Object[] results = new Object[size];
		logger.finest("size = " + size);
		for (int i = 0; i < size; i++) {
			try {
				results[i] = getSearchResult(fInfoList.get(i), method, args);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		return mergeResults(method, results);
	}

	// Creates a new merger instance by reflection on every call, using its no-argument
	// constructor. results is ordered like the block list.
	private Object mergeResults(Method method, Object[] results) throws Exception {
		String mergerClass = RemoteUtil.getMergerClass(method);
		Merger merger = ((Merger) Class.forName(mergerClass).newInstance());
		return merger.merge(results, startRange, limit);
	
	}

	// Each task writes only its own index in results and errors, so the arrays need no locking.
	// countDown runs after the catch, so failed tasks also release the latch. After await, the
	// first error in block order is rethrown and later results are discarded.
	private Object handleAllParallel(Method method, Object[] args,
			List<FileInfo> fInfoList) throws Exception {
		int size = fInfoList.size();
		CountDownLatch latch = new CountDownLatch(size);
		Object[] results = new Object[size];
		Exception[] errors = new Exception[size];
		for (int i = 0; i < size; i++) {
			ParallelExecutor pe = new ParallelExecutor(latch, results, errors, i,
					method, args, fInfoList.get(i));
			RemoteUtil.threadPool.submit(pe);
		}
		latch.await();
		for (Exception error : errors) {
			if (error != null) {
				throw error;
			}
		}
		return mergeResults(method, results);
	}

	private class ParallelExecutor implements Runnable {
		private CountDownLatch latch;
		private Object[] results;
		private Exception[] errors;
		private int index;
		private Method method;
		private Object[] args;
		private FileInfo fInfo;

		ParallelExecutor(CountDownLatch latch, Object[] results, Exception[] errors, int index,
				Method method, Object[] args, FileInfo fInfo) {
			this.latch = latch;
			this.results = results;
			this.errors = errors;
			this.index = index;
			this.method = method;
			this.args = args;
			this.fInfo = fInfo;
		}

		public void run() {
			try {
				results[index] = getSearchResult(fInfo, method, args);
			} catch (Exception excp) {
				logger.log(Level.SEVERE, "", excp);
				errors[index] = excp;
			}
			latch.countDown();
		}
	}

	// Sends the call as a read (operation type 1), identified by the method key, with the
	// arguments serialized anew for each block.
	private Object getSearchResult(FileInfo fInfo, Method method, Object[] args)
			throws Exception {
		logger.finest("getSearchResult " + fInfo);
		/** 1 for read operation **/
		int oprType = 1;
		int methKey = RemoteUtil.getMethKey(method);
		Object result = DFSSearchUtil.sendRequestToDataNode(fInfo, oprType, methKey,
				DFSSearchUtil.serializeObject(args), implClassName);
		return result;
	}
}
