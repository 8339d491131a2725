/*
 * Combines Writable serialization with raw Comparable ordering in one type.
 */
package com.zoho.zdfs.io;

public interface WritableComparable extends Writable, Comparable {
}
