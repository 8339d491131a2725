/*
 * Creates a fresh Writable; registered per class through WritableFactories.
 */
package com.zoho.zdfs.io;

public interface WritableFactory {
	Writable newInstance();
}
