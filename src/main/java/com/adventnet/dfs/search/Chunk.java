/*
 * Chooses whether a search method queries a chunk's blocks one after another or all concurrently.
 */
package com.adventnet.dfs.search;

/**
 * This enum is used to decide how the search Over different chunks to be
 * performed.
 * If you wanna do the search Sequentially in the data nodes or if you wanna
 * search in parallel along different data nodes.
 * 
 */
public enum Chunk {
	ALL_PARALLEL,
	ALL_SEQUENTIAL
}
