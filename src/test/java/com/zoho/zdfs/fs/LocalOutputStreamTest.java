/*
 * Writes through LocalOutputStream with its gzip flag on and reads back through LocalInputStream.
 * A round trip must return exactly the bytes written, and a truncated file must raise an
 * IOException instead of returning fewer bytes.
 */
package com.zoho.zdfs.fs;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class LocalOutputStreamTest {

    @TempDir
    File dir;

    @Test
    void gzipWriteIsReadBackByLocalInputStream() throws Exception {
        String path = new File(dir, "a.txt").getPath();
        byte[] data = "hello local store\n".repeat(200).getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = new LocalOutputStream(path, true)) {
            // Splitting the data into two writes at byte 10 checks that the second write is
            // appended after the first within the compressed stream.
            out.write(data, 0, 10);
            out.write(data, 10, data.length - 10);
        }
        byte[] onDisk = Files.readAllBytes(new File(path).toPath());
        // 0x1f is the first byte of a gzip header, and 200 repeats of one line must come out
        // smaller than the input.
        assertEquals((byte) 0x1f, onDisk[0]);
        assertTrue(onDisk.length < data.length);
        try (InputStream in = new LocalInputStream(path, true)) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }

    @Test
    void aCutGzipFileIsAnErrorNotAShortRead() throws Exception {
        String path = new File(dir, "b.txt").getPath();
        try (OutputStream out = new LocalOutputStream(path, true)) {
            // Text made of random numbers from a fixed seed compresses poorly, so the file is
            // large and cutting it in half lands inside the compressed data.
            out.write(new java.util.Random(1).ints(200000).collect(StringBuilder::new, StringBuilder::append, StringBuilder::append)
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(path, "rw")) {
            f.setLength(f.length() / 2);
        }
        assertThrows(java.io.IOException.class, () -> new LocalInputStream(path, true).readAllBytes());
    }
}
