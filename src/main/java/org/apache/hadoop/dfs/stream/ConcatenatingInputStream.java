package org.apache.hadoop.dfs.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream which wraps a sequence of input streams. Used to simulate
 * {@code SequenceInputStream} without an extra level of stream wrapping.
 */
public abstract class ConcatenatingInputStream extends InputStream {
	private boolean startedReading = false;
	private InputStream in = null;

	/**
	 * Get the next {@code InputStream} to be wrapped.
	 * Returns {@code null} if no more streams are to be read. The returned
	 * stream is closed when all of its data has been read.
	 */
	protected abstract InputStream nextInputStream() throws IOException;

	/**
	 * Close the current stream and load the next.
	 * 
	 * @throws IOException  if the current stream could not be closed.
	 */
	private void loadNext() throws IOException {
		if (in != null) {
			in.close();
		}
		in = nextInputStream();
	}

	@Override
	/**
	 * Read a single byte from the current stream. If EOF is reached, open
	 * and read from the next stream.
	 */
	public int read() throws IOException {
		// The first stream is fetched on the first read rather than at construction, so subclass
		// fields are set before nextInputStream runs.
		if (!startedReading) {
			loadNext();
			startedReading = true;
		}
		// Empty streams are skipped; once nextInputStream returns null, later reads return -1
		// without calling it again.
		while (in != null) {
			int value = in.read();
			if (value == -1) {
				loadNext();
			}
			else {
				return value;
			}
		}
		return -1;
	}

	@Override
	public void close() throws IOException {
		if (in != null) {
			in.close();
		}
	}
}
