/*
 * Gathers local track ids from the favourites and from the 100 most recent local-music plays. It
 * merges them in a sorted TreeSet, so an id in both lists is queried once, then looks the tracks
 * up with LocalMusicQuery.
 */
package com.galsaza.action;

import com.galsaza.model.AlbumInfo;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.lanvalia.mediaserver.LocalMusicQuery;

public class RecentCollectionLoader {

    public static Collection<AlbumInfo> loadRecentCollection() {
        Set<String> ids = new TreeSet();
        List<String> favorite_ids = new AlbumInfoDao().getAudioItemIds();
        if (favorite_ids != null && favorite_ids.size() > 0) {
            ids.addAll(favorite_ids);
        }
        List<String> recent_ids = new LastPlayedDao().getDefaultRecentPlayUris();
        if (recent_ids != null && recent_ids.size() > 0) {
            ids.addAll(recent_ids);
        }
        // Returns null, not an empty collection, when neither source has ids, so callers must
        // check for null.
        if(ids.size() == 0) return null;
        Collection<AlbumInfo> found = LocalMusicQuery.queryTracksByIds(ids);
        return found;
    }

}
