package org.apache.hadoop.dfs;

import com.adventnet.dfs.util.DFSDBUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.zoho.zdfs.util.StringUtils;

/**
 * Pushes entries of pendingfiletransaction.log into the database through DFSDBUtil, tagged with
 * nameNodeStr. Rolled log files are drained and deleted first (one whose entries did not all get in
 * is kept for the next start), then the live file is tailed until shutdown.
 */
public class PendingFileReplLogProcess implements Runnable {
  private static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.PendingFileReplLogProcess");
  private static final long QUARTER_MILLIS = 15 * 60 * 1000L;

  private boolean shouldRun = false;
  private String logsDirName = null;
  private String logName = null;
  private String nameNodeStr = null;

  public PendingFileReplLogProcess(String nameNodeStr, String logDirName) {
    this.nameNodeStr = nameNodeStr;
    this.logsDirName = logDirName;
  }

  public void startProcessingLog() throws IOException {
    if (this.nameNodeStr == null) {
      LOG.info("Exception while starting PendingFileTransaction Log Process : namenodeIp: " + this.nameNodeStr);
      throw new IOException("Exception while starting PendingFileTransaction Log Process : namenodeIp: " + this.nameNodeStr);
    }
    // Set before the thread starts, or run would find it false and pass straight through both
    // loops.
    shouldRun = true;
    logName = "pendingfiletransaction.log";
    new Thread(this).start();
  }

  @Override
  public void run() {
    LOG.info("Starting PendingFileTransaction Log Process");
    // Listing repeats until no unprocessed rolled files remain, so files rolled during processing
    // are also drained before tailing begins. Files still present after processing are not taken again.
    List<File> skippedFiles = new ArrayList<File>();
    while (shouldRun) {
      try {
        File logDir = new File(this.logsDirName);
        List<File> logFileList = new ArrayList<File>();
        if (logDir.exists() && logDir.isDirectory()) {
          File[] files = logDir.listFiles();
          if (files != null) {
            for (File logFile : files) {
              // Only rolled copies, named as the log name plus a suffix, are taken. The live file
              // itself is excluded.
              if (logFile.isFile() && logFile.getName().startsWith(this.logName) && !logFile.getName().equals(this.logName)
                  && !skippedFiles.contains(logFile)) {
                logFileList.add(logFile);
              }
            }
          }
        }
        if (logFileList.size() != 0) {
          for (File logFile : logFileList) {
            LOG.info("Start PendingFileTransaction log processing for " + logFile.getName());
            processPendingFileTransactionLog(logFile);
            if (logFile.exists()) {
              skippedFiles.add(logFile);
            }
          }
        }
        else {
          break;
        }
      }
      catch (Exception e) {
        LOG.info("Exception while processing pendingfiletransaction logs " + StringUtils.stringifyException(e));
      }
    }
    processLivePendingFileTransactionLog();
  }

  void processPendingFileTransactionLog(File logFile) {
    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader(logFile));
      String line = br.readLine();
      long noOfRows = 0;
      String dummyLogMessage = "DUMMY_LOG";
      List<String> batchList = new ArrayList<String>();
      while (shouldRun && line != null) {
        if (!line.contains(dummyLogMessage)) {
          batchList.add(line);
          noOfRows++;
        }
        line = br.readLine();
        // Pushes every 300 kept lines and once more at end of file. Lines containing DUMMY_LOG are
        // not kept.
        if (noOfRows % 300 == 0 || line == null) {
          try {
            DFSDBUtil.addPendingReplicationForFileBatch(batchList, this.nameNodeStr);
            batchList.clear();
          } catch (Exception e) {
            // A failed batch is kept: it goes with the next one, and the file stays while it is not in.
            LOG.info("Exception while adding entry " + line + " in addPendingReplicationForFile, " + StringUtils.stringifyException(e));
          }
        }
      }

