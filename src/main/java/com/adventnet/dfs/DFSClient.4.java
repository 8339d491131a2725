package com.adventnet.dfs;

import com.adventnet.dfs.limiter.DFSRLOperationConstants;
import com.adventnet.dfs.ratelimiter.RateLimiterUtil;
import com.adventnet.dfs.util.DFSLogger;
import com.adventnet.dfs.util.ulid.UlidFactory;
import com.zoho.zdfs.fs.Path;
import com.zoho.zdfs.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.DFSClientListener;
import org.apache.hadoop.dfs.DFSFileInfo;
import org.apache.hadoop.dfs.DatanodeInfo;
import org.apache.hadoop.dfs.DistributedFileSystem;
import org.apache.hadoop.dfs.LocatedBlock;
import org.apache.hadoop.dfs.LogsClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a DFSClientListener for streams opened with closeClient, registering itself on the
 * connection that served the read.
 */
public class DFSClient implements DFSClientListener {

    public static final Log LOG = LogFactory.getLog(DFSClient.class
        .getName());

	/** Connection used for reads */
	private DistributedFileSystem readDfs = null;
	
	/**
	 * Connection used when a read is sent to the remote grid instead of the local one.
	 */
	private DistributedFileSystem remoteReadDfs = null;
	private String basePath = null;
	private String nameNodeString = null;
	private boolean isListener = false;
	private boolean closeClient =  false;
	private boolean isRemoteReadEnabled = false;
	
