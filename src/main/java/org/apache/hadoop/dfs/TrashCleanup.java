package org.apache.hadoop.dfs;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.util.DiskChecker;
import com.zoho.zdfs.util.StringUtils;

/**
 * This class is responsible to do cleanup operation for trash directory in different volume
 * based on their expiry date.<br/>
 * 
 * The different trash directory are:<br/>
 * 
 * Directory for Delete: DELETE/dd-mm-yyyy <br/>
 * 
 * Trash directories under NORMAL, OVER_REPLICATED, OBSOLETE, CORRUPTED, <br/>
 * REBALANCED, EMPTY, ARCHIVED: /[dir]/dd-mm-yyyy/[subdirN]/[block entries] <br/>
 * 
 * Backup and instantDel directories: /[dir]/dd-mm-yyyy/[list-of-any-files] <br/>
 * 
 */
public class TrashCleanup implements Runnable {

  /**
   * Uses the DataNode log category, so cleanup messages appear alongside the DataNode's own
   * output.
   */
  public static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.DataNode");

  /**
   * This Flag value decide if automated DFS delete is enabled or not.
   */
  public boolean deleteFlag;

  /**
   * Hold the information of all FSVolume available in a configured data node.
   */
  private FSDataset.FSVolumeSet volumes;

  /**
   * holds the expiry date for Directory DELETE of a volume.
   */
  public static int fileTrashExpiry;

  /**
   * holds the expiry date for Trash Directory/Directories of a volume excluding directory DELETE and ARCHIVED.
   */
  public static int blockTrashExpiry;

  /**
   * holds the expiry date for Directory Archived of a volume.
   */
  public static int archTrashExpiry;

  /**
   * holds the expiry date for Directory BACKUP of a volume.
   */
  public static int backupTrashExpiry;

  /**
   * holds the expiry date for Directory instantDel of a volume.
   */
  public static int instantDelTrashExpiry;

  /**
   * holds the expiry currently applied by dateFilter; set from one of the expiries above
   * before each cleanup step.
   */
  public static int trashExpiry;

  /**
   * This is the hour (fixed) of the day in which DFS delete and Block cleanup operation has to be
   * performed.
   */
  public static int cleanUpHour;

  /**
   * This is just counter variable to confirm the delete operation is performed in to:
   * t/counter number of iteration so that this thread take some rest so that other thread get chance
   * to perform it task.
   */
  private int counter;

  /**
   * Description of the date format used in trash directory in a volume.
   */
  private static SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
  static {
    // Strict parsing rejects shape-valid but impossible dates such as 31-02-2011. dateFilter then
    // keeps those directories instead of deleting them.
    df.setLenient(false);
  }

