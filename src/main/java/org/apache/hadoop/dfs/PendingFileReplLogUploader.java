/*
 * Runs a background thread that moves finished pending-file-transaction log files from the local
 * logs directory into the distributed file system, then deletes them locally. start builds the
 * uploader and launches the thread. run resolves the host name and logs directory once, then wakes
 * every minute; it acts only when the time fifteen minutes ago falls on a quarter hour.
 * writeIntoDFS copies each file, retrying with a sleep between attempts and sending a mail if
 * every attempt fails. Files of MIN_PFR_LOGS_SIZE bytes or fewer are deleted instead of uploaded.
 */
package org.apache.hadoop.dfs;

import com.adventnet.dfs.util.DFSLogger;
import com.adventnet.dfs.util.MailSender;
import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.fs.Path;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.zoho.zdfs.util.StringUtils;

public class PendingFileReplLogUploader implements Runnable{

	public static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.PendingFileReplLogUploader");

	/**
	 * Milliseconds; serves both as the polling interval of run and as the pause between upload
	 * retries.
	 */
	private long sleepInterval = 60 * 1000;
	
	private String serverDir = System.getProperty("server.dir");

	private static final String LOG_NAME = "pendingfiletransaction.log";

	private static final String PFR_LOGS_DIR = "DFS_PFR_LOGS";

	/**
	 * Byte threshold: a log this size or smaller is treated as empty and deleted rather than
	 * uploaded.
	 */
	private static final long MIN_PFR_LOGS_SIZE = 30;

	/**
	 * Static and assigned in run, so every instance shares the last value set.
	 */
	private static String logsDirName = null;

	private String clusterIP = null;

	private String gridName = null;

	private String nameNodeIp = null;

	private String dcName = null;

	/**
	 * Read at each upload: 1 is labelled MASTER in the remote file name and mail subject, and any
	 * other value SLAVE; setAvatarMode changes it for later uploads.
	 */
	public int avatarMode;

	private Configuration conf = null;

	/**
	 * Upload attempts per file before the failure mail is sent.
	 */
	private int maxRetries = 5;


	PendingFileReplLogUploader(String clusterIP, String gridName, String dcName, int avatarMode, Configuration conf){
		this.clusterIP = clusterIP;
		this.gridName = gridName;
		this.avatarMode = avatarMode;
		this.dcName = dcName;
		this.conf = conf;
	}

	public void setAvatarMode(int avatarMode){
		this.avatarMode = avatarMode;
	}

	public static PendingFileReplLogUploader start(String clusterIp, String gridName, String dcName, int avatarMode, Configuration conf){
		PendingFileReplLogUploader logUploader = new PendingFileReplLogUploader(clusterIp, gridName, dcName, avatarMode, conf);
		Thread pfrLogStoreThread = new Thread(logUploader, "PendingFileReplLogUploader");
		pfrLogStoreThread.start();
		return logUploader;
	}

	@Override
	public void run() {
		LOG.info("PendingFileReplLogUploader thread started...");
		try{
			// Holds the local host name from getIpAddress, not a numeric address; it becomes part
			// of every uploaded file name.
			this.nameNodeIp = getIpAddress();
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern(".yyyy-MM-dd-HH-mm");
			// The separator is a regex in which each dot matches any character. For example,
			// "/opt/dfs/bin/.." gives "/opt/dfs/" and a logs directory of "/opt/dfs/logs/";
			// without a match the whole path is kept.
			String dfsDir = serverDir.split("bin/..")[0];
			logsDirName = dfsDir + "logs/";
			LocalDateTime timestamp = null;
			File logsDir = new File(logsDirName);
			File logFile = null;
			while(true){
				try{
					// Targets the window fifteen minutes back so that its rotated file is
					// complete. At hh:30 the file looked for carries the hh:15 stamp, which passes
					// the quarter-hour test below.
					timestamp = LocalDateTime.now().minusMinutes(15);
					logFile = new File(logsDirName, LOG_NAME+timestamp.format(formatter));
					// The dots are regex wildcards, so this also matches the live log itself; the
					// name check below excludes it.
					String pattern = LOG_NAME+".*";
					if(timestamp.getMinute() % 15 == 0){
						NameNode.PENDINGFILEREPLICATIONLOG.debug(DFSLogger.getMessage(" "));
						if(logFile.exists()){
							if(logFile.length() > MIN_PFR_LOGS_SIZE)
								writeIntoDFS(logFile);
							else
								logFile.delete();
						}
						// The sweep picks up any other rotated files still on disk, such as those
						// left by earlier failed uploads.
						if(logsDir.isDirectory()){
							File[] matchingLogs = logsDir.listFiles(new PFRTransactionLogFilter(pattern));
							if(matchingLogs != null){
								for(File log : matchingLogs){
									if(log.isFile() && !log.getName().equals(LOG_NAME))
										if(log.length() > MIN_PFR_LOGS_SIZE)
											writeIntoDFS(log);
										else
											log.delete();
								}
							}
						}
					}
				}catch (Exception e) {
					// A failed pass is only logged; the loop sleeps and tries again.
					LOG.error("Exception while uploading PendingFileTransaction Log for GRID NAME : "+gridName+", CLUSTER IP : "+
							clusterIP+", DC NAME : "+dcName+", AVATAR MODE : "+avatarMode, e);
				}
				// This sleep sits outside the inner try, so an interrupt reaches the outer catch
				// and ends the thread.
				Thread.sleep(sleepInterval);
			}
		}catch (Exception e) {
			LOG.error("Exception while running PendingFileReplLogUploader thread for GRID NAME : "+gridName+", CLUSTER IP : "+
					clusterIP+", DC NAME : "+dcName+", AVATAR MODE : "+avatarMode, e);
		}
	}