	public List<FileInfo> listAllBlocks(String path) throws DFSException {
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage(new Object[]{"listAllBlocks", path, basePath}));
		DistributedFileSystem dfs = null;
		int nnCount = 0;
		if (path == null) {
			throw new DFSException("Invalid input in listAllBlocks  Path :: "
				+ path);
		}
		List<FileInfo> blockList = new ArrayList<FileInfo>();
		try {
			Hashtable<String, Vector<DistributedFileSystem>> dfsHash = getDataGridsHash();
			Iterator<String> it = dfsHash.keySet().iterator();
			while (it.hasNext()) {
				String nameNodeString = it.next();
				dfs = getDFSConnection(nameNodeString, false);
				// Permission is taken before the null check, so a grid without a connection still
				// passes through the limiter.
				DFSClientPool.acquirePermission(nameNodeString,
					DFSRLOperationConstants.LIST, basePath);
				if (dfs == null) {
					continue;
				}
				nnCount++;
				LogsClient.pushDFSApiUsageDetails("listAllBlocks", (basePath
					+ path), nameNodeString, "");
				DFSFileInfo fInfoList[] = dfs.listBlocks(new Path(basePath
					+ path));
				for (int i = 0; i < fInfoList.length; i++) {
					LocatedBlock lb = fInfoList[i].getLocatedBlock();
					long blockId = lb.getBlock().getBlockId();
					// Entries whose block id is 0 are not returned.
					if(blockId != 0 ){
						// Block ids are qualified by grid, as "<nameNode>:<id>", so ids from
						// different grids stay distinct.
						String blkId = nameNodeString + ":" + blockId;
						FileInfo fInfo = new FileInfo();
						fInfo.setBlockId(blkId);
						DatanodeInfo[] locations = lb
							.getLocations();
						String[] locs = new String[locations.length];
						for (int j = 0; j < locations.length; j++) {
							locs[j] = locations[j].getName();
						}
						fInfo.setLocations(locs);
						fInfo.setCreationTime(lb
							.getBlock().getCreatedTime());
						fInfo.setAbsolutePath(basePath + path);
						fInfo.setPath(basePath);
						fInfo.setDirectory(true);
						fInfo.setSize(lb
							.getBlock().getNumBytes());
						fInfo.setReplication(
							fInfoList[i].getReplication());
						fInfo.setCurrMaxDate(lb.getBlock().getVersion());
						blockList.add(fInfo);
					}
				}
				close(dfs);
			}
		} catch (DFSException de) {
			throw de;
		} catch (Exception e) {
			String error = "Error while getting block list for " + basePath
				+ path;
			throw new DFSException(error + " " + e.getMessage(), e);
		} finally {
			close(dfs);
		}
		// Results are sorted only when more than one grid answered. A single grid keeps the order
		// listBlocks returned.
		if (nnCount >  1) {
			Collections.sort(blockList);
		}
		return blockList;
	}

	public List<FileInfo> getArchiveBlocks(boolean recursive)
		throws DFSException {
		verifyUserContext();
		logInfoMessage(DFSLogger.getMessage(new Object[]{"getArchiveBlocks", Boolean.valueOf(recursive), basePath}));
		DistributedFileSystem dfs = null;
		int nnCount = 0;
		try {
			String archivePath = basePath + "Archive";
			List<FileInfo> info = new ArrayList<FileInfo>();
			List<String> tempList = new ArrayList<String>();
			List<FileInfo> files = new ArrayList<FileInfo>();
			Hashtable<String, Vector<DistributedFileSystem>> dfsHash = getDataGridsHash();
			Iterator<String> it = dfsHash.keySet().iterator();
			while (it.hasNext()) {
				String nameNodeString = it.next();
				dfs = getDFSConnection(nameNodeString, false);
				DFSClientPool.acquirePermission(nameNodeString,
					DFSRLOperationConstants.LIST, basePath);
				if (dfs == null) {
					continue;
				}
				nnCount++;
				LogsClient.pushDFSApiUsageDetails("getArchiveBlocks",
					archivePath, nameNodeString, "");
				Path[] paths = dfs.listBlocks(new Path(archivePath),
					recursive);
				LOG.debug("paths size: " + paths.length);
				// The non-recursive result keeps directories and duplicates. The recursive result
				// keeps only files, and each block id appears once across all grids.
				if (!recursive) {
					files.addAll(getFileInfoList(nameNodeString, paths,
						true));
				} else {
					List<FileInfo> fileInfo = getFileInfoList(nameNodeString,
						paths, true);
					for (int i = 0; i < fileInfo.size(); i++) {
						FileInfo temp = fileInfo.get(i);
						String blkid = temp.getBlockId();
						// tempList.contains is a linear scan, so deduplication grows quadratically
						// with the number of files.
						if ((!temp.isDirectory() && !tempList
							.contains(blkid))) {
							tempList.add(blkid);
							info.add(temp);
						}
					}
				}
				close(dfs);
			}
			// Sorting follows the same rule as listAllBlocks: only when several grids contributed.
			if (recursive) {
				if (nnCount > 1) {
					Collections.sort(info);
				}
				return info;
			}
			if (nnCount > 1) {
				Collections.sort(files);
			}
			return files;
		} catch (DFSException de) {
			throw de;
		} catch (Exception e) {
			throw new DFSException(e.getMessage(), e);
		} finally {
			close(dfs);
		}
	}

	/**
	 * Reads a file through the grid's read cache, falling back to a plain
	 * DFS read when the cache cannot be used.
	 */
	public InputStream readFileFromCache(JSONObject json) throws DFSException {
	    String path;
		String blockId;
		boolean useGzip;
		String resourceId;
		try {
			path = json.optString("filePath", null);
			blockId = json.optString("blockId", null);
			// Gzip is on unless "compressionKind" is "none", and an explicit "gzipWrite" overrides
			// that. For example, {} gives true, {"compressionKind":"none"} gives false,
			// {"gzipWrite":true,"compressionKind":"none"} gives true, and {"gzipWrite":false}
			// gives false.
			useGzip = (json.has("gzipWrite") || !json.has("compressionKind")
					|| !json.getString("compressionKind").equals("none"))
					&& (!json.has("gzipWrite") || json.getBoolean("gzipWrite"));
			resourceId = json.optString("resourceId", null);
		} 
		catch (JSONException je) {
			String errMsg = DFSLogger.getMessage(new Object[]{"error in JSON parsing in readFileFromCache ", json});
			logInfoMessage(errMsg);
			throw new DFSException(errMsg);
		}
		if (!checkBlockId(blockId)) {
			throw new DFSException(
				"Invalid blockId in readFileFromCache in JSON object - "
					+ json);
		}
		if (path == null || path.isEmpty()) {
			throw new DFSException(
				"Invalid path in readFileFromCache in JSON object - "
					+ json);
		}
		// Unlike read(JSONObject), an empty resourceId is skipped here before validation, and a
		// parse error above is thrown rather than ignored.
		if(resourceId != null && !resourceId.isEmpty() && UlidFactory.isValidResourceId(resourceId))
		{
		    path = constructFilePath(path,resourceId);
		}

		return readFileFromCache(path, blockId, useGzip);
	}

    private InputStream readFileFromCache(String path, String blockId, boolean useGZIP) throws DFSException {
		
		if (path == null || path.isEmpty()) {
			throw new DFSException(
				"invalid path  Path :: " + path + " BlockId :: " + blockId);
		}
		if (!checkBlockId(blockId)) {
			throw new DFSException("invalid blockId  Path :: " + path
				+ " BlockId :: " + blockId);
		}
		InputStream retIs = null;
		boolean cacheReadFailed = false;
		String nnString = null;
		try {
			nnString = getNameNodeString(blockId);
			if(!checkIfReadCacheEnabled(nnString)){
					logInfoMessage(
						"Service is not enabled to use read cache for grid: "
							+ nnString);
					cacheReadFailed = true;
			} else {
				String nginxDetailsStr = DFSClientPool.namenodeVsNginxDetails.get(nnString);
				String nginxIp = null;
				if (nginxDetailsStr != null) {
					JSONObject nginxDetails = new JSONObject(nginxDetailsStr);
					nginxIp = (String) nginxDetails.get("nginxIp");
					if (nginxIp != null) {
						DFSClientPool.acquirePermission(nnString, DFSRLOperationConstants.READ, basePath);
						Path finalPath = getFinalPath(path,getBlkId(blockId));
						String compressionKind = (useGZIP) ? new String("gzip") : new String("none");
						LogsClient.pushDFSApiUsageDetails("cacheread", finalPath.toString(), nnString, blockId);
						StringBuffer buf = new StringBuffer();
						buf.append("http://").append(nginxIp).append("/").append("getfile").append("?").append("filename").append("=")
							.append(URLEncoder.encode(finalPath.toString(),"UTF-8")).append("&").append("gridId").append("=")
							.append(nnString).append("&").append("compressionkind").append("=").append(compressionKind);
						// The HTTP stream is wrapped in a 4096-byte buffer.
						retIs = new BufferedInputStream(openHttpConnection(buf.toString()),4096);
					} else {
						logInfoMessage("Invalid cachedomain for dfsgrid : " + nnString);
						cacheReadFailed = true;
					}
				} else {
					logInfoMessage("CacheInfo is is not available for grid : " + nnString);
					cacheReadFailed = true;
				}
			}
		} catch (java.io.IOException ie) {
			logInfoMessage(
				"Exception in reading file from cache for the grid " + nnString + "\n" 
					+ ie.getMessage());
			cacheReadFailed = true;
		}
		// The fallback JSON carries no cacheRead or resourceId, so read() goes straight to DFS
		// with the already built path and cannot loop back into the cache. closeClient falls to
		// its default of false.
		if (cacheReadFailed) {
			logInfoMessage(
				"Unable to read file from cache for the grid " + nnString + "\n Reading the file from dfs. FileName :- " + path + " BlockId :- " + blockId);
			String compressionKind = (useGZIP) ? new String("gzip") : new String("none");
			JSONObject readObject = new JSONObject().put("filePath",path).put("blockId",blockId).put("compressionKind",compressionKind);
			retIs = read(readObject);
		}
		return retIs;
	}

	private boolean checkIfReadCacheEnabled(String namenodeString)
	{
		return RateLimiterUtil.checkReadCacheEnabled(namenodeString);
	}

	private InputStream openHttpConnection(String urlString)
		throws java.io.IOException {
		URL url = new URL(urlString);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		InputStream responseStream = connection.getInputStream();
		return responseStream;
	}

	public InputStream read(String path, String blockId) throws DFSException {
		// Defaults: no closeClient and gzip on.
		return read(path, blockId, false, true);
	}

	public InputStream read(String path, String blockId, boolean closeClient)
		throws DFSException {
		return read(path, blockId, closeClient, true);
	}

	// Reads a file described by a JSON object
	public InputStream read(JSONObject json) throws DFSException {
	    String path = null;
	    boolean closeClient = false;
	    String blockId = null;
	    boolean useGzip = true;
	    String resourceId = null;
	    DistributedFileSystem dfs = null;
	    boolean readFromMaster = false;
	    boolean readFromRemote = false;
	    boolean readDueToFallback = false;
	    boolean checkFileAvailability = false;
	    
	    boolean cacheRead = false;
	    try {            	
            path = json.has("filePath") ? json.getString("filePath") : path;
            blockId = json.has("blockId") ? json.getString("blockId") : blockId;
            closeClient = json.has("closeClient") ? json.getBoolean("closeClient") : closeClient;
            // Same gzip rule as readFileFromCache(JSONObject), so both entry points decode a
            // request the same way.
            useGzip = (json.has("gzipWrite") || !json.has("compressionKind")
                    || !json.getString("compressionKind").equals("none"))
                    && (!json.has("gzipWrite") || json.getBoolean("gzipWrite"));
            resourceId = json.has("resourceId") ? json.getString("resourceId") : null;
            cacheRead = json.has("cacheRead") ? json.getBoolean("cacheRead") : false;
            checkFileAvailability = json.has("checkFileAvailability") ? json.getBoolean("checkFileAvailability") : false;
            if(resourceId != null && UlidFactory.isValidResourceId(resourceId))
            {
            	path = constructFilePath(path,resourceId);
            }
        } 
        catch (JSONException e) {
            String errMsg = DFSLogger.getMessage(new Object[]{"error in JSON parsing for ", path});
            LOG.info(errMsg);
        }
	    // Stored on the instance so the listener callback registered below can act on it after the
	    // stream is returned.
	    this.closeClient = closeClient;
	    verifyUserContext();
	    logInfoMessage(DFSLogger.getMessage(new Object[]{"read", json}));
	    // Both checks run after the JSON is parsed, so a resourceId-built path is the one that is
	    // validated.
	    if (!check(path)) {
            throw new DFSException(
                "invalid path  Path :: " + path + " BlockId :: " + blockId);
        }
        if (!checkBlockId(blockId)) {
            throw new DFSException("invalid blockId  Path :: " + path
                + " BlockId :: " + blockId);
        }
        // A cache read skips the master, slave and remote selection entirely.
        if (cacheRead) {
            return readFileFromCache(path, blockId, useGzip);
        }
	    
        try {
            readFromMaster = json.has("readFromMaster") ? json.getBoolean("readFromMaster") : false;
            readFromRemote = json.has("readFromRemote") ? json.getBoolean("readFromRemote") : false;
            setDFSConnectionToSlave(blockId, readFromMaster, readFromRemote);
            // A remote read is honoured only when isRemoteReadEnabled is set, otherwise the local
            // read connection is used.
            readFromRemote = readFromRemote && isRemoteReadEnabled;
            
            String nameNodeString = readFromRemote ? getRemoteReadNameNodeString() : getReadNameNodeString();
            
            try {
                DFSClientPool.acquirePermission(nameNodeString, DFSRLOperationConstants.READ, basePath, readFromRemote);
            } catch (DFSException e) {
                // When the local grid refuses permission, the read may move to the remote grid
                // instead of failing. readDueToFallback records this so a later block error is
                // reported, not retried.
                if (!readFromRemote && connectToRemoteDuringRateLimitReached(blockId, readFromMaster, e.getErrorCode())) {
                    readFromRemote = true;
                    readDueToFallback = true;
                } else {
                    throw e;
                }
            }
            
            InputStream retIs = null;
            // The name node is looked up again because the fallback above may have switched
            // readFromRemote after permission was taken.
            nameNodeString = getNonWriteNameNodeString(readFromRemote);
            Path finalPath = getFinalPath(path,getBlkId(blockId));
            String fileName = path.substring(path.lastIndexOf("/") + 1);
            LogsClient.pushDFSApiUsageDetails("read", finalPath.toString(), nameNodeString, blockId);
            
            dfs = readFromRemote ? remoteReadDfs : readDfs;
            JSONObject object = new JSONObject();
            object.put("finalPath",finalPath);
            object.put("closeClient",String.valueOf(closeClient));
            object.put("gzipWrite",useGzip);
            object.put("checkFileAvailability",checkFileAvailability);
            retIs = dfs.open(object);
            
            // The client registers as a listener only when the caller asked for closeClient and a
            // stream was actually opened.
            if (closeClient && retIs != null) {
                dfs.register(this);
                isListener = true;
            }
            return retIs;
        } catch (IOException io) {
            setLookupLockedErrorCode(io);
            String error = DFSLogger.getMessage(new Object[]{"Error while doing read for ", path, " block id ", blockId,
                    " closeClient ", Boolean.valueOf(closeClient), " useGzip ", Boolean.valueOf(useGzip), " :: ",
                    io.getMessage(), io});
            try {
                String excMsg = io.getMessage();
                String noBlockAvailableMsg = "No block is available in NameNode";
                String locationNotAvailableMsg = "Block location is not available for operation";
                // A null exception message throws here, and the catch below reports it with code
                // 120.
                boolean noBlockAvailable = excMsg.contains(noBlockAvailableMsg);
                boolean locationNotAvailable = excMsg.contains("Block location is not available for operation");
                if (noBlockAvailable || locationNotAvailable) {
                    String msg = "";
                    int errorCode = -1;
                    String errorName = "";
                    if (noBlockAvailable) {
                        msg = noBlockAvailableMsg;
                        errorCode = 115;
                        errorName = "BLOCK_NOT_AVAILABLE";
                    } 
                    else {
                        msg = locationNotAvailableMsg;
                        errorCode = 142;
                        errorName = "BLOCK_LOCATION_NOT_AVAILABLE";
                    }
                    
                    boolean isSlaveDfsConnection = false, isMasterRemoteConnection = false;
                    if (readFromRemote) {
                         isSlaveDfsConnection = DFSClientPool.isConnectionToRemoteSlave(getRemoteReadNameNodeString(), getRemoteReadDFSConnection());
                         isMasterRemoteConnection = DFSClientPool.isConnectionToRemoteMaster(getRemoteReadNameNodeString(), getRemoteReadDFSConnection());
                    } else {
                         isSlaveDfsConnection = DFSClientPool.isConnectionToSlave(getReadNameNodeString(), getReadDFSConnection());
                    }
                    
                                // A standby connection may not have the block yet, so retry from the master
                                if (isSlaveDfsConnection) {
                                     if (noBlockAvailable) {
                                         pushLog("READ", path, 133, error, StringUtils.stringifyException(io), "BLOCK_NOT_AVAILABLE_IN_STANDBY");
                                         readFromRemote = false;
                                         // json.put changes the caller's object in place and
                                         // returns it, so the retry sees readFromMaster=true and
                                         // readFromRemote=false in the same JSON.
                                         return read(json.put("readFromMaster", true).put("readFromRemote", readFromRemote));
                                     } else {
                                         pushLog("READ", path, 141, error, StringUtils.stringifyException(io), "BLOCK_LOCATION_NOT_AVAILABLE_IN_STANDBY");
                                         readFromRemote = false;
                                         return read(json.put("readFromMaster", true).put("readFromRemote", readFromRemote));
                                     }
                                } else if (!isMasterRemoteConnection || readDueToFallback) {
                                     if (isMasterRemoteConnection) {
                                           if (noBlockAvailable) {
                                                  pushLog("READ", path, 115, error, StringUtils.stringifyException(io), "BLOCK_NOT_AVAILABLE");
                                           } else {
                                                  pushLog("READ", path, 142, error, StringUtils.stringifyException(io), "BLOCK_LOCATION_NOT_AVAILABLE");
                                         }
                                   } 
                            
                                   // The valid path is taken from the message text between the
                                   // last ", " and the last "'". For "... x, /a/b'" that gives
                                   // "/a/b". If either mark is missing, substring throws and the
                                   // catch below turns it into error code 120.
                                   int ind = excMsg.lastIndexOf(",");
                                   int ind1 = excMsg.lastIndexOf("'");
                                   String validPath = excMsg.substring(ind + 2, ind1);
                                   String errorMsg = DFSLogger.getMessage(new Object[]{msg + " for this filepath ",
                                           getFinalPath(path,getBlkId(blockId)) + "," + validPath});
                                   LOG.info(errorMsg);
                                   pushLog("READ", path, errorCode, error, StringUtils.stringifyException(io), errorName);
                                   throw new DFSException(errorMsg, errorCode);
                            } else {
                                   if (noBlockAvailable) {
                                           pushLog("READ", path, 133, error, StringUtils.stringifyException(io), "BLOCK_NOT_AVAILABLE_IN_STANDBY");
                                           readFromRemote = false;
                                       return read(json.put("readFromMaster", true).put("readFromRemote", readFromRemote));	
                                    } else {
                                           pushLog("READ", path, 141, error, StringUtils.stringifyException(io), "BLOCK_LOCATION_NOT_AVAILABLE_IN_STANDBY");
                                           readFromRemote = false;
                                           return read(json.put("readFromMaster", true).put("readFromRemote", readFromRemote));	
                                   }
                              }
                         
                } else {
                    LOG.info(error);
                    String clientName = dfs.getClientName();
                    dfs.sendErrorReport("READ", path, 120, error, clientName, 
                                                    StringUtils.stringifyException(io), "READ_OPERATION_FAILED");  /* No I18N */
                    throw new DFSException(error,120);
                }
            } catch (Exception ie) {
                throw new DFSException( error + " :: " + ie.getMessage(), ie, 120);
            }
        } catch (DFSException de) {
            pushLog("READ", path, 120, de.getMessage(), StringUtils.stringifyException(de), "READ_OPERATION_FAILED");
            throw de;
        } catch (Exception e) {
            pushLog("READ", path, 120, e.getMessage(), StringUtils.stringifyException(e), "READ_OPERATION_FAILED");  /* No I18N */
            throw new DFSException(e.getMessage(),e);
        }
	}
	public InputStream read(String path, String blockId,
		boolean closeClient, boolean useGZIP) throws DFSException {
		// Defaults to not forcing the master.
		return read(path, blockId, closeClient, useGZIP, false);
	}

	public InputStream read(String path, String blockId,
		boolean closeClient, boolean useGZIP, boolean readFromMaster)	throws DFSException {
		return read(path, blockId, closeClient, useGZIP, readFromMaster, false);	
	}
}
