/*
 * Checks how RemoteUtil reads a method's ChunkConf: the chunk mode, a named merger class, and the
 * default merger used when none is named. The default merger flattens the lists and arrays in the
 * results, skips nulls, and returns the window that starts at the given offset and holds at most
 * the given count.
 */
package com.adventnet.dfs.search;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RemoteUtilTest {

    interface Search {
        @ChunkConf(chunk = Chunk.ALL_PARALLEL)
        List<String> find(String query);

        @ChunkConf(chunk = Chunk.ALL_SEQUENTIAL, mergerClass = "com.example.OwnMerger")
        List<String> own(String query);
    }

    @Test
    void unnamedMergerIsLoadedByNameAndKeepsTheWindow() throws Exception {
        assertEquals(Chunk.ALL_PARALLEL, RemoteUtil.getChunk(Search.class.getMethod("find", String.class)));
        assertEquals("com.example.OwnMerger", RemoteUtil.getMergerClass(Search.class.getMethod("own", String.class)));
        String name = RemoteUtil.getMergerClass(Search.class.getMethod("find", String.class));
        Merger merger = (Merger) Class.forName(name).getDeclaredConstructor().newInstance();
        Object[] results = {Arrays.asList("a", "b"), null, new String[] {"c", "d", "e"}};
        // Flattened, the results read a, b, c, d, e. Offset 1 with 3 items gives b, c, d, and
        // offset 4 asking for 10 stops at the end with just e.
        assertEquals(Arrays.asList("b", "c", "d"), merger.merge(results, 1, 3));
        assertEquals(Arrays.asList("e"), merger.merge(results, 4, 10));
    }
}
