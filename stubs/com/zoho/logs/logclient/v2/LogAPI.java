package com.zoho.logs.logclient.v2;

import com.zoho.logs.logclient.v2.json.ZLMap;

import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * Stand-in for the maker's central log service: each record becomes one line, as JSON, in the
 * commons-logging log named after its stream type.
 */
public class LogAPI {

    public static void log(String streamType, ZLMap record) {
        LogFactory.getLog(streamType).info(new JSONObject(record.map));
    }
}