	/**
	 * Local names end in ".yyyy-MM-dd-HH-mm". For host "a.b" in MASTER mode, a file with stamp
	 * Y-M-D-h-m is uploaded to
	 * "/dc/grid/DFS_PFR_LOGS/Y_M_D_h_m/pendingfiletransaction.log.a_b_MASTER".
	 */
	private void writeIntoDFS(File logFile) {
		DistributedFileSystem dfs = null;
		OutputStream out = null;
		BufferedInputStream br = null;
		Path dfsPath = null;
		// The last dot separates the timestamp, which itself contains only dashes.
		int index = logFile.getName().lastIndexOf(".");
		String logCreationTime = logFile.getName().substring(index+1);
		logCreationTime = logCreationTime.replaceAll("-", "_");
		String mode = avatarMode == 1 ? "MASTER" : "SLAVE";
		String dfsFileName =  logFile.getName().substring(0, index) + "." + nameNodeIp.replace(".", "_") + "_" + mode;
		int noOfRetries = maxRetries;
		String mailContent = "PendingFileTransaction log Upload Failed";
		while(noOfRetries > 0) {
			try {
				dfs = new DistributedFileSystem();
				URI uri = new URI("http://" + clusterIP);
				dfs.initialize(uri, conf, false);
				dfsPath = new Path("/" + dcName + "/" + gridName + "/" + PFR_LOGS_DIR + "/" + logCreationTime + "/" + dfsFileName);
				// Each attempt opens a new file system client and creates the target path from
				// scratch.
				out = dfs.create(dfsPath, false, 4096, true, true);
				br =  new BufferedInputStream(new FileInputStream(logFile));
				byte buffer[] = new byte[4096];
				int len;
				while((len = br.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					out.flush();
				}
				out.close();
				LOG.info("Log file uploaded in DFS of path: " + dfsPath + ", fileName: "+ logFile);
				// The local copy is removed only after the stream closed without error.
				logFile.delete();
				break;
			}catch(final Exception e) {
				LOG.error("Exception while taking PendingFileTransaction log Backup in DFS for path: " + dfsPath + ", fileName: "+ logFile + ", " + StringUtils.stringifyException(e));
				noOfRetries--;
				// Every failed attempt appends its path and stack trace, so the mail reports all
				// attempts.
				mailContent = mailContent + " for DFS Path: " + dfsPath + ", fileName: "+ logFile+"\n"+StringUtils.stringifyException(e);
				try {
					if(dfs != null && dfsPath != null) {
						// Asks the file system to abandon the partly written target before the
						// next attempt creates it again.
						dfs.abandonFileWrite(dfsPath.toString(), "");
					}
				}catch(IOException ex) {
					LOG.error("Exception while taking abandonFileWrite for log file: " + dfsPath, ex);
				}
			} finally {
				// Runs after every attempt; on success the output stream was already closed above.
				closeOutputStream(out);
				closeInputStream(br);
				closeDFS(dfs);
			}
			try {
				// Reached only after a failure, because success breaks out first; an interrupt
				// here is swallowed and retrying continues.
				Thread.sleep(sleepInterval);
			} catch (InterruptedException e) {						}
		}
		// The counter reaches zero only when every attempt failed, since success leaves the loop
		// with a positive count.
		if(noOfRetries == 0) {
			String sub = "PendingFileTransaction Log Upload failure. ["+ gridName + "], [" + (avatarMode == 1 ? "MASTER" : "SLAVE");
			MailSender.sendMail(sub, mailContent, null);
		}
	}

	/**
	 * Returns the local host name despite the method name.
	 */
	public static String getIpAddress() throws UnknownHostException{
		InetAddress ip;
		ip = InetAddress.getLocalHost();
		return ip.getHostName();
	}

	private void closeOutputStream(OutputStream out){
		try{
			if(out != null){
				out.close();
			}
		}catch(Exception e){
			LOG.error("Exception while closing outputStream", e);
		}
	}

	private static void closeDFS(DistributedFileSystem dfs){
		if(dfs != null){
			try{
				dfs.close();
			}catch(Exception e){
				LOG.error("\"Exception while closing DistributedFileSystem", e);
			}
		}
	}

	private void closeInputStream(InputStream in){
		try{
			if(in != null){
				in.close();
			}
		}catch(Exception e){
			LOG.error("\"Exception while closing outputStream, "+StringUtils.stringifyException(e));
		}
	}

	/**
	 * Accepts a name only when the whole name matches the regex.
	 */
	class PFRTransactionLogFilter implements FilenameFilter {
		private final Pattern pattern;

		public PFRTransactionLogFilter(final String regexPattern) {
			pattern = Pattern.compile(regexPattern);
		}

		@Override
		public boolean accept(final File dir, final String name) {
			return pattern.matcher(name).matches();
		}
	}
}
