/*
 * Converts exceptions to stack-trace text.
 */
package com.zoho.zdfs.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtils {

    private StringUtils() {
    }

    /** The exception's stack trace as text. */
    public static String stringifyException(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        // Closing the PrintWriter flushes everything into sw before it is read.
        pw.close();
        return sw.toString();
    }
}
