/*
 * Reads byte ranges of a file directly from the datanodes holding its blocks and hands each range
 * to a FileReadListener as a bounded stream. processChunkRead splits a request into per-block
 * range lists and ranges that cross block boundaries. For a per-block list it opens one socket and
 * reads every range from a single reply. For a cross-block range it chains one connection per
 * block into one stream. readChunksOfFile sends the range request and returns the socket's input
 * side, so the caller reads the reply headers and data.
 */
package org.apache.hadoop.dfs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.stream.ConcatenatingInputStream;
import org.json.JSONArray;
import org.json.JSONObject;

public class MultiChunkReader {

  public static final Log LOG = LogFactory.getLog(MultiChunkReader.class);
  /**
   * Blocks of the file in order; the block indexes in the request JSON select entries of this
   * array.
   */
  LocatedBlock[] lbs = null;
  String fileName = null;
  String filePath = null;
  ArrayList<Long> cumulativeBlockSize = null;
  JSONObject singleBlockChunks = null;
  JSONArray multiBlockChunks = null;
  FileReadListener fileReadListener;
  /**
   * Passed to DFSStreamUtil.connectToDN for every datanode connection this reader opens.
   */
  boolean useEncryption;

  public MultiChunkReader(LocatedBlock[] lbs, String filePath, String fileName, FileReadListener fileReadListener,
      boolean useEncryption) {
    this.lbs = lbs;
    this.fileName = fileName;
    this.fileReadListener = fileReadListener;
    this.filePath = filePath;
    this.useEncryption = useEncryption;
  }

  /**
   * The "singleBlock" object of lbVsChunks has the index of the lbs as key,
   * which maps to the byte-ranges to read from that block and their meta data.
   * An example would be ::
   * {
   * "singleBlock": {"0": {"ranges": ["0-100", "2005-2547"], "rangeMeta": {..}}, .. }
   * "multiBlock": [
   * {
   * "sPos": 1251, "sBlockIndex": 0,
   * "eBlockIndex": 3, "ePos": 4518, "requestedSPos": 8875258,
   * "byteCount": 3268
   * }
   * ]
   * }
   *
   * @param lbVsChunks
   * @param cumulativeBlockSize
   * @throws IOException
   */
  public void processChunkRead(JSONObject lbVsChunks, ArrayList<Long> cumulativeBlockSize) throws IOException {
    // With a null lbVsChunks, singleBlockChunks and multiBlockChunks keep whatever an earlier call
    // set.
    if (lbVsChunks != null) {
      singleBlockChunks = lbVsChunks.has("singleBlock") ? lbVsChunks.getJSONObject("singleBlock") : null;
      multiBlockChunks = lbVsChunks.has("multiBlock") ? lbVsChunks.getJSONArray("multiBlock") : null;
    }
    this.cumulativeBlockSize = cumulativeBlockSize;
    if (singleBlockChunks != null) {
      for (String key : singleBlockChunks.keySet()) {
        // Each key is a decimal index into lbs, so a non-numeric key makes Integer.parseInt throw
        // NumberFormatException and an index past the end throws ArrayIndexOutOfBoundsException.
        LocatedBlock lb = lbs[Integer.parseInt(key)];
        // Wrapped under "byteRanges" because processSingleBlockChunkRead reads both ranges and
        // rangeMeta from that key.
        JSONObject jsonObj = new JSONObject().put("byteRanges", singleBlockChunks.get(key));
        processSingleBlockChunkRead(lb, jsonObj);
      }
    }
    // Multi-block chunks are read after all single-block ones, and each gets its own chain of
    // connections.
    if (multiBlockChunks != null) {
      for (int i = 0; i < multiBlockChunks.length(); i++) {
        JSONObject chunkReq = multiBlockChunks.getJSONObject(i);
        processMultiBlockChunkRead(chunkReq);
      }
    }
  }

  void processSingleBlockChunkRead(LocatedBlock lb, JSONObject reqJson) throws IOException {
    JSONObject json = reqJson.getJSONObject("byteRanges");
    JSONArray byte_range = json.getJSONArray("ranges");
    JSONObject rangeMeta = json.getJSONObject("rangeMeta");
    DataInputStream in = null;

    Socket s = DFSStreamUtil.connectToDN(lb, useEncryption);
    try {
      in = readChunksOfFile(s, fileName, lb, byte_range);

      for (int i = 0; i < byte_range.length(); i++) {
        // Each range in the reply starts with two longs, its starting position and its length,
        // followed by that many data bytes. The next iteration reads its header from the same
        // stream, so consumeChunk has to read the bounded stream to its end.
        long startingPos = in.readLong();
        long bytes_len = in.readLong();
        BoundedInputStream bis = new BoundedInputStream(in, bytes_len);
        bis.setPropagateClose(false); // dont allow close

        // rangeMeta is keyed by the starting position as text, such as "2005". Its requestedSPos
        // is the offset reported to the listener; with no entry, the block offset itself is
        // reported.
        long requestedSPos = rangeMeta.has("" + startingPos) ? rangeMeta.getJSONObject("" + startingPos).getLong("requestedSPos") : startingPos;
        fileReadListener.consumeChunk(bis, fileName, requestedSPos, bytes_len);
      }
    } catch (IOException ioException) {
      // An IO error is logged and rethrown to the caller.
      LOG.info("Exception while reading chunks for file from a single block,", ioException);
      throw ioException;
    } finally {
      if (in != null) {
        in.close();
      }
      // Runs even when reading failed, and after the stream on the socket has been closed.
      if (s.isConnected()) {
        s.close();
      }
    }
  }


