/*
 * Timer job that gathers one hour's audit logs over SFTP into the local auditlogs directory.
 * Sources are the name node, an optional queue server, every host in the slaves list and, when
 * archival is on, eight log directories on each archive host. Each fetched file is appended under
 * a host header to one combined file and then deleted locally, and the combined file is mailed
 * only if some line survived filtering. main reads settings, builds one collector and schedules it
 * at a fixed rate from minute 45 of the current hour.
 */
package com.adventnet.dfs.util;

import com.sshtools.sftp.SftpClient;
import com.zoho.zdfs.conf.Configuration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.zoho.zdfs.util.StringUtils;

public class AuditLogCollector extends TimerTask{

	public static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.AuditLogCollector");
	
	/**
	 * Every path below is derived from this property; main refuses to start when it is null.
	 */
	private static String serverHome = System.getProperty("server.dir");
	private static Configuration conf = null;
	private static String auditLogSource = serverHome+File.separator+"logs";
	private static String auditLogDest = serverHome+File.separator+"auditlogs";
	private static String confDir =  serverHome+File.separator+"conf";
	/**
	 * Hour-granular suffix shared by the remote log name and the combined output name; it is used
	 * only from the single timer thread, since SimpleDateFormat is not thread-safe.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd-HH");
	private String user = null;
	private String passwd = null;
	private boolean archival = false;
	private String nameNode = null;
	private String gridName = null;
	private boolean queue = false;
	private String queueServer = null;
	/**
	 * Set by writeContent when it writes a header, and read and reset by collectAuditLog after
	 * each run.
	 */
	private boolean hasContent = false;
	/**
	 * Timer(String) creates a non-daemon thread, which keeps the JVM alive after main returns.
	 */
	private static Timer timer = new Timer("AuditLogCollector");
	
	AuditLogCollector(String nameNode, String gridName, long collectInterval, String user, String passwd, boolean archival, boolean queue, String queueServer) {
		this.nameNode = nameNode;
		this.gridName = gridName;
		this.user = user;
		this.passwd = passwd;
		this.archival = archival;
		this.queue = queue;
		this.queueServer = queueServer;
		
		LOG.info("Audit log collector started successfully for :: "+nameNode);
	}
	
