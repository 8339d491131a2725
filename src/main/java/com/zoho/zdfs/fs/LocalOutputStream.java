/*
 * Wraps a buffered local file stream, with gzip applied optionally.
 */
package com.zoho.zdfs.fs;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes a local file, optionally gzip-compressed; LocalInputStream reads it back.
 */
public class LocalOutputStream extends OutputStream {

    public static final Log LOG = LogFactory.getLog("com.adventnet.dfs.fs.LocalOutputStream");

    private OutputStream outStream;
    /**
     * Once set, writes and flush throw, while repeated close calls do nothing.
     */
    private boolean closed;

    public LocalOutputStream(String dest, boolean useGZIP) throws IOException {
        LOG.debug("writing " + dest + " gzip " + useGZIP);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(dest));
        // Gzip goes outermost, so the buffered layer holds compressed bytes.
        outStream = useGZIP ? new GZIPOutputStream(out) : out;
    }

    @Override
    public void write(int b) throws IOException {
        checkOpen();
        outStream.write(b);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        checkOpen();
        outStream.write(buf, off, len);
    }

    @Override
    public void flush() throws IOException {
        checkOpen();
        outStream.flush();
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            // Closing the gzip stream writes its trailer, then closes the file.
            outStream.close();
        }
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }
    }
}
