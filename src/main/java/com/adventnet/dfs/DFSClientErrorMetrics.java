/*
 * Tallies client errors per namenode string and error code, and every five minutes sends each
 * namenode its own tallies as JSON. Callers record errors through the synchronized static
 * incrementErrorCount. A thread running run calls pushMetricsToNN when the static flag is on, and
 * that method removes each entry under the class lock and hands its counts to pushErrorMetrics.
 * pushErrorMetrics gets a connection from DFSClientPool, sends the JSON and closes the connection,
 * so each push carries only errors recorded since the previous one.
 */
package com.adventnet.dfs;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.DistributedFileSystem;
import org.json.JSONObject;

public class DFSClientErrorMetrics implements Runnable {

    private static final Log LOG = LogFactory.getLog(DFSClientErrorMetrics.class.getName());
    /**
     * Checked only before each push; while false, counts keep accumulating in the map and are sent
     * once it is set back to true.
     */
    private static boolean errorMetricsCollection = true;

    public static boolean isErrorMetricsCollection() {
        return errorMetricsCollection;
    }

    public static void setErrorMetricsCollection(boolean metricsCollection) {
        errorMetricsCollection = metricsCollection;
    }

    /**
     * Has no locking of its own; the outer class changes it only under the class lock, and
     * pushMetricsToNN reads it only after taking it out of the shared map.
     */
    static class ErrorMetrics {
        @Override
        public String toString() {
            return "ErrorMetrics{" +
                    "nameNodeStr='" + nameNodeStr + '\'' +
                    ", errorVsCount=" + errorVsCount +
                    '}';
        }

        private String nameNodeStr;
        private HashMap<Integer, Integer> errorVsCount = new HashMap<Integer, Integer>();

        public HashMap<Integer, Integer> getErrorVsCount() {
            return errorVsCount;
        }

        ErrorMetrics(String nameNodeStr) {
            this.nameNodeStr = nameNodeStr;
        }

        public void incrementErrorCount(int error) {
            Integer oldVal = errorVsCount.get(error);
            // The first occurrence of a code stores 1; for example {500=2} becomes {500=3} on
            // another 500.
            int newVal = oldVal == null ? 1 : (oldVal + 1);
            errorVsCount.put(error, newVal);
        }
    }

    /**
     * Every read and write shown happens inside a static synchronized method or a block
     * synchronized on DFSClientErrorMetrics.class.
     */
    private static HashMap<String, ErrorMetrics> nameNodeVsErrorMetrics = new HashMap<String, ErrorMetrics>();

    public static synchronized void incrementErrorCount(String nameNodeStr, int errorCode) {

        ErrorMetrics errorMetrics = nameNodeVsErrorMetrics.get(nameNodeStr);
        if (errorMetrics == null) {
            errorMetrics = new ErrorMetrics(nameNodeStr);
        }
        errorMetrics.incrementErrorCount(errorCode);
        nameNodeVsErrorMetrics.put(nameNodeStr, errorMetrics);
    }


    @Override
    public void run() {
        LOG.info("DFSClientErrorMetrics Push thread");
        while (true) {
            try {
                // 300 * 1000 ms is five minutes; an interrupt only ends the current sleep early
                // and the loop carries on.
                Thread.sleep(300 * 1000);
            } catch (InterruptedException e) {
                LOG.info("Exception in DFSClientError Metrics push thread..", e);
            }
            if (errorMetricsCollection) {
                pushMetricsToNN();
            }

        }
    }

    public void pushMetricsToNN() {

        // Iterate over a copy of the keys, since pushed entries are removed from the map
        ArrayList<String> nameNodes;
        synchronized (DFSClientErrorMetrics.class) {
            nameNodes = new ArrayList<String>(nameNodeVsErrorMetrics.keySet());
        }
        for (String nn : nameNodes) {
            JSONObject jobj = new JSONObject();
            ErrorMetrics errorMetrics;
            synchronized (DFSClientErrorMetrics.class) {
                // Removing the entry lets the send happen outside the lock, and new errors start a
                // fresh entry; null is possible if a concurrent caller removed it first.
                errorMetrics = nameNodeVsErrorMetrics.remove(nn);
            }
            if (errorMetrics != null) {
                HashMap<Integer, Integer> errorCount = errorMetrics.getErrorVsCount();
                // For counts {500=3} the payload is {"errormetrics":{"500":3}}, since org.json
                // writes map keys as strings.
                jobj.put("errormetrics", new JSONObject(errorCount));
                pushErrorMetrics(nn, jobj);
            }
        }
    }

    static void pushErrorMetrics(String nn, JSONObject jsonObject) {
        LOG.info("Push Error Metrics called in DFSClienTErrorMetrics for:" + nn + " and Json:" + jsonObject);
        DistributedFileSystem dfs = null;
        try {
            if (jsonObject != null) {
                dfs = DFSClientPool.getDFSConnection(nn, false);

                if (dfs != null) {
                    dfs.pushErrorMetrics(jsonObject.toString());

                }
            }
        } catch (Exception e) {
            // The entry was already removed from the map, so counts from a failed push are not
            // retried.
            LOG.error("Exception while pushing errorMetricsToNN", e);
        } finally {
            try {
                if (dfs != null) {
                    dfs.close();
                }
            } catch (Exception e) {
                LOG.warn("Error while closing DistributedFileSystem " + e.getMessage(), e);
            }
        }
    }


}
