/*
 * Runs a TCP server that streams the lines of a pending-file-transaction log to peers that first
 * send a matching signature. The static run method builds a LogServer and starts it on its own
 * thread; that thread binds the listening socket with retries, starts an accept loop on a daemon
 * thread, then idles until shouldRun is cleared. Each accepted connection gets its own handler.
 * The handler sends rolled files whose names start with the log name, deleting each one it reads
 * to the end, and then tails the live file, switching to the new live file at each 15-minute
 * boundary. shouldRun is the stop flag read by all these threads; shutdown clears it, closes the
 * listening socket and joins the server thread.
 */
package org.apache.hadoop.dfs;

import com.adventnet.dfs.util.DFSLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.zoho.zdfs.util.Daemon;
import com.zoho.zdfs.util.StringUtils;

public class LogServer implements Runnable {

  private static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.LogServer");

  /**
   * Static, so every instance shares it: each call to the static run overwrites it, and join and
   * shutdown act on whichever thread was started last.
   */
  private static Thread logServerThread = null;
  /**
   * Stop flag polled by run, the accept loop, each handler's outer loop and replicateLogsToSlave.
   */
  private boolean shouldRun = true;
  private String logName = null;
  private File logsDir = null;
  private File logFile = null;

  private Daemon logXceiveServer = null;
  private int logServerPort;
  private String bindAddress;
  private String gridName;
  private String logsDirName;
  private String authKey;
  
  /**
   * Constructor
   * 
   * @param logServerPort
   * @param bindAddress
   */
  LogServer(String logName, int logServerPort, String bindAddress, String gridName, 
      String logsDir, String authKey) {
    
    this.logName = logName;
    this.bindAddress = bindAddress;
    this.logServerPort = logServerPort;
    this.gridName = gridName;
    this.logsDirName = logsDir;
    this.authKey = authKey;
  }

  /**
   * Starts of the LogServer
   * 
   * @throws IOException
   */
  void startLogServer() throws Exception {

    ServerSocket ss = null;
    int port = logServerPort; // The default port number

    // Up to five bind attempts 5 s apart, so about 25 s of retrying before giving up.
    int retry = 5;
    if(this.logsDirName == null){
			throw new IOException("LogServer could not be started: logs directory should be configured");
		}
    while (retry > 0) {
      
      try {
        // A backlog of 0 lets ServerSocket use its default queue length.
        ss = new ServerSocket(port, 0, InetAddress.getByName(this.bindAddress));
        LOG.info("PendingFileTransaction Log Server is opened at " + ss);
        
      } catch (Exception e) {
        LOG.info("Could not open PendingFileTransaction Log Server for bindAdddress:" + this.bindAddress
            + " at " + port + ". retrying in 5 Secs" + StringUtils.stringifyException(e));
        Thread.sleep(5000);
        retry--;
        continue;
      }
      break;
    }

    // retry reaches 0 only when all five attempts failed, because a successful bind breaks out
    // before the counter is decremented.
    if (retry == 0) {
      throw new IOException("Could not open PendingFileTransaction Log Server bindAdddress:"   
          + this.bindAddress + " at " + port + ", try new port.");
    }
    
    // logsDir and logFile must be set before the accept daemon starts, because handlers read both
    // fields.
    this.logsDir = new File(this.logsDirName);
    this.logFile = new File(this.logsDir, this.logName);

    logXceiveServer = new Daemon(new LogXceiveServer(ss, gridName, authKey));
    logXceiveServer.start();
  }

  public void run() {
    try {
      startLogServer();
    } catch (Exception e) {
      this.shouldRun = false;
      shutdown();
    }
    // Wakes each second to recheck the flag; an interrupt is only logged, so only a cleared
    // shouldRun ends this loop.
    while (this.shouldRun) {
      try {
        Thread.sleep(1000);
      } catch (Exception e) {
        LOG.warn(logName + " server is Interrupted " + StringUtils.stringifyException(e));
      }
    }
    // After the flag clears, waits for the accept loop to end before this thread finishes.
    try {
      if (logXceiveServer != null) {
        logXceiveServer.join();
      }
    } catch (InterruptedException ie) {
      LOG.warn("Server is Interrupted while waiting for logServerThread to die "
          + StringUtils.stringifyException(ie));
    }
  }

