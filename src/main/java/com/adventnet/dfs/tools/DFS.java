/*
 * Command-line tool that takes a command name, a user and a service, obtains a DFS client for that
 * user and service from a pool, and runs one client operation against it. main checks the
 * server.dir property and the argument count, initializes the pool, and only then borrows a
 * client, so the pool is only touched once those checks pass. Each command checks its own argument
 * count before calling a DFSClient method or one of the private stream-copy helpers, which report
 * their own failures through printException. The borrowed client is always handed back in main's
 * finally block before the process exits.
 */
package com.adventnet.dfs.tools;

import com.adventnet.dfs.DFSClient;
import com.adventnet.dfs.DFSClientPool;
import com.adventnet.dfs.FileInfo;
import com.zoho.zdfs.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Command-line utility for the DFS client
 */
public class DFS {
	/**
	 * main method
	 * @param args is a list of command line arguments
	 */
	public static void main(String[] args) {
		// Kept null until the pool hands out a client, so the finally block can tell whether there
		// is a client to return and whether the pool was started at all.
		DFSClient dfs = null;
		try
		{
			int length = args.length;

			// Checked before the pool is initialized, so a missing property ends main with a
			// message and without System.exit.
			String homeDir = System.getProperty("server.dir");
			if(homeDir == null || homeDir.equals(""))
			{
				System.out.println("server.dir not set to DFS home, to read the dfs.properties file from conf directory, set using -Dserver.dir property");
				return;
			}

			// COMMAND, USER and SERVICE are mandatory, so every command needs at least three
			// arguments; commands without extra arguments check for exactly three.
			if(length < 3)
			{
				System.out.println("Usage: dfsclient COMMAND USER SERVICE [args]");
				return;                     
			}

			String command = args[0]; 
			// The pool must be initialized before getDFSClient is called; args[1] is the user and
			// args[2] the service for every command.
			DFSClientPool.initialize();
			dfs = DFSClientPool.getDFSClient(args[1], args[2]);

			// usage errors return, and the finally block exits; completed commands fall through to System.exit
			if (command.equalsIgnoreCase("list")) {
				if(length == 4)
				{
					list(dfs, args[3]);
				}
				else
				{
					System.out.println("Usage: dfsclient list USER SERVICE FILEPATH");
					return;
				}
			}
			else if(command.equalsIgnoreCase("read"))
			{
				if(length == 7)
				{
					// The arguments are FILEPATH, BLOCKID, DESTINATIONFILE and USEGZIP, in the
					// order read expects.
					read(dfs, args[3], args[4], args[5], args[6]);
				}
				else
				{
					System.out.println("Usage: dfsclient read USER SERVICE FILEPATH BLOCKID DESTINATIONFILE USEGZIP[true/false]");
					return;
				}
			}
			else if(command.equalsIgnoreCase("overwrite"))
			{
				if(length == 6)
				{
					// SOURCEFILE is passed as both the local file to read and the remote file
					// name.
					overwrite(dfs, args[3], args[4], args[5]);
				}
				else
				{
					System.out.println("Usage: dfsclient overwrite USER SERVICE SOURCEFILE BLOCKID USEGZIP[true/false]");
					return;
				}
			}
			else if(command.equalsIgnoreCase("write"))
			{
				if(length == 6)
				{
					write(dfs, args[3], args[4], args[5]);
				}
				else
				{
					System.out.println("Usage: dfsclient write USER SERVICE SOURCEFILE OVERWRITE USEGZIP[true/false]");
					return;
				}
			}
			else if(command.equalsIgnoreCase("writefileforblock"))
			{
				if(length == 7)
				{
					// BLOCKID comes before SOURCEFILE here, unlike the other write commands,
					// matching writeFileForBlock's parameter order.
					writeFileForBlock(dfs, args[3], args[4], args[5],args[6]);
				}
				else
				{
					System.out.println("Usage: dfsclient writefileforblock USER SERVICE BLOCKID SOURCEFILE OVERWRITE USEGZIP[true/false]");
					return;
				}
			}
			else if(command.equalsIgnoreCase("exists"))
			{
				if(length == 5)
				{
					System.out.println("Exists: " + dfs.exists(args[3],args[4]));
				}
				else
				{
					System.out.println("Usage: dfsclient exists USER SERVICE FILEPATH BLOCKID");
					return;
				}
			}
			else if(command.equalsIgnoreCase("fileinfo"))
			{
				if(length == 5)
				{
					FileInfo fileInfo = dfs.getDetail(args[3],args[4]);
					printFileInfo(fileInfo);
				}
				else
				{
					System.out.println("Usage: dfsclient fileinfo USER SERVICE FILEPATH BLOCKID");
					return;
				}
			}
			else if(command.equalsIgnoreCase("rm"))
			{
				if(length == 5)
				{
					dfs.delete(args[3],args[4]);
				}
				else
				{
					System.out.println("Usage: dfsclient rm USER SERVICE FILEPATH BLOCKID");
					return;
				}
			}
			else if(command.equalsIgnoreCase("rmdir"))
			{
				if(length == 4)
				{
					dfs.deleteDirectory(args[3]);
				}
				else
				{
					System.out.println("Usage: dfsclient rmdir USER SERVICE DIRPATH");
					return;
				}
			}
			else if(command.equalsIgnoreCase("rmdiri"))
			{
				if(length == 6)
				{
					// Boolean.parseBoolean yields true only for the text "true" in any case, so
					// any other INSTADEL value, including a typo, takes the message branch and
					// deletes nothing.
					boolean instaDelete = Boolean.parseBoolean(args[4]);
					if(instaDelete)
					{
						dfs.deleteDirectoryInstantly(args[3], Boolean.parseBoolean(args[5]));
					}
					else
					{
						System.out.println("use `rmdir` instead for normal directory deletion");
					}
				}
				else
				{
					System.out.println("Usage: dfsclient rmdiri USER SERVICE DIRPATH INSTADEL DRDEL");
					return;
				}
			}
			else if(command.equalsIgnoreCase("rmuser"))
			{
				if(length == 3)
				{
					dfs.deleteUser();
				}
				else
				{
					System.out.println("Usage: dfsclient rmuser USER SERVICE");
					return;
				}
			}
			else if(command.equalsIgnoreCase("blocklist"))
			{
				if(length == 3)
				{
					List list = dfs.getBlockList(false);
					for (int i = 0; i < list.size(); i++) {
						FileInfo fileInfo = (FileInfo) list.get(i);
						printFileInfo(fileInfo);
					}
				}
				else
				{
					System.out.println("Usage: dfsclient blocklist USER SERVICE");
					return;
				}
			}
			else if(command.equalsIgnoreCase("du"))
			{
				if(length == 3)
				{
					System.out.println("Disk Usage in bytes :: " + dfs.getDiskUsage());
				}
				else
				{
					System.out.println("Usage: dfsclient du USER SERVICE");
					return;
				}
			}
			else if(command.equalsIgnoreCase("lock"))
			{
				if(length == 3)
				{
					dfs.lock();
					System.out.println("user " + args[1] + " has been locked successfully");
				}
				else
				{
					System.out.println("Usage: dfsclient lock USER SERVICE");
					return;
				}
			}
			else if(command.equalsIgnoreCase("unlock"))
			{
				if(length == 3)
				{
					dfs.unlock();
					System.out.println("user " + args[1] + " has been unlocked successfully");
				}
				else
				{
					System.out.println("Usage: dfsclient unlock USER SERVICE");
					return;
				}
			}
			else if(command.equalsIgnoreCase("archive"))
			{
				if(length == 3)
				{
					// archive is always called with an empty string; the command takes no argument
					// for it.
					dfs.archive("");
				}
				else
				{
					System.out.println("Usage: dfsclient archive USER SERVICE");
					return;
				}
			}
			else if(command.equalsIgnoreCase("dnnames"))
			{
				if(length == 4)
				{
					System.out.println("Datanode names for block :: " + args[3] + " is :: " + String.valueOf(Arrays.asList(dfs.getDatanodeNames(args[3]))));
				}
				else
				{
					System.out.println("Usage: dfsclient dnnames USER SERVICE BLOCKID");
					return;
				}
			}
			else if(command.equalsIgnoreCase("getpath"))
			{
				if(length == 4)
				{
					System.out.println("\n" + dfs.getPathForBlock(args[3]));
				}
				else
				{
					System.out.println("Usage: dfsclient getpath USER SERVICE BLOCKID");
					return;
				}
			}

			else if(command.equalsIgnoreCase("restoreDeletedBlock"))
			{
				// Uses at least-six rather than exactly-six, so any arguments after DATE are
				// ignored.
				if(length >= 6)
				{
					System.out.println("\n" + dfs.restoreDeletedBlock(args[3],args[4], args[5]));
				}
				else
				{
					System.out.println("Usage: dfsclient restoreDeletedBlock USER SERVICE FILEPATH BLOCKID DATE");
					return;
				}
			}

			else if(command.equalsIgnoreCase("copylargefile"))
			{
				if(length >= 6)
				{
					System.out.println("copyLargeFile targetBlock:" + dfs.copyLargeFile(args[3],args[4], args[5]));
				}
				else
				{
					System.out.println("Usage: dfsclient copyLargeFile USER SERVICE SRCPATH SRCBLOCKID DESTPATH");
					return;
				}
			}

			else if(command.equalsIgnoreCase("restoreDeletedFile"))
			{
				if(length >= 8)
				{
					// NOOFFILES sets how many file names are read starting at args[7]; with
					// NOOFFILES 2 the names are args[7] and args[8]. A count larger than the names
					// supplied throws ArrayIndexOutOfBoundsException, and non-numeric text throws
					// NumberFormatException; both are printed by the outer catch.
					int noOfFiles = Integer.valueOf(args[6]);
					List<String> deletedFiles = new ArrayList<String>();
					for(int i=0; i<noOfFiles; i++) {
						deletedFiles.add(args[7+i]);
					}
					System.out.println("\n" + dfs.restoreDeletedFiles(args[3],args[4], args[5], deletedFiles));
				}
				else
				{
					System.out.println("Usage: dfsclient restoreDeletedFile USER SERVICE FILEPATH BLOCKID DATE NOOFFILES FILENAMES[]");
					return;
				}
			}
			
			else if(command.equalsIgnoreCase("readZipEntry"))
			{
				if(length == 7)
				{
					readZipEntry(dfs, args[3], args[4], args[5], args[6]);
				}
				else
				{
					System.out.println("Usage: dfsclient readZipEntry USER SERVICE FILEPATH BLOCKID DESTINATIONFILE ZIPPATH");
					return;
				}
			}
			else if (command.equalsIgnoreCase("readZipEntrySize")) {
				// More than six arguments means at least one zip path follows NOOFENTRIES.
				if (length > 6) {
					Set<String> list = new HashSet<String>();
					// NOOFENTRIES is re-parsed on every pass, and entry j is read from args[5 +
					// j]; with NOOFENTRIES 2 the paths are args[6] and args[7]. The Set drops
					// repeated paths, so duplicates are queried once.
					for (int j = 1; j <= Integer.parseInt(args[5]); j++) {
						list.add(args[5 + j]);
					}
					System.out.println(dfs.getZipEntryInfo(args[3], args[4], list));
				} else {
					System.out.println("Usage: dfsclient readZipEntrySize USER SERVICE FILEPATH BLOCKID NOOFENTRIES ZIPPATHS[]");
					return;
				}
			}
			else	
			{
				// An unknown command is not a usage error, so it falls through to the final
				// System.exit.
				System.out.println(command + " :: Command not supported, check the command name");
			}
		} 
		catch (Exception e) {
			// Failures from pool setup or from any client call made directly in main end here; the
			// finally block still returns the client.
			printException(e);
		}
		finally
		{
			try
			{
				if(dfs != null)
				{
					// Throwable is caught around the return so that a failure here still reaches
					// System.exit.
					DFSClientPool.returnDFSClient(dfs);
				}
			}
			catch(Throwable th)
			{
				printException(th);
			}
			// A usage error returns once the pool has started its non-daemon threads, which would
			// keep the process alive.
			if(dfs != null)
			{
				System.exit(0);
			}
		}
		// Reached after a completed command, or after an exception when no client was obtained;
		// the usage returns skip it.
		System.exit(0);
	}

