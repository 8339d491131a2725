/*
 * Builds overwrite ids from the client name's text after its first underscore plus a process-wide
 * counter. For example, a client named "X_abc" yields "abc_0" and then "abc_1". A name without an
 * underscore is used whole, since indexOf gives -1.
 */
package com.adventnet.dfs.util;

import com.adventnet.dfs.DFSClient;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class FileBackUpUtil
{
    private static final Logger LOG;
    private static AtomicInteger idCounter;
    
    public static String generateOverwriteId(final DFSClient dfsClient) {
        final int index = dfsClient.getClientName().indexOf("_");
        return dfsClient.getClientName().substring(index + 1) + "_" + getCounter();
    }
    
    // Increments the counter, wrapping around to 0 after Integer.MAX_VALUE
    static int getCounter() {
        // getAndAccumulate returns the pre-update value, so the first call yields 0 and
        // Integer.MAX_VALUE is handed out once before 0 returns.
        return FileBackUpUtil.idCounter.getAndAccumulate(Integer.MAX_VALUE, (current, maxCount) -> (current < Integer.MAX_VALUE) ? ++current : 0);
    }
    
    static {
        LOG = Logger.getLogger(FileBackUpUtil.class.getName());
        FileBackUpUtil.idCounter = new AtomicInteger();
    }
}
