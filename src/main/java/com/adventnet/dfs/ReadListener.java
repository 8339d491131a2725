package com.adventnet.dfs;

import java.io.IOException;
import java.io.InputStream;

/**
 * Callbacks for file contents streamed from a datanode and for read failures.
 */
public interface ReadListener {

	
	/**
	 * Callback listener to consume file's contents during read operation from Datanode.
	 * It is only during the lifetime of this method call, InputStream instance of the file is accessible.
	 * 
	 * @param is
	 * @param fileName
	 * @param blockId
	 * @throws IOException
	 */
	public default void consumeBytes(InputStream is, String fileName, String blockId) throws IOException {
	}
	
	/**
	 * The reader always calls this form; by default it drops subPath and delegates, so listeners
	 * overriding only the three-argument form still get the data.
	 */
	public default void consumeBytes(InputStream is, String subPath, String fileName, String blockId) throws IOException {
		consumeBytes(is, fileName, blockId); 
	}

	/**
	 * Callback notify Exception while reading inputstream. 
	 * The listener should release all resources allocated for the target file.
	 * 
	 * @param ioexception
	 * @throws IOException
	 */
	public void handleReadException(IOException ioexception) throws IOException;

}