	/**
	 * The host list file is fetched from the name node's conf directory with handleFile false, so
	 * the remote copy is left in place. Every line, including a blank one, becomes an entry.
	 */
	private List<String> getDNNames(boolean archiveNodes) throws Exception {
	    List<String> dnList = new ArrayList<>();
        File dnFile = null;
        if(archiveNodes) {
            dnFile = getAuditLogFile(nameNode, confDir, "arch_servers", false);
        }
        else {
            dnFile = getAuditLogFile(nameNode, confDir, "slaves", false);
        }
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(dnFile));
            String dnName = null;
            while((dnName = br.readLine()) != null) {
                dnList.add(dnName);
            }
        }
        finally {
            if(br != null) {
                br.close();
            }
        }
        return dnList;
	}
	
	@Override
	public void run() {
		try {
			collectAuditLog();
		} 
		catch (Exception ex) {
			LOG.info("AuditLogCollector Thread received Exception: "+StringUtils.stringifyException(ex));
			ex.printStackTrace();
		}
	}	
	/**
	 * Downloads into auditLogDest. With handleFile set, the remote file is removed if the local
	 * copy appeared; otherwise it is renamed with a "_p" suffix. Errors are only logged, so
	 * callers learn of a failure solely by checking whether the local file exists.
	 */
	private void getFile(String dataNode, String srcDir, String fileName, boolean handleFile) {
		SftpClient sftp = null;
		try {
			sftp = SFTPUtil.getSFTPClient(dataNode, user, passwd, false);
			SFTPUtil.doSFTPWithProgress(sftp, auditLogDest, srcDir, fileName);
			if(handleFile) {
			    if(new File(auditLogDest,fileName).exists()) {
			        sftp.rm(srcDir+"/"+fileName);
			    }
			    else {
			        sftp.rename(srcDir+"/"+fileName, srcDir+"/"+fileName+"_p");	            
			    }
			}
		}
		catch (Exception e) {
			LOG.warn("Error while getting File :: "+fileName+" from "+dataNode, e);
		} 
		finally {
			if (sftp !=  null){
				try {
					SFTPUtil.logOut(sftp);
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	

	private void collectAuditLog() throws Exception {
		List<String> dnNames = getDNNames(false);
		LOG.debug("dnnames :: "+dnNames);
		
		Calendar cal = Calendar.getInstance(); 
		cal.setTimeInMillis(System.currentTimeMillis());
		// Targets the previous hour: a run during hour 10 builds a name ending in hour 09.
		cal.add(Calendar.HOUR, -1);
		
		String fileName = "dfsaudit.log."+sdf.format(cal.getTime());
		LOG.info("collect audit log called " + fileName);
		String outputFile = "DFS_AUDIT_"+nameNode+"."+sdf.format(cal.getTime());
		File attachFile = new File(auditLogDest,outputFile);
		
		// The writer below appends, so a leftover file from an earlier run of the same hour is
		// emptied first.
		if (attachFile.exists()) {
			attachFile.delete();
			attachFile.createNewFile();
		}
		String subject = "Audit Logs for Grid "+gridName+" :: "+nameNode;
		String body = "";
		BufferedWriter bw = null;
		String header = "";
		try {
			bw = new BufferedWriter(new FileWriter(attachFile,true));
			header = "NameNode :: "+nameNode+"\n";
			File file = getAuditLogFile(nameNode, auditLogSource, fileName, true);
			if(file.exists()) {
			    writeContent(file, bw, header);				
			    // Every source downloads to the same local path, auditLogDest/fileName. Deleting
			    // it here stops a later failed fetch from re-reading this host's data under
			    // another header.
			    file.delete();
			}
			if(queue && queueServer != null) {
				File queueFile = getAuditLogFile(queueServer, auditLogSource, fileName, true);
				if(queueFile.exists()){
					header = "QueueServer :: "+queueServer+"\n";
					writeContent(queueFile, bw, header);					
					queueFile.delete();
				}
			}
			
			for(int i=0;i<dnNames.size();i++) {
				File dnFile = getAuditLogFile(dnNames.get(i), auditLogSource, fileName, true);
				if(dnFile.exists()) {
					header = "DataNode :: "+dnNames.get(i)+"\n\n";
					writeContent(dnFile, bw, header);
					boolean res = dnFile.delete();
					LOG.debug("res "+res);
				}
			}
			
			if(archival) {
			    LOG.info("going to write for archival logs");
			    
				List<String> archivaldnNames = getDNNames(true);

				for(int i=0;i<archivaldnNames.size();i++) {
					// Instances 1 to 8 map to dfs1logs through dfs8logs, with the remote directory
					// built from the local serverHome.
					for(int j=1;j<9;j++) {
						String sourceDir = serverHome+File.separator+"dfs"+j+"logs";
						File archivaldnFile = getAuditLogFile(archivaldnNames.get(i), sourceDir, fileName, true);
						if(archivaldnFile.exists()) {
							header = "Archival DataNode :: "+archivaldnNames.get(i)+" Instance "+j+"\n";
							writeContent(archivaldnFile, bw, header);
							archivaldnFile.delete();
						}
					}
				}
			}
		}
		finally {
			if(bw != null) {
				bw.close();
			}
		}
		
		// hasContent is cleared only after mailing, so the next run starts from false.
		if(hasContent) {
			MailSender.sendMailWithAttachmentAsContent(subject, body, attachFile.getAbsolutePath());
			hasContent = false;
		}
		else {
			LOG.info("No content found, not sending mail");
		}
	}
	
	/**
	 * Returns the local path whether or not the download succeeded, so callers must check
	 * exists().
	 */
	private File getAuditLogFile(String dnName, String sourceDir,String fileName, boolean handleFile) throws Exception{
		getFile(dnName, sourceDir, fileName, handleFile);
		return new File(auditLogDest, fileName);
	}
	
	/**
	 * The header is written lazily before the first kept line, so a file made only of skipped
	 * lines adds nothing and does not set hasContent. The separator follows only when something
	 * was written.
	 */
	private void writeContent(File srcFile, BufferedWriter bw, String header) throws Exception {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(srcFile));
			
			String str = null;
			boolean firstTime = true;
			while((str = br.readLine()) != null) {
				// Drops records written through AuditTask's logger, whose name is this text before
				// the colon.
				if(str.indexOf("com.adventnet.util.AuditTask:") != -1){
					continue;
				}
				if(firstTime) {
					bw.write(header);
					firstTime = false;
					hasContent = true;
				}
				bw.write(str+"\n");
			}
			
			if(!firstTime) {
				bw.write("\n-----------------------------------------------------------------------------------\n");
			}
		}
		finally {
			if(br != null) {
				br.close();
			}
		}
	}
	
	public static void main(String[] args) throws Exception {
		try {
			if(serverHome == null){
				throw new Exception("System Property server.dir not set, so set it and restart ");
			}
			conf = new Configuration();
	
			String nameNode = conf.get("fs.default.name");
			String gridName = conf.get("dfs.grid.name","");
			// Keeps the host part, e.g. "host:9000" becomes "host". A value without a colon makes
			// indexOf return -1, and the resulting exception exits with status 1.
			nameNode = nameNode.substring(0,nameNode.indexOf(":"));
			
			// Seconds; converted to milliseconds when scheduling.
			long collectInterval = conf.getLong("auditlog.collect.interval", 3600);

			
			String user = conf.get("user", "sas");
			String passwd = conf.get("pwd", "");
			
			boolean archival = conf.getBoolean("archival", false);
			boolean queue = conf.getBoolean("queue", false);
			String queueServer = conf.get("fs.queue.name");
			AuditLogCollector collector = new AuditLogCollector(nameNode, gridName, collectInterval, user, passwd, archival, queue, queueServer);
			
			
			Calendar cal = Calendar.getInstance();
	        cal.setTimeInMillis(System.currentTimeMillis());
	        cal.add(Calendar.HOUR,0);
	        // If minute 45 has already passed this hour, Timer runs the task at once, and later
	        // runs stay at that start time plus multiples of the interval.
	        cal.set(Calendar.MINUTE,45);
	        cal.set(Calendar.SECOND,0);

	        LOG.info("Timer task initial time set to :: " + cal.getTime());

	        timer.scheduleAtFixedRate(collector, cal.getTime(), collectInterval * 1000);			
		}
		catch(Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}
}
