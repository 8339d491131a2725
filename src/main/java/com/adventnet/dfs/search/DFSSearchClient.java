/*
 * Creates dynamic proxies for a search interface given by class name. Every call on a returned
 * proxy goes through a ChunkHandler bound to a logical chunk, an implementation class name and a
 * result window. The public overloads fix which grid is searched first: lookupDMC starts on the
 * main grid and lookupDRDMC on the DR grid. The boolean flag lets a lookup that fails or finds
 * nothing be retried on the other grid.
 */
package com.adventnet.dfs.search;

import java.lang.reflect.Proxy;

/**
 * Search Client to create and lookup a dmc in the chunk data base.
 * This uses the annotation based remoting
 * to do search over different chunks created for a given chunk object
 * 
 */
public class DFSSearchClient {
	/**
	 * Get the dynamic proxy for the interface which implements the search for a
	 * chunk object
	 * 
	 * @param chunkLogicalName
	 *            the name by which the chunk has been created.
	 * @param interClassName
	 *            the name of the interface from which the dmc needs to be
	 *            created
	 * @param implClassName
	 *            the name of the implementing class which implements the
	 *            interfaceClassName interface
	 * @return the object of the dynamic proxy created for the interClassName
	 *         interface
	 * @throws Exception
	 *             on error
	 */
	public static Object lookupDMC(String chunkLogicalName,
			String interClassName, String implClassName, int startRange,
			int limit) throws Exception {
		// Main grid first, with no fallback to the other grid.
		return lookupDMC(chunkLogicalName, interClassName, implClassName,
				startRange, limit, true, false);
	}
		
	/**
	 * Get the dynamic proxy for the interface which implements the search for a
	 * chunk object
	 * 
	 * @param chunkLogicalName
	 *            the name by which the chunk has been created.
	 * @param interClassName
	 *            the name of the interface from which the dmc needs to be
	 *            created
	 * @param implClassName
	 *            the name of the implementing class which implements the
	 *            interfaceClassName interface
	 * @return the object of the dynamic proxy created for the interClassName
	 *         interface
	 * @throws Exception
	 *             on error
	 */
	public static Object lookupDMC(String chunkLogicalName,
			String interClassName, String implClassName, int startRange,
			int limit, boolean isDRSearchAllowed) throws Exception {
		// Main grid first; isDRSearchAllowed enables falling back to the DR grid.
		return lookupDMC(chunkLogicalName, interClassName, implClassName,
				startRange, limit, true, isDRSearchAllowed);
	}

	/**
	 * Get the dynamic proxy for the interface which implements the search for a
	 * chunk object from the DR Grid
	 * 
	 * @param chunkLogicalName
	 *            the name by which the chunk has been created.
	 * @param interClassName
	 *            the name of the interface from which the dmc needs to be
	 *            created
	 * @param implClassName
	 *            the name of the implementing class which implements the
	 *            interfaceClassName interface
	 * @return the object of the dynamic proxy created for the interClassName
	 *         interface
	 * @throws Exception
	 *             on error
	 */
	public static Object lookupDRDMC(String chunkLogicalName,
			String interClassName, String implClassName, int startRange,
			int limit, boolean isDRSearchAllowed) throws Exception {
		// false makes the DR grid the first one searched; isDRSearchAllowed then enables falling
		// back to the main grid.
		return lookupDMC(chunkLogicalName, interClassName, implClassName,
				startRange, limit, false, isDRSearchAllowed);
	}

	/**
	 * interClassName must name an interface, since Proxy accepts only interfaces. implClassName is
	 * not loaded here; it is sent as a string to the data nodes with every request.
	 */
	private static Object lookupDMC(String chunkLogicalName,
			String interClassName, String implClassName, int startRange,
			int limit, boolean isMainGrid, boolean isDRSearchAllowed) throws Exception {
		Class clazz = Class.forName(interClassName);
		Class[] clazzArray = new Class[] { clazz };
		ChunkHandler ch = null;

		ch = new ChunkHandler(chunkLogicalName, implClassName, startRange, limit, isMainGrid,isDRSearchAllowed);
		// The proxy is defined in the interface's own class loader, so the caller can cast it to
		// that interface.
		Object proxy = Proxy.newProxyInstance(clazz.getClassLoader(),
				clazzArray, ch);
		return proxy;
	}

}
