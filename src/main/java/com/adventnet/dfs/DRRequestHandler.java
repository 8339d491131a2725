/*
 * Keeps a static map from name-node IP to a DR replicator URL and dispatches DR requests to it on
 * the DFSClientExecutorService. putDRReplicatorDetails must have run for a grid before requests
 * for its name node have a target, because the URL is looked up when the submitted task runs. A
 * missing entry hands a null URL to DRRequestUtil, whose catch block logs the resulting exception.
 */
package com.adventnet.dfs;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.DFSClientExecutorService;
import org.json.JSONObject;

public class DRRequestHandler {
    public static final Log LOG = LogFactory.getLog(DRRequestHandler.class.getName());
    private static HashMap<String, URL> nameNodeIpVsDRReplicatorIp = new HashMap<>();

    public static void putDRReplicatorDetails(String gridId,JSONObject drrDetails)throws Exception{
        if(drrDetails == null) {
            return;
        }
        String drQueueHost = drrDetails.has("drQueueHost") ? drrDetails.getString("drQueueHost") : null;
        // A host containing "localhost" anywhere in it is never registered, so requests for that
        // name node get no URL.
        if(drQueueHost != null && ! drQueueHost.contains("localhost") ){
            String nameNodeIp = getNameNodeIP(gridId);
            URL drQueueUrl = getURL(drQueueHost);
            nameNodeIpVsDRReplicatorIp.put(nameNodeIp,drQueueUrl);
        }
    }

    public static void sendDRRequest(String nameNodeIp,String req,String blockId,String[] fileNames){
        // Keeps the text after the first colon, e.g. "grid:123" becomes "123"; without a colon,
        // indexOf gives -1 and the whole id is kept.
        final String blkId =  blockId.substring(blockId.indexOf(":")+1);
        DFSClientExecutorService.getInstance().submit(() -> {
            DRRequestUtil.sendDRRequest(nameNodeIpVsDRReplicatorIp.get(nameNodeIp),req,blkId,fileNames);
        });
    }

    public static String getNameNodeIP(String gridId){
        return DFSClientPool.getNameNodeForID(gridId);
    }

    private static URL getURL(String drQueueHost) throws MalformedURLException{
        return new URL("http://"+drQueueHost);
    }

}