  /**
   * run fucntion is invoked when this thread starts.
   */
  public void run() {
    // Each pass first waits for the next cleanUpHour, then cleans every volume once. Clearing
    // shouldRun ends the loop only after the current pass or sleep returns.
    while (shouldRun) {
      try {
        sleep();
        FSDataset.FSVolume[] volumeArr = volumes.getFSVolumes();
        String trashDirStartName;
        
        if( !deleteFlag){
           // While disabled, the thread simply waits another day. Re-enabling deleteFlag takes
           // effect at the next cleanUpHour.
           continue;
        } 
        /***************DfsTrashCleaner************/
        
        for (int i = 0; i < volumeArr.length; i++) {
          try{
            // A volume whose DELETE dir fails the disk check is skipped for all five cleanup steps
            // in this pass.
            DiskChecker.checkDir(volumeArr[i].getDeleteDir());
          }catch(DiskChecker.DiskErrorException dError){
            LOG.warn("DISK ERROR :[ " + volumeArr[i].getDeleteDir().getAbsolutePath() + " ]: " +
                     StringUtils.stringifyException(dError));
            continue;
          }

          // trashExpiry is a static field read by dateFilter, so it must be set before each
          // listFiles call. An expiry of 0 or less disables the step.
          trashExpiry = fileTrashExpiry;
          if (trashExpiry > 0 && deleteFlag) {
            trashDirStartName = "DELETE";

            File deleteDir = volumeArr[i].getDeleteDir();
            // Returns null if the directory is missing or unreadable, and the step is then
            // skipped. dateFilter also accepts any name that is not a date dir, so such entries
            // are removed along with the expired dates.
            File[] delete = deleteDir.listFiles(dateFilter);

            if (delete != null) {
              StringBuffer sb = new StringBuffer();
              for (int j = 0; j < delete.length; j++)
                sb.append("\n" + delete[j].getName());
              LOG.info("Start FileTrashCleaner. ... List of Date Dir inside " + trashDirStartName
                  + " ..to delete..[ " + sb + " ]");
              long startTime = System.currentTimeMillis();
              removeDeleteDir(delete);
              long processTime = System.currentTimeMillis() - startTime;
              LOG.info("Complet FileTrashCleaner. ... took " + processTime / 1000
                  + " seconds in delete operation");
            }
          }
          /*****************BlockTrashCleaner***************/
          // trash Directory
          trashExpiry = blockTrashExpiry;
          if (trashExpiry > 0 && deleteFlag) {
            // DELETE and ARCHIVED are excluded here; ARCHIVED is cleaned below with its own
            // expiry.
            File[] otherDirs = getOtherDirs(volumeArr[i].getTrashDir());
            if (otherDirs != null) {
              for (int j = 0; j < otherDirs.length; j++) {
                File[] trash = null;
                if (otherDirs[j].isFile()) {
                  String fileName = otherDirs[j].getName();
                  // A plain file directly under the trash dir is removed regardless of its age.
                  otherDirs[j].delete();
                  LOG.info("BlockTrashCleaner found unexpected file " + fileName
                      + " in Trash dir... and deleted");
                } else if (otherDirs[j].getName().matches(this.otherTrashDir)) {
                  // Only entries whose whole name matches otherTrashDir are scanned for expired
                  // date dirs. Any other directory is left in place.
                  trash = otherDirs[j].listFiles(dateFilter);
                } else {
                  String dirName = otherDirs[j].getName();
                  LOG
                      .warn("BlockTrashCleaner found unexpected directory " + dirName
                          + " in Trash dir, NOT Removing");
                }

                if (trash != null) {
                  StringBuffer sb = new StringBuffer();
                  for (int k = 0; k < trash.length; k++)
                    sb.append("\n" + trash[k].getName());
                  LOG.info("Start BlockTrashCleaner. ... List of Dir to delete..[ " + sb + " ]");
                  long startTime = System.currentTimeMillis();
                  // removeOtherDir walks the date dir three levels deep: subdir, then its entries,
                  // then their files.
                  removeOtherDir(trash);
                  long processTime = System.currentTimeMillis() - startTime;
                  LOG.info("Complet BlockTrashCleaner. ... took " + processTime / 1000
                      + " seconds in delete operation");
                }
              }
            }
          }

          /*****************ArchTrashCleaner***************/
          // archTrash
          trashExpiry = archTrashExpiry;
          if (trashExpiry > 0 && deleteFlag) {
            trashDirStartName = "ARCHIVED";

            File archDir = new File(volumeArr[i].getTrashDir(), "ARCHIVED");
            File[] delete = archDir.listFiles(dateFilter);

            if (delete != null) {
              StringBuffer sb = new StringBuffer();
              for (int j = 0; j < delete.length; j++)
                sb.append("\n" + delete[j].getName());
              LOG.info("Start ArchTrashCleaner. ... List of Date Dir inside " + trashDirStartName
                  + " ..to delete..[ " + sb + " ]");
              long startTime = System.currentTimeMillis();
              // ARCHIVED date dirs use the same nested layout as the block trash dirs, so the same
              // removal routine applies.
              removeOtherDir(delete);
              long processTime = System.currentTimeMillis() - startTime;
              LOG.info("Complet ArchTrashCleaner. ... took " + processTime / 1000
                  + " seconds in delete operation");
            }
          }
          /*****************BackUpFileCleaner***************/
          // backup Trash
          trashExpiry = backupTrashExpiry;
          if (trashExpiry > 0 && deleteFlag) {
            trashDirStartName = "DELETE";

            File backupDir = volumeArr[i].getBackupdir();
            File[] delete = backupDir.listFiles(dateFilter);

            if (delete != null) {
              StringBuffer sb = new StringBuffer();
              for (int j = 0; j < delete.length; j++)
                sb.append("\n" + delete[j].getName());
              LOG.info("Start BackUpFileCleaner of Date Dir inside " + trashDirStartName
                  + " ..to delete..[ " + sb + " ]");
              long startTime = System.currentTimeMillis();
              removeDeleteDir(delete);
              long processTime = System.currentTimeMillis() - startTime;
              LOG.info("Complet BackUpFileCleaner. ... took " + processTime / 1000
                  + " seconds in delete operation");
            }
          }
          /*****************InstantDelCleaner***************/
          // instantDel
          trashExpiry = TrashCleanup.instantDelTrashExpiry;
          if (trashExpiry > 0 && deleteFlag) {
            trashDirStartName = "DELETE";

            File instantDelDir = volumeArr[i].getInstantDelDir();
            File[] delete = instantDelDir.listFiles(dateFilter);
            if (delete != null) {
              StringBuffer sb = new StringBuffer();
              for (int j = 0; j < delete.length; j++)
                sb.append("\n" + delete[j].getName());
              LOG.info("Start InstantDelCleaner of Date Dir inside " + trashDirStartName
                  + " ..to delete..[ " + sb + " ]");
              long startTime = System.currentTimeMillis();
              removeDeleteDir(delete);
              long processTime = System.currentTimeMillis() - startTime;
              LOG.info("Complet InstantDelCleaner. ... took " + processTime / 1000
                  + " seconds in delete operation");
            }
          }
        }
      } catch (InterruptedException e) {
      } catch (Exception e) {
        // Any other failure abandons the remaining volumes for this pass. They are retried at the
        // next cleanUpHour.
        LOG.warn("Error in Trash Cleanup :: " + StringUtils.stringifyException(e));
      }

    }
  }

