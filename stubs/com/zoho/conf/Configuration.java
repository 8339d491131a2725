package com.zoho.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the maker's central configuration service (the host application's key store).
 * Values come from ${server.dir}/conf/configuration.properties, read afresh on each call. From the
 * first registration on, a daemon thread reads the file every second and tells each listener of
 * the keys changed since the last read that match its pattern.
 */
public class Configuration {

    private static final Log LOG = LogFactory.getLog(Configuration.class);
    private static final long POLL_INTERVAL = 1000;

    private static final Map<ConfigurationListener, String> listeners = new ConcurrentHashMap<>();
    private static Thread watcher = null;

    public static String getString(String key) {
        return getString(key, null);
    }

    public static String getString(String key, String defaultValue) {
        return load().getProperty(key, defaultValue);
    }

    public static boolean getBoolean(String key, String defaultValue) {
        return Boolean.parseBoolean(getString(key, defaultValue));
    }

    public static synchronized void registerKeyPattern(String regex, ConfigurationListener listener) {
        listeners.put(listener, regex);
        if (watcher == null) {
            Properties first = load();
            watcher = new Thread(() -> watch(first), "configuration-watcher");
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    private static Properties load() {
        Properties props = new Properties();
        File file = new File(System.getProperty("server.dir"), "conf/configuration.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                LOG.warn("Could not read " + file, e);
            }
        }
        return props;
    }

    private static void watch(Properties last) {
        while (true) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
            Properties now = load();
            Set<String> keys = new HashSet<>(last.stringPropertyNames());
            keys.addAll(now.stringPropertyNames());
            for (String key : keys) {
                String value = now.getProperty(key);
                if (value == null ? last.getProperty(key) == null : value.equals(last.getProperty(key))) {
                    continue;
                }
                listeners.forEach((listener, regex) -> {
                    if (key.matches(regex)) {
                        listener.valueChanged(key, value);
                    }
                });
            }
            last = now;
        }
    }
}