  private void processMultiBlockChunkRead(JSONObject chunkReq) throws IOException {
    // Example: sPos 1251, sBlockIndex 0, eBlockIndex 3 and ePos 4518 read block 0 from 1251 to its
    // end, blocks 1 and 2 whole, and block 3 from 0 to 4518.
    long sPos = chunkReq.getLong("sPos");
    int sBlockIndex = chunkReq.getInt("sBlockIndex");
    int eBlockIndex = chunkReq.getInt("eBlockIndex");
    long ePos = chunkReq.getLong("ePos");
    long byteCount = chunkReq.getLong("byteCount");
    long requestedSPos = chunkReq.getLong("requestedSPos");
    ConcatenatingInputStream concatenatingInputStream = new ConcatenatingInputStream() {
      int curBlockIndex = sBlockIndex;
      Socket s = null;

      @Override
      protected InputStream nextInputStream() throws IOException {
        DataInputStream in = null;
        try {
          // Only one datanode connection is open at a time, because the previous block's socket is
          // closed before the next one is opened.
          if (s != null && !s.isClosed()) {
            s.close();
          }
          // Once every block from sBlockIndex to eBlockIndex has been opened, this method returns
          // null.
          if (curBlockIndex <= eBlockIndex) {
            LocatedBlock lb = lbs[curBlockIndex];
            long seekPos = 0;
            if (curBlockIndex == sBlockIndex) {
              seekPos = sPos;
            }
            // The block length is the end of every block's range except the last one's.
            long endPos = lb.getBlock().getNumBytes();
            if (curBlockIndex == eBlockIndex) {
              endPos = ePos;
            }
            String rangeForBlock = seekPos + "-" + endPos;
            JSONArray byte_range = new JSONArray().put(rangeForBlock);
            s = DFSStreamUtil.connectToDN(lb, useEncryption);
            in = readChunksOfFile(s, fileName, lb, byte_range);
            // skip the starting position and length sent before the data
            in.readLong();
            in.readLong();
            // The index advances only after a successful open, so after a failure a later call
            // retries the same block.
            curBlockIndex += 1;
          }
          return in;
        } catch (Exception e) {
          LOG.info("Exception while serving chunk read data ...", e);
          throw new IOException("Exception while serving chunk read data ...", e);
        }
      }

      @Override
      public void close() throws IOException {
        super.close();
        if (!s.isClosed()) {
          s.close();
        }
      }

    };
    // byteCount caps what the listener can read from the chained blocks, however far the last
    // block's range reaches.
    BoundedInputStream bis = new BoundedInputStream(concatenatingInputStream, byteCount);
    bis.setPropagateClose(false); // dont allow close
    fileReadListener.consumeChunk(bis, fileName, requestedSPos, byteCount);
    // Called after consumeChunk returns; the override also closes the datanode socket that is
    // still open.
    concatenatingInputStream.close();
  }

  private DataInputStream readChunksOfFile(Socket s, String filename, LocatedBlock lb, JSONArray byte_range)
      throws IOException {
    DataOutputStream out = null;
    DataInputStream in = null;
    try {
      out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
      out.write(FSConstants.OP_READ_RANGES); // operation code of the multi-chunk read request
      // After the op code and block, the datanode answers with one boolean telling whether it has
      // the block, and only then are the file name and ranges sent.
      lb.b.write(out);
      out.flush();
      in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
      boolean blockExists = in.readBoolean();
      LOG.debug("blockExists :: " + blockExists);

      if (!blockExists) {
        throw new IOException("Actual Block Directory does not exists! " + lb.b.getBlockName());
      }
      out.writeUTF(filename);
      final int len = byte_range.length();
      out.writeInt(len);
      // write the input byte range
      for (int i = 0; i < byte_range.length(); i++) {
        String bRange = byte_range.getString(i);
        int index = bRange.indexOf("-");

        // the end offset of the range is sent one past the given end
        long endPos = Long.parseLong(bRange.substring(index + 1)) + 1;
        // For example "0-100" is sent as "0-101", and the text before the dash is kept unchanged.
        bRange = bRange.substring(0, index + 1) + endPos;
        out.writeUTF(bRange);
      }
      out.flush();
      // The reply is not read here; callers read each range's two-long header and its data from
      // the returned stream.
      return in;
    } catch (IOException e1) {
      throw e1;
    }
  }

}
