/*
 * Returns the version of the named protocol, given the caller's version.
 */
package com.zoho.zdfs.ipc;

import java.io.IOException;

public interface VersionedProtocol {

	long getProtocolVersion(String protocol, long clientVersion) throws IOException;
}
