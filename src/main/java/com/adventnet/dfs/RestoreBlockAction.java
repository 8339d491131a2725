/*
 * Restores a deleted block, first from the name node trash and otherwise from the datanodes'
 * trash. restoreDeletedBlock tries to rename the block's trash path back. If the name node cannot
 * give a path, it queries a log search service for BLOCK DELETE records on the given date, which
 * give the file path and each datanode's trash directory. It then creates a placeholder file bound
 * to that block id on those datanodes. Finally it sends a restore command to every datanode in
 * parallel on a shared static thread pool, succeeding only if all of them report success.
 */
package com.adventnet.dfs;

import com.adventnet.dfs.util.LogsSearchClient;
import com.adventnet.dfs.util.OneAuthClient;
import com.adventnet.dfs.util.SocketConnectionUtil;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.zoho.zdfs.fs.Path;
import com.zoho.zdfs.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.DistributedFileSystem;
import org.apache.hadoop.dfs.FSConstants;
import org.json.JSONArray;
import org.json.JSONObject;

public class RestoreBlockAction {

	public static final Log LOG = LogFactory.getLog("com.adventnet.dfs.RestoreBlockAction");
	/**
	 * Pool sizes shared by every instance; corePoolSize also serves as the active-thread limit
	 * checked in restoreDeletedBlock.
	 */
	static int corePoolSize = 3;
	static int maxPoolSize = 6;
	static long keepAliveTime = 5;
	static ThreadPoolExecutor executorService = null;
	private DistributedFileSystem dfs;

	static {
		// Built once on class load; getInstance rebuilds it only if it is null.
		initialize();
	}

	public static void initialize() {
		ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("dfs-block-restore-thread-pool-%d")
				.build();
		RestoreBlockAction.executorService = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime,
				TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
	}

	public RestoreBlockAction(DistributedFileSystem dfs) {
		this.dfs = dfs;
	}

	public static RestoreBlockAction getInstance(DistributedFileSystem dfs) {
		if (RestoreBlockAction.executorService == null) {
			initialize();
		}

		return new RestoreBlockAction(dfs);
	}

	/**
	 * Sends one restore command over a data socket, encrypted or not according to the block's
	 * grid. It writes an opcode byte, then the block id and trash directory as UTF strings, and
	 * waits for a single boolean reply. The connect times out after 30 seconds, the streams and
	 * socket are closed in every case, and IO errors propagate to the caller.
	 */
	private Boolean restoreDeletedBlockInDN(String dnIp, String date, String blockId, String trashDir)
			throws IOException {
		Socket s = null;
		DataOutputStream dout = null;
		DataInputStream din = null;
		boolean status = false;
		try {
			boolean useEncryption = DFSClientPool.isEncryptionEnabledForGrid(blockId);
			InetSocketAddress datanode = SocketConnectionUtil.createSocketAddr(dnIp, useEncryption);
			s = DFSClientFactory.createDataSocket(useEncryption);
			s.connect(datanode, 30000);
			LOG.debug("Socket Connected to Datanode:" + datanode.getHostName());
			dout = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			// operation code for restoring a deleted block on the datanode
			dout.write(FSConstants.OP_RESTORE_BLOCK);
			dout.writeUTF(blockId);
			dout.writeUTF(trashDir);
			dout.flush();
			din = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			LOG.debug("Going to wait for restoration result: ");
			status = din.readBoolean();
		} finally {
			SocketConnectionUtil.closeInputStream(din);
			SocketConnectionUtil.closeOutputStream(dout);
			SocketConnectionUtil.closeSocket(s);
		}

		return status;
	}

