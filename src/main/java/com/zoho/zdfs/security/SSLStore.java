/*
 * Builds and caches one JSSE SSLContext and its socket factory per mode from Configuration keys. A
 * SERVER store turns its keystore into key managers, while a CLIENT store builds trust managers,
 * from a truststore only when dfs.ssl.auth is true. The context is made once in the private
 * constructor, and getInstanceForServer and getInstanceForClient each keep a single instance for
 * the life of the process.
 */
package com.zoho.zdfs.security;

import com.adventnet.dfs.util.SocketConnectionUtil;
import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.util.StringUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SSLStore {

    private static final Log LOG = LogFactory.getLog(SSLStore.class.getName());

    /**
     * Keystore type used when dfs.ssl.store.type is unset; it applies to both the keystore and the
     * truststore.
     */
    private static final String SSL_DFS_DEFAULT_STORE_TYPE = "PKCS12";

    /**
     * Protocol name handed to SSLContext.getInstance when dfs.ssl.algorithm is unset.
     */
    private static final String SSL_DFS_DEFAULT_ALGORITHM = "TLSv1.2";

    /**
     * Of these keys, this class reads only the algorithm, store type, file path, password and auth
     * keys; the rest are not read here.
     */
    public static final String SSL_ALGORITHM = "dfs.ssl.algorithm";

    public static final String SSL_STORE_TYPE = "dfs.ssl.store.type";

    public static final String SSL_KEYSTORE_FILE_PATH = "dfs.ssl.keystore.filepath";

    public static final String SSL_TRUST_FILE_PATH = "dfs.ssl.trust.filepath";

    public static final String SSL_KEYSTORE_PASS = "dfs.ssl.keystore.pass";

    public static final String SSL_TRUSTSTORE_PASS = "dfs.ssl.truststore.pass";

    /**
     * Used by KeyManagerFactory.init to recover private keys, separate from the password that
     * loads the keystore file.
     */
    public static final String SSL_KEY_MANAGER_PASS = "dfs.ssl.key.manager.pass";

    public static final String SSL_AUTHENTICATION = "dfs.ssl.auth";

    public static final String SSL_NN_ENABLE = "dfs.nn.tls.enable";

    public static final String SSL_DN_ENABLE = "dfs.dn.tls.enable";

    public static final String USE_SSL_FOR_RPC = "dfs.rpc.encryption";

    public static final String USE_SSL_FOR_DATA = "dfs.data.encryption";

    public static final String USE_SSL_FOR_INF0 = "dfs.info.encryption";

    public static final String USE_SSL_IN_DN = "dfs.dn.data.encryption";

    public static final String USE_SSL_FOR_RPC_FOR_DR = "dfs.dr.rpc.encryption";

    public static final String USE_SSL_FOR_DATA_FOR_DR = "dfs.dr.data.encryption";

    public static final String SSL_NN_INFO_PORT = "dfs.info.tls.port";

    public static final String SSL_NN_LISTEN_PORT = "fs.tls.port";

    /**
     * SERVER builds key managers only; CLIENT builds trust managers only.
     */
    public enum Mode {
	CLIENT, SERVER
    }

    private Configuration configuration;

    private Mode mode;

    /**
     * Set once in the constructor; the socket factory below always comes from this context.
     */
    private SSLContext sslContext;

    private SSLSocketFactory sslSocketFactory;

    public Configuration getConfiguration() {
	return configuration;
    }

    public void setConfiguration(Configuration configuration) {
	this.configuration = configuration;
    }

    public Mode getMode() {
	return mode;
    }

    public void setMode(Mode mode) {
	this.mode = mode;
    }

    public SSLSocketFactory getSslSocketFactory() {
	return sslSocketFactory;
    }

    public SSLContext getSslContext() {
	return sslContext;
    }

    /**
     * Created lazily, one per mode, and never reset.
     */
    private static SSLStore sslStoreClientInstance = null;

    private static SSLStore sslStoreServerInstance = null;

    /**
     * Only the first successful call's configuration is used; later calls return the cached store
     * whatever they pass. If construction throws, the field stays null and the next call tries
     * again.
     */
    public static SSLStore getInstanceForServer(Configuration configuration) throws GeneralSecurityException, IOException {
	if (sslStoreServerInstance == null) {
	    sslStoreServerInstance = new SSLStore(Mode.SERVER, configuration);
	}
	return sslStoreServerInstance;
    }

    /**
     * Same caching rule as the server variant, but builds a CLIENT store.
     */
    public static SSLStore getInstanceForClient(Configuration configuration) throws GeneralSecurityException, IOException {
	if (sslStoreClientInstance == null) {
	    sslStoreClientInstance = new SSLStore(Mode.CLIENT, configuration);
	}
	return sslStoreClientInstance;
    }

    /**
     * The context must exist before its socket factory can be taken; any key store, file or
     * algorithm failure propagates and leaves no instance.
     */
    private SSLStore(Mode mode, Configuration configuration) throws GeneralSecurityException, IOException {
	this.mode = mode;
	this.configuration = configuration;
	this.sslContext = getSSLContext(configuration, mode);
	this.sslSocketFactory = this.sslContext.getSocketFactory();
    }

    private SSLContext getSSLContext(Configuration configuration, Mode mode) throws IOException, GeneralSecurityException {
	try {
	    // For example, with dfs.ssl.algorithm unset this requests
	    // SSLContext.getInstance("TLSv1.2").
	    SSLContext sslContext = SSLContext.getInstance(configuration.get(SSL_ALGORITHM, SSL_DFS_DEFAULT_ALGORITHM));
	    if (mode == Mode.SERVER) {
		// Null trust managers make JSSE fall back to the installed default trust manager factory,
		// so no configured truststore is used on the server side.
		sslContext.init(createKeyManagers(configuration), null, new SecureRandom());
	    } else if (mode == Mode.CLIENT) {
		// Null key managers likewise fall back to JSSE defaults; peer checking rests on
		// createTrustManagers.
		sslContext.init(null, createTrustManagers(configuration), new SecureRandom());
	    }
	    return sslContext;
	} catch (NoSuchAlgorithmException e) {
	    LOG.info("No such algorithm exception while creating SSLContext " + StringUtils.stringifyException(e));
	    throw e;
	} catch (KeyManagementException e) {
	    LOG.info("Key management Exception while initiating SSLContext " + StringUtils.stringifyException(e));
	    throw e;
	}
    }

    /**
     * Expects the keystore path and both passwords to be configured; the file is loaded with the
     * keystore password and keys are recovered with the key manager password.
     */
    private KeyManager[] createKeyManagers(Configuration configuration) throws GeneralSecurityException, IOException {
	KeyStore keyStore;
	InputStream keyStoreIS = null;
	try {
	    keyStore = KeyStore.getInstance(configuration.get(SSL_STORE_TYPE, SSL_DFS_DEFAULT_STORE_TYPE));
	    keyStoreIS = new FileInputStream(configuration.get(SSL_KEYSTORE_FILE_PATH));
	    keyStore.load(keyStoreIS, configuration.get(SSL_KEYSTORE_PASS).toCharArray());
	    // Uses the platform default key manager algorithm, not a configured one.
	    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
	    kmf.init(keyStore, configuration.get(SSL_KEY_MANAGER_PASS).toCharArray());
	    return kmf.getKeyManagers();
	} catch (KeyStoreException e) {
	    LOG.info("Error while getting or initiating keystore" + StringUtils.stringifyException(e));
	    throw e;
	} catch (FileNotFoundException e) {
	    LOG.info("Error while loading keystore ,keystore file not found " + StringUtils.stringifyException(e));
	    throw e;
	} catch (CertificateException | IOException | NoSuchAlgorithmException e) {
	    LOG.info("Error while loading the certificate from keystore " + StringUtils.stringifyException(e));
	    throw e;
	} catch (UnrecoverableKeyException e) {
	    LOG.info("ERROR,Cannot able to find the key from keystore " + StringUtils.stringifyException(e));
	    throw e;
	} catch (Exception e) {
	    LOG.info("Error while loading keystore " + StringUtils.stringifyException(e));
	    throw e;
	} finally {
	    // Runs on success and on every failure, including when the stream is still null because
	    // the file could not be opened.
	    SocketConnectionUtil.closeInputStream(keyStoreIS);
	}
    }

    private TrustManager[] createTrustManagers(Configuration configuration) throws GeneralSecurityException, IOException {
	// Defaults to false, so unless dfs.ssl.auth is true the truststore file is never opened.
	boolean auth = configuration.getBoolean(SSL_AUTHENTICATION, false);
	if (!auth) {
	    // authentication disabled: every certificate is accepted
	    return new TrustManager[] { new X509TrustManager() {

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
		    return null;

		}
	    } };
	}
	InputStream keyStoreIS = null;
	try {
	    // Shares the store type key with the keystore, so both files must be in the same format.
	    KeyStore trustStore = KeyStore.getInstance(configuration.get(SSL_STORE_TYPE, SSL_DFS_DEFAULT_STORE_TYPE));
	    keyStoreIS = new FileInputStream(configuration.get(SSL_TRUST_FILE_PATH));
	    trustStore.load(keyStoreIS, configuration.get(SSL_TRUSTSTORE_PASS).toCharArray());
	    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	    // Trust anchors come only from this truststore; the JVM's default trusted certificates are
	    // not added.
	    tmf.init(trustStore);
	    return tmf.getTrustManagers();
	} catch (KeyStoreException e) {
	    LOG.info("Error while getting the trust store" + StringUtils.stringifyException(e));
	    throw e;
	} catch (FileNotFoundException e) {
	    LOG.info("Error while loading trust store, file not found" + StringUtils.stringifyException(e));
	    throw e;
	} catch (IOException e) {
	    LOG.info("Error in loading trust store " + StringUtils.stringifyException(e));
	    throw e;
	} catch (NoSuchAlgorithmException e) {
	    LOG.info("ERROR, No such algorithm in trust store" + StringUtils.stringifyException(e));
	    throw e;
	} catch (CertificateException e) {
	    LOG.info("Error in the certificate " + StringUtils.stringifyException(e));
	    throw e;
	} finally {
	    SocketConnectionUtil.closeInputStream(keyStoreIS);
	}
    }
}
