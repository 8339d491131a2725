/*
 * Registers one listener for all configuration keys matching ^DFS_.* and, on any change, reloads
 * DFS settings through DFSClientPool.refreshDFSConfig, whatever key or value changed. registerKey
 * must be called before any callbacks arrive. Exceptions from the reload are logged at INFO and
 * swallowed, so the caller of valueChanged never sees them.
 */
package com.adventnet.dfs;

import com.zoho.conf.Configuration;
import com.zoho.conf.ConfigurationListener;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DFSConfigUtil implements ConfigurationListener {
    public static final Logger LOG = Logger.getLogger(DFSConfigUtil.class.getName());
    private static final String DFS_CONFIG_REGEX = "^DFS_.*";

    private static final DFSConfigUtil INSTANCE = new DFSConfigUtil();

    public static void registerKey() {
        LOG.fine("Registering key pattern:" + DFS_CONFIG_REGEX);
        Configuration.registerKeyPattern(DFS_CONFIG_REGEX, INSTANCE);
    }

    @Override
    public void valueChanged(String key, String value) {
        try {
            LOG.info("DFS Config Value changed:" + key + " " + value);
            DFSClientPool.refreshDFSConfig();
        } catch (Exception e) {
            LOG.log(Level.INFO, "Exception while processing DFSConfigChange:", e);
        }
    }

}
