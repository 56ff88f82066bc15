/*
 * Stores the play history in the tb_last_played table of the app-wide SQLite database and reads it
 * back as AlbumInfo objects. Each entry is identified by m_id, the part of playUri from its last
 * "/" onward, so URIs that differ only before that slash map to the same row. saveRecent inserts a
 * new row, or for an existing m_id refreshes first_played_time, the column every ordered query
 * sorts on. Readers pass local-music URIs through AlbumStore.replaceHostInUri with the current
 * connection server. loadAll and saveAll take an explicit database and move whole rows, with ids
 * and times included.
 */
package com.galsaza.action;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.utils.AlbumStore;
import com.galsaza.utils.AppUtils2;
import com.galsaza.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.support.playqueue.callback.source.SourceTypeUtils;

public class LastPlayedDao {

    /**
     * The constructor reads this once from WAApplication.instance, so that instance and its
     * database must exist before a LastPlayedDao is created.
     */
    SQLiteDatabase database;

    public LastPlayedDao() {
        database = WAApplication.instance.database;
    }

    /**
     * 最近播放的100首
     *
     * @return
     */
    public List<AlbumInfo> getRecentAlbums() {

        List<AlbumInfo> list = new ArrayList<AlbumInfo>();

        // The server is read once per call and applied to every local-music row, rather than
        // fetched per row.
        String conn_server = AppUtils2.getConnectionServer(WAApplication.instance);

        // Returns the newest 100 rows by first_played_time, which replays also refresh. Rows where
        // SourceTypeUtils.isLocalMusic(sourceType) holds are kept only when ContextCompat.checkSelfPermission for READ_EXTERNAL_STORAGE returns PERMISSION_GRANTED, so
        // the list can hold fewer than 100 rows.
        Cursor cursor = database.rawQuery("select playuri,title,album,creator,artist ,albumarturi ,duration ,source_type  from tb_last_played  order by first_played_time desc limit 100", null);
        while (cursor.moveToNext()) {

            AlbumInfo alb = new AlbumInfo();
            // These column names must match the select list above, so any new field must also be
            // added to the query.
            alb.playUri = cursor.getString(cursor.getColumnIndex("playuri"));
            alb.creator = cursor.getString(cursor.getColumnIndex("creator"));
            alb.artist = cursor.getString(cursor.getColumnIndex("artist"));
            alb.albumArtURI = cursor.getString(cursor.getColumnIndex("albumarturi"));
            alb.duration = cursor.getLong(cursor.getColumnIndex("duration"));
            alb.album = cursor.getString(cursor.getColumnIndex("album"));
            alb.title = cursor.getString(cursor.getColumnIndex("title"));
            alb.sourceType = cursor.getString(cursor.getColumnIndex("source_type"));
            if (SourceTypeUtils.isLocalMusic(alb.sourceType)) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(WAApplication.instance.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    String playUri = alb.playUri;
                    // The play URI and the art URI go through replaceHostInUri with the same
                    // server value, so both point at the same host.
                    playUri = AlbumStore.replaceHostInUri(conn_server, playUri);
                    String albumArtUri = alb.albumArtURI;
                    albumArtUri = AlbumStore.replaceHostInUri(conn_server, albumArtUri);

                    alb.playUri = playUri;
                    alb.albumArtURI = albumArtUri;
                    list.add(alb);
                }

            } else {
                list.add(alb);
            }
        }
        cursor.close();

