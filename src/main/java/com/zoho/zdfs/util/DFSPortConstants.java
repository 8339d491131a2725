/*
 * Fixed port numbers for namenode and datanode listen, HTTP info and els endpoints, grouped into
 * old core, custom and TLS-enabled sets; the class holds constants only.
 */
package com.zoho.zdfs.util;

public class DFSPortConstants
{
    public static final int NAMENODE_OLD_LISTEN_PORT = 54310;     // old (core) namenode listening port
    public static final int NAMENODE_OLD_INFO_PORT   = 50070;     // old (core) namenode info port (http)

    public static final int NAMENODE_LISTEN_PORT     = 9010;      // new custom namenode listening port
    public static final int NAMENODE_INFO_PORT       = 9070;      // new custom namenode info port (http)
    public static final int NAMENODE_ELS_PORT        = 9005;      // new custom namenode els port (http)

    public static final int NAMENODE_OLD_ELS_PORT           = 50505;      //old (core) namenode els port (http)
    /**
     * Same value as NAMENODE_OLD_LISTEN_PORT. DFSAPIUtil uses it when fs.default.port is not
     * configured, so changing it moves the main namenode address built there.
     */
    public static final int NAMENODE_DEFAULT_LISTEN_PORT    = 54310;      //namenode default listen port

    /**
     * TLS namenode ports sit 10 above their custom plain counterparts: 9020 against 9010, and 9080
     * against 9070.
     */
    public static final int NAMENODE_TLS_LISTEN_PORT = 9020;      // new tls enabled namenode listening port
    public static final int NAMENODE_TLS_INFO_PORT   = 9080;      // new tls enabled namenode info port (http)

    public static final int DATANODE_OLD_PORT        = 50010;     // old (core) datanode port
    public static final int DATANODE_OLD_INFO_PORT   = 50075;     // old (core) datanode info port (http)

    public static final int DATANODE_PORT            = 8110;      // new custom datanode port
    public static final int DATANODE_INFO_PORT       = 8510;      // new custom datanode info port (http)

    /**
     * TLS datanode ports sit 100 above the custom plain ones: 8210 against 8110, and 8610 against
     * 8510.
     */
    public static final int DATANODE_TLS_LISTEN_PORT        = 8210;      // new tls enabled datanode port
    public static final int DATANODE_TLS_INFO_PORT          = 8610;      // new tls enabled datanode info port (http)
}
