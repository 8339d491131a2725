package com.zoho.zdfs.conf;

/**
 * Implemented by objects that take their settings from a Configuration.
 */
public interface Configurable {

    /** Set the configuration to be used by this object. */
    void setConf(Configuration conf);

    /** Return the configuration used by this object. */
    Configuration getConf();
}
