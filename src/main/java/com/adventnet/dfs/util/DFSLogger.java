/*
 * Joins log message parts with single spaces.
 */
package com.adventnet.dfs.util;

import com.zoho.zdfs.util.StringUtils;

/**
 * Builds log messages from parts. The parts are joined with single spaces, and a trailing
 * Throwable is written out with its stack trace. A single String comes back unchanged.
 */
public class DFSLogger {

    public static String getMessage(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            Object part = parts[i];
            // Only a Throwable in the last position is expanded to a stack trace. Elsewhere it is
            // appended through its toString, like any other part, and a null part appends "null".
            // For example, ("read", 3, "bytes") gives "read 3 bytes".
            if (part instanceof Throwable && i == parts.length - 1) {
                builder.append(StringUtils.stringifyException((Throwable) part));
            } else {
                builder.append(part);
            }
        }
        return builder.toString();
    }
}
