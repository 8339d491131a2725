/*
 * Runs the pool's S3 mode end to end against a local s3proxy. start launches the proxy, writes a
 * client configuration with its credentials and the rate limiter off, points server.dir at it and
 * creates bucket1. Each test then writes seeded random data through pooled clients and checks
 * reads, existence, listing, overwrite refusal and deletion. Keys are stored as user/service/path,
 * so tests use distinct users or services to keep their keys apart in the one shared bucket. The
 * command-line test runs the tool in child JVMs that share the same home and proxy.
 */
package com.adventnet.dfs.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.dfs.DFSClient;
import com.adventnet.dfs.DFSClientPool;
import com.adventnet.dfs.DFSException;

/** S3 mode end to end: DFSClientPool configured from ${server.dir}/conf/configuration.properties, against s3proxy. */
class S3DFSClientTest {

    /**
     * Shared by all tests and closed once in stop. Its accessKey, secretKey and endpoint feed both
     * the configuration file and the child JVMs.
     */
    static S3ProxyServer server;
    /**
     * The temporary DFS home whose conf/configuration.properties drives the pool; it is also
     * passed as server.dir to command-line runs.
     */
    static File home;

    @BeforeAll
    static void start() throws Exception {
        server = new S3ProxyServer();
        home = Files.createTempDirectory("dfs-s3-home").toFile();
        new File(home, "conf").mkdir();
        Files.writeString(new File(home, "conf/configuration.properties").toPath(),
                "DFS_S3_CLIENT=true\nDFS_S3_ACCESS_KEY=" + server.accessKey + "\nDFS_S3_SECRET_ACCESS_KEY=" + server.secretKey
                        + "\nDFS_S3_REGION=ca-central-1\nDFS_API_RATELIMITER_ENABLE=false\n");
        // Set only after the configuration file exists, so the first getDFSClient below finds it.
        System.setProperty("server.dir", home.getPath());
        // In this mode the pooled client is an S3DFSClient, which the casts rely on to create the
        // shared bucket.
        DFSClient dfs = DFSClientPool.getDFSClient("u1", "svc");
        ((S3DFSClient) dfs).createBucket("bucket1");
        ((S3DFSClient) dfs).createBucket("bucket1");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * Seeds Random with the size, so equal sizes give equal bytes on every run. The JSON names the
     * path, the bucket and whether an existing key may be replaced. The returned array is what the
     * key should now hold.
     */
    private static byte[] write(DFSClient dfs, String path, int size, boolean overwrite) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        try (OutputStream out = dfs.write(new JSONObject().put("filePath", path).put("bucketname", "bucket1").put("overwrite", overwrite))) {
            out.write(data);
        }
        return data;
    }

    private static void assertReads(DFSClient dfs, String path, byte[] data) throws Exception {
        try (InputStream in = dfs.read(path, "bucket1")) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }

    @Test
    void writeReadExistsListDelete() throws Exception {
        DFSClient dfs = DFSClientPool.getDFSClient("u1", "svc");
        byte[] small = write(dfs, "docs/a.txt", 1000, false);
        // Two full output buffers plus a 7-byte tail, so the write crosses buffer boundaries and
        // ends on a partial buffer.
        byte[] big = write(dfs, "docs/big.bin", 2 * S3DFSOutputStream.BUFFER_SIZE + 7, false);
        assertReads(dfs, "docs/a.txt", small);
        assertReads(dfs, "docs/big.bin", big);
        // For S3 clients the block id is the bucket name.
        assertEquals("bucket1", dfs.getBlockId());
        String[] files = dfs.listFilesOfBlock("docs", "bucket1");
        Arrays.sort(files);
        // Listing returns full keys with the user and service prefix, not the relative paths given
        // to write.
        assertArrayEquals(new String[] {"u1/svc/docs/a.txt", "u1/svc/docs/big.bin"}, files);

        // Without overwrite, writing to an existing key is refused, and the message starts with
        // the relative path.
        DFSException e = assertThrows(DFSException.class, () -> write(dfs, "docs/a.txt", 10, false));
        assertTrue(e.getMessage().startsWith("File Already Available docs/a.txt"), e.getMessage());
        byte[] replaced = write(dfs, "docs/a.txt", 10, true);
        assertReads(dfs, "docs/a.txt", replaced);

        assertTrue(dfs.delete("docs/a.txt", "bucket1"));
        assertFalse(dfs.exists("docs/a.txt", "bucket1"));
        assertTrue(dfs.exists("docs/big.bin", "bucket1"));
        // deleteDirectory takes no bucket and still removes the key left under docs.
        assertTrue(dfs.deleteDirectory("docs"));
        assertFalse(dfs.exists("docs/big.bin", "bucket1"));
    }

