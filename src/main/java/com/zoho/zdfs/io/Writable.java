/*
 * Objects that write themselves to DataOutput and refill from DataInput.
 */
package com.zoho.zdfs.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Writable {
	void write(DataOutput dataOutput) throws IOException;

	void readFields(DataInput dataInput) throws IOException;
}
