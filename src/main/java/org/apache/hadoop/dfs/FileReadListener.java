/*
 * Callback for file reads: one method takes each chunk with its doc ID, sequence number and
 * offset, the other takes read failures.
 */
package org.apache.hadoop.dfs;

import java.io.IOException;
import java.io.InputStream;

public interface FileReadListener
{
  public void consumeChunk(InputStream in, String docId, long sequenceNum, long offset) throws IOException;

  public void handleFileReadException(IOException exception) throws IOException ;
}
