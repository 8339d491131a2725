/*
 * Sends one DR request as an HTTP POST. The request type, block id, file count and overwrite=false
 * travel as headers, and the file names go in the body, one per line. Any exception, including one
 * from a null URL, is caught and logged at debug level, so the caller never learns whether
 * delivery worked.
 */
package com.adventnet.dfs;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.zoho.zdfs.util.StringUtils;

public class DRRequestUtil {
    public static final Log LOG = LogFactory.getLog(DRRequestUtil.class.getName());

    static void sendDRRequest(URL url, String req, String blkid, String[] fileList) {
        LOG.debug("DRRequest: "+url + " "+req + " "+blkid + " "+ Arrays.asList(fileList));
        try {

            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(5000);
            // The read timeout scales with the file count at 100 ms per file, so 50 files give
            // 5000 ms; an empty list gives 0, which HttpURLConnection treats as no timeout.
            con.setReadTimeout(100*fileList.length);
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);

            con.setRequestMethod("POST");
            con.setRequestProperty("req", req);
            con.setRequestProperty("blkid", blkid);
            con.setRequestProperty("filecnt", ""+fileList.length);
            con.setRequestProperty("overwrite", "false");
            // println writes the platform line separator and uses the default charset.
            PrintWriter writer = new PrintWriter(con.getOutputStream());
            int i;
            for (i = 0; i < fileList.length; i++) {
                writer.println(fileList[i]);
                LOG.debug("F LIST: "+fileList[i]);
            }
            writer.flush();
            writer.close();
            // Opening the input stream completes the exchange and reads the response status; the
            // body is discarded.
            InputStream  is = con.getInputStream();
            is.close();
        } catch (Exception e) {
            LOG.debug("Unable to send DR request to DR Replicator "+StringUtils.stringifyException(e));
        }
    }

}
