/*
 * Static checks and extractors for DFS paths and block ids.
 */
package com.adventnet.dfs.util;

import com.adventnet.dfs.DFSException;

import java.util.StringTokenizer;

public class InputValidationUtil
{
    public static boolean isNull(final String input) {
        return input == null;
    }
    
    public static boolean isNullOrEmpty(final String input) {
        return input == null || input.isEmpty();
    }
    
    public static boolean isValidBlockId(final String blockId) {
        return !isNullOrEmpty(blockId) && blockId.startsWith("NN");
    }
    
    public static boolean isValidPathWithDir(final String path) {
        return !isNull(path) && path.contains("/");
    }
    
    /**
     * "NN1:123" gives "blk_123". A valid id without a colon keeps its whole text, since indexOf
     * returns -1 and substring starts at 0.
     */
    public static String getBlkId(final String blockId) throws DFSException {
        if (isValidBlockId(blockId)) {
            return "blk_" + blockId.substring(blockId.indexOf(":") + 1);
        }
        throw new DFSException("Invalid BlockId Format: blockId:" + blockId);
    }
    
    /**
     * Requires a leading "/" and rejects any "." or ".." segment: "/a/../b" and "a/b" both fail. A
     * null src throws NullPointerException.
     */
    public static boolean isValidName(final String src) {
        if (!src.startsWith("/")) {
            return false;
        }
        final StringTokenizer tokens =  new StringTokenizer(src, "/");
        while (tokens.hasMoreTokens()) {
            final String element = tokens.nextToken();
            if (element.equals("..") || element.equals(".") || element.contains("/")) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * "NN1:123" gives "NN1"; an id without a colon throws StringIndexOutOfBoundsException.
     */
    public static String getGridId(final String blockId) {
        return blockId.substring(0, blockId.indexOf(":"));
    }
}
