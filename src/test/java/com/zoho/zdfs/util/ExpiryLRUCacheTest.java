/*
 * Checks the cache's size bound: the least recently put key is evicted first, and the app-name map
 * keeps the bound given to init.
 */
package com.zoho.zdfs.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The size bound of the cache that the app-name map and the block-path lookups keep. */
class ExpiryLRUCacheTest {

    @Test
    void aKeyPutAgainIsTheNewestSoTheOldestGoes() {
        ExpiryLRUCache<String, String> cache = new ExpiryLRUCache<>(2);
        cache.put("a", "1");
        cache.put("b", "2");
        // Putting a again makes it the newest entry, so with room for two the put of c evicts b,
        // not a.
        cache.put("a", "3");
        cache.put("c", "4");
        assertEquals("3", cache.get("a"));
        assertNull(cache.get("b"));
    }

    @Test
    void aCopyOfTheAppNameMapTakesANewEntryWithinItsSize() {
        AppNameMappingUtil apps = AppNameMappingUtil.getInstance();
        apps.init(2);
        apps.mapAppNameToIp("10.0.0.1", "mail", false);
        apps.mapAppNameToIp("10.0.0.2", "crm", false);
        ExpiryLRUCache<String, String> copy = apps.getClientIPVsAppName();
        copy.put("10.0.0.3", "desk");
        // init(2) plus two mappings fills the map, so taking desk must push one entry out.
        assertEquals(2, copy.size());
        assertEquals("desk", copy.get("10.0.0.3"));
    }
}
