package com.galsaza.view.pagesmsccontent.mymusic;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.localmusic.LocalMusicAlbumInfo;

/**
 * Finds the album art of a song on the phone: the MediaStore album art of the song's album
 * ("content://media/external/audio/albumart/{albumId}"), looked up by the song's MediaStore id.
 */
public class AlbumArtResolver {
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
    private static final String ID_PREFIX = "audio-item-";

    /**
     * The album art URI of the song, or the art it already has when the song is not found.
     */
    public static String resolveAlbumArtUri(AlbumInfo info) {
        if (info == null) {
            return "";
        }
        String mediaId = info.local_id;
        if (mediaId != null && mediaId.startsWith(ID_PREFIX)) {
            mediaId = mediaId.substring(ID_PREFIX.length());
        }
        if ((mediaId == null || mediaId.length() == 0) && info instanceof LocalMusicAlbumInfo) {
            mediaId = String.valueOf(((LocalMusicAlbumInfo) info).fileId);
        }
        if (mediaId == null || mediaId.length() == 0) {
            return info.albumArtURI;
        }
        Cursor cursor = null;
        try {
            ContentResolver resolver = WAApplication.instance.getContentResolver();
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media.ALBUM_ID},
                    MediaStore.Audio.Media._ID + "=?", new String[]{mediaId}, null);
            if (cursor != null && cursor.moveToFirst()) {
                long albumId = cursor.getLong(0);
                return ContentUris.withAppendedId(ALBUM_ART_URI, albumId).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info.albumArtURI;
    }
}
