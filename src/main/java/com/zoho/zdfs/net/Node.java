/*
 * A named element with a network location, a parent node and a level.
 */
package com.zoho.zdfs.net;

public interface Node {

	String getNetworkLocation();

	String getName();

	Node getParent();

	int getLevel();
}
