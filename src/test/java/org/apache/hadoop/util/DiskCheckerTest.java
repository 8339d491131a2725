/*
 * Checks that DiskChecker.checkDir creates a missing directory two levels deep (trash/DELETE under
 * a fresh temporary directory) and throws DiskErrorException for a path that is an ordinary file.
 */
package org.apache.hadoop.util;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class DiskCheckerTest {

    @TempDir
    File dir;

    @Test
    void aMissingDirIsMadeAndAFileIsRefused() throws Exception {
        File trash = new File(dir, "trash/DELETE");
        DiskChecker.checkDir(trash);
        assertTrue(trash.isDirectory());
        File file = new File(dir, "f");
        assertTrue(file.createNewFile());
        assertThrows(DiskChecker.DiskErrorException.class, () -> DiskChecker.checkDir(file));
    }
}
