/*
 * Wraps a connected socket once in buffered data streams and hands out the same two instances on
 * every call.
 */
package org.apache.hadoop.dfs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A socket with one buffered data stream each way, so that what is read during a key exchange
 * stays buffered for the conversation that follows it.
 */
public class DFSDataSocket {

	Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;

	public DFSDataSocket(Socket socket) throws IOException {
		this.socket = socket;
		// Wrapping the socket streams a second time elsewhere would miss bytes already pulled into
		// this buffer; writes stay in the output buffer until the stream is flushed.
		this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	public DataInputStream getDataInputStream() {
		return in;
	}

	public DataOutputStream getDataOutputStream() {
		return out;
	}
}