	/**
	 * Prints a placeholder for null so a missing entry in the block list or a null getDetail
	 * result does not throw.
	 */
	private static void printFileInfo(FileInfo fileInfo)
	{
		if (fileInfo == null) {
			System.out.println("FileInfo is null");
		} else {
			System.out.println(fileInfo.toString());
		}
	}
	/**
	 * The printed size counts null entries, but null entries are skipped when printing the paths.
	 */
	private static void list(DFSClient dfs, String path) throws Exception {
		List paths = dfs.list(path);
		System.out.println("list paths size: " + paths.size());
		for (int i = 0; i < paths.size(); i++) {
			FileInfo fileinfo = (FileInfo) paths.get(i);
			if (fileinfo != null) {
				System.out.println(fileinfo.getAbsolutePath() + " " + fileinfo.toString());
			}
		}
	}

	/**
	 * Chunk size, 4096 bytes, used by both read helpers for each buffered copy from the DFS stream
	 * to the local file.
	 */
	static int bufSize = 4 * 1024;

	/**
	 * Copies one entry of a zip stored in DFS to a local file; the third argument to readZipEntry
	 * is always false. Errors are printed, not rethrown, so main still reports the command as
	 * finished.
	 */
	private static void readZipEntry(DFSClient dfs, String fileName,
			String blockId, String destination, String zipPath) {
		BufferedInputStream bi = null;
		BufferedOutputStream br = null;
		try {
			InputStream in = dfs.readZipEntry(fileName, blockId, false, zipPath);
			bi = new BufferedInputStream(in);
			br = new BufferedOutputStream(new FileOutputStream(destination));

			byte[] buffer = new byte[bufSize];
			int c = 0;
			// read returns -1 only at end of stream; each pass writes exactly the c bytes read,
			// which may be fewer than bufSize.
			while ((c = bi.read(buffer, 0, bufSize)) != -1) {
				br.write(buffer, 0, c);
			}
		} catch (Exception e) {
			printException(e);
		} finally {
			try {
				if (bi != null) bi.close();
				// Closing the buffered output flushes any bytes still held in its buffer to the
				// destination file.
				if (br != null) br.close();
			} catch (Exception e) {
				printException(e);
			}
		}
	}
	
