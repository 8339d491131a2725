/*
 * Holds a file name, length and last-modified time, and moves them through a binary stream as a
 * UTF8 name followed by two longs. readFields reads back exactly what write produced and
 * overwrites all three fields.
 */
package org.apache.hadoop.dfs;

import com.zoho.zdfs.io.UTF8;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ZFileAttribute {

	String fileName;
	long length;
	long lastModifiedTime;
	
	/**
	 * An empty name and zero length and time stand for an unset attribute.
	 */
	public ZFileAttribute () {
		this.fileName = "";
		this.length = 0;
		this.lastModifiedTime = 0;
	}
	
	public ZFileAttribute (String file) {
		this.fileName = file;
		this.length = 0;
		this.lastModifiedTime = 0;
	}
	
	public ZFileAttribute(String file, long length) {
		this.fileName = file;
		this.length = length;
		this.lastModifiedTime = 0;
	}
	
	public ZFileAttribute(String file, long length, long lastModifiedTime) {
		this.fileName = file;
		this.length = length;
		this.lastModifiedTime = lastModifiedTime;
	}
	
	public String getFileName () {
		return fileName;
	}
	
	public void setFileName (String fileName) {
		this.fileName = fileName;
	}
	
	public long getFileLength () {
		return length;
	}

	public long getLastModifiedTime() {
		return lastModifiedTime;
	}
	
	@Override
	public String toString () {
		return "ZFileAttribute:: FileName = " + fileName + " File Length = " + length + " Last Modified Time = " + lastModifiedTime;
	}
	
	/**
	 * The field order here is the wire format, and readFields must read in this same order.
	 */
	public void write(DataOutput out) throws IOException {
		UTF8.writeString(out, fileName);
		out.writeLong(length);
		out.writeLong(lastModifiedTime);
	}
	
	/**
	 * Reads a name, then the length, then the time; a stream written in any other order gives
	 * wrong values.
	 */
	public void readFields(DataInput in) throws IOException {
		fileName = UTF8.readString(in);
		length = in.readLong();
		lastModifiedTime = in.readLong();
	}
}
