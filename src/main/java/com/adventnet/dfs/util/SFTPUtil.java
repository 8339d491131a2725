/*
 * Opens password-authenticated SSH sessions, fetches files over SFTP and tears sessions down. The
 * connections map ties each SftpClient to its SshClient, so logOut must receive the same client
 * that getSFTPClient returned, or its SSH connection stays open.
 */
package com.adventnet.dfs.util;

import com.sshtools.net.SocketTransport;
import com.sshtools.sftp.SftpClient;
import com.sshtools.ssh.PasswordAuthentication;
import com.sshtools.ssh.SshAuthentication;
import com.sshtools.ssh.SshClient;
import com.sshtools.ssh.SshConnector;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SFTP downloads from the cluster's nodes: SSH on port 22 with password login. Transfers in
 * progress are listed in sftpTransfers by file name.
 */
public class SFTPUtil {

    public static final Log LOG = LogFactory.getLog(SFTPUtil.class);

    /**
     * A public, concurrently accessible map keyed by file name. Nothing in this class adds or
     * removes its entries.
     */
    public static Map<String, FileTransferProgressImpl> sftpTransfers = new ConcurrentHashMap<String, FileTransferProgressImpl>();

    /** The SSH connection under each open client, closed by logOut. */
    private static Map<SftpClient, SshClient> connections = new ConcurrentHashMap<SftpClient, SshClient>();

    /**
     * Connects and logs in; buffered selects the SSH library's buffered connection.
     */
    public static SftpClient getSFTPClient(String host, String user, String pwd, boolean buffered) throws Exception {
        SshConnector connector = SshConnector.createInstance();
        // The port is fixed at 22, with no way to configure it.
        SshClient ssh = connector.connect(new SocketTransport(host, 22), user, buffered);
        PasswordAuthentication auth = new PasswordAuthentication();
        auth.setUsername(user);
        auth.setPassword(pwd);
        // On a failed login the SSH connection is closed before throwing. The failed client is
        // never registered, so logOut cannot reach it.
        if (ssh.authenticate(auth) != SshAuthentication.COMPLETE) {
            ssh.disconnect();
            throw new IOException("SFTP login failed for " + user + "@" + host);
        }
        SftpClient sftp = new SftpClient(ssh);
        connections.put(sftp, ssh);
        return sftp;
    }

    /**
     * Copies remoteDir/file to localDir/file, reporting progress through a FileTransferProgressImpl.
     */
    public static void doSFTPWithProgress(SftpClient sftp, String localDir, String remoteDir, String file) throws Exception {
        // The remote path is always joined with '/', while the local path uses the platform
        // separator.
        String remote = remoteDir + "/" + file;
        String local = localDir + File.separator + file;
        LOG.debug("SFTP get " + remote + " to " + local);
        // The local file name matches the remote one, and a new progress object is created for
        // each transfer.
        sftp.get(remote, local, new FileTransferProgressImpl(file));
    }

    /**
     * Quits the SFTP session and then disconnects the SSH connection recorded for it.
     */
    public static void logOut(SftpClient sftp) throws Exception {
        try {
            sftp.quit();
        } finally {
            SshClient ssh = connections.remove(sftp);
            if (ssh != null) {
                ssh.disconnect();
            }
        }
    }
}
