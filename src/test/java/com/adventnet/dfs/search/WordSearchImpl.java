/*
 * Runs a word search on a data node. linesWith reads every regular file in the block directory in
 * name order and returns each line containing the word, prefixed with its file name. main uses the
 * DR lookup when the third argument is dr and the regular lookup otherwise, prints the hits, and
 * always ends the JVM with an exit code.
 */
package com.adventnet.dfs.search;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A caller's implementation of WordSearch (README): a data node builds it over its replica of a block
 * and runs the method there. main looks the search up for a chunk (/USER/SERVICE) and prints the hits
 * of a word: WordSearchImpl /u1/mail WORD, on the DR grid with a third argument dr.
 */
public class WordSearchImpl implements WordSearch {

    private final File block;

    public WordSearchImpl(File block) {
        this.block = block;
    }

    public List<String> linesWith(String word) throws IOException {
        List<String> hits = new ArrayList<String>();
        // Only regular files are searched, and sorting by name fixes the order of hits within one
        // block.
        File[] files = block.listFiles(File::isFile);
        Arrays.sort(files);
        for (File f : files) {
            for (String line : Files.readAllLines(f.toPath())) {
                // A case-sensitive substring match, so hello also matches inside hellos.
                if (line.contains(word)) {
                    hits.add(f.getName() + ": " + line);
                }
            }
        }
        return hits;
    }

    /** Ends after an error as after a result: the pool's threads would keep the JVM up. */
    public static void main(String[] args) throws Exception {
        try {
            WordSearch search = (WordSearch) (args.length > 2 && args[2].equals("dr")
                    ? DFSSearchClient.lookupDRDMC(args[0], WordSearch.class.getName(), WordSearchImpl.class.getName(), 0, 50, false)
                    : DFSSearchClient.lookupDMC(args[0], WordSearch.class.getName(), WordSearchImpl.class.getName(), 0, 50));
            System.out.println(search.linesWith(args[1]));
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }
}
