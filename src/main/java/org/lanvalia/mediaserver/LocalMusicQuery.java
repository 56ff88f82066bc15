/*
 * Reads audio rows from the Android MediaStore external audio table and turns each one that passes
 * a MIME check into an AlbumInfo record for the app's local-music lists. When the stored MIME type
 * is missing or not audio, the file extension is used as a fallback. queryMusicSplitPage and
 * queryTrackBatch also build a jUPnP MusicTrack for each accepted row, add it to the container of
 * the shared node from MusicRegistry.getInstance(), and register a MediaNode under the
 * "audio-item-<_ID>" key. queryTracksByIds splits a set of ids into batches of 200 for
 * queryTrackBatch. Every query closes its cursor in a finally block and catches exceptions.
 */
package org.lanvalia.mediaserver;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.localmusic.LocalMusicAlbumInfo;
import com.galsaza.model.localmusic.LocalPhoneMusicMainItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.galsaza.action.log.LogHelper;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.WriteStatus;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.MusicTrack;
import org.teleal.cling.support.playqueue.callback.source.LocalSourceNames;

/**
 * 本地音频查询
 */
public class LocalMusicQuery {
    /**
     * Counts MediaStore audio rows whose MIME subtype passes isSupportedAudioFormat; for example
     * "audio/mpeg" gives "mpeg" and is counted. A MIME type with no '/' leaves the type empty, so
     * that row is not counted. Any exception ends the loop and returns the count reached so far.
     */
    @Deprecated
    public static int countAudioTracks() {

        Cursor mCursor = null;
        int total = 0;

        try {

            String[] mCursorCols = new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.MIME_TYPE
            };

            ContentResolver contentResolver = WAApplication.instance
                    .getApplicationContext().getContentResolver();
            // With a null selection the query returns every row in the external audio table; only
            // the id and MIME columns are fetched because nothing else is needed for the count.
            mCursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCursorCols, null, null, null);

