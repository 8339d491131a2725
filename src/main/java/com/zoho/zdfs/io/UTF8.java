/*
 * Wraps a string and frames strings the way DataOutput.writeUTF does.
 */
package com.zoho.zdfs.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A string, and strings on the wire as a 2-byte length followed by the UTF-8 bytes
 * (DataOutput.writeUTF framing, so DataInput.readUTF reads them too).
 */
public class UTF8 {

    private final String value;

    public UTF8(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    public static void writeString(DataOutput out, String s) throws IOException {
        // writeUTF throws UTFDataFormatException when the encoded form exceeds 65535 bytes. Text
        // has no such limit.
        out.writeUTF(s);
    }

    public static String readString(DataInput in) throws IOException {
        return in.readUTF();
    }
}
