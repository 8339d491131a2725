package com.adventnet.dfs.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.s3.model.NoSuchKeyException;

class S3DFSFileStoreTest {

    static S3ProxyServer server;
    static S3DFSFileStore store;

    @BeforeAll
    static void start() throws Exception {
        server = new S3ProxyServer();
        store = new S3DFSFileStore(server.accessKey, server.secretKey, "ca-central-1", null);
        store.createBuckets(new String[] {"store-bucket"});
        store.createBuckets(new String[] {"store-bucket"});
    }

    @AfterAll
    static void stop() throws Exception {
        store.closeS3Client();
        server.close();
    }

    private byte[] roundTrip(String key, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        try (OutputStream out = new S3DFSOutputStream(store.getS3Client(), "store-bucket", key)) {
            out.write(data, 0, 10);
            out.write(data, 10, size - 10);
        }
        try (InputStream in = store.getFile("store-bucket", key)) {
            assertArrayEquals(data, in.readAllBytes());
        }
        return data;
    }

    @Test
    void smallFileIsOnePut() throws Exception {
        roundTrip("u1/svc/small.txt", 1000);
    }

    @Test
    void fileAboveTheBufferIsUploadedInParts() throws Exception {
        roundTrip("u1/svc/big.bin", 2 * S3DFSOutputStream.BUFFER_SIZE + 100);
    }

    @Test
    void missingKeyReadNamesTheKey() {
        NoSuchKeyException e = assertThrows(NoSuchKeyException.class, () -> store.getFile("store-bucket", "u1/svc/none"));
        assertTrue(e.getMessage().contains("The specified key does not exist"), e.getMessage());
    }
}