            if (mCursor != null) {
                while (mCursor.moveToNext()) {

                    String mime = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
                    String type = "";
                    if (mime != null && mime.contains("/")) {
                        try {
                            // Takes everything after the first '/', so "audio/x-ms-wma" yields
                            // "x-ms-wma", which still matches through the substring test in
                            // isSupportedAudioFormat.
                            type = mime.substring(mime.indexOf('/') + 1);
                        } catch (Exception e) {
                        }

                    }


                    if (isSupportedAudioFormat(type)) {
                        total++;
                    }

                }//while

            }//if

        } catch (Exception e) {
        } finally {
            if (mCursor != null) {//回收Cursor
                mCursor.close();
            }
        }

        return total;
    }


    /**
     * 音乐歌曲分页查询
     *
     * @param item 查询条件
     */
    public static Collection<AlbumInfo> queryMusicSplitPage(MusicSplitPageItem item) {
        // Result rows, in cursor order; the album and artist modes below also scan this list to
        // drop duplicates.
        List<AlbumInfo> list = new ArrayList<AlbumInfo>();
        Cursor mCursor = null;

        // Shared registry node; every accepted track is appended to its container, so its child
        // count grows with each call.
        MediaNode playback = MusicRegistry.getInstance();
        Container musicContainer = new Container("2", "0", "Audios",
                "Sample Media Host", new DIDLObject.Class("object.container"),
                0);
        musicContainer.setRestricted(true);
        musicContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);

        // Projection; the later getColumnIndexOrThrow calls throw if one of these columns is
        // absent, which ends the loop through the outer catch.
        String keys[] = new String[]{MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.ARTIST_ID};

        String selStr = null;
        String[] selArgs = null;
        // classify picks the filter: 1 matches the album name, 0 matches the artist name, and 2
        // puts searchKey into an "_id IN (...)" clause, so "12,15" becomes "_id IN (12,15)".
        // Without shouldExecuteSearchKey, or for any other classify value such as 3, selStr stays
        // null and all rows are read.
        if (item.classify == 1) {// 专辑
            if (item.shouldExecuteSearchKey) {
                selStr = MediaStore.Audio.Media.ALBUM + "= ? ";
                selArgs = new String[]{String.valueOf(item.searchKey)};
            }
        } else if (item.classify == 0) {// 演唱者
            if (item.shouldExecuteSearchKey) {
                selStr = MediaStore.Audio.Media.ARTIST + "= ? ";
                selArgs = new String[]{String.valueOf(item.searchKey)};
            }
        } else if (item.classify == 2) {
            if (item.shouldExecuteSearchKey) {
                // searchKey is written directly into the SQL text rather than bound as an
                // argument, so it must already be a comma-separated list of numeric ids.
                selStr = MediaStore.Audio.Media._ID + " IN (" + item.searchKey
                        + ")";
            }
        }

        // Newest MediaStore ids come first, which also decides which track of a group the album
        // and artist modes keep.
        String sortOrder = MediaStore.Audio.Media._ID + " desc";

        String id = null;
        String title = null;
        String album = null;
        String artist = null;
        String filepath = null;
        String mimeType = null;
        long size = 0L;
        long duration = 0L;
        int singer_id = 0;
        int fileId = 0;

        try {
            ContentResolver contentResolver = WAApplication.instance
                    .getContentResolver();
            // If the query throws, mCursor stays null and the method returns an empty list.
            mCursor = contentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, keys, selStr,
                    selArgs, sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (mCursor != null) {

                while (mCursor.moveToNext()) {
                    // Cleared on every row so a null column cannot inherit the previous row's
                    // value.
                    artist = null;
                    album = null;

                    singer_id = mCursor.getInt(mCursor
                            .getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));

                    id = "audio-item-"
                            + mCursor.getInt(mCursor
                            .getColumnIndex(MediaStore.Audio.Media._ID));

                    fileId = mCursor.getInt(mCursor
                            .getColumnIndex(MediaStore.Audio.Media._ID));

                    title = mCursor.getString(mCursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    album = mCursor
                            .getString(mCursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                    artist = mCursor
                            .getString(mCursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));

                    // In the unfiltered album list only the first row of each album is kept, and
                    // that row has the highest _ID because of the descending sort.
                    // TextUtils.equals also counts two null album names as equal. The scan is
                    // linear over the list, so the cost grows quadratically with the number of
                    // albums.
                    if (item.classify == 1
                            && !item.shouldExecuteSearchKey) {

                        boolean exit = false;
                        for (int i = 0; i < list.size(); i++) {
                            if (TextUtils.equals(list.get(i).album, album)) {
                                exit = true;
                                break;
                            }
                        }

                        if (exit) {
                            continue;
                        }
                    } else if (item.classify == 0
                            && !item.shouldExecuteSearchKey) {
                        // In the unfiltered artist list, a repeated artist increments the
                        // songCount of the entry already stored and the row is skipped. This
                        // happens before the MIME check below, so the count includes rows that
                        // would otherwise be rejected.
                        boolean exit = false;
                        for (int i = 0; i < list.size(); i++) {

                            AlbumInfo ai = list.get(i);

                            String temp = ai.artist;

                            if (TextUtils.equals(temp, artist)) {
                                exit = true;
                                ai.songCount++;
                                break;
                            }
                        }
                        if (exit) {
                            continue;
                        }
                    }

                    filepath = mCursor
                            .getString(mCursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    mimeType = mCursor
                            .getString(mCursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
                    size = mCursor
                            .getLong(mCursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                    duration = mCursor
                            .getLong(mCursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                    String stringtrackno = mCursor
                            .getString(mCursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));

                    // Splits the MIME type at the first '/': "audio/mpeg" gives major "audio" and
                    // minor "mpeg". "audio/" leaves minor empty, and a value with no slash,
                    // including null, becomes the major type unchanged.
                    String majorType = "";
                    String minorType = "";
                    if (mimeType != null && mimeType.contains("/")) {
                        int seperator = mimeType.indexOf("/");
                        majorType = mimeType.substring(0, seperator);
                        int len = mimeType.length();
                        if (len > (seperator + 1)) {
                            minorType = mimeType.substring(seperator + 1);
                        }
                    } else {
                        majorType = mimeType;
                    }

                    // Extension fallback: with MIME type "application/octet-stream" and path
                    // "/x/a.flac", the suffix ".flac" passes and mimeType becomes "audio/.flac".
                    // majorType and minorType were split earlier, so the Res below still uses the
                    // original type. A null filepath throws here, which ends the whole loop.
                    if (mimeType == null || !mimeType.contains("audio")) {
                        int index = filepath.lastIndexOf(".");

                        if (index > -1) {
                            String suffix = filepath.substring(index);
                            // 自行处理特殊格式的mimeType
                            if (isSupportedAudioFormat(suffix)) {
                                mimeType = "audio/" + suffix;
                            }
                        }
                    }

                    if (isAudioMimeType(mimeType)) {

                        // shouldSkipTrack returns false for every input, so no track is dropped by
                        // size or duration at this point.
                        if (shouldSkipTrack(size, duration)) continue;

                        Res res = null;
                        Long filesize = size;
                        // Fixed marker text followed by the item id; it is passed as the third Res
                        // argument.
                        String protocolInfo = "http://" + "#IP_Param#" + id;
                        res = new Res(new org.jupnp.util.MimeType(majorType, minorType),
                                filesize, protocolInfo);

                        // Converts milliseconds to an unpadded h:m:s string; 3725000 ms gives
                        // 1:2:5.
                        res.setDuration(duration / 3600000 + ":" + duration % 3600000
                                / 60000 + ":" + duration % 60000 / 1000);// 播放时间

                        MusicTrack musicTrack = new MusicTrack(id,
                                "2", title, artist, album,
                                new PersonWithRole(artist, "Performer"), res);

                        playback.getContainer().addItem(musicTrack);
                        // The child count is raised by hand by one for each added track, so it
                        // matches the number of items appended across calls.
                        playback.getContainer().setChildCount(playback.getContainer().getChildCount() + 1);

                        // Maps the "audio-item-<_ID>" key to a node holding the track and its file
                        // path, so later lookups by that id can reach the file.
                        MusicRegistry.register(id, new MediaNode(id, musicTrack,
                                filepath));
                        LocalMusicAlbumInfo album_info = new LocalMusicAlbumInfo();
                        album_info.sourceType = LocalSourceNames.LOCAL_MUSIC;
                        album_info.album = album == null ? "" : album;
                        album_info.albumArtURI = "";
                        album_info.creator = artist == null ? "" : artist;
                        album_info.artist = album_info.creator;

                        // The host part is a "##" marker and the port comes from
                        // MediaServerConfig; the path is the item id, for example
                        // "/audio-item-42".
                        album_info.playUri = "http://##:" + MediaServerConfig.port
                                + "/" + id;
                        album_info.local_id = id;
                        album_info.title = title == null ? "" : title;
                        album_info.duration = duration;
                        album_info.Singer_ID = singer_id;
                        // Starts at 1; in the unfiltered artist mode later rows by the same artist
                        // raise this through the duplicate check above.
                        album_info.songCount = 1;

                        // A missing, blank or "0" track number becomes the text of
                        // Integer.MAX_VALUE, "2147483647", so every record carries a track string.
                        if (stringtrackno != null) {
                            if (stringtrackno.trim().length() == 0
                                    || stringtrackno.trim().equals("0")
                                    || stringtrackno.trim().equals("")) {
                                stringtrackno = Integer.toString(Integer.MAX_VALUE);
                            }
                        } else {
                            stringtrackno = Integer.toString(Integer.MAX_VALUE);
                        }

                        album_info.track = stringtrackno;

                        // Only the genre mode (classify 3) does this. It strips the prefix to
                        // recover the numeric _ID, for example "audio-item-42" to 42, and runs one
                        // extra genre query for each row.
                        if (item.classify == 3) {
                            album_info.genre_name = getGenreName(Integer
                                    .parseInt(id
                                            .replaceAll(
                                                    "audio-item-",
                                                    "")));
                        }

                        album_info.fileId = fileId;
                        album_info.filePath = filepath;
                        // For "/storage/emulated/0/Music/Pop/a.mp3" this gives firDir
                        // "/storage/emulated/0/Music/Pop" and folderName "Pop". currDirArr is
                        // ["Music","Pop"] when the external storage root is "/storage/emulated/0".
                        album_info.firDir = getParentDirectory(filepath);
                        album_info.folderName = getParentFolderName(filepath);
                        album_info.currDirArr = splitRelativePath(album_info.firDir);
                        list.add(album_info);

                    }

                }//while

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }

        return list;

    }

    /**
     * Looks up the genres linked to one MediaStore audio id and returns the name in the first row
     * when it is not blank, otherwise "unknown". A null name throws on trim, and the catch leaves
     * the result as "unknown".
     */
    public static String getGenreName(int audio_id) {
        String genre_name = "unknown";
        Cursor cursor = null;
        try {
            cursor = WAApplication.instance.getContentResolver().query(
                    MediaStore.Audio.Genres.getContentUriForAudioId(
                            "external", audio_id),
                    new String[]{"_id", "name"}, null, null, null);
            if (cursor != null) {

                if (cursor.moveToNext()) {
                    String tmp = cursor.getString(cursor.getColumnIndex("name"));
                    if (!TextUtils.isEmpty(tmp.trim())) {
                        genre_name = tmp;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return genre_name;
    }

    /**
     * @param item
     * @return 歌曲不分页查询
     */
    public static Collection<AlbumInfo> queryLocalPhoneMusic(
            LocalPhoneMusicMainItem item) {
        Map<String, AlbumInfo> map = new HashMap<String, AlbumInfo>();
        Cursor mCursor = null;
        Container musicContainer = new Container("2", "0", "Audios",
                "Sample Media Host", new DIDLObject.Class("object.container"),
                0);
        musicContainer.setRestricted(true);
        musicContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);

        String keys[] = new String[]{MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.MIME_TYPE};

        int currPage = item.currPage;
        int pageSize = item.pageSize;

        // Ascending by _ID; the order is lost anyway because the results are gathered into a
        // HashMap.
        String sortOrder = "  " + MediaStore.Audio.Media._ID + " ";

        String id = null;

        String filepath = null;
        String mimeType = null;

        int fileId = 0;
        try {
            ContentResolver contentResolver = WAApplication.instance.getContentResolver();
            mCursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, keys, null, null, sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (mCursor != null) {

                while (mCursor.moveToNext()) {

                    fileId = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    id = "audio-item-" + fileId;

                    filepath = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    mimeType = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));

                    if (mimeType == null || !mimeType.contains("audio")) {
                        int index = filepath.lastIndexOf(".");

                        if (index > -1) {
                            String suffix = filepath.substring(index);
                            // 自行处理特殊格式的mimeType
                            if (isSupportedAudioFormat(suffix)) {
                                mimeType = "audio/" + suffix;
                            }
                        }
                    }

                    if (isAudioMimeType(mimeType)) {

                        LocalMusicAlbumInfo album_info = new LocalMusicAlbumInfo();
                        album_info.fileId = fileId;
                        album_info.filePath = filepath;

                        album_info.firDir = getParentDirectory(filepath);
                        album_info.folderName = getParentFolderName(filepath);
                        album_info.currDirArr = splitRelativePath(album_info.firDir);
                        // Keyed by "audio-item-<_ID>", so a repeated id replaces the earlier
                        // entry.
                        map.put(id, album_info);
                    }

                }//while

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        // Returns the map's live values view in hash order rather than cursor order; it is empty
        // if the query failed.
        return map.values();
    }

    /**
     * Returns false for every input, so neither argument affects the outcome.
     */
    private static boolean shouldSkipTrack(long size, long duration) {
        return false;
    }

    /**
     * Removes the external storage root plus a trailing separator and splits the rest on '/'.
     * "/storage/emulated/0/Music/Pop" gives ["Music","Pop"]. A path outside the root keeps its
     * leading '/', so "/mnt/usb/Music" gives ["","mnt","usb","Music"]. The result is null for null
     * or empty input, or when nothing is left after the removal.
     */
    private static String[] splitRelativePath(String firDir) {
        if (firDir != null && firDir.length() > 0) {


            String mSDCardPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;

            if (firDir.contains(mSDCardPath)) {
                // String.replace removes every occurrence of the root prefix, not only the leading
                // one.
                firDir = firDir.replace(mSDCardPath, "");
            }

            String[] splitValues = null;
            if (!TextUtils.isEmpty(firDir)) {
                splitValues = firDir.split("/");
            }
            return splitValues;
        }


        return null;
    }

    /**
     * Returns everything before the last '/': "/sdcard/Music/a.mp3" gives "/sdcard/Music". Null,
     * empty, slash-free input and a file directly under "/" all give "".
     */
    private static String getParentDirectory(String filepath) {

        if (filepath != null && filepath.length() > 0) {
            int index = filepath.lastIndexOf("/");

            if (index == -1) return "";

            String value = filepath.substring(0, index);

            if (value != null && value.length() > 0) {
                return value;
            } else {
                return "";
            }

        } else {
            return "";
        }
    }

    /**
     * 返回文件所在文件夹的名称
     *
     * @param filepath
     * @return
     */
    private static String getParentFolderName(String filepath) {
        if (filepath != null && filepath.length() > 0) {
            int index = filepath.lastIndexOf("/");

            if (index == -1) return "";

            String value = filepath.substring(0, index);

            if (value != null && value.length() > 0) {
                int index_folder = value.lastIndexOf("/");
                if (index_folder == -1) return "";

                value = value.substring(index_folder + 1);

                if (value != null && value.length() > 0) {
                    return value;
                } else {
                    return "";
                }

            } else {
                return "";
            }

        } else {
            return "";
        }
    }

    /**
     * Case-insensitive substring match against known audio names, so ".MP3", "mpeg" and "x-flac"
     * all pass. Because "mp4" is in the list, any extension or subtype containing it also passes.
     * Null returns false.
     */
    private static boolean isSupportedAudioFormat(String format) {
        boolean result = false;
        if (format != null) {
            String temp = format.toLowerCase();
            if (temp.contains("aac") || temp.contains("m4a") || temp.contains("mp3") || temp.contains("flac") || temp.contains("ape") || temp.contains("wma") || temp.contains("mpeg") || temp.contains("mp4") || temp.contains("ogg") || temp.contains("wav") || temp.contains("monkeys")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Requires "audio" somewhere in the lower-cased type, then rejects any type that contains one
     * of the listed family names; "audio/midi" and "audio/x-aiff" are rejected, while "audio/mpeg"
     * passes. Null returns false.
     */
    private static boolean isAudioMimeType(String mimeType) {
        boolean result = false;
        if (mimeType != null) {

            String temp = mimeType.toLowerCase();

            if (!temp.contains("audio")) return false;

            if (temp.contains("mid")) return false;
            if (temp.contains("basic")) return false;
            if (temp.contains("aiff")) return false;
            if (temp.contains("real")) return false;
            if (temp.contains("scpls")) return false;
            if (temp.contains("musicnet")) return false;
            if (temp.contains("liquid")) return false;

            return true;
        }

        return result;

    }

    /**
     * 根据clingIds查询对应的tracks
     *
     * @param set set of clingIds
     */
    public static List<AlbumInfo> queryTracksByIds(Set<String> set) {


        if (set == null || set.size() == 0) return null;

        List<AlbumInfo> list = new ArrayList<AlbumInfo>();

        int size = set.size();
        int splitNum = 200;//每次查询200个
        // The loop runs queryNum + 1 times. For 450 ids, queryNum is 2, giving the ranges 0-200,
        // 200-400 and 400-450. For exactly 400 ids, the third range is 400-400 and is skipped by
        // the size check.
        int queryNum = size / splitNum;//查询的次数数量


        List<String> workList = new ArrayList<String>();
        // Copies the set into a list so it can be sliced with subList; the batch contents follow
        // the set's iteration order.
        workList.addAll(set);


        for (int i = 0; i <= queryNum; i++) {

            int from = i * splitNum;
            int to = (i + 1) * splitNum;

            if (to > size) {
                to = size;
            }

            try {
                List<String> query_list = workList.subList(from, to);

                if (query_list.size() > 0) {
                    // Each slice is re-sorted as a TreeSet of strings before it is queried. Output
                    // is appended batch by batch, and an exception in one batch is printed and
                    // that batch is skipped.
                    Collection<AlbumInfo> coll = queryTrackBatch(new TreeSet<String>(query_list));

                    if (coll != null && coll.size() > 0) {
                        list.addAll(coll);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        return list;


    }

    /**
     * 每次查询200个clingIds对应的tracks
     *
     * @param set set of clingIds
     * @return
     */
    private static Collection<AlbumInfo> queryTrackBatch(Set<String> set) {


        Cursor mCursor = null;

        if (set == null || set.size() == 0) return null;


        StringBuffer args = new StringBuffer();
        int size = set.size();
        args.append("(");
        // Builds one placeholder for each element; deleting the trailing comma turns "(?,?,?,"
        // into "(?,?,?)" for three ids.
        for (int i = 0; i < size; i++) {
            args.append("?,");
        }

        args.deleteCharAt(args.length() - 1);
        args.append(")");

        Map<String, AlbumInfo> map = new HashMap<String, AlbumInfo>();
        MediaNode playback = MusicRegistry.getInstance();
        Container musicContainer = new Container("2", "0", "Audios",
                "Sample Media Host", new DIDLObject.Class("object.container"),
                0);
        musicContainer.setRestricted(true);
        musicContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);

        String keys[] = new String[]{MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.TRACK};


        String id = null;
        String title = null;
        String album = null;
        String artist = null;
        String filepath = null;
        String mimeType = null;
        long size_of_file = 0L;
        long duration = 0L;


        try {
            ContentResolver contentResolver = WAApplication.instance.getContentResolver();
            // Binds the set's elements to the placeholders in iteration order; no sort order is
            // given, so the row order is left to the provider.
            mCursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, keys, " " + MediaStore.Audio.Media._ID + "  in " + args.toString(), set.toArray(new String[0]), null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (mCursor != null) {

                while (mCursor.moveToNext()) {


                    int album_id = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));


                    id = "audio-item-"
                            + mCursor.getInt(mCursor.getColumnIndex(MediaStore.Audio.Media._ID));

                    title = mCursor.getString(mCursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    artist = mCursor
                            .getString(mCursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                    filepath = mCursor
                            .getString(mCursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    mimeType = mCursor
                            .getString(mCursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
                    size_of_file = mCursor
                            .getLong(mCursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                    duration = mCursor
                            .getLong(mCursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                    album = mCursor
                            .getString(mCursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));

                    String stringtrackno = mCursor
                            .getString(mCursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));

                    String majorType = "";
                    String minorType = "";
                    if (mimeType != null && mimeType.contains("/")) {
                        int seperator = mimeType.indexOf("/");
                        majorType = mimeType.substring(0, seperator);

                        // Takes the text after the first '/'; for "audio/" this is the empty
                        // string, the same as in queryMusicSplitPage.
                        minorType = mimeType.substring(mimeType.indexOf('/') + 1);

                    } else {
                        majorType = mimeType;
                    }

                    // Same extension fallback as in queryMusicSplitPage: a non-audio or missing
                    // MIME type is replaced with "audio/" plus the file suffix when that suffix is
                    // a supported format.
                    if (mimeType == null || !mimeType.contains("audio")) {
                        int index = filepath.lastIndexOf(".");

                        if (index > -1) {
                            String suffix = filepath.substring(index);
                            // 自行处理特殊格式的mimeType
                            if (isSupportedAudioFormat(suffix)) {
                                mimeType = "audio/" + suffix;
                            }
                        }
                    }

                    if (isAudioMimeType(mimeType)) {


                        Res res = null;
                        Long filesize = size_of_file;
                        String protocolInfo = "http://" + "#IP_Param#" + id;
                        res = new Res(new org.jupnp.util.MimeType(majorType, minorType),
                                filesize, protocolInfo);

                        res.setDuration(duration / 3600000 + ":" + duration % 3600000
                                / 60000 + ":" + duration % 60000 / 1000);// 播放时间

                        MusicTrack musicTrack = new MusicTrack(id,
                                "2", title, artist, album,
                                new PersonWithRole(artist, "Performer"), res);

                        playback.getContainer().addItem(musicTrack);
                        playback.getContainer().setChildCount(playback.getContainer().getChildCount() + 1);

                        MusicRegistry.register(id, new MediaNode(id, musicTrack,
                                filepath));

                        // A plain AlbumInfo, not a LocalMusicAlbumInfo, so the artist id, song
                        // count, file id and path fields set in queryMusicSplitPage are left unset
                        // here.
                        AlbumInfo album_info = new AlbumInfo();
                        album_info.sourceType = LocalSourceNames.LOCAL_MUSIC;
                        album_info.album = album == null ? "" : album;
                        album_info.albumArtURI = "";
                        album_info.creator = artist == null ? "" : artist;
                        album_info.artist = album_info.creator;

                        album_info.playUri = "http://##:" + MediaServerConfig.port
                                + "/" + id;
                        album_info.local_id = id;
                        album_info.title = title == null ? "" : title;
                        album_info.duration = duration;

                        if (stringtrackno != null) {
                            if (stringtrackno.trim().length() == 0
                                    || stringtrackno.trim().equals("0")
                                    || stringtrackno.trim().equals("")) {
                                stringtrackno = Integer.toString(Integer.MAX_VALUE);
                            }
                        } else {
                            stringtrackno = Integer.toString(Integer.MAX_VALUE);
                        }

                        album_info.track = stringtrackno;

                        map.put(id, album_info);

                    } else {
                        // Rejected rows are only logged under the "mediaScanner" tag with their
                        // subtype, MIME type and path; they are not added to the results or
                        // registered.
                        LogHelper.log("mediaScanner", minorType + " ;mimeType:" + mimeType + "; filepath=" + filepath);
                    }

                }//while

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return map.values();

    }
}