  /**
   * LogServer starter method
   * 
   * @return
   * @throws Exception
   */
  public static LogServer run(String logName, int logServerPort, String bindAddress, String gridName, 
      String logsDir, String authKey) throws Exception {
    // Only bindAddress, gridName and authKey are checked here; a null logs directory is detected
    // later by startLogServer on the new thread, so the caller still receives a LogServer.
    if (bindAddress != null && gridName != null && authKey != null) {
      LOG.info("Starting PendingFileTransaction Log Server...");
      LogServer logServer = new LogServer(logName, logServerPort, bindAddress, gridName, logsDir, authKey);
      logServerThread = new Thread(logServer, "PendingFileTransaction Log Server");
      logServerThread.start();
      return logServer;
    } else {
      LOG.info("Exception when starting LogServer : bindAddress: "
          + bindAddress + ", grid: " + gridName + ", authKey is null = "
          + (authKey == null));
      throw new IOException("Exception when starting LogServer : bindAddress: "
          + bindAddress + ", grid: " + gridName + ", authKey is null = "
          + (authKey == null));
    }
  }

  void join() {
    if (LogServer.logServerThread != null) {
      try {
        LogServer.logServerThread.join();
      } catch (Exception e) {
        LOG.warn("Exception while waiting for logServerThread to die "
            + StringUtils.stringifyException(e));
      }
    }
  }

  public void shutdown() {

    LOG.warn("LogServer shotdown called... ");
    this.shouldRun = false;
    // Closing the listening socket makes the blocked accept throw, which ends the accept loop;
    // kill asserts that the flag was cleared on the line above.
    if (this.logXceiveServer != null) {
      ((LogXceiveServer) this.logXceiveServer.getRunnable()).kill();
      this.logXceiveServer.interrupt();
    }
    if (LogServer.logServerThread != null) {
      LogServer.logServerThread.interrupt();
      try {
        LogServer.logServerThread.join();
      } catch (InterruptedException ie) {
        LOG.warn("Interrupted while shutdown for " + logName + " Server"
            + StringUtils.stringifyException(ie));
      }
    }
  }

  class LogXceiveServer implements Runnable {

    ServerSocket ss;
    String gridname;
    String authKey;

    public LogXceiveServer(ServerSocket ss, String gridname, String authKey) {
      this.ss = ss;
      this.gridname = gridname;
      this.authKey = authKey;
    }

    public void run() {
      try {
        // The flag is rechecked only after accept returns, so this loop normally ends through kill
        // closing the socket.
        while (LogServer.this.shouldRun) {
          Socket s = ss.accept();
          new Daemon(new LogXceiver(s, gridName, authKey)).start();
        }
        ss.close();
      } catch (Exception ie) {
        LOG.info("Exiting LogXceiveServer due to "
            + StringUtils.stringifyException(ie));
      }
    }

    public void kill() {
      assert !LogServer.this.shouldRun : "shoudRun should be set to false before killing";
      try {
        this.ss.close();
      } catch (Exception ie) {
        LOG.warn("Exception while closing ServerSocket for " + LogServer.this.logName
            + " Server" + StringUtils.stringifyException(ie));
      }
    }
  }

  class LogXceiver implements Runnable {

    Socket s;
    String gridname;
    String authKey;

    public LogXceiver(Socket s, String gridname, String authKey) {
      this.s = s;
      this.gridname = gridname;
      this.authKey = authKey;
    }

    /**
     * This method will the give the latest
     * logFile
     * 
     * @return 
     * @throws Exception
     */
    File getLatestLogFile() throws Exception {
      // Builds the path of the live log under logsDir; whether the file exists is not checked
      // here.
      return new File(logsDir, logName);
    }
    
