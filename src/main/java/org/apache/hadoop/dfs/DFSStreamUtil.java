/*
 * Opens read connections to data nodes for a block. getDNInputStream asks connectToDN for a socket
 * to one of the block's nodes, sends a read request and returns the socket with its streams
 * wrapped in a DFSSocket. getSoTimeout sets each socket's read timeout from what is left of the
 * connect budget. The SecureRandom and the 30-second budget are static, so every instance shares
 * them.
 */
package org.apache.hadoop.dfs;

import com.adventnet.dfs.DFSClientFactory;
import com.adventnet.dfs.DFSIOException;
import com.adventnet.dfs.util.DFSLogger;
import com.adventnet.dfs.util.SocketConnectionUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DFSStreamUtil {
private static final Logger LOG = Logger.getLogger(DFSStreamUtil.class.getName());

	public  DFSStreamUtil(){

	}	
	static  SecureRandom r = new SecureRandom();
	static int readTimeout = 30000;
	private static DFSStreamUtil dfsStreamUtil = new DFSStreamUtil();

	public static DFSStreamUtil getInstance(){
		return dfsStreamUtil;
	}


	/**
	 * The caller owns the returned DFSSocket and must close it. If the request exchange fails, the
	 * socket is closed here before the error is rethrown.
	 */
	public DFSSocket getDNInputStream(LocatedBlock lb,String fileName,long skipInBlock,boolean useEncryption) throws IOException {

		ZohoFileAttribute fInfo = new ZohoFileAttribute(fileName);
		Socket readSocket = connectToDN(lb,useEncryption);
		// connectToDN can return null or a socket whose connect failed, so both cases are checked
		// here.
		if(readSocket != null && readSocket.isConnected()){

			try {
			DataOutputStream out=new DataOutputStream(
					new BufferedOutputStream(	
							readSocket.getOutputStream()
					)
			);

			// read operation code
			out.write(FSConstants.OP_READ_FILE);
			lb.getBlock().write(out);
			fInfo.write(out);
			out.writeLong(skipInBlock);
			out.flush();

			DataInputStream in = new DataInputStream(
					new BufferedInputStream(
							readSocket.getInputStream()
					)
			);

			// The reply begins with two longs, the checksum type and the bytes per checksum.
			// Reading them leaves the stream at the data that follows, although neither value is
			// kept.
			long checksumType = in.readLong();
			long bytesPerCheckSum = in.readLong();
			return new DFSSocket(readSocket,in,out);
			} catch (IOException e) {
				try {
					readSocket.close();
				} catch (IOException ignore) {
				}
				throw e;
			}
		}
		else {
			LOG.info("Unable to connect to Datanode for readChunk");
			throw new DFSIOException("Unable to Connect to any datanode for read multichunk...");
		}
	}

	static Socket connectToDN(LocatedBlock lb,boolean useEncryption) throws IOException {

		DatanodeInfo[] nodes = lb.locs;
		if(nodes.length == 0){
			String errorMsg = DFSLogger.getMessage(new Object[]{"No datanode contains this block ", Long.valueOf(lb.getBlock().blkid)});
			LOG.info(errorMsg);
			throw new IOException(errorMsg);
		}

		List<DatanodeInfo> dnList = Arrays.asList(nodes);
		Vector<DatanodeInfo> dnVec = new Vector<DatanodeInfo>(dnList);
		LOG.log(Level.FINE,"dnVec :: {0}" , new Object[] {dnVec});
		Socket s = null;
		// Splits the 30-second budget across the nodes: with 3 locations, each connect attempt
		// gets 10000 ms. The empty check above rules out a division by zero.
		int READ_TIMEOUT = readTimeout/nodes.length;
		long start = System.currentTimeMillis();
		String datanode = null;
		// try randomly chosen datanodes until one connects or none are left
		while(true){	
			try{
				// Removes a random node on each pass, so each node is tried at most once. After a
				// failure with the list empty, the loop ends and the last socket is returned as it
				// stands.
				datanode = dnVec.remove(r.nextInt(dnVec.size())).getName();
				InetSocketAddress target = SocketConnectionUtil.createSocketAddr(datanode,useEncryption);
				s = DFSClientFactory.createDataSocket(useEncryption);
		        s.connect(target, READ_TIMEOUT);
		        s.setSoTimeout(getSoTimeout(READ_TIMEOUT,start));
		        LOG.log(Level.FINE,"socket connected successfully :: [{0}]",s.getRemoteSocketAddress().toString());

				break;

			} catch (Exception e) {
		        if(dnVec.size() == 0){
		        	break;
		        }
		    }

		}
		return s;
		
	}
	/*
	 * Returns the part of the timeout left since startTime, or the full timeout if it has already elapsed.
	 */
	public static int getSoTimeout(int timeout, long startTime){
		long timeTaken = System.currentTimeMillis() - startTime;
		int soTimeout = (int) (timeout - timeTaken);
		// Example: a timeout of 10000 with 4000 ms gone gives 6000. With 12000 ms gone the result
		// is negative, so the full 10000 is used.
		if(soTimeout < 0){
			soTimeout = timeout;
		}
		return soTimeout;
	}
}
