/*
 * Flattens per-chunk results into one list and returns a copied page of it.
 */
package com.adventnet.dfs.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The merger used when a ChunkConf names none. The entries of collections and arrays are joined
 * in chunk order (other results count as one entry, null results as none), and the List of the
 * entries from start, at most limit of them, is returned.
 */
public class DefaultMerger implements Merger {

	public Object merge(Object[] results, int start, int limit) {
		List<Object> all = new ArrayList<Object>();
		for (Object result : results) {
			if (result instanceof Collection) {
				all.addAll((Collection<?>) result);
			} else if (result instanceof Object[]) {
				all.addAll(Arrays.asList((Object[]) result));
			} else if (result != null) {
				all.add(result);
			}
		}
		// Clamps the window to the list: with 5 entries, start 3 and limit 10, from is 3 and to is
		// min(13, 5) = 5, giving 2 entries. A negative start counts as 0, and a negative limit
		// gives an empty list.
		int from = Math.min(Math.max(start, 0), all.size());
		// The sum is taken in long, so a limit of Integer.MAX_VALUE does not overflow.
		int to = (int) Math.max(from, Math.min((long) from + limit, all.size()));
		// Copying detaches the result from the backing list that subList views.
		return new ArrayList<Object>(all.subList(from, to));
	}
}
