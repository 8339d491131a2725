/*
 * Computes and checks HMAC digests, using UTF-8 for both the key and the data.
 */
package com.zoho.zdfs.util;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HMAC digests of UTF-8 text, as lower-case hex.
 */
public class HMACUtil {

    public static final Log LOG = LogFactory.getLog("com.zoho.zdfs.util.HMACUtil");

    private HMACUtil() {
    }

    public static String computeHmacSha256Hex(String data, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        // HexFormat.of() produces lower-case hex with no separators, so a SHA-256 result is 64
        // characters.
        return HexFormat.of().formatHex(hmac(data, key, "HmacSHA256"));
    }

    /**
     * Whether expected is the HMAC of data under key with algorithm alg: its hex text as UTF-8 bytes
     * when hex is set, else the raw digest. The comparison takes constant time; a null key, or any
     * failure, gives false.
     */
    public static boolean verifyHmac(String data, String key, byte[] expected, String alg, boolean hex) {
        if (key == null || data == null || expected == null) {
            return false;
        }
        try {
            byte[] mac = hmac(data, key, alg);
            // With hex set, the 32-byte SHA-256 digest becomes 64 ASCII bytes, and expected must
            // have the same form.
            byte[] actual = hex ? HexFormat.of().formatHex(mac).getBytes(StandardCharsets.UTF_8) : mac;
            return MessageDigest.isEqual(actual, expected);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            LOG.warn("HMAC verification failed: " + e);
            return false;
        }
    }

    private static byte[] hmac(String data, String key, String alg) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance(alg);
        // Each call creates and initialises a new Mac, so no instance is shared between threads.
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), alg));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }
}
