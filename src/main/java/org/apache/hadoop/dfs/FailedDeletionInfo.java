/*
 * Pairs a deletion result flag with the names left undeleted; the list is stored and returned as
 * the same instance, so changes made by the caller or by the receiver are seen by both.
 */
package org.apache.hadoop.dfs;

import java.util.List;

/**
 * The outcome of a files deletion: the result flag and the names that were not deleted.
 */
public class FailedDeletionInfo {

    private final boolean result;
    private final List<String> filenames;

    public FailedDeletionInfo(boolean result, List<String> filenames) {
        this.result = result;
        this.filenames = filenames;
    }

    public boolean getResult() {
        return result;
    }

    public List<String> getFilenames() {
        return filenames;
    }
}