        return list;
    }

    /**
     * Only first_played_time changes, so the other stored fields keep their values from the first
     * save. playUri must be non-null and contain a "/", otherwise substring(-1) throws.
     */
    public void updateFirstPlayedTime(AlbumInfo alb) {

        long timestamp = System.currentTimeMillis();
        String m_id = alb.playUri.substring(alb.playUri.lastIndexOf("/"));

        database.execSQL("update tb_last_played set first_played_time=? where m_id=?", new Object[]{timestamp, m_id});
    }

    /**
     * synchronized makes the exists check and the insert happen together for calls on this
     * instance, so one object won't insert the same m_id twice.
     */
    public synchronized void saveRecent(AlbumInfo alb) {
        long timestamp = System.currentTimeMillis();
        // An empty playUri makes isRecentSaved return false, so it reaches the early return below
        // and neither writes nor notifies.
        if (!isRecentSaved(alb)) {
            String playUri = alb.playUri;
            if (TextUtils.isEmpty(playUri)) {
                return;
            }
            String m_id = playUri.substring(playUri.lastIndexOf("/"));

            // folder_name is always written as an empty string for history rows.
            database.execSQL("insert into tb_last_played(playuri, m_id, title, album, creator, artist, albumarturi, duration, folder_name, source_type, first_played_time) values(?,?,?,?,?,?,?,?,?,?,?) ",
                    new Object[]{playUri, m_id, alb.title, alb.album, alb.creator, alb.artist, alb.albumArtURI, alb.duration, "", alb.sourceType, timestamp});

        } else {
            updateFirstPlayedTime(alb);
        }
        // This runs after both the insert and the update, so listeners are told of replays as well
        // as new entries.
        MenuSlideManager.getInstance().notifyLocMusicBars();
    }

    /**
     * @category 删除播放历史
     */
    public void deleteRecent(AlbumInfo item) {
        // Every row sharing this m_id is removed, including any extra copies written by saveAll.
        String m_id = item.playUri.substring(item.playUri.lastIndexOf("/"));
        database.execSQL("delete from tb_last_played where m_id=?", new String[]{m_id});
    }

    /**
     * Returns the oldest row by first_played_time. On an empty table it returns an AlbumInfo with
     * default fields, never null. Here the host is rewritten without the ContextCompat.checkSelfPermission check.
     */
    public AlbumInfo getOldestRecent() {
        AlbumInfo recent = new AlbumInfo();
        String conn_server = AppUtils2.getConnectionServer(WAApplication.instance);
        Cursor cursor = database.rawQuery("select playuri, title, album, creator, artist, albumarturi, duration, source_type  from tb_last_played  order by first_played_time asc limit 1", null);
        // Because of limit 1, the loop runs at most once.
        while (cursor.moveToNext()) {

            recent.playUri = cursor.getString(cursor.getColumnIndex("playuri"));
            recent.creator = cursor.getString(cursor.getColumnIndex("creator"));
            recent.artist = cursor.getString(cursor.getColumnIndex("artist"));
            recent.albumArtURI = cursor.getString(cursor.getColumnIndex("albumarturi"));
            recent.duration = cursor.getLong(cursor.getColumnIndex("duration"));
            recent.album = cursor.getString(cursor.getColumnIndex("album"));
            recent.title = cursor.getString(cursor.getColumnIndex("title"));
            recent.sourceType = cursor.getString(cursor.getColumnIndex("source_type"));
            if (SourceTypeUtils.isLocalMusic(recent.sourceType)) {
                String playUri = recent.playUri;
                playUri = AlbumStore.replaceHostInUri(conn_server, playUri);
                String albumArtUri = recent.albumArtURI;
                albumArtUri = AlbumStore.replaceHostInUri(conn_server, albumArtUri);

                recent.playUri = playUri;
                recent.albumArtURI = albumArtUri;
            }
        }
        cursor.close();
        return recent;
    }

    /**
     * Any query error is swallowed and reported as not saved, which sends saveRecent down the
     * insert path.
     */
    public boolean isRecentSaved(AlbumInfo item) {
        boolean saved = false;
        if (StringUtils.isEmpty(item.playUri)) {
            return false;
        }
        // Without a "/" there is no m_id to look up, so the item is treated as unsaved instead of
        // letting substring fail.
        int index = item.playUri.lastIndexOf("/");
        if (index < 0) {
            return false;
        }
        String m_id = item.playUri.substring(index);
        try {
            Cursor cursor = database.rawQuery("select id from tb_last_played where m_id=?", new String[]{m_id});
            saved = cursor.getCount() != 0;
            cursor.close();
        } catch (Exception e) {
        }
        return saved;
    }

    public int countRecent() {
        int count = 0;
        // Counts at most 100 rows with no ordering, using the same ContextCompat.checkSelfPermission filter as getRecentAlbums
        // for rows where SourceTypeUtils.isLocalMusic holds.
        Cursor cursor = database.rawQuery("select id, source_type from tb_last_played limit 100", new String[]{});
        while (cursor.moveToNext()) {
            String source_type = cursor.getString(cursor.getColumnIndex("source_type"));
            if (SourceTypeUtils.isLocalMusic(source_type)) {   //本地歌曲
                if (androidx.core.content.ContextCompat.checkSelfPermission(WAApplication.instance.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    count += 1;
                }
            } else {
                count += 1;
            }
        }
        cursor.close();
        return count;
    }

    /**
     * 返回limit个最近播放的条目，limit<=0返回全部
     */
    public List<String> getRecentPlayUris(int limit) {
        // Keeps only rows whose source_type equals LocalSourceNames.LOCAL_MUSIC. It returns the text after the last
        // "audio-item-", so ".../audio-item-42" gives "42"; URIs without that marker are skipped.
        // limit <= 0 returns all rows, unordered. On an error, the ids collected so far are
        // returned.
        List<String> ids = new ArrayList<>();
        try {
            String search_sql = "select  playuri from tb_last_played where source_type=?";
            if (limit > 0) {
                search_sql += " order by first_played_time desc limit " + limit;
            }
            String str = org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.LOCAL_MUSIC;
            Cursor cursor = database.rawQuery(search_sql, new String[]{str});
            while (cursor.moveToNext()) {
                String uri = cursor.getString(cursor.getColumnIndex("playuri"));
                // lastIndexOf picks the final marker, so a URI containing it twice yields only the
                // text after the last one.
                int index = uri.lastIndexOf("audio-item-");
                if (index > -1) {
                    ids.add(uri.substring(index + "audio-item-".length()));
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * Uses 100, the same cap as getRecentAlbums, with the newest first.
     */
    public List<String> getDefaultRecentPlayUris() {
        return getRecentPlayUris(100);
    }

    /**
     * Reads every row with no limit, ordering or permission filter. It keeps the row id in
     * local_id and first_played_time in publish_time, so saveAll can write them back as they were.
     */
    public static List<AlbumInfo> loadAll(SQLiteDatabase db) {
        List<AlbumInfo> list = new ArrayList<AlbumInfo>();
        Cursor cursor = db.rawQuery("select id,playuri,title,album,creator,artist ,albumarturi ,duration ,source_type,first_played_time  from " + "tb_last_played", null);
        while (cursor.moveToNext()) {

            AlbumInfo alb = new AlbumInfo();
            alb.local_id = cursor.getString(cursor.getColumnIndex("id"));
            alb.playUri = cursor.getString(cursor.getColumnIndex("playuri"));
            alb.title = cursor.getString(cursor.getColumnIndex("title"));
            alb.album = cursor.getString(cursor.getColumnIndex("album"));
            alb.creator = cursor.getString(cursor.getColumnIndex("creator"));
            alb.artist = cursor.getString(cursor.getColumnIndex("artist"));
            alb.albumArtURI = cursor.getString(cursor.getColumnIndex("albumarturi"));
            alb.duration = cursor.getLong(cursor.getColumnIndex("duration"));
            alb.sourceType = cursor.getString(cursor.getColumnIndex("source_type"));
            alb.publish_time = cursor.getString(cursor.getColumnIndex("first_played_time"));

            list.add(alb);
        }
        cursor.close();
        return list;
    }

    /**
     * Each item is inserted with its own id and time and no m_id check, unlike saveRecent. A null
     * or empty list does nothing. The static lock is on the class, separate from saveRecent's
     * instance lock.
     */
    public static synchronized void saveAll(SQLiteDatabase db, List<AlbumInfo> items) {
        if (items == null || items.size() == 0) return;
        for (int i = 0; i < items.size(); i++) {
            AlbumInfo alb = items.get(i);
            // Every item needs a non-null playUri containing "/". One item without it throws and
            // stops the loop, leaving the earlier rows inserted.
            String m_id = alb.playUri.substring(alb.playUri.lastIndexOf("/"));
            db.execSQL("insert into tb_last_played(id, playuri, m_id, title, album, creator, artist, albumarturi, duration, folder_name, source_type, first_played_time) values(?,?,?,?,?,?,?,?,?,?,?,?) ",
                    new Object[]{alb.local_id, alb.playUri, m_id, alb.title, alb.album, alb.creator, alb.artist, alb.albumArtURI, alb.duration, "", alb.sourceType, alb.publish_time});
        }

    }
}
