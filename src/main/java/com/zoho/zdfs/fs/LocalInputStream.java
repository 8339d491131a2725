/*
 * Reads a local file as a stream of bytes, optionally decompressing it as GZIP. The constructor
 * opens the file at once, but the decompressing and buffering layer br is built on the first read.
 * Both read methods share br, so buffered data carries across calls. Reads count the bytes
 * returned in pos. close shuts the file stream and marks the object closed, after which a read or
 * a second close throws IOException.
 */
package com.zoho.zdfs.fs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalInputStream extends InputStream {

    public static final Log LOG = LogFactory.getLog("com.adventnet.dfs.fs.LocalInputStream");

    private String src;
    private InputStream inStream;
    private boolean closed;

    private long fileLength;
    private long pos = 0;

    private boolean useGZIP;
    private BufferedInputStream br = null;

    public LocalInputStream(String src, boolean useGZIP) throws IOException {
        this.src = src;
        this.useGZIP = useGZIP;
        this.fileLength = (new File(src)).length();
        inStream = new BufferedInputStream(new FileInputStream(src));
    }

    @Override
    public int read() throws IOException {

        if (closed) {
            throw new IOException("Stream closed");
        }
        int result = -1;

        // GZIPInputStream reads the header in its constructor, so building br lazily delays that
        // read, and any header error, until the first read.
        if(br == null){
            if(useGZIP) {
                br = new BufferedInputStream(new GZIPInputStream(inStream));
            }else{
                br = new BufferedInputStream(inStream);
            }
        }
        result = br.read();
        LOG.debug("result::"+result);

        // A negative result marks end of stream, and pos advances only for real bytes. For
        // example, three single-byte reads followed by end of stream leave pos at 3.
        if (result < 0)
            return -1;

        pos++;
        return result;
    }
    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }

        int result;
        try {
            // reuse the existing reader so buffered data is not lost between calls
            if(br == null){
                if(useGZIP) {
                    br = new BufferedInputStream(new GZIPInputStream(inStream));
                }else{
                    br = new BufferedInputStream(inStream);
                }
            }
            result = br.read(buf,off,len);
            LOG.debug("result1::"+result);
            if (result < 0)
                return -1;

            // pos grows by the count actually read, which can be less than len.
            pos += result;

            return result;

        } catch (IOException e) {
            // On a failed read, the wrapper is closed and cleared before the exception is
            // rethrown.
            if(br != null) {
                br.close();
                br = null;
            }
            throw e;

        }
    }

    @Override
    public void close() throws IOException {
        // Closing twice is an error here: the second call throws instead of returning quietly.
        if (closed) {
            throw new IOException("Stream closed");
        }
        if (inStream != null) {
            inStream.close();
            inStream = null;

        }
        super.close();
        closed = true;
    }
}
