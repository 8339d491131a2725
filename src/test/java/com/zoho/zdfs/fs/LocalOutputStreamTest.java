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
            out.write(data, 0, 10);
            out.write(data, 10, data.length - 10);
        }
        byte[] onDisk = Files.readAllBytes(new File(path).toPath());
        assertEquals((byte) 0x1f, onDisk[0]);
        assertTrue(onDisk.length < data.length);
        try (InputStream in = new LocalInputStream(path, true)) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }
}
