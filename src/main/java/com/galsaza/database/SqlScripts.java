/*
 * Holds the SQL text of each table as a string constant; the code here runs none of it. Because
 * SQLite skips "create table if not exists" for a table that already exists, a column added here
 * does not reach a database that already has the table. Every table except tb_wifi_password has an
 * autoincrement integer id as its key.
 */
package com.galsaza.database;

/**
 * The CREATE statements of SavedConfig.db. Each one is "if not exists", because some run every
 * time the database is opened. Column names are those the DAOs read and write.
 */
public class SqlScripts {

    /**
     * uuid is not unique, so nothing here stops two alias rows for one speaker.
     */
    public static final String CREATE_ALIAS_DEVICE = "create table if not exists tb_alias_device("
            + "id integer primary key autoincrement, uuid text, alias text)";

    public static final String CREATE_MUSIC_COLLECTION = "create table if not exists tb_music_collection("
            + "id integer primary key autoincrement, playuri text, title text, album text, creator text,"
            + " artist text, albumarturi text, duration integer, source_type text)";

    public static final String CREATE_NET_RADIO = "create table if not exists tb_net_radio("
            + "id integer primary key autoincrement, name text, url text, image text)";

    /**
     * Has the same columns as tb_music_collection, plus folder_name and song_id.
     */
    public static final String CREATE_ALBUM_INFO = "create table if not exists tb_album_info("
            + "id integer primary key autoincrement, playuri text, title text, album text, creator text,"
            + " artist text, albumarturi text, duration integer, folder_name text, source_type text, song_id text)";

    public static final String CREATE_MUSIC_FOLDER = "create table if not exists tb_music_folder("
            + "id integer primary key autoincrement, folder_name text)";

    public static final String CREATE_SEARCH_HISTORY = "create table if not exists tb_search_history("
            + "id integer primary key autoincrement, search_key text, search_date text, search_type text)";

    /**
     * Like tb_album_info but with m_id in place of song_id, plus first_played_time as an integer.
     */
    public static final String CREATE_LAST_PLAYED = "create table if not exists tb_last_played("
            + "id integer primary key autoincrement, playuri text, m_id text, title text, album text, creator text,"
            + " artist text, albumarturi text, duration integer, folder_name text, source_type text,"
            + " first_played_time integer)";

    /**
     * url is not unique, so one url can have several etag rows.
     */
    public static final String CREATE_TIDAL_ETAG = "create table if not exists tb_tidal_etag("
            + "id integer primary key autoincrement, url text, etag text)";

    public static final String CREATE_SOFTUPGRADE = "create table if not exists tb_softupgrade("
            + "id integer primary key autoincrement, uuid text, version text, upgrade_time integer)";

    /** Sort keys (pinyin) of titles, read and written by {@link SortKeyCache}. */
    public static final String CREATE_PINYIN = "create table if not exists tb_pinyin("
            + "id integer primary key autoincrement, name text unique, pinyin text)";

    /**
     * Because setting_key is unique, a plain insert of a stored key fails, while an insert with
     * replace on conflict overwrites that key's row.
     */
    public static final String CREATE_APPSETTING = "create table if not exists tb_appsetting("
            + "id integer primary key autoincrement, setting_key text unique, setting_value text)";

    /**
     * Has the same shape as tb_appsetting: one value for each unique setting_key.
     */
    public static final String CREATE_NIHEARTRADIO = "create table if not exists tb_niheartradio("
            + "id integer primary key autoincrement, setting_key text unique, setting_value text)";

    /**
     * Has the same shape as tb_appsetting: one value for each unique setting_key.
     */
    public static final String CREATE_RHAPSODY = "create table if not exists tb_rhapsody("
            + "id integer primary key autoincrement, setting_key text unique, setting_value text)";

    /**
     * Has the same shape as tb_appsetting: one value for each unique setting_key.
     */
    public static final String CREATE_DEEZER = "create table if not exists tb_deezer("
            + "id integer primary key autoincrement, setting_key text unique, setting_value text)";

    /** Wi-Fi passwords by SSID, read and written by {@link WifiPasswordStore}. */
    public static final String CREATE_EXTRA_ON_OPEN = "create table if not exists tb_wifi_password("
            + "ssid text primary key, password text)";
}
