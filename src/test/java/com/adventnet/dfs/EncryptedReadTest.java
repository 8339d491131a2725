/*
 * Reads a block back through a data node that answers over TLS, with the client checking the
 * node's certificate. startGrid makes the keys with keytool, writes server.dir's configuration and
 * the grid's grid.properties, starts the DataNode with its keystore and only then initializes the
 * pool. EncryptedReadRefusedTest reuses startGrid and readThroughDataNode with a different trust
 * store. dn is kept so AfterAll can shut the node down.
 */
package com.adventnet.dfs;

import com.zoho.zdfs.conf.Configuration;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.dfs.DataNode;
import org.apache.hadoop.dfs.FSNamesystem;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.adventnet.dfs.DFSClientGridTest.readAll;
import static com.adventnet.dfs.DFSClientGridTest.write;
import static org.apache.hadoop.dfs.DataNodeTest.freePort;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Reads through a data node over TLS (DFS_ENCRYPTION_ENABLE, DFS_SSL_GRIDIDS) with certificate checking on: the
 * data node's key and the client's trust store are made by keytool; here the trust store holds the node's certificate.
 */
class EncryptedReadTest {

    static DataNode dn;

    /** Makes NAME.p12 (a key pair) and NAME-trust.p12 (its certificate alone) in dir with the JDK's keytool. */
    static void keytool(Path dir, String name) throws Exception {
        // The three runs depend on each other in order: the key pair, its certificate exported to
        // NAME.crt, then that file imported into a new trust store.
        String[][] runs = {
            {"-genkeypair", "-alias", name, "-keyalg", "RSA", "-dname", "CN=" + name, "-keystore", name + ".p12"},
            {"-exportcert", "-alias", name, "-keystore", name + ".p12", "-file", name + ".crt"},
            {"-importcert", "-noprompt", "-alias", name, "-file", name + ".crt", "-keystore", name + "-trust.p12"}};
        for (String[] run : runs) {
            // keytool comes from the running JDK's java.home, and every store gets the password
            // secret, which the configuration and the data node settings below repeat.
            List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool", "-storepass", "secret"));
            cmd.addAll(List.of(run));
            // Each run must exit with 0; waitFor blocks until it ends and inheritIO shows its
            // output.
            assertEquals(0, new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO().start().waitFor());
        }
    }

    /** Grid NN1 with one data node that answers over TLS with the key "datanode"; the client trusts TRUSTED's certificate. */
    static DataNode startGrid(String trusted) throws Exception {
        Path root = Files.createTempDirectory("dfstls");
        System.setProperty("server.dir", root.toString());
        keytool(root, "datanode");
        // The datanode stores are always made; a second pair only when another name is trusted, so
        // NAME-trust.p12 exists either way.
        if (!trusted.equals("datanode")) {
            keytool(root, trusted);
        }
        int tlsPort = freePort("127.0.0.2");
        String node = "127.0.0.2:" + freePort("127.0.0.2");
        Files.createDirectories(root.resolve("conf"));
        // DFS_SSL_PORT carries the same tlsPort given to the data node as fs.tls.port, so the
        // client connects where the node listens.
        Files.writeString(root.resolve("conf/configuration.properties"), "DFS_ALL_NAMENODEIPS=NN1=127.0.0.1:9401\n"
                + "DFS_ALL_GRIDIDS=NN1\nDFS_WRITABLE_GRIDIDS=NN1\nDFS_APPNAME=svc\nDFS_PUSH_ERROR_LOGS=false\n"
                + "DFS_ENCRYPTION_ENABLE=true\nDFS_SSL_GRIDIDS=NN1\nDFS_SSL_PORT=" + tlsPort + "\nDFS_SSL_AUTHENTICATION=true\n"
                + "DFS_TRUST_STORE_PATH=" + root.resolve(trusted + "-trust.p12") + "\nDFS_TRUST_STORE_PASS=secret\n");
        Files.writeString(Files.createDirectories(root.resolve("grids/127.0.0.1_9401")).resolve("grid.properties"),
                "dfs.datanodes=" + node + "\ndfs.archival.datanodes=\ndfs.datanode.info.port=" + freePort("127.0.0.2") + "\n");
        Configuration conf = new Configuration();
        conf.setBoolean("dfs.dn.tls.enable", true);
        conf.setInt("fs.tls.port", tlsPort);
        conf.set("dfs.ssl.keystore.filepath", root.resolve("datanode.p12").toString());
        conf.set("dfs.ssl.keystore.pass", "secret");
        conf.set("dfs.ssl.key.manager.pass", "secret");
        // getGrid with the same host and port ties this node to NN1's grid.
        DataNode dataNode = new DataNode(FSNamesystem.getGrid("127.0.0.1", 9401), node, conf);
        dataNode.start();
        // Initialized last, after the configuration files exist and the node has started.
        DFSClientPool.initialize();
        return dataNode;
    }

    static InputStream readThroughDataNode(String path, String blk) throws Exception {
        DFSClient c = DFSClientPool.getDFSClient("tls", "svc");
        try {
            // The conditioner passes the stream through unchanged, so the caller reads the block's
            // bytes as they come.
            return c.readFileWithConditioner(new JSONObject().put("filePath", path).put("blockId", blk), in -> in);
        } finally {
            DFSClientPool.returnDFSClient(c);
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        dn = startGrid("datanode");
    }

    @AfterAll
    static void stop() throws Exception {
        dn.shutdown();
    }

    @Test
    void aReadThroughTheDataNodeOverTLSGivesTheBytesWritten() throws Exception {
        byte[] data = "sent over TLS".getBytes();
        String blk = write("tls", "t.txt", data, false);
        assertArrayEquals(data, readAll(readThroughDataNode("t.txt", blk)));
    }
}