  /**
   * volatile so that a stop request made from another thread is seen by the run loop.
   */
  volatile boolean shouldRun = true;

  /**
   * final List of trash diretory for blocks in a volume where the block files are
   * organised as: /[{dir-path}/{dd-mm-yyyy}/{subdir-n}/[block-file-name]
   */
  final String otherTrashDir = "NORMAL|OVER_REPLICATED|OBSOLETE|EMPTY|CORRUPTED|REBALANCED";

  /**
   * This is a constructor for TrashCleanup. This will work as base of the block deletion,
   * cleanup method present below.
   * @param deleteFlag
   * @param cleanUpHour
   * @param volumes
   */
  public TrashCleanup(int fileTrashExpiry,
                      int blockTrashExpiry,
                      int archTrashExpiry,
                      int backupTrashExpiry,
                      int instantDelTrashExpiry,  
                      boolean deleteFlag,
                      int cleanUpHour,
                      FSDataset.FSVolumeSet volumes) {
    // These assignments write static fields through the instance. All instances share one set of
    // expiries and cleanUpHour, and the last one constructed wins.
    this.deleteFlag = deleteFlag;
    this.fileTrashExpiry = fileTrashExpiry;
    this.blockTrashExpiry = blockTrashExpiry;
    this.archTrashExpiry = archTrashExpiry;
    this.cleanUpHour = cleanUpHour;
    this.instantDelTrashExpiry = instantDelTrashExpiry;
    this.volumes = volumes;
    this.backupTrashExpiry = backupTrashExpiry;
  }

