/*
 * Sets up client TLS state once per process and exposes it through static accessors.
 * initializeSSLClient copies the TLS settings held in DFSClientPool into a new Configuration and
 * creates the single factory. Its initializeSSLInstance loads an SSLStore from that Configuration,
 * caches the context, socket factory, port and info-encryption flag in static fields, and installs
 * the socket factory as the HttpsURLConnection default. Every accessor and helper reads those
 * fields, so before initialization they return null or work with null values.
 */
package com.adventnet.dfs;

import com.adventnet.dfs.util.SocketConnectionUtil;
import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.security.SSLStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.DistributedFileSystem;

public class DFSClientFactory {
    private static final Log LOG = LogFactory.getLog(DFSClientFactory.class);
    private static String sslPort;
    private static Configuration conf;
    private static SSLContext sslContext;
    private static SSLSocketFactory sslSocketFactory;
    private static SSLStore sslStore;
    private static boolean infoEncryption = false;
    private static DFSClientFactory clientFactory;

    private void initializeSSLInstance() throws GeneralSecurityException, IOException {
        LOG.info("Initializing SSLStore in DFSClientFactory");
        sslStore = SSLStore.getInstanceForClient(conf);
        sslContext = sslStore.getSslContext();
        sslSocketFactory = sslStore.getSslSocketFactory();
        // 9020 applies only when fs.tls.port is absent from conf; initializeSSLClient sets that
        // key from DFSClientPool.sslPort first.
        sslPort = conf.get("fs.tls.port", String.valueOf(9020));
        infoEncryption = conf.getBoolean("dfs.info.encryption", false);
        setDefaultSocketFactoryForURL();
        setDefaultHostNameVerifierForURL();
    }

    public static void initializeSSLClient() throws GeneralSecurityException, IOException {
        // Only the first call builds state; later calls keep it and do not reread the
        // DFSClientPool settings.
        if (clientFactory == null) {
            conf = new Configuration();
            // the settings DFSClientPool read: DFS_SSL_VERSION, DFS_TRUST_STORE_*, DFS_SSL_AUTHENTICATION, DFS_SSL_PORT
            conf.set("dfs.ssl.algorithm", DFSClientPool.tlsVersion);
            conf.set("dfs.ssl.store.type", DFSClientPool.trustStoreType);
            conf.setBoolean("dfs.ssl.auth", DFSClientPool.sslAuthentication);
            conf.set("dfs.ssl.trust.filepath", DFSClientPool.trustStorePath);
            conf.set("dfs.ssl.truststore.pass", DFSClientPool.trustStorePass);
            conf.set("fs.tls.port", DFSClientPool.sslPort);
            clientFactory = new DFSClientFactory();
            clientFactory.initializeSSLInstance();
        }

    }

    public static SSLContext getSslContext() {
        return sslContext;
    }

    public static SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public static SSLStore getSslStore() {
        return sslStore;
    }

    public static String getSslPort() {
        return sslPort;
    }

    public static String getUriForEncryption(String uri) {
        int index = uri.lastIndexOf(':');
        return uri.substring(0, index + 1) + sslPort;
    }

    public static Socket createDataSocket(boolean dataEncryption) throws IOException {
        return SocketConnectionUtil.createSocket(false, dataEncryption, sslSocketFactory);
    }

    private static void setDefaultSocketFactoryForURL() {
        // Affects every HttpsURLConnection created later in the JVM, not only those opened through
        // this class.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
    }

    private static void setDefaultHostNameVerifierForURL() {
        HttpsURLConnection.setDefaultHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
    }

    public static InputStream getInputStreamForURL(URL url, String gridName, boolean useSign) throws IOException {
        // infoEncryption stays false until initialization reads dfs.info.encryption.
        return SocketConnectionUtil.getStreamForUrl(url, infoEncryption, gridName, useSign);
    }

    public static DistributedFileSystem getDFSConnectionForGrid(String nameNodeId) throws DFSException {
        return DFSClientPool.getDFSConnection(nameNodeId, false);
    }
}
