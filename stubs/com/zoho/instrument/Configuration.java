package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the maker's monitoring client: no monitoring service is there, so this does nothing. */
public class Configuration {

    /** Per request type, the monitoring settings; read and replaced by reflection. */
    private static Map<Integer, Map<Integer, Long>> configurationMap = new HashMap<>();

    public static void load(String xmlPath, boolean reload) {
    }
}