  /**
   * This is a constructor for the TrashCleanup. This will work as a base for the file
   * and block deletion from pre-defined trash directory.
   * @param deleteFlag
   * @param cleanUpHour
   * @param volumes
   */
  public TrashCleanup(int fileTrashExpiry,
                      int blockTrashExpiry,
                      int archTrashExpiry,
                      boolean deleteFlag,
                      int cleanUpHour,
                      FSDataset.FSVolumeSet volumes) {
    // backupTrashExpiry and instantDelTrashExpiry keep whatever static values they already had. If
    // they were never set, they are 0 and those two steps are skipped.
    this.deleteFlag = deleteFlag;
    this.fileTrashExpiry = fileTrashExpiry;
    this.blockTrashExpiry = blockTrashExpiry;
    this.archTrashExpiry = archTrashExpiry;
    this.cleanUpHour = cleanUpHour;
    this.volumes = volumes;
  }

  /**
   * This is a basic filter, use across all the cleanup method. 
   * Filter Condition: names that are not date dirs are accepted; date dirs with pattern
   * [dd-MM-yyyy] are accepted only if date + trashExpiry days is not in the future.
   * e.g. dd-MM-yyyy = 23-05-2011 and Sysdate = 23-05-2011, then delete only if trash expiry is less then equal
   * to 0. In case expiry is day or two from today, nothing is going to delete.
   */
  private FilenameFilter dateFilter = new FilenameFilter() {
    public boolean accept(File dir, String fname) {

      // The shape check comes before parsing, so ordinary names never reach the parser. Values
      // such as 39-19-2011 pass the shape check, fail strict parsing and are kept.
      if (fname.matches("[0-3][0-9]-[01][0-9]-\\d{4}")) {
        try {
          df.parse(fname);
          if (!isDeletable(fname)) return false;
          else return true;
        } catch (ParseException p) {
          LOG.info("Caught ParseException in Date Dir name parsing - " + fname);
          return false;
        }
      } else return true;
    }

    private boolean isDeletable(String dateName) {

      Calendar cal = Calendar.getInstance();

      StringTokenizer sk = new StringTokenizer(dateName, "-");
      int date = Integer.parseInt(sk.nextToken());
      int month = Integer.parseInt(sk.nextToken());
      int year = Integer.parseInt(sk.nextToken());
      // Calendar rolls a day past the month end over into the next month: 30-05-2011 with expiry 5
      // gives 04-06-2011. The time of day stays at the current clock time.
      cal.set(year, (month - 1), (date + trashExpiry));

      long date1 = cal.getTimeInMillis();
      long curDate = System.currentTimeMillis();

      // Example: for 23-05-2011 with expiry 2, the dir becomes deletable from 25-05-2011 onward.
      // With expiry 0 it is deletable on its own date.
      if (date1 <= curDate) return true;
      else return false;

    }
  };

  /**
   * Create a filter for picking other trash Directories excluding "DELETE" and "ARCHIVED".
   */
  private FilenameFilter trashFilter = new FilenameFilter() {
    public boolean accept(File dir, String fname) {
      // Whole-name match, so for example "DELETED" is not excluded.
      if (fname.matches("DELETE|ARCHIVED")) return false;
      else return true;
    }
  };

  /**
   * Sleeps until the next occurrence of cleanUpHour.
   * @throws InterruptedException
   */
  void sleep() throws InterruptedException {
    // Example: cleanUpHour 2 at 14:30:00 sleeps (24-14+2)h minus 30 min, which is 11.5 h. At 01:15
    // it sleeps 1 h minus 15 min, which is 45 min.
    Calendar cal = Calendar.getInstance();
    int currentHrs = cal.get(Calendar.HOUR_OF_DAY);
    long t = cal.get(Calendar.MINUTE) * 60 * 1000 + cal.get(Calendar.SECOND) * 1000
        + cal.get(Calendar.MILLISECOND);
    // At or after the cleanup hour, the wait runs to the same hour on the next day. A pass that
    // ends within that hour therefore does not run again the same day.
    if (currentHrs >= this.cleanUpHour) {
      LOG.info("Current time is " + cal.getTime() + "and sleep :: "
          + (1000 * (24 - currentHrs + this.cleanUpHour) * 60 * 60 - t));
      // cleanUpHour is expected to be 0..23. The largest product, 1000*47*3600, still fits in an
      // int, but a negative result makes Thread.sleep throw IllegalArgumentException.
      Thread.sleep(1000 * (24 - currentHrs + this.cleanUpHour) * 60 * 60 - t);
    } else {
      LOG.info("Current time is " + cal.getTime() + "and sleep :: "
          + (1000 * (this.cleanUpHour - currentHrs) * 60 * 60 - t));
      Thread.sleep(1000 * (this.cleanUpHour - currentHrs) * 60 * 60 - t);
    }
  }

