package com.galsaza.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galsaza.app.WAApplication;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sort keys (pinyin) of titles already worked out, in memory and in SavedConfig.db's
 * tb_pinyin, so that sorting a long music list does not convert every title again.
 */
public class SortKeyCache {

    private static final Map<String, String> MEMORY = new ConcurrentHashMap<>();

    private static SQLiteDatabase db() {
        return SavedConfigDbHelper.getDatabase(WAApplication.instance);
    }

    /** The stored sort key of the text, null when none is stored. */
    public static String get(String text) {
        if (text == null) {
            return null;
        }
        String key = MEMORY.get(text);
        if (key != null) {
            return key;
        }
        Cursor cursor = db().rawQuery("select pinyin from tb_pinyin where name=?", new String[]{text});
        try {
            if (cursor.moveToFirst()) {
                key = cursor.getString(0);
                if (key != null) {
                    MEMORY.put(text, key);
                }
            }
        } finally {
            cursor.close();
        }
        return key;
    }

    /** Stores the sort key of the text. */
    public static void put(String text, String sortKey) {
        if (text == null || sortKey == null) {
            return;
        }
        MEMORY.put(text, sortKey);
        ContentValues values = new ContentValues();
        values.put("name", text);
        values.put("pinyin", sortKey);
        db().insertWithOnConflict("tb_pinyin", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static String getSortKey(String text) {
        return get(text);
    }

    public static void putSortKey(String text, String sortKey) {
        put(text, sortKey);
    }

    /**
     * Loads the stored rows from offset start up to (not including) end into memory and returns
     * them, text to sort key.
     */
    public static Map<String, String> build(int start, int end) {
        Map<String, String> rows = new LinkedHashMap<>();
        int count = Math.max(0, end - start);
        Cursor cursor = db().rawQuery("select name, pinyin from tb_pinyin order by id limit ? offset ?",
                new String[]{String.valueOf(count), String.valueOf(start)});
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                String pinyin = cursor.getString(1);
                if (name != null && pinyin != null) {
                    rows.put(name, pinyin);
                    MEMORY.put(name, pinyin);
                }
            }
        } finally {
            cursor.close();
        }
        return rows;
    }
}
