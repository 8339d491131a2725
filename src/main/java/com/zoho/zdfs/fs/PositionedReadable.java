/*
 * Declares reads at an explicit byte position: one returning a count, two named readFully.
 */
package com.zoho.zdfs.fs;

import java.io.IOException;

public interface PositionedReadable {

    int read(long position, byte[] buffer, int offset, int length) throws IOException;

    void readFully(long position, byte[] buffer, int offset, int length) throws IOException;

    void readFully(long position, byte[] buffer) throws IOException;
}
