package fr.elnobex.naturapass.common;

import android.util.LruCache;

/**
 * Addresses already looked up, by key, in memory. The least recently used ones are dropped past
 * MAX_ENTRIES.
 */
public class AddressMemoryCache {

    private static final int MAX_ENTRIES = 200;

    /**
     * LruCache counts each entry as size 1 by default, so MAX_ENTRIES is a count of addresses, not
     * of bytes.
     */
    private LruCache<String, String> cache = new LruCache<String, String>(MAX_ENTRIES);

    /** The address kept for key, or null. */
    public String get(String key) {
        return cache.get(key);
    }

    /**
     * LruCache rejects a null key or address with a NullPointerException.
     */
    public void put(String key, String address) {
        cache.put(key, address);
    }
}
