/*
 * Stores album and track entries in the SQLite table tb_album_info, grouping them by a folder_name
 * column so that one table holds several named lists, two of them being the favorites folder and
 * the TuneIn station folder. The public wrappers pass a fixed folder name to the generic folder
 * methods, and those methods run parameterized SQL against the shared application database. Reads
 * return rows whose source type marks them as local music only while the app holds the
 * READ_EXTERNAL_STORAGE permission, and listing rewrites their URIs to the device's current local
 * IP. Null string fields are stored as empty strings so that equality lookups can match them.
 */
package com.galsaza.action;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.utils.AlbumStore;
import com.galsaza.utils.AppUtils2;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.support.playqueue.callback.source.LocalSourceNames;
import org.teleal.cling.support.playqueue.callback.source.SourceTypeUtils;
import org.teleal.cling.support.playqueue.callback.util.XmlTextUtils;

public class AlbumInfoDao {

    /**
     * Taken from the application singleton when the DAO is built, so WAApplication.instance and
     * its database must already be set up before any instance is created.
     */
    SQLiteDatabase database = WAApplication.instance.database;

    /**
     * The favorites wrappers turn any exception from the query into false or a silent no-op, so a
     * caller can't tell a database failure from an album that is simply absent.
     */
    public boolean isFavorite(AlbumInfo info) {
        try {
            return existsInFolder(info, "@Favorite5_@_2_@_0Default");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns false only when insertion throws, because addToFolder itself always reports true.
     */
    public boolean addFavorite(AlbumInfo albumInfo) {
        try {
            return addToFolder(albumInfo, "@Favorite5_@_2_@_0Default");
        } catch (Exception ignored) {
            return false;
        }
    }

    public void removeFavorite(AlbumInfo albumInfo) {
        try {
            deleteFromFolder(albumInfo, "@Favorite5_@_2_@_0Default");
        } catch (Exception ignored) {
        }
    }

    /**
     * Same pattern as the favorites methods, applied to the TuneIn station folder name.
     */
    public boolean isTuneInStation(AlbumInfo albumInfo) {
        try {
            return existsInFolder(albumInfo, "@TuneInStation5_@_2_@_0Default");
        } catch (Exception ignored) {
            return false;
        }
    }

    public boolean addTuneInStation(AlbumInfo albumInfo) {
        try {
            return addToFolder(albumInfo, "@TuneInStation5_@_2_@_0Default");
        } catch (Exception ignored) {
            return false;
        }
    }

    public void removeTuneInStation(AlbumInfo albumInfo) {
        try {
            deleteFromFolder(albumInfo, "@TuneInStation5_@_2_@_0Default");
        } catch (Exception ignored) {
        }
    }

    /**
     * Matches on title, creator, artist and folder together, with nulls mapped to "" exactly as
     * insertIntoFolder stores them; an album with a null title is therefore found under title "".
     */
    public boolean existsInFolder(AlbumInfo album, String folderName) {
        String title = album.title, creator = album.creator, artist = album.artist;
        if (title == null) title = "";
        if (creator == null) creator = "";
        if (artist == null) artist = "";
        Cursor c = database.rawQuery(
                "select id from tb_album_info where  title=? and creator=? and artist=?  and folder_name=? ",
                new String[]{title, creator, artist, folderName}
        );
        int rowCount = c.getCount();
        c.close();
        return rowCount != 0;
    }

    /**
     * Does no duplicate check, so calling it twice for the same album leaves two rows in the
     * folder.
     */
    public boolean addToFolder(AlbumInfo albumInfo, String folderName) {
        insertIntoFolder(albumInfo, folderName);
        return true;
    }

    public void deleteFromFolder(AlbumInfo albumInfo, String folderName) {
        String creator;
        String title = albumInfo.title;
        String albumCreator = albumInfo.creator;
        if (title == null) {
            title = "";
        }
        if (albumCreator == null) {
            creator = "";
        } else {
            creator = albumCreator;
        }
        // Matches on title and creator only, unlike existsInFolder, so every row in the folder
        // with the same title and creator is deleted whatever its artist, and duplicates all go at
        // once.
        database.execSQL("delete from tb_album_info where   title=? and creator=?   and folder_name=?", new Object[]{title, creator, folderName});
    }

    public void insertIntoFolder(AlbumInfo album, String folderName) {
        String playUri = album.playUri;
        String title = album.title;
        String creator = album.creator;
        String artist = album.artist;
        String album_name = album.album;
        String artUri = album.albumArtURI;
        SQLiteDatabase db = database;
        Object[] values = new Object[10];
        // The play URI is unescaped from XML text before storing, so stored URIs are plain rather
        // than entity-encoded.
        values[0] = playUri != null ? XmlTextUtils.unescape(playUri) : "";
        values[1] = title != null ? title : "";
        values[2] = album_name != null ? album_name : "";
        values[3] = creator != null ? creator : "";
        values[4] = artist != null ? artist : "";
        values[5] = artUri != null ? artUri : "";
        // Duration, folder name, source type and song id are bound without the null-to-empty
        // mapping applied to the string fields above.
        values[6] = album.duration;
        values[7] = folderName;
        values[8] = album.sourceType;
        values[9] = album.song_id;
        db.execSQL(

                "insert into tb_album_info(playuri ,title, album  ,creator,artist,albumarturi ,duration ,folder_name,source_type, song_id) values(?,?,?,?,?,?,?,?,?,?) ",
                values

        );
    }

    /**
     * Builds one AlbumInfo per row, in the order the cursor returns them, and drops or rewrites
     * local music rows as described in the overview.
     */
    public List<AlbumInfo> getAlbumsByFolder(String folderName) {
        String ip = AppUtils2.getLocalIp(WAApplication.instance);
        List<AlbumInfo> list = new ArrayList<>();
        Cursor c = database.rawQuery(
                "select playuri,title,album,creator,artist ,albumarturi ,duration ,source_type ,song_id  from tb_album_info where folder_name=?",
                new String[]{folderName}
        );
        while (c.moveToNext()) {
            AlbumInfo info = new AlbumInfo();
            info.playUri = c.getString(c.getColumnIndex("playuri"));
            info.creator = c.getString(c.getColumnIndex("creator"));
            info.artist = c.getString(c.getColumnIndex("artist"));
            info.albumArtURI = c.getString(c.getColumnIndex("albumarturi"));
            info.duration = c.getLong(c.getColumnIndex("duration"));
            info.album = c.getString(c.getColumnIndex("album"));
            info.title = c.getString(c.getColumnIndex("title"));
            info.sourceType = c.getString(c.getColumnIndex("source_type"));
            info.song_id = c.getLong(c.getColumnIndex("song_id"));

            // Entries of this source type are only listed while storage may be read.
            if (SourceTypeUtils.isLocalMusic(info.sourceType)) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(WAApplication.instance.getApplicationContext(), "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    String playUri = info.playUri;
                    String albumArtURI = info.albumArtURI;
                    // Stored local URIs hold the host that was valid when they were saved;
                    // swapping in the current local IP keeps them playable after the phone's
                    // address changes.
                    String newPlayUri = AlbumStore.replaceHostInUri(ip, playUri);
                    String newArtUri = AlbumStore.replaceHostInUri(ip, albumArtURI);
                    info.playUri = newPlayUri;
                    info.albumArtURI = newArtUri;
                    list.add(info);
                }
            } else {
                list.add(info);
            }
        }
        c.close();
        return list;
    }

    /**
     * Applies the same permission filter as getAlbumsByFolder, so the count equals the size of
     * that list for the same folder.
     */
    public int countAlbumsByFolder(String folderName) {
        Cursor cursor = database.rawQuery(
                "select id, source_type from tb_album_info where folder_name=?",
                new String[]{folderName}
        );
        int count = 0;
        while (cursor.moveToNext()) {
            if (SourceTypeUtils.isLocalMusic(cursor.getString(cursor.getColumnIndex("source_type")))) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(WAApplication.instance.getApplicationContext(), "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    count++;
                }
            } else {
                count++;
            }
        }
        cursor.close();
        return count;
    }

    /**
     * Moves every row of the old folder into the new name; if the new name already has rows, the
     * two folders merge.
     */
    public void renameFolder(String oldName, String newName) {
        database.execSQL(
                "update tb_album_info set folder_name=? where folder_name=?",
                new Object[]{newName, oldName}
        );
    }

    /**
     * Collects the ids of local music rows across all folders; any exception ends the scan and
     * returns whatever was gathered so far.
     */
    public List<String> getAudioItemIds() {
        List<String> result = new ArrayList<>();
        try {
            Cursor cursor = database.rawQuery(
                    "select playuri from tb_album_info where source_type=?",
                    new String[]{LocalSourceNames.LOCAL_MUSIC}
            );
            while (cursor.moveToNext()) {
                String uri = cursor.getString(cursor.getColumnIndex("playuri"));
                String prefix = "audio-item-";
                // lastIndexOf picks the last occurrence, so for a URI ending in "audio-item-42"
                // the id is "42"; URIs without the marker are skipped.
                int idx = uri.lastIndexOf(prefix);
                if (idx > -1) {
                    result.add(uri.substring(idx + prefix.length()));
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
