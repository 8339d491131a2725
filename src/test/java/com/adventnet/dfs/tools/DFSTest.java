package com.adventnet.dfs.tools;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The dfsclient tool run as a user runs it: a JVM per command, on a grid stand-in. */
class DFSTest {

    /**
     * Shared by all tests; local file names in commands resolve against it because it is each
     * run's working directory.
     */
    static Path root;

    @BeforeAll
    static void setUp() throws Exception {
        root = Files.createTempDirectory("dfstool");
        Files.createDirectories(root.resolve("conf"));
        Files.writeString(root.resolve("conf/configuration.properties"),
                "DFS_ALL_NAMENODEIPS=NN1=127.0.0.1:9301\nDFS_ALL_GRIDIDS=NN1\nDFS_WRITABLE_GRIDIDS=NN1\n"
                + "DFS_APPNAME=svc\nDFS_PUSH_ERROR_LOGS=false\n");
        Files.createDirectories(root.resolve("grids/127.0.0.1_9301"));
    }

    /** Runs DFS in a new JVM (with -D options before the arguments) and returns what it printed. */
    static String run(List<String> options, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path")));
        cmd.addAll(options);
        cmd.add(DFS.class.getName());
        cmd.addAll(Arrays.asList(args));
        // Output goes to a temporary file rather than a pipe, so a chatty child cannot block.
        // stderr is discarded, so only stdout is checked.
        File out = File.createTempFile("dfs", ".out", root.toFile());
        Process p = new ProcessBuilder(cmd).directory(root.toFile()).redirectOutput(out)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // A run that has not ended after 60 s is killed, and the test fails with the command line.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail("dfsclient " + String.join(" ", args) + " did not end");
        }
        return Files.readString(out.toPath());
    }

    static String run(String... args) throws Exception {
        return run(Arrays.asList("-Dserver.dir=" + root), args);
    }

    /**
     * Extracts the first NN1 block id printed after "block id : " and fails with the whole output
     * when there is none.
     */
    static String blockId(String out) {
        Matcher m = Pattern.compile("block id : (NN1:\\d+)").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void usageErrorsAndMissingServerDirArePrinted() throws Exception {
        // An empty option list leaves out -Dserver.dir, so the tool prints that error even though
        // the arguments are complete.
        assertTrue(run(new ArrayList<>(), "list", "u", "svc", "x").startsWith("server.dir not set to DFS home"));
        // Two arguments give the general usage line; three give the list command's own usage line.
        assertTrue(run("list", "u").startsWith("Usage: dfsclient COMMAND USER SERVICE [args]"));
        assertTrue(run("list", "u", "svc").contains("Usage: dfsclient list USER SERVICE FILEPATH"));
    }

    @Test
    void whatOneRunWritesTheNextReadsWithAndWithoutGzip() throws Exception {
        Files.writeString(root.resolve("plain.txt"), "plain text\n");
        Files.writeString(root.resolve("zipped.txt"), "zipped text\n");
        String plain = blockId(run("write", "u", "svc", "plain.txt", "false", "false"));
        String zipped = blockId(run("write", "u", "svc", "zipped.txt", "false", "true"));
        run("read", "u", "svc", "plain.txt", plain, "plain.out", "false");
        run("read", "u", "svc", "zipped.txt", zipped, "zipped.out", "true");
        assertEquals("plain text\n", Files.readString(root.resolve("plain.out")));
        assertEquals("zipped text\n", Files.readString(root.resolve("zipped.out")));
        // An empty path still lists /u/svc/zipped.txt with the block id its write printed.
        assertTrue(run("list", "u", "svc", "").contains("/u/svc/zipped.txt FileInfo{blockId='" + zipped + "'"));
    }

    @Test
    void aFailedReadPrintsItsErrorAlone() throws Exception {
        // The read of an unwritten file must print a DFSException alone, with no follow-on
        // NullPointerException.
        String out = run("read", "u", "svc", "none.txt", "NN1:1", "none.out", "false");
        assertTrue(out.contains("DFSException"), out);
        assertFalse(out.contains("NullPointerException"), out);
    }

    @Test
    void aMissingLocalFilePrintsItsErrorAlone() throws Exception {
        String out = run("write", "u", "svc", "missing.txt", "false", "false");
        assertTrue(out.contains("FileNotFoundException"), out);
        assertFalse(out.contains("NullPointerException"), out);
    }

    @Test
    void overwriteIsRefusedInReadOnlyMode() throws Exception {
        Files.writeString(root.resolve("kept.txt"), "kept\n");
        String blk = blockId(run("write", "ro", "svc", "kept.txt", "false", "false"));
        Files.writeString(root.resolve("kept.txt"), "replaced\n");
        // Read-only mode is on only for this run, through app.readonly.mode, so the earlier write
        // succeeds and the overwrite is refused. The final read shows the first content survived.
        String out = run(Arrays.asList("-Dserver.dir=" + root, "-Dapp.readonly.mode=true"),
                "overwrite", "ro", "svc", "kept.txt", blk, "false");
        assertTrue(out.contains("Write operation not supported in Read Only Mode"), out);
        run("read", "ro", "svc", "kept.txt", blk, "kept.out", "false");
        assertEquals("kept\n", Files.readString(new File(root.toFile(), "kept.out").toPath()));
    }
}
