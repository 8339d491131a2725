/*
 * Accepts a path when the part of its name after the last '#', or the whole name if there is no
 * '#', fully matches the regex.
 */
package com.adventnet.dfs;

import com.zoho.zdfs.fs.Path;
import com.zoho.zdfs.fs.PathFilter;

public class RegularExpressionPathFilter implements PathFilter{

	String regex	=	null;
	public RegularExpressionPathFilter(String regex)
	{
		this.regex	=	regex;
	}

	@Override
	public boolean accept(Path path) {
		String name = path.getName();
		// match only the part after the last '#'
		int index = name.lastIndexOf("#");
		// e.g. "a#b#c.log" is tested as "c.log".
		if(index != -1) {
			name = name.substring(index + 1);
		}
		// String.matches requires the whole remainder to match, not just a substring.
		if(name.matches(regex))
		{
			return true;
		}
		return false;
	}
}
