/*
 * Queues block files for replication to a remote cluster and delivers them in the background.
 * Callers register each name node's remote details with putRemoteDRDetails. addFileToQueue then
 * checks availability, the drRepFlag and a drQueueHost before it enqueues a file. A thread running
 * run() takes one queued file per interval and POSTs a WRITE request to the remote host's /dr
 * endpoint, putting the file back on failure. The details map, the config cache and the bounded
 * queue are static, so every instance shares them, and the constructor must run before anything is
 * enqueued.
 */
package com.adventnet.dfs;

import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.util.StringUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

// Class having functions related to remote sync monitoring. A resource is syned to passive cluster, only if it is
// available in the remote end.

public class RemoteSyncMonitor implements Runnable {
    public static final Log LOG = LogFactory.getLog("com.adventnet.dfs.RemoteSyncMonitor");

    /**
     * Milliseconds slept between queue polls, overwritten by the constructor; with 30000, at most
     * one file is sent every 30 seconds, so 120 per hour.
     */
    private static int remoteSyncMonitorInterval = 30000;
    private static int remoteSyncQueueSize = 100;

    /**
     * Keyed by name node string; each value is read below for isAvailable, remoteNNIP, drRepFlag
     * and drQueueHost.
     */
    static Map<String,JSONObject> nameNodeStringVsRemoteDRDetails = new HashMap<String,JSONObject>();
    static Map<String,Configuration> namenodeStringVsRemoteNNConf = new HashMap<String,Configuration>();
    /**
     * Created only by the constructor; each new instance replaces it, dropping anything still
     * queued.
     */
    static Queue<SyncFile> remSyncReqQueue = null;

    public RemoteSyncMonitor(int monitor_interval, int queue_size){
        remoteSyncMonitorInterval = monitor_interval;
        remoteSyncQueueSize = queue_size;
        // The capacity equals remoteSyncQueueSize, which putFileForSync also uses as its eviction
        // threshold.
        remSyncReqQueue = new LinkedBlockingQueue<SyncFile>(remoteSyncQueueSize);
    }

    // returns true if the remote is marked as available.
    public static boolean isRemoteAvailable(String nameNodeStr){
        JSONObject remoteDRDetails = getRemoteDRDetails(nameNodeStr);

        if(remoteDRDetails != null) {
            // A missing key counts as unavailable, as does a name node that was never registered.
            return remoteDRDetails.has("isAvailable") && remoteDRDetails.getBoolean("isAvailable");
        }
        return false;
    }

    public void run(){

        // Each cycle sleeps first, then handles at most one file; any exception, including an
        // interrupt, is logged and the loop goes on, so the thread never ends by itself.
        while (true) {
            try {
                Thread.sleep(remoteSyncMonitorInterval);
                processDRRequest();
            } catch(Exception e1){
                LOG.debug(e1.getMessage());
            }
        }
    }

    private void processDRRequest() throws JSONException,DFSException{

        SyncFile f= deQueue();
        // Empty queue: nothing to send this cycle.
        if(f == null) return;

        String blkId = f.getBlkId();
        String filePath =  f.getFilePath();

        // Strips the prefix, e.g. "blk_42" gives "42"; an id without "blk_" throws here, before
        // the requeue block, so that file is not put back.
        String blockName = blkId.split("blk_")[1];
        String nameNodeString = f.getNnStr();

        // Get Remote details and check availability of remote drq Queue
        JSONObject remoteDRDetails = getRemoteDRDetails(nameNodeString);
        String remoteDRQueueHost = null;

        String[] fileList = { filePath };

        // hostname of remote/passive cluster write server
        remoteDRQueueHost = remoteDRDetails.getString ("drQueueHost");
        // A host equal to this fixed value means there is no remote queue, and the file is dropped
        // without requeueing.
        if (remoteDRQueueHost.equals("localhost:12345")){
            LOG.debug("drQueueHost is configured localhost, aborting file sync");
            return ;
        }

        // Requeueing happens only when building the URL or calling sendDRRequest throws.
        // sendDRRequest logs HTTP failures and rethrows them, so they are requeued here too; an
        // answer later than the read timeout to a request already sent is not.
        try {
            //create the drRequest URL
            URL url = new URL("http://"+remoteDRQueueHost+"/dr");
            // send the drRequest
            sendDRRequest(url, "WRITE", blockName, fileList);
        } catch (Exception e) {
            // putting into the drQueue if a exception occurs during the sending of drQueue
            putFileForSync(f);
            // Rethrown so run() logs it; the file is already back in the queue and is retried on a
            // later cycle.
            throw new DFSException(e.getMessage());
        }
    }

