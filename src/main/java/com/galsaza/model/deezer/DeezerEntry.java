package com.galsaza.model.deezer;

import com.galsaza.action.deezer.DeezerConfig;
import com.galsaza.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

/**
 * One node of the Deezer browse tree as the service answers it: a menu row, a track, an album, an
 * artist, a playlist or an action. Each node carries its own url (where its content is fetched),
 * its picture, its owner album and artist, the actions that may be applied to it (favorite and
 * playlist changes, each with its own url), and one page of child entries with the url of the
 * next page.
 */
public class DeezerEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * What the entry is, matched by the pages: a menu or section id such as "charts.tracks",
     * "user.42.library.albums" or "artist.42.related", an action id such as "favorite.insert"
     * or "playlist.remove", or the id of a track, album or playlist.
     */
    public String id;
    public String title;
    public String name;
    public String url;
    public String picture;
    /** The length of a track, in seconds. */
    public int duration;
    /** Where a track is streamed from; null for a track that cannot be played. */
    public String streamUrl;
    /** The message the service answers an action with, shown to the user. */
    public String message;

    public DeezerEntry artist;
    public DeezerEntry album;
    /** The entry a track belongs to in the list it was found in (its album, playlist or mix). */
    public DeezerEntry relatedEntry;
    public List<DeezerEntry> actions;
    /** The playlists an "add to playlist" entry offers. */
    public List<DeezerPlaylistEntry> playlists;
    /** One page of child entries. */
    public Page data;

    /**
     * A page of child entries and where the next page is.
     */
    public static class Page implements Serializable {
        private static final long serialVersionUID = 1L;

        public List<DeezerEntry> items;
        public Paging paging;
    }

    /**
     * The paging of a page: the url of the next page (empty on the last one) and the page size.
     */
    public static class Paging implements Serializable {
        private static final long serialVersionUID = 1L;

        public String next;
        public int limit;
    }

    /**
     * The address of a picture: a full URL is kept as it is, a bare picture id is placed under
     * DeezerConfig.IMAGE_URL. Empty or null gives "".
     */
    public static String getImageUrl(String picture) {
        if (StringUtils.isEmpty(picture)) {
            return "";
        }
        if (picture.startsWith("http://") || picture.startsWith("https://")) {
            return picture;
        }
        return String.format(DeezerConfig.IMAGE_URL, picture);
    }

    @Override
    public String toString() {
        return "DeezerEntry{id=" + id + ", title=" + title + ", url=" + url + "}";
    }
}
