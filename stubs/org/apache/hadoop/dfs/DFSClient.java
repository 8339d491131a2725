package org.apache.hadoop.dfs;

import com.zoho.zdfs.io.UTF8;
import com.zoho.zdfs.util.Progressable;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Grid stand-in (not the cluster's own code): the cluster's low-level client, which MergeFile
 * writes through. The grid stand-in's client is DistributedFileSystem, and nothing in the tree
 * constructs MergeFile or this class, so no job writes merge files yet.
 */
class DFSClient {

  OutputStream createMergeFile(UTF8 src, boolean overwrite, short replication, long blockSize,
      Progressable progress, boolean gzipWrite, boolean drWrite) throws IOException {
    throw new UnsupportedOperationException("merge files (" + src + ") are written by no job: nothing constructs MergeFile");
  }
}
