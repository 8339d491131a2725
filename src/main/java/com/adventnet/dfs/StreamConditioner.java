/*
 * Contract for wrapping an input stream and returning a transformed one.
 */
package com.adventnet.dfs;

import java.io.IOException;
import java.io.InputStream;

public interface StreamConditioner {

    public InputStream condition(InputStream i) throws IOException;
}
