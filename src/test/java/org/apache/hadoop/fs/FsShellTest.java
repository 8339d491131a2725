/*
 * Checks FsShell.limitDecimal through the used-percentage form its callers use, and expects the
 * integer part rather than a rounded value: 999 of 1000 used gives 99.9, which must come back as
 * 99.
 */
package org.apache.hadoop.fs;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FsShellTest {

    // The callers' form: drop the last character and parse the rest as the used percentage.
    private static int usedPercent(long capacity, long remaining) {
        String s = FsShell.limitDecimal(1.0 * (capacity - remaining) / capacity * 100, 0);
        return Integer.parseInt(s.substring(0, s.length() - 1));
    }

    @Test
    void usedPercentageIsTheIntegerPart() {
        assertEquals(85, usedPercent(200, 30));
        assertEquals(99, usedPercent(1000, 1));
        assertEquals(0, usedPercent(1000000000L, 999999995L));
        // With capacity 0, 1.0 * 0 / 0 is NaN in double arithmetic, and the result must still be
        // 0.
        assertEquals(0, usedPercent(0, 0));
        assertEquals("85.33", FsShell.limitDecimal(85.3399, 2));
    }
}
