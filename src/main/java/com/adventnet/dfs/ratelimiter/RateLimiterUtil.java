/*
 * Holds static per-namenode settings and exposes the rate checks. updateLimitsForNN turns a JSON
 * object into an enable flag and a four-element list of write, read and delete rates plus a
 * timeout, and Limiter reads that list through getLimitForNN. Each operation has its own static
 * Limiter instance, and the check methods delegate to it. The enable flag and the read-cache flag
 * sit in separate maps, and the methods that check them return false for namenodes that were never
 * registered.
 */
package com.adventnet.dfs.ratelimiter;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class RateLimiterUtil {

	public static final Log LOG = LogFactory.getLog("com.adventnet.dfs.ratelimiter.RateLimiterUtil");

	/**
	 * These values index the limits list and are also the op codes that Limiter's switch cases
	 * test.
	 */
	public static final int WRITE = 0; 
	public static final int READ = 1;
	public static final int DELETE = 2; 

	/**
	 * Each Limiter has its own cache and refresh thread pool.
	 */
	static Limiter writeOpLimiter = new Limiter(WRITE);
	static Limiter readOpLimiter = new Limiter(READ);
	static Limiter delOpLimiter = new Limiter(DELETE);
	
	static HashMap<String, Boolean> nnVsRateLimiterEnable = new HashMap<String, Boolean>();
	static HashMap<String, Boolean> nnVsReadCacheEnable = new HashMap<String, Boolean>();
	
	public static double getWriteRateThresholdPerCent() {
		return writeRateThresholdPerCent;
	}

	public static void setWriteRateThresholdPerCent(double writeRateThresholdPerCent) {
		RateLimiterUtil.writeRateThresholdPerCent = writeRateThresholdPerCent;
	}

	static double writeRateThresholdPerCent = 0.8;
	
	/**
	 * Each value is the list [writeLimit, readLimit, deleteLimit, timeout], in that index order.
	 */
	private static HashMap<String, ArrayList<Double>> nnVsLimits = new HashMap<String, ArrayList<Double>>();

	public static void setIsRateLimiterEnabled(String nn, Boolean isRateLimiterEnabled) {
		nnVsRateLimiterEnable.put(nn, isRateLimiterEnabled);
	}
	
	public static void setIsReadCacheEnabled(String nn, Boolean isReadCacheEnabled) {
		nnVsReadCacheEnable.put(nn, isReadCacheEnabled);
	}
	
	public static boolean checkReadCacheEnabled(String nn) {
		if (nnVsReadCacheEnable.containsKey(nn) && nnVsReadCacheEnable.get(nn)) {
			return true; 
		}
		return false; 
	}
	
	/**
	 * A missing isEnabled key counts as disabled, and the flag is stored before the limits are
	 * parsed.
	 */
	public static void updateLimitsForNN(String nn, JSONObject rateLimits) {
		if (rateLimits.has("isEnabled") && rateLimits.getBoolean("isEnabled")) {
			setIsRateLimiterEnabled(nn, true);
		} else {
			setIsRateLimiterEnabled(nn, false);
		}
		ArrayList<Double> limits = new ArrayList<Double>();
		// Indices are added in order 0 to 3, so each add appends.
		limits.add(RateLimiterUtil.WRITE, rateLimits.getDouble("writeLimit"));
		limits.add(RateLimiterUtil.READ, rateLimits.getDouble("readLimit"));
		limits.add(RateLimiterUtil.DELETE, rateLimits.getDouble("deleteLimit"));
		// Limiter truncates this value to whole milliseconds, e.g. 1500.7 becomes 1500. If any of
		// the four keys is missing or not numeric, org.json's getDouble throws before the put, so
		// the previous limits stay in place.
		limits.add(3, rateLimits.getDouble("timeout"));

        nnVsLimits.put(nn, limits);
    }
    
	/**
	 * Returns null for an unregistered namenode, and Limiter then falls back to its defaults.
	 */
	public static ArrayList<Double> getLimitForNN(String nn) {
    	try {
	        return nnVsLimits.get(nn);
    	} catch (Exception e) {
    		LOG.info("Exception while getting RateLimit For service:", e);	
    	}
    	return null;
    }
    
    /**
     * True only if a write permit was obtained within the namenode's timeout.
     */
    public static boolean checkWriteRateLimit(String nn, String basePath) {
    	return writeOpLimiter.getPermit(nn, basePath);
    }
    
    public static boolean checkReadRateLimit(String nn, String basePath) {
    	return readOpLimiter.getPermit(nn, basePath);
    }
    
    public static boolean checkDeleteRateLimit(String nn, String basePath) {
    	return delOpLimiter.getPermit(nn, basePath);
    }

	/**
	 * Reads only the stored flag, so the check methods above apply limits whether or not this
	 * returns true.
	 */
	public static boolean checkRateLimitEnabledForGrid(String nn) {
		if (nnVsRateLimiterEnable.containsKey(nn) && nnVsRateLimiterEnable.get(nn)) {
			return true;
		}
		return false;
	}

}