	/**
	 * Same copy loop as readZipEntry, but USEGZIP is parsed with Boolean.valueOf, so only "true"
	 * in any case turns it on.
	 */
	private static void read(DFSClient dfs, String fileName, String blockId,
			String destination, String useGZIP) {
		BufferedInputStream bi = null;
		BufferedOutputStream br = null;
		try {
			InputStream in = dfs.read(fileName, blockId, false, Boolean.valueOf(useGZIP).booleanValue());
			bi = new BufferedInputStream(in);
			br = new BufferedOutputStream(new FileOutputStream(destination));

			byte[] buffer = new byte[bufSize];
			int c = 0;
			while ((c = bi.read(buffer, 0, bufSize)) != -1) {
				br.write(buffer, 0, c);
			}
		} catch (Exception e) {
			printException(e);
		} finally {
			try {
				if (bi != null) bi.close();
				if (br != null) br.close();
			} catch (Exception e) {
				printException(e);
			}
		}
	}

	/**
	 * Streams a local file into an existing block; the local path doubles as the remote file name,
	 * and the fixed value 3 and drwrite true are passed on every call.
	 */
	private static void overwrite(DFSClient dfs, String fileName, String blockId,String useGZip) {
		BufferedInputStream br = null;
		try {
			br = new BufferedInputStream(new FileInputStream(fileName));
			boolean drwrite = true;
			OutputStream out = dfs.overwrite(fileName,blockId, (short) 3, Boolean.valueOf(useGZip).booleanValue(), drwrite);
			int value;
			// Copies one byte at a time; the buffered input keeps this from doing one file read
			// per byte.
			while ((value = br.read()) != -1) {
				out.write(value);
			}
			// The DFS stream is closed before getBlockId is read, so the block id is printed only
			// after the write completes.
			out.close();
			System.out.println("block id : " + dfs.getBlockId());
		} catch (Exception e) {
			printException(e);
		} finally {
			try {
				if (br != null) br.close();
			} catch (Exception e) {
				printException(e);
			}
		}
	}

