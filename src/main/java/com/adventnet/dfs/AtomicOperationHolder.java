/*
 * Tracks one atomic write for a DFSClient: the file names written, and the old files to delete
 * once the write ends. endAtomicWrite groups the old files by grid id and then by block id. It
 * deletes each block's files in one deleteFiles call over a pooled connection for that grid.
 * rollBackAtomicWrite empties only the written-name set, so the old files stay queued.
 * clearTheFields nulls all state and must be the last call, since every other method dereferences
 * these fields.
 */
package com.adventnet.dfs;

import com.adventnet.dfs.util.InputValidationUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.hadoop.dfs.DistributedFileSystem;
import org.apache.hadoop.dfs.FailedDeletionInfo;

/**
 * Holds the files of an atomic write and the old resources that are deleted
 * once the atomic write ends.
 */
public  class AtomicOperationHolder {

    private LinkedHashSet<String> atomicFilesSet;
    private LinkedHashSet<FileMeta> oldResourceMap;
    private DFSClient client;

    AtomicOperationHolder(DFSClient client){
        this.client = client;
        this.atomicFilesSet = new LinkedHashSet<>();
        this.oldResourceMap = new LinkedHashSet<>();
    }
    protected void addInAtomicFilesMap( String fileName){
        atomicFilesSet.add(fileName);
    }

    /**
     * Files are stored under a block-named folder: if getBlkId returns "b7", "/data/f.txt" becomes
     * "/data/b7/f.txt". The grid id comes from the block id so endAtomicWrite can group by it.
     * fullPath must have a parent, because getParent() is dereferenced.
     */
    protected void addInOldResourceMap(String fullPath,String blockId) throws DFSException{
        FileMeta fileMeta = new FileMeta();
        Path filePath = Paths.get(fullPath);
        String parentPath = filePath.getParent().toString();
        String fileName = filePath.getFileName().toString();
        String blockName = InputValidationUtil.getBlkId(blockId);
        fileMeta.setFullPath(Paths.get(parentPath,blockName,fileName).toString());
        fileMeta.setBlockId(blockId);
        fileMeta.setGridId(InputValidationUtil.getGridId(blockId));
        fileMeta.setBlockName(blockName);
        oldResourceMap.add(fileMeta);
    }
    protected void rollBackAtomicWrite(){
        atomicFilesSet.clear();

    }
    protected void endAtomicWrite  ()throws DFSException, IOException {
        	DistributedFileSystem dfs;
            Map<String, List<FileMeta>> gridIdVsFileMata = this.oldResourceMap.stream().collect(Collectors.groupingBy(FileMeta::getGridId));
            for(Map.Entry<String, List<FileMeta>> vsEntry : gridIdVsFileMata.entrySet()){
                String gridId = vsEntry.getKey();
                client.logInfoMessage("Initializing dfs connection in AtomicOperationHolder for the gird :- "+gridId);
                // A failure for one grid is only logged through the client, and the loop goes on
                // to the next grid.
                try {
                    dfs = DFSClientPool.getDFSConnection(gridId, true);
                    Map<String, List<FileMeta>> blockVsFileList = vsEntry.getValue().stream().collect(Collectors.groupingBy(FileMeta::getBlockId));
                    for(Map.Entry<String, List<FileMeta>> blockEntry : blockVsFileList.entrySet()){
                        // All files that share a block id go in one deleteFiles request. The names
                        // that fail are logged, not retried.
                        String [] filePath = blockEntry.getValue().stream().map(FileMeta::getFullPath).toArray(String[]::new);
                        client.logInfoMessage(" deleteFiles invoked in  AtomicOperationHolder for the blockId :- "+blockEntry.getKey());
                        FailedDeletionInfo info = dfs.deleteFiles(filePath, true);
                        client.logInfoMessage("FileDeletionInfo result in AtomicOperationHolder for the grid :- "+gridId+"---"+info.getResult());
                        client.logInfoMessage("FileDeletionInfo failed Files in AtomicOperationHolder for the grid :- "+gridId+"---"+info.getFilenames());
                    }
                    dfs.close();
                }catch (Exception e){
                    client.logInfoMessage(e.getMessage());
                }
        }
    }

    protected void clearTheFields(){
        this.atomicFilesSet = null;
        this.oldResourceMap = null;
        this.client = null;
    }
}
