/*
 * Keyed store of ZentaLiaService objects. Registering under an existing key replaces the earlier
 * service, and getAll hands out a snapshot list instead of the map itself.
 */
package com.zentalia.registry;

import com.zentalia.bonjour.model.ZentaLiaService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide map from key to ZentaLiaService. Every access locks ObjectRegistry.class.
 */
public class ObjectRegistry {
    private static Map<String, ZentaLiaService> entries = new HashMap<>();

    public static ZentaLiaService register(String key, ZentaLiaService object) {
        synchronized (ObjectRegistry.class) {
            // Returns the service previously held under this key, or null if there was none;
            // HashMap also accepts a null key and null values.
            return entries.put(key, object);
        }
    }

    public static ZentaLiaService get(String key) {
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
     * Copies the values into a new list while holding the lock, so callers can iterate it
     * afterwards without seeing later registry changes. Its order follows HashMap iteration and is
     * unspecified.
     */
    public static List<ZentaLiaService> getAll() {
        synchronized (ObjectRegistry.class) {
            Set<Map.Entry<String, ZentaLiaService>> es = entries.entrySet();
            List<ZentaLiaService> all = new ArrayList<ZentaLiaService>();
            for (Map.Entry<String, ZentaLiaService> entry : es) {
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
