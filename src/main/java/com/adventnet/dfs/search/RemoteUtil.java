/*
 * Reads the ChunkConf settings on search interface methods and supplies the cached thread pool
 * that parallel chunk searches share. It also derives the integer method key that identifies a
 * method in search requests.
 */
package com.adventnet.dfs.search;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This is an utility class used to get the attributes of the annotations on the
 * interface
 * 
 * 
 */
public class RemoteUtil {
	/**
	 * statically initializing the THREAD POOL
	 */
	public static ExecutorService threadPool = Executors.newCachedThreadPool();

	/**
	 * @param method
	 * @return the generated hashcode for the combination of the 
	 * method name and its parameter type names
	 */
	public static int getMethKey(Method method) {
		// Concatenates the method name and parameter type names with no separator and returns the
		// String hash. Example: search(String) hashes "searchjava.lang.String". The data node must
		// derive the same key for the same method.
		StringBuilder builder = new StringBuilder(method.getName());
		Class[] clzArray = method.getParameterTypes();
		for (int i = 0; i < clzArray.length; i++) {
			String className = clzArray[i].getName();
			builder.append(className);
		}
		return builder.toString().hashCode();
	}

	/**
	 * gets the Chunk configured in the ChunkConf annotation present on the
	 * interface method
	 * 
	 * @param method
	 * @return the configured Chunk
	 * @throws Exception
	 */
	public static Chunk getChunk(Method method) throws Exception {
		// A method without ChunkConf gets null here, so conf.chunk() throws NullPointerException.
		ChunkConf conf = method.getAnnotation(ChunkConf.class);
		return conf.chunk();
	}

	/**
	 * gets the merger class configured in the ChunkConf annotation present on
	 * the interface method, or DefaultMerger if none is configured
	 * 
	 * @param method
	 * @return the merger class name
	 * @throws Exception
	 */
	public static String getMergerClass(Method method) throws Exception {
		ChunkConf conf = method.getAnnotation(ChunkConf.class);
		String mergerClass = conf.mergerClass();
		// A blank value or "none" selects DefaultMerger.
		if (mergerClass.trim().equals("") || mergerClass.equals("none")) {
			mergerClass = "com.adventnet.dfs.search.DefaultMerger";
		}
		return mergerClass;
	}

}
