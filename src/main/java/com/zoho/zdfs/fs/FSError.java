/*
 * An unchecked Error that wraps another Throwable; only code in the same package can construct it.
 */
package com.zoho.zdfs.fs;

public class FSError extends Error {

  FSError(Throwable cause){
    super(cause);
  }

}
