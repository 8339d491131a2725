/*
 * Empty public class with no fields or methods to call.
 */
package com.adventnet.dfs;

public class ResponseOutputStream {

}
