/*
 * Sends search requests for a stored block to one of its data nodes and looks up block metadata
 * through pooled DFS clients. sendRequestToDataNode picks a data node from the block's sorted
 * locations, writes an OP_SEARCH request over a raw socket and reads back one Java-serialized
 * result. getLatestChunk, getChunkList and getChunk split a logical path into user and service,
 * borrow a client from DFSClientPool and always return it. The two list lookups can retry against
 * the other pool when remote search is enabled. The serialize and close helpers support that
 * byte-level exchange.
 */
package com.adventnet.dfs.search;

import com.adventnet.dfs.DFSClient;
import com.adventnet.dfs.DFSClientPool;
import com.adventnet.dfs.DFSException;
import com.adventnet.dfs.FileInfo;
import com.adventnet.dfs.util.SocketConnectionUtil;
import com.zoho.conf.Configuration;
import com.zoho.zdfs.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.FSConstants;

/**
 * Utility class used to send a search operation of a particular method for a
 * given chunk to the respective data node.
 */
public class DFSSearchUtil implements FSConstants {
	/**
	 * Picks which remaining location to try after the first connection attempt fails.
	 */
	private static SecureRandom random = new SecureRandom();
	public static final Log LOG = LogFactory
			.getLog("com.adventnet.dfs.search.DFSSearchUtil");