      if (line == null && batchList.isEmpty()) {
        LOG.info("Completed adding PendingFileReplication for entries in " + logFile.getName() + ", log deleted in slave: " + logFile.delete());
      }
    } catch (Exception e) {
      LOG.info("Exception while processing log file: " + logFile.getName());
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (IOException e) {
          LOG.info(e);
        }
      }
    }
  }

  public void shutdown() {
    shouldRun = false;
  }

  /**
   * At end of data it polls once a second. When the clock's quarter hour differs from that of the
   * file's last modification, remaining lines are read and pending lines are pushed (a failed push
   * is tried again at the next poll, before any roll-over); if the rolled copy for that quarter
   * exists, or the live file was last written in another quarter (it rolled), the rolled copy is
   * deleted and the live file is reopened from its start.
   */
  void processLivePendingFileTransactionLog() {
    LOG.info("Starting live PendingFileTransaction Log processing...");
    BufferedReader br = null;
    try {
      File logFile = new File(this.logsDirName, this.logName);
      br = new BufferedReader(new FileReader(logFile));
      String line = null;
      long noOfRows = 0;
      long currentTime = 0;
      int currentMinute = 0;
      String dummyLogMessage = "DUMMY_LOG";
      long lastModifiedTime = logFile.lastModified();
      int lastModifiedMinute = getMinuteInTime(lastModifiedTime);
      List<String> batchList = new ArrayList<String>();
      while (shouldRun) {
        line = br.readLine();

        if (line == null) {
          try {
            Thread.sleep(1000);
          }
          catch (InterruptedException e) {
            LOG.warn("Interrupted: ", e);
          }
          currentTime = System.currentTimeMillis();
          currentMinute = getMinuteInTime(currentTime);
          // Quarters are minute/15, so minutes 0-14 give 0 and 15-29 give 1. A file last changed
          // at minute 14 counts as rolled once the clock reaches minute 15.
          if (currentMinute/15  != lastModifiedMinute/15) {
            while ((line = br.readLine()) != null) {
              if (!line.contains(dummyLogMessage)) {
                batchList.add(line);
                noOfRows++;
              }
            }
            if (batchList.size() > 0) {
              try {
                DFSDBUtil.addPendingReplicationForFileBatch(batchList, this.nameNodeStr);
              } catch (Exception e) {
                // The batch is kept and the file not rolled over, so both are tried again at the next poll.
                LOG.info("Exception while adding entries in addPendingReplicationForFile, " + e);
                continue;
              }
              LOG.info("Number of pendingFile Replication entries pushed in DB: " + noOfRows);
              batchList.clear();
              noOfRows = 0;
            }

            Date date = new Date(lastModifiedTime);
            SimpleDateFormat dateFormat = new SimpleDateFormat(".yyyy-MM-dd-HH-");
            // The suffix ends with the quarter's first minute, zero padded. A file last modified
            // at minute 37 gives ".yyyy-MM-dd-HH-30".
            String rolledLogFileName = this.logName + dateFormat.format(date) + String.format("%02d", (lastModifiedMinute/15)*15);
            File rolledLogFile = new File(this.logsDirName, rolledLogFileName);
            File liveLogFile = getLatestLogFile();
            if (rolledLogFile.exists() || liveLogFile.lastModified() / QUARTER_MILLIS != lastModifiedTime / QUARTER_MILLIS) {
              br.close();
              LOG.info("Completed adding PendingFileReplication for entries in " + rolledLogFileName +
                  ", log deleted in slave: " + rolledLogFile.delete());
              logFile = liveLogFile;
              lastModifiedTime = logFile.lastModified();
              lastModifiedMinute = getMinuteInTime(lastModifiedTime);
              br = new BufferedReader(new FileReader(logFile));
            }
            else {
              LOG.info(rolledLogFile + " file does not exits");
            }
          }
        }
        if (line != null && !line.contains(dummyLogMessage)) {
          batchList.add(line);
          noOfRows++;
          // Lines short of a full batch wait until the next roll is detected.
          if (noOfRows % 300 == 0) {
            try {
              DFSDBUtil.addPendingReplicationForFileBatch(batchList, this.nameNodeStr);
              batchList.clear();
            } catch (Exception e) {
              LOG.info("Exception while adding entry " + line + " in addPendingReplicationForFile, " + StringUtils.stringifyException(e));
            }
          }
        }
      }
    } catch (Exception e) {
      LOG.info("Exception while processing live " + this.logName + ", " + StringUtils.stringifyException(e));
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (IOException e) {
          LOG.info(e);
        }
      }
    }
  }

  /**
   * Minute of the hour, 0 to 59, in the default time zone.
   */
  private int getMinuteInTime(long timeInMills) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(timeInMills);
    return calendar.get(Calendar.MINUTE);
  }

  File getLatestLogFile() throws Exception {
    return new File(this.logsDirName, this.logName);
  }
}
