/*
 * Serves a namenode's fsimage and edit log over TCP to a standby namenode and keeps streaming edit
 * bytes as they are appended. The static run(conf) builds the server: it reads config, opens the
 * listening socket and creates the accept daemon. It then starts a thread whose run() starts that
 * daemon and idles until shouldRun goes false. Each accepted connection may first pass an auth-key
 * handshake on a single-thread executor. It then gets its own EditLogXceiver daemon, which reads
 * the slave's index and position, may send the fsimage, and tails the edit log file whose number
 * is stored in the index file. shutdown() clears shouldRun, closes the server socket and joins the
 * server thread.
 */
package org.apache.hadoop.dfs;

import com.adventnet.dfs.util.SocketConnectionUtil;
import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.util.DFSPortConstants;
import com.zoho.zdfs.util.Daemon;
import com.zoho.zdfs.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * FSEditLogServer listens for edit log events and implement the protocol to
 * reflect them on backup nodes.
 * 
 */

public class FSEditLogServer implements Runnable {
	private static final Log LOG = LogFactory
			.getLog("org.apache.hadoop.dfs.FSEditLogServer");

	/**
	 * Static, so only the most recently started server thread is tracked by shutdown() and join().
	 */
	private static Thread editLogServerThread = null;
	private static final byte OP_IMAGE_TNFR = (byte) 126;
	private static final byte OP_EDITLOG_TNFR = (byte) 127;

	Daemon editLogXceiveServer = null;
	/**
	 * Volatile because the accept thread and the server thread both poll it while shutdown()
	 * clears it from another thread.
	 */
	volatile boolean shouldRun = true;

	File editLogDir = null;
	File srcFsImageFile = null;

	/**
	 * When true, the fsimage is sent only if the slave asks for it, and the slave must then send a
	 * completion boolean; when false, the image is pushed unconditionally.
	 */
	private boolean newServerModel = true;
	private String authKey = null;
	private boolean exchangeKeyWithSlave = false;
	private String standByNameNodeIp = null;

  /**
   * Milliseconds an EditLogXceiver sleeps after reaching the end of the edit log before polling
   * for more bytes or a newer file.
   */
  private long idleSleepTimeForRepl = 100;
  public long getIdleSleepTimeForRepl() {
    return idleSleepTimeForRepl;
  }

  public void setIdleSleepTimeForRepl(long idleSleepTimeForRepl) {
    this.idleSleepTimeForRepl = idleSleepTimeForRepl;
  }

  /**
	 * @return the exchangeKeyWithSlave
	 */
	public boolean getExchangeKeyWithSlave() {
		return exchangeKeyWithSlave;
	}

	/**
	 * @param exchangeKeyWithSlave
	 *            the exchangeKeyWithSlave to set
	 */
	public void setExchangeKeyWithSlave(boolean exchangeKeyWithSlave) {
		this.exchangeKeyWithSlave = exchangeKeyWithSlave;
	}

	/**
	 * A single thread, so handshakes run one at a time and a stalled slave can hold up later
	 * connections for up to the 30-second read timeout.
	 */
	ExecutorService keyExchangeExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Any startup failure releases what was created through shutdown() before the exception is
	 * rethrown, so callers never receive a half-built server.
	 */
	FSEditLogServer(Configuration conf) throws Exception {
		try {
			startFSEditLogServer(conf);
		} catch (Exception ie) {
			this.shutdown();
			throw ie;
		}
	}

	File getFSImageFile() {
		return srcFsImageFile;
	}

