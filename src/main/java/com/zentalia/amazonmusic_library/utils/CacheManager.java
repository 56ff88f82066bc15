package com.zentalia.amazonmusic_library.utils;

import com.zentalia.amazonmusic_library.bean.PrimeMusicCacheItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the Amazon Music pages loaded in this run, by address, for as long as the app runs.
 */
public class CacheManager {
    private static final Map<String, PrimeMusicCacheItem> CACHE = new HashMap<>();

    public boolean hasCache(String url) {
        synchronized (CACHE) {
            return CACHE.containsKey(url);
        }
    }

    public PrimeMusicCacheItem getCache(String url) {
        synchronized (CACHE) {
            return CACHE.get(url);
        }
    }

    /** Keeps the page under its address, in place of an older copy. */
    public void save(PrimeMusicCacheItem item) {
        synchronized (CACHE) {
            CACHE.put(item.getLoadurl(), item);
        }
    }
}
