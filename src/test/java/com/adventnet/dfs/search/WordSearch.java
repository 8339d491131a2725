package com.adventnet.dfs.search;

import java.util.List;

/** A caller's search interface (README): each method says how it runs over the chunks. */
public interface WordSearch {

    /** The lines holding the word, as "file: line", from every block of the chunk; the search's faults come as DFSException. */
    @ChunkConf(chunk = Chunk.ALL_PARALLEL)
    List<String> linesWith(String word) throws Exception;
}
