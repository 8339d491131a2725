package com.zoho.logs.logclient.v2;

import com.zoho.logs.logclient.v2.json.ZLMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * Stand-in for the maker's central log service: each record becomes one line, as JSON, in the
 * commons-logging log named after its stream type, and is kept for the log-search stand-in
 * (org.apache.hadoop.dfs.LogSearchServlet) as one line {"time": millis, "record": {...}} in
 * ${server.dir}/logs/STREAM.log, which every process of the DFS home appends to.
 */
public class LogAPI {

    public static void log(String streamType, ZLMap record) throws IOException {
        JSONObject json = new JSONObject(record.map);
        LogFactory.getLog(streamType).info(json);
        File file = getLogFile(streamType);
        file.getParentFile().mkdirs();
        String line = new JSONObject().put("time", System.currentTimeMillis()).put("record", json) + "\n";
        Files.writeString(file.toPath(), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** ${server.dir}/logs/STREAM.log: the records of a stream, kept for the search. */
    public static File getLogFile(String streamType) {
        return new File(new File(System.getProperty("server.dir"), "logs"), streamType + ".log");
    }
}
