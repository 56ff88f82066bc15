package com.zentalia.registry;

import com.zentalia.bonjour.model.DiscoveredService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide map from key to DiscoveredService. Every access locks ObjectRegistry.class.
 */
public class ObjectRegistry {
    private static Map<String, DiscoveredService> entries = new HashMap<>();

    /**
     * Returns the service previously stored under key, or null. A duplicate key replaces the old
     * entry.
     */
    public static DiscoveredService register(String key, DiscoveredService object) {
        synchronized (ObjectRegistry.class) {
            return entries.put(key, object);
        }
    }

    public static DiscoveredService get(String key) {
        synchronized (ObjectRegistry.class) {
            return entries.get(key);
        }
    }

    public static void unregister(String key) {
        synchronized (ObjectRegistry.class) {
            entries.remove(key);
        }
    }

    /**
     * Returns a new list built under the lock, so later registry changes do not alter it. Order
     * follows HashMap iteration and is unspecified.
     */
    public static List<DiscoveredService> getAll() {
        synchronized (ObjectRegistry.class) {
            Set<Map.Entry<String, DiscoveredService>> es = entries.entrySet();
            List<DiscoveredService> all = new ArrayList<DiscoveredService>();
            for (Map.Entry<String, DiscoveredService> entry : es) {
                all.add(entry.getValue());
            }
            return all;
        }
    }

    public static void clear() {
        synchronized (ObjectRegistry.class) {
            entries.clear();
        }
    }
}
