/*
 * Describes a block, the datanode it should be copied to and the names of files tied to that
 * block, carried through the Writable protocol. The static block registers a factory, so the
 * framework can create an empty instance and fill it with readFields. write and readFields must
 * keep the same order: block, target, file count, then each file name as UTF8.
 */
package org.apache.hadoop.dfs;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.zoho.zdfs.io.UTF8;
import com.zoho.zdfs.io.Writable;
import com.zoho.zdfs.io.WritableFactories;
import com.zoho.zdfs.io.WritableFactory;

/**
 * A Block retrieval request from Namenode
 * 
 * 
 */
class FileCopyInfo implements Writable {

	public static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.FileCopyInfo");

	private Block b;
	private DatanodeInfo target;
	private String files[];

	static {
		// register a ctor
		WritableFactories.setFactory(FileCopyInfo.class, new WritableFactory() {
			public Writable newInstance() {
				return new FileCopyInfo();
			}
		});
	}

	/**
	 * Used by the factory; all fields stay null until readFields runs.
	 */
	FileCopyInfo() {
	}

	FileCopyInfo(Block b, DatanodeInfo target) {
		this.b = b;
		this.target = target;
		// An empty array rather than null keeps write and toString working, since both read
		// files.length.
		this.files = new String[0];
	}

	FileCopyInfo(Block b, DatanodeInfo target, String files[]) {
		this.b = b;
		this.target = target;
		this.files = files;
	}

	/**
	 * Get the block being transferred
	 */
	Block getBlock() {
		return b;
	}

	/**
	 * Get the target datanode where the data has to be transferred
	 */
	DatanodeInfo getTarget() {
		return target;
	}

	/**
	 * Get the list of files associated with block which is transfering
	 */
	String[] getFileList() {
		return files;
	}

	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("---FileCopyInfo-----\nBlock ID = " + b.blkid);
		strBuf.append("---FileCopyInfo-----\nTarget = " + target.getName());
		for (int i = 0; i < files.length; i++) {
			strBuf.append("\nfile[" + i + "] = " + files[i]);
		}
		strBuf.append("\n");
		return strBuf.toString();
	}

	///////////////////////////////////////////
	// Writable
	///////////////////////////////////////////
	public void write(DataOutput out) throws IOException {
		b.write(out);
		target.write(out);
		out.writeInt(files.length);
		for (int i = 0; i < files.length; i++) {
			UTF8.writeString(out, files[i]);
		}
	}

	public void readFields(DataInput in) throws IOException {
		this.b = new Block();
		this.b.readFields(in);
		this.target = new DatanodeInfo();
		this.target.readFields(in);
		// The count comes from the stream, so a count of 2 is followed by two strings; a negative
		// count makes the array allocation throw.
		this.files = new String[in.readInt()];
		for (int i = 0; i < this.files.length; i++) {
			this.files[i] = UTF8.readString(in);
		}
	}
}
