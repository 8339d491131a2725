/*
 * Keeps per-name-node bookkeeping in SQL tables: pending file writes, pending replications and
 * blocks awaiting sync, plus one shared list of name node addresses. Every method is static and
 * shares one set of connection settings, which loadDFSDBProperties fills on the first initialize
 * or getConnection call, either from given Properties or from a dfsdb.properties file; a
 * remote-site setting set and a map of index database clusters sit beside it. Table names carry a
 * suffix that formatNNString makes from the name node string, and many readers and deleters also
 * touch the same table without the suffix, merging or clearing both. Most methods that take a
 * Connection leave it open, while those that query without one open and close their own. SQL
 * errors are mostly logged and swallowed, and each statement is timed as an SQLCall when
 * instrumentation is on.
 */
package com.adventnet.dfs.util;

import com.zoho.instrument.Stats;
import com.zoho.instrument.sql.SQLCall;
import com.zoho.zdfs.conf.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.ServerInstrumentation;
import com.zoho.zdfs.util.StringUtils;

public class DFSDBUtil {
	public static final Log LOG = LogFactory
			.getLog("com.adventnet.dfs.util.DFSDBUtil");
	/**
	 * Settings for the main database. They are replaced wholesale when initialize gets a non-null
	 * Properties, and otherwise filled from dfsdb.properties.
	 */
	private static Properties dbProp = new Properties();
	/**
	 * Settings for the remote-site database, read once from remotedfsdb.properties by
	 * getRemoteSiteConnection.
	 */
	private static Properties remoteDbProp = new Properties();
	private static String url;
	private static String userName;
	private static String password;
	private static String driverName = "";
	/**
	 * Set true by loadDFSDBProperties as soon as the settings are read, even if loading the driver
	 * or creating tables fails afterwards; getConnection and getDBConfiguration check it to load
	 * lazily.
	 */
	private static boolean initialized = false;
	private static String remoteUrl;
	private static String remoteUserName;
	private static String remotePassword;
	private static String remoteDriverName = "";
	/**
	 * Set true after the first remote load attempt even when the file could not be read, so a
	 * failed read is not tried again.
	 */
	private static boolean remoteInitialized = false;
	/**
	 * Index database clusters keyed by a JDBC URL, each mapped to a list holding a user name and
	 * then a password. loadDFSDBProperties fills it and getIndexServerDBConnection reads it;
	 * entries are only ever put, never removed, so a later load adds keys or overwrites them.
	 */
	private static Map<String, List<String>> indexDBClusterDetails = new ConcurrentHashMap<>();
    /**
     * Host part of url, used only to label SQLCall timings; getHostIp sets it only while
     * instrumentation is on.
     */
    private static String mysqlHost = null;
	
	/**
	 * When false, initialize does nothing, and the pending replication adders log their arguments
	 * and return instead of writing.
	 */
	public static boolean isDBEntriesToBeAdded = true;
	/**
	 * Name node string whose formatted form suffixes the tables that createTables makes during
	 * initialize. It must be set by the constructor or setNNIP before the first initialize;
	 * otherwise createTables meets a null, which it only logs.
	 */
	private static String nnIp;
	/**
	 * The constructor only stores nnIp in the shared static field, so every instance and every
	 * static caller sees the last value set.
	 */
	public DFSDBUtil(String nnIp) {
		DFSDBUtil.nnIp = nnIp;
	}
	public static void setNNIP(String nnIP) {
		nnIp = nnIP;
	}
	public static void setDBEntryAddFlag(boolean isDBEntriesToBeAdded){
		DFSDBUtil.isDBEntriesToBeAdded = isDBEntriesToBeAdded;
	}
	
	/**
	 * Loads the settings, registers the driver class and creates the tables for nnIp on a fresh
	 * connection, then reports whether the settings were read. Any failure is logged, not thrown.
	 * Because initialized is set as soon as the settings are parsed, true can come back even when
	 * the driver or table step failed. When the flag parameter is false, it returns the current
	 * state without touching anything.
	 */
	public static boolean initialize(Properties prop, boolean isDBEntriesToBeAdded) {
	    if(!isDBEntriesToBeAdded) {
			return initialized;
		}
		LOG.info("initialize called :: "+withoutSecrets(prop));
		Connection con = null;
		try {
			loadDFSDBProperties(prop);
			Class.forName(driverName);
			// Reaching this point means loadDFSDBProperties has already set initialized, so
			// getConnection does not recurse into initialize.
			con = getConnection();
			// createTables closes con in its own finally; the close in the finally below then acts
			// on an already closed connection, which JDBC treats as a no-op.
			createTables(con,nnIp);
		} catch (Exception e) {
			LOG.warn("Exception while initializing DFS DB "
					+ StringUtils.stringifyException(e),e);
		}finally{
		  closeConnection(con);
		}
		return initialized;
	}

	// copy of the properties for logging, without the credentials
	private static Properties withoutSecrets(Properties prop) {
		if (prop == null) {
			return null;
		}
		Properties copy = new Properties();
		// putAll copies only the entries held directly in prop, not any defaults the Properties
		// was built with.
		copy.putAll(prop);
		copy.remove("password");
		// indexDBClusters is removed as well because loadDFSDBProperties reads user names and
		// passwords out of its value.
		copy.remove("indexDBClusters");
		return copy;
	}

	/**
	 * Turns a name node string into a table-name suffix by replacing every dot and colon with an
	 * underscore, so "a.b:1" becomes "a_b_1". Other characters pass through unchanged, and a null
	 * input throws NullPointerException.
	 */
	private static String formatNNString(String namenodeIp) {
		namenodeIp=namenodeIp.replace(".", "_");
		namenodeIp = namenodeIp.replace(":", "_");
		return namenodeIp;
	}

