/*
 * Exercises DFSDBUtil against two databases: the local one that DFSDBUtil opens, and a remote one
 * described by conf/remotedfsdb.properties. Each database has base tables plus per-name-node
 * copies whose names end in the address with its dots and colon turned into underscores, for
 * example 127_0_0_1_9000. Setup runs once, as the name node for NN. Before every test the base
 * tables and the NN copies in both databases are emptied, so each test starts from empty rows. The
 * tests cover pending replications, pending file writes, block syncs, the name node list, and the
 * log processor that loads rolled pendingfiletransaction logs into these tables.
 */
package com.adventnet.dfs.util;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.hadoop.dfs.PendingFileReplLogProcess;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Runs against the MariaDB that bin/dfsdb-start (called by .ci/run) serves on 127.0.0.1. */
class DFSDBUtilTest {
    static final String NN = "127.0.0.1:9000";
    /**
     * These data node addresses are only stored as strings; nothing connects to them.
     */
    static final String A = "127.0.0.2:50010", B = "127.0.0.3:50010", C = "127.0.0.4:50010";

    @BeforeAll
    static void startAsTheNameNodeDoes() throws Exception {
        // The name node address must be set before initialize, because initialize builds the
        // suffixed tables for that address.
        DFSDBUtil.setNNIP(NN);
        assertTrue(DFSDBUtil.initialize(null, true));
        DFSDBUtil.createTables(remoteConnection(), NN); // the DR site's name node makes its own
    }

    @BeforeEach
    void emptyTables() throws Exception {
        // Each connection is named as a resource in the try, so it is closed after its deletes;
        // both databases are cleaned the same way.
        for (Connection con : List.of(DFSDBUtil.getConnection(), remoteConnection())) {
            try (con; Statement st = con.createStatement()) {
                for (String t : new String[] {"PENDINGFILEWRITE", "PENDINGREPLICATIONFORFILE", "BLOCKSYNC"}) {
                    st.execute("DELETE FROM " + t);
                    st.execute("DELETE FROM " + t + "_127_0_0_1_9000");
                }
                // NAMENODELIST has no per-name-node copy, so only its base table is cleared.
                st.execute("DELETE FROM NAMENODELIST");
            }
        }
    }

    static Connection remoteConnection() throws Exception {
        Properties p = new Properties();
        // Resolved from the working directory, so the tests must run from the project root.
        try (FileInputStream in = new FileInputStream("conf/remotedfsdb.properties")) {
            p.load(in);
        }
        return DFSDBUtil.getConnection(p.getProperty("url"), p.getProperty("username"), p.getProperty("password"),
                p.getProperty("drivername"));
    }