		public void run() {
      LOG.info("PendingFileTransaction Log Server accepted connection from " + s.getRemoteSocketAddress());
      DataOutputStream out = null;
      DataInputStream sIn = null;
      try {
        out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        sIn = new DataInputStream(new BufferedInputStream(s.getInputStream()));

        // The peer's first message must be the signature in readUTF format; on a mismatch nothing
        // is sent and the finally block closes the connection.
        String signFromSlave = sIn.readUTF();
        String sign = getSecuritySign();
        if (!sign.equals(signFromSlave)) {
          LOG.error("Signature not matched from slave. So not going to replicate "
              + logName + " logs");
          return;
        }
        LOG.info("Signature matched from slave, Starting PendingFileTransaction Log transfer: " + logName);
        try {
        	// Stays true only when a pass sends no rolled file; sending one sets it false, so the
        	// loop rescans the directory before tailing the live log.
        	boolean isOldLogsReplicated=true;
          while (LogServer.this.shouldRun) {
          	isOldLogsReplicated=true;
          	if (logsDir.exists() && logsDir.isDirectory()) {
          			// logName is used as a regex without quoting, so its dots match any character;
          			// ".*" also matches the live file's own name, which the equality check below
          			// filters out.
          			final String pattern = logName + ".*";
								File[] files = logsDir.listFiles(new PFRTransactionLogFilter(pattern));
								if (files != null) {
									// listFiles returns names in no guaranteed order, so rolled
									// files may be sent out of time order; this loop variable
									// hides the logFile field.
									for (File logFile : files) {
										if (logFile.isFile() && logFile.getName().startsWith(logName) 
												&& !logFile.getName().equals(logName)) {
											LOG.info("Starting PendingFileTransaction log transfer for "+logFile.getName());
											replicateLogsToSlave(out, logFile);
											isOldLogsReplicated = false;
										}
									}
								}
								
								if (isOldLogsReplicated) {
									// Uses the logFile field, the live file; replicateLiveLogs
									// returns only after a FileNotFoundException, otherwise it
									// throws, which ends the connection.
									replicateLiveLogs(out, logFile);
			            sleep(TimeUnit.SECONDS.toMillis(30));
								}
				} else {
					// The live file is still tried, and a missing file is logged there, followed
					// by a 30 s pause and another pass.
					LOG.info("Logs directory does not exits" + logsDirName);
					replicateLiveLogs(out, logFile);
					sleep(TimeUnit.SECONDS.toMillis(30));
				}
          }
        } catch (Exception e) {
          LOG.info("Exception while replicating PendingFileTransaction log, " + StringUtils.stringifyException(e));
        }
      } catch (Exception e) {
        LOG.error("Exception while replicating PendingFileTransaction log, " + StringUtils.stringifyException(e));
      } finally {
        try {
          if (out != null) {
            out.close();
          }
          if (sIn != null) {
            sIn.close();
          }
          s.close();
        } catch (IOException ie) {
          LOG.info("Error while serving logs for " + logName + " log", ie);
        }
      }
    }

    /**
     * Uses matches(), so the pattern must cover the whole file name, not just a prefix.
     */
    class PFRTransactionLogFilter implements FilenameFilter {
		    private final Pattern pattern;

		    public PFRTransactionLogFilter(String regexPattern) {
		        pattern = Pattern.compile(regexPattern);
		    }

		    public boolean accept(File dir, String name) {
		        return pattern.matcher(name).matches();
		    }
		}
    
	/**
	 * Swallows interrupts, so an interrupt shortens one pause but never stops the calling loop.
	 */
	void sleep(long timeInMillis) {

		try {
			Thread.sleep(timeInMillis);
		} catch (InterruptedException e) {
			LOG.info("Interrupted:" + e.getMessage());
		}
	}
    
    /**
     * Tails the live file by sending each line as it appears and polling once a second at end of
     * file; it never returns normally, only on FileNotFoundException, and any other exception
     * propagates.
     */
    void replicateLiveLogs(DataOutputStream out, File logFile) throws Exception 
	    {
			BufferedReader br = null;
			try {
				LOG.info("start replicating live "+ logFile +" logs...");
				br = new BufferedReader(new FileReader(logFile));
				long currentTime = 0;
				int currentMinute = 0;
				String dummyLogMessage = "DUMMY_LOG";
				long lastModifiedTime = logFile.lastModified();
				int lastModifiedMinute = getMinuteInTime(lastModifiedTime);
				String line = null;
				while (true) {
					if ((line = br.readLine()) != null) {
						try {
							out.writeUTF(line);
							out.flush();
						}catch (UTFDataFormatException e) {
							// writeUTF rejects text whose encoded form exceeds 65535 bytes; start
							// is the prefix up to and including the last '/', or empty when there
							// is none, since -1 + 1 gives 0.
							if (e.getMessage().contains("encoded string too long")) {
								String start = line.substring(0, line.lastIndexOf("/") + 1);
								splitLine(out, line, start, false);
							} else {
								LOG.error("Error while serving logs for "+logFile.getName()+", line: "+line+". " + StringUtils.stringifyException(e));
							}
						}
					} else {
						sleep(1000);
						currentTime = System.currentTimeMillis();
						currentMinute = getMinuteInTime(currentTime);
						// Compares 15-minute buckets; e.g. last modified at minute 29 gives 29/15
						// = 1 and a current minute of 31 gives 2, so the buckets differ and the
						// reader switches files.
						if ((currentMinute / 15) != (lastModifiedMinute / 15)) {
							// Logs a marker through NameNode.PENDINGFILEREPLICATIONLOG and waits a
							// second; if the reader then has new data, tailing of the current file
							// continues.
							NameNode.PENDINGFILEREPLICATIONLOG.debug(DFSLogger.getMessage(dummyLogMessage));
							sleep(1000);
							if (br.ready()) {
								continue;
							}
							br.close();
							Date date = new Date(lastModifiedTime);
							SimpleDateFormat dateFormat = new SimpleDateFormat(".yyyy-MM-dd-HH-");
							// The minute part is the bucket start; e.g. minute 44 gives (44/15)*15
							// = 30, and %02d turns minute 0 into "00".
							String rolledLogFileName = logName+ dateFormat.format(date)+ String.format("%02d",(lastModifiedMinute / 15) * 15);
							File rolledLogFile = new File(logsDir, rolledLogFileName);
							// Removes the rolled file for the quarter just tailed; when it is
							// absent, waits 30 s before reopening.
							if (rolledLogFile.exists()) {
								LOG.info(rolledLogFileName+" successfully replicated to slave, log deleted in master: " + rolledLogFile.delete());
							} else {
								LOG.info(rolledLogFile+" file does not exits");
								sleep(TimeUnit.SECONDS.toMillis(30));
							}
							// Reopens the live file from its start and recomputes its bucket from
							// the new modification time.
							logFile = getLatestLogFile();
							lastModifiedTime = logFile.lastModified();
							lastModifiedMinute = getMinuteInTime(lastModifiedTime);
							br = new BufferedReader(new FileReader(logFile));
						} else {
							// Within the same quarter, writes a marker on each poll once the file
							// has been idle for more than 60 s.
							if( ((currentTime - logFile.lastModified()) > TimeUnit.SECONDS.toMillis(60)) ){
								NameNode.PENDINGFILEREPLICATIONLOG.debug(DFSLogger.getMessage(dummyLogMessage));
							}
							continue;
						}
					}
				}
			} catch (FileNotFoundException e) {
				LOG.error("Error while serving live logs: " + StringUtils.stringifyException(e));
			} finally {
				try {
					if (br != null) {
						br.close();
					}
				} catch (IOException e) {
					LOG.warn("Error while closing stream for " + logName + " log", e);
				}
			}
		}

