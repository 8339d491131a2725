package com.zoho.conf;

/**
 * Stand-in for the maker's central configuration service (the host application's key store):
 * hears of keys whose value changed in conf/configuration.properties.
 */
public interface ConfigurationListener {

    /** value is null when the key was removed. */
    void valueChanged(String key, String value);
}
