/*
 * Creates the three statistics tables the first time the database is opened and hands out one
 * shared helper, built lazily in me.
 */
package com.zentalia.statisticslibrary.utils;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The statistics database: queued events, and the cached steps of the current BLE and direct-link
 * setup sessions. One instance per process.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "statistics.db";
    private static final int DB_VERSION = 1;

    /**
     * Table names are package-visible so other classes in this package can use them in their
     * queries.
     */
    static final String TABLE_EVENT = "local_event";
    static final String TABLE_BLE_MODEL = "ble_model";
    static final String TABLE_DIRECT_MODEL = "direct_model";

    private static DBHelper instance;

    /**
     * Synchronized so that two first calls cannot build two helpers; once one exists, later
     * arguments are ignored.
     */
    public static synchronized DBHelper me(Application application) {
        if (instance == null) {
            instance = new DBHelper(application);
        }
        return instance;
    }

    private DBHelper(Application application) {
        super(application, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate only when the database file is new; these columns match
        // the fields of LocalEventData.
        db.execSQL("CREATE TABLE " + TABLE_EVENT + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "report_content TEXT, report_type TEXT, report_date TEXT)");
        // Both step tables have the same layout: the module, level and payload of a step plus an
        // integer created column.
        db.execSQL("CREATE TABLE " + TABLE_BLE_MODEL + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "module TEXT, level TEXT, payload TEXT, created INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_DIRECT_MODEL + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "module TEXT, level TEXT, payload TEXT, created INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
