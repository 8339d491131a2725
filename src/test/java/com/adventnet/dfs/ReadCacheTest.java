/*
 * Checks that a file read through the name node's read cache front end returns exactly the bytes
 * written, once for a gzip-compressed file and once for a plain one. The grid's read cache host is
 * the name node's own info port, and the cache is switched on for service svc. The test writes
 * both files and waits for the cache to report enabled. It then reads each file back through
 * readFromCache and inspects the name node's getfile log lines to confirm that the front end
 * served both requests.
 */
package com.adventnet.dfs;

import com.adventnet.dfs.ratelimiter.RateLimiterUtil;
import com.zoho.zdfs.conf.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.hadoop.dfs.NameNode;
import org.apache.hadoop.dfs.NameNodeTest;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static com.adventnet.dfs.DFSClientGridTest.readAll;
import static com.adventnet.dfs.DFSClientGridTest.write;
import static org.apache.hadoop.dfs.DataNodeTest.freePort;
import static org.junit.jupiter.api.Assertions.*;

/** DFSClient.readFileFromCache through the cache front end of a running name node, on for service svc. */
class ReadCacheTest {

    /**
     * Borrows a pooled client for user cache and service svc and hands it back in finally, even
     * when the read throws. The request JSON carries the path, the block id returned by the write,
     * and the compression kind the server should expect.
     */
    static String readFromCache(String path, String blk, String compressionKind) throws Exception {
        DFSClient c = DFSClientPool.getDFSClient("cache", "svc");
        try {
            return new String(readAll(c.readFileFromCache(new JSONObject().put("filePath", path).put("blockId", blk)
                    .put("compressionKind", compressionKind))));
        } finally {
            DFSClientPool.returnDFSClient(c);
        }
    }

    @Test
    void aReadThroughTheFrontEndGivesTheBytesWrittenWithGzipOnAndOff() throws Exception {
        // One free loopback port serves as both dfs.info.port and the read cache host, so cache
        // requests land on the name node under test.
        int infoPort = freePort("127.0.0.1");
        Configuration conf = NameNodeTest.newGrid("dfs.datanode.capacity=1000000000\ndfs.readcache.host=127.0.0.1:" + infoPort
                + "\ndfs.ratelimit.readcache=svc\n");
        conf.setInt("dfs.info.port", infoPort);
        NameNode nameNode = NameNodeTest.startNameNode(conf);
        List<String> served = new ArrayList<>();
        // Collects every name node log message starting with getfile, in arrival order, so the
        // assertions below can tell which reads the front end actually served.
        Logger.getLogger("org.apache.hadoop.dfs.NameNode").addHandler(new Handler() {
            public void publish(LogRecord r) {
                if (r.getMessage().startsWith("getfile")) {
                    served.add(r.getMessage());
                }
            }

            public void flush() {
            }

            public void close() {
            }
        });
        try {
            String gz = write("cache", "g.txt", "gzipped".getBytes(), true);
            String plain = write("cache", "p.txt", "plain".getBytes(), false);
            // Polls at most 100 times at 100 ms, about 10 s, until grid NN1 reports the read cache
            // enabled. The loop does not fail on timeout, so a cache that never comes up shows as
            // failed reads below.
            for (int i = 0; i < 100 && !RateLimiterUtil.checkReadCacheEnabled("NN1"); i++) {
                Thread.sleep(100);
            }
            assertEquals("gzipped", readFromCache("g.txt", gz, "gzip"));
            assertEquals("plain", readFromCache("p.txt", plain, "none"));
            assertEquals(2, served.size(), served.toString());
            // The gzip read is made first, so its log line must come first, and each line must end
            // with its compression kind and status 200.
            assertTrue(served.get(0).endsWith("(gzip): 200") && served.get(1).endsWith("(none): 200"), served.toString());
        } finally {
            nameNode.stop();
        }
    }
}
