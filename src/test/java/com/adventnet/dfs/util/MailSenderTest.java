/*
 * Sends mail through MailSender to a GreenMail SMTP server on loopback and inspects what arrived.
 * server.dir is pointed at the working directory for the whole class and its earlier value is put
 * back at the end. The mailboxes are purged before each test so arrival counts start from zero.
 */
package com.adventnet.dfs.util;

import com.icegreen.greenmail.util.GreenMail;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class MailSenderTest {

    static GreenMail mail;
    static String serverDir;

    @BeforeAll
    static void start() {
        // smtp.properties comes from the project's conf/, as for a program run from the DFS home
        serverDir = System.setProperty("server.dir", new File("").getAbsolutePath());
        mail = MailSftpHosts.startMail();
    }

    @AfterAll
    static void stop() {
        mail.stop();
        if (serverDir == null) System.clearProperty("server.dir"); else System.setProperty("server.dir", serverDir);
    }

    @BeforeEach
    void purge() throws Exception {
        mail.purgeEmailFromAllMailboxes();
    }

    /** The text as sent: SMTP turns line ends into CRLF and drops the last one. */
    static String text(MimeMessage m) throws Exception {
        return m.getContent().toString().replace("\r\n", "\n") + "\n";
    }

    @Test
    void mainSendsTheFileAsAttachmentAsTextInChunksAndAsHtml(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("report.txt");
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i <= 20000; i++) lines.append("line ").append(i).append('\n');
        Files.writeString(file, lines);
        // Arguments by position are server, port, from, to, subject, body, file, attach flag and
        // HTML flag. The three runs send the file as an attachment, then as plain text, then as
        // HTML, four mails in all.
        String[] args = {"127.0.0.1", "3025", "dfs@localhost", "ops@localhost", "Report", "see file", file.toString(), "true", "false"};
        MailSender.main(args);
        args[7] = "false";
        MailSender.main(args);
        args[8] = "true";
        MailSender.main(args);

        assertTrue(mail.waitForIncomingEmail(5000, 4));
        MimeMessage[] got = mail.getReceivedMessages();
        assertEquals(4, got.length);
        // The first mail is multipart, holding the body text and then the file, named by its full
        // path.
        Multipart attached = (Multipart) got[0].getContent();
        assertEquals("see file", attached.getBodyPart(0).getContent());
        assertEquals(file.toString(), attached.getBodyPart(1).getFileName());
        // The attachment's bytes equal the file once CRLF line ends are turned back into LF.
        assertEquals(lines.toString(), new String(attached.getBodyPart(1).getInputStream().readAllBytes()).replace("\r\n", "\n"));
        // 20000 lines a mail, the body left out
        assertTrue(got[1].isMimeType("text/plain"));
        assertEquals(lines.substring(0, lines.indexOf("line 20000")), text(got[1]));
        assertEquals("line 20000\n", text(got[2]));
        assertTrue(got[3].isMimeType("text/html"));
        // The HTML mail carries the whole file as its content and keeps the subject.
        assertEquals(lines.toString(), text(got[3]));
        assertEquals("Report", got[3].getSubject());
    }

    @Test
    void mainWithEightArgumentsStopsAtTheUsageAndSendsNothing() throws Exception {
        // without the count check, ATTACH false would read the missing HTML argument
        MailSender.main(new String[] {"127.0.0.1", "3025", "dfs@localhost", "ops@localhost", "Report", "NONE", "NONE", "false"});
        assertFalse(mail.waitForIncomingEmail(500, 1));
    }

    @Test
    void sendMailGoesToTheServerAndAddressesOfSmtpProperties() throws Exception {
        // The server and both addresses come from conf/smtp.properties: sender dfs@localhost,
        // recipient admin@localhost, with the text as the first part of a multipart body.
        MailSender.sendMail("Pending files", "3 files pending", null);

        assertTrue(mail.waitForIncomingEmail(5000, 1));
        MimeMessage m = mail.getReceivedMessages()[0];
        assertEquals("dfs@localhost", m.getFrom()[0].toString());
        assertEquals("admin@localhost", m.getAllRecipients()[0].toString());
        assertEquals("Pending files", m.getSubject());
        assertEquals("3 files pending", ((Multipart) m.getContent()).getBodyPart(0).getContent());
    }
}
