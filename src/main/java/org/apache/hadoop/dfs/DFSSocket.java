/*
 * Bundles a socket with the streams opened on it so they can be passed around and closed together.
 * A constructor may leave one stream null, and the close helpers skip a null part.
 */
package org.apache.hadoop.dfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DFSSocket {
	private static final Logger LOG = Logger.getLogger(DFSSocket.class.getName());

	Socket socket;
	InputStream inputStream;
	OutputStream outputStream;

	public DFSSocket(Socket socket,InputStream inputStream,OutputStream outputStream){

		this.socket=socket;
		this.inputStream=inputStream;
		this.outputStream=outputStream;
	}

	public DFSSocket(Socket socket,InputStream inputStream){
		this.socket=socket;
		this.inputStream=inputStream;

	}

	public DFSSocket(Socket socket, OutputStream outputStream) {
		this.socket=socket;
		this.outputStream=outputStream;
	}

	public Socket getSocket() {
		return socket;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	/**
	 * Closes the input, then the output, then the socket, so both streams are closed before the
	 * connection under them. Each helper catches and logs its own failures, so a failure on one
	 * part does not stop the later parts from being closed.
	 */
	public void close() throws IOException {
		try{
			closeInputStream();
			closeOutputStream();
			closeSocket();
		}
		
		catch(IOException ioe){
			LOG.log(Level.INFO , "Exception while closing DFSSocket" ,ioe);
		}
		
		
	}

	public void closeInputStream() throws IOException {
		try{
			if(inputStream != null){
				inputStream.close();
			}
		}
		catch(Exception e){
			LOG.log(Level.INFO, "Exception while closing inputstream..." , e);
		}
		
	}

	public void closeOutputStream() throws IOException {
		try{
			if(outputStream != null){
				outputStream.close();	
			}
		}catch(Exception e){
			LOG.log(Level.INFO, "Exception while closing outputstream..." , e);
		}
		
		
	}

	public void closeSocket() throws IOException {
		
		try{
			// A socket that is already closed is skipped rather than closed a second time.
			if(socket != null && !socket.isClosed()){
				socket.close();
			}
		}catch(Exception e){
			LOG.log(Level.INFO, "Exception while closing Socket..." , e);
		}
	}
	 
}
