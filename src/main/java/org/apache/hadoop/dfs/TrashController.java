package org.apache.hadoop.dfs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.zoho.zdfs.util.StringUtils;

/**
 * This controller provide the functionality to create different trash directory
 * programatically, in case they do not exist yet. As a part
 * of creation, this controller will perform the following actions:<br/>
 * 
 * 1. Creation top level dir.<br/>
 * 2. Date Dir with pattern {dd-MM-yyyy}.<br/>
 * 3. Sub Dir, under respective date dir based on the constant, subdirLimit.<br/>
 * 
 */
class TrashController extends TimerTask {

  /**
   * Once FSDataset.subdirCount exceeds this limit, the current subdir is
   * switched to the latest subdir.
   */
  private static final int subdirLimit = 20000;
  public static final Log LOG = LogFactory
      .getLog("org.apache.hadoop.dfs.TrashController");

  private final SimpleDateFormat simpleDateFormate;

  /**
   * Hold the information of all FSVolume available in a configured data node with 
   * reference to this controller.
   */
  private FSDataset.FSVolumeSet volumes;

  public TrashController(FSDataset.FSVolumeSet volumes) {
    // Same dd-MM-yyyy pattern as TrashCleanup's dateFilter, so the date dirs created here are the
    // ones that expire there.
    simpleDateFormate = new SimpleDateFormat("dd-MM-yyyy");
    this.volumes = volumes;
  }

  /**
   * Create the next sub directory under today's date dir of the given dir.
   * 
   * @param dir
   * @throws Exception
   */
  private void createNewSubdir(File dir) throws Exception {
    File date = new File(dir, simpleDateFormate.format(Calendar.getInstance()
        .getTime()));
    // The new index is the entry count of today's date dir. Example: subdir0..subdir2 exist, so
    // subdir3 is created. Today's date dir must already exist.
    new File(date, "subdir" + date.list().length).mkdir();
  }

  /**
   * Create the trash dir [ Normal/Excess/Obsolete/Corrupt/Rebalance/
   * Empty/Archive/InstantDelete], if not exists and date directory inside it 
   * with pattern dd-MM-yyyy.
   * @param dir
   * @throws Exception
   */
  private void otherDir(File dir) throws Exception {
    // mkdir just returns false when the directory already exists, so repeated runs are harmless.
    dir.mkdir();
    File date = new File(dir, simpleDateFormate.format(Calendar.getInstance()
        .getTime()));
    date.mkdir();
    // If the date.list() is returning null, it's probably a sign of disk error or none availability
    // of disk space on particular mount point, log more information & return.
    if(date.list()== null){
       LOG.warn("date.list() returns null, probable disk/filesystem error, returning here.");
       return;
    }else if (date.list().length == 0) {
      // On the first run of a day, the shared current subdir and its count restart at subdir0.
      new File(date, "subdir0").mkdir();
      FSDataset.currentSubdir = "subdir0";
      FSDataset.subdirCount = 0;
    }
    // Assumes entries are named subdir0..subdirN-1 without gaps and picks the highest index.
    // Example: 3 entries gives subdir2.
    File nextSubDir = new File(date, "subdir" + (date.list().length-1));
    nextSubDir.mkdir();

    // If the latest subdir already holds entries, create a new subdir in every trash type
    // of each volume.
    if(nextSubDir.list().length != 0) {
       // Creates a new subdir in every trash type of every volume, not only in dir.
       FSDataset.FSVolume[] volumeArr = volumes.getFSVolumes();
       for (int i = 0; i < volumeArr.length; i++) {
          File trashDir = volumeArr[i].getTrashDir();
          trashDir.mkdir();

          createNewSubdir(volumeArr[i].getNormalDir());
          createNewSubdir(volumeArr[i].getObsoleteDir());
          createNewSubdir(volumeArr[i].getExcessDir());
          createNewSubdir(volumeArr[i].getCorruptedDir());
          createNewSubdir(volumeArr[i].getEmptyDir());
          createNewSubdir(volumeArr[i].getRebalanceDir());
          createNewSubdir(volumeArr[i].getArchiveDir());
          createNewSubdir(volumeArr[i].getInstantDelDir());
      }
    }

    // Once more than subdirLimit entries are counted, writes move to the highest-index subdir here
    // and the count restarts.
    if (FSDataset.subdirCount > subdirLimit) {
      FSDataset.currentSubdir = "subdir" + (date.list().length-1);
      FSDataset.subdirCount = 0;
    }
    // Makes sure the shared current subdir also exists under this trash type's date dir.
    File checkSubdir = new File(date, FSDataset.currentSubdir);
    checkSubdir.mkdir();
  }

  /**
   * When run() is called, this will initilaise different trash directories <br/>
   * with pattern {path}/[DELETE|Backup|Normal|Excess|Obsolete|Corrupt|Rebalance|
   * Empty|Archive|InstantDelete]
   * 
   */
  public void run() {
    // Any exception ends the run for the remaining volumes and is logged at info. The next timer
    // run tries again.
    try {
      FSDataset.FSVolume[] volumeArr = volumes.getFSVolumes();
      for (int i = 0; i < volumeArr.length; i++) {

        File trashDir = volumeArr[i].getTrashDir();
        trashDir.mkdir();

        File deleteDir = volumeArr[i].getDeleteDir();
        deleteDir.mkdir();

        // DELETE/dd-mm-yyyy
        File date = new File(deleteDir, simpleDateFormate.format(Calendar
            .getInstance().getTime()));
        date.mkdir();

        // Backup/dd-mm-yyyy
        File backupDir = volumeArr[i].getBackupdir();
        backupDir.mkdir();

        date = new File(backupDir, simpleDateFormate.format(Calendar
            .getInstance().getTime()));
        date.mkdir();

        otherDir(volumeArr[i].getNormalDir());
        otherDir(volumeArr[i].getObsoleteDir());
        otherDir(volumeArr[i].getExcessDir());
        otherDir(volumeArr[i].getCorruptedDir());
        otherDir(volumeArr[i].getEmptyDir());
        otherDir(volumeArr[i].getRebalanceDir());
        otherDir(volumeArr[i].getArchiveDir());
        otherDir(volumeArr[i].getInstantDelDir());

        // Use today's date dir name as the currentDatedir
        FSDataset.currentDatedir =
          date.getName();

      }
    } catch (Exception e) {
      LOG.info(StringUtils.stringifyException(e));
    }
  }
}