    /**
     * Returns the first two columns of the first row joined by "|", or null when the query finds
     * no row.
     */
    static String row(Connection con, String sql) throws Exception {
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) + "|" + rs.getString(2) : null;
        }
    }

    @Test
    void pendingReplicationsAreReadBackPerBlockAndInOrder() throws Exception {
        DFSDBUtil.addPendingReplicationForFile("blk_1", "/u/s/b", B + "," + A, NN, "2", false);
        // The short pause gives /u/s/b an earlier time than /u/s/a, which fixes their order in
        // getPendingReplicationFilesInOrder.
        Thread.sleep(5);
        DFSDBUtil.addPendingReplicationForFile("blk_1", "/u/s/a", A + "," + B, NN, "2", false);
        DFSDBUtil.addPendingReplicationForFile("blk_1", "/u/s/a", A + "," + B, NN, "2", false);
        // The extra true marks the row as a priority file; it is the only row
        // getPendingReplicationFilesWithPriority returns.
        DFSDBUtil.addPendingReplicationForFile("blk_1", "/u/s/new", A, NN, "2", false, true);
        try (Connection con = DFSDBUtil.getConnection()) {
            // Written straight into the base table with no suffix, to show that the read methods
            // also pick up rows there, as blk_2.
            con.createStatement().execute("INSERT INTO PENDINGREPLICATIONFORFILE (BLOCKID,FILEPATH,SOURCEDN,NAMENODE,"
                    + "FROMTIME,NEEDEDCOUNT) VALUES ('blk_2','/u/s/old','" + C + "','" + NN + "',1,'2')");
            assertEquals(List.of("blk_1", "blk_2"), DFSDBUtil.getPendingReplicationBlocks(con, NN));
            // /u/s/b was added with "B,A" but matches "A,B", so source lists are stored in sorted
            // order and give a single distinct entry.
            assertEquals(List.of(A + "," + B), DFSDBUtil.getSourceDNToCopyFrom(con, "blk_1", NN));
            assertEquals(List.of("/u/s/b", "/u/s/a"),
                    DFSDBUtil.getPendingReplicationFilesInOrder(con, "blk_1", A + "," + B, NN));
            // Three rows, not four: the repeated add of /u/s/a is stored once, next to /u/s/b and
            // /u/s/new.
            assertEquals(3, DFSDBUtil.getPendingReplicationFiles(con, "blk_1", NN).size());
            assertEquals(List.of("/u/s/old"), DFSDBUtil.getPendingReplicationFiles(con, "blk_2", C, NN));
            assertEquals(Map.of("/u/s/new", A), DFSDBUtil.getPendingReplicationFilesWithPriority(con, "blk_1", NN));
            // Four files counted across both tables: b, a and new for blk_1, plus old for blk_2.
            assertEquals(4L, DFSDBUtil.getPendingReplicationFileCount(con, NN));
            assertEquals(2L, DFSDBUtil.getPendingReplicationBlockCount(con, NN));
        }
    }

    @Test
    void sourceDataNodesAreUpdated() throws Exception {
        DFSDBUtil.addPendingReplicationForFile("blk_3", "/u/s/f1", A + "," + B, NN, "2", false);
        DFSDBUtil.addPendingReplicationForFile("blk_3", "/u/s/f2", A, NN, "2", false);
        DFSDBUtil.updateSourceDnforBlock("blk_3", NN, A);
        DFSDBUtil.clearPendingReplicationFiles("blk_3", NN, new Vector<>(List.of("/u/s/f1")), C);
        try (Connection con = DFSDBUtil.getConnection()) {
            assertEquals(List.of("/u/s/f1"), DFSDBUtil.getPendingReplicationFiles(con, "blk_3", NN));
            // Trace: the source update drops A, removing f2 whose only source was A; clearing f1
            // with C then lowers the needed count from 2 to 1 and appends C, giving "1|B,C".
            assertEquals("1|" + B + "," + C, row(con, "SELECT NEEDEDCOUNT,SOURCEDN FROM PENDINGREPLICATIONFORFILE_"
                    + "127_0_0_1_9000 WHERE BLOCKID='blk_3'"));
            DFSDBUtil.updatePendingReplicationForFiles(con, "blk_3", "/u/s/f1", "3", A, NN);
            assertEquals("3|" + A, row(con, "SELECT NEEDEDCOUNT,SOURCEDN FROM PENDINGREPLICATIONFORFILE_"
                    + "127_0_0_1_9000 WHERE BLOCKID='blk_3'"));
        }
    }

    @Test
    void doneReplicationsAreDeleted() throws Exception {
        // "/u/s/a,b" has a comma inside the path; the list delete below must still match it as one
        // path.
        for (String f : new String[] {"/u/s/a,b", "/u/s/c", "/u/s/d", "/u/s/e"}) {
            DFSDBUtil.addPendingReplicationForFile("blk_4", f, A, NN, "1", false);
        }
        DFSDBUtil.addPendingReplicationForFile("blk_5", "/u/s/f", A, NN, "1", false);
        DFSDBUtil.addPendingReplicationForFile("blk_6", "/u/s/g", A, NN, "1", false);
        // blk_6 needed one copy, so clearing it with B brings the count to zero and removes the
        // row.
        DFSDBUtil.clearPendingReplicationFiles("blk_6", NN, new Vector<>(List.of("/u/s/g")), B);
        DFSDBUtil.deleteFromPendingReplicationFiles("blk_4", "/u/s/e", NN);
        try (Connection con = DFSDBUtil.getConnection()) {
            DFSDBUtil.deleteFromPendingReplicationFiles(con, "blk_4", List.of("/u/s/a,b", "/u/s/c"), NN);
            // A bound of 0 removes nothing and /u/s/d survives; Long.MAX_VALUE below removes it.
            // So only rows older than the bound are deleted.
            DFSDBUtil.deleteOldFromPendingReplicationFiles(con, NN, "blk_4", List.of("/u/s/d"), 0L);
            assertEquals(List.of("/u/s/d"), DFSDBUtil.getPendingReplicationFiles(con, "blk_4", NN));
            DFSDBUtil.deleteOldFromPendingReplicationFiles(con, NN, "blk_4", List.of("/u/s/d"), Long.MAX_VALUE);
            DFSDBUtil.deleteBlockFromPendingReplicationFiles(con, "blk_5", NN);
            for (String blk : new String[] {"blk_4", "blk_5", "blk_6"}) {
                assertEquals(List.of(), DFSDBUtil.getPendingReplicationFiles(con, blk, NN));
            }
        }
    }

    @Test
    void pendingFileWrites() {
        DFSDBUtil.addPendingFileWrite("blk_7", "/u/s/a", A, NN);
        DFSDBUtil.addPendingFileWrite("blk_7", "/u/s/it's", A, NN);
        DFSDBUtil.addPendingFileWrite("blk_7", "/u/s/c", A, NN);
        // The same file under a second data node is its own row; that is why getPendingDNToCopy
        // lists both A and B.
        DFSDBUtil.addPendingFileWrite("blk_7", "/u/s/a", B, NN);
        DFSDBUtil.addPendingFileWrite("blk_8", "/u/s/d", C, NN);
        assertEquals(List.of("blk_7", "blk_8"), DFSDBUtil.getPendingBlocks(NN));
        assertEquals(List.of(A, B), DFSDBUtil.getPendingDNToCopy("blk_7", NN));
        assertEquals(List.of("/u/s/a", "/u/s/c", "/u/s/it's"),
                DFSDBUtil.getPendingFileWrites("blk_7", A, NN).stream().sorted().toList());
        // The path list is passed as ready-made SQL, so the caller must quote each path and double
        // any apostrophe itself.
        DFSDBUtil.deletePendingFileWriteFiles(A, "blk_7", "'/u/s/a','/u/s/it''s'", NN);
        assertEquals(List.of("/u/s/c"), DFSDBUtil.getPendingFileWrites("blk_7", A, NN));
        DFSDBUtil.deleteFromPendingFileWrite("/u/s/c", "blk_7", NN);
        // Removing B's only row leaves blk_7 with no pending writes, so it drops out of
        // getPendingBlocks.
        DFSDBUtil.clearPendingFileWrites(B, "blk_7", NN);
        assertEquals(List.of("blk_8"), DFSDBUtil.getPendingBlocks(NN));
    }

    @Test
    void blockSyncs() throws Exception {
        DFSDBUtil.addBlockForSync("blk_9", NN);
        DFSDBUtil.addBlockForSync("blk_9", NN);
        try (Connection con = DFSDBUtil.getConnection()) {
            DFSDBUtil.addBlockForSync(con, "blk_10", NN);
            // The repeated add of blk_9 is stored once, so two distinct blocks are counted.
            assertEquals(2L, DFSDBUtil.getBlockSyncCount(con, NN));
        }
        // The return order is not fixed, so the list is sorted; as strings, "blk_10" sorts before
        // "blk_9".
        assertEquals(List.of("blk_10", "blk_9"), DFSDBUtil.getBlocksToSync(NN).stream().sorted().toList());
        DFSDBUtil.deleteFromBlockSync("blk_9", NN);
        assertEquals(List.of("blk_10"), DFSDBUtil.getBlocksToSync(NN));
    }

    @Test
    void nameNodeList() throws Exception {
        DFSDBUtil.addNameNodeIp("grid1", "127.0.0.1:9000");
        DFSDBUtil.addNameNodeIp("grid1", "127.0.0.5:9000");
        // A repeated address is stored once per grid.
        DFSDBUtil.addNameNodeIp("grid1", "127.0.0.5:9000");
        assertEquals(List.of("127.0.0.1:9000", "127.0.0.5:9000"), DFSDBUtil.getNameNodelist("grid1"));
        DFSDBUtil.deleteFromNameNodelist("grid1", "127.0.0.1:9000");
        assertEquals(List.of("127.0.0.5:9000"), DFSDBUtil.getNameNodelist("grid1"));
        // "all" deletes every entry of the grid instead of matching an address.
        DFSDBUtil.deleteFromNameNodelist("grid1", "all");
        assertEquals(List.of(), DFSDBUtil.getNameNodelist("grid1"));
    }

    @Test
    void aRolledLogIsLoadedIntoTheTablesOfBothSites(@TempDir Path dir) throws Exception {
        String head = "2024-01-01T00:00:00 DEBUG ";
        // After the timestamp and level, each line holds a block, its sources, the name node, a
        // needed count, two Y/N flags and the path to the end of the line, so a path may contain
        // spaces. A second flag of Y with ATOMICWRITE and "##" separators adds each listed path as
        // a priority file. A first flag of Y sends the row to the remote tables only.
        Path log = Files.write(dir.resolve("pendingfiletransaction.log.2024-01-01-00-00"), List.of(
                head + "blk_15 " + B + "," + A + " " + NN + " 2 N N /u/s/x y.txt",
                head + "DUMMY_LOG",
                "2024-01-01T00:00:00  ", // the blank line PendingFileReplLogUploader logs
                head + "blk_15 " + A + " " + NN + " 2 N Y ATOMICWRITE##/u/s/p##/u/s/q",
                head + "blk_16 " + A + " " + NN + " 2 Y N /u/s/dr"));
        PendingFileReplLogProcess process = new PendingFileReplLogProcess(NN, dir.toString());
        process.startProcessingLog();
        // Polls for up to ten seconds (100 × 100 ms); the processor deletes a rolled log only
        // after loading it.
        for (int i = 0; i < 100 && Files.exists(log); i++) {
            Thread.sleep(100);
        }
        process.shutdown();
        assertFalse(Files.exists(log));
        try (Connection remote = remoteConnection(); Connection con = DFSDBUtil.getConnection()) {
            assertEquals(List.of("/u/s/p", "/u/s/q", "/u/s/x y.txt"),
                    DFSDBUtil.getPendingReplicationFiles(con, "blk_15", NN).stream().sorted().toList());
            // The stored sources read back as "A,B" although the log wrote "B,A", so the loader
            // sorts them too.
            assertEquals(List.of("/u/s/x y.txt"), DFSDBUtil.getPendingReplicationFiles(con, "blk_15", A + "," + B, NN));
            assertEquals(Map.of("/u/s/p", A, "/u/s/q", A),
                    DFSDBUtil.getPendingReplicationFilesWithPriority(con, "blk_15", NN));
            assertEquals(List.of("/u/s/dr"), DFSDBUtil.getPendingReplicationFiles(remote, "blk_16", NN));
            assertEquals(List.of(), DFSDBUtil.getPendingReplicationFiles(con, "blk_16", NN));
        }
    }

    @Test
    void aRolledLogThatCannotBeLoadedIsKeptUntilItIs(@TempDir Path dir) throws Exception {
        String nn = "127.0.0.9:9000";
        try (Connection con = DFSDBUtil.getConnection(); Statement st = con.createStatement()) {
            st.execute("DROP TABLE IF EXISTS PENDINGREPLICATIONFORFILE_127_0_0_9_9000");
        }
        Path log = Files.write(dir.resolve("pendingfiletransaction.log.2024-01-01-00-00"),
                List.of("2024-01-01T00:00:00 DEBUG blk_17 " + A + " " + nn + " 2 N N /u/s/z"));
        PendingFileReplLogProcess process = new PendingFileReplLogProcess(nn, dir.toString());
        process.startProcessingLog();
        // A fixed wait instead of polling, because here the log is expected to stay.
        Thread.sleep(1000);
        process.shutdown();
        assertTrue(Files.exists(log)); // the insert failed: the grid has no table yet
        try (Connection con = DFSDBUtil.getConnection()) {
            DFSDBUtil.createTables(con, nn);
        }
        // A new processor is needed after shutdown; it picks up the log that was kept on disk.
        process = new PendingFileReplLogProcess(nn, dir.toString());
        process.startProcessingLog();
        for (int i = 0; i < 100 && Files.exists(log); i++) {
            Thread.sleep(100);
        }
        process.shutdown();
        assertFalse(Files.exists(log));
        try (Connection con = DFSDBUtil.getConnection()) {
            assertEquals(List.of("/u/s/z"), DFSDBUtil.getPendingReplicationFiles(con, "blk_17", nn));
        }
    }

    @Test
    void aNameNodeWithoutADotGetsItsTables() {
        DFSDBUtil.setNNIP("nnhost:9000");
        // Initializing under an address with no dots must still create its suffixed tables. The
        // address is set back to NN at once, so later tests use the usual tables.
        DFSDBUtil.initialize(null, true);
        DFSDBUtil.setNNIP(NN);
        DFSDBUtil.addBlockForSync("blk_12", "nnhost:9000");
        assertEquals(List.of("blk_12"), DFSDBUtil.getBlocksToSync("nnhost:9000"));
    }

    @Test
    void aPathWithAnApostropheIsStoredAsItIs() throws Exception {
        DFSDBUtil.addPendingReplicationForFile("blk_13", "/u/s/it's", A, NN, "2", false);
        try (Connection con = DFSDBUtil.getConnection()) {
            assertEquals(List.of("/u/s/it's"), DFSDBUtil.getPendingReplicationFiles(con, "blk_13", NN));
            DFSDBUtil.deleteFromPendingReplicationFiles(con, "blk_13", "/u/s/it's", NN);
            assertEquals(List.of(), DFSDBUtil.getPendingReplicationFiles(con, "blk_13", NN));
        }
    }

    @Test
    void addBlockForSyncLeavesTheCallersConnectionOpen() throws Exception {
        try (Connection con = DFSDBUtil.getConnection()) {
            DFSDBUtil.addBlockForSync(con, "blk_14", NN);
            // The caller owns the connection it passes in; the method must not close it.
            assertFalse(con.isClosed());
        }
    }
}
