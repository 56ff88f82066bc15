/*
 * Rewrites the host and port in local-music album URIs to the device's current address and media
 * server port. Saving, listing, counting, fetching and deleting recent albums are each forwarded
 * to a new LastPlayedDao created for that call, so no DAO state is kept here.
 */
package com.galsaza.utils;

import com.galsaza.action.LastPlayedDao;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;

import java.util.List;

import org.teleal.cling.support.playqueue.callback.source.SourceTypeUtils;
import org.lanvalia.mediaserver.MediaServerConfig;

public class AlbumStore {

    /**
     * Changes the given albums in place and returns the same list; a null or empty list is
     * returned unchanged.
     */
    public static List<AlbumInfo> rewriteLocalUris(List<AlbumInfo> albums) {
        if (albums != null && albums.size() > 0) {
            String currentIp = AppUtils2.getHostAddress(WAApplication.instance);
            for (AlbumInfo album : albums) {
                // Only albums whose sourceType passes SourceTypeUtils.isLocalMusic get their URIs rewritten.
                if (SourceTypeUtils.isLocalMusic(album.sourceType)) {
                    album.albumArtURI = replaceHostInUri(currentIp, album.albumArtURI);
                    album.playUri = replaceHostInUri(currentIp, album.playUri);
                }
            }
        }

        return albums;
    }

    public static String replaceHostInUri(String currentIp, String uri) {
        if (uri == null || !uri.startsWith("http://")) {
            return uri;
        }

        uri = uri.replaceAll("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\:\\d+", currentIp + ":" + MediaServerConfig.port);
        // Replaces a literal ## placeholder host with its port the same way.
        uri = uri.replaceAll("##:\\d+", currentIp + ":" + MediaServerConfig.port);
        return uri;
    }

    public synchronized static void saveAlbum(AlbumInfo album) {
        new LastPlayedDao().saveRecent(album);
    }

    public static List<AlbumInfo> getAlbums() {
        return new LastPlayedDao().getRecentAlbums();
    }

    public static int getAlbumCount() {
        return new LastPlayedDao().countRecent();
    }

    public static AlbumInfo getCurrentAlbum() {
        // Returns what the DAO reports as the oldest recent entry, not the newest.
        return new LastPlayedDao().getOldestRecent();
    }

    public static void removeAlbum(AlbumInfo album) {
        new LastPlayedDao().deleteRecent(album);
    }
}
