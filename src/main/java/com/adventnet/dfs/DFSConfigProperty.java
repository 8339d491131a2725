/*
 * Lists every supported DFS setting as a key name, a default value and a type tag naming how the
 * value is to be parsed: short, int, long, double, boolean or string. Defaults are held as strings
 * whatever the type, so a consumer must convert them. Some defaults are null where none exists,
 * such as the S3 credential and proxy settings. The type tag matters for large numbers:
 * DEFAULT_MAX_FILE_SIZE's 5368709120 is above the int limit and is tagged long, while
 * MAX_CLIENT_COUNT's 1000 fits in a short. AUTOBLOCKPOOLING_WRITERATE_PERCENTAGE defaults to 0.8,
 * a fraction rather than 80.
 */
package com.adventnet.dfs;

/**
 *
 *  List of supported keys for DFS.
 *  You can specify the key to be configured in this file and use the
 *  enum in the DFS application
 *
 *  Configuration changes are picked up for properties whose key starts with DFS_ (eg. DFS_clientCount).
 *
 */

public enum DFSConfigProperty {


    /*Key specifying the number of DFSClient connections that can be kept alive. Applicable for dfs initialization */
    CLIENT_COUNT("clientCount", "10", "short"),

    /*Maximum number of clients allowed per namenode*/
    MAX_CLIENT_COUNT("maxAllowedDFSClientCount", "1000", "short"), //No I18n

    /*Time interval to monitor DFSPool and create new clients*/
    CLIENTPOOL_MONITOR_INTERVAL("dfsClientPoolMonitorInterval", "900000", "long"),

    /*Key specifying the size of the cache per DFSClient instance. Applicable for dfs initialization */
    CACHE_SIZE("dfsCacheSize", "10000", "int"),

    /*Key specifying the cache expiry interval set for the cache instance. Applicable for dfs initialization*/
    CACHE_EXPIRY_INTERVAL("dfsCacheExpiryInterval", "300000", "long"),

    /*Minimum replication required for a file*/
    MIN_REPLICATION("minReplication", "1", "int"),

    /* Socket read Timeout applicable for datanode socket connections.*/
    READ_TIMEOUT("readTimeout", "30", "int"),

    /* Socket write Timeout  applicable for datanode socket connections.*/
    WRITE_TIMEOUT("writeTimeout", "30", "int"),

    /*Key to enable or disable debugging */
    DEBUGGING("debug", "false", "boolean"),

    /*Key to enable or disable nio write.*/
    NIO_WRITE("nioWrite", "false", "boolean"),

    /* this is the block size that ll be used in DFS*/
    DEFAULT_BLOCK_SIZE("defaultBlockSize", "67108864", "long"),

    /* Set true if your client is a s3 client,which uses a s3AccessKey */
    S3_CLIENT("s3Client", "false", "boolean"),

    /* access key,need if s3Client=true */
    S3_ACCESS_KEY("s3AccessKey", null, "string"),

    /* secret key, need if s3Client=true */
    S3_SECRET_ACCESS_KEY("s3SecretAccessKey", null, "string"),

    /* Set true if your client is behind a http proxy,need if s3Client=true */
    S3_PROXY_NEEDED("s3ProxyEnabled", "false", "boolean"),

    /* proxy user name,need if s3Client=true */
    S3_PROXY_USER("s3ProxyUser", null, "string"),

    /* proxy password,need if s3Client=true */
    S3_PROXY_PASSWORD("s3ProxyPassword", null, "string"),

    /* uri of the http proxy,need if s3Client=true */
    S3_PROXY_URI("s3ProxyUri", null, "string"),

    /* region of the s3 grid,need if s3Client=true */
    S3_REGION("s3Region", null, "string"),

    /*Key to enable or disable LocalClient. To be used ONLY for functional tests. */
    LOCAL_CLIENT("localClient", "false", "boolean"),

    /*Local directory that LocalClient roots its files at*/
    LOCAL_FS("localFS", "", "string"),

    /*Key to enable or disable instrumentation*/
    INSTRUMENTATION("instrumentation", "true", "boolean"),

    /*Key to enable or disable merge check*/
    MERGEFILE("isMergeFile", "false", "boolean"),

    /*Key to configure socks proxy enable for private grid*/
    ZCODE_SOCKSPROXY_ENABLE("socksProxyEnabled", "false", "boolean"),

    /*Default max file size upto which it can be written in an existing block*/
    DEFAULT_MAX_FILE_SIZE("defaultMaxFileSizeAllowedToWrite", "5368709120", "long"),

    /*Interval for monitoring remote sync*/
    REMOTE_SYNC_MONITOR_INTERVAL("remoteSyncMonitorInterval", "30000", "int"),

    /*Enables or disables remote grid read*/
    REMOTE_GRID_READ_ENABLE("remoteGridReadEnable", "true", "boolean"),

    /*Queue size for remote sync requests */
    REMOTE_SYNC_REQUEST_QUEUE_SIZE("remoteSyncQueueSize", "10", "int"),

    /*  Enable this to read from cache.
     */
    READ_FROM_CACHE_ENABLE("readFromCacheEnable", "false", "boolean"),

    /* Set true to push error logs*/
    PUSH_ERROR_LOGS("pushErrorLogs", "true", "boolean"),

    /*
     Sleep time when the file is already being created by another client.
    */
    CLIENT_CREATE_POLICY_SLEEP_TIME("sleepTimeForAlreadyBeingCreated", "10000", "long"),

    /* IPC Retries */

    IPC_RETRIES("ipcRetries", "5", "int"),

    /* IPC socket timeout  */

    IPC_CLIENT_TIMEOUT("ipcClientTimeout", "10000", "int"),

