/*
 * Holds configuration as string properties read from XML. The constructor loads the classpath
 * defaults first and the site file second, and addDefaultResource can layer files on top later.
 * Each later load overwrites names that are already set. Typed getters parse on every read and
 * fall back to the caller's default when a value is absent or malformed. Setters change only
 * memory, not the files.
 */
package com.zoho.zdfs.conf;

import com.zoho.zdfs.fs.Path;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Name/value settings. A new Configuration reads the classpath resources hadoop-default.xml and then
 * hadoop-site.xml, each of the form
 * &lt;configuration&gt;&lt;property&gt;&lt;name/&gt;&lt;value/&gt;&lt;/property&gt;&lt;/configuration&gt;;
 * a later resource overrides an earlier one, and a missing one is skipped.
 */
public class Configuration {

    public static final Log LOG = LogFactory.getLog("com.zoho.zdfs.conf.Configuration");

    /**
     * Backs every getter and setter. Each value is stored as a string and parsed again on every
     * typed read.
     */
    private final Properties props = new Properties();

    public Configuration() {
        loadResource("hadoop-default.xml");
        loadResource("hadoop-site.xml");
    }

    /** Loads the settings file at path on top of those already read. */
    public void addDefaultResource(Path path) {
        File file = new File(path.toString());
        // A missing file is only logged, while an unreadable file or bad XML throws a
        // RuntimeException.
        if (!file.isFile()) {
            LOG.warn("Configuration file not found: " + file);
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            load(in, file.toString());
        } catch (IOException e) {
            throw new RuntimeException("Cannot read " + file, e);
        }
    }

    /** The classpath resource of that name, or null if there is none. */
    public InputStream getConfResourceAsInputStream(String name) {
        return getClassLoader().getResourceAsStream(name);
    }

    public String get(String name) {
        return props.getProperty(name);
    }

    public String get(String name, String defaultValue) {
        return props.getProperty(name, defaultValue);
    }

    public int getInt(String name, int defaultValue) {
        String value = get(name);
        try {
            // A value that does not parse falls back: "abc" or "" gives defaultValue instead of
            // throwing.
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getLong(String name, long defaultValue) {
        String value = get(name);
        try {
            return value == null ? defaultValue : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        String value = get(name);
        // Only "true" or "false", in any case, are recognised. "yes" or "1" gives defaultValue.
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return defaultValue;
    }

    /** The comma-separated values of name, trimmed, or null when it is unset. */
    public String[] getStrings(String name) {
        String value = get(name);
        if (value == null) {
            return null;
        }
        // For example, "a, b" gives ["a", "b"]. Empty segments are kept, so "a,,b" gives three
        // entries, the middle one empty.
        String[] values = value.split(",");
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].trim();
        }
        return values;
    }

    public void set(String name, String value) {
        props.setProperty(name, value);
    }

    public void setInt(String name, int value) {
        set(name, Integer.toString(value));
    }

    public void setLong(String name, long value) {
        set(name, Long.toString(value));
    }

    public void setBoolean(String name, boolean value) {
        set(name, Boolean.toString(value));
    }

    private static ClassLoader getClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Falls back to this class's loader when the thread has no context loader.
        return loader != null ? loader : Configuration.class.getClassLoader();
    }

    private void loadResource(String name) {
        try (InputStream in = getConfResourceAsInputStream(name)) {
            // A missing resource is skipped silently, unlike a missing file in addDefaultResource,
            // which is logged.
            if (in != null) {
                load(in, name);
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot read " + name, e);
        }
    }

    private void load(InputStream in, String source) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            // Searches all descendants, so property elements at any depth are read, in document
            // order. A name repeated in one file ends with its last value.
            NodeList properties = root.getElementsByTagName("property");
            for (int i = 0; i < properties.getLength(); i++) {
                Element property = (Element) properties.item(i);
                String name = text(property, "name");
                String value = text(property, "value");
                // A property missing either tag is ignored. An empty value element still sets the
                // name, to the empty string.
                if (name != null && value != null) {
                    props.setProperty(name, value);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Bad configuration in " + source, e);
        }
    }

    private static String text(Element property, String tag) {
        NodeList nodes = property.getElementsByTagName(tag);
        // Takes the first matching descendant's text, trimmed.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
