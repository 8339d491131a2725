/*
 * Checks InputValidationUtil, which turns a grid-qualified block id into a block name and grid id
 * and accepts only absolute paths without .. segments.
 */
package com.adventnet.dfs.util;

import com.adventnet.dfs.DFSException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class InputValidationUtilTest {

    @Test
    void blockIdsBecomeBlockNamesAndBadOnesAreRefused() throws DFSException {
        // The part before the colon is the grid id and the part after becomes the number in
        // blk_-42, sign kept; XX1 is refused where NN1 is accepted, and an empty string throws as
        // well.
        assertEquals("blk_-42", InputValidationUtil.getBlkId("NN1:-42"));
        assertEquals("NN1", InputValidationUtil.getGridId("NN1:-42"));
        assertThrows(DFSException.class, () -> InputValidationUtil.getBlkId("XX1:5"));
        assertThrows(DFSException.class, () -> InputValidationUtil.getBlkId(""));
    }

    @Test
    void namesMustBeAbsoluteWithoutDotSegments() {
        // A doubled slash still gives a valid name, while a relative path or a .. segment is
        // refused.
        assertTrue(InputValidationUtil.isValidName("/user/svc//a"));
        assertFalse(InputValidationUtil.isValidName("user/svc"));
        assertFalse(InputValidationUtil.isValidName("/user/../svc"));
    }
}
