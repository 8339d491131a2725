/*
 * Bounded map whose entries can expire, with a queue that records the order in which keys were
 * last put. When size goes over the limit, the earliest keys are evicted. Reads do not reorder the
 * queue, so eviction follows put order, not access order. Expiry is checked lazily in get and
 * containsKey, which drop stale entries, and an expiry interval of 0 turns it off. Keys and values
 * are serialized as UTF strings, so round trips only fit String types.
 */
package com.zoho.zdfs.util;

import com.zoho.zdfs.io.Writable;
import com.zoho.zdfs.io.WritableFactories;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A size-bounded cache with optional expiration for each entry.
 * When full, the oldest inserted entries are evicted first.
 */
public class ExpiryLRUCache<K, V> implements Writable
{
	public static final Log LOG = LogFactory.getLog("com.zoho.zdfs.util.ExpiryLRUCache");

	public static class CacheEntry<V> implements Writable
	{
		public V value;
		long expiryTime;

		// Default constructor for deserialization
		CacheEntry(){}

		CacheEntry(V value, long expiryTime)
		{
			this.value = value;
			this.expiryTime = expiryTime;
		}

		@Override
		public void write(DataOutput out) throws IOException {
			// A null value is written as an empty string and comes back as "", not null.
			out.writeUTF(value == null ? "" : value.toString());
			out.writeLong(expiryTime);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void readFields(DataInput in) throws IOException {
			this.value = (V) in.readUTF();
			this.expiryTime = in.readLong();
		}

		@Override
		public String toString()
		{
			return "CacheEntry{" +
					"value=" + value +
					", expiryTime=" + expiryTime +
					'}';
		}
	}

	public final ConcurrentHashMap<K, CacheEntry<V>> cache;
	/**
	 * The head is the key put longest ago; evictIfNeeded polls from here.
	 */
	private final ConcurrentLinkedQueue<K> accessOrder;
	private final long expiryTimeMillis;
	private final int maxSize;

	static {
		// The factory builds an instance with limit 0 and no expiry; readFields can still fill it,
		// because it applies no limit.
		WritableFactories.setFactory(ExpiryLRUCache.class, () -> new ExpiryLRUCache<>(0));
	}

	public ExpiryLRUCache(int maxSize, long expiryTimeMillis)
	{
		this.maxSize = maxSize;
		this.expiryTimeMillis = expiryTimeMillis;
		this.cache = new ConcurrentHashMap<>(maxSize);
		this.accessOrder = new ConcurrentLinkedQueue<>();
	}

	public ExpiryLRUCache(int maxSize)
	{
		this(maxSize, 0);
	}

	public void putAll(ConcurrentHashMap<K, CacheEntry<V>> cache)
	{
		this.cache.putAll(cache);
		accessOrder.addAll(cache.keySet());
	}

	public void put(K key)
	{
		put(key, null);
	}

	public void put(K key, V value)
	{
		// Calculate expiry time
		long expiry = expiryTimeMillis > 0 ? System.currentTimeMillis() + expiryTimeMillis : 0;
		cache.put(key, new CacheEntry<>(value, expiry));
		accessOrder.remove(key);
		accessOrder.offer(key);
		// Evict if necessary
		evictIfNeeded();
	}

	public V get(K key)
	{
		CacheEntry<V> entry = cache.get(key);
		if (entry == null)
		{
			return null;
		}
		if (expiryTimeMillis > 0 && System.currentTimeMillis() > entry.expiryTime)
		{
			cache.remove(key);
			accessOrder.remove(key);
			return null;
		}

		return entry.value; // reads don't update accessOrder
	}

	public V getOrDefault(K key, V defaultValue)
	{
		V value = get(key);
		// A key stored with a null value, as put(key) does, looks absent here and yields the
		// default; test such keys with containsKey.
		return value != null ? value : defaultValue;
	}

	public void putIfAbsent(K key, V value, boolean checkValDiff)
	{
		// Look up the current entry
		CacheEntry<V> current = cache.get(key);

		if (current == null)
		{
			put(key, value);
		}
		else if (checkValDiff && !java.util.Objects.equals(current.value, value))
		{
			cache.remove(key);
			accessOrder.remove(key);
			// Replacing gives the key a fresh expiry and moves it to the tail of the queue. An
			// equal value, or checkValDiff false, leaves the entry and its expiry untouched.
			put(key, value);
		}
	}

	public boolean containsKey(K key)
	{
		CacheEntry<V> entry = cache.get(key);
		if (entry == null)
		{
			return false;
		}
		if (expiryTimeMillis > 0 && System.currentTimeMillis() > entry.expiryTime)
		{
			cache.remove(key);
			accessOrder.remove(key);
			return false;
		}
		return true;
	}

	public int size()
	{
		return cache.size();
	}

	public void remove(K key)
	{
		cache.remove(key);
		accessOrder.remove(key);
	}

	private void evictIfNeeded()
	{
		// With limit 2, putting a, b and then c makes size 3, so a, the head of the queue, is
		// removed.
		while (cache.size() > maxSize)
		{
			K oldestKey = accessOrder.poll();
			if (oldestKey != null)
			{
				cache.remove(oldestKey);
			}
		}
	}

	@Override
	public void write(DataOutput out) throws IOException
	{
		out.writeInt(cache.size());
		for (K key : cache.keySet())
		{
			out.writeUTF(key.toString());
			cache.get(key).write(out);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void readFields(DataInput in) throws IOException
	{
		int size = in.readInt();
		this.cache.clear();
		this.accessOrder.clear();
		for (int i = 0; i < size; i++)
		{
			// These unchecked casts mean keys and values come back as Strings whatever K and V
			// are. Stored expiry times are read back unchanged.
			K key = (K) in.readUTF();
			CacheEntry<V> entry = new CacheEntry<>();
			entry.readFields(in);
			this.cache.put(key, entry);
			this.accessOrder.offer(key);
		}
	}
}