	/**
	 * Creates the three suffixed tables and the shared NAMENODELIST table when SHOW TABLES does
	 * not list them. getTableNames upper-cases the names it finds, so a suffix holding lowercase
	 * letters never matches and the CREATE runs again; IF NOT EXISTS leaves an existing table
	 * untouched in that case. The given connection is closed in finally, so callers must not use
	 * it afterwards, and all errors are logged, not thrown.
	 */
	public static void createTables(Connection con,String namenodeIp) {
		PreparedStatement prst = null;
        ResultSet rs = null;
		try
		{
			namenodeIp = formatNNString(namenodeIp);

			String sqlString = null;
			Vector<String> tableNames =getTableNames(con,namenodeIp);

			if(!tableNames.contains("PENDINGFILEWRITE_"+namenodeIp))
			{
			    String tableName = "PENDINGFILEWRITE_"+namenodeIp;
				// The unique key on BLOCKID, FILEPATH and DNTOCOPY is what lets the insert ignore
				// in addPendingFileWrite drop repeats of the same triple.
				sqlString = "CREATE TABLE IF NOT EXISTS "
						+ tableName
						+ " (FILEID INTEGER NOT NULL AUTO_INCREMENT, BLOCKID VARCHAR(30) NOT NULL, FILEPATH  VARCHAR(250)  NOT NULL , DNTOCOPY  VARCHAR(50)  NOT NULL , NAMENODE VARCHAR(50) NOT NULL, FROMTIME BIGINT NOT NULL  , PRIMARY KEY (FILEID), UNIQUE KEY `BLOCKID` (`BLOCKID`,`FILEPATH`,`DNTOCOPY`))";
					prst  = con.prepareStatement(sqlString);
					prst.executeUpdate();
					LOG.info("Table PENDINGFILEWRITE"+namenodeIp+" created successfully");
				}
			if(!tableNames.contains("PENDINGREPLICATIONFORFILE_"+namenodeIp))
			{
				String tableName = "PENDINGREPLICATIONFORFILE_"+namenodeIp;
				LOG.info("table not available... "+"PENDINGFILEREPLICATIONFORFILE_"+namenodeIp);
				// The unique key on BLOCKID, FILEPATH and SOURCEDN lets insert ignore skip
				// repeats. OVERWRITE defaults to 0, which is the value rows get when they are
				// written without that column.
				sqlString = "CREATE TABLE IF NOT EXISTS "
						+ tableName
						+ " (FILEID INTEGER NOT NULL AUTO_INCREMENT, BLOCKID VARCHAR(30) NOT NULL, FILEPATH  VARCHAR(250)  NOT NULL , SOURCEDN  VARCHAR(200)  NOT NULL , NAMENODE VARCHAR(50) NOT NULL, FROMTIME BIGINT NOT NULL  , NEEDEDCOUNT VARCHAR(5) NOT NULL, OVERWRITE INT(5) DEFAULT 0, DRWRITE INT(5) DEFAULT 0, PRIMARY KEY (FILEID), UNIQUE KEY `BLOCKID_1` (`BLOCKID`,`FILEPATH`,`SOURCEDN`))";
				// Each branch closes the statement left by an earlier branch before preparing its
				// own, so at most one statement is open at a time.
				closeStmt(prst);
				prst = con.prepareStatement(sqlString);
				prst.executeUpdate();
				LOG.info("Table PENDINGREPLICATIONFORFILE"+namenodeIp+" created successfully");
			}
			if(!tableNames.contains("BLOCKSYNC_"+namenodeIp))
			{
				String tableName = "BLOCKSYNC_"+namenodeIp;
				// BLOCKSYNC rows are unique per BLOCKID and NAMENODE pair, so the insert ignore in
				// addBlockForSync stores each pair once.
				sqlString = "CREATE TABLE IF NOT EXISTS "
						+ tableName
						+ " (BLKID INTEGER NOT NULL AUTO_INCREMENT, BLOCKID VARCHAR(30) NOT NULL, NAMENODE VARCHAR(50) NOT NULL, PRIMARY KEY (BLKID), UNIQUE KEY `BLK_ID` (`BLOCKID`,`NAMENODE`))";
				closeStmt(prst);
				prst = con.prepareStatement(sqlString);
				prst.executeUpdate();
				LOG.info("Table BLOCKSYNC"+namenodeIp+" created successfully");
			}
			if(!tableNames.contains("NAMENODELIST"))
			{
				// NAMENODELIST has no suffix: one table holds the address lists of all name nodes,
				// unique per NAMENODE and NAMENODEIP pair.
				sqlString = "CREATE TABLE IF NOT EXISTS "
						+ "NAMENODELIST"
						+ " ( NAMENODE VARCHAR(50) NOT NULL,NAMENODEIP VARCHAR(50) NOT NULL,  UNIQUE KEY `LIST_ID` (`NAMENODE`,`NAMENODEIP`))";
				closeStmt(prst);
				prst = con.prepareStatement(sqlString);
				prst.executeUpdate();
				LOG.info("Table NAMENODELIST created successfully");
			}
		}catch (Exception e) {
		    LOG.warn("Exception while initializing DFS DB "
                    + StringUtils.stringifyException(e),e);
        }finally{
          closeResultSet(rs);
          closeStmt(prst);
          closeConnection(con);
        }
	}
    /**
     * Lists every table name the connection shows, upper-cased to match the checks in
     * createTables. On any error it prints a stack trace and returns the names read so far. Only
     * the statement and result set are closed here; the connection stays with the caller.
     */
    static Vector<String> getTableNames(Connection con,String namenodeIp){
		Vector<String> tables = new Vector<String>();
		ResultSet rs = null;
		String sqlString="SHOW TABLES";
		PreparedStatement prst  = null;
		try {
			prst = con.prepareStatement(sqlString);
			rs = prst.executeQuery(sqlString);
			while (rs.next()) {
				String tableName = rs.getString(1).toUpperCase();
				tables.add(tableName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
		  closeResultSet(rs);
		  if(prst != null){
			try {
				prst.close();
			} catch (SQLException e) {
				// ignore
			}
		  }
		}
		LOG.debug("tables:: "+tables);
		return tables;
	}

	
	/**
	 * Fills the shared settings. When prop is given, it becomes dbProp; when prop is null, dbProp
	 * is loaded from dfsdb.properties, found through Configuration or else in the conf folder
	 * under the server.dir system property. It then reads url, username, password and drivername,
	 * builds indexDBClusterDetails, marks the class initialized and derives mysqlHost. A missing
	 * file throws IOException up to initialize, which logs it.
	 */
	private static void loadDFSDBProperties(Properties prop) throws IOException {
		InputStream in = null;
        FileInputStream fIn = null;
        try {
        	if(prop==null){
	          	Configuration conf = new Configuration();
				in = conf.getConfResourceAsInputStream("dfsdb.properties");
				if (in != null) {
					dbProp.
					load(conf.getConfResourceAsInputStream("dfsdb.properties"));
				} else {
					String fileName = 
					System.getProperty("server.dir") + File.separator + "conf"
							+ File.separator + "dfsdb.properties";
					fIn = new FileInputStream(fileName);
					dbProp.load(fIn);
				}
        	}else{
        		// The caller's Properties object becomes dbProp itself, so later edits the caller
        		// makes to it show up in getDBConfiguration.
        		dbProp = prop;
        	}
			LOG.debug("dbProp "+withoutSecrets(dbProp));
			url = dbProp.getProperty("url");
			userName = dbProp.getProperty("username");
			password = dbProp.getProperty("password");
			driverName = dbProp.getProperty("drivername");
			// indexDBClusters is a flat comma list read in triples: a URL, then a user name, then
			// a password.
			String indexDBDetails = dbProp.getProperty("indexDBClusters");
			if (indexDBDetails != null && !indexDBDetails.isEmpty()) {
				String[] vals = indexDBDetails.split(",");
				String key = null;
				for (int i = 0; i < vals.length; i++) {
		    		// i % 3 picks the slot: 0 starts a new key with an empty list, while 1 and 2
		    		// append to it. For "u1,a,p,u2,b,q" the map gets u1 -> [a, p] and u2 -> [b,
		    		// q]; a count that is not a multiple of three leaves the last key with a
		    		// shorter list.
		    		int rem = i%3;
		    		switch (rem) {
		    			case 0: 
		    				key = vals[i];
		        			indexDBClusterDetails.put(key,new ArrayList<String>());
		        			break;
		    			case 1:
		        			indexDBClusterDetails.get(key).add(vals[i]);
		    				break;
		    			case 2:
		        			indexDBClusterDetails.get(key).add(vals[i]);
		    				break;
	    				default:
	    					break;
		    		}
		    	}			
		    } else {
			  // Without a cluster list, the main database becomes a cluster itself, keyed by url
			  // with its own credentials, so the map holds at least this entry.
			  List<String> data = new ArrayList<>();
			  data.add(userName);
			  data.add(password);
			  indexDBClusterDetails.put(url, data);
		    }
			initialized = true;
			// getHostIp runs last because it needs url to be set already.
			getHostIp();
		}finally{
		  try{
		   if(in != null){
		    in.close();
		   }
		   if(fIn != null){
			fIn.close();
		   }
		  }catch(Exception e){
		 
		}
		}
	}
  private static void getHostIp()
  {
    try
    {
	  if(!isInstrumentationEnabled())
      {
        return;
      }
      int lastIndex = url.lastIndexOf(":");
      int index = url.indexOf("//");
      mysqlHost =  url.substring(index + 2, lastIndex);
    }
    catch(Exception ex)
    {
    }
  }
	/**
	 * Reads the remote-site settings the same way as the main ones, but only from
	 * remotedfsdb.properties. An IOException is logged at info level and leaves the remote fields
	 * as they were, which is null after a failed first read.
	 */
	private static void loadRemoteSiteDFSDBProperties() {
		InputStream in = null;
        FileInputStream fIn = null;
        try {
        	Configuration conf = new Configuration();
			in = conf.getConfResourceAsInputStream("remotedfsdb.properties");
			if (in != null) {
				remoteDbProp.
				load(conf.getConfResourceAsInputStream("remotedfsdb.properties"));
			} else {
				String fileName = 
				System.getProperty("server.dir") + File.separator + "conf"
						+ File.separator + "remotedfsdb.properties";
				fIn = new FileInputStream(fileName);
				remoteDbProp.load(fIn);
			}
			LOG.info("remotedbProp "+withoutSecrets(remoteDbProp));
			remoteUrl = remoteDbProp.getProperty("url");
			remoteUserName = remoteDbProp.getProperty("username");
			remotePassword = remoteDbProp.getProperty("password");
			remoteDriverName = remoteDbProp.getProperty("drivername");
		}catch(IOException i){
		  LOG.info("Error while loading remotedfsdb.properties file :: "+i.getMessage());
		} finally{
		  try{
		   if(in != null){
		    in.close();
		   }
		   if(fIn != null){
			fIn.close();
		   }
		  }catch(Exception e){
		 
		  }
		}
	}
  /**
   * Timing is on when either Instrumentation or ServerInstrumentation reports it; the same test
   * gates getHostIp and startSQLCall.
   */
  private static boolean isInstrumentationEnabled(){
    if(Instrumentation.isInstrumentationEnabled() || ServerInstrumentation.isInitialized())
    {
      return true;
    }
    return false;
  }

  /**
   * Starts a timing record labelled with the SQL text and mysqlHost, or returns null when
   * instrumentation is off. Many callers append their parameter values to the label with slashes,
   * so those labels change from call to call.
   */
  private static SQLCall startSQLCall(String sqlString){
    SQLCall call = null;
    if(isInstrumentationEnabled())
    {
    call = SQLCall.newInstance(null, sqlString, mysqlHost, -1L);
    call.start();
    }
    return call;
  }
  
  /**
   * Both complete overloads accept the null that startSQLCall returns when timing is off, so
   * callers never test for it; this one records the failure t.
   */
  private static void complete(SQLCall call,Throwable t){
    if(call!=null){
      call.complete(t);
    }
  }

  private static void complete(SQLCall call){
    if(call!=null){
      call.complete();
    }
  }
	/**
	 * Records that a copy of blockId for filePath is still owed to dnToCopy, stamping FROMTIME
	 * with the current milliseconds. The unique key makes insert ignore skip a row whose block,
	 * path and dnToCopy already exist, which keeps the first FROMTIME. Unlike the pending
	 * replication adders, it does not check isDBEntriesToBeAdded.
	 */
	public static void addPendingFileWrite(String blockId, String filePath,
			String dnToCopy, String nameNode) {
		String namenodeIp = formatNNString(nameNode);
		String sqlString = "insert ignore into PENDINGFILEWRITE_"+namenodeIp+" (BLOCKID,FILEPATH,DNTOCOPY,NAMENODE,FROMTIME) VALUES(?,?,?,?,?)";
		SQLCall call = startSQLCall(sqlString);
		Connection con = null;
		PreparedStatement prst = null;
		try {
			con = getConnection();
			prst = con.prepareStatement(sqlString);
			prst.setString(1, blockId);
			prst.setString(2, filePath);
			prst.setString(3, dnToCopy);
			// The raw name node string goes into NAMENODE while the table suffix uses the
			// formatted form; the readers filter on the raw string.
			prst.setString(4, nameNode);
			prst.setLong(5, System.currentTimeMillis());
			prst.execute();
			complete(call);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e),e);
			complete(call, e);
		}finally{
			closeStmt(prst);
			closeConnection(con);
		}
	}
	