    /**
     * Sends one POST whose headers carry the request type, block id, file count and flags, and
     * whose body lists one path per line.
     */
    private void sendDRRequest(URL url, String req, String blkid, String fileList[]) {
        LOG.debug("DRRequest: " + req + " " + blkid + " " + Arrays.asList(fileList));
        boolean sent = false;
        try {

            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            con.setConnectTimeout(5000);
            // The read timeout scales with the list at 100 ms per path, so the single path sent by
            // processDRRequest allows 100 ms.
            con.setReadTimeout(100 * fileList.length);
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("req", req);
            con.setRequestProperty("blkid", blkid);
            con.setRequestProperty("filecnt", "" + fileList.length);
            con.setRequestProperty("overwrite", "false");
            con.setRequestProperty("remotesync", "true");
            java.io.PrintWriter writer = new java.io.PrintWriter(con.getOutputStream());

            for (int i = 0; i < fileList.length; i++) {
                writer.println(fileList[i]);
                LOG.debug("F LIST: "+fileList[i]);
            }
            writer.flush();
            writer.close();
            sent = true;

            // Reading the response completes the exchange; HttpURLConnection throws an IOException
            // here for error status codes, which reaches the catch below.
            java.io.InputStream is = con.getInputStream();
            is.close();

        } catch (Exception e) {
            LOG.debug("Unable to send DR request to DR Replicator " + StringUtils.stringifyException(e));
            // A SocketTimeoutException after the body was written is only logged; a timeout during
            // connect or upload, or any other failure, is rethrown unchecked.
            if (!sent || !(e instanceof java.net.SocketTimeoutException)) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Unless isAvailable is present and true, it is forced to false and remoteNNIP is cleared; in
     * org.json, putting a null value removes the key. The caller's object itself is changed and
     * stored.
     */
    protected static void putRemoteDRDetails(String nameNodeString, JSONObject remoteDRDetails){
        if(!remoteDRDetails.has("isAvailable") || !remoteDRDetails.getBoolean("isAvailable")) {
            remoteDRDetails.put("isAvailable",false);
            remoteDRDetails.put("remoteNNIP",(String)null);
        }
        nameNodeStringVsRemoteDRDetails.put(nameNodeString, remoteDRDetails);
    }

    protected static JSONObject getRemoteDRDetails(String nameNodeString){
        return nameNodeStringVsRemoteDRDetails.get(nameNodeString);
    }

    public static String getRemoteNNIP(String nameNodeString){
        try {
            if(!nameNodeStringVsRemoteDRDetails.containsKey(nameNodeString)){
                return null;
            }
            // getString throws when remoteNNIP is absent, as after putRemoteDRDetails cleared it,
            // and that case also returns null.
            return nameNodeStringVsRemoteDRDetails.get(nameNodeString).getString("remoteNNIP");
        }catch (JSONException je){
            return null;
        }
    }

    /**
     * Builds one Configuration per name node string on first request, with the block cache
     * disabled, and returns that same object on later calls.
     */
    public static Configuration getRemoteNNConf(String nameNodeString){
        if(namenodeStringVsRemoteNNConf.containsKey(nameNodeString)){
            return namenodeStringVsRemoteNNConf.get(nameNodeString);
        }
        Configuration conf = new Configuration();
        conf.setBoolean("dfs.client.block.cache.enable",false);
        namenodeStringVsRemoteNNConf.put(nameNodeString,conf);
        return conf;
    }

    /**
     * Adds the file unless the queue already contains an equal one. When the queue is full, the
     * head is removed first, so with size 100 the 101st distinct file evicts the oldest. The lock
     * on the queue keeps the check, eviction and add together against other callers of this
     * method.
     */
    private static void putFileForSync(SyncFile f){

        synchronized (remSyncReqQueue){

            if(!(remSyncReqQueue.contains(f))) {

                if (remSyncReqQueue.size() == remoteSyncQueueSize) {
                    remSyncReqQueue.remove();
                }
                remSyncReqQueue.add(f);
            }
        }
    }

    private static boolean alreadyAvailable(SyncFile f){
        String blkId = f.getBlkId();
        String fpath = f.getFilePath();

        Iterator<SyncFile> it = remSyncReqQueue.iterator();
        while(it.hasNext()){
            SyncFile f1 = it.next();
            if(f1.getBlkId().equals(blkId) && f1.getFilePath().equals(fpath)){
                return true;
            }
        }
        return false;
    }

    /**
     * Non-blocking; returns null when the queue is empty.
     */
    private static SyncFile deQueue(){
        return remSyncReqQueue.poll();
    }

    // This function is used to add block file, to the drQueue of remote/passive cluster.
    public static void addFileToQueue(String nameNodeString, String blockId, String path){

        // All three gates must pass: the remote is available, drRepFlag equals the string "true",
        // and a drQueueHost key is present; otherwise the file is only logged. Any exception, such
        // as a missing drRepFlag, is logged and the file is not queued.
        try {
            // if remote not available, don't add to queue. Because resource need not be synced to DR cluster.
            if(!isRemoteAvailable(nameNodeString)){
                LOG.info("Remote NN is not available, so not adding to Queue");
                return ;
            }
            JSONObject remoteDRDetails = null;
            remoteDRDetails = getRemoteDRDetails(nameNodeString);

            if (remoteDRDetails.getString("drRepFlag").equals("true")) {

                if(remoteDRDetails.has("drQueueHost")) {

                    // add file to Queue
                    putFileForSync(new SyncFile(nameNodeString, blockId, path));

                } else {
                    LOG.debug("No DRQueue Available for remote");
                }
            }
            else {
                LOG.debug("drReplication is not enabled in remote");
            }
        }
        catch (Exception e) {
            LOG.debug(StringUtils.stringifyException(e));
        }

    }

}