  /**
   * It provide the list of Directory under given trash dir based on the filter defined in trashFilter.
   * @param trashDir
   * @return
   */
  File[] getOtherDirs(File trashDir) {
    // Null when trashDir is missing or unreadable; the caller checks for it.
    return trashDir.listFiles(trashFilter);
  }

  /**
   * Recursively deletes the given entries. Not called within this class.
   * @param trash
   * @throws InterruptedException
   */
  private void deleteDateDir(File[] trash) throws InterruptedException {

    // Children are deleted before their parent, because File.delete fails on a non-empty
    // directory.
    for (int i = 0; i < trash.length; i++) {
      File[] subDir;

      if ( deleteFlag && trash[i].isDirectory()) {

        if ((subDir = trash[i].listFiles()).length != 0) deleteDateDir(subDir);
      }
      // Pauses 100 ms after every 5 entries. counter is an instance field, so the count carries
      // across calls.
      if (++counter == 5) {
        counter = 0;
        Thread.sleep(100);
      }
      try {
        trash[i].delete();
      } catch (SecurityException se) {
        LOG.info("Caught Security Exception in delete process of " + trash[i].getName());
      }
    }
  }

  /**
   * To handle the clean up operation for block files which are kept wherein path: {path}/[dd-mm-yyyy]/[subdir_xx]/block_files.
   * @param dateDir
   * @throws InterruptedException
   */
  private void removeOtherDir(File[] dateDir) throws InterruptedException {
    // Holds the path most recently attempted, so a SecurityException can be logged with its
    // location.
    File lastDelete = null;
    try {
      for (int i = 0; i < dateDir.length; i++) {
        // deleteFlag is rechecked at every level, so clearing it stops deletion partway through. A
        // partly emptied date dir still matches dateFilter on the next pass.
        if (!deleteFlag) return;
        // A stray file at any level lists as null and is deleted below like an emptied dir.
        File[] subDirs = dateDir[i].listFiles();
        for (int j = 0; subDirs != null && j < subDirs.length; j++) {
          if (!deleteFlag) return;
          File[] blkDirs = subDirs[j].listFiles();
          for (int k = 0; blkDirs != null && k < blkDirs.length; k++) {

            if (!deleteFlag) return;

            File[] files = blkDirs[k].listFiles();
            for (int l = 0; files != null && l < files.length; l++) {
              if (!deleteFlag) return;

              // After the increment counter reaches 6 before resetting, so this pauses once every
              // 6 files.
              if (++counter > 5) {
                counter = 0;
                Thread.sleep(100);
              }

              lastDelete = files[l];
              boolean isDeleted = files[l].delete();

              // If the entry could not be deleted because it is a non-empty directory,
              // delete the files inside it and retry.
              if(!isDeleted && files[l].isDirectory()){
                File[] indexFiles = files[l].listFiles();
                for(int m = 0; m < indexFiles.length; m++){
                   lastDelete = indexFiles[m];
                   indexFiles[m].delete();
                }
                //Retry again
                lastDelete = files[l];
                isDeleted = files[l].delete();
                logIfNotDeleted(isDeleted, lastDelete, false);
              }
            }
            // Parents are deleted only after their children; a failure is logged and the walk
            // continues.
            lastDelete = blkDirs[k];
            boolean isDeleted = blkDirs[k].delete();
            logIfNotDeleted(isDeleted, lastDelete, true);
          }
          lastDelete = subDirs[j];
          boolean isDeleted = subDirs[j].delete();
          logIfNotDeleted(isDeleted, lastDelete, true);
        }
        lastDelete = dateDir[i];
        boolean isDeleted = dateDir[i].delete();
        logIfNotDeleted(isDeleted, lastDelete, true);
      }
    } catch (SecurityException se) {
      // A SecurityException aborts the whole call. Remaining date dirs are left for the next pass.
      String lastDeletePath = null;
      if(lastDelete != null) {
         lastDeletePath = lastDelete.getAbsolutePath();
      }
      LOG.warn("Caught Security Exception in delete process, lastDeletePath : " + lastDeletePath + ", " + 
         StringUtils.stringifyException(se));
    }
  }

