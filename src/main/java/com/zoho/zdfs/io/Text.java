/*
 * Serialises strings with a 4-byte length prefix.
 */
package com.zoho.zdfs.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Strings on the wire as an int byte count followed by the UTF-8 bytes.
 */
public class Text {

    private Text() {
    }

    public static void writeString(DataOutput out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // The length counts UTF-8 bytes, not characters: "abc" writes 3 followed by three bytes. A
        // null string throws NullPointerException.
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    public static String readString(DataInput in) throws IOException {
        int length = in.readInt();
        // A negative length is rejected before any array is allocated.
        if (length < 0) {
            throw new IOException("Negative string length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
