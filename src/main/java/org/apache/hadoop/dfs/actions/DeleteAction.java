/*
 * Asks one datanode, over a new socket, to delete a set of files tied to a block and reports which
 * of them were not deleted. requestFilesDeletion connects, then sends an opcode, the dr flag, the
 * block and a FileDeleteInfo. It reads a status string and, on "true", the names the node deleted.
 * The result is a FailedDeletionInfo holding a flag and the names still left, and the streams and
 * socket are closed on every exit after connecting.
 */
package org.apache.hadoop.dfs.actions;

import com.adventnet.dfs.DFSClientFactory;
import com.adventnet.dfs.util.SocketConnectionUtil;
import com.zoho.zdfs.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.DFSStreamUtil;
import org.apache.hadoop.dfs.DatanodeInfo;
import org.apache.hadoop.dfs.FSConstants;
import org.apache.hadoop.dfs.FailedDeletionInfo;
import org.apache.hadoop.dfs.FileDeleteInfo;
import org.apache.hadoop.dfs.LocatedBlock;

public class DeleteAction {

  private static final Log LOG = LogFactory.getLog(DeleteAction.class.getName());
  
  /**
   * Base read timeout in milliseconds that requestFilesDeletion scales by batch size.
   */
  private static int readTimeout = 30 * 1000;
  public static FailedDeletionInfo requestFilesDeletion(DatanodeInfo node,
			LocatedBlock lb, String[] fileNames, boolean dr, boolean deleteInstantly,
			boolean dataEncryption) {
		DataOutputStream out = null;
		DataInputStream in = null;
		long start = System.currentTimeMillis();
		List<String> fileList = new ArrayList<String>();
		List<String> deletedFiles = new ArrayList<String>();
		InetSocketAddress target = null;
		Socket s = null;
		try {
			// Connecting uses a 10-second timeout. On any failure nothing is sent, and a result
			// with the flag false is returned at once.
			s = DFSClientFactory.createDataSocket(dataEncryption);
			target = SocketConnectionUtil.createSocketAddr(node.getName(), dataEncryption);
			s.connect(target, 10000);
		} catch (Exception e) {
			LOG
					.info("Exception while Connecting to datanode-->"
							+ node.getHostName() + "::" + e.getMessage() + "(deleteFilesParallel)");
			return new FailedDeletionInfo(false, fileList);
			
		}

		// Keeps only the part after the last '/', e.g. "/d/x/a.txt" becomes "a.txt"; a path with
		// no '/' is kept whole.
		for (String filePath : fileNames) {
			fileList.add(filePath.substring(filePath.lastIndexOf('/') + 1));
		}
		try {
			// Batches of up to 10 files get a third of readTimeout (10 s) as the base, larger ones
			// twice it (60 s), combined with the start time by DFSStreamUtil.
			if(fileNames.length <= 10) {
				s.setSoTimeout(DFSStreamUtil.getSoTimeout(readTimeout / 3, start));
			}
			else {
				s.setSoTimeout(DFSStreamUtil.getSoTimeout(readTimeout * 2, start));
			}
			LOG.debug("socket connected successfully :: "
					+ s.getRemoteSocketAddress().toString() + "drdelete-->"
					+ dr);
			out = new DataOutputStream(new BufferedOutputStream(s
					.getOutputStream()));
			if (deleteInstantly) {
				out.write(FSConstants.OP_DELETE_FILES_INSTANTLY);
			} else {
				out.write(151);
			}
			// The datanode reads these in this order: opcode, dr, block, then the delete info. The
			// flush is needed because the stream is buffered, otherwise the request could stay
			// unsent while readUTF waits.
			out.writeBoolean(dr);
			lb.getBlock().write(out);
			FileDeleteInfo deleteInfo = new FileDeleteInfo(lb.getBlock(),
					fileList.toArray(new String[0]), fileNames);
			deleteInfo.write(out);
			out.flush();
			in = new DataInputStream(new BufferedInputStream(s
					.getInputStream()));
			String result = in.readUTF();
			FailedDeletionInfo fileInfo = null;
			// Names the node reports deleted are removed from the base-name list, leaving the
			// failures. E.g. sending a.txt and b.txt with a.txt reported gives [b.txt]. Any other
			// status reports all original full paths.
			if (result.equals("true")) {
				int deletedFilesSize = in.readInt();
				if (deletedFilesSize > 0) {
					for (int i = 0; i < deletedFilesSize; i++) {
						String fname = in.readUTF();
						deletedFiles.add(fname);
					}
				}
				fileList.removeAll(deletedFiles);
				fileInfo = new FailedDeletionInfo(true, fileList);
			} else {
				fileInfo = new FailedDeletionInfo(false, Arrays.asList(fileNames));
			}
			return fileInfo;

		} catch (IOException e) {
			String errorMsg = "Error while deleting list of files :: "
					+ StringUtils.stringifyException(e) + " for "
					+ lb.getBlock().getBlockName();
			LOG.info(errorMsg);
			fileList.removeAll(deletedFiles);
			if (!deletedFiles.isEmpty()) {
				return new FailedDeletionInfo(true, fileList);
			} else {
				return new FailedDeletionInfo(false, fileList);
			}
		} finally {
			// Errors while closing are only logged at debug level and never change the returned
			// result.
			try {
				SocketConnectionUtil.closeOutputStream(out);
				SocketConnectionUtil.closeInputStream(in);
				SocketConnectionUtil.closeSocket(s);
			} catch (Exception e) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(
							"Exception while closing socket and stream in parallelexecutor for deletion",
							e);
				}
			}
		}
	}	
}
