/*
 * Declares moving a stream's read position to an absolute offset.
 */
package com.zoho.zdfs.fs;

import java.io.IOException;

public interface Seekable {

    void seek(long pos) throws IOException;
}
