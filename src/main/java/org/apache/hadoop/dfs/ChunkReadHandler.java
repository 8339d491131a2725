/*
 * Serves byte-range reads that may span several blocks of a file. Each block's end is turned into
 * a running total of file offsets, and every requested range is first rewritten into start-end
 * form. Each range is then mapped to block indexes and offsets inside those blocks. The result
 * groups single-block and multi-block pieces and is passed to MultiChunkReader. Around the read,
 * datanode time is recorded in the call's instrumentation as elapsed time minus namenode time.
 */
package org.apache.hadoop.dfs;

import com.adventnet.dfs.FileInfo;
import com.adventnet.dfs.util.Instrumentation;
import com.zoho.instrument.dfs.DFSCall;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChunkReadHandler {

	public static final Log LOG = LogFactory.getLog(ChunkReadHandler.class);

	/**
	 * The file name is the part of filePath after the last "/", or the whole path when it contains
	 * no "/".
	 */
	void handleMultiChunkRead(LocatedBlock[] lbs, JSONObject json, FileReadListener fileReadListener, DFSCall call, FileInfo fileInfo, boolean useEncryption) throws IOException {
		String filePath = json.has("filePath") ? json.getString("filePath") : null;
		int index = filePath.lastIndexOf("/");
		String filename = null;
		if (index == -1) {
			filename = filePath;
		} else {
			filename = filePath.substring(index + 1);
		}
		try {
			MultiChunkReader multiChunkReader = new MultiChunkReader(lbs, filePath, filename, fileReadListener, useEncryption);
			long max = -1;
			ArrayList<Long> blocksSize = new ArrayList<Long>();
 			// With more than one block, the file size is the last cumulative block end. With one
 			// block, it comes from fileInfo, which then must not be null.
 			if (lbs.length > 1) {
				blocksSize = processLocatedBlockForChunkRead(lbs, blocksSize);
				max = blocksSize.get(blocksSize.size() - 1);
			} 
			else {
				if (fileInfo == null) {
					throw new IOException("Block or File details are invalid: fileInfo:" + fileInfo + " blocks:" + lbs.length);
				}
 				max = fileInfo.getSize();
 				blocksSize.add(max);
			}

			// The byte ranges must be normalized first, because processRangeRequest parses only
			// the "start-end" form.
			json = processByteRange(json, max);

			JSONObject lbVsChunks = getLocatedBlockForChunks(json, blocksSize);
			Instrumentation.setDNTime(call, System.currentTimeMillis());
			multiChunkReader.processChunkRead(lbVsChunks, blocksSize);
		}
		finally {
			// Runs even on failure, replacing the start timestamp set before the read with the
			// elapsed time minus the recorded namenode time.
			Instrumentation.setDNTime(call, (System.currentTimeMillis() - Instrumentation.getDNTime(call) - Instrumentation.getNNTime(call)));
		}		

	}

	/**
	 * Stores cumulative end offsets. Block sizes of 100 and 50 give [100, 150], so the last entry
	 * is the file size.
	 */
	private ArrayList<Long> processLocatedBlockForChunkRead(LocatedBlock[] lbs, ArrayList<Long> blocksSize) {
		long pos = 0;
		for (int i = 0; i < lbs.length; i++) {
			Block block = lbs[i].getBlock();
			pos += block.getNumBytes();
			blocksSize.add(i, pos);
		}
		return blocksSize;
	}
	
	private JSONObject getLocatedBlockForChunks(JSONObject jsonReq, ArrayList<Long> blocksSize) {
		JSONObject lb4Chunk = new JSONObject();
		JSONArray byte_ranges = jsonReq.getJSONArray("byteRanges");
		for (int i = 0; i < byte_ranges.length(); i++) {
			lb4Chunk = processRangeRequest(byte_ranges.getString(i), lb4Chunk, blocksSize);
		}
		return lb4Chunk;
	}
	
	/**
	 * Finds the blocks holding the range's start and end and converts both positions to offsets
	 * inside their blocks. With blocks [100, 150]: "110-120" falls entirely in block 1 as 10-20
	 * with 11 bytes and goes under singleBlock, keyed by block index with its start offset
	 * recorded in rangeMeta. "90-120" spans blocks 0 and 1 and goes into multiBlock with start
	 * offset 90 and end offset 20.
	 */
	private JSONObject processRangeRequest(String range, JSONObject lb4Chunk, ArrayList<Long> blockLen) {
		long sPos = Long.parseLong(range.substring(0, range.indexOf("-")));
		long fPos = Long.parseLong(range.substring(range.indexOf("-") + 1));
		long actualFileSize = blockLen.get(blockLen.size() - 1);

		// An end at or beyond the file size is clamped to the last byte, so open-ended ranges stay
		// within the file.
		if (fPos >= actualFileSize) {
			fPos = actualFileSize - 1;
		}
		long requestedSPos = sPos;
		long requestedEPos = fPos;

		long curBlockSPos = 0L, curBlockEPos = 0L;
		int startingBlockIndex = -1, endingBlockIndex = -1;
		long length = fPos - sPos + 1;
		for (int k = 0; k < blockLen.size(); k++) {
			curBlockSPos = (k == 0) ? 0L : blockLen.get(k - 1);
			curBlockEPos = blockLen.get(k) - 1;
			if (sPos >= curBlockSPos && sPos <= curBlockEPos && startingBlockIndex == -1) startingBlockIndex = k;
			if (fPos >= curBlockSPos && fPos <= curBlockEPos) {
				endingBlockIndex = k;
				break;
			}
		}

		if (startingBlockIndex != -1 && endingBlockIndex != -1) {

			sPos = (startingBlockIndex == 0) ? sPos : sPos - blockLen.get(startingBlockIndex - 1);
			fPos = (endingBlockIndex == 0) ? fPos : fPos - blockLen.get(endingBlockIndex - 1);
			if (startingBlockIndex == endingBlockIndex) {
				// The end is recomputed from the start and length, which for a range within one
				// block gives the same offset.
				fPos = sPos + length - 1;
				String index = String.valueOf(startingBlockIndex);
				JSONObject singleBlockChunks = lb4Chunk.has("singleBlock") ? lb4Chunk.getJSONObject("singleBlock") : new JSONObject();
				JSONObject associatedRangeMeta = singleBlockChunks.has(index) ? singleBlockChunks.getJSONObject(index) : new JSONObject();
				JSONArray ranges = associatedRangeMeta.has("ranges") ? associatedRangeMeta.getJSONArray("ranges") : new JSONArray();
				JSONObject rangeMeta = associatedRangeMeta.has("rangeMeta") ? associatedRangeMeta.getJSONObject("rangeMeta") : new JSONObject();
				range = sPos + "-" + fPos;
				ranges.put(range);

				JSONObject rangeMeta1 = new JSONObject().put("byteCount", length).put("requestedSPos", requestedSPos).put("requestedEPos", requestedEPos);
				rangeMeta.put(String.valueOf(sPos), rangeMeta1);
				associatedRangeMeta.put("ranges", ranges).put("rangeMeta", rangeMeta);
				singleBlockChunks.put(index, associatedRangeMeta);
				lb4Chunk.put("singleBlock", singleBlockChunks);
			}
			else {
				JSONArray multiBlockChunks = lb4Chunk.has("multiBlock") ? lb4Chunk.getJSONArray("multiBlock") : new JSONArray();
				JSONObject multiBlockChunk = new JSONObject().put("sPos", sPos).put("ePos", fPos).put("sBlockIndex", startingBlockIndex).put("eBlockIndex", endingBlockIndex).put("byteCount", length).put("requestedSPos", requestedSPos).put("requestedEPos", requestedEPos);
				multiBlockChunks.put(multiBlockChunk);
				lb4Chunk.put("multiBlock", multiBlockChunks);
			}
			return lb4Chunk;
		}
		// This is reached when the start lies past the file's end, so no block contains it.
		throw new IllegalArgumentException("Invalid range: does not map to known blocks for range:" + range);
	}

	/**
	 * Rewrites each range in place as "start-end". For a size of 150: "-30" becomes "120-150",
	 * "-200" becomes "0-149", and "100-" becomes "100-150". An end of 150 is clamped later by
	 * processRangeRequest.
	 */
	private JSONObject processByteRange(JSONObject json, long max) {
		JSONArray byte_ranges = json.getJSONArray("byteRanges");
		for (int i = 0; i < byte_ranges.length(); i++) {
			String range = byte_ranges.getString(i); 
			long sPos, fPos;
			int index = range.indexOf("-");
			if(range.startsWith("-")) {//requesting last n bytes. ex (-99999), "-99999" is a single string
				long byteCount = Long.parseLong(range.substring(index+1));
				if(byteCount < max){
					sPos = max - byteCount;
					fPos = max;
				}
				else {
					sPos = 0;
					fPos = max - 1;
				}
			}
			else if(range.endsWith("-")){
				sPos = Long.parseLong(range.substring(0, index));
				fPos = max;
			}
			else {
				sPos = Long.parseLong(range.substring(0, index));
				fPos = Long.parseLong(range.substring(index +1));
			}
			String finalRange = sPos + "-" + fPos;
			byte_ranges.put(i, finalRange);
		}
		json.put("byteRanges", byte_ranges);
		return json;
	}
}
