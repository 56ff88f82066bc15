package com.galsaza.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The Wi-Fi passwords the user typed during speaker setup, by SSID, kept in SavedConfig.db so the
 * next setup on the same network is filled in.
 */
public class WifiPasswordStore {

    private final SQLiteDatabase database;

    public WifiPasswordStore(Context context) {
        database = SavedConfigDbHelper.getDatabase(context.getApplicationContext());
    }

    /** The saved password of the network, null when there is none. */
    public String getPassword(String ssid) {
        if (ssid == null) {
            return null;
        }
        Cursor cursor = database.rawQuery("select password from tb_wifi_password where ssid=?", new String[]{ssid});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Saves the password of the network, replacing an earlier one. */
    public void savePassword(String ssid, String password) {
        if (ssid == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("ssid", ssid);
        values.put("password", password == null ? "" : password);
        database.insertWithOnConflict("tb_wifi_password", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
