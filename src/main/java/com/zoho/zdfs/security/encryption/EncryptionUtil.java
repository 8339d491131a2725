/*
 * Encrypts and decrypts strings with AES in CTR mode and produces lowercase hex text that carries
 * a random 16-byte IV in front of the ciphertext. Callers pass a 64-hex-character secret, such as
 * one from generateSecretKey. populateSecretKey decodes it, deduceKey picks 16 of its 32 bytes,
 * and shuffleBytes reorders them into the AES-128 key actually used. A static grid key, set
 * through setGridKey, supplies the key for the single-argument decrypt. Hex conversion and a
 * SHA-256 helper are public for other callers.
 */
package com.zoho.zdfs.security.encryption;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtil {

    private static final String ENC_ALGO = "AES/CTR/NoPadding";
    private static final String AES = "AES";
    private static final String ENC_DEC_CHARSET = "UTF-8";

    /**
     * Length in bytes of both the derived AES key and the IV prefix that decrypt splits off the
     * input.
     */
    private static final int KEY_SIZE = 16;

    /**
     * Shared by all threads. It must be set through setGridKey before decrypt(byte[]) runs, or the
     * null key makes hexStringToByte throw a NullPointerException.
     */
    private static String gridAuthKey = null;

    /**
     * This Method generates a 256-bit secret key as a hex string
     *
     * @return value
     * @throws Exception
     */
    public static String generateSecretKey() throws Exception {

        KeyGenerator keyGen = KeyGenerator.getInstance(AES);
        keyGen.init(256);

        // The 32 encoded bytes become 64 hex characters, which is exactly what deduceKey needs,
        // since it reads up to byte index 31.
        byte[] bytes = keyGen.generateKey().getEncoded();
        return byteToHexString(bytes);
    }

    /**
     * This method set the grid authentication key
     *
     * @param gridKey
     */
    public static void setGridKey(String gridKey) {
        gridAuthKey = gridKey;
    }

    /**
     * This method accept the secret key and source text to be-encrypted
     *
     * @param secretKey the key that is used for encryption
     * @param value     the text to be encrypted
     * @return result
     * @throws Exception
     */
    public static String encrypt(String secretKey, String value) throws Exception {
        if (value == null || value.isEmpty()) {
            return "";
        }
        SecretKeySpec skeySpec = populateSecretKey(secretKey);
        Cipher cipher = Cipher.getInstance(ENC_ALGO);
        // Each call makes a fresh IV, so the same text encrypts to different output every time;
        // decrypt recovers the IV from the first 16 bytes.
        byte[] iv = getSalt();
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
        byte[] sourceBytes = value.getBytes(ENC_DEC_CHARSET);
        // CTR without padding keeps the length: "abc" gives 3 cipher bytes, and with the 16-byte
        // IV that is 19 bytes, or 38 hex characters.
        byte[] encryptedBytes = cipher.doFinal(sourceBytes);
        byte[] combinedBytes = new byte[iv.length + encryptedBytes.length];

        // copy the bytes into one array
        System.arraycopy(iv, 0, combinedBytes, 0, iv.length);
        System.arraycopy(encryptedBytes, 0, combinedBytes, iv.length, encryptedBytes.length);

        return byteToHexString(combinedBytes);
    }

    /**
     * This method accept the secret key and source text to be decrypted
     *
     * @param secretKey the key that is used for decryption
     * @param encrypted the text to be decrypted
     * @return result
     * @throws Exception
     */
    public static String decrypt(String secretKey, String encrypted) throws Exception {
        if (encrypted == null || encrypted.isEmpty()) {
            return "";
        }
        SecretKeySpec skeySpec = populateSecretKey(secretKey);
        Cipher cipher = Cipher.getInstance(ENC_ALGO);
        byte[] pass = hexStringToByte(encrypted);
        // For AES the block size is 16, equal to KEY_SIZE, so the copies below split the IV off
        // cleanly. Input shorter than 32 hex characters makes the remaining length negative, and
        // the array allocation throws.
        byte[] iv = new byte[cipher.getBlockSize()];
        byte[] encryptedPass = new byte[pass.length - iv.length];
        System.arraycopy(pass, 0, iv, 0, KEY_SIZE);
        System.arraycopy(pass, KEY_SIZE, encryptedPass, 0, pass.length - iv.length);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
        return new String(cipher.doFinal(encryptedPass), ENC_DEC_CHARSET);
    }

    /**
     * Reads the bytes as UTF-8 hex text and decrypts it with the key stored by setGridKey.
     */
    public static String decrypt(byte[] encrypted) throws Exception {
        return decrypt(gridAuthKey, new String(encrypted, StandardCharsets.UTF_8));
    }

    /**
     * Guava renders the digest as 64 lowercase hex characters.
     */
    public static String generateSHA256Hash(String origin) {
        return Hashing.sha256().hashString(origin, StandardCharsets.UTF_8).toString();
    }

    /**
     * Create secret key from string
     *
     * @param secretKey - String that is used for generating secret key
     * @return SecretKeySpec
     */
    public static SecretKeySpec populateSecretKey(String secretKey) {
        byte[] key = hexStringToByte(secretKey);
        return new SecretKeySpec(deduceKey(key), AES);
    }

    /**
     * Derives the 16-byte AES key from the decoded secret key bytes
     *
     * @param key - byte
     * @return
     */
    private static byte[] deduceKey(byte[] key) {
        byte[] data = new byte[KEY_SIZE];

        for (int i = 0; i < KEY_SIZE; i++) {
            // Even positions take key[2i] and odd positions take key[2i+1], so the bytes picked
            // are indexes 0, 3, 4, 7, 8, 11 and so on up to 28, 31. A decoded key shorter than 32
            // bytes throws ArrayIndexOutOfBoundsException.
            data[i] = (i % 2 == 0) ? key[2 * i] : key[2 * i + 1];
        }
        return shuffleBytes(data);
    }

    /**
     * convert byte array to hex
     *
     * @param input - byte
     * @return
     */
    public static String byteToHexString(byte[] input) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < input.length; i++) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps the leading zero: 0x0a
            // becomes "10a" and then "0a".
            sb.append(Integer.toString((input[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    /**
     * convert hex string to byte
     *
     * @param hexString - String
     * @return
     */
    public static byte[] hexStringToByte(String hexString) {
        // An odd length silently drops the last character. A non-hex pair throws
        // NumberFormatException, and pairs above 7f wrap when cast, so "ff" becomes -1.
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int index = i * 2;
            int v = Integer.parseInt(hexString.substring(index, index + 2), 16);
            bytes[i] = (byte) v;
        }
        return bytes;
    }

    /**
     * Generates salt
     *
     * @return
     * @throws NoSuchAlgorithmException
     */
    public static byte[] getSalt() throws NoSuchAlgorithmException {
        byte[] salt = new byte[16];
        SecureRandom.getInstance("SHA1PRNG").nextBytes(salt);
        return salt;
    }

    /**
     * Shuffles the derived key bytes
     *
     * @param dataArr - byte
     * @return shuffled bytes
     */
    private static byte[] shuffleBytes(byte[] dataArr) {
        byte[] data = new byte[KEY_SIZE];
        int len = dataArr.length;
        int k = 0;
        int l = 1;
        // Eight passes fill all 16 slots exactly once. Since i is always even, k and l swap
        // whenever i < 12, which alternates even and odd targets, while j walks back from the end.
        // Traced: data[0]=src[15], data[1]=src[0], data[2]=src[2], data[3]=src[13],
        // data[4]=src[11], data[5]=src[4], ending with data[14]=src[14] and data[15]=src[1].
        for (int i = 0, j = len - 1; i < len - 1; i += 2, k += 2, l += 2, j -= 2) {
            if (i % 2 == 0 && i < len - 4) {
                k = k ^ l;
                l = k ^ l;
                k = k ^ l;
            }
            data[k] = dataArr[i];
            data[l] = dataArr[j];
        }
        return data;
    }
}