	public boolean restoreDeletedBlock(String path, final String blockId, final String date) {
		List<Future<Boolean>> resList = null;
		List<Callable<Boolean>> callableList = new ArrayList<Callable<Boolean>>();
		boolean result = false;
		try {
			// If the name node cannot resolve the block this throws, and control skips the inner
			// try and goes to the datanode path below.
			String trashPath = this.dfs.getPathForBlock(blockId);
			try {
				// Splits once at the trash marker; e.g. "/u/.Trash/Current/d/blk_5" yields "/u/."
				// and "/d/blk_5", and the block is renamed to the second part. A path with no
				// marker gives one piece, meaning the block is not in trash.
				String paths[] = trashPath.split("Trash/(([0-9]+)|(Current))", 2);
				if (paths.length == 2) {
					String blkPath = paths[1];
					result = this.dfs.rename(new Path(trashPath), new Path(blkPath));
				} else {
					LOG.info("Block is available. Cannot Restore the block: " + blockId);
					result = false;
				}
				// Every outcome of this inner block returns, so the datanode path runs only when
				// getPathForBlock threw.
				return result;
			} catch (Exception e) {
				LOG.info("Exception while restoring block:" + blockId + " in NameNode:" + StringUtils.stringifyException(e));
				result = false;
				return result;
			}
			
		} catch (Exception e) {
			LOG.info("The block:" + blockId + " is moved to Datanode Trash");
			result = false;
		}
		try {
			// A DFSException thrown here is caught below, so the caller just gets false.
			if (RestoreBlockAction.executorService.getActiveCount() > corePoolSize) {
				throw new DFSException("Max request count reached for Restore Block Action. please wait for sometime.");
			}
			JSONObject blockLocations = getDeletedBlockLocations(date, blockId);
			// The name node path is taken out so that only datanode-to-trash-directory pairs
			// remain for the tasks.
			path = (String) blockLocations.remove("fs_block_path");
			if (path == null || blockLocations.length() == 0) {
				LOG.info("Logs not available for block: " + blockId);
				result = false;
				return result;
			}
			List<String> datanodeNameList = new ArrayList<String>(blockLocations.keySet());
			// Parent directory of the block, e.g. "/a/b/blk_5" gives "/a/b"; without "/blk_",
			// lastIndexOf returns -1, substring throws, and the result stays false.
			String dfspath = path.substring(0, path.lastIndexOf("/blk_"));
			// The placeholder is created before any datanode is asked to restore.
			createDummyBlock(dfspath, blockId, datanodeNameList.toArray(new String[datanodeNameList.size()]));
			for (final String dnName : datanodeNameList) {
				Callable<Boolean> task = new Callable<Boolean>() {
					// Any failure inside a task is logged and counted as false for that datanode,
					// so the futures return a value instead of throwing.
					public Boolean call() {
						try {
							String trashDir = blockLocations.getString(dnName);
							boolean result = restoreDeletedBlockInDN(dnName, date, blockId, trashDir);
							LOG.info("Restoring Deleted Block:" + blockId + " in datanode: " + dnName + " :: " + result);
							return result;
						} catch (Exception e) {
							LOG.info("Exception while restoring deleted blocks from " + dnName + " for block " + blockId, e);
						}
						return false;
					}
				};
				callableList.add(task);
			}
			// invokeAll blocks until every task finishes; the result is the AND of all replies, so
			// one false datanode fails the restore.
			resList = RestoreBlockAction.executorService.invokeAll(callableList);
			result = true;
			for (Future<Boolean> fBlocks : resList) {
				result = result && fBlocks.get().booleanValue();
			}
		} catch (Exception e) {
			LOG.info("Exception while restoring block: " + blockId + " :", e);
		}
		return result;
	}

	/**
	 * Writes a short text file named dummy.txt in the block's directory, created for the given
	 * block id on the listed datanodes; the stream is closed even if the write fails.
	 */
	private void createDummyBlock(String path, String blockId, String[] datanodeNames) throws Exception {
		OutputStream out = null;
		try {
			byte[] content = "This is a dummmy file.".getBytes();
			String filePath = path + "/dummy.txt";
			out = this.dfs.createFileForBlock(new Path(filePath), blockId,
					datanodeNames, FSConstants.BUFFER_SIZE);
			out.write(content);
			LOG.info("Empty Block created: " + blockId);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Reads search settings and credentials from the file system and obtains an access token. It
	 * then queries the dfsblockmeta log type for entries matching both action and block id within
	 * the date range, returning the raw response text. A missing setting key throws JSONException.
	 */
	public String searchBlockMetaLog(String action, String blockId, String fromDate, String toDate) throws Exception {
		JSONObject logsSearchProps = this.dfs.getLogsSearchCredentials();
		String clientId = logsSearchProps.getString("clientId");
		String clientSecret = logsSearchProps.getString("clientSecret");
		String refreshToken = logsSearchProps.getString("refreshToken");
		String oneAuthTokenUrl = logsSearchProps.getString("oneAuthTokenUrl");
		String appId = logsSearchProps.getString("appId");
		String service = logsSearchProps.getString("service");
		int range = logsSearchProps.getInt("range");
		String order = logsSearchProps.getString("order");
		String searchUrl = logsSearchProps.getString("searchUrl");
		Map<String, String> queryMap = new HashMap<String, String>();
		queryMap.put("action", action);
		queryMap.put("block_id", blockId);
		OneAuthClient oneAuthClient = new OneAuthClient(clientId, clientSecret, refreshToken, oneAuthTokenUrl);
		LogsSearchClient searchClient = new LogsSearchClient(appId, service, range, order, searchUrl,
				oneAuthClient.getAccessToken());
		searchClient.setDateRange(fromDate, toDate);
		searchClient.setQuery("dfsblockmeta", queryMap);
		return searchClient.searchLogs();
	}

	/**
	 * Searches a single day, since from and to are both date. Name node records set fs_block_path;
	 * each other record maps the first comma-separated field of datanode_info to its block_path,
	 * so a repeated record keeps the last value. Parse failures become a DFSException, while
	 * errors from the search itself propagate unchanged.
	 */
	public JSONObject getDeletedBlockLocations(String date, String blockId) throws Exception {
		String searchResponse = searchBlockMetaLog("BLOCK DELETE", blockId, date, date);
		JSONObject blockLocations = new JSONObject();
		try {
			JSONObject jObj = new JSONObject(searchResponse);
			JSONArray logsArray = jObj.getJSONArray("docs");
			String blockPath = null;
			String datanodeInfo = null;
			for (int i = 0; i < logsArray.length(); i++) {
				JSONObject log = logsArray.getJSONObject(i);
				if (log.getString("node_type").equals("NN")) {
					blockPath = log.getString("block_path");
					blockLocations.put("fs_block_path", blockPath);
				} else {
					blockPath = log.getString("block_path");
					datanodeInfo = log.getString("datanode_info").split(",")[0];
					blockLocations.put(datanodeInfo, blockPath);
				}
			}
			return blockLocations;
		} catch (Exception e) {
			throw new DFSException("Location Info is not available for block: " + blockId);
		}
	}


}