	/**
	 * Returns the object the data node sends back; every failure, including running out of nodes,
	 * reaches the caller as a DFSException.
	 */
	public static Object sendRequestToDataNode(FileInfo fInfo, int oprType,
			int methKey, byte[] args, String implClassName) throws DFSException {
		Object result = null;
		DataInputStream in = null;
		DataOutputStream out = null;
		Socket s = null;

		String[] locs = fInfo.getLocations();

		//The first data node is picked from the sorted locations by the block id,
		//so that different blocks do not always select the same primary
		Arrays.sort(locs);
		String blkId = fInfo.getBlockId();
		// The block number is the part after the first colon of the block id.
		long blockId = Long.parseLong(blkId.substring(blkId.indexOf(":")+1));
		int index = (int)(blockId%locs.length);
			
		// A negative block number gives a negative remainder in Java, and flipping its sign keeps
		// it a valid index, e.g. -7 % 3 = -1 becomes 1.
		if(blkId.indexOf("-")!= -1){ index *= -1;} 
		
		boolean firstTime = true;
		List<String> dnList = Arrays.asList(locs);
		// A mutable copy: each tried location is removed, so no node is tried twice.
		Vector<String> dnVec = new Vector<String>(dnList);
		LOG.debug(blkId+" dnVec :: "+dnVec+" index "+index);
		InetSocketAddress mirrorTarget = null;
		try {
			// The first pass uses the block-derived index; later passes pick at random among the
			// untried nodes, until one connects or none are left.
			while (true) {
				try {

					if (firstTime)
					{
						firstTime = false;
						mirrorTarget = SocketConnectionUtil.createSocketAddr(dnVec.remove(index));
					}
					else
						mirrorTarget = SocketConnectionUtil.createSocketAddr(dnVec.remove(random.nextInt(dnVec.size())));

					s = new Socket();
					// Both connect and read time out after 30000 ms.
					s.connect(mirrorTarget, 30000);
					s.setSoTimeout(30000);
					LOG.debug("Socket connected to "+mirrorTarget+" for "+blkId);
					break;
				} catch (Exception e) {
					// Once the last candidate has failed, the search gives up with the full
					// location list in the message.
					if (dnVec.size() == 0) {
						throw new DFSException(
								"Not able to connect to any data nodes during search "
										+ Arrays.toString(fInfo.getLocations()), e);
					} else {
						continue;
					}
				}
			}

			out = new DataOutputStream(new BufferedOutputStream(s
					.getOutputStream()));
			// search operation code
			out.write(OP_SEARCH);
			// Field order must match what the data node reads: auth key, block id, location count
			// and names, operation type, method key, implementation class and length-prefixed
			// args.
			out.writeUTF(Configuration.getString("search.dfs.authkey"));
			out.writeUTF(fInfo.getBlockId());
			String[] locations = fInfo.getLocations();
			out.writeInt(locations.length);
			for (int i = 0; i < locations.length; i++) {
				out.writeUTF(locations[i]);
			}
			out.writeInt(oprType);
			out.writeInt(methKey);
			out.writeUTF(implClassName);
			out.writeInt(args.length);
			out.write(args);
			// Flushing pushes the buffered request out before blocking on the reply.
			out.flush();
			in = new DataInputStream(new BufferedInputStream(s
					.getInputStream()));
			int length = in.readInt();
			// A non-negative length means a serialized object follows; a negative one signals
			// failure.
			if (length >= 0) {
				Object obj = new ObjectInputStream(in).readObject();
				result = obj;
				LOG.debug("result :: "+obj);
				return result;
			} else {
				throw new DFSException(
						"Invalid result obtained from data node " + length);
			}

		} catch (Exception ie) {
			// Wraps every failure, including the DFSException thrown above, and names the last
			// node tried.
			String warning = "Exception connecting to dn "
					+ mirrorTarget
					+ "\n"
					+ StringUtils.stringifyException(ie);
			LOG.warn(warning);
			throw new DFSException(warning,ie);
		}
		finally{
			// Closing runs whether or not the call succeeded, so the socket is never left open.
			closeInputStream(in);
			closeOutputStream(out);
			if(s != null){
				try {
					s.close();
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * @param chunkLogicalName
	 *            its of the form /user/service/path.
	 * @throws DFSException
	 */
	public static FileInfo getLatestChunk(String chunkLogicalName, boolean isMain, boolean isRemoteSearchEnabled)
			throws DFSException {
		LOG.debug("getLatestChunk :: "+chunkLogicalName);
		if((chunkLogicalName == null) || (chunkLogicalName.equals(""))){
			throw new DFSException("Invalid chunkLogicalName configured ");
		}
		
		// The first two tokens are user and service; a name with fewer tokens fails with an
		// unchecked NoSuchElementException.
		StringTokenizer tokenizer = new StringTokenizer(chunkLogicalName, "/");
		String user = tokenizer.nextToken();
		String service = tokenizer.nextToken();
		FileInfo latestFileInfo = null;
		DFSClient dfsCl = null;
		try {
			dfsCl = isMain ? DFSClientPool.getSearchDFSClient(user,service) : 
							 DFSClientPool.getRemoteDFSClient(user,service);
			// The offset skips three slashes plus user and service, e.g. "/u1/svc/a/b" gives
			// 2+3+3=8 and path "a/b"; a leading slash is assumed.
			latestFileInfo = dfsCl.getLatestBlock(chunkLogicalName
					.substring(user.length() + service.length() + 3));
		} catch (DFSException de) {
			// With remote search enabled, the failure is swallowed so the other pool is tried
			// below.
			if(!isRemoteSearchEnabled){
				LOG.error("Error while getting block for write " + chunkLogicalName
					+ " error :: " + de.getMessage() + " "
					+ de.getErrorCode());
				throw de;
			}
		} finally {
			if(dfsCl != null){
				DFSClientPool.returnDFSClient(dfsCl);
			}
		}
		// Also reached when the first lookup returned null; the pools are swapped, so a main
		// search falls back to the remote client and the reverse.
		if((latestFileInfo == null) && isRemoteSearchEnabled){
			try{
				dfsCl = !isMain ? DFSClientPool.getSearchDFSClient(user,service) :
					  DFSClientPool.getRemoteDFSClient(user,service);
				latestFileInfo = dfsCl.getLatestBlock(chunkLogicalName
								.substring(user.length() + service.length() + 3));
			} catch (DFSException de) {
				LOG.error("Error while getting block for write " + chunkLogicalName
					+ " error :: " + de.getMessage() + " "
					+ de.getErrorCode());
				throw de;
			}catch(Exception e){
				throw new DFSException("Error while getting block for write "+ chunkLogicalName , e);
			}finally {
				DFSClientPool.returnDFSClient(dfsCl);
			}
		}
		// May be null when remote search is disabled and the lookup found nothing.
		return latestFileInfo;
	}

	/**
	 * @param chunkLogicalName
	 *            its of the form /user/service, the service being everything
	 *            after the user.
	 * @throws DFSException
	 */
	public static List<FileInfo> getChunkList(String chunkLogicalName,
			boolean isMain, boolean isRemoteSearchEnabled) throws DFSException {
		LOG.debug("getChunkList :: "+chunkLogicalName);
		StringTokenizer tokenizer = new StringTokenizer(chunkLogicalName, "/");
		String user = tokenizer.nextToken();
		// Service is everything after "/user/", e.g. "/u1/a/b" gives "a/b".
		String service = chunkLogicalName.substring(user.length() + 2);
		DFSClient dfsCl = null;
		List<FileInfo> blockList = new ArrayList<FileInfo>();
		try {
			dfsCl = isMain ? DFSClientPool.getSearchDFSClient(user, service) :
							 DFSClientPool.getRemoteDFSClient(user, service);
			blockList = dfsCl.getBlockList(false);
		} catch (DFSException ex) {
			if (!isRemoteSearchEnabled) {
				LOG.error("Error while getting chunklist for " + chunkLogicalName + " error :: " + ex.getMessage()+ " " + ex.getErrorCode());
				throw ex;
			}    
		}finally{
			if(dfsCl != null){
				DFSClientPool.returnDFSClient(dfsCl);
			}
		}
			
		// An empty list is treated like a failure and triggers the swapped-pool retry.
		if(blockList.isEmpty() && isRemoteSearchEnabled){
			try {
				dfsCl = !isMain ? DFSClientPool.getSearchDFSClient(user,service) : 
								  DFSClientPool.getRemoteDFSClient(user, service);
				blockList = dfsCl.getBlockList(false);
			} catch(DFSException de){
				LOG.error("Error while getting chunklist for " + chunkLogicalName
						+ " error :: " + de.getMessage() + " "
						+ de.getErrorCode());
				throw de;
			}catch(Exception e){
				throw new DFSException("Error while getting chunklist for "+ chunkLogicalName, e);
			}finally {
				DFSClientPool.returnDFSClient(dfsCl);
			}
		}
		return blockList;
	}

	/**
	 * @param chunkLogicalName
	 *            its of the form /user/service/path, optionally followed by
	 *            a block name starting with blk.
	 * @param chunkId
	 * @throws DFSException
	 */
	public static FileInfo getChunk(String chunkLogicalName, String chunkId)
			throws DFSException {
		LOG.debug("getChunk called for :: "+chunkLogicalName+" "+chunkId);
		StringTokenizer tokenizer = new StringTokenizer(chunkLogicalName, "/");
		String user = tokenizer.nextToken();
		String service = tokenizer.nextToken();
		String path = null;
		// The path ends where the first "blk" appears anywhere in the name, e.g. "/u1/svc/p/blk_5"
		// gives "p/".
		if (chunkLogicalName.indexOf("blk") != -1) {
			path = chunkLogicalName.substring(user.length() + service.length()
					+ 3, chunkLogicalName.indexOf("blk"));
		} else {
			path = chunkLogicalName.substring(user.length() + service.length()
					+ 3);
		}
		LOG.debug("user :: "+user+" service "+service+" path "+path);
		DFSClient dfsCl = null;
		try {
			// Always uses the search pool, with no remote fallback.
			dfsCl = DFSClientPool.getSearchDFSClient(user,service);
			return dfsCl.getBlockDetails(path, chunkId);
		} catch (DFSException de) {
			LOG.error("Error while getting chunk for " + chunkLogicalName+ " error :: for chunk id "+chunkId + de.getMessage() + " "
					+ de.getErrorCode());
			throw de;
		}catch(Exception e){
			// Non-DFS exceptions are wrapped so callers only handle DFSException.
			throw new DFSException("Error while getting chunk for "+ chunkLogicalName+"for chunk id "+chunkId, e);
		} finally {
			DFSClientPool.returnDFSClient(dfsCl);
		}
	}

	public static byte[] serializeObject(Object obj) throws Exception {
		ByteArrayOutputStream baos = null;
		ObjectOutputStream out = null;
		byte[] array = null;
		try {
			baos = new ByteArrayOutputStream();
			out = new ObjectOutputStream(baos);
			out.writeObject(obj);
			// Closing the object stream first flushes its buffered data into baos before the bytes
			// are taken.
			out.close();
			array = baos.toByteArray();
		} finally {
			closeOutputStream(baos);
			closeOutputStream(out);
		}
		return array;
	}

	/**
	 * Reverses serializeObject; the class of the stored object must be loadable here.
	 */
	public static Object deSerializeObject(byte[] barray) throws Exception {
		ObjectInputStream in = null;
		Object obj = null;
		try {
			in = new ObjectInputStream(new ByteArrayInputStream(barray));
			obj = in.readObject();
		} finally {
			closeInputStream(in);
		}
		return obj;
	}
	
	
	/**
	 * Null is ignored and close failures are swallowed, so this is safe to call from finally
	 * blocks.
	 */
	public static void closeInputStream(InputStream in){
		try {
			if(in != null){
				in.close();
			}
		} catch (IOException e) {
			//Expcetion is ignored when doing close operation
		}
	}
	/**
	 * Same as closeInputStream, for output streams.
	 */
	public static void closeOutputStream(OutputStream out){
		try {
			if(out != null){
				out.close();
			}
		} catch (IOException e) {
			//Expcetion is ignored when doing close operation
		}
	}
}
