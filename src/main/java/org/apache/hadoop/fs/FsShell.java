/*
 * Holds one static helper that formats a double with truncated decimals.
 */
package org.apache.hadoop.fs;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class FsShell {

    private FsShell() {
    }

    /**
     * d in plain decimal notation, cut (not rounded) after places decimals; the decimal point is
     * always there, so 85.7 with 0 places gives "85.". A value that is not a number or infinite
     * (a zero capacity) gives 0.
     */
    public static String limitDecimal(double d, int places) {
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            d = 0;
        }
        // new BigDecimal(d) takes the exact binary value, and DOWN cuts toward zero: 85.79 with 1
        // place gives "85.7", and -1.29 with 1 place gives "-1.2".
        String s = new BigDecimal(d).setScale(places, RoundingMode.DOWN).toPlainString();
        return places == 0 ? s + "." : s;
    }
}
