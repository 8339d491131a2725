/*
 * Decides from the exception and retry count whether to retry.
 */
package com.zoho.zdfs.io.retry;

public interface RetryPolicy {
	boolean shouldRetry(Exception e, int retries) throws Exception;
}
