/*
 * Starts the loopback mail and SFTP servers that the mail and audit-log code connects to.
 * startMail and startSftp each return a running server, which the caller must stop. main starts
 * one mail server and one SFTP server per given address, each rooted in its own directory, and
 * then prints every mail as it arrives without ever returning.
 */
package com.adventnet.dfs.util;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * The hosts MailSender and AuditLogCollector talk to, on loopback: GreenMail as the SMTP server at the
 * address of conf/smtp.properties, and Apache MINA SSHD as each node's SFTP server on port 22 with
 * password login. Used by the tests; main starts them for a person.
 */
public class MailSftpHosts {

	static {
		// The old BouncyCastle that j2ssh-maverick brings breaks SSHD's curve setup: use the JDK's.
		System.setProperty("org.apache.sshd.security.provider.BC.enabled", "false");
	}

	public static GreenMail startMail() {
		GreenMail mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		return mail;
	}

	/** An SFTP server on address:22 whose file system is the directory root. */
	public static SshServer startSftp(String address, Path root, String user, String pwd) throws IOException {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost(address);
		sshd.setPort(22);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Both user and password must match exactly; any other pair is refused.
		sshd.setPasswordAuthenticator((u, p, session) -> u.equals(user) && p.equals(pwd));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// Clients see root as "/" and cannot reach paths outside it.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
		sshd.start();
		return sshd;
	}

	/** Usage: MailSftpHosts NODESDIR USER PASSWORD ADDRESS... ; node ADDRESS serves NODESDIR/ADDRESS as its "/". */
	public static void main(String[] args) throws Exception {
		GreenMail mail = startMail();
		// Arguments from index 3 on are addresses; each one gets args[0]/address as its root,
		// created if missing, and args[1] and args[2] as its login.
		for (int i = 3; i < args.length; i++) {
			startSftp(args[i], Files.createDirectories(Paths.get(args[0], args[i])), args[1], args[2]);
		}
		// Math.min keeps subList valid when fewer than three arguments are given, in which case an
		// empty list is printed.
		System.out.println("SMTP on 127.0.0.1:3025; SFTP on port 22 of " + List.of(args).subList(Math.min(3, args.length), args.length));
		// getReceivedMessages() is grouped by mailbox, not in arrival order: print each copy not yet printed
		for (Set<MimeMessage> printed = new HashSet<MimeMessage>();;) {
			// Waits up to a minute for one more mail than has been printed; on a timeout it simply
			// waits again, so the loop only ends when the process is stopped.
			if (mail.waitForIncomingEmail(60000, printed.size() + 1)) {
				for (MimeMessage m : mail.getReceivedMessages()) {
					// add returns false for a message already in the set, so each message is
					// printed once even though the whole list comes back on every pass.
					if (printed.add(m)) {
						System.out.println("mail to " + List.of(m.getAllRecipients()) + ": " + m.getSubject() + " (" + m.getSize() + " bytes)");
					}
				}
			}
		}
	}
}
