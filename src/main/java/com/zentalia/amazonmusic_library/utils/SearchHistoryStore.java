/*
 * Keeps the search history as one JSON list in a preferences file, read whole and written whole on
 * every call, so each method works on its own fresh copy and the last write wins. Both add and
 * update put the item at index 0, which keeps the list newest first. update first drops every
 * entry that same counts as equal; add drops none. getItems and clear pick entries by type, where
 * a null type matches only entries whose type is also null. The preferences are reached through
 * GlobalCallbacks.context, so GlobalCallbacks.init must have run before any call.
 */
package com.zentalia.amazonmusic_library.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zentalia.amazonmusic_library.bean.PrimeMusicSearchHistoryItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The searches made in Amazon Music, newest first, kept in the app's preferences. An entry is the
 * same search as another when both have the same words and type.
 */
public class SearchHistoryStore {
    private static final String PREFS = "amazon_music_search";
    private static final String KEY = "history";
    private final Gson gson = new Gson();

    private SharedPreferences prefs() {
        return GlobalCallbacks.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns a new mutable list each time (an empty one when nothing is stored yet), so callers
     * may add and remove without touching the stored copy until store runs.
     */
    private List<PrimeMusicSearchHistoryItem> load() {
        String json = prefs().getString(KEY, null);
        if (json == null) {
            return new ArrayList<>();
        }
        return gson.fromJson(json, new TypeToken<List<PrimeMusicSearchHistoryItem>>() { }.getType());
    }

    private void store(List<PrimeMusicSearchHistoryItem> items) {
        prefs().edit().putString(KEY, gson.toJson(items)).apply();
    }

    /**
     * An entry whose searchKey is null never matches, not even another null key. The same words
     * under another type do not match either, e.g. ("abc", "tracks") against ("abc", "stations").
     */
    private static boolean same(PrimeMusicSearchHistoryItem a, PrimeMusicSearchHistoryItem b) {
        return a.searchKey != null && a.searchKey.equals(b.searchKey)
                && (a.searchType == null ? b.searchType == null : a.searchType.equals(b.searchType));
    }

    public boolean contains(PrimeMusicSearchHistoryItem item) {
        for (PrimeMusicSearchHistoryItem stored : load()) {
            if (same(stored, item)) {
                return true;
            }
        }
        return false;
    }

    /** Adds the search as the newest. */
    public void add(PrimeMusicSearchHistoryItem item) {
        List<PrimeMusicSearchHistoryItem> items = load();
        items.add(0, item);
        store(items);
    }

    /** Makes a search made again the newest, with its new date. */
    public void update(PrimeMusicSearchHistoryItem item) {
        // Every equal entry is removed, not just the first. Then the new item goes to the front,
        // e.g. [B, A, C] updated with A gives [A', B, C].
        List<PrimeMusicSearchHistoryItem> items = load();
        for (Iterator<PrimeMusicSearchHistoryItem> it = items.iterator(); it.hasNext(); ) {
            if (same(it.next(), item)) {
                it.remove();
            }
        }
        items.add(0, item);
        store(items);
    }

    /** The searches of one type, newest first. */
    public List<PrimeMusicSearchHistoryItem> getItems(String searchType) {
        List<PrimeMusicSearchHistoryItem> result = new ArrayList<>();
        for (PrimeMusicSearchHistoryItem item : load()) {
            if (searchType == null ? item.searchType == null : searchType.equals(item.searchType)) {
                result.add(item);
            }
        }
        return result;
    }

    /** Forgets the searches of one type. */
    public void clear(String searchType) {
        // The list is written back even when nothing was removed.
        List<PrimeMusicSearchHistoryItem> items = load();
        for (Iterator<PrimeMusicSearchHistoryItem> it = items.iterator(); it.hasNext(); ) {
            PrimeMusicSearchHistoryItem item = it.next();
            if (searchType == null ? item.searchType == null : searchType.equals(item.searchType)) {
                it.remove();
            }
        }
        store(items);
    }
}
