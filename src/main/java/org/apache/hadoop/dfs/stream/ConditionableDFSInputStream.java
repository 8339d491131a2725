/*
 * Serves a range of located blocks, from startingBlock to endingBlock inclusive, as one continuous
 * stream. Each block gets a data-node connection whose stream passes through the conditioner. The
 * parent's read asks nextInputStream for the next block whenever the current one ends. A block
 * that fails to open yields a stream whose first read rethrows the error.
 */
package org.apache.hadoop.dfs.stream;

import com.adventnet.dfs.StreamConditioner;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hadoop.dfs.DFSSocket;
import org.apache.hadoop.dfs.DFSStreamUtil;
import org.apache.hadoop.dfs.LocatedBlock;

public class ConditionableDFSInputStream extends ConcatenatingInputStream {

	private static final Logger LOG = Logger.getLogger(ConditionableDFSInputStream.class.getName());

	LocatedBlock[] lbs;
	int startingBlock;
	int endingBlock;
	StreamConditioner conditioner;
	/**
	 * -1 means no block has been opened yet; nextInputStream then starts at startingBlock.
	 */
	int curBlock = -1;
	String fileName;
	DFSSocket dfsSocket;
	boolean useEncryption;

	public ConditionableDFSInputStream(LocatedBlock[] lbs, StreamConditioner conditioner, String fileName, boolean useEncryption) {
		this.lbs = lbs;
		this.conditioner = conditioner;
		startingBlock = 0;
		// Covers every block, e.g. 4 blocks give the inclusive range 0 to 3.
		endingBlock = lbs.length - 1;
		this.fileName = fileName;
		this.useEncryption = useEncryption;
	}

	public ConditionableDFSInputStream(LocatedBlock[] lbs, int startingBlock, int endingBlock, StreamConditioner conditioner, String fileName, boolean useEncryption) {
		this.lbs = lbs;
		this.startingBlock = startingBlock;
		this.endingBlock = endingBlock;
		this.conditioner = conditioner;
		this.fileName = fileName;
		this.useEncryption = useEncryption;
	}

	@Override
	protected InputStream nextInputStream() {
		InputStream inputStream = null;
		if ( curBlock == -1 ) {
			curBlock = startingBlock ;
		}
		if ( curBlock <= endingBlock ) {
			try {
				// Only one socket is held; the previous block's socket is closed first.
				if ( dfsSocket != null ) {
					dfsSocket.close();
				}
				dfsSocket = DFSStreamUtil.getInstance().getDNInputStream(lbs[curBlock], fileName, 0L, useEncryption);
				inputStream = conditioner.condition(dfsSocket.getInputStream());
			}
			catch ( IOException e ) {
				LOG.log(Level.SEVERE, "Unable to get next block inputstream for blockid [{0}]", lbs[curBlock]);
				LOG.log(Level.SEVERE, "", e);
				// Defers the failure to the reader instead of skipping the block.
				inputStream = new InputStream() {
					@Override
					public int read() throws IOException {
						throw e;
					}
				};
			}
			// Advances even after a failure, so a failed block is not retried.
			curBlock++ ;
		}
		// Null once curBlock passes endingBlock, which ends the whole stream.
		return inputStream;
	}

	@Override
	public void close() throws IOException {
		super.close();
		if (dfsSocket != null) {
			dfsSocket.closeSocket();
		}
	}
}
