/*
 * Checks that the DFS_S3_PROXY_* settings send the pool's S3 requests through the configured HTTP
 * proxy. Both the proxy port and the S3 endpoint are free ports with nothing listening, so the
 * exists call must fail. A failure message naming the proxy's address shows the client tried the
 * proxy rather than the endpoint.
 */
package com.adventnet.dfs.s3;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.apache.hadoop.dfs.DataNodeTest.freePort;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.adventnet.dfs.DFSClientPool;

import software.amazon.awssdk.core.exception.SdkClientException;

/** DFS_S3_PROXY_* settings: the pool's S3 clients connect through the configured proxy. */
class S3ProxySettingTest {

    @Test
    void configuredProxyIsUsed() throws Exception {
        int proxyPort = freePort("127.0.0.1");
        File home = Files.createTempDirectory("dfs-s3-proxy").toFile();
        new File(home, "conf").mkdir();
        Files.writeString(new File(home, "conf/configuration.properties").toPath(),
                "DFS_S3_CLIENT=true\nDFS_S3_ACCESS_KEY=k\nDFS_S3_SECRET_ACCESS_KEY=s\nDFS_S3_REGION=ca-central-1\n"
                        + "DFS_API_RATELIMITER_ENABLE=false\nDFS_S3_PROXY_NEEDED=true\nDFS_S3_PROXY_URI=http://127.0.0.1:" + proxyPort
                        + "\nDFS_S3_PROXY_USER=u\nDFS_S3_PROXY_PASSWORD=p\n");
        System.setProperty("server.dir", home.getPath());
        // The endpoint is a different free port, so a message naming the proxy port cannot come
        // from a direct connection.
        System.setProperty("aws.endpointUrlS3", "http://127.0.0.1:" + freePort("127.0.0.1"));
        SdkClientException e = assertThrows(SdkClientException.class,
                () -> DFSClientPool.getDFSClient("u1", "svc").exists("a.txt", "bucket1"));
        assertTrue(e.getMessage().contains("127.0.0.1:" + proxyPort), e.getMessage());
    }
}