	/**
	 * OVERWRITE and USEGZIP are each true only for the text "true" in any case; otherwise this
	 * follows the same copy, close and block-id steps as overwrite.
	 */
	private static void write(DFSClient dfs, String fileName, String overwrite,String useGZip) {
		BufferedInputStream br = null;
		try {
			br = new BufferedInputStream(new FileInputStream(fileName));
			boolean drwrite = true;
			OutputStream out = dfs.write(fileName,Boolean.valueOf(overwrite).booleanValue(), (short) 3, Boolean.valueOf(useGZip).booleanValue(), drwrite);
			int value;
			while ((value = br.read()) != -1) {
				out.write(value);
			}
			out.close();
			System.out.println("block id : " + dfs.getBlockId());
		} catch (Exception e) {
			printException(e);
		} finally {
			try {
				if (br != null) br.close();
			} catch (Exception e) {
				printException(e);
			}
		}
	}

	/**
	 * Unlike write and overwrite, this passes drwrite false and the current time in milliseconds
	 * along with the block id.
	 */
	private static void writeFileForBlock(DFSClient dfs, String blockId,String fileName,String overwrite, String useGZip) {
		BufferedInputStream br = null;
		try {
			br = new BufferedInputStream(new FileInputStream(fileName));

			boolean drwrite = false;
			OutputStream out = dfs.writeFileForBlock(fileName,blockId,Boolean.valueOf(overwrite).booleanValue(), (short) 3,System.currentTimeMillis() ,Boolean.valueOf(useGZip).booleanValue(), drwrite);
			int value;
			while ((value = br.read()) != -1) {
				out.write(value);
			}
			out.close();
			System.out.println("block id : " + dfs.getBlockId());
		} catch (Exception e) {
			printException(e);
		} finally {
			try {
				if (br != null) br.close();
			} catch (Exception e) {
				printException(e);
			}
		}
	}

	/**
	 * Prints the exception as text on standard output, which is where all of this tool's messages
	 * go.
	 */
	static void printException(Throwable e) {
		System.out.println(StringUtils.stringifyException(e));
	}
}
