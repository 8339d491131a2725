/*
 * Writes an enum as its constant name through Text and reads it back with Enum.valueOf.
 */
package org.apache.hadoop.io;

import com.zoho.zdfs.io.Text;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Enum values on the wire, by name.
 */
public final class WritableUtils {

    private WritableUtils() {
    }

    public static void writeEnum(DataOutput out, Enum<?> value) throws IOException {
        Text.writeString(out, value.name());
    }

    public static <T extends Enum<T>> T readEnum(DataInput in, Class<T> enumType) throws IOException {
        // Names are sent, not ordinals, so reordering the constants is harmless but renaming one
        // breaks peers; an unknown name throws IllegalArgumentException.
        return Enum.valueOf(enumType, Text.readString(in));
    }
}