    /* IPC Client socket timeout retries */
    IPC_CLIENT_TIMEOUT_RETRIES("ipcClientTimeoutRetries", "1", "int"), //No I18n

    /* IPC Connect Timeout */
    IPC_CLIENT_CONNECT_TIMEOUT("ipcClientConnectTimeout", "30000", "int"), //No I18n
    /* Enable this to init connection pool*/
    INIT_CONNECTION_POOL("initConnectionPool", "false", "boolean"),
    /*Enable use block pooling */
    USE_BLOCK_POOLING("useBlockPooling", "false", "boolean"),

    /* Enable or disable chunksize based rate-limiter. */
    RATELIMITER_ENABLE("rateLimiterEnabled", "true", "boolean"),

    /*Set to false to disable rate-limiter for an API.*/
    API_RATELIMITER_ENABLE("isRLEnabled", "true", "boolean"),

    /*Set the number of retries in case of file being already locked for write /append operation*/
    CLIENT_RETRIES_FOR_WRITE("maxRetriesForAlreadyBeingCreated", "1", "int"),

    /*Writerate threshold per cent above which autoblockpooling is enabled*/
    AUTOBLOCKPOOLING_WRITERATE_PERCENTAGE("writeRateThresholdPerCent", "0.8", "double"),

    /*Enable or disable pushing error metrics to namenode periodically*/
    ERRORMETRICS_PUSH("errorMetricsCollection", "true", "boolean"),

    /**
     * Defaults to an empty string rather than null, so reading the default never yields null,
     * unlike the S3 string keys.
     */
    APPNAME("appName", "", "string"),

    /**
     * A boolean key that is on by default, so it must be set to false explicitly to turn it off.
     */
    ALLOW_STANDBY_NONWRITE_OPS("allowStandbyNonWriteOps", "true", "boolean"),

    /*Enable or disable rate-limiter warning logs.*/
    RATELIMITER_WARN_LOG("rateLimiterWarn", "false", "boolean"),

    /*Loads file content from remote grid if rate limiter is enabled*/
    RATELIMITER_REMOTE_FALLBACK("rateLimiterRemoteFallBack", "false", "boolean"),

    /**
     * Empty by default; it sits with the serviceAuthentication switch below, which defaults to
     * false, and with the retry interval and count that follow.
     */
    AUTHENTICATION_KEY("serviceAuthKey", "", "string"), //NO I18N

    /*default interval for retries to authorize the serviceKey*/
    SERVICE_AUTH_RETRY_INTERVAL("serviceAuthRetryInterval", "30000", "long"), //NO I18N

    /*default no of retries for the retry count*/
    SERVICE_AUTH_RETRY_COUNT("serviceAuthRetryCount", "5", "int"), //NO I18N

    /*Property for enabling serviceAuthentication*/
    AUTHENTICATION_ENABLE("serviceAuthentication", "false", "boolean"), //NO I18N

    /*Property for enabling encryption*/
    ENCRYPTION_ENABLE("encryptionEnable", "false", "boolean"), //NO I18N

    /**
     * PKCS12 is the default store type; together with the path and password keys below, these
     * parallel the DFSClientPool trust store fields that DFSClientFactory copies into its TLS
     * Configuration.
     */
    TRUST_STORE_TYPE("trustStoreType", "PKCS12", "string"), //NO I18N

    /**
     * Path and password both default to empty, so no trust store location or password is built in.
     */
    TRUST_STORE_PATH("trustStorePath", "", "string"), //NO I18N

    TRUST_STORE_PASS("trustStorePass", "", "string"), //NO I18N

    /**
     * TLSv1.2 is the default protocol name; DFSClientFactory passes DFSClientPool.tlsVersion on as
     * dfs.ssl.algorithm.
     */
    SSL_VERSION("tlsVersion", "TLSv1.2", "string"), //NO I18N

    SSL_AUTHENTICATION("sslAuthentication", "false", "boolean"), //NO I18N

    BLOCK_CACHE_ENABLE("dfsBlockCacheEnable", "true", "boolean"), //NO I18N

    /*Enabling random Pipeline writes*/
    WRITE_PIPELINE_RANDOM("writepipelinerandom", "false", "boolean"),

    /**
     * Port numbers here are tagged string, not int, so they are handed on as text; this matches
     * DFSClientFactory keeping sslPort as a String.
     */
    OLD_PORT("oldPort", "54310", "string"), //NO I18N

    NEW_PORT("newPort", "9010", "string"), //NO I18N

    NEW_PORT_ENABLE("newPortEnable", "false", "boolean"), //NO I18N

    /**
     * 9020 matches the fallback DFSClientFactory.initializeSSLInstance uses for fs.tls.port, so
     * both agree when nothing is configured.
     */
    SSL_PORT("sslPort", "9020", "string"), //NO I18N

    /**
     * The last constant ends with a semicolon; new constants go before it, each followed by a
     * comma.
     */
    ATOMIC_FILE_COUNT_LIMIT("atomicFileCountLimit", "50", "int");

    /**
     * Key text as used in configuration, for example clientCount for CLIENT_COUNT.
     */
    final String key;
    /**
     * May be null, as for S3_ACCESS_KEY, so callers must handle a missing default.
     */
    final String defaultValue;
    /**
     * Lower-case tag such as "long" or "boolean"; nothing here checks it against the default.
     */
    final String type;

    public String getKey() {
        return key;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getType() {
        return type;
    }

    /**
     * Stores the values as given without validation, so a default that does not parse as its type
     * is not detected here.
     */
    DFSConfigProperty(String key, String defaultValue, String type) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.type = type;
    }
}
