/*
 * Checks UlidFactory: random ids pass isValidResourceId, while epoch ids, malformed strings and
 * null fail it without throwing, and monotonic ids made for one millisecond count up by one.
 */
package com.adventnet.dfs.util.ulid;

import com.github.f4b6a3.ulid.Ulid;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class UlidFactoryTest {

    @Test
    void realIdsAreValidAndEpochIdsAreDummies() {
        Ulid real = UlidFactory.randomULID();
        assertTrue(UlidFactory.isValidResourceId(real.toString()));
        assertFalse(UlidFactory.isValidResourceId(UlidFactory.randomEpochULID().toString()));
    }

    @Test
    void idsThatAreNotUlidsAreInvalidInsteadOfThrowing() {
        assertFalse(UlidFactory.isValidResourceId(null));
        assertFalse(UlidFactory.isValidResourceId(""));
        assertFalse(UlidFactory.isValidResourceId("not-a-ulid"));
    }

    @Test
    void monotonicIdsIncreaseWithinOneMillisecond() {
        long time = System.currentTimeMillis();
        Ulid first = UlidFactory.monotonicULID(time);
        Ulid second = UlidFactory.monotonicULID(time);
        // Two ids for the same time differ only in the random part, the second being the first
        // plus one, and the time stays as given.
        assertEquals(first.increment(), second);
        assertEquals(time, second.getTime());
    }
}