	void startFSEditLogServer(Configuration conf) throws Exception {
		// init config
		ServerSocket ss = null;
		int tmpPort = conf.getInt("dfs.els.port", DFSPortConstants.NAMENODE_ELS_PORT);
		String bindAddress = conf.get("dfs.els.bindAddress", "0.0.0.0");
		this.newServerModel = conf.getBoolean("dfs.els.new", true);
		this.exchangeKeyWithSlave = conf.getBoolean(
				"dfs.namenode.exchange.keys", true);

    this.idleSleepTimeForRepl = conf.getLong("dfs.nn.repl.idlesleeptime", 100);

		this.authKey = conf.get("dfs.auth.key", null);

		// Check if the server could be started
		try {
			// A backlog of 0 makes ServerSocket use its default queue length; the socket is opened
			// before the directory checks, so a port conflict is reported first.
			ss = new ServerSocket(tmpPort, 0, InetAddress.getByName(bindAddress));
		} catch (IOException ie) {
			LOG.warn("EditLogServrer Not Started: Could not open server at "
					+ tmpPort + ", try new port:"
					+ StringUtils.stringifyException(ie));
			throw new IOException("Could not open server at " + tmpPort
					+ ", try new port:" + StringUtils.stringifyException(ie));
		}

		// intialize the parameters
		String dirs[] = conf.getStrings("dfs.master-editlog.dir");
		if (dirs != null) {
			// Only the first configured directory is used and only one directory level is created
			// by mkdir.
			editLogDir = new File(dirs[0]);

			if (!editLogDir.exists())
				editLogDir.mkdir();

			dirs = conf.getStrings("dfs.name.dir");
			if (dirs != null) {
				File nameDir = new File(dirs[0]);
				// The image is always taken from the current/fsimage file under the first name
				// directory.
				File fsImageFile = new File(nameDir, "current/fsimage");
				srcFsImageFile = fsImageFile;

				// Kick off threads now
				LOG.info("Starting EditLog daemon server ...");
				// Created but not started; run() starts it, so the accept loop begins only once
				// the server thread is running.
				editLogXceiveServer = new Daemon(new EditLogXceiveServer(ss));
			} else {
				LOG.warn("EditLogServer could not be started: dfs.name.dir should be configured");
				throw new IOException(
						"EditLogServer could not be started: dfs.name.dir should be configured");
			}
		} else {
			LOG.warn("EditLogServer could not be started: dfs.master-editlog.dir should be configured");
			throw new IOException("EditLogServer could not be started: dfs.master-editlog.dir should be configured");
		}
	}

	public void shutdown() {
		// Must be cleared before kill(), which asserts it; closing the socket then makes the
		// blocked accept() throw and end the accept loop.
		shouldRun = false;
		if (editLogXceiveServer != null) {
			((EditLogXceiveServer) editLogXceiveServer.getRunnable()).kill();
			editLogXceiveServer.interrupt();
		}
		// Waits for the server thread's run() to see shouldRun false and finish joining the accept
		// thread.
		if (editLogServerThread != null) {
			editLogServerThread.interrupt();
			try {
				editLogServerThread.join();
			} catch (InterruptedException ie) {
			}
		}
	}

