/*
 * Progress callback for one SFTP transfer. It registers itself in SFTPUtil.sftpTransfers when the
 * transfer starts and removes itself on completion, keyed by the constructor's name rather than
 * the filename argument. Meanwhile it records the latest byte count and the time of that update
 * for other code to inspect. It never requests cancellation.
 */
package com.adventnet.dfs.util;

import com.sshtools.sftp.FileTransferProgress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileTransferProgressImpl implements FileTransferProgress
{
	public static final Log LOG = LogFactory.getLog("com.adventnet.dfs.util.FileTransferProgressImpl");
	private String filename;
	private long processedBytes;
	private long lastProcessedTimeStamp;
	
	public long getProcessedBytes() {
		return this.processedBytes;
	}
	
	public long getLastProcessedTimeStamp() {
		return this.lastProcessedTimeStamp;
	}
	
	public FileTransferProgressImpl(final String filename) {
		this.processedBytes = 0L;
		this.lastProcessedTimeStamp = 0L;
		this.filename = filename;
	}
	
	public void started(final long totalBytes, final String filename) {
		SFTPUtil.sftpTransfers.put(this.filename, this);
	}
	
	public boolean isCancelled() {
		return false;
	}
	
	public void progressed(final long processedBytes) {
		this.lastProcessedTimeStamp = System.currentTimeMillis();
		this.processedBytes = processedBytes;
	}
	
	public void completed() {
		SFTPUtil.sftpTransfers.remove(this.filename);
	}
}
