/*
 * Parses an HTTP request head from a stream into a header map and a query-parameter map, and
 * offers typed lookups on them. The constructor reads the request line and headers through
 * parseRequest, which passes the URL to parseParams. The getters read only the two maps and
 * reqUrl, all filled during construction.
 */
package com.adventnet.dfs.dr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpRequest {

    public final static Log LOG = LogFactory.getLog("com.adventnet.dfs.dr.HttpRequest");

    /**
     * Header names are stored lowercased and values as sent; when a header repeats, its last value
     * wins.
     */
    public Properties headerValues = new Properties();
    private HashMap paramValues = new HashMap();
    private String reqUrl;
    /**
     * Client address, used only in the hack-log messages; it is "unknown" when the one-argument
     * constructor is used.
     */
    private String ipaddr;

    public HttpRequest(InputStream inputStream) throws IOException {
        this(inputStream, "unknown");
    }

    public HttpRequest(InputStream inputStream, String ipaddr) throws IOException {
        this.ipaddr = ipaddr;
        parseRequest(new InputStreamReader(inputStream, "UTF-8"));
    }

    public void parseRequest(Reader reader) throws IOException {
        //first line contains request type and url
        //all consequent lines are of type - headername: headervalue
        BufferedReader bufferedReader = new BufferedReader(reader);
        String line;
        String[] tokens;
        String reqType, rawUrl;

        line = bufferedReader.readLine();
        // The request line is split on single spaces, so "GET /a?x=1 HTTP/1.1" gives type GET and
        // raw URL "/a?x=1"; the request type is not kept.
        tokens = line.split(" ");
        reqType = tokens[0];
        rawUrl = tokens[1];

        int headerCount = 1;
        while ((line = bufferedReader.readLine()) != null) {

            if (line.equals("")) {
                break;
            }
            // Splitting at the first ": " keeps later colons in the value, so "Host: h:80" gives
            // the name host and the value "h:80".
            tokens = line.split(": ", 2);

            if(tokens.length == 2) {
                headerValues.put(tokens[0].toLowerCase(), tokens[1]);
            } else {
                Logger.getLogger("hacklog").info("MALFORMWRONGHEADER [" + ipaddr + "] " + line );
            }

            headerCount++;
            // headerCount starts at 1 and rises with each header line, malformed ones included, so
            // reading stops after 24 header lines.
            if(headerCount >= 25) {
                Logger.getLogger("hacklog").info("MALFORMTOOMANYLINES [" + ipaddr + "] " + headerValues);
                break;
            }
        }

        parseParams(rawUrl);
    }

    public void parseParams(String rawUrl) {

        String qString;
        String[] params, param;
        int pos;

        pos = rawUrl.indexOf('?');
        // A missing '?', or one at index 0, means there is no query. The first character of the
        // path is dropped, and "/" becomes "index.html".
        if (pos <= 0) {
            this.reqUrl = rawUrl.substring(1);
            if(this.reqUrl.equals("")) {
                this.reqUrl = "index.html";
            }
            return;
        }

        // For "/a/b?x=1&y" this gives reqUrl "a/b", with x mapped to "1" and y to "". Only values
        // are URL-decoded, and a repeated name keeps its last value.
        reqUrl = rawUrl.substring(1, pos);
        qString = rawUrl.substring(pos + 1);
        params = qString.split("&");

        for(int i = 0; i < params.length; ++i) {
            try {
                param = params[i].split("=", 2);
                if (param.length == 2) {
                    this.paramValues.put(param[0], URLDecoder.decode(param[1],"UTF-8"));
                } else if(param.length == 1) {
                    paramValues.put(param[0], "");
                }

            } catch (Exception exp) {
                // A parameter that fails to decode is logged and skipped; the remaining parameters
                // are still parsed.
                LOG.info("", exp);
            }
        }
    }

    public String getRequestedUrl() {
        return this.reqUrl;
    }

    public String getTrackingId() throws Exception {
        return getHeader("tracking-id");
    }

    public String getHost() throws Exception {
        try {
            String host = getHeader("host");
            // Strips a port, so "example.org:8080" becomes "example.org"; when no Host header was
            // sent, this throws NullPointerException.
            return host.replaceFirst(":.*$", "");
        } catch (Exception exp) {
            throw exp;
        }
    }

    public String getUserAgent() {
        try {
            return getHeader("user-agent");
        } catch (Exception e) {
            return null;
        }
    }

    public String getHeader(String key) {
        return (String) this.headerValues.get(key);
    }

    public String getParameter(String key) {
        return (String) this.paramValues.get(key);
    }

    /**
     * return if connection is marked for close
     *
     * @return return true if connection is marked for close
     */
    public boolean closeAfterResponse() {
        String connection = getHeader("connection");
        // Returns true only for a value starting with lowercase 'c', such as "close"; "keep-alive"
        // or a missing header returns false.
        return connection != null && !connection.isEmpty() && connection.charAt(0) == 'c';
    }

    public int getContentLength() {
        String lengthStr = (String) this.headerValues.get("content-length");
        // A missing header gives 0; a non-numeric value throws NumberFormatException.
        return lengthStr != null ? Integer.parseInt(lengthStr) : 0;
    }

    public long getModifiedSince() {
        String tmp = (String) this.headerValues.get("if-modified-since");

        try {
            // Expects dates in the pattern shown; a missing value and an unparseable value both
            // give 0.
            return tmp == null ? 0 : new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy").parse(tmp).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
