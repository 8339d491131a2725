/*
 * Merges per-chunk results into one paged result.
 */
package com.adventnet.dfs.search;

/**
 * Joins the results that the chunks returned for one search call into the caller's result,
 * keeping the window of limit entries from start.
 */
public interface Merger {

	Object merge(Object[] results, int start, int limit);
}
