/*
 * Annotates search-interface methods. RUNTIME retention lets reflection read the chunk mode and
 * merger class when the call is made.
 */
package com.adventnet.dfs.search;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a search interface: how its call runs over the chunks, and which Merger joins
 * the results of the chunks. An empty or "none" merger class means DefaultMerger.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ChunkConf {

	/**
	 * Has no default, so every annotated method must state its chunk mode.
	 */
	Chunk chunk();

	String mergerClass() default "";
}
