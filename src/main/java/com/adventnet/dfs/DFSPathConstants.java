/*
 * Anchored path patterns: "BIGFILE/a/b" matches BIGFILE but "BIGFILE/a" does not, and
 * "ARCHIVAL_BIGFILE/a/b" does not match ARCHIVAL.
 */
package com.adventnet.dfs;

import java.util.regex.Pattern;

public interface DFSPathConstants {

    String ARCHIVAL_REGEX = "^ARCHIVAL/.*";
    String ARCHIVAL_BIGFILE_REGEX = "^ARCHIVAL_BIGFILE/.*/.*";
    String BIGFILE_REGEX = "^BIGFILE/.*/.*";

    String RESOURCE_DELIMIT = "#_";
    Pattern ARCHIVAL = Pattern.compile(ARCHIVAL_REGEX);
    Pattern ARCHIVAL_BIGFILE = Pattern.compile(ARCHIVAL_BIGFILE_REGEX);
    Pattern BIGFILE = Pattern.compile(BIGFILE_REGEX);

}
