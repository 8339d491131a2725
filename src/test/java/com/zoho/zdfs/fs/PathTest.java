/*
 * Checks that Path normalizes a name by collapsing double slashes and dropping a trailing slash,
 * while "/" stays as it is, and that RegularExpressionPathFilter tests only the last name part.
 */
package com.zoho.zdfs.fs;

import com.adventnet.dfs.RegularExpressionPathFilter;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PathTest {

    @Test
    void spellingsOfOnePathAreEqualAndNamedByTheLastPart() {
        Path p = new Path("/u1/svc//dir/blk_42/");
        assertEquals("/u1/svc/dir/blk_42", p.toString());
        assertEquals(new Path("/u1/svc/dir/blk_42"), p);
        assertEquals("/", new Path("/").toString());
        // The pattern log\d is searched for within the last part: it occurs in blk_42##log1, but
        // in the second path only a directory holds log1.
        assertTrue(new RegularExpressionPathFilter("log\\d").accept(new Path("/u1/svc/blk_42##log1")));
        assertFalse(new RegularExpressionPathFilter("log\\d").accept(new Path("/u1/log1/blk_42")));
    }
}
