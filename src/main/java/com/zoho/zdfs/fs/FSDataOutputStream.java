/*
 * Exposes file contents as a DataOutputStream returned from create.
 */
package com.zoho.zdfs.fs;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * The stream a file system's create returns: a DataOutputStream over the file's bytes.
 */
public class FSDataOutputStream extends DataOutputStream {

    public FSDataOutputStream(OutputStream out) {
        super(out);
    }
}
