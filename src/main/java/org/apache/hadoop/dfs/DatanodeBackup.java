/*
 * Copies a block's file into a dated backup folder under the volume's Trash/BACKUP tree, and later
 * finds, restores or deletes that copy. Backup names join the block name, file name and backup id.
 * constructBackupPath builds each backup path, and resolveInside checks that the result stays
 * under its base folder. Lookups try today's folder first and then the previous day's, so a copy
 * is found only within a day of the date it was taken.
 */
package org.apache.hadoop.dfs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatanodeBackup {
    private static final Log LOG = LogFactory.getLog(DatanodeBackup.class.getName());

    /**
     * Missing parent folders are created first. An IOException reaches the caller, while any other
     * exception is logged and reported as false. An existing backup with the same name is
     * overwritten.
     */
    static boolean backupFile(Block b, String blockPath, String fileName, String uid) throws IOException {
        Path destPath = constructBackupPath(b, blockPath, 0, fileName, uid);
        try {

            if (!Files.exists(destPath.getParent())) {
                Files.createDirectories(destPath.getParent());
            }

            LOG.info("Taking backup src:" + blockPath + "/" + fileName + " to" + destPath.toString());

            Path backupFile = Files.copy(resolveInside(blockPath, fileName), destPath, StandardCopyOption.REPLACE_EXISTING);

            LOG.info("backup file:" + destPath.toString() + " fileSize:" + Files.size(backupFile));
            return true;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            LOG.info("Unhandled exception in backupFile for:" + blockPath + " fileName" + fileName + " uid:" + uid, e);
            return false;
        }
    }

    static String constructBackupDirPath(String blockPath, int older) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        // The base is everything before the first /current, e.g. /disk1/current/sub gives
        // /disk1/Trash/BACKUP/ plus a dd-MM-yyyy date; without /current, indexOf gives -1 and
        // substring throws.
        int baseIndex = blockPath.indexOf("/current");
        String basePath = blockPath.substring(0, baseIndex);
        stringBuilder.append(basePath).append("/").append("Trash").append("/").append("BACKUP").append("/");
        // older counts days back from today, so 0 selects today's folder and 1 yesterday's.
        String date = LocalDate.now().minusDays(older).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        stringBuilder.append(date);
        return stringBuilder.toString();
    }

    public static void deleteBackup(Block b, String absolutePath, String fileName, String uid) throws IOException {

        Path backupPath = getBackupPath(b, absolutePath, fileName, uid);
        // Does nothing when neither day's folder holds the backup.
        if (backupPath != null)
            Files.delete(backupPath);
    }

    public static boolean restoreBackupFile(Block b, String blockPath, String fileName, String uid)
            throws IOException {
        LOG.info("Block:" + b.getBlockName() + " file:" + fileName + " backupid:" + uid);

        Path backupPath = getBackupPath(b, blockPath, fileName, uid);
        LOG.info("backupPath:" + backupPath);

        if (backupPath == null) {
            LOG.info("Backup file not available for the file:" + fileName + " backupid:" + uid + " blockid:" + b.getBlockName());
            return false;
        }

        Path destPath = resolveInside(blockPath, fileName);

        LOG.info("restoring file: src:" + backupPath + " tar:" + destPath);
        // Overwrites the current block file with the backup copy.
        Path finalPath = Files.copy(backupPath, destPath, StandardCopyOption.REPLACE_EXISTING);
        return Files.exists(finalPath);
    }

    public static Path constructBackupPath(Block b, String blockPath, int older, String filename, String uid)
            throws IOException {
        String backupDir = constructBackupDirPath(blockPath, older);
        String finalFileName = b.getBlockName() + "_" + filename + "##" + uid;
        return resolveInside(backupDir, finalFileName);
    }

    /**
     * Rejects a name whose normalized path leaves baseDir or resolves to baseDir itself, e.g. ../x
     * or . throws IOException; the joined path is returned, not its normalized form.
     */
    private static Path resolveInside(String baseDir, String name) throws IOException {
        Path base = Paths.get(baseDir).normalize();
        Path path = Paths.get(baseDir + "/" + name);
        Path normalized = path.normalize();
        if (!normalized.startsWith(base) || normalized.equals(base)) {
            throw new IOException("Path " + name + " is outside of " + baseDir);
        }
        return path;
    }

    /**
     * Returns today's backup if present, else yesterday's, else null.
     */
    private static Path getBackupPath(Block b, String blockPath, String fileName, String uid) throws IOException {
        Path backupPath = constructBackupPath(b, blockPath, 0, fileName, uid);
        if (!Files.exists(backupPath)) {
            backupPath = constructBackupPath(b, blockPath, 1, fileName, uid);
            if (!Files.exists(backupPath)) {
                backupPath = null;
            }
        }
        return backupPath;
    }

}
