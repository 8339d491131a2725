/*
 * Starts one name node over a fresh temporary home whose config files name a single grid, NN1,
 * with two data nodes. It writes two small files with replication 2 and then drives the search
 * client against them three ways. The first test runs through the lookup proxy. The second
 * hand-builds raw op -113 frames to read the data node's status int. The third passes a chunk
 * whose locations carry no port. The static nameNode is shared by all tests: it is started once
 * before them and stopped once after.
 */
package com.adventnet.dfs.search;

import com.adventnet.dfs.DFSClient;
import com.adventnet.dfs.DFSClientPool;
import com.adventnet.dfs.DFSException;
import com.adventnet.dfs.FileInfo;
import com.adventnet.dfs.util.SocketConnectionUtil;
import com.zoho.zdfs.conf.Configuration;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.dfs.FSNamesystem;
import org.apache.hadoop.dfs.NameNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.apache.hadoop.dfs.DataNodeTest.freePort;
import static org.junit.jupiter.api.Assertions.*;

/** DFSSearchClient over a grid whose data nodes run the search (op -113), with files in two blocks. */
class DFSSearchClientTest {

    /**
     * Its one method has a method key that the data node answers with -1, so calling it through
     * the proxy is how the refused-method path is reached.
     */
    interface Unknown {
        @ChunkConf(chunk = Chunk.ALL_SEQUENTIAL)
        List<String> wordsOf(String word) throws DFSException;
    }

    static NameNode nameNode;

    @BeforeAll
    static void startGrid() throws Exception {
        Path home = Files.createTempDirectory("search");
        // Must be set before the NameNode is built, because the conf directory and grid directory
        // written below are placed under this home.
        System.setProperty("server.dir", home + "/");
        int port = freePort("127.0.0.1");
        String nn = "127.0.0.1:" + port;
        // NN1 and NN_Search1 point at the same address, so searches and writes reach the one name
        // node started here. The data nodes compare requests against search.dfs.authkey, which is
        // why "search-key" gets status 0 further down.
        Files.writeString(Files.createDirectories(home.resolve("conf")).resolve("configuration.properties"),
                "DFS_ALL_NAMENODEIPS=NN1=" + nn + ",NN_Search1=" + nn + "\nDFS_WRITABLE_GRIDIDS=NN1\nDFS_APPNAME=mail\n"
                + "DFS_PUSH_ERROR_LOGS=false\nDFS_API_RATELIMITER_ENABLE=false\nsearch.dfs.authkey=search-key\n");
        // Lists two data nodes on separate loopback addresses, each on a port found free when the
        // test starts.
        Files.writeString(Files.createDirectories(FSNamesystem.getGridDir("127.0.0.1", port).toPath()).resolve("grid.properties"),
                "dfs.datanodes=127.0.0.2:" + freePort("127.0.0.2") + ",127.0.0.3:" + freePort("127.0.0.3")
                + "\ndfs.archival.datanodes=\ndfs.datanode.info.port=" + freePort("127.0.0.2"));
        Configuration conf = new Configuration();
        conf.set("fs.default.name", nn);
        conf.set("dfs.grid.name", "NN1");
        conf.setInt("dfs.info.port", freePort("127.0.0.1"));
        conf.setInt("dfs.els.port", freePort("127.0.0.1"));
        conf.setInt("dfs.pendingfilelog.port", freePort("127.0.0.1"));
        conf.set("dfs.name.dir", home + "/name");
        conf.set("dfs.master-editlog.dir", home + "/editlog");
        // Building the NameNode starts the grid; the writes below need it running.
        nameNode = new NameNode(conf);
        // Of the four lines in these two files, only "hello world" and "say hello again" contain
        // the search word.
        write("a.txt", "hello world\nbye\n");
        write("b.txt", "say hello again\nnothing here\n");
    }

