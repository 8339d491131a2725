/*
 * Checks how Configuration loads its values. hadoop-default.xml and then hadoop-site.xml are found
 * through the thread's context class loader, with the site file overriding the defaults, and a
 * file added with addDefaultResource applies from then on. The xml and prop helpers write small
 * configuration files into the temporary directory.
 */
package com.zoho.zdfs.conf;

import com.zoho.zdfs.fs.Path;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ConfigurationTest {

    @TempDir
    File dir;

    private File xml(String name, String properties) throws Exception {
        File f = new File(dir, name);
        Files.writeString(f.toPath(), "<?xml version=\"1.0\"?>\n<configuration>" + properties + "</configuration>");
        return f;
    }

    private static String prop(String name, String value) {
        return "<property><name>" + name + "</name><value>" + value + "</value></property>";
    }

    @Test
    void classpathResourcesThenAnAddedFileSetTheValues() throws Exception {
        File cp = new File(dir, "cp");
        cp.mkdir();
        xml("cp/hadoop-default.xml", prop("fs.default.name", "0.0.0.0:1") + prop("dfs.els.port", "9005"));
        xml("cp/hadoop-site.xml", prop("fs.default.name", "127.0.0.1:54310") + prop("dfs.name.dir", " /a, /b ")
                + prop("dfs.sync.block", "yes"));
        Files.writeString(new File(cp, "smtp.properties").toPath(), "smtpPort=2525\n");
        File site = xml("site.xml", prop("dfs.grid.name", "grid1"));

        ClassLoader old = Thread.currentThread().getContextClassLoader();
        // With a null parent, only the cp directory and the boot classes are searched, so other
        // copies of these resources on the test class path stay unseen.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {cp.toURI().toURL()}, null)) {
            Thread.currentThread().setContextClassLoader(loader);
            Configuration conf = new Configuration();
            assertEquals("127.0.0.1:54310", conf.get("fs.default.name"));
            assertEquals(9005, conf.getInt("dfs.els.port", 1));
            assertArrayEquals(new String[] {"/a", "/b"}, conf.getStrings("dfs.name.dir"));
            // A key set in neither file gives null from getStrings, not an empty array.
            assertNull(conf.getStrings("dfs.master-editlog.dir"));
            assertTrue(conf.getBoolean("dfs.sync.block", true));
            // site.xml is not read until it is added below.
            assertNull(conf.get("dfs.grid.name", null));
            try (InputStream in = conf.getConfResourceAsInputStream("smtp.properties")) {
                assertNotNull(in);
            }
            // A resource missing from cp gives null rather than an exception.
            assertNull(conf.getConfResourceAsInputStream("dfsdb.properties"));

            conf.addDefaultResource(new Path(site.getPath()));
            assertEquals("grid1", conf.get("dfs.grid.name", null));
            conf.setLong("dfs.block.size", 67108864L);
            assertEquals(67108864L, conf.getLong("dfs.block.size", 1));
        } finally {
            // Restores the old loader so later tests load their own configuration.
            Thread.currentThread().setContextClassLoader(old);
        }
    }
}