    @Test
    void listingAndDeletingADirectoryReachPastTheFirstThousandKeys() throws Exception {
        DFSClient dfs = DFSClientPool.getDFSClient("u8", "svc");
        // Writes 1001 keys, f0 to f1000, one more than a thousand, so both listing and deleting
        // must go past the first page of keys.
        for (int i = 0; i <= 1000; i++) {
            write(dfs, "many/f" + i, 1, false);
        }
        assertEquals(1001, dfs.listFilesOfBlock("many", "bucket1").length);
        assertTrue(dfs.deleteDirectory("many"));
        assertFalse(dfs.exists("many/f999", "bucket1"));
    }

    @Test
    void missingKeyReadGivesDFSException() throws Exception {
        DFSException e = assertThrows(DFSException.class, () -> DFSClientPool.getDFSClient("u1", "svc").read("none.txt", "bucket1"));
        // The message names the full key, user/service/path, together with the bucket.
        assertEquals("File not available:u1/svc/none.txt in bucket:bucket1", e.getMessage());
    }

    @Test
    void deleteDirectoryLeavesADirectoryWhoseNameItBegins() throws Exception {
        DFSClient dfs = DFSClientPool.getDFSClient("u6", "svc");
        write(dfs, "logs/a.txt", 5, false);
        write(dfs, "logs2/b.txt", 5, false);
        // logs2/b.txt begins with the same characters as logs, yet deleting logs must leave it in
        // place.
        assertTrue(dfs.deleteDirectory("logs"));
        assertFalse(dfs.exists("logs/a.txt", "bucket1"));
        assertTrue(dfs.exists("logs2/b.txt", "bucket1"));
    }

    @Test
    void deleteUserRemovesOnlyThatUsersKeys() throws Exception {
        // Builds u3's client from explicit JSON credentials rather than the configuration file.
        // u3other is the same user under service svc2, and u4 is another user on svc.
        DFSClient u3 = DFSClientPool.getS3DFSClient(new JSONObject().put("user", "u3").put("service", "svc")
                .put("accesskey", server.accessKey).put("secretkey", server.secretKey).put("region", "ca-central-1"));
        DFSClient u3other = DFSClientPool.getDFSClient("u3", "svc2");
        DFSClient u4 = DFSClientPool.getDFSClient("u4", "svc");
        write(u3, "x.txt", 5, false);
        write(u3other, "x.txt", 5, false);
        write(u4, "x.txt", 5, false);
        // The assertions show that deleteUser removes u3's keys under svc only, while the same
        // user under svc2 and another user keep theirs.
        assertTrue(u3.deleteUser());
        assertFalse(u3.exists("x.txt", "bucket1"));
        assertTrue(u3other.exists("x.txt", "bucket1"));
        assertTrue(u4.exists("x.txt", "bucket1"));
    }

    @Test
    void writeClientForGridIsTheS3Client() throws Exception {
        // In S3 mode, even the grid-specific write lookup for NN1 returns the S3 client.
        assertInstanceOf(S3DFSClient.class, DFSClientPool.getWriteDFSClientForGrid("u1", "svc", "NN1"));
    }

    /**
     * Runs the DFS tool in a child JVM on this classpath, pointed at the same home and proxy
     * endpoint through system properties. stderr is merged into the returned text, and it waits
     * for exit without a time limit.
     */
    private static String dfsclient(String... args) throws Exception {
        String[] cmd = {System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dserver.dir=" + home, "-Daws.endpointUrlS3=" + server.endpoint, "-Daws.requestChecksumCalculation=WHEN_REQUIRED",
                "com.adventnet.dfs.tools.DFS"};
        String[] all = Arrays.copyOf(cmd, cmd.length + args.length);
        System.arraycopy(args, 0, all, cmd.length, args.length);
        Process p = new ProcessBuilder(all).redirectErrorStream(true).start();
        // Reads all output before waitFor, so a child that fills the pipe is never left blocked
        // with no reader.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    @Test
    void commandLineExistsAndRm() throws Exception {
        write(DFSClientPool.getDFSClient("u5", "svc"), "c.txt", 5, false);
        assertTrue(dfsclient("exists", "u5", "svc", "c.txt", "bucket1").contains("Exists: true"));
        // The rm output is not checked; the following exists run proves the key is gone.
        dfsclient("rm", "u5", "svc", "c.txt", "bucket1");
        assertTrue(dfsclient("exists", "u5", "svc", "c.txt", "bucket1").contains("Exists: false"));
    }
}
