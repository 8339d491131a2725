package org.apache.hadoop.dfs;

import java.io.File;

/**
 * Grid stand-in (not the cluster's own code): the volumes of one data node, as its trash jobs
 * (TrashController, TrashCleanup) see them. A volume is the node's directory dnN/data of the grid:
 * replicas in current/, trash types under trash/ (DELETE holds the files deleted from blocks, as
 * trash/DELETE/dd-MM-yyyy/blk_ID/FILE), and the backup (Trash/BACKUP) and instant-delete dirs
 * beside trash/.
 */
class FSDataset {

  /** The subdir of today's trash date dirs that new entries go to. */
  static String currentSubdir = "subdir0";
  static String currentDatedir = "";
  static int subdirCount;

  static class FSVolume {
    private final File dir;

    FSVolume(File dir) {
      this.dir = dir;
    }

    File getTrashDir() {
      return new File(dir, "trash");
    }

    File getDeleteDir() {
      return new File(getTrashDir(), "DELETE");
    }

    File getNormalDir() {
      return new File(getTrashDir(), "NORMAL");
    }

    File getExcessDir() {
      return new File(getTrashDir(), "OVER_REPLICATED");
    }

    File getObsoleteDir() {
      return new File(getTrashDir(), "OBSOLETE");
    }

    File getEmptyDir() {
      return new File(getTrashDir(), "EMPTY");
    }

    File getCorruptedDir() {
      return new File(getTrashDir(), "CORRUPTED");
    }

    File getRebalanceDir() {
      return new File(getTrashDir(), "REBALANCED");
    }

    File getArchiveDir() {
      return new File(getTrashDir(), "ARCHIVED");
    }

    /** Where DatanodeBackup keeps overwritten files: Trash/BACKUP beside current/. */
    File getBackupdir() {
      return new File(dir, "Trash/BACKUP");
    }

    File getInstantDelDir() {
      return new File(dir, "instantDel");
    }
  }

  static class FSVolumeSet {
    private final FSVolume[] volumes;

    FSVolumeSet(FSVolume... volumes) {
      this.volumes = volumes;
    }

    FSVolume[] getFSVolumes() {
      return volumes;
    }
  }
}
