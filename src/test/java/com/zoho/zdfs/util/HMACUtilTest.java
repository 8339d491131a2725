/*
 * Checks that the hex SHA-256 HMAC of a known input matches its expected digest, and that
 * verifyHmac accepts those digest bytes only when both the data and the key match the ones that
 * produced them.
 */
package com.zoho.zdfs.util;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class HMACUtilTest {

    @Test
    void aClientDigestVerifiesOnlyWithTheSameKeyAndData() throws Exception {
        // RFC 4231, test case 2
        String digest = HMACUtil.computeHmacSha256Hex("what do ya want for nothing?", "Jefe");
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", digest);
        byte[] sent = digest.getBytes(StandardCharsets.UTF_8);
        assertTrue(HMACUtil.verifyHmac("what do ya want for nothing?", "Jefe", sent, "HmacSHA256", true));
        assertFalse(HMACUtil.verifyHmac("what do ya want for nothing?", "Jeff", sent, "HmacSHA256", true));
        assertFalse(HMACUtil.verifyHmac("what do ya want for nothing!", "Jefe", sent, "HmacSHA256", true));
        // A null key gives false instead of an exception, as the assertFalse shows.
        assertFalse(HMACUtil.verifyHmac("what do ya want for nothing?", null, sent, "HmacSHA256", true));
    }
}
