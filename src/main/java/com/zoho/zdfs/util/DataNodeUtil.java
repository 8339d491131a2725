/*
 * Asks a namenode, given as host:port, for DR details or for its namenode list. Each call opens a
 * fresh DistributedFileSystem with the configuration that DataNode.getConf() returned at class
 * load. Both methods log any Throwable at info level and return null, and they always close the
 * connection in finally.
 */
package com.zoho.zdfs.util;

import com.zoho.zdfs.conf.Configuration;

import java.io.IOException;
import java.net.URI;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.DataNode;
import org.apache.hadoop.dfs.DistributedFileSystem;
import org.json.JSONObject;

public class DataNodeUtil
{
    public static final Log LOG = LogFactory.getLog(DataNodeUtil.class.getName());
    static Configuration conf = DataNode.getConf();

    public static JSONObject getDRInfo(String uri)
    {
        DistributedFileSystem dfs = new DistributedFileSystem();
        JSONObject drDetails = new JSONObject();
        try
        {
            dfs.initialize(new URI("http://"+uri), conf);
            JSONObject drInfo = dfs.getDRProp();
            // Each key is copied only if the namenode sent it, so a reply with neither key gives
            // an empty object rather than null.
            if (drInfo.has("drQueueHost"))
            {
                drDetails.put("drQueueHost", drInfo.getString("drQueueHost"));
            }

            JSONObject remoteNNJson = dfs.getRemoteNN();
            if (remoteNNJson.has("remoteNNIP"))
            {
                drDetails.put("remoteNNIP", remoteNNJson.getString("remoteNNIP"));
            }
            LOG.info("DRDetails from Namenode:"+drDetails);
            return drDetails;
        }
        catch (Throwable t)
        {
            LOG.info("Exception while getting remoteNNString", t);
            return null;
        }
        finally
        {
            // Close runs even when initialize failed. Its IOException is only logged and never
            // changes the returned value.
            try
            {
                dfs.close();
            }
            catch (IOException ioException)
            {
                LOG.info("Exception while closing dfs:", ioException);
            }
        }
    }

    public static Vector<String> getNamenodeList(String uri)
    {
        DistributedFileSystem dfs = new DistributedFileSystem();
        Vector<String> nodeList = new Vector<String>();
        try
        {
            dfs.initialize(new URI("http://"+uri), conf);
            JSONObject gridConfigDetail = dfs.getGridConfigDetail();
            if(gridConfigDetail != null)
            {
                // Without grid config or a dfs.standbynninfo section, the method returns null, not
                // an empty list.
                JSONObject namenodeInfo = gridConfigDetail.has("dfs.standbynninfo")? gridConfigDetail.getJSONObject("dfs.standbynninfo"):null;
                if(namenodeInfo != null)
                {
                    String nn1 = namenodeInfo.has("standByNameNodeIp") ? namenodeInfo.getString("standByNameNodeIp") : null;
                    String nn2 = namenodeInfo.has("activeNameNodeIp") ? namenodeInfo.getString("activeNameNodeIp") : null;
                    // The active namenode is added first, then the standby. An active address with
                    // no port borrows the port part of uri, so uri "host1:9010" with active
                    // "host2" gives "host2:9010". If uri has no colon, that active address is
                    // dropped.
                    if (nn2 != null && !nn2.contains(":"))
                    {
                        // append the port from the given uri
                        int index = uri.indexOf(":");
                        if (index != -1)
                        {
                            nn2 = nn2 + uri.substring(index);
                            nodeList.add(nn2);
                        }
                    }
                    else if (nn2 != null)
                    {
                        nodeList.add(nn2);
                    }
                    // The standby address is added exactly as sent, with no port appended.
                    if (nn1 != null)
                    {
                        nodeList.add(nn1);
                    }
                    LOG.info("Namenode List obtained from namenode:"+nodeList);
                    return nodeList;
                }
            }
            return null;
        }
        catch (Throwable t)
        {
            LOG.info("Exception while getting remoteNNString", t);
            return null;
        }
        finally
        {
            try
            {
                dfs.close();
            }
            catch (IOException ioException)
            {
                LOG.info("Exception while closing dfs:", ioException);
            }
        }
    }
}
