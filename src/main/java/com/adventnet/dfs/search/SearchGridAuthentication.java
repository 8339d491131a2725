/*
 * Checks a supplied key against the configured search.dfs.authkey value. A null or differing key
 * raises SecurityException, and so does any exception from the configuration lookup; each is
 * logged at SEVERE and rethrown to the caller.
 */
package com.adventnet.dfs.search;

import com.zoho.conf.Configuration;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SearchGridAuthentication
{
    private static final Logger LOGGER = Logger.getLogger(SearchGridAuthentication.class.getName());

    public static void doAuth(String authKey) {
        try {
            if (authKey == null || !authKey.equals(Configuration.getString("search.dfs.authkey"))) {
                throw new SecurityException("Authentication failed : Key mismatch : Closing connection");
            }
        } catch (final Exception e) {
            SearchGridAuthentication.LOGGER.log(Level.SEVERE, "Exception while Authentication ", e);
            throw e;
        }
    }
}
