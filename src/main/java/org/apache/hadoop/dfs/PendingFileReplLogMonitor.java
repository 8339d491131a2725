/*
 * Background check that a replicated log file keeps being written. Once a minute it looks at the
 * file's last-modified time. If the file is missing or older than five minutes, it sends an alert
 * mail and then waits fifteen minutes before checking again. nameNodeAvatar picks the MASTER or
 * SLAVE label and can be changed while the thread runs.
 */
package org.apache.hadoop.dfs;

import com.adventnet.dfs.util.MailSender;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.zoho.zdfs.util.StringUtils;

public class PendingFileReplLogMonitor implements Runnable {
  private static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.PendingFileReplLogMonitor");
  private int nameNodeAvatar;
  /**
   * Staleness threshold: five minutes, or 300000 ms.
   */
  private static long timeLimitInMills = TimeUnit.MINUTES.toMillis(5L);
  private String gridname;
  private String logDirName;

  PendingFileReplLogMonitor(int nameNodeAvatar, String gridname, String logDirName) {
    this.nameNodeAvatar = nameNodeAvatar;
    this.gridname = gridname;
    this.logDirName = logDirName;
  }

  /**
   * Set nameNodeAvatar to MASTER (1) or SLAVE (2)
   * @param nameNodeAvatar
   */
  public void setNameNodeAvatar(int nameNodeAvatar) {
    this.nameNodeAvatar = nameNodeAvatar;
  }

  /**
   * Starts the monitor on a new thread and returns it, so the caller can later call
   * setNameNodeAvatar.
   */
  public static PendingFileReplLogMonitor run(int nameNodeAvatar, String gridname, String logDirName) {
    PendingFileReplLogMonitor logMonitor = new PendingFileReplLogMonitor(nameNodeAvatar, gridname, logDirName);
    Thread logMonitorThread = new Thread(logMonitor);
    logMonitorThread.start();
    return logMonitor;
  }

  @SuppressWarnings("InfiniteLoopStatement")
  @Override
  public void run() {
    LOG.info("Starting PendingFileTransaction Log Replication Monitoring for " +
        (this.nameNodeAvatar == 1 ? "MASTER" : "SLAVE"));
    String logFileName = "pendingfiletransaction.log";
    File logFile = null;
    long lastModifiedTime = 0;
    String mailContent = null;
    while (true) {
      try {
        logFile = getLatestLogFile(this.logDirName, logFileName);
        File logDir = new File(this.logDirName);
        // The file is checked before the directory, so a missing directory is reported through the
        // missing-file message.
        if (!logFile.exists()) {
          mailContent = "Log file does not exits: " + logFile.getAbsolutePath();
        }
        else if (!logDir.exists() || !logDir.isDirectory()) {
          mailContent = "Log dir does not exits: " + this.logDirName;
        }
        else {
          lastModifiedTime = logFile.lastModified();
          Date date = new Date(lastModifiedTime);
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          String lastUpdatedTime = sdf.format(date);
          long currentTime = System.currentTimeMillis();
          // Example: last write at 10:00:00 and now 10:05:01 gives 301000 ms, which exceeds
          // 300000, so an alert is built.
          if (currentTime - lastModifiedTime > timeLimitInMills) {
            // An avatar other than 1 or 2 leaves mailContent null, so a stale file sends no mail.
            if (this.nameNodeAvatar == 1) {
              mailContent = logFileName + " is not being replicated from Master to slave. Last entry time: " + lastUpdatedTime;
            }
            else if (this.nameNodeAvatar == 2) {
              mailContent = logFileName + " is not being replicated from Master to slave: Last entry time: " + lastUpdatedTime;
            }
          }
        }
        if (mailContent != null) {
          String sub = "DFS Alert: [" + (this.nameNodeAvatar == 1 ? "MASTER" : "SLAVE") +
              "] PendingFileTransaction log Replication failure. [" + this.gridname + "]";
          MailSender.sendMail(sub, mailContent, null);
          LOG.info("sending mail, subject: " + sub);
          // Reset so the next pass sends mail only if it finds a new problem.
          mailContent = null;
          try {
            Thread.sleep(TimeUnit.MINUTES.toMillis(15L));
          }
          catch (Exception ie) {
            LOG.warn("Exception while sleep: " + StringUtils.stringifyException(ie));
          }
          // check again right after the longer wait
          continue;
        }
      }
      catch (Exception e) {
        // Any failure, including one from sending mail, is logged and the loop keeps running.
        LOG.warn("Exception in PendingFileReplLogMonitor:: " + StringUtils.stringifyException(e));
      }
      try {
        Thread.sleep(TimeUnit.MINUTES.toMillis(1));
      } catch (Exception ie) {
        // An interrupt is only logged, and the loop goes on.
        LOG.warn("Exception while sleep: " + StringUtils.stringifyException(ie));
      }
    }
  }

  File getLatestLogFile(String logDir, String logName) {
    // Builds the path of the log file in logDir without checking whether it exists.
    return new File(logDir, logName);
  }
}
