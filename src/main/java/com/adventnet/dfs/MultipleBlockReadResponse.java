/*
 * Holds the outcome of a multi-block read: an overall flag and the paths, blocks and per-key file
 * sets that could not be read. Every collection field starts null until set. The two string
 * helpers don't format what their names suggest: getNoPath formats unAvailableBlocks, and
 * getPathVsUnavailableFiles formats blockIdVsUnavailableFiles, not pathVsUnavailableFilesMap.
 */
package com.adventnet.dfs;

import java.util.Map;
import java.util.Set;

public class MultipleBlockReadResponse {

    private boolean readResponse;
    private Set<String> notAvailablePaths;
    private Set<String> unAvailableBlocks;
    private Map<String, Set<String>> pathVsUnavailableFilesMap;
    private Map<String,Set<String>> blockIdVsUnavailableFiles;

    public boolean getReadResponse() {
        return readResponse;
    }

    public void setReadResponse(boolean readResponse) {
        this.readResponse = readResponse;
    }

    /**
     * Returns "" when the set is null or empty, otherwise the set's own text, e.g. "[b1, b2]".
     */
    public String getNoPath() {

        if(unAvailableBlocks != null && !unAvailableBlocks.isEmpty()){
            return unAvailableBlocks.toString();
        }
        return "";
    }

    /**
     * Returns "" when the map is null or empty, otherwise text such as "{b1=[f1, f2]}".
     */
    public String getPathVsUnavailableFiles() {

        if(blockIdVsUnavailableFiles != null && !blockIdVsUnavailableFiles.isEmpty()){
            return blockIdVsUnavailableFiles.toString();
        }
        return "";
    }

    /**
     * Returns null if the set was never assigned, with no empty fallback.
     */
    public Set<String> getUnAvailableBlocks(){
        return this.unAvailableBlocks;
    }

    public void setUnAvailableBlocks(Set<String> unAvailableBlocks){
        this.unAvailableBlocks = unAvailableBlocks;
    }

    public Map<String,Set<String>> getBlockIdVsUnavailableFiles() {
        return blockIdVsUnavailableFiles;
    }

    public void setBlockIdVsUnavailableFiles(Map<String,Set<String>> blockIdVsUnavailableFiles) {
        this.blockIdVsUnavailableFiles = blockIdVsUnavailableFiles;
    }

    public Set<String> getNotAvailablePaths() {
        return notAvailablePaths;
    }

    public void setNotAvailablePaths(Set<String> notAvailablePaths) {
        this.notAvailablePaths = notAvailablePaths;
    }

    public Map<String, Set<String>> getPathVsUnavailableFilesMap() {
        return pathVsUnavailableFilesMap;
    }

    public void setPathVsUnavailableFilesMap(Map<String, Set<String>> pathVsUnavailableFilesMap) {
        this.pathVsUnavailableFilesMap = pathVsUnavailableFilesMap;
    }

    @Override
    public String toString() {
        // Collections that were never set print as "null".
        return "MultipleBlockReadResponse{" +
                "readResponse=" + readResponse +
                ", notAvailablePaths=" + notAvailablePaths +
                ", unAvailableBlocks=" + unAvailableBlocks +
                ", pathVsUnavailableFilesMap=" + pathVsUnavailableFilesMap +
                ", blockIdVsUnavailableFiles=" + blockIdVsUnavailableFiles +
                '}';
    }
}
