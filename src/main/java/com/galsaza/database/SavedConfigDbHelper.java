/*
 * Opens the app's SQLite file through a lazily created singleton helper and keeps its schema at
 * version 12. The first getDatabase call creates the helper and a writable database, which
 * SQLiteOpenHelper sets up through onCreate, onUpgrade or onDowngrade as the stored version
 * requires. Every later call returns the same database but runs the extra table scripts first.
 * Upgrades from version 10 or older rebuild the last-played table while keeping its rows, and a
 * downgrade drops and recreates every table.
 */
package com.galsaza.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galsaza.action.LastPlayedDao;
import com.galsaza.model.AlbumInfo;

import java.util.List;

public class SavedConfigDbHelper extends SQLiteOpenHelper {
    private static SavedConfigDbHelper instance;
    private static SQLiteDatabase database;

    /**
     * The context is used only on the first call; later calls ignore it and return the cached
     * database.
     */
    public static SQLiteDatabase getDatabase(Context context) {
        if (instance == null) {
            instance = new SavedConfigDbHelper(context);
            database = instance.getWritableDatabase();
        }
        ensureTables(database);
        return database;
    }

    // Executed on every access, not only on creation or upgrade.
    private static void ensureTables(SQLiteDatabase db) {
        db.execSQL(SqlScripts.CREATE_NIHEARTRADIO);
        db.execSQL(SqlScripts.CREATE_RHAPSODY);
        db.execSQL(SqlScripts.CREATE_DEEZER);
        db.execSQL(SqlScripts.CREATE_EXTRA_ON_OPEN);
    }

    private SavedConfigDbHelper(Context context) {
        // Raising the version number here is what makes onUpgrade run on existing installs.
        super(context, "SavedConfig.db", null, 12);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createAllTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only old versions up to 10 are migrated here; a database at version 11 moves to 12
        // without changes.
        if (oldVersion <= 10) {
            rebuildLastPlayed(db);
        }
    }

    private void rebuildLastPlayed(SQLiteDatabase db) {
        // Rows are read before the drop and written back into the recreated table, so the schema
        // changes while the last-played entries are kept.
        List<AlbumInfo> list = LastPlayedDao.loadAll(db);
        db.execSQL("drop table if exists tb_last_played");
        db.execSQL(SqlScripts.CREATE_LAST_PLAYED);
        LastPlayedDao.saveAll(db, list);
    }

    /**
     * Covers eleven tables; the iHeartRadio, Rhapsody and Deezer tables are absent here and come
     * from ensureTables on the next getDatabase call.
     */
    private void createAllTables(SQLiteDatabase db) {
        db.execSQL(SqlScripts.CREATE_ALIAS_DEVICE);

        db.execSQL(SqlScripts.CREATE_MUSIC_COLLECTION);
        db.execSQL(SqlScripts.CREATE_NET_RADIO);


        db.execSQL(SqlScripts.CREATE_ALBUM_INFO);
        db.execSQL(SqlScripts.CREATE_MUSIC_FOLDER);
        db.execSQL(SqlScripts.CREATE_SEARCH_HISTORY);
        db.execSQL(SqlScripts.CREATE_LAST_PLAYED);
        db.execSQL(SqlScripts.CREATE_TIDAL_ETAG);
        db.execSQL(SqlScripts.CREATE_SOFTUPGRADE);

        db.execSQL(SqlScripts.CREATE_PINYIN);
        db.execSQL(SqlScripts.CREATE_APPSETTING);
    }

    private void dropAllTables(SQLiteDatabase db) {
        db.execSQL("drop table  if exists tb_alias_device");
        db.execSQL("drop table  if exists tb_music_collection");
        db.execSQL("drop table if exists  tb_net_radio");
        db.execSQL("drop table  if exists tb_album_info");
        db.execSQL("drop table  if exists tb_music_folder");
        db.execSQL("drop table if exists tb_search_history");
        db.execSQL("drop table if exists tb_last_played");
        db.execSQL("drop table if exists tb_tidal_etag");
        db.execSQL("drop table if exists tb_softupgrade");
        db.execSQL("drop table if exists tb_pinyin");
        db.execSQL("drop table if exists tb_appsetting");
        db.execSQL("drop table if exists tb_niheartradio");
        db.execSQL("drop table if exists tb_rhapsody");
        db.execSQL("drop table if exists tb_deezer");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // All stored data is lost on downgrade, because every table is dropped before the schema
        // is recreated.
        dropAllTables(db);
        createAllTables(db);
    }
}
