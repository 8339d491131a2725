/*
 * Runs AuditLogCollector once against three local SFTP servers and a mail server. It checks that
 * the collector gathers last hour's audit log from the name node and from each data node in its
 * slaves file, merges them into one file under auditlogs, deletes the source logs, and mails the
 * merged text. Each node's SFTP root is dir/node, so an absolute path on a node maps to a file
 * under that directory.
 */
package com.adventnet.dfs.util;

import com.icegreen.greenmail.util.GreenMail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class AuditLogCollectorTest {

    /**
     * Separator that follows each node's section in the merged log.
     */
    static final String SEP = "\n-----------------------------------------------------------------------------------\n";

    @TempDir
    Path dir;

    /** The file at the absolute path on the node whose SFTP root is dir/node. */
    Path onNode(String node, String path) throws Exception {
        Path p = Paths.get(dir.toString(), node, path);
        Files.createDirectories(p.getParent());
        return p;
    }

    @Test
    void aRunMergesLastHoursLogsOfTheNodesAndMailsThem() throws Exception {
        String home = dir.resolve("home").toString();
        // Keeps the previous server.dir so finally can restore or clear it for later tests.
        String serverDir = System.setProperty("server.dir", home);
        Files.createDirectories(Paths.get(home, "conf"));
        Files.copy(Paths.get("conf", "smtp.properties"), Paths.get(home, "conf", "smtp.properties"));
        // Log names carry the previous hour as yyyy-MM-dd-HH, now minus 3600 s, the same period
        // passed to the collector.
        String hour = new SimpleDateFormat("yyyy-MM-dd-HH").format(System.currentTimeMillis() - 3600 * 1000);
        String log = home + "/logs/dfsaudit.log." + hour;
        // the name node 127.0.0.1 lists two data nodes; the first has no log this hour
        Files.writeString(onNode("127.0.0.1", home + "/conf/slaves"), "127.0.0.2\n127.0.0.3\n");
        Files.writeString(onNode("127.0.0.1", log), "create /u/a\ncom.adventnet.util.AuditTask: NameNode alive\n");
        onNode("127.0.0.2", log);
        Files.writeString(onNode("127.0.0.3", log), "read blk_1\n");

        GreenMail mail = MailSftpHosts.startMail();
        List<SshServer> nodes = new ArrayList<>();
        try {
            for (String n : new String[] {"127.0.0.1", "127.0.0.2", "127.0.0.3"}) {
                nodes.add(MailSftpHosts.startSftp(n, dir.resolve(n), "sas", "secret"));
            }
            new AuditLogCollector("127.0.0.1", "grid1", 3600, "sas", "secret", false, false, null).run();

            // The name node section drops the AuditTask liveness line, a data node section starts
            // with an empty line, and the node without a log is skipped.
            String merged = "NameNode :: 127.0.0.1\ncreate /u/a\n" + SEP + "DataNode :: 127.0.0.3\n\nread blk_1\n" + SEP;
            assertEquals(merged, Files.readString(Paths.get(home, "auditlogs", "DFS_AUDIT_127.0.0.1." + hour)));
            assertFalse(Files.exists(onNode("127.0.0.1", log)));
            assertFalse(Files.exists(onNode("127.0.0.3", log)));
            assertTrue(mail.waitForIncomingEmail(5000, 1));
            assertEquals("Audit Logs for Grid grid1 :: 127.0.0.1", mail.getReceivedMessages()[0].getSubject());
            assertEquals(merged, MailSenderTest.text(mail.getReceivedMessages()[0]));
        } finally {
            for (SshServer s : nodes) s.stop();
            mail.stop();
            if (serverDir == null) System.clearProperty("server.dir"); else System.setProperty("server.dir", serverDir);
        }
    }
}
