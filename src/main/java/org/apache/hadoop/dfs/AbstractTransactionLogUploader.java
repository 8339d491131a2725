/*
 * Runs as a background thread that periodically copies rotated local log files into the
 * distributed file system and then clears them locally. The constructor fixes the log and staging
 * folders. It also reads the rotation unit and length from configuration or from defaults, and
 * these set fileRotateDateFormat. Each pass of run asks the subclass for file names, uploads each
 * one that exists to the path the subclass builds, then sleeps. Transaction logs of two kinds are
 * moved into a staging folder instead of being deleted.
 */
package org.apache.hadoop.dfs;

import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.fs.Path;
import com.zoho.zdfs.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractTransactionLogUploader implements Runnable {
	public static final Log LOG = LogFactory
			.getLog("org.apache.hadoop.dfs.AbstractTransactionLogUploader");
	protected final Configuration conf = new Configuration();
	protected final String clusterIP;
	protected final String gridName;
	protected final String dcName;
	protected final URI uri;
	/**
	 * Static, so it is shared by every uploader; each constructor call overwrites the value set by
	 * the previous one.
	 */
	protected static int avatarMode;
	protected final String nameNodeIp;
	protected final String dfsLogsSrc;
	protected final String transDir;
	/**
	 * Always replaced in the constructor by determineTimeFormat, so this initial value only stands
	 * until then.
	 */
	protected String fileRotateDateFormat = "yyyy-MM-dd-HH";
	/**
	 * Rotation unit (m, h or d) with duration as its length, e.g. "m" and 15 for fifteen-minute
	 * rotation.
	 */
	protected String time;
	protected int duration;

	public AbstractTransactionLogUploader(String clusterIP, String gridName,
			String dcName, int avatarMode, String defaultTime, int defaultDuration)
					throws Exception {
		this.clusterIP = clusterIP;
		this.gridName = gridName;
		this.dcName = dcName;
		AbstractTransactionLogUploader.avatarMode = avatarMode;
		this.uri = new URI("http://" + clusterIP);
		this.nameNodeIp = InetAddress.getLocalHost().getHostName();
		String serverDir = System.getProperty("server.dir");
		// Keeps only the part before the first "bin/..", or the whole value if it has none; the
		// folder paths below assume the result ends in a slash. A missing server.dir property
		// makes this throw NullPointerException.
		serverDir = serverDir.split("bin/..")[0];
		this.dfsLogsSrc = serverDir + "logs/";
		this.transDir = serverDir + "logs/txLogs/";
		// Creates the staging folder and any missing parents, and does nothing if it already
		// exists.
		Files.createDirectories(Paths.get(transDir));
		// Calls the subclass's getLogKey while this constructor is still running, so an
		// implementation must not rely on fields the subclass constructor sets.
		this.determineTimeFormat(defaultTime, defaultDuration);
	}

	private void determineTimeFormat(String defaultTime, int defaultDuration) {
		// Get log4j2 logPattern rolling details
		String logPattern = conf.get("log4j2.log.pattern", null);
		String logKey = this.getLogKey();
		if (logPattern != null) {
			// Read the configuration and update the time, duration if it contains key
			Map<String, String> logNameVsRollingTime = Arrays
					.stream(logPattern.split(",")).map(s -> s.split(":"))
					.collect(Collectors.toMap(s -> s[0], s -> s[1]));
			if (logNameVsRollingTime.containsKey(logKey)) {
				String rollingTime = logNameVsRollingTime.get(logKey);
				// The last character is the unit and the rest is the count, so "15m" gives time
				// "m" and duration 15. A non-numeric count throws NumberFormatException.
				time = rollingTime.substring(rollingTime.length() - 1, rollingTime.length());
				duration = Integer.parseInt(rollingTime.substring(0, rollingTime.length() - 1));
			} else {
				// Use default values
				time = defaultTime;
				duration = defaultDuration;
			}
		} else {
			// Use default values
			time = defaultTime;
			duration = defaultDuration;
		}
		// Any unit other than m, h or d, whether configured or default, fails the constructor with
		// IllegalArgumentException.
		switch (time) {
		case "m":
			fileRotateDateFormat = "yyyy-MM-dd-HH-mm";
			break;
		case "h":
			fileRotateDateFormat = "yyyy-MM-dd-HH";
			break;
		case "d":
			fileRotateDateFormat = "yyyy-MM-dd";
			break;
		default:
			throw new IllegalArgumentException("Invalid time format: " + time);
		}
	}

	@Override
	public void run() {
		LOG.info(this.getClass().getSimpleName() + " THREAD STARTED ...");
		// Never returns; a failure in one pass is logged, and the next pass starts after the
		// sleep.
		while (true) {
			try {
				for (String fileName : this.getTargetFileNames()) {
					File logFile = new File(dfsLogsSrc + fileName);
					// Names whose file is absent are skipped silently, so the subclass may list
					// files that have not rotated yet.
					if (logFile.exists()) {
						this.writeIntoDFS(logFile, fileName);
					}
				}
			} catch (Exception e) {
				LOG.error("EXCEPTION WHILE CHECKING LOG FILE "
						+ this.getClass().getSimpleName() + ": " + StringUtils.stringifyException(e));
			}
			try {
				Thread.sleep(this.getSleepInterval());
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Opens a fresh file system client for each file and copies the file in 4096-byte chunks,
	 * overwriting any existing target. Only after that does it move or delete the local copy. A
	 * failure during the copy leaves the local file in place, so a later pass can retry it.
	 */
	private void writeIntoDFS(File sourceFile, String fileName) {
		DistributedFileSystem dfs = null;
		BufferedInputStream in = null;
		OutputStream out = null;
		try {
			dfs = new DistributedFileSystem();
			dfs.initialize(uri, conf, false);
			in = new BufferedInputStream(new FileInputStream(sourceFile));
			out = dfs.create(buildDFSPath(fileName), true, 4096);
			byte buffer[] = new byte[4096];
			int bytesRead = 0;
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
			}
			out.flush();
			// The streams are closed before the file is moved or deleted, and set to null so the
			// finally block does not close them twice.
			this.closeIS(in);
			this.closeOS(out);
			in = null;
			out = null;
			// For these two kinds the staging folder keeps just the latest uploaded file of each
			// kind. The earlier one is moved back to the logs folder, then the current one takes
			// its place.
			if (fileName.contains("drtransaction.log")
					|| fileName.contains("remotetransaction.log")) {
				// Move the earlier file of the same kind from transDir back to the logs folder and keep the current file in transDir
				String[] fileList = new File(transDir).list();
				if (fileList != null) {
					for (String fName : fileList) {
						if (fileName.contains("drtransaction.log")
								&& fName.contains("drtransaction.log")) {
							Files.move(Paths.get(transDir + fName), Paths.get(dfsLogsSrc + fName),
									StandardCopyOption.REPLACE_EXISTING);
						} else if (fileName.contains("remotetransaction.log")
								&& fName.contains("remotetransaction.log")) {
							Files.move(Paths.get(transDir + fName), Paths.get(dfsLogsSrc + fName),
									StandardCopyOption.REPLACE_EXISTING);
						}
					}
				}
				Files.move(sourceFile.toPath(), Paths.get(transDir + fileName),
						StandardCopyOption.REPLACE_EXISTING);
			} else {
				// Other files are removed once uploaded, so the next pass does not upload them
				// again.
				Files.delete(sourceFile.toPath());
			}
			LOG.info("UPLOADED LOG FILE TO DFS : " + fileName);
		} catch (Exception e) {
			LOG.error("EXCEPTION WHILE UPLOADING LOG FILE TO DFS: "
					+ buildDFSPath(fileName) + ", " + StringUtils.stringifyException(e));
		} finally {
			this.closeIS(in);
			this.closeOS(out);
			this.closeDFS(dfs);
		}
	}

	/**
	 * Returns the start of the previous rotation period, rounded down to a multiple of duration.
	 * Example: with unit h and duration 2 at 13:40, subtracting 2 hours gives 11:40, and 11/2*2 =
	 * 10, so the hour becomes 10. A duration of zero throws ArithmeticException.
	 */
	protected String getLogFilePattern(String timeUnit, int duration) {
        LocalDateTime currentTime = LocalDateTime.now();
        switch (timeUnit) {
            case "m":
                currentTime = currentTime.minusMinutes(duration);
                // Example: duration 15 at minute 47 gives 32 after the subtraction, and 32/15*15 =
                // 30.
                int minute = (currentTime.getMinute() / duration) * duration;
                currentTime = currentTime.withMinute(minute);
                return currentTime.format(DateTimeFormatter.ofPattern(fileRotateDateFormat));
            case "h":
                currentTime = currentTime.minusHours(duration);
                int hour = (currentTime.getHour() / duration) * duration;
                currentTime = currentTime.withHour(hour);
                return currentTime.format(DateTimeFormatter.ofPattern(fileRotateDateFormat));
            case "d":
                currentTime = currentTime.minusDays(duration);
                // Days of month start at 1, so a result of 0 is raised to 1; e.g. day 2 with
                // duration 3 gives 0, then 1.
                int day = Math.max(1, (currentTime.getDayOfMonth() / duration) * duration);
                currentTime = currentTime.withDayOfMonth(day);
                return currentTime.format(DateTimeFormatter.ofPattern(fileRotateDateFormat));
            default:
                // Reached only when timeUnit is not m, h or d; returns the current moment
                // unshifted. In every case the output format comes from the time field, not from
                // timeUnit.
                return currentTime.format(DateTimeFormatter.ofPattern(fileRotateDateFormat));
	    }
	}
	
	/**
	 * File names, relative to the logs folder, to check on each pass.
	 */
	protected abstract String[] getTargetFileNames();

	/**
	 * Key looked up in the log4j2.log.pattern map; called during construction.
	 */
	protected abstract String getLogKey();

	/**
	 * Destination for an uploaded file; also used to build the upload error message.
	 */
	protected abstract Path buildDFSPath(String fileName);

	/**
	 * Pause between passes in milliseconds: one minute unless a subclass overrides it.
	 */
	protected long getSleepInterval() {
		return 60000L;
	}

	/**
	 * The three close helpers accept null and only log failures, so the finally block in
	 * writeIntoDFS can call all of them unconditionally.
	 */
	private void closeOS(OutputStream out) {
		try {
			if (out != null) {
				out.close();
			}
		} catch (Exception e) {
			LOG.error("EXCEPTION IN closeOS METHOD WHILE CLOSING OutputStream " + StringUtils.stringifyException(e));
		}
	}

	private void closeDFS(DistributedFileSystem dfs) {
		if (dfs != null) {
			try {
				dfs.close();
			} catch (Exception e) {
				LOG.error("EXCEPTION IN closeDFS METHOD WHILE CLOSING DistributedFileSystem "
						+ StringUtils.stringifyException(e));
			}
		}
	}

	private void closeIS(BufferedInputStream in) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (Exception e) {
			LOG.error("EXCEPTION IN closeIS METHOD WHILE CLOSING BufferedInputStream "
					+ StringUtils.stringifyException(e));
		}
	}
}
