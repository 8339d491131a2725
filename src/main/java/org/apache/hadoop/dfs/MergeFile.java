/*
 * Packs several files into one DFS file, each as its own gzip member, and appends an index that
 * finds each member by name. The first call to getMergeFileOutputStream takes the name part before
 * the first '_', creates the DFS file under that prefix and wraps it in a byte-counting data
 * stream. Each later call must use a name with the same prefix and gets a new gzip stream over the
 * same data stream. While merging continues, closing a data stream records the file's offsets and
 * finishes the gzip member instead of closing the DFS file. At the end, setMergeFileFalse, then
 * writeMetaInfo, then close write the index and really close the file.
 */
package org.apache.hadoop.dfs;

import com.zoho.zdfs.io.UTF8;
import com.zoho.zdfs.util.Progressable;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MergeFile {
	public static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.MergeFile");
	private DFSClient dfsClient;
	/**
	 * Only the first call to getMergeFileOutputStream creates the DFS file; later calls append to
	 * it.
	 */
	private boolean firstTime = true;
	/**
	 * Includes the trailing '_', so "/d/log_1" gives "log_", and every later name must start with
	 * it.
	 */
	private String fileNameInitial;
	private LocalDOS dos;
	private LocalGOS gos;
	/**
	 * Keyed by bare file name, so a repeated name replaces the earlier entry and only the last one
	 * reaches the index.
	 */
	private Map<String, FileMeta> fileMetas = new HashMap();
	private String fileName;
	private boolean toContinuee = true;
	/**
	 * Byte position in the merged file where the current member starts, taken from dos.size().
	 */
	private long lastOffset = 0L;
	private long lastOffsetunCompressed = 0L;

	private class LocalGOS extends GZIPOutputStream {
		/**
		 * Counts uncompressed bytes written to this one member; each new file gets a new LocalGOS,
		 * so it starts at zero.
		 */
		int uncompressedSize;

		public LocalGOS(OutputStream out) throws IOException {
			super(out);
		}

		// Bytes are counted in write(byte[], int, int), which the inherited single-byte write delegates to.
		public void write(int b) throws IOException {
			super.write(b);
		}

		// Bytes are counted in write(byte[], int, int), which the inherited array write delegates to.
		public void write(byte[] b) throws IOException {
			super.write(b);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			this.uncompressedSize += len;
			super.write(b, off, len);
		}
	}

	private class LocalDOS extends DataOutputStream {
		public LocalDOS(OutputStream out) {
			super(out);
		}

		/**
		 * While merging continues, this records the current file's meta and finishes its gzip
		 * member but leaves the DFS stream open; only after setMergeFileFalse does it flush and
		 * close it.
		 */
		public void close() throws IOException {
			if (MergeFile.this.mergeFileContinue()) {
				MergeFile.this.updateFilesMeta();
				MergeFile.this.gos.finish();
			} else {
				flush();
				super.close();
			}
		}
	}

	/**
	 * One index entry: where a member starts in the compressed file and in the concatenated
	 * uncompressed data, and its two lengths.
	 */
	private class FileMeta {
		short nameLength;
		long offset;
		long unCompressedOffset;
		int size;
		int uncompressedSize;

		FileMeta(short nameLength, long offset, long uncompressedOffset,
				int size, int uncompressedSize) {
			this.nameLength = nameLength;
			this.offset = offset;
			this.unCompressedOffset = uncompressedOffset;
			this.size = size;
			this.uncompressedSize = uncompressedSize;
		}

		short getNameLength() {
			return this.nameLength;
		}

		long getOffset() {
			return this.offset;
		}

		long getunCompressedOffest() {
			return this.unCompressedOffset;
		}

		int getSize() {
			return this.size;
		}

		int getUncompressedSize() {
			return this.uncompressedSize;
		}
	}

	MergeFile(DFSClient dfsClient) {
		this.dfsClient = dfsClient;
	}

	void close() throws IOException {
		this.dos.close();
	}

	private void updateFilesMeta() {
		// Compressed size is the bytes written through dos since the previous member ended. For
		// example, with lastOffset 100 and dos.size() 340, size is 240 and lastOffset becomes 340.
		// dos.size() is an int count that stops at Integer.MAX_VALUE.
		int size = (int) (this.dos.size() - this.lastOffset);
		int uncompressedSize = this.gos.uncompressedSize;
		this.fileMetas.put(this.fileName, new FileMeta(
				(short) this.fileName.length(), this.lastOffset,
				this.lastOffsetunCompressed, size, uncompressedSize));
		this.lastOffsetunCompressed += uncompressedSize;
		this.lastOffset = this.dos.size();
	}

	OutputStream getMergeFileOutputStream(UTF8 src, boolean overwrite,
			short replication, long blockSize, Progressable progress,
			boolean gzipWrite, boolean drWrite) throws IOException {
		OutputStream out;
		String tmpStr;
		if (this.firstTime) {
			this.firstTime = false;
			tmpStr = src.toString();

			// The path keeps its trailing '/', so the prefix can be appended straight after it.
			String path = tmpStr.substring(0, tmpStr.lastIndexOf('/') + 1);
			this.fileName = tmpStr.substring(tmpStr.lastIndexOf('/') + 1,
					tmpStr.length());
			if (this.fileName.indexOf('_') != -1) {
				this.fileNameInitial = this.fileName.substring(0,
						this.fileName.indexOf('_'));
				src = new UTF8(path + this.fileNameInitial);
				this.fileNameInitial += "_";

				out = this.dfsClient.createMergeFile(src, overwrite,
						replication, blockSize, progress, gzipWrite, drWrite);
				this.dos = new LocalDOS(out);
				this.gos = new LocalGOS(this.dos);

				return this.gos;
			}
			throw new IOException(
					"File Name structure is not supported. Filename : "
							+ this.fileName);
		}

		tmpStr = src.toString();
		this.fileName = tmpStr.substring(tmpStr.lastIndexOf('/') + 1,
				tmpStr.length());
		if (this.fileName.startsWith(this.fileNameInitial)) {
			this.gos = new LocalGOS(this.dos);
			return this.gos;
		}
		throw new IOException(
				"File Name structure is not supported. Filename : "
						+ this.fileName);
	}

	private boolean mergeFileContinue() {
		return this.toContinuee;
	}

	void setMergeFileFalse() {
		this.toContinuee = false;
	}

	void writeMetaInfo() throws IOException {
		// The index start is saved first and written as the final long, so a reader can take the
		// file's last 8 bytes to find the index.
		long metaOffset = this.dos.size();
		this.dos.writeInt(this.fileMetas.size());
		FileMeta meta = null;
		// Entries follow HashMap iteration order, not write order; each is a short name length,
		// the name (writeBytes keeps one low byte per char), the two offsets and the two sizes.
		for (String fileName : this.fileMetas.keySet()) {
			meta = this.fileMetas.get(fileName);
			this.dos.writeShort(meta.getNameLength());
			this.dos.writeBytes(fileName);
			this.dos.writeLong(meta.getOffset());
			this.dos.writeLong(meta.getunCompressedOffest());
			this.dos.writeInt(meta.getSize());
			this.dos.writeInt(meta.getUncompressedSize());
		}

		this.dos.writeLong(metaOffset);
	}
}
