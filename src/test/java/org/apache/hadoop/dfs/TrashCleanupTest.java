package org.apache.hadoop.dfs;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** One pass of a data node's trash cleanup over its volumes. */
class TrashCleanupTest {

  @Test
  void aStrayFileInOneVolumesTrashNeitherStopsThePassNorSparesTheNextVolume() throws Exception {
    File root = Files.createTempDirectory("trash").toFile();
    File stray = new File(root, "v1/trash/NORMAL/x.txt");
    File expired = new File(root, "v2/trash/NORMAL/01-01-2020/subdir0/blk_1/a");
    stray.getParentFile().mkdirs();
    stray.createNewFile();
    expired.getParentFile().mkdirs();
    expired.createNewFile();
    new File(root, "v2/trash/NORMAL/01-01-2020/y.txt").createNewFile();
    FSDataset.FSVolumeSet volumes = new FSDataset.FSVolumeSet(new FSDataset.FSVolume(new File(root, "v1")),
        new FSDataset.FSVolume(new File(root, "v2")));
    new TrashCleanup(7, 7, 30, 7, 1, true, 2, volumes) {
      void sleep() {
        shouldRun = false; // one pass, now
      }
    }.run();
    assertFalse(stray.exists());
    assertFalse(new File(root, "v2/trash/NORMAL/01-01-2020").exists());
  }
}