	/**
	 * Removes every pending write row for this block and dnToCopy, across all file paths, and only
	 * from the suffixed table.
	 */
	public static void clearPendingFileWrites(String dnToCopy, String blockId,String namenodeIp) {
		namenodeIp = formatNNString(namenodeIp);
		String sqlString = "delete from PENDINGFILEWRITE_"+namenodeIp+" where DNTOCOPY=? and BLOCKID=?";
		SQLCall call = startSQLCall(sqlString+"/"+blockId+"/"+dnToCopy);
		Connection con = null;
		PreparedStatement prst = null;
		LOG.info(DFSLogger.getMessage("clear pendingfilewrite for", dnToCopy,
				"block id", blockId));
		try {
			con = getConnection();
			prst = con.prepareStatement(sqlString);
			prst.setString(1, dnToCopy);
			prst.setString(2, blockId);
			prst.executeUpdate();
			complete(call);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e),e);
			complete(call,e);
		}finally{
			closeStmt(prst);
			closeConnection(con);
		}
	}

	
	/**
	 * Deletes the rows for blockId and dnToCopy whose FILEPATH is one of the values in filePath, a
	 * comma list parsed by parseInList. It deletes first from the suffixed table and then from the
	 * unsuffixed one, binding one placeholder per value. The second delete reuses con from the
	 * first block and closes it at the end.
	 */
	public static void deletePendingFileWriteFiles(String dnToCopy, String blockId,
			String filePath, String namenodeIp) {
		namenodeIp = formatNNString(namenodeIp);
		List<String> filePaths = parseInList(filePath);
		StringBuilder placeholders = new StringBuilder();
		// Builds "?,?,?" for three values, so each path is bound as a parameter rather than pasted
		// into the SQL; the same placeholder text serves both deletes.
		for (int i = 0; i < filePaths.size(); i++) {
			placeholders.append(i == 0 ? "?" : ",?");
		}
		String sqlString = "delete from PENDINGFILEWRITE_"+namenodeIp+" where DNTOCOPY=? and BLOCKID=? and FILEPATH IN ("
				+ placeholders + ")";
		Connection con = null;
		PreparedStatement prst = null;
		LOG.info(DFSLogger.getMessage("deletePendingFileWrite", dnToCopy,
				"blockid", blockId, "file", filePath));
		SQLCall call = startSQLCall(sqlString+"/"+blockId+"/"+dnToCopy);
		try {
			con = getConnection();
			prst = con.prepareStatement(sqlString);
			prst.setString(1, dnToCopy);
			prst.setString(2, blockId);
			for (int i = 0; i < filePaths.size(); i++) {
				// Paths take parameters 3 onward because parameters 1 and 2 hold dnToCopy and
				// blockId.
				prst.setString(3 + i, filePaths.get(i));
			}
			prst.executeUpdate();
			complete(call);
			// The statement is closed here on success so that prst can be reassigned for the
			// second delete.
			closeStmt(prst);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e),e);
			complete(call,e);
		} 
		
		//delete from old table
		String sqlStringOld = "delete from PENDINGFILEWRITE where DNTOCOPY=? and BLOCKID=? and FILEPATH IN ("
			+ placeholders + ")";
		SQLCall call2 = startSQLCall(sqlStringOld+"/"+blockId+"/"+dnToCopy);
		try {
			prst = con.prepareStatement(sqlStringOld);
			prst.setString(1, dnToCopy);
			prst.setString(2, blockId);
			for (int i = 0; i < filePaths.size(); i++) {
				prst.setString(3 + i, filePaths.get(i));
			}
			prst.executeUpdate();
			complete(call2);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e),e);
			complete(call2,e);
		}finally{
			closeStmt(prst);
			closeConnection(con);
		}
	}

	// splits a comma separated list of (optionally quoted) values into its values
	private static List<String> parseInList(String list) {
		List<String> values = new ArrayList<String>();
		int i = 0;
		int n = list.length();
		// Walks the string once, skipping separators and blanks between values. A value that opens
		// with a single or double quote runs to the matching quote: a backslash takes the next
		// character literally, a doubled quote stands for one quote, and anything after the
		// closing quote up to the next comma is dropped. An unquoted value runs to the next comma
		// and is trimmed. For example, 'a,b', c ,"d""e" gives three values: a,b then c then d"e.
		while (i < n) {
			char c = list.charAt(i);
			if (Character.isWhitespace(c) || c == ',') {
				i++;
				continue;
			}
			StringBuilder sb = new StringBuilder();
			if (c == '\'' || c == '"') {
				char q = c;
				i++;
				while (i < n) {
					char ch = list.charAt(i);
					// The i + 1 < n test keeps a trailing backslash from reading past the end;
					// such a backslash falls through to the plain append.
					if (ch == '\\' && i + 1 < n) {
						sb.append(list.charAt(i + 1));
						i += 2;
					} else if (ch == q && i + 1 < n && list.charAt(i + 1) == q) {
						sb.append(q);
						i += 2;
					} else if (ch == q) {
						i++;
						break;
					} else {
						sb.append(ch);
						i++;
					}
				}
				// An unterminated quote leaves i at n, so this loop and the outer one both stop
				// and the value read so far is kept.
				while (i < n && list.charAt(i) != ',') {
					i++;
				}
			} else {
				int end = list.indexOf(',', i);
				// With no more commas, the value runs to the end of the string.
				if (end < 0) {
					end = n;
				}
				sb.append(list.substring(i, end).trim());
				i = end;
			}
			// An empty unquoted value never appears, because commas and blanks are skipped first,
			// but a quoted '' still adds an empty string.
			values.add(sb.toString());
		}
		return values;
	}

	/**
	 * Drops the row for this file and block for every dnToCopy, and only from the suffixed table.
	 */
	public static void deleteFromPendingFileWrite(String filePath, String blockId,String namenodeIp) {
		namenodeIp = formatNNString(namenodeIp);
		LOG.info(DFSLogger.getMessage("deleteFromPendingFileWrite", filePath,
				"BLOCK", blockId));
		String sqlString = "delete from PENDINGFILEWRITE_"+namenodeIp+" where FILEPATH=? and BLOCKID=?";
		SQLCall call = startSQLCall(sqlString+"/"+filePath+"/"+blockId);
		Connection con = null;
		PreparedStatement prst = null;
		try {
			con = getConnection();
			prst = con.prepareStatement(sqlString);
			prst.setString(1, filePath);
			prst.setString(2, blockId);
			prst.executeUpdate();
			complete(call);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e),e);
			complete(call, e);
		}finally{
			closeStmt(prst);
			closeConnection(con);
		}
	}

	/**
	 * Returns the distinct blocks that still have pending writes for nameNode: the suffixed table
	 * first, then any block from the unsuffixed table that is not already listed. Errors in either
	 * query are logged, and the blocks read so far are returned.
	 */
	public static Vector<String> getPendingBlocks(String nameNode) {
		String namenodeIp = formatNNString(nameNode);
		LOG.info(DFSLogger.getMessage("getPendingBlocks", nameNode));
		Vector<String> pendingBlocks = new Vector<String>();
		String sqlString = "select distinct(BLOCKID) from PENDINGFILEWRITE_"+namenodeIp+" where NAMENODE=?";
		SQLCall call = startSQLCall(sqlString+"/"+nameNode);
		Connection con = null;
		PreparedStatement prst = null;
		ResultSet rs = null;
		try {
			con = getConnection();
			prst = con.prepareStatement(sqlString);
			prst.setString(1, nameNode);
			rs = prst.executeQuery();
			while (rs.next()) {
				pendingBlocks.add(rs.getString(1));
			}
			complete(call);
			// Closed here on success so that prst and rs can be reassigned by the second query;
			// the finally below closes the second pair and the connection.
			closeResultSet(rs);
			closeStmt(prst);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e),e);
			complete(call, e);
		} 
		
		//fetch from old table
		String sqlStringOld = "select distinct(BLOCKID) from PENDINGFILEWRITE where NAMENODE=?";
		SQLCall call2 = startSQLCall(sqlStringOld+"/"+nameNode);
		try {
			prst = con.prepareStatement(sqlStringOld);
			prst.setString(1, nameNode);
			rs = prst.executeQuery();
			while (rs.next()) {
				// Vector.contains is a linear scan, so the merge costs the product of the two
				// result sizes; it keeps each block once.
				if(!pendingBlocks.contains(rs.getString(1))){
				    pendingBlocks.add(rs.getString(1));
				}
			}
			complete(call2);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e),e);
			complete(call2,e);
		}finally{
			closeResultSet(rs);
			closeStmt(prst);
			closeConnection(con);
		}
		
		LOG.info(DFSLogger.getMessage("pending Blocks", pendingBlocks.size()));
		return pendingBlocks;
	}

	/**
	 * Uses the same two-table merge as getPendingBlocks to give each distinct dnToCopy that is
	 * still owed this block.
	 */
	public static Vector<String> getPendingDNToCopy(String blockId, String nameNode) {
		String namenodeIp = formatNNString(nameNode);
		Vector<String> pendingDNs = new Vector<String>();
		String sqlString = "select distinct(DNTOCOPY) from PENDINGFILEWRITE_"+namenodeIp+" where BLOCKID=? and NAMENODE=?";
		SQLCall call = startSQLCall(sqlString+"/"+blockId+"/"+nameNode);
		Connection con = null;
		PreparedStatement prst = null;
		ResultSet rs = null;
		try {
			con = getConnection();
			prst = con.prepareStatement(sqlString);
			prst.setString(1, blockId);
			prst.setString(2, nameNode);
			rs = prst.executeQuery();
			while (rs.next()) {
				pendingDNs.add(rs.getString(1));
			}
			complete(call);
			closeResultSet(rs);
			closeStmt(prst);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e),e);
			complete(call, e);
		} 
		
		//old table
		String sqlStringOld = "select distinct(DNTOCOPY) from PENDINGFILEWRITE where BLOCKID=? and NAMENODE=?";
		SQLCall call2 = startSQLCall(sqlStringOld+"/"+blockId+"/"+nameNode);
		try {
			prst = con.prepareStatement(sqlStringOld);
			prst.setString(1, blockId);
			prst.setString(2, nameNode);
			rs = prst.executeQuery();
			while (rs.next()) {
				if(!pendingDNs.contains(rs.getString(1))){
				    pendingDNs.add(rs.getString(1));
				}
			}
			complete(call2);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e),e);
			complete(call2,e);
		}finally{
			closeResultSet(rs);
			closeStmt(prst);
			closeConnection(con);
		}

		LOG.info(DFSLogger.getMessage("pending DNs", pendingDNs));
		return pendingDNs;
	}

	/**
	 * Lists the file paths owed for one block and dnToCopy. Rows from both tables are appended
	 * without a duplicate check, so a path present in both tables appears twice.
	 */
	public static Vector<String> getPendingFileWrites(String blockId, String dnToCopy, String nameNode) {
		Vector<String> pendingFile = new Vector<String>();
		String namenodeIp = formatNNString(nameNode);
		String sqlString = "select FILEPATH from PENDINGFILEWRITE_"+namenodeIp+" where BLOCKID=? and DNTOCOPY=? and NAMENODE=?";
		SQLCall call = startSQLCall(sqlString+"/"+blockId+"/"+nameNode+"/"+dnToCopy);
		Connection con = null;
		PreparedStatement prst = null;
		ResultSet rs = null;
		try {
			con = getConnection();
			prst = con.prepareStatement(sqlString);
			prst.setString(1, blockId);
			prst.setString(2, dnToCopy);
			prst.setString(3, nameNode);
			rs = prst.executeQuery();
			while (rs.next()) {
				pendingFile.add(rs.getString(1));
			}
			complete(call);
			closeResultSet(rs);
			closeStmt(prst);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e),e);
			complete(call, e);
		} 
		
		//old table
		String sqlStringOld = "select FILEPATH from PENDINGFILEWRITE where BLOCKID=? and DNTOCOPY=? and NAMENODE=?";
		SQLCall call2 = startSQLCall(sqlStringOld+"/"+blockId+"/"+nameNode+"/"+dnToCopy);
		try {
			prst = con.prepareStatement(sqlStringOld);
			prst.setString(1, blockId);
			prst.setString(2, dnToCopy);
			prst.setString(3, nameNode);
			rs = prst.executeQuery();
			while (rs.next()) {
				pendingFile.add(rs.getString(1));
			}
			complete(call2);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e),e);
			complete(call2,e);
		}finally{
			closeResultSet(rs);
			closeStmt(prst);
			closeConnection(con);
		}
		LOG.debug(DFSLogger.getMessage("pending file", pendingFile.size()));
		return pendingFile;
	}

	/**
	 * Opens a new connection from the shared settings on every call, loading them first if needed;
	 * the caller owns the connection and must close it. setLoginTimeout is a JVM-wide
	 * DriverManager setting, so the 15 seconds also apply to other connections made through
	 * DriverManager.
	 */
	public static Connection getConnection() throws SQLException{
		if(!initialized){
			initialize(null,isDBEntriesToBeAdded);
		}
		DriverManager.setLoginTimeout(15);
		return DriverManager.getConnection(url, userName,password);
	}
	
	/**
	 * Opens a connection to any database, registering driverName first; it neither reads nor
	 * changes the shared settings.
	 */
	public static Connection getConnection(String url,String userName,String password,String driverName) throws Exception{
		Class.forName(driverName);
		DriverManager.setLoginTimeout(15);
		return DriverManager.getConnection(url, userName,password);
	}
	
	/**
	 * Loads the remote settings on first use only; later calls reuse them, even if that first load
	 * failed.
	 */
	private static Connection getRemoteSiteConnection() throws SQLException {
		if(!remoteInitialized){
			loadRemoteSiteDFSDBProperties();
			remoteInitialized = true;
		}
		DriverManager.setLoginTimeout(15);
		return DriverManager.getConnection(remoteUrl, remoteUserName,remotePassword);
	}
	
	private static Connection getIndexServerDBConnection(String indexDB, String tableName) throws SQLException {
		boolean breakAtOne = (indexDBClusterDetails.size() == 1);
		Connection con = null;
		for (Map.Entry<String,List<String>> indexDBClusterDetail : indexDBClusterDetails.entrySet()) {
			String indexUrl = indexDBClusterDetail.getKey();
			indexUrl = indexUrl.substring(0, indexUrl.lastIndexOf('/') + 1);
			indexUrl = indexUrl + indexDB;
			LOG.info("indexUrl :: "+indexUrl);
			String indexUserName = indexDBClusterDetail.getValue().get(0);
			String indexPassword = indexDBClusterDetail.getValue().get(1);
			DriverManager.setLoginTimeout(15);
			con = DriverManager.getConnection(indexUrl, indexUserName,indexPassword);
			if (!breakAtOne && !checkTableAndReturnConn(con, tableName)) {
				continue;
			}
			return con;
		}
		return null;
	}

	/**
	 * Probes a table with select count(*). True means the query ran and con stays open for the
	 * caller; false means it failed and con has already been closed here.
	 */
	private static boolean checkTableAndReturnConn(Connection con, String tableName) {
		PreparedStatement prst = null;
        ResultSet rs = null;
		boolean found = false;
		try {
			String query = "select count(*) from "+tableName;
			SQLCall call = startSQLCall(query);
			prst  = con.prepareStatement(query);
			rs = prst.executeQuery(query);
			found = true;
			complete(call);
		}catch (Exception e) {
		} finally{
		  closeResultSet(rs);
		  closeStmt(prst);
		  if(!found){
			closeConnection(con);
		  }	
		}
		return found;
	}

	/**
	 * The three close helpers accept null and swallow SQLException, so they can sit in finally
	 * blocks without hiding an earlier error.
	 */
	private static void closeConnection(Connection con) {
		if (con!=null)
        {
          try
          {
            con.close();
          }
          catch(SQLException e)
          {}
       }
	}

	private static void closeResultSet(ResultSet rs) {
		try
          {
            if(rs != null)
            {
              rs.close();
            }
          }
          catch(SQLException e)
          {}
	}

	private static void closeStmt(Statement stmt) {
		try
        {
          if(stmt != null)
          {
            stmt.close();
          }
        }
        catch(SQLException e)
        {}
		finally {
			stmt=null;
		}
	}

	/**
	 * This overload and the next one default overwrite to false. This one passes on to the
	 * three-flag overload, which then uses a null connection.
	 */
	public static void addPendingReplicationForFile(String blockId,
			String filePath, String sourceDN, String nameNode,
			String neededCount, boolean remoteWrite) {
		addPendingReplicationForFile(blockId, filePath, sourceDN, nameNode,
				neededCount, remoteWrite, false);
	}

	/**
	 * Uses the caller's connection, leaving it open, with overwrite false.
	 */
	public static void addPendingReplicationForFile(Connection con,
			String blockId, String filePath, String sourceDN, String nameNode,
			String neededCount, boolean remoteWrite) {
		addPendingReplicationForFile(con, blockId, filePath, sourceDN, nameNode,
				neededCount, remoteWrite, false);
	}

	/**
	 * Passes a null connection, so the full method picks the remote-site or main connection by
	 * remoteWrite and closes it itself.
	 */
	public static void addPendingReplicationForFile(String blockId,
			String filePath, String sourceDN, String nameNode,
			String neededCount, boolean remoteWrite, boolean overwrite) {
		addPendingReplicationForFile(null, blockId, filePath, sourceDN,
				nameNode, neededCount, remoteWrite, overwrite);
	}

	/**
	 * Writes many pending replication rows in JDBC batches. Each entry is a space-separated line
	 * split into at most nine fields: fields 2 to 7 are the block id, sourceDN, name node, needed
	 * count, and the Y flags for remote write and overwrite; field 8 holds the rest of the line.
	 * Remote and main rows go to separate statements, each opened on first need. Unlike the
	 * single-row method, it rethrows any failure after logging, and it does nothing when
	 * isDBEntriesToBeAdded is false.
	 */
	public static void addPendingReplicationForFileBatch(List<String> batchList,
			String nameNode) throws Exception {
		if (!isDBEntriesToBeAdded) {
			LOG.info(" addPendingReplicationForFile :: isDBEntriesToBeAdded :: false :: batchList : "
					+ batchList
					+ ", nameNode : "
					+ nameNode);
			return;
		}
		// The table suffix comes from the nameNode argument, while each row's NAMENODE value comes
		// from field 4 of its own line.
		String namenodeIp = formatNNString(nameNode);
		String sqlString = "insert ignore into PENDINGREPLICATIONFORFILE_"
				+ namenodeIp
				+ " (BLOCKID,FILEPATH,SOURCEDN,NAMENODE,FROMTIME,NEEDEDCOUNT,OVERWRITE) VALUES( ?,?,?,?,?,?,?)";
		SQLCall call = startSQLCall(sqlString);
		Connection remoteCon = null;
		Connection mainCon = null;
		int batchCount = 0;

		PreparedStatement prst = null;
		PreparedStatement prstMain = null;
		PreparedStatement prstRemote = null;

		try {
			for (int rowIndex = 0; rowIndex < batchList.size(); rowIndex++) {
				try {
					// The limit of 9 keeps spaces inside the file name: "a b blk dn nn 2 N Y
					// dir/my file" gives params[8] = "dir/my file", remote write false and
					// overwrite true.
					String[] params = batchList.get(rowIndex).split(" ", 9);
					if (params.length < 9) {
						// no entry, such as the blank line PendingFileReplLogUploader logs to roll the log
						LOG.info("Not a pending replication entry: " + batchList.get(rowIndex));
						continue;
					}
					String blockId = params[2];
					String sourceDN = params[3];
					String nameNodeStr = params[4];
					String neededCount = params[5];
					// Only an exact "Y" sets a flag; any other text, including a lowercase y,
					// means false.
					boolean remoteWrite = params[6].equals("Y");
					boolean overwrite = params[7].equals("Y");
					int owrite = overwrite ? 1 : 0;
					String fName = params[8];
					// prst just points at whichever of the two statements this row belongs to, so
					// rows for both databases can be interleaved in one list.
					if (remoteWrite) {
						if (remoteCon == null) {
							remoteCon = getRemoteSiteConnection();
							prstRemote = remoteCon.prepareStatement(sqlString);
						}
						prst = prstRemote;
					} else {
						if(mainCon ==  null){
							mainCon = getConnection();
							prstMain = mainCon.prepareStatement(sqlString);
						}
						prst = prstMain;
					}
					// An atomic write lists several files after the marker: "ATOMICWRITE##f1##f2"
					// splits into [ATOMICWRITE, f1, f2] and adds one row each for f1 and f2, all
					// sharing this line's block and flags.
					if (fName.startsWith("ATOMICWRITE##")) {
						String[] filenames = fName.split("##");
						for (int i = 1; i < filenames.length; i++) {
							prst.setString(1, blockId);
							prst.setString(2, filenames[i]);
							// sortIps puts the source list in a fixed order, so the same set of
							// sources written in another order still hits the unique key and is
							// ignored.
							prst.setString(3, sortIps(sourceDN));
							prst.setString(4, nameNodeStr);
							prst.setLong(5, System.currentTimeMillis());
							prst.setString(6, neededCount);
							// OVERWRITE is bound as the text "1" or "0" for the integer column.
							prst.setString(7, String.valueOf(owrite));
							prst.addBatch();
							batchCount++;
						}
					} else {
						prst.setString(1, blockId);
						prst.setString(2, fName);
						prst.setString(3, sortIps(sourceDN));
						prst.setString(4, nameNodeStr);
						prst.setLong(5, System.currentTimeMillis());
						prst.setString(6, neededCount);
						prst.setString(7, String.valueOf(owrite));
						prst.addBatch();
						batchCount++;
					}
					// Both pending batches are flushed whenever the running row count is an exact
					// multiple of 300. An atomic line adds several rows at once and can step past
					// a multiple; then the flush waits for a later exact hit or for the final
					// flush below.
					if (batchCount % 300 == 0) {
						if (prstRemote != null) {
							prstRemote.executeBatch();
						}
						if (prstMain != null) {
							prstMain.executeBatch();
						}
					} 
				} catch (Exception e) {
					throw e;
				}
			}
			// Sends whatever rows are left after the last 300-row flush.
			if (prstRemote != null) {
				prstRemote.executeBatch();
			}
			if (prstMain != null) {
				prstMain.executeBatch();
			}
			
			// Counts every row queued, including those flushed inside the loop, in one Stats
			// increment.
			Stats.increment("AddPendingReplForFile",
					System.currentTimeMillis(), batchCount);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call, e);
			throw e;
		} finally {
			closeStmt(prst);
			closeConnection(mainCon);
			closeConnection(remoteCon);
		}
	}


	/**
	 * Inserts one pending replication row, which is ignored if the block, path and sorted sourceDN
	 * already exist. With overwrite, the OVERWRITE column is written as 1; without it, the column
	 * is left out and takes the table default of 0, hence two SQL texts and a seventh parameter
	 * only in the first. A null con makes it open the remote-site or main connection by
	 * remoteWrite and close it afterwards, while a given con is left open. Errors are logged, not
	 * thrown.
	 */
	public static void addPendingReplicationForFile(Connection con,
			String blockId, String filePath, String sourceDN, String nameNode,
			String neededCount, boolean remoteWrite, boolean overwrite) {
		if (!isDBEntriesToBeAdded) {
			LOG.info(" addPendingReplicationForFile :: isDBEntriesToBeAdded :: false :: blockId : "
					+ blockId
					+ ", filePath : "
					+ filePath
					+ ", sourceDN : "
					+ sourceDN
					+ ", nameNode : "
					+ nameNode
					+ ", neededCount : "
					+ neededCount
					+ ", remoteWrite : "
					+ remoteWrite
					+ ", overWrite : "
					+ overwrite);
			return;
		}
		LOG.info(DFSLogger.getMessage("addPendingReplicationForFile :: ",
				blockId, "file", filePath, "source dn", sourceDN, "overwrite",
				overwrite, "remote write", remoteWrite));
		int owrite = overwrite ? 1 : 0;
		String namenodeIp = formatNNString(nameNode);
		String sqlString;
		if (overwrite) {
			sqlString = "insert ignore into PENDINGREPLICATIONFORFILE_"
					+ namenodeIp
					+ " (BLOCKID,FILEPATH,SOURCEDN,NAMENODE,FROMTIME,NEEDEDCOUNT,OVERWRITE) VALUES( ?,?,?,?,?,?,?)";
		} else {
			sqlString = "insert ignore into PENDINGREPLICATIONFORFILE_"
					+ namenodeIp
					+ " (BLOCKID,FILEPATH,SOURCEDN,NAMENODE,FROMTIME,NEEDEDCOUNT) VALUES(?,?,?,?,?,?)";
		}
		SQLCall call = startSQLCall(sqlString);
		PreparedStatement prst = null;
		// Captured before con may be replaced below, so that only a connection opened here is
		// closed in finally.
		boolean ownConnection = (con == null);

		try {
			if (con == null) {
				if (remoteWrite) {
					con = getRemoteSiteConnection();
				} else {
					con = getConnection();
				}
			}
			prst = con.prepareStatement(sqlString);
			prst.setString(1, blockId);
			prst.setString(2, filePath);
			prst.setString(3, sortIps(sourceDN));
			prst.setString(4, nameNode);
			prst.setLong(5, System.currentTimeMillis());
			prst.setString(6, neededCount);
			if (overwrite) {
				prst.setString(7, String.valueOf(owrite));
			}
			prst.execute();
			complete(call);
			Stats.increment("AddPendingReplForFile",
					System.currentTimeMillis(), 1L);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call, e);
		} finally {
			closeStmt(prst);
			if (ownConnection) {
				closeConnection(con);
			}
		}
	}

	/**
	 * Returns the comma-separated list in ascending string order, so "c,a,b" becomes "a,b,c",
	 * while a single value comes back unchanged. The sorted list's toString gives "[a, b, c]";
	 * spaces are then removed and the brackets cut off, so any spaces inside the values are
	 * removed too. On any exception the original string is returned.
	 */
	private static String sortIps(String sourceDN) {
		try {
			StringTokenizer tokens = new StringTokenizer(sourceDN, ",");
			if(tokens.countTokens() <= 1) {
				return sourceDN;
			}
			ArrayList<String> arr = new ArrayList<String>();
			while(tokens.hasMoreTokens()){
				String token =  tokens.nextToken();
				arr.add(token);
			}
			Collections.sort(arr);
			String arrStr = arr.toString().replace(" ", "");
			return arrStr.substring(1, arrStr.length() - 1);
		} catch (Exception e) {
			LOG.info("Exception in sorting ips:"+sourceDN+" "+StringUtils.stringifyException(e));
		}
		return sourceDN;
	}

	/**
	 * Adds up the FILEPATH row counts for nameNode from the suffixed and unsuffixed tables, on the
	 * caller's connection, which is left open. count starts at -1 and the first result replaces
	 * it, so 7 and 2 rows give 9; if the first query fails or returns no row, the sum starts from
	 * -1. Query errors are logged, not thrown.
	 */
	public static Long getPendingReplicationFileCount(Connection con, String nameNode) throws Exception {
		LOG.info(DFSLogger.getMessage("getPendingReplicationBlocks ", nameNode));
		String namenodeIp = formatNNString(nameNode);
		String sqlString = "select count(FILEPATH) from PENDINGREPLICATIONFORFILE_" + namenodeIp + " where NAMENODE=?";
		SQLCall call = startSQLCall(sqlString + "/" + nameNode);
		PreparedStatement prst = null;
		ResultSet rs = null;
		long count = -1;
		try {
			prst = con.prepareStatement(sqlString);
			prst.setString(1, nameNode);
			rs = prst.executeQuery();
			if(rs.next()){
				count =  rs.getLong(1);
			}
			complete(call);
			closeResultSet(rs);
			closeStmt(prst);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call, e);
		}
		// fetch data from old table
		String sqlStringOld = "select count(FILEPATH) from PENDINGREPLICATIONFORFILE where NAMENODE=?";
		SQLCall call2 = startSQLCall(sqlStringOld + "/" + nameNode);
		try {
			prst = con.prepareStatement(sqlStringOld);
			prst.setString(1, nameNode);
			rs = prst.executeQuery();
			if(rs.next()){
				count += rs.getLong(1);
			}
			complete(call2);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call2, e);
		} finally {
			closeResultSet(rs);
			closeStmt(prst);
		}

		LOG.info(DFSLogger.getMessage("pending Replication File Count", count));
		return count;
	}
	
	/**
	 * Same two-table sum as getPendingReplicationFileCount, but counting distinct block ids; a
	 * block present in both tables is counted once per table.
	 */
	public static Long getPendingReplicationBlockCount(Connection con, String nameNode) throws Exception {
		LOG.info(DFSLogger.getMessage("getPendingReplicationBlocksCount ", nameNode));
		String namenodeIp = formatNNString(nameNode);
		String sqlString = "select count(distinct(BLOCKID)) from PENDINGREPLICATIONFORFILE_" + namenodeIp + " where NAMENODE=?";
		SQLCall call = startSQLCall(sqlString + "/" + nameNode);
		PreparedStatement prst = null;
		ResultSet rs = null;
		long count = -1;
		try {
			prst = con.prepareStatement(sqlString);
			prst.setString(1, nameNode);
			rs = prst.executeQuery();
			if(rs.next()){
				count =  rs.getLong(1);
			}
			complete(call);
			closeResultSet(rs);
			closeStmt(prst);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call, e);
		}
		// fetch data from old table
		String sqlStringOld = "select count(distinct(BLOCKID)) from PENDINGREPLICATIONFORFILE where NAMENODE=?";
		SQLCall call2 = startSQLCall(sqlStringOld + "/" + nameNode);
		try {
			prst = con.prepareStatement(sqlStringOld);
			prst.setString(1, nameNode);
			rs = prst.executeQuery();
			if(rs.next()){
				count += rs.getLong(1);
			}
			complete(call2);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call2, e);
		} finally {
			closeResultSet(rs);
			closeStmt(prst);
		}

		LOG.info(DFSLogger.getMessage("pending Replication Block Count", count));
		return count;
	}

	/**
	 * Same two-table sum over the BLOCKSYNC tables, counting the distinct blocks awaiting sync for
	 * nameNode.
	 */
	public static Long getBlockSyncCount(Connection con, String nameNode) throws Exception {
		LOG.info(DFSLogger.getMessage("getBlockSyncCount ", nameNode));
		String namenodeIp = formatNNString(nameNode);
		String sqlString = "select count(distinct(BLOCKID)) from BLOCKSYNC_" + namenodeIp + " where NAMENODE=?";
		SQLCall call = startSQLCall(sqlString + "/" + nameNode);
		PreparedStatement prst = null;
		ResultSet rs = null;
		long count = -1;
		try {
			prst = con.prepareStatement(sqlString);
			prst.setString(1, nameNode);
			rs = prst.executeQuery();
			if(rs.next()){
				count =  rs.getLong(1);
			}
			complete(call);
			closeResultSet(rs);
			closeStmt(prst);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call, e);
		}
		// fetch data from old table
		String sqlStringOld = "select count(distinct(BLOCKID)) from BLOCKSYNC where NAMENODE=?";
		SQLCall call2 = startSQLCall(sqlStringOld + "/" + nameNode);
		try {
			prst = con.prepareStatement(sqlStringOld);
			prst.setString(1, nameNode);
			rs = prst.executeQuery();
			if(rs.next()){
				count += rs.getLong(1);
			}
			complete(call2);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call2, e);
		} finally {
			closeResultSet(rs);
			closeStmt(prst);
		}

		LOG.info(DFSLogger.getMessage("Block Sync Count", count));
		return count;
	}
	/**
	 * Returns the distinct blocks with pending replications for nameNode from both tables, merged
	 * without repeats, on the caller's open connection.
	 */
	public static Vector<String> getPendingReplicationBlocks(Connection con, String nameNode) throws Exception {
		LOG.info(DFSLogger.getMessage("getPendingReplicationBlocks ", nameNode));
		Vector<String> pendingBlocks = new Vector<String>();
		String namenodeIp = formatNNString(nameNode);
		String sqlString = "select distinct(BLOCKID) from PENDINGREPLICATIONFORFILE_" + namenodeIp + " where NAMENODE=?";
		SQLCall call = startSQLCall(sqlString + "/" + nameNode);
		PreparedStatement prst = null;
		ResultSet rs = null;
		try {
			prst = con.prepareStatement(sqlString);
			prst.setString(1, nameNode);
			rs = prst.executeQuery();
			while (rs.next()) {
				pendingBlocks.add(rs.getString(1));
			}
			complete(call);
			closeResultSet(rs);
			closeStmt(prst);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call, e);
		}

		// fetch data from old table
		String sqlStringOld = "select distinct(BLOCKID) from PENDINGREPLICATIONFORFILE where NAMENODE=?";
		SQLCall call2 = startSQLCall(sqlStringOld + "/" + nameNode);
		try {
			prst = con.prepareStatement(sqlStringOld);
			prst.setString(1, nameNode);
			rs = prst.executeQuery();
			while (rs.next()) {
				if (!pendingBlocks.contains(rs.getString(1))) {
					pendingBlocks.add(rs.getString(1));
				}
			}
			complete(call2);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call2, e);
		} finally {
			closeResultSet(rs);
			closeStmt(prst);
		}

		LOG.info(DFSLogger.getMessage("pending Replication Blocks", pendingBlocks));
		return pendingBlocks;
	}

	/**
	 * Each query is limited to one row, so the result holds at most two source strings: one from
	 * the suffixed table and, if it differs, one from the unsuffixed table. There is no ORDER BY,
	 * so which row comes back for a block with several SOURCEDN values is not fixed.
	 */
	public static Vector<String> getSourceDNToCopyFrom(Connection con,
			String blockId, String nameNode) throws Exception {
		Vector<String> sourceDNs = new Vector<String>();
		String namenodeIp = formatNNString(nameNode);
		String sqlString = "select distinct(SOURCEDN) from PENDINGREPLICATIONFORFILE_"+namenodeIp+" where BLOCKID=? and NAMENODE=? limit 1";
		SQLCall call = startSQLCall(sqlString+"/"+nameNode+"/"+blockId);
		PreparedStatement prst = null;
		ResultSet rs = null;
		try {
			prst = con.prepareStatement(sqlString);
			prst.setString(1, blockId);
			prst.setString(2, nameNode);
			rs = prst.executeQuery();

			while (rs.next()) {
				String s = rs.getString(1);
				sourceDNs.add(s);
			}
			complete(call);
			closeResultSet(rs);
			closeStmt(prst);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call, e);
		} 

		// fetch from old table
		String sqlStringOld = "select distinct(SOURCEDN) from PENDINGREPLICATIONFORFILE where BLOCKID=? and NAMENODE=? limit 1";
		SQLCall call2 = startSQLCall(sqlStringOld + "/" + nameNode + "/" + blockId);
		try {
			prst = con.prepareStatement(sqlStringOld);
			prst.setString(1, blockId);
			prst.setString(2, nameNode);
			rs = prst.executeQuery();
			while (rs.next()) {
				String s = rs.getString(1);
				if (!sourceDNs.contains(s)) {
					sourceDNs.add(s);
				}
			}
			complete(call2);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call2, e);
		} finally {
			closeResultSet(rs);
			closeStmt(prst);
		}
		LOG.debug(DFSLogger.getMessage("SOURCE DNs", sourceDNs));
		return sourceDNs;
	}

	/**
	 * Returns every FILEPATH for the block from both tables, appended without a duplicate check.
	 */
	public static Vector<String> getPendingReplicationFiles(Connection con,
			String blockId, String nameNode) throws Exception {
		Vector<String> pendingFile = new Vector<String>();
		String namenodeIp = formatNNString(nameNode);
		String sqlString = "select FILEPATH from PENDINGREPLICATIONFORFILE_"
				+ namenodeIp + " where BLOCKID=? and NAMENODE=?";
		SQLCall call = startSQLCall(sqlString+"/"+nameNode+"/"+blockId);
		PreparedStatement prst = null;
		ResultSet rs = null;
		try {
			prst = con.prepareStatement(sqlString);
			prst.setString(1, blockId);
			prst.setString(2, nameNode);
			rs = prst.executeQuery();
			while (rs.next()) {
				pendingFile.add(rs.getString(1));
			}
			complete(call);
			closeResultSet(rs);
			closeStmt(prst);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call, e);
		} 

		// fetch pending list form old table
		String sqlStringOld = "select FILEPATH from PENDINGREPLICATIONFORFILE"
				+ " where BLOCKID=? and NAMENODE=?";
		SQLCall call2 = startSQLCall(sqlStringOld+"/"+nameNode+"/"+blockId);
		try {
			prst = con.prepareStatement(sqlStringOld);
			prst.setString(1, blockId);
			prst.setString(2, nameNode);
			rs = prst.executeQuery();
			while (rs.next()) {
				pendingFile.add(rs.getString(1));
			}
			complete(call2);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call2, e);
		} finally {
			closeResultSet(rs);
			closeStmt(prst);
		}
		LOG.debug(DFSLogger.getMessage("pending replication files :: ",pendingFile.size()));
		return pendingFile;
	}
	
	/**
	 * Like the overload above, but limited to rows whose SOURCEDN equals sourceDN exactly, so the
	 * caller must pass the sorted form that the adders stored.
	 */
	public static Vector<String> getPendingReplicationFiles(Connection con,
			String blockId,String sourceDN, String nameNode) throws Exception {
		Vector<String> pendingFile = new Vector<String>();
		String namenodeIp = formatNNString(nameNode);
		String sqlString = "select FILEPATH from PENDINGREPLICATIONFORFILE_"
				+ namenodeIp + " where BLOCKID=? and SOURCEDN=? and NAMENODE=?";
		SQLCall call = startSQLCall(sqlString+"/"+nameNode+"/"+blockId+"/"+sourceDN);
		PreparedStatement prst = null;
		ResultSet rs = null;
		try {
			prst = con.prepareStatement(sqlString);
			prst.setString(1, blockId);
			prst.setString(2, sourceDN);
			prst.setString(3, nameNode);
			rs = prst.executeQuery();
			while (rs.next()) {
				pendingFile.add(rs.getString(1));
			}
			complete(call);
			closeResultSet(rs);
			closeStmt(prst);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call, e);
		} 

		// fetch pending list form old table
		String sqlStringOld = "select FILEPATH from PENDINGREPLICATIONFORFILE"
				+ " where BLOCKID=? and SOURCEDN=? and NAMENODE=?";
		SQLCall call2 = startSQLCall(sqlStringOld+"/"+nameNode+"/"+blockId+"/"+sourceDN);
		try {
			prst = con.prepareStatement(sqlStringOld);
			prst.setString(1, blockId);
			prst.setString(2, sourceDN);
			prst.setString(3, nameNode);
			rs = prst.executeQuery();
			while (rs.next()) {
				pendingFile.add(rs.getString(1));
			}
			complete(call2);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call2, e);
		} finally {
			closeResultSet(rs);
			closeStmt(prst);
		}
		LOG.debug(DFSLogger.getMessage("pending replication files :: ",pendingFile.size()));
		return pendingFile;
	}
	/**
	 * Maps each file path to a source, for rows flagged OVERWRITE=1. Rows arrive newest FROMTIME
	 * first and only the first row per path is kept, so each path gets its latest source. The
	 * suffixed table is read first, so its entry wins over one in the unsuffixed table. The
	 * HashMap itself keeps no order.
	 */
	public static HashMap<String,String> getPendingReplicationFilesWithPriority(Connection con,
			String blockId, String nameNode) throws Exception {
		HashMap<String,String> pendingFileVsDN=new HashMap<String,String>();
		String namenodeIp = formatNNString(nameNode);
		String sqlString = "SELECT FILEPATH,SOURCEDN from PENDINGREPLICATIONFORFILE_"
			+ namenodeIp + " where BLOCKID=? and NAMENODE=? and OVERWRITE=1 ORDER BY FROMTIME DESC";
		SQLCall call = startSQLCall(sqlString+"/"+nameNode+"/"+blockId);
		PreparedStatement prst = null;
		ResultSet rs = null;
		String fileName;
		String srcDN;
		try {
			prst = con.prepareStatement(sqlString);
			prst.setString(1, blockId);
			prst.setString(2, nameNode);
			rs = prst.executeQuery();
			while (rs.next()) {
				srcDN=rs.getString(2);
				fileName=rs.getString(1);
				if(!pendingFileVsDN.containsKey(fileName)){
				    pendingFileVsDN.put(fileName,srcDN );
				}
			}
			complete(call);
			closeResultSet(rs);
			closeStmt(prst);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call, e);
		} 

		// fetch pending list form old table
		String sqlStringOld = "SELECT FILEPATH,SOURCEDN from PENDINGREPLICATIONFORFILE"
			+ " where BLOCKID=? and NAMENODE=? and OVERWRITE=1 ORDER BY FROMTIME DESC";
		SQLCall call2 = startSQLCall(sqlStringOld+"/"+nameNode+"/"+blockId);
		try {
			prst = con.prepareStatement(sqlStringOld);
			prst.setString(1, blockId);
			prst.setString(2, nameNode);
			rs = prst.executeQuery();
			while (rs.next()) {
				srcDN=rs.getString(2);
				fileName=rs.getString(1);
				if(!pendingFileVsDN.containsKey(fileName)){
				    pendingFileVsDN.put(fileName,srcDN );
				}
			}
			complete(call2);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call2, e);
		} finally {
			closeResultSet(rs);
			closeStmt(prst);
		}
		LOG.debug(DFSLogger.getMessage("pending replication files :: ",pendingFileVsDN.size()));
		return pendingFileVsDN;
	}
	/**
	 * Reads only the suffixed table, returning the paths oldest first by FROMTIME for one block
	 * and the exact sourceDN string.
	 */
	public static Vector<String> getPendingReplicationFilesInOrder(Connection con,
			String blockId,String sourceDN, String nameNode) throws Exception {
		Vector<String> pendingFile = new Vector<String>();
		String namenodeIp = formatNNString(nameNode);
		String sqlString = "select FILEPATH from PENDINGREPLICATIONFORFILE_"
				+ namenodeIp + " where BLOCKID=? and SOURCEDN=? and NAMENODE=? ORDER BY FROMTIME";
		SQLCall call = startSQLCall(sqlString+"/"+nameNode+"/"+blockId+"/"+sourceDN);
		PreparedStatement prst = null;
		ResultSet rs = null;
		try {
			prst = con.prepareStatement(sqlString);
			prst.setString(1, blockId);
			prst.setString(2, sourceDN);
			prst.setString(3, nameNode);
			rs = prst.executeQuery();
			while (rs.next()) {
				pendingFile.add(rs.getString(1));
			}
			complete(call);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call, e);
		} finally {
			closeResultSet(rs);
			closeStmt(prst);
		}
		LOG.debug(DFSLogger.getMessage("pending replication files :: ",pendingFile.size()));
		return pendingFile;
	}
	

	/**
	 * For each pending path of the block that is also in fileNames, records one finished copy at
	 * currentDN through updatePendingReplicationFiles. synchronized makes calls of this method in
	 * one JVM take turns, so two of them cannot read the same NEEDEDCOUNT and both write the same
	 * decrement. Errors are logged, and the connection is closed.
	 */
	public static synchronized void clearPendingReplicationFiles(String blockId, String nameNode, Vector<String> fileNames, String currentDN) {
		Connection con = null;
		try
        {
          con = getConnection();
          // The path list comes from both tables, but updatePendingReplicationFiles reads only the
          // suffixed one, so a path found only in the unsuffixed table meets a null count there
          // and is skipped.
          Vector<String> pendingFiles=getPendingReplicationFiles(con,blockId,nameNode);
          if(!pendingFiles.isEmpty()){
        	for(int i=0;i<pendingFiles.size();i++){
        	   String fileName=pendingFiles.elementAt(i);  
        	   if(fileNames.contains(fileName)){
        		   updatePendingReplicationFiles(con,blockId,nameNode,fileName,currentDN);
        	   }
        	}	
          }
        } catch (Exception e) {
          LOG.warn(StringUtils.stringifyException(e), e);
        }
        finally{
        	closeConnection(con);
        }
	}

	/**
	 * Reads NEEDEDCOUNT and SOURCEDN for one path of the block; if several rows match, the last
	 * one read wins. At a count of 1 or less, the path is deleted from both tables; otherwise the
	 * count drops by one and currentDN is appended to SOURCEDN in both tables. For NEEDEDCOUNT
	 * "3", SOURCEDN "a" and currentDN "b", the row becomes "2" and "a,b". A non-numeric count
	 * throws NumberFormatException, which is logged.
	 */
	private static void updatePendingReplicationFiles(Connection con,
			String blockId, String nameNode, String filePath, String currentDN) throws Exception {
		LOG.info(DFSLogger.getMessage("updatePendingReplicationForFiles", filePath,
				"blockId", blockId));
		String namenodeIp = formatNNString(nameNode);
		String sqlString = "select NEEDEDCOUNT,SOURCEDN from PENDINGREPLICATIONFORFILE_"
				+ namenodeIp
				+ " where BLOCKID=? and NAMENODE=? and FILEPATH=?";
		SQLCall call = startSQLCall(sqlString+"/"+nameNode+"/"+blockId+"/"+currentDN);
		PreparedStatement prst = null;
		ResultSet rs = null;
		try {
			prst = con.prepareStatement(sqlString);
			prst.setString(1, blockId);
			prst.setString(2, nameNode);
			prst.setString(3, filePath);
			rs = prst.executeQuery();

			String neededCount = null;
			String sourceDN= null;
			while (rs.next()) {
        	    neededCount = rs.getString(1);
        	    sourceDN= rs.getString(2);
			}
			complete(call);
			int count = 0;
			// With no matching row there is nothing to update; the finally still closes rs and
			// prst on this early return.
			if (neededCount == null) {
				LOG.info("neededCount is null, hence returning ");
				return; 
			}
			count = Integer.parseInt(neededCount);
			LOG.info(DFSLogger.getMessage("count ", count));
			if (count <= 1) {
				deleteFromPendingReplicationFiles(con, blockId, filePath, nameNode);
			} else {
                sourceDN=sourceDN+","+currentDN;
				updatePendingReplicationForFiles(con, blockId, filePath,
                    new Integer(count - 1).toString(),sourceDN,nameNode);
			}
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call, e);
		} finally {
			closeResultSet(rs);
			closeStmt(prst);
		}
	}

	/**
	 * Deletes one path of the block from the suffixed table and then the unsuffixed one, on a
	 * connection it opens and closes; NAMENODE is not part of the filter.
	 */
	public static void deleteFromPendingReplicationFiles(String blockId, String filePath,String namenodeIp) {
		LOG.info(DFSLogger.getMessage("deleteFromPendingReplicationForFiles ", filePath));
		namenodeIp = formatNNString(namenodeIp);
		String sqlString = "delete from PENDINGREPLICATIONFORFILE_"
				+ namenodeIp + " where BLOCKID=? AND FILEPATH=?";
		SQLCall call = startSQLCall(sqlString+"/"+blockId+"/"+filePath);
		Connection con = null;
		PreparedStatement prst = null;
		try {
			con = getConnection();
			prst = con.prepareStatement(sqlString);
			prst.setString(1, blockId);
			prst.setString(2, filePath);
			prst.executeUpdate();
			complete(call);
			closeStmt(prst);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call,e);
		}
		// clear from old table
		String sqlStringOld = "delete from PENDINGREPLICATIONFORFILE where BLOCKID=? AND FILEPATH=?";
		SQLCall call2 = startSQLCall(sqlStringOld+"/"+blockId+"/"+filePath);
		try {
			prst = con.prepareStatement(sqlStringOld);
			prst.setString(1, blockId);
			prst.setString(2, filePath);
			prst.executeUpdate();
			complete(call2);
			Stats.increment("DeletePendingReplForFile", System.currentTimeMillis(), 1L);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call2, e);
		} finally {
			closeStmt(prst);
			closeConnection(con);
		}
	}
	
	/**
	 * Deletes, with one statement per table, every row of the block whose path is in files. Commas
	 * inside names would split FIND_IN_SET's comma list, so both sides swap them for '|': files
	 * [x, "y,z"] become "x,y|z", and a stored "y,z" compares as "y|z" and matches. An empty files
	 * list makes deleteCharAt(-1) throw before any SQL runs. The caller's connection is left open.
	 */
	public static void deleteFromPendingReplicationFiles(Connection con,String blockId, List<String> files,String namenodeIp)
	{
		String filePath=null;
		StringBuilder stringBuilder = new StringBuilder();
		for(String file:files)
		{
			stringBuilder.append(file.replaceAll(",", "|"));
			stringBuilder.append(",");
		}
		stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		filePath =stringBuilder.toString();
		LOG.debug(DFSLogger.getMessage("deleteFromPendingReplicationForFiles ", filePath));
		namenodeIp = formatNNString(namenodeIp);
		String sqlString = "delete from PENDINGREPLICATIONFORFILE_"
			+ namenodeIp + " where BLOCKID=? AND FIND_IN_SET(replace(FILEPATH,\",\",\"|\"),?)";
		SQLCall call = startSQLCall(sqlString+"/"+blockId+"/"+filePath);
		PreparedStatement prst = null;
		try {
			prst = con.prepareStatement(sqlString);
			prst.setString(1, blockId);
			prst.setString(2, filePath);
			prst.executeUpdate();
			complete(call);
			closeStmt(prst);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call,e);
		}
		// clear from old table
		String sqlStringOld = "delete from PENDINGREPLICATIONFORFILE where BLOCKID=? AND FIND_IN_SET(replace(FILEPATH,\",\",\"|\"),?)";
		SQLCall call2 = startSQLCall(sqlStringOld+"/"+blockId+"/"+filePath);
		try {
			prst = con.prepareStatement(sqlStringOld);
			prst.setString(1, blockId);
			prst.setString(2, filePath);
			prst.executeUpdate();
			complete(call2);
			Stats.increment("DeletePendingReplForFile", System.currentTimeMillis(), 1L);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call2, e);
		} finally {
			closeStmt(prst);
		}
    }
	/**
	 * Deletes a single path on the caller's connection, otherwise working like the overload that
	 * opens its own; the connection stays open.
	 */
	public static void deleteFromPendingReplicationFiles(Connection con, String blockId,
			String filePath,String namenodeIp) throws Exception {
		LOG.info(DFSLogger.getMessage("deleteFromPendingReplicationForFiles ", filePath));
		namenodeIp = formatNNString(namenodeIp);
		String sqlString = "delete from PENDINGREPLICATIONFORFILE_"
				+ namenodeIp + " where BLOCKID=? AND FILEPATH=?";
		SQLCall call = startSQLCall(sqlString+"/"+blockId+"/"+filePath);
		PreparedStatement prst = null;
		try {
			prst = con.prepareStatement(sqlString);
			prst.setString(1, blockId);
			prst.setString(2, filePath);
			prst.executeUpdate();
			complete(call);
			closeStmt(prst);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call,e);
		}
		// clear from old table
		String sqlStringOld = "delete from PENDINGREPLICATIONFORFILE where BLOCKID=? AND FILEPATH=?";
		SQLCall call2 = startSQLCall(sqlStringOld+"/"+blockId+"/"+filePath);
		try {
			prst = con.prepareStatement(sqlStringOld);
			prst.setString(1, blockId);
			prst.setString(2, filePath);
			prst.executeUpdate();
			complete(call2);
			Stats.increment("DeleteFilePendingReplForFile", System.currentTimeMillis(), 1L);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call2, e);
		} finally {
			closeStmt(prst);
		}
	}

	/**
	 * Removes every pending replication row of the block for nameNodeStr from both tables,
	 * whatever its path or source.
	 */
	public static void deleteBlockFromPendingReplicationFiles(Connection con,
			String blockId, String nameNodeStr) throws Exception {
		LOG.info(DFSLogger.getMessage("deleteFromPendingReplicationForFiles ", blockId,
				nameNodeStr));
		String namenodeIp = formatNNString(nameNodeStr);
		String sqlString = "delete from PENDINGREPLICATIONFORFILE_"+namenodeIp+ " where BLOCKID=? AND NAMENODE=?";
		SQLCall call = startSQLCall(sqlString+"/"+nameNodeStr+"/"+blockId);
		PreparedStatement prst = null;
		try {
			prst = con.prepareStatement(sqlString);
			prst.setString(1, blockId);
			prst.setString(2, nameNodeStr);
			prst.executeUpdate();
			complete(call);
			closeStmt(prst);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call,e);
		}

		// clear all entries from old table
		String sqlStringOld = "delete from PENDINGREPLICATIONFORFILE where BLOCKID=? AND NAMENODE=?";
		SQLCall call2 = startSQLCall(sqlStringOld+"/"+nameNodeStr+"/"+blockId);
		try {
			prst = con.prepareStatement(sqlStringOld);
			prst.setString(1, blockId);
			prst.setString(2, nameNodeStr);
			prst.executeUpdate();
			complete(call2);
			Stats.increment("DeleteBlockPendingReplForFile", System.currentTimeMillis(), 1L);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call2, e);
		} finally {
			closeStmt(prst);
		}
	}
	/**
	 * Like the list delete above, but limited to nameNodeStr and to rows whose FROMTIME, in the
	 * milliseconds the adders stamp, is below olderthan. No SQLCall timing is recorded here, and
	 * an empty files list throws before any SQL runs.
	 */
	public static void deleteOldFromPendingReplicationFiles(Connection con, String nameNodeStr, String blockId, List<String> files , long olderthan)
	{
		String filePath=null;
		StringBuilder stringBuilder = new StringBuilder();
		String namenodeIp = formatNNString(nameNodeStr);
		for(String file:files)
		{
			stringBuilder.append(file.replaceAll(",", "|"));
			stringBuilder.append(",");
		}
		stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		filePath =stringBuilder.toString();
		LOG.debug(DFSLogger.getMessage("deleteFromPendingReplicationForFiles ", filePath));
		String sqlString = "delete from PENDINGREPLICATIONFORFILE_"
			+ namenodeIp + " where NAMENODE=? AND BLOCKID=? AND FIND_IN_SET(replace(FILEPATH,\",\",\"|\"),?) AND FROMTIME < ?";
		PreparedStatement prst = null;
		try {
			prst = con.prepareStatement(sqlString);
			prst.setString(1, nameNodeStr);
			prst.setString(2, blockId);
			prst.setString(3, filePath);
			prst.setLong(4, olderthan);
			prst.executeUpdate();
			closeStmt(prst);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
		}
		
		// clear from old table
		String sqlStringOld = "delete from PENDINGREPLICATIONFORFILE where NAMENODE=? AND BLOCKID=? AND FIND_IN_SET(replace(FILEPATH,\",\",\"|\"),?) AND FROMTIME < ?";
		try {
			prst = con.prepareStatement(sqlStringOld);
			prst.setString(1, nameNodeStr);
			prst.setString(2, blockId);
			prst.setString(3, filePath);
			prst.setLong(4, olderthan);
			prst.executeUpdate();
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
		} finally {
			closeStmt(prst);
		}
    }

	/**
	 * Removes the block's rows whose SOURCEDN equals sourceDn exactly, from both tables.
	 */
	public static void deleteBlockFromPendingReplicationFiles(Connection con,
			String blockId, String nameNodeStr, String sourceDn) throws Exception {
		LOG.info(DFSLogger.getMessage("deleteFromPendingReplicationForFiles ", blockId,
				nameNodeStr,sourceDn));
		String namenodeIp = formatNNString(nameNodeStr);
		String sqlString = "delete from PENDINGREPLICATIONFORFILE_"
				+ namenodeIp
				+ " where BLOCKID=? AND SOURCEDN=? AND NAMENODE=?";
		SQLCall call = startSQLCall(sqlString+"/"+nameNodeStr+"/"+blockId+"/"+sourceDn);
		PreparedStatement prst = null;
		try {
			prst = con.prepareStatement(sqlString);
			prst.setString(1, blockId);
			prst.setString(2, sourceDn);
			prst.setString(3, nameNodeStr);
			prst.executeUpdate();
			complete(call);
			closeStmt(prst);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call,e);
		}

		// clear all entries from old table
		String sqlStringOld = "delete from PENDINGREPLICATIONFORFILE where BLOCKID=? AND SOURCEDN=? AND NAMENODE=?";
		SQLCall call2 = startSQLCall(sqlStringOld+"/"+nameNodeStr+"/"+blockId+"/"+sourceDn);
		try {
			prst = con.prepareStatement(sqlStringOld);
			prst.setString(1, blockId);
			prst.setString(2, sourceDn);
			prst.setString(3, nameNodeStr);
			prst.executeUpdate();
			complete(call2);
			Stats.increment("DeleteBlockPendingReplForFile", System.currentTimeMillis(), 1L);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call2, e);
		} finally {
			closeStmt(prst);
		}
	}

	/**
	 * Takes sourceDn out of the block's source lists. Rows whose whole SOURCEDN is sourceDn are
	 * deleted; in the remaining rows, "sourceDn," and then ",sourceDn" are replaced with nothing.
	 * The second assignment sees the result of the first, so removing "b" from "a,b,c" gives "a,c"
	 * after the first replace, and the second finds nothing. All steps run on the one connection
	 * opened here.
	 */
	public static void updateSourceDnforBlock(String blockId, String nameNodeStr, String sourceDn) {
		LOG.info(DFSLogger.getMessage("deleteFromPendingReplicationForFiles ", blockId,
				nameNodeStr,sourceDn));
		String namenodeIp = formatNNString(nameNodeStr);
		String sqlString = "update PENDINGREPLICATIONFORFILE_"+ namenodeIp+" set SOURCEDN = replace(SOURCEDN,?,''), SOURCEDN = replace(SOURCEDN,?,'') where BLOCKID=? and NAMENODE=?";
		SQLCall call = startSQLCall(sqlString+"/"+nameNodeStr+"/"+blockId+"/"+sourceDn);
		Connection con = null;
		PreparedStatement prst = null;
		try {
			con = getConnection();
			// Deleting the exact matches first handles the one case both replacements miss: a lone
			// "b" contains neither "b," nor ",b".
			deleteBlockFromPendingReplicationFiles(con, blockId, nameNodeStr, sourceDn);
			prst = con.prepareStatement(sqlString);
			prst.setString(1, sourceDn+",");
			prst.setString(2, ","+sourceDn);
			prst.setString(3, blockId);
			prst.setString(4, nameNodeStr);
			prst.executeUpdate();
			complete(call);
			closeStmt(prst);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call,e);
		}
		
		// update old table
		String sqlStringOld = "update PENDINGREPLICATIONFORFILE set SOURCEDN = replace(SOURCEDN,?,''), SOURCEDN = replace(SOURCEDN,?,'') where BLOCKID=? and NAMENODE=?";
		SQLCall call2 = startSQLCall(sqlStringOld + "/" + nameNodeStr
					+ "/" + blockId + "/" + sourceDn);
		try {
			deleteBlockFromPendingReplicationFiles(con, blockId, nameNodeStr,
					sourceDn);
			prst = con.prepareStatement(sqlStringOld);
			prst.setString(1, sourceDn + ",");
			prst.setString(2, "," + sourceDn);
			prst.setString(3, blockId);
			prst.setString(4, nameNodeStr);
			prst.executeUpdate();
			complete(call2);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call2, e);
		} finally {
			closeStmt(prst);
			closeConnection(con);
		}
	}

	/**
	 * Sets a path's NEEDEDCOUNT and SOURCEDN in both tables, on the caller's connection, which
	 * stays open. NAMENODE is not in the filter, so every row with this block and path changes
	 * together.
	 */
	public static void updatePendingReplicationForFiles(Connection con,
			String blockId, String filePath, String neededCount,String sourceDN,String nameNode) {
		LOG.debug(DFSLogger.getMessage("updatePFF ", filePath, "neededCount",neededCount,"source",sourceDN));
		String namenodeIp = formatNNString(nameNode);
		String sqlString = "update PENDINGREPLICATIONFORFILE_"
				+ namenodeIp
				+ " set NEEDEDCOUNT=? "
				+ ", SOURCEDN=? "
				+ "where BLOCKID=? AND FILEPATH=?";
		LOG.debug("sql:: "+sqlString);
		SQLCall call = startSQLCall(sqlString+"/"+filePath+"/"+blockId+"/"+sourceDN);
		PreparedStatement prst = null;
		try {
			prst = con.prepareStatement(sqlString);
			prst.setString(1, neededCount);
			prst.setString(2, sourceDN);
			prst.setString(3, blockId);
			prst.setString(4, filePath);
			prst.executeUpdate();
			complete(call);
			closeStmt(prst);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call, e);
		}
		
		// update into old table
		String sqlStringOld = "update PENDINGREPLICATIONFORFILE set NEEDEDCOUNT=? , SOURCEDN=? where BLOCKID=? AND FILEPATH=?";
		LOG.debug("sql:: "+sqlStringOld);
		SQLCall call2 = startSQLCall(sqlStringOld+"/"+filePath+"/"+blockId+"/"+sourceDN);
		try {
			prst = con.prepareStatement(sqlStringOld);
			prst.setString(1, neededCount);
			prst.setString(2, sourceDN);
			prst.setString(3, blockId);
			prst.setString(4, filePath);
			prst.executeUpdate();
			complete(call2);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call2, e);
		} finally {
			closeStmt(prst);
		}
	}

	/**
	 * Queues a block for sync; the unique key on BLOCKID and NAMENODE makes insert ignore keep
	 * each pair once. Errors are logged at info level.
	 */
	public static void addBlockForSync(String blockId, String nameNode) {
		LOG.info(DFSLogger.getMessage("addBlockForSync", blockId, "name node",
				nameNode));
		String namenodeIp = formatNNString(nameNode);
		String sqlString = "insert ignore into BLOCKSYNC_" + namenodeIp
				+ " (BLOCKID, NAMENODE) VALUES (?,?)";
		SQLCall call = startSQLCall(sqlString);
		Connection con = null;
		PreparedStatement prst = null;
		try {
			con = getConnection();
			prst = con.prepareStatement(sqlString);
			prst.setString(1, blockId);
			prst.setString(2, nameNode);
			prst.execute();
			complete(call);
		} catch (Exception e) {
			LOG.info(StringUtils.stringifyException(e), e);
			complete(call, e);
		} finally {
			closeStmt(prst);
			closeConnection(con);
		}

	}

	   /**
	    * Runs the same insert on the caller's connection, which stays open.
	    */
	   public static void addBlockForSync(Connection con, String blockId,
				String nameNode) {
			LOG.info(DFSLogger.getMessage("addBlockForSync", blockId, "name node",
					nameNode));
			String namenodeIp = formatNNString(nameNode);
			String sqlString = "insert ignore into BLOCKSYNC_" + namenodeIp
					+ " (BLOCKID, NAMENODE) VALUES (?,?)";
			SQLCall call = startSQLCall(sqlString);
			PreparedStatement prst = null;
			try {
				prst = con.prepareStatement(sqlString);
				prst.setString(1, blockId);
				prst.setString(2, nameNode);
				prst.execute();
				complete(call);
			} catch (Exception e) {
				LOG.info(StringUtils.stringifyException(e), e);
				complete(call, e);
			} finally {
				closeStmt(prst);
			}

		}
	/**
	 * Returns up to 100 distinct blocks from each table, so up to 200 in all, merged without
	 * repeats. There is no ORDER BY, so which blocks make up each 100 is not fixed.
	 */
	public static Vector<String> getBlocksToSync(String nameNode) {
		LOG.info(DFSLogger.getMessage("getBlocksToSync", nameNode));
		Vector<String> syncBlocks = new Vector<String>();
		String namenodeIp = formatNNString(nameNode);
		String sqlString = "select distinct(BLOCKID) from BLOCKSYNC_"
			+ namenodeIp + " where NAMENODE = ? LIMIT 100";
		SQLCall call = startSQLCall(sqlString+"/"+nameNode);
		Connection con = null;
		PreparedStatement prst = null;
		ResultSet rs = null;
		try {
			con = getConnection();
			prst = con.prepareStatement(sqlString);
			prst.setString(1, nameNode);
			rs = prst.executeQuery();
			while (rs.next()) {
				syncBlocks.add(rs.getString(1));
			}
			complete(call);
			closeResultSet(rs);
			closeStmt(prst);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call, e);
		}

		//fetch block list from old table
		String sqlStringOld = "select distinct(BLOCKID) from BLOCKSYNC where NAMENODE = ? LIMIT 100";
		SQLCall call2 = startSQLCall(sqlStringOld+"/"+nameNode);
		try {
			prst = con.prepareStatement(sqlStringOld);
			prst.setString(1, nameNode);
			rs = prst.executeQuery();
			while (rs.next()) {
				if(!syncBlocks.contains(rs.getString(1))){
				  syncBlocks.add(rs.getString(1));
				}
			}
			complete(call2);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call2, e);
		} finally {
			closeResultSet(rs);
			closeStmt(prst);
			closeConnection(con);
		}

		LOG.info(DFSLogger.getMessage("sync Blocks", syncBlocks));
		return syncBlocks;
	}

	/**
	 * Removes the block for nameNodeStr from both sync tables.
	 */
	public static void deleteFromBlockSync(String blockId, String nameNodeStr) {
		String namenodeIp = formatNNString(nameNodeStr);
		LOG.info(DFSLogger.getMessage("deleteFromBlockSync", blockId));
		String sqlString = "delete from BLOCKSYNC_"
			+ namenodeIp + " where BLOCKID = ? AND NAMENODE = ?";
		SQLCall call = startSQLCall(sqlString+"/"+nameNodeStr+"/"+blockId);
		Connection con = null;
		PreparedStatement prst = null;
		try {
			con = getConnection();
			prst = con.prepareStatement(sqlString);
			prst.setString(1, blockId);
			prst.setString(2, nameNodeStr);
			prst.executeUpdate();
			complete(call);
			closeStmt(prst);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call, e);
		}
		
		// clear from old table
		String sqlStringOld = "delete from BLOCKSYNC where BLOCKID = ? AND NAMENODE = ?";
		SQLCall call2 = startSQLCall(sqlStringOld+"/"+nameNodeStr+"/"+blockId);
		try {
			prst = con.prepareStatement(sqlStringOld);
			prst.setString(1, blockId);
			prst.setString(2, nameNodeStr);
			prst.executeUpdate();
			complete(call2);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call2, e);
		} finally {
			closeStmt(prst);
			closeConnection(con);
		}
	}

	/**
	 * Reads the distinct blocks from the DocumentChangeCollector table named for the part of
	 * deadDataNodeName before its first colon, with dots turned into underscores, so "a.b:1" gives
	 * DocumentChangeCollector_a_b. The connection comes from getIndexServerDBConnection for
	 * database indexDB. A name without a colon throws StringIndexOutOfBoundsException before the
	 * try block; a null connection from the lookup ends in the catch block and gives an empty
	 * result.
	 */
	public static Vector<String> getDeadDataNodeBlocks(String deadDataNodeName, String indexDB) {
		LOG.info(DFSLogger.getMessage("getDeadDataNodeBlocks",
				deadDataNodeName));
		Vector<String> deadBlocks = new Vector<String>();
		String tableName = "DocumentChangeCollector_"
			    + deadDataNodeName.substring(0, deadDataNodeName.indexOf(":"))
							.replace(".", "_");
		String query = "select distinct(BLOCKID) from "+tableName;
		SQLCall call = startSQLCall(query);
		LOG.info(DFSLogger.getMessage("query", query));
		Connection con = null;
		PreparedStatement prst = null;
		ResultSet rs = null;
		try {
			con = getIndexServerDBConnection(indexDB, tableName);
			prst = con.prepareStatement(query);
			rs = prst.executeQuery();
			while (rs.next()) {
				deadBlocks.add(rs.getString(1));
			}
			complete(call);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call, e);
		} finally {
			closeResultSet(rs);
			closeStmt(prst);
			closeConnection(con);
		}

		LOG.info(DFSLogger.getMessage("Dead DataNode Name blocks", deadBlocks.size()));
		return deadBlocks;
	}

	/**
	 * Returns the shared dbProp itself, not a copy, loading it first if needed; edits to it change
	 * dbProp but not the url and credentials already read from it.
	 */
	public static Properties getDBConfiguration()
	{
		if(!initialized){
			initialize(null,isDBEntriesToBeAdded);
		}
		return dbProp;
	}
	/**
	 * Adds a name node address; insert ignore leaves an existing NAMENODE and NAMENODEIP pair as
	 * it is. Errors are logged at info level.
	 */
	public static void addNameNodeIp(String nameNode,String nameNodeIp) 
	{
		String sqlString = "insert ignore into NAMENODELIST(NAMENODE,NAMENODEIP) VALUES(?,?)";
		SQLCall call = startSQLCall(sqlString+"/"+nameNode+"/"+nameNodeIp);
		Connection con = null;
		PreparedStatement prst = null;
		try {
			con = getConnection();
			prst = con.prepareStatement(sqlString);
			prst.setString(1, nameNode);
			prst.setString(2, nameNodeIp);
			prst.execute();
			LOG.info("Added in NameNodeList Table::-->ClUSTERIP-->"
					+ nameNode + "    NameNodeIp-->" + nameNodeIp);
			complete(call);
		} catch (Exception e) {
			LOG.info(StringUtils.stringifyException(e), e);
			complete(call,e);
		} finally {
			closeStmt(prst);
			closeConnection(con);
		}
	}

	/**
	 * "all", in any letter case, removes every address of nameNode; any other value removes just
	 * that one pair. A null nameNodeIp throws NullPointerException before the try block.
	 */
	public static void deleteFromNameNodelist(String nameNode, String nameNodeIp) {
		String sqlString = null;
		if (nameNodeIp.equalsIgnoreCase("all")) {
			sqlString = "delete from NAMENODELIST where NAMENODE = ?";
		} else {
			sqlString = "delete from NAMENODELIST where NAMENODE = ? AND NAMENODEIP = ?";
		}
		SQLCall call = startSQLCall(sqlString+"/"+nameNode+"/"+nameNodeIp);
		Connection con = null;
		PreparedStatement prst = null;
		try {
			con = getConnection();
			prst = con.prepareStatement(sqlString);
			prst.setString(1, nameNode);
			if (!nameNodeIp.equalsIgnoreCase("all")) {
				prst.setString(2, nameNodeIp);
			}
			prst.executeUpdate();
			complete(call);
			LOG.info("Deleted from NameNodeList Table::-->ClUSTERIP-->"
					+ nameNode + "   NameNodeIp-->" + nameNodeIp);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call,e);
		} finally {
			closeStmt(prst);
			closeConnection(con);
		}
	}

	/**
	 * Writes each address of nameNode to the log at info level and returns nothing.
	 */
	public static void printNameNodelist(String nameNode) {
		String sqlString = "select NAMENODEIP from NAMENODELIST where NAMENODE=?";
		SQLCall call = startSQLCall(sqlString+"/"+nameNode);
		Connection con = null;
		PreparedStatement prst = null;
		ResultSet rs = null;
		try {
			con = getConnection();
			prst = con.prepareStatement(sqlString);
			prst.setString(1, nameNode);
			rs = prst.executeQuery();
			while (rs.next()) {
				LOG.info("NAMENODEIP--->" + rs.getString(1) + "\n");
			}
			complete(call);
		} catch (Exception e) {
			LOG.warn(StringUtils.stringifyException(e), e);
			complete(call,e);
		} finally {
			closeResultSet(rs);
			closeStmt(prst);
			closeConnection(con);
		}
	}

	/**
	 * Opens and closes its own connection through the overload below.
	 */
	public static Vector<String> getNameNodelist(String nameNode) throws Exception
	{
	  return getNameNodelist(nameNode,null);
	}
	/**
	 * Returns the addresses of nameNode, using the given connection or, when con is null, one it
	 * opens and closes. Unlike most readers here, it logs a failure and then rethrows it.
	 */
	public static Vector<String> getNameNodelist(String nameNode
			,Connection con) throws Exception
	{
		Vector<String> namenodeIpList = new Vector<String>();
		String sqlString = "select NAMENODEIP from NAMENODELIST where NAMENODE=?";
		SQLCall call = startSQLCall(sqlString+"/"+nameNode);
		PreparedStatement prst = null;
		ResultSet rs = null;
		boolean ownConnection = (con == null);
		try {
		  if(con == null){
		    con = getConnection();
		  }
		  prst = con.prepareStatement(sqlString);
		  prst.setString(1, nameNode);
		  rs = prst.executeQuery();
		  while (rs.next()) {
		  	namenodeIpList.add(rs.getString(1));
		  }
		  complete(call);
	    } catch (Exception e) {
		   LOG.warn("Exception while getting NN list from db--> "+
				   StringUtils.stringifyException(e));
		   complete(call,e);
		   throw e;
	    } finally {
		   closeResultSet(rs);
		   closeStmt(prst);
		   if(ownConnection){
		     closeConnection(con);
		   }
	    }
		return namenodeIpList;
	}
}
