/*
 * Holds one process-wide cache from client IP to application name, created lazily through the
 * holder class. The first init call sets the cache size, and init must run before any lookup, map,
 * snapshot or merge, because those use the cache field directly. Lookups return "NA" for unknown
 * IPs.
 */
package com.zoho.zdfs.util;

import java.util.Map;

/**
 * Singleton that maps client ip to application name.
 */
public class AppNameMappingUtil
{
	//Map for clientIP ---> Application Name
	private ExpiryLRUCache<String,String> clientIPVsAppName;
	public int appNameCacheLimit;

	private AppNameMappingUtil()
	{
	}

	private static final class InstanceHolder
	{
		private static final AppNameMappingUtil INSTANCE = new AppNameMappingUtil();
	}

	public static AppNameMappingUtil getInstance()
	{
		return InstanceHolder.INSTANCE;
	}

	public synchronized void init(int appNameCacheLimit)
	{
		this.appNameCacheLimit = appNameCacheLimit;
		// Later init calls only change appNameCacheLimit; the existing cache keeps its first size.
		// With no expiry interval, its entries never expire.
		if(clientIPVsAppName == null)
		{
			this.clientIPVsAppName = new ExpiryLRUCache<>(appNameCacheLimit);
		}
	}

	public static String getAppName(String clientIp)
	{
		return getInstance().getAppNameForIp(clientIp);
	}

	public String getAppNameForIp(String ip)
	{
		return clientIPVsAppName.getOrDefault(ip, "NA");
	}

	public void mapAppNameToIp(String clientIp, String appName, boolean checkValDiff)
	{
		clientIPVsAppName.putIfAbsent(clientIp,appName, checkValDiff);
	}

	public ExpiryLRUCache<String, String> getClientIPVsAppName()
	{
		ExpiryLRUCache<String, String> copyCache;
		synchronized (clientIPVsAppName)
		{
			// The copy's limit equals the current entry count, so nothing is evicted while it
			// fills, and entries keep their original expiry times.
			copyCache = new ExpiryLRUCache<>(clientIPVsAppName.size());
			copyCache.putAll(clientIPVsAppName.cache);
		}
		return copyCache;
	}

	public void mergeIfAbsent(ExpiryLRUCache<String, String> tempCache)
	{
		if(tempCache != null)
		{
			for(Map.Entry<String,ExpiryLRUCache.CacheEntry<String>> entry: tempCache.cache.entrySet())
			{
				String key = entry.getKey();
				String value = entry.getValue().value;
				// With checkValDiff true, an IP already mapped to a different name is overwritten,
				// not skipped.
				this.clientIPVsAppName.putIfAbsent(key,value,true);
			}
		}
	}

	public int getAppNameCurrentSize()
	{
		return clientIPVsAppName.size();
	}
}
