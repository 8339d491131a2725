package com.zoho.logs.logclient.v2.json;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the maker's central log service: the fields of one log record. */
public class ZLMap {

    public Map<String, Object> map = new LinkedHashMap<>();

    public void put(String key, Object value) {
        map.put(key, value);
    }

    public int size() {
        return map.size();
    }
}
