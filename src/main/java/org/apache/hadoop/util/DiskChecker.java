/*
 * Validates a directory, creating it if needed, and reports each failure as a DiskErrorException,
 * which is an IOException.
 */
package org.apache.hadoop.util;

import java.io.File;
import java.io.IOException;

/**
 * Checks that a directory is usable.
 */
public class DiskChecker {

    public static class DiskErrorException extends IOException {
        public DiskErrorException(String msg) {
            super(msg);
        }
    }

    /** Creates dir if it is missing, and fails unless it is then a readable, writable directory. */
    public static void checkDir(File dir) throws DiskErrorException {
        // mkdirs also creates missing parents; if a plain file already sits at this path,
        // isDirectory is false and mkdirs fails, giving the create error.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new DiskErrorException("Cannot create directory: " + dir);
        }
        if (!dir.canRead()) {
            throw new DiskErrorException("Directory is not readable: " + dir);
        }
        if (!dir.canWrite()) {
            throw new DiskErrorException("Directory is not writable: " + dir);
        }
    }
}