  /**
   * To handle the clean up operation for file like: {path}/[dd-mm-yyyy]/[list-of-any-files]
   * @param dateDir
   * @throws InterruptedException
   */
  private void removeDeleteDir(File[] dateDir) throws InterruptedException {

    File lastDelete = null;
    try {
      for (int i = 0; i < dateDir.length; i++) {
        if (!deleteFlag) return;
        File[] files = dateDir[i].listFiles();
        if (files != null) {
          for (int j = 0; j < files.length; j++) {

            if (!deleteFlag) return;
            if (++counter > 5) {
              counter = 0;
              Thread.sleep(100);
            }
            // Nested directories are emptied recursively. A plain file's delete result is ignored;
            // if anything remains, the date dir delete below fails and is logged.
            if (files[j].isDirectory()) {
              deleteDirAndFiles(files[j]);
              lastDelete = files[j];

            } else {
              lastDelete = files[j];
              files[j].delete();
            }
          }
        }
        lastDelete = dateDir[i];
        boolean isDeleted = dateDir[i].delete();
        logIfNotDeleted(isDeleted, lastDelete, true);
      }
    } catch (SecurityException se) {
      String lastDeletePath = null;
      if(lastDelete != null) {
         lastDeletePath = lastDelete.getAbsolutePath();
      }
      LOG.warn("Caught Security Exception in delete process, lastDeletePath : " + lastDeletePath + ", " + 
         StringUtils.stringifyException(se));
    }
  }

  /**
   * Log the warn or info in case file delete operation is failed on given file obj.
   * @param isDeleted
   * @param lastDelete
   * @param isWarningLog
   */
  private void logIfNotDeleted(boolean isDeleted, File lastDelete, boolean isWarningLog){
    // Silent when the delete succeeded.
    if( !isDeleted){
       if(isWarningLog){
         LOG.warn("Delete operation failed for path : " + lastDelete.getAbsolutePath());
       } else {
         LOG.info("Delete operation failed for path : " + lastDelete.getAbsolutePath());
       }
    }
  }

  /**
   * Called when the File trash diretory contains internal directory.
   * @param trashDir
   * @throws InterruptedException
   */
  private void deleteDirAndFiles(File trashDir) throws InterruptedException{

    File[] trashFiles = trashDir.listFiles();
    // An empty directory is deleted directly.
    if (trashFiles.length == 0) {
      trashDir.delete();
      return;
    }
    int fileCnt = 0;
    for(File file:trashFiles){
      // Pauses 50 ms after every 5 files at this level. fileCnt counts only files and is local to
      // each recursive call.
      if(fileCnt >0 && fileCnt%5 ==0) {
        Thread.sleep(50);
      }
      if(file.isDirectory()) {
        deleteDirAndFiles(file);
      }else {
        file.delete();
        fileCnt++;
      }
    }
    // The directory is relisted because some deletes may have failed. It is removed only when
    // empty; otherwise it is left for the next pass.
    trashFiles = trashDir.listFiles();
    // Delete the directory once it has been emptied.
    if (trashFiles.length == 0) {
      trashDir.delete();
    }
  }

}
