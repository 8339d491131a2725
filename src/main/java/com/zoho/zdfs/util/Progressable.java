package com.zoho.zdfs.util;

import java.io.IOException;

/**
 * A facility for reporting progress.
 */
public interface Progressable {
  /**
   * Report progress.
   */
  public void progress() throws IOException;
}
