/*
 * Signs and checks data with HmacSHA256 under a key given on each call; the grid name serves only
 * to name the grid in the missing-key error.
 */
package org.apache.hadoop.dfs;

import com.zoho.zdfs.util.HMACUtil;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * A grid's signer: the hex HmacSHA256 of the data under the grid's key. The same computation signs
 * a request and checks it. A missing key is an InvalidKeyException, which the callers report.
 */
public class Signature {

    private final String gridName;

    public Signature(String gridName) {
        this.gridName = gridName;
    }

    public String calculateHmac(String data, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        // A null key fails before any hashing, so no signature is ever made without a key.
        if (key == null) {
            throw new InvalidKeyException("No key configured for grid " + gridName);
        }
        return HMACUtil.computeHmacSha256Hex(data, key);
    }
}
