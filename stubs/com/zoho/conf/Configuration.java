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
 * Values come from ${server.dir}/conf/configuration.properties, read again when its path,
 * last-modified time or size changes. From the first registration on, a daemon thread checks the
 * file every second and tells each listener of the keys changed since the last read that match its
 * pattern.
 */
public class Configuration {

    private static final Log LOG = LogFactory.getLog(Configuration.class);
    private static final long POLL_INTERVAL = 1000;

    private static final Map<ConfigurationListener, String> listeners = new ConcurrentHashMap<>();
    private static Thread watcher = null;
    private static Properties props;
    /** Path, last-modified time and size of the file props was read from. */
    private static String loaded;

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

    private static synchronized Properties load() {
        File file = new File(System.getProperty("server.dir"), "conf/configuration.properties");
        String state = file.getPath() + " " + file.lastModified() + " " + file.length();
        if (!state.equals(loaded)) {
            props = new Properties();
            loaded = state;
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    props.load(in);
                } catch (IOException e) {
                    LOG.warn("Could not read " + file, e);
                    loaded = null;
                }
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
