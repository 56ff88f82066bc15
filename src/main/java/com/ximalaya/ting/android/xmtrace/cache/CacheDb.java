package com.ximalaya.ting.android.xmtrace.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The trace events waiting for upload, one row each in the order they were saved.
 */
public class CacheDb extends SQLiteOpenHelper {

    private static final String TABLE = "trace_events";
    private static CacheDb instance;

    private CacheDb(Context context) {
        super(context, "xm_trace_cache.db", null, 1);
    }

    public static synchronized CacheDb getInstance(Context context) {
        if (instance == null) {
            instance = new CacheDb(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Saves one event; its row id, or -1. */
    public synchronized long insert(String content) {
        ContentValues values = new ContentValues();
        values.put("content", content);
        return getWritableDatabase().insert(TABLE, null, values);
    }

    public synchronized long getCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    public synchronized void clear() {
        getWritableDatabase().delete(TABLE, null, null);
    }

    /** The contents of the oldest rows, at most limit. */
    public synchronized List<String> query(int limit) {
        List<String> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"content"}, null, null, null, null, "id ASC", String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** Deletes the count oldest rows. */
    public synchronized boolean deleteFirst(int count) {
        int deleted = getWritableDatabase().delete(TABLE,
                "id IN (SELECT id FROM " + TABLE + " ORDER BY id ASC LIMIT ?)", new String[]{String.valueOf(count)});
        return deleted > 0;
    }

    /** Deletes the row of one event. */
    public synchronized boolean deleteById(long id) {
        return getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /** Deletes every row up to and including id. */
    public synchronized boolean deleteUntil(int id) {
        return getWritableDatabase().delete(TABLE, "id <= ?", new String[]{String.valueOf(id)}) > 0;
    }

    /** The oldest rows, at most limit, as one batch; null when there are none. */
    public synchronized CacheBatch loadBatch(long limit) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id", "content"}, null, null, null, null, "id ASC", String.valueOf(limit));
        try {
            StringBuilder content = new StringBuilder();
            int lastId = -1;
            while (cursor.moveToNext()) {
                if (content.length() > 0) {
                    content.append('\n');
                }
                lastId = cursor.getInt(0);
                content.append(cursor.getString(1));
            }
            return lastId < 0 ? null : new CacheBatch(content.toString(), lastId);
        } finally {
            cursor.close();
        }
    }
}