	public void run() {
		// Start the log server
		editLogXceiveServer.start();
		// Sleeps in one-second steps; interrupts only cut a sleep short, and the loop ends once
		// shouldRun is false.
		while (shouldRun) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
			} catch (Exception ex) {
				LOG.info("Exception: " + StringUtils.stringifyException(ex));
				this.shutdown();
			}
		}
		try {
			editLogXceiveServer.join();
		} catch (InterruptedException ie) {
		}
	}

	void join() {
		if (editLogServerThread != null) {
			try {
				editLogServerThread.join();
			} catch (InterruptedException ie) {
			}
		}
	}

	/**
	 * Create a FSEditLogServer
	 */
	public static FSEditLogServer run(Configuration conf) throws Exception {
		LOG.info("## Starting EditLogServer");
		FSEditLogServer is = new FSEditLogServer(conf);
		// Marked daemon so this thread alone does not keep the JVM alive; main() keeps it alive by
		// calling join().
		editLogServerThread = new Thread(is, "Edit Log Server");
		editLogServerThread.setDaemon(true);
		editLogServerThread.start();
		return is;
	}

	private static void printUsage() {
		System.err.println("Usage: java FSEditLogServer");
	}

	private static boolean parseArguments(String args[], Configuration conf) {
		int argsLen = (args == null) ? 0 : args.length;
		for (int i = 0; i < argsLen; i++) {
			String cmd = args[i];
		}
		return true;
	}

	static FSEditLogServer createFSEditLogServer(String args[], Configuration conf)
			throws Exception {
		if (conf == null) {
			conf = new Configuration();
		}
		if (!parseArguments(args, conf)) {
			printUsage();
			return null;
		}

		// Start the server
		return run(conf);
	}

	/**
	 * A Runnable for accepting incomming connections
	 */
	class EditLogXceiveServer implements Runnable {
		ServerSocket ss;

		public EditLogXceiveServer(ServerSocket ss) {
			this.ss = ss;
		}

		public void run() {
			try {
				while (shouldRun) {
					// Blocks until a slave connects; the final local lets the handshake task
					// capture the socket.
					final Socket s = ss.accept();
					// With key exchange, the handshake runs on the executor so accept() is not
					// blocked by a slow slave.
					if (exchangeKeyWithSlave) {
						keyExchangeExecutor.submit(new Runnable(){
							@Override
							public void run() {
								String slaveIp = s.getRemoteSocketAddress().toString();
								LOG.info("Request Received from " + slaveIp);
								DFSDataSocket res = exchangeKeyWithSlave(s);
								if (res != null) {
									new Daemon(new EditLogXceiver(res)).start();
									LOG.info("Setting standByNameNode as :" + slaveIp);
									// The colon index is taken on the untrimmed string, so
									// subtracting one offsets the single leading slash removed by
									// the first substring, leaving the host part without the port.
									standByNameNodeIp = slaveIp.substring(slaveIp.indexOf("/") + 1).substring(0, slaveIp.indexOf(":") - 1);
									// Publishes the authenticated peer as the standby namenode,
									// and only after its xceiver has been started.
									StandByNamenodeMonitor.setStandByNameNodeIp(standByNameNodeIp);
								} else {
									LOG.info("Invalid Request from node:" + slaveIp);
									SocketConnectionUtil.closeSocket(s);
								}
							}
						});
					} else {
						// Without key exchange every connection is served at once through the
						// raw-socket constructor.
						new Daemon(new EditLogXceiver(s)).start();
					}
				}
				// Reached only when shouldRun turns false between connections; after kill() the
				// socket is already closed and accept() exits through the catch.
				ss.close();
			} catch (IOException ie) {
				LOG.warn("Exiting EditLogXceiveServer due to "
						+ ie.toString());
			}
		}

		/**
		 * shut down the server.
		 */
		public void kill() {
			assert !shouldRun : "shoudRun should be set to false before killing";
			try {
				this.ss.close();
			} catch (IOException iex) {
			}
		}
	}

	/**
	 * Authenticates the slave namenode by exchanging the auth key; returns
	 * null if authentication fails.
	 */
	private DFSDataSocket exchangeKeyWithSlave(Socket s) {
		DataOutputStream dout = null;
		DataInputStream din = null;
		DFSDataSocket dataSocket = null;
		try {
			dataSocket = new DFSDataSocket(s);
			din = dataSocket.getDataInputStream();
			dout = dataSocket.getDataOutputStream();

			// start timout for authentication
			s.setSoTimeout(30000); // 30 seconds timout

			String slaveNNkey;

			// The slave must speak first with a modified-UTF string; a read timeout, a mismatch or
			// any exception returns null, so the caller closes the connection.
			slaveNNkey = din.readUTF();
			if (!(authKey.equals(slaveNNkey))) {
				return null;
			}

			// Authentication succeeded, send the authKey to slaveNN
			dout.writeUTF(authKey);
			dout.flush();

			LOG.info("Successfully exchanged keys");

			// connection established, remove timeout
			s.setSoTimeout(0);
		} catch (Exception e) {
			LOG.info("Exception while exchangeKeyWithSlave so dropping the connection.", e);
			return null;

		} 
		return dataSocket;
	}

	/**
	 * Thread to listen a particular connection
	 */
	class EditLogXceiver implements Runnable {
		Socket s;
		DFSDataSocket dfsDataSocket = null;

		public EditLogXceiver(Socket s) {
			LOG.info("EditLog server accepted connection request from "
					+ s.getRemoteSocketAddress());
			this.s = s;
		}

		public EditLogXceiver(DFSDataSocket dfsDataSocket) {
			LOG.info("EditLog server 1 accepted connection request from "
					+ dfsDataSocket.socket.getRemoteSocketAddress());
			this.dfsDataSocket = dfsDataSocket;
		}

		/**
		 * Returns the number stored as the first int of the index file, or 0 when the file is
		 * absent.
		 */
		int getCurrentIndex() throws Exception {
			File f = new File(editLogDir, "index");
			int fileNum = 0;
			if (f.exists()) {
				DataInputStream in = null;
				try {
					in = new DataInputStream(new FileInputStream(f));
					fileNum = in.readInt();
				} finally {
					if (in != null) {
						in.close();
					}
				}
			} else
				fileNum = 0;
			return fileNum;
		}

		/**
		 * Resolves the edit log file to tail as repeditlog.<n>, where n comes from the index file,
		 * or repeditlog.0 when there is no index file.
		 */
		File getLatestEditLogFile() throws Exception {
			File f = new File(editLogDir, "index");
			int fileNum = 0;
			int retries = 1;
			boolean available = false;
			if (f.exists()) {
				DataInputStream in = null;
				while (!available) {
					try {
						in = new DataInputStream(new FileInputStream(f));
						fileNum = in.readInt();
						available = true;
					} catch (Exception e) {
						LOG.info("Exception occured in reading latest fseditlogfile. so retry ... "
								+ retries + " Error:" + e);
						// Failures with retries 1 to 5 each sleep two seconds, and the sixth
						// failure rethrows, so at most six reads take about ten seconds.
						if (retries > 5 && !available) {
							throw e;
						}
						retries++;
						Thread.sleep(2000);
					} finally {
						if (in != null) {
							in.close();
						}
					}
				}
			} else
				fileNum = 0;
			String file = "repeditlog." + fileNum;
			return new File(editLogDir, file);
		}

		/**
		 * Frame layout: one op byte, then the int 8, which equals the size of the two ints written
		 * after it (version and index), then a flush.
		 */
		void sendControlMesg(DataOutputStream out, byte op, int ver, int index)
				throws IOException {
			out.writeByte(op);
			out.writeInt(8);
			out.writeInt(ver);
			out.writeInt(index);
			out.flush();
		}

		void transferImage(DataOutputStream out, File imageFile)
				throws IOException {
			FileInputStream in = null;
			try {
				in = new FileInputStream(imageFile);
				while (true) {
					// Copies the file in 4096-byte chunks with a flush after each; the caller must
					// already have written the image length.
					byte b[] = new byte[4096];
					int n = in.read(b, 0, b.length);
					if (n < 0)
						break;
					out.write(b, 0, n);
					out.flush();
				}
			} finally {
				if (in != null) {
					in.close();
				}
			}
		}

		public void run() {
			int filePos = 0;
			int curIndex = 0;
			DataInputStream in = null;
			DataOutputStream out = null;

			DataInputStream sIn = null;

			try {
				// Handshaken connections reuse the streams from the handshake; raw connections get
				// fresh buffered wrappers.
				if (exchangeKeyWithSlave && dfsDataSocket != null) {
					out = dfsDataSocket.getDataOutputStream();
					sIn = dfsDataSocket.getDataInputStream();
				} else {
					out = new DataOutputStream(new BufferedOutputStream(
							s.getOutputStream()));
					sIn = new DataInputStream(new BufferedInputStream(
							s.getInputStream()));
				}
				// The slave opens with two ints, its current index and file position; both being
				// zero asks for the fsimage before any edits.
				curIndex = sIn.readInt();
				filePos = sIn.readInt();
				LOG.info("Request from slave namenode  :: curIndex = "
						+ curIndex + " File Pos = " + filePos);
				if (curIndex == 0 && filePos == 0) {
					File imageFile = getFSImageFile();
					if (imageFile.exists()) {
						if (newServerModel) {
							LOG.info("Transfering fsimage to slave namenode : New Server Model ");
							sendControlMesg(out, OP_IMAGE_TNFR, 0, curIndex);
							// The new model waits for the slave's yes/no, sends length and bytes
							// only on yes, then blocks for one more boolean before moving on to
							// edits.
							boolean slaveFSImageTransfer = sIn.readBoolean();
							if (slaveFSImageTransfer) {
								out.writeLong(imageFile.length());
								transferImage(out, imageFile);
							}
							boolean fsimageTranDone = sIn.readBoolean();
						} else {
							LOG.info("Transfering fsimage to slave namenode ");
							sendControlMesg(out, OP_IMAGE_TNFR, 0, curIndex);
							out.writeLong(imageFile.length());
							transferImage(out, imageFile);
						}
					}
				}
				// Edits always start from the latest file, and filePos is reset to 4 to count the
				// version int that has already been read.
				File editLogFile = getLatestEditLogFile();
				in = new DataInputStream(new FileInputStream(editLogFile));
				int logVersion = 0;
				logVersion = in.readInt();
				filePos = 4; // 32 bit logversion

				LOG.info("Transfering editlog file  to slave namenode : logVersion = "
						+ logVersion + " index = " + curIndex);

				sendControlMesg(out, OP_EDITLOG_TNFR, logVersion, curIndex);
				while (true) {
					byte b[] = new byte[128];
					// Reads in 128-byte chunks; -1 means the writer has not appended more yet, not
					// that the stream is finished.
					int n = in.read(b, 0, b.length);
					if (n < 0) {
						try {
							Thread.sleep(idleSleepTimeForRepl);
						} catch (InterruptedException ie) {
						}
						// Switches files only when the index points to a different file and every
						// byte of the current one has been sent, e.g. old length 500, filePos 500.
						if (editLogFile.length() <= filePos) {
							// check if index file is modified
							File f = getLatestEditLogFile();
							if (!f.equals(editLogFile)
									&& filePos == editLogFile.length()) {
								in.close();
								editLogFile = f;
								// The index is reread here so the next control message carries the
								// new file's number.
								curIndex = getCurrentIndex();
								in = new DataInputStream(new FileInputStream(
										editLogFile));
								int lv = 0;
								lv = in.readInt();
								filePos = 4; // 32 bit logversion
								LOG.info("Transfering new editlog file  to slave namenode : logVersion = "
										+ logVersion + " index = " + curIndex);
								sendControlMesg(out, OP_EDITLOG_TNFR, lv, curIndex);
							}
						}
						continue;
					}
					out.write(b, 0, n);
					out.flush();
					// filePos counts bytes consumed from the file including the 4-byte version, so
					// it can be compared directly with the file length.
					filePos += n;
				}
			} catch (EOFException e) {
				LOG.info("EditLogXceiver EOFException: "
						+ StringUtils.stringifyException(e));
			} catch (Exception e) {
				LOG.warn("EditLogXceiver Exception"
						+ StringUtils.stringifyException(e));
			} finally {
				// Runs on every exit, including the EOF or write error raised when the slave
				// disconnects.
				SocketConnectionUtil.closeOutputStream(out);
				SocketConnectionUtil.closeInputStream(in);
				SocketConnectionUtil.closeSocket(s);
			}
		}
	}

	/**
	 * Runs with a fresh Configuration, blocks until the server thread ends, and exits with -1 on
	 * any startup throwable.
	 */
	public static void main(String[] args) {
		try {
			FSEditLogServer editLogServer = createFSEditLogServer(args, null);
			if (editLogServer != null)
				editLogServer.join();
		} catch (Throwable e) {
			LOG.info(StringUtils.stringifyException(e));
			System.exit(-1);
		}
	}
}
