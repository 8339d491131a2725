/*
 * Starts an s3proxy child JVM for tests and points this JVM's AWS SDK at it. The constructor loads
 * conf/s3proxy.properties and overrides the endpoint with a free loopback port and the blob store
 * with a fresh temporary directory. It stores the result as a new properties file, launches
 * target/s3proxy.jar with it, and logs to s3proxy.log in that directory. It waits for the port to
 * accept connections before setting aws.endpointUrlS3; close stops the process and waits for it to
 * exit.
 */
package com.adventnet.dfs.s3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.hadoop.dfs.DataNodeTest;

/**
 * Test helper: runs s3proxy (target/s3proxy.jar, copied there by the build) from conf/s3proxy.properties on a free
 * loopback port with a scratch blob directory, and points the AWS SDK of this JVM at it.
 */
public class S3ProxyServer implements AutoCloseable {

    /**
     * Identity and credential taken from the loaded properties, for clients that sign requests to
     * the proxy.
     */
    public final String accessKey;
    public final String secretKey;
    public final String endpoint;
    private final File dir;
    private final Process process;

    public S3ProxyServer() throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream("conf/s3proxy.properties")) {
            props.load(in);
        }
        int port = DataNodeTest.freePort("127.0.0.1");
        dir = Files.createTempDirectory("s3proxy").toFile();
        endpoint = "http://127.0.0.1:" + port;
        props.setProperty("s3proxy.endpoint", endpoint);
        File blobs = new File(dir, "blobs");
        blobs.mkdir();
        props.setProperty("jclouds.filesystem.basedir", blobs.getPath());
        File conf = new File(dir, "s3proxy.properties");
        try (OutputStream out = new FileOutputStream(conf)) {
            props.store(out, null);
        }
        accessKey = props.getProperty("s3proxy.identity");
        secretKey = props.getProperty("s3proxy.credential");
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", "target/s3proxy.jar",
                "--properties", conf.getPath()).redirectErrorStream(true).redirectOutput(new File(dir, "s3proxy.log")).start();
        // Tries a 1 s connect every 200 ms for up to 60 s, and a successful connect ends the loop.
        // If the process has exited or the deadline has passed, the child is stopped and the
        // constructor fails, naming the log file.
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
                break;
            } catch (Exception e) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    close();
                    throw new IllegalStateException("s3proxy did not start, see " + new File(dir, "s3proxy.log"), e);
                }
                Thread.sleep(200);
            }
        }
        // Set only once the port answers, so every S3 client built afterwards in this JVM targets
        // the running proxy.
        System.setProperty("aws.endpointUrlS3", endpoint);
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