    /**
     * Sends a whole file line by line and deletes it only when every line has been read; if the
     * flag clears midway, the file is kept. A FileNotFoundException is logged and swallowed, while
     * any other exception is rethrown and ends the connection.
     */
    void replicateLogsToSlave(DataOutputStream out, File logFile) throws Exception {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(logFile));
				String line = br.readLine();
				while (LogServer.this.shouldRun && line != null) {
					try {
						out.writeUTF(line);
						out.flush();
					} catch (UTFDataFormatException e) {
						if (e.getMessage().contains("encoded string too long")) {
							String start = line.substring(0, line.lastIndexOf("/") + 1);
							splitLine(out, line, start, false);
						} else {
							LOG.info("Exception while serving log file: "+ logFile.getName() + ", "+ StringUtils.stringifyException(e));
						}
					}
					line = br.readLine();
				}
				if (line == null) {
					LOG.info(logFile.getName() + " successfully replicated to slave, log deleted in master: "+ logFile.delete());
				}
			} catch (Exception e) {
				LOG.info("Exception while serving log file: " + logFile.getName()+ ". " + StringUtils.stringifyException(e));
				if (!(e instanceof FileNotFoundException)) {
					throw e;
				}
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						LOG.info("Error while closing reader stream ", e);
					}
				}
			}
		}

	/**
	 * Returns the minute of the hour, 0 to 59, in the default time zone.
	 */
	private int getMinuteInTime(long timeInMills) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeInMills);
		return calendar.get(Calendar.MINUTE);
	}
	    
    /**
     * Sends an oversized line in pieces of at most 64000 chars, cutting each piece at its last
     * "##"; pieces after the first carry the start prefix. For example, 150000 chars with no "##"
     * go out as 64000 chars, then start plus 64000, then start plus the last 22000.
     */
    private void splitLine(DataOutputStream out, String line, String start, boolean add) {
      try {
        if (line.length() > 64000) {
          String lin1 = line.substring(0, 64000);
          int cut = lin1.lastIndexOf("##");
          lin1 = cut < 0 ? lin1 : lin1.substring(0, cut);
          if (add) {
            out.writeUTF(start + lin1);
          } else {
            out.writeUTF(lin1);
          }
          // Skips the two "##" characters when a cut was made, so the separator is sent in no
          // piece.
          line = line.substring(lin1.length() + (cut < 0 ? 0 : 2));
          splitLine(out, line, start, true);
        } else {
          if (add) {
            out.writeUTF(start + line);
          } else {
            out.writeUTF(line);
          }
        }
        out.flush();
      } catch (IOException e) {
        LOG.info("Exception in SplitLine for line: "+line+", " + StringUtils.stringifyException(e));
      }
    }

    /**
     * The peer must send the exact string computed here from gridName and authKey through
     * Signature.calculateHmac.
     */
    String getSecuritySign() throws Exception {
      Signature sign = new Signature(gridName);
      return sign.calculateHmac("18a48cd6b929ae529476a", authKey);
    }
  }
}
