/*
 * Repeats the TLS read setup of EncryptedReadTest, but the client's trust store holds only a
 * certificate named stranger, made separately, so the data node's certificate is unknown to it.
 * startGrid runs in setUp and the test expects the handshake to fail on read.
 */
package com.adventnet.dfs;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.adventnet.dfs.DFSClientGridTest.write;
import static com.adventnet.dfs.EncryptedReadTest.readThroughDataNode;
import static com.adventnet.dfs.EncryptedReadTest.startGrid;
import static org.junit.jupiter.api.Assertions.*;

/** With certificate checking on, a trust store that lacks the data node's certificate is refused (a JVM of its own: the stores are read once). */
class EncryptedReadRefusedTest {

    @BeforeAll
    static void setUp() throws Exception {
        startGrid("stranger");
    }

    @Test
    void aTrustStoreWithoutTheDataNodesCertificateIsRefused() throws Exception {
        // The write is expected to succeed; the refusal is asserted on the read through the data
        // node alone.
        String blk = write("tls", "t.txt", "secret".getBytes(), false);
        // the handshake fails (logged), and reading the conditioned stream gives that error
        assertThrows(javax.net.ssl.SSLHandshakeException.class, () -> readThroughDataNode("t.txt", blk).read());
    }
}
