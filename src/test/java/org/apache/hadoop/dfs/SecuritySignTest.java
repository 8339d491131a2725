/*
 * Runs SecuritySign.main on a URL and a temp home whose conf/hadoop-site.xml names a grid and a
 * key. It then checks that auth_file in that home holds auth_sign= followed by the HMAC that
 * Signature computes for the same grid, URL and key.
 */
package org.apache.hadoop.dfs;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class SecuritySignTest {

  @Test
  void mainWritesTheUrlSignedWithTheKeyOfTheGridInTheGivenHome(@TempDir File home) throws Exception {
    new File(home, "conf").mkdirs();
    Files.writeString(new File(home, "conf/hadoop-site.xml").toPath(), "<configuration>"
        + "<property><name>dfs.grid.name</name><value>NN7</value></property>"
        + "<property><name>dfs.auth.key</name><value>k7</value></property></configuration>");
    String url = "http://127.0.0.2:8510/dnadmin?block.dir=blk_1";
    SecuritySign.main(new String[] {url, home.getPath()});
    assertEquals("auth_sign=" + new Signature("NN7").calculateHmac(url, "k7"),
        Files.readString(new File(home, "auth_file").toPath()).trim());
  }
}
