/*
 * Maps requested file names to paths inside a block directory under basePath and hands them out in
 * batches of 300 for deletion. Callers run processFilesList first, then loop on hasNextFileList
 * and nextFileList, passing each batch's response to processResponse, and finally read getResult.
 * The final result ORs the result flag from every batch and gathers the failed file names the
 * responses report.
 */
package com.adventnet.dfs.request;

import com.adventnet.dfs.DFSException;
import com.adventnet.dfs.util.InputValidationUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.FailedDeletionInfo;

public class DeleteRequest {
    
    public static final Log LOG = LogFactory.getLog(DeleteRequest.class.getName());
    
    static final int CHUNK_SIZE = 300;
    
    List<String> filesList = null;
    
    List<String> validFiles = new ArrayList<String>();

    String blockId= null;
    
    String basePath = null;

    /**
     * One-based number of the next chunk that nextFileList returns.
     */
    int  currentChunk = 1;
    
    int noOfChunks = 1;
    
    boolean result = false;
    
    public DeleteRequest(List<String> filesList, String blockId, String basePath) {
	this.filesList = filesList;
	this.blockId = blockId;
	this.basePath = basePath;
    }

    public void processFilesList() throws DFSException {

	Iterator<String> iterator = filesList.iterator();
	// blkId is inserted as a directory between each file's parent and its name.
	String blkId = InputValidationUtil.getBlkId(blockId);
	Path baseDir = Paths.get(basePath).toAbsolutePath().normalize();
	while (iterator.hasNext()) {
	    String filePath = iterator.next();
	    if (InputValidationUtil.isNullOrEmpty(filePath)) {
		continue;
	    }
	    Path fullPath = Paths.get(filePath);
	    Path parentPath = fullPath.getParent();
	    Path fileName = fullPath.getFileName();
	    Path finalPath;
	    if (parentPath != null) {
		// For example, basePath "/data", blkId "b1" and entry "a/f.txt" give "/data/a/b1/f.txt",
		// while "f.txt" gives "/data/b1/f.txt".
		finalPath = Paths.get(basePath, parentPath.toString(), blkId, fileName.toString());
	    } else {
		finalPath = Paths.get(basePath, blkId, fileName.toString());
	    }
	    // Compares normalized absolute paths, so an entry like "../../x" that resolves outside
	    // basePath, or a name that does not resolve to a file inside the block directory, is dropped.
	    Path normalizedFinal = finalPath.toAbsolutePath().normalize();
	    // An entry such as "a/.." gives finalPath "/data/a/b1/..", which normalizes to "/data/a",
	    // outside blkDir "/data/a/b1", so it is dropped.
	    Path blkDir = finalPath.getParent().toAbsolutePath().normalize();
	    if (!normalizedFinal.startsWith(baseDir) || !normalizedFinal.startsWith(blkDir)
		    || normalizedFinal.equals(blkDir)) {
		LOG.info("skipping file outside base path: " + filePath);
		continue;
	    }
	    validFiles.add(finalPath.toString());
	}
	// Throws instead of producing zero chunks, so a caller never sends an empty batch.
	if (validFiles.isEmpty()) {
	    LOG.info("files list is empty");
	    throw new DFSException("No valid files available for deleting check the list in the files");
	}
	// For example, 650 valid files give ceil(650 / 300) = 3 chunks.
	noOfChunks = (int) Math.ceil((double)validFiles.size() / CHUNK_SIZE);
	// From here filesList gathers failed names from the responses, which getResult returns.
	filesList = new ArrayList<>();
    }

    public String[] nextFileList() {

	// For chunk 3 of 650 files, start is 600 and 650 % 300 = 50 names are taken; with exactly 600
	// files the last chunk takes a full 300.
	int start = (currentChunk-1)*CHUNK_SIZE;

	List<String>  f;

	// the last chunk may hold fewer than CHUNK_SIZE files
	if (currentChunk == noOfChunks && validFiles.size()%CHUNK_SIZE != 0) {
		f = validFiles.subList(start, start+ validFiles.size()%CHUNK_SIZE);
	} else {
		f = validFiles.subList(start, start + CHUNK_SIZE);
	}
	
	String[] files = new String[f.size()];
		
	currentChunk++;

	return  f.toArray(files);
    }

    public boolean hasNextFileList() {

	return currentChunk <= noOfChunks;

    }

    public void processResponse(FailedDeletionInfo  fileInfo) throws DFSException {

        // A missing response aborts the whole request rather than counting as a failed batch.
        if (fileInfo == null) {
            throw new DFSException("deleteFiles operation failed for " + blockId);
        }
		result = result || fileInfo.getResult();
		filesList.addAll(fileInfo.getFilenames());
		if (LOG.isDebugEnabled()) {
			LOG.debug("deleteFilesRequest: adding fileNames to fileNameList" + fileInfo.getResult() + " failedFiles count: " + fileInfo.getFilenames().size());
		}
		// Pauses 100 ms only while more batches remain; an interrupt during the pause becomes a
		// DFSException.
		if (hasNextFileList()) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				throw new DFSException("Exception in sleep for deleteFiles", e);
			}
		}
    }

	/**
	 * Call after every batch has been processed, or the failure list is partial.
	 */
	public FailedDeletionInfo getResult() {
		return new FailedDeletionInfo(result, filesList);
	}
}
