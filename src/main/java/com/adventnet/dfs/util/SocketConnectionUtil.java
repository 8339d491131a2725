/*
 * Provides socket and stream helpers for data-node and name-node traffic. Address helpers split
 * host from port. Socket and URL helpers choose TLS and signing from flags. The close helpers log
 * failures at debug level instead of throwing, so cleanup code can call them unconditionally.
 */
package com.adventnet.dfs.util;

import com.adventnet.dfs.DFSClientFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.SecuritySign;

/**
 * Socket helpers for talking to data nodes and name-node servlets: address parsing, plain or TLS
 * sockets, signed URL streams, and quiet null-safe closing.
 */
public class SocketConnectionUtil {

    public static final Log LOG = LogFactory.getLog(SocketConnectionUtil.class);

    /**
     * "host:port" to an address; a name without a port is an error.
     */
    public static InetSocketAddress createSocketAddr(String target) {
        // The last colon separates the port, so "a:b:9" yields host "a:b" and port 9. A
        // non-numeric port throws NumberFormatException.
        int colon = target.lastIndexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("Not a host:port pair: " + target);
        }
        String host = target.substring(0, colon);
        int port = Integer.parseInt(target.substring(colon + 1));
        return new InetSocketAddress(host, port);
    }

    /**
     * With encryption the data node's TLS port, DFSClientFactory.getSslPort(), replaces the port.
     */
    public static InetSocketAddress createSocketAddr(String target, boolean useEncryption) {
        if (useEncryption) {
            // Everything after the last colon is replaced, so "dn1:50010" becomes "dn1:" plus the
            // TLS port. A target with no colon becomes the bare port number and is then rejected
            // as not being host:port.
            target = target.substring(0, target.lastIndexOf(':') + 1) + DFSClientFactory.getSslPort();
        }
        return createSocketAddr(target);
    }

    /**
     * An unconnected socket: a TLS socket from the factory when dataEncryption is set, otherwise a
     * plain one, taken from a SocketChannel when useChannel is set.
     */
    public static Socket createSocket(boolean useChannel, boolean dataEncryption, SSLSocketFactory factory)
            throws IOException {
        if (dataEncryption) {
            // With encryption on, factory must be non-null, and useChannel is ignored.
            return factory.createSocket();
        }
        // A channel-backed socket is returned when useChannel is set, so the caller can use NIO on
        // it.
        return useChannel ? SocketChannel.open().socket() : new Socket();
    }

    /**
     * Opens the URL (over https when infoEncryption is set) and signs the request for the grid
     * when useSign is set.
     */
    public static InputStream getStreamForUrl(URL url, boolean infoEncryption, String grid, boolean useSign)
            throws IOException {
        if (infoEncryption && "http".equals(url.getProtocol())) {
            url = new URL("https", url.getHost(), url.getPort(), url.getFile());
        }
        URLConnection connection = url.openConnection();
        // Signing must happen before getInputStream, because the request is sent when the stream
        // is opened.
        if (useSign) {
            SecuritySign.signURLConnection(connection, grid);
        }
        return connection.getInputStream();
    }

    public static void closeSocket(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                LOG.debug("Error while closing socket " + e.getMessage());
            }
        }
    }

    public static void closeInputStream(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                LOG.debug("Error while closing input stream " + e.getMessage());
            }
        }
    }

    public static void closeOutputStream(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                LOG.debug("Error while closing output stream " + e.getMessage());
            }
        }
    }

    /**
     * Closes input, then output, then the socket. Each close is independent, so one failing does
     * not stop the others.
     */
    public static void closeResources(InputStream in, OutputStream out, Socket socket) {
        closeInputStream(in);
        closeOutputStream(out);
        closeSocket(socket);
    }
}
