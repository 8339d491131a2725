/*
 * Uploads a name node's read-transaction log for one time window into the distributed file system,
 * naming the file from the window and its target path from the node's data centre, grid and mode.
 */
package org.apache.hadoop.dfs;

import com.zoho.zdfs.fs.Path;

public class DFSReadTransactionUploader extends AbstractTransactionLogUploader{
	
	public DFSReadTransactionUploader(String clusterIP,String gridName,String dcName,int avatarMode, String time, final int duration) throws Exception {
		super(clusterIP,gridName,dcName,avatarMode, time, duration);
	}

	@Override
	protected String[] getTargetFileNames() {
		final String dtf = getLogFilePattern(time, duration);
		String filename = "dfsreadtransaction.log." + dtf;
		return new String[] { filename };
	}

	@Override
	protected String getLogKey() {
		return "dfsreadtransaction";
	}

	@Override
	protected Path buildDFSPath(final String filename) {
		// Uses the text after the last dot as the date folder, with dashes turned to underscores:
		// a name ending .a-b-c goes under a_b_c. Mode 1 adds the suffix _M; any other mode adds
		// _S.
		String date = filename.substring(filename.lastIndexOf(".")+1).replaceAll("-", "_");
		String mode = avatarMode == 1 ? "M" : "S";
		return new Path("/"+dcName+"/" + gridName + "/DFS_READ_TX_LOGS/"+date+"/"+nameNodeIp+"-"+filename+"_"+mode);
	}
	
}
