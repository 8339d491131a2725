/*
 * Writes a one-line-per-entry text listing, where Hadoop's FSImage saves and loads the binary
 * namespace image.
 */
package org.apache.hadoop.dfs;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Grid stand-in (not the cluster's own code): the name node's image of its namespace, which
 * FSImageServlet saves to a file on request.
 */
class FSImage {

  private final FSNamesystem namesystem;

  FSImage(FSNamesystem namesystem) {
    this.namesystem = namesystem;
  }

  /**
   * Writes each directory and block under baseDir, one a line: a directory as its path, a block as
   * its path, replication, replica nodes and files, tab-separated.
   */
  void printINodes(String baseDir, String targetFile) throws IOException {
    try (PrintWriter out = new PrintWriter(new File(targetFile), "UTF-8")) {
      for (Object entry : namesystem.getListing(baseDir, true)) {
        if (entry instanceof FSDirectory.INode) {
          FSDirectory.INode n = (FSDirectory.INode) entry;
          out.println(n.path + "\t" + n.replication + "\t" + String.join(",", n.locations) + "\t"
              + String.join(",", namesystem.getFileNames(n)));
        } else {
          out.println(entry);
        }
      }
    }
  }
}