    static void write(String path, String text) throws Exception {
        // The client is handed back to the pool in the finally block even if the write throws, so
        // a failed write does not leave the pool short.
        DFSClient c = DFSClientPool.getDFSClientForWrite("u1", "mail", "");
        try (OutputStream out = c.write(path, false, (short) 2, false, true)) {
            out.write(text.getBytes());
        } finally {
            DFSClientPool.returnDFSClient(c);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        nameNode.stop();
    }

    @Test
    void searchOverTwoBlocksMergesTheHitsOfBoth() throws Exception {
        // The path names user u1 and app mail, the same pair the files were written under.
        WordSearch search = (WordSearch) DFSSearchClient.lookupDMC("/u1/mail", WordSearch.class.getName(),
                WordSearchImpl.class.getName(), 0, 50);
        List<String> hits = search.linesWith("hello");
        // Hits from the two blocks come back in no fixed order, so they are sorted into natural
        // order before being compared.
        hits.sort(null);
        // Each hit is the file name, a colon, and the matching line; lines without "hello" are
        // left out.
        assertEquals(Arrays.asList("a.txt: hello world", "b.txt: say hello again"), hits);
    }

    /** Sends op -113 for the method linesWith(String) as DFSSearchUtil does, and answers the data node's int. */
    static int searchRequest(String dataNode, String authKey, String blockId) throws Exception {
        try (Socket s = new Socket()) {
            s.connect(SocketConnectionUtil.createSocketAddr(dataNode));
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            byte[] args = DFSSearchUtil.serializeObject(new Object[] {"hello"});
            // Frame layout: op byte, auth key, block id, an int, the caller's data node address,
            // another int, the method key, the implementing class name, then the length-prefixed
            // serialized arguments.
            out.write(-113);
            out.writeUTF(authKey);
            out.writeUTF(blockId);
            out.writeInt(1);
            out.writeUTF(dataNode);
            out.writeInt(1);
            out.writeInt(RemoteUtil.getMethKey(WordSearch.class.getMethod("linesWith", String.class)));
            out.writeUTF(WordSearchImpl.class.getName());
            out.writeInt(args.length);
            out.write(args);
            out.flush();
            // Only the leading status int is read: 0 for an accepted request, negative for a
            // refused one, as the test below checks.
            return new DataInputStream(s.getInputStream()).readInt();
        }
    }

    @Test
    void wrongKeyUnknownMethodAndAbsentBlockAreRefused() throws Exception {
        // The first chunk of the user's files, together with a data node that holds it, is enough
        // to send a well-formed request.
        FileInfo chunk = DFSSearchUtil.getChunkList("/u1/mail", true, false).get(0);
        String dataNode = chunk.getLocations()[0];
        assertEquals(0, searchRequest(dataNode, "search-key", chunk.getBlockId()));
        assertTrue(searchRequest(dataNode, "wrong-key", chunk.getBlockId()) < 0);
        // "NN1:1" is a block id that no file here has, so it exercises the absent-block refusal.
        assertTrue(searchRequest(dataNode, "search-key", "NN1:1") < 0);
        Unknown unknown = (Unknown) DFSSearchClient.lookupDMC("/u1/mail", Unknown.class.getName(),
                WordSearchImpl.class.getName(), 0, 50);
        DFSException refused = assertThrows(DFSException.class, () -> unknown.wordsOf("hello"));
        assertTrue(refused.getMessage().contains("Invalid result obtained from data node -1"));
    }

    @Test
    void locationsThatAreNoAddressEndTheSearchWithItsError() {
        FileInfo chunk = new FileInfo();
        chunk.setBlockId("NN1:1"); // the second of the two sorted locations is tried first
        chunk.setLocations(new String[] {"127.0.0.2", "127.0.0.3"});
        // Runs preemptively so that a connect attempt which hangs fails the test after ten seconds
        // instead of blocking the run.
        DFSException e = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(DFSException.class,
                () -> DFSSearchUtil.sendRequestToDataNode(chunk, 1, 0, new byte[0], WordSearchImpl.class.getName())));
        assertTrue(e.getMessage().contains("Not able to connect to any data nodes"));
    }
}
