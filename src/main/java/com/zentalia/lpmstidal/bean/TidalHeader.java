/*
 * Describes one browsable TIDAL page header: flags for which sections it has, display data, and a
 * relative API path and layout type that change only on non-empty input. getCurrentUrl joins that
 * path to TidalUrls.API_BASE. getImage turns a string image id into a sized image link. clone
 * copies the header, falling back to a JSON round trip.
 */
package com.zentalia.lpmstidal.bean;

import com.zentalia.lpmstidal.utils.TidalUrls;
import android.text.TextUtils;

import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.lpmdpkit.bean.LPPlayHeader;

public class TidalHeader extends LPPlayHeader implements Cloneable {
    public boolean hasPlaylists;

    public String name;
    
    public Object image;
    
    
    public boolean hasArtists;
    
    public boolean hasAlbums;
    
    public boolean hasTracks;
    
    public boolean hasVideos;
    
    public boolean isAddToPlaylists;
    
    public boolean isMyPlaylists;
    
    public String itemsIds;
    
    public String artistBio;
    
    public boolean isUserInfo;

    private String path;
    /**
     * Starts as HOME, and setLayoutType skips null or empty input, so the last non-empty value (or
     * HOME) is kept.
     */
    private String layoutType = TidalLayoutType.HOME;

    /**
     * path stays null until setPath gets a non-empty value, so this then ends in "null".
     */
    public String getCurrentUrl() {
        return TidalUrls.API_BASE + path;
    }

    public Object getImage() {
        return getImage(320, 320);
    }

    /**
     * A String image is treated as an id whose hyphens become path slashes, e.g. "ab-cd" at
     * 640x480 gives .../images/ab/cd/640x480.jpg. Any other value, including null, is returned
     * unchanged.
     */
    public Object getImage(int width, int height) {
        return this.image instanceof String ? "https://resources.tidal.com/images/" + ((String) this.image).replace("-", "/") + "/" + width + "x" + height + ".jpg" : this.image;
    }

    public void setLayoutType(String layoutType) {
        if (TextUtils.isEmpty(layoutType)) return;
        this.layoutType = layoutType;
    }

    public void setPath(String path) {
        if (TextUtils.isEmpty(path)) return;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getLayoutType() {
        return layoutType;
    }

    /**
     * Holds the layout names meant for setLayoutType. It is an inner, non-static class, but its
     * compile-time constants are read without an instance.
     */
    public class TidalLayoutType {
        public static final String HOME = "Home";
        public static final String MY_MUSIC = "My Music";
        public static final String WHATS_NEW = "What's New";
        public static final String TIDAL_RISING = "TIDAL Rising";
        public static final String GENRES = "Genres";
        public static final String TRACKS = "Tracks";
        public static final String ARTISTS = "Artists";
        public static final String ALBUMS = "Albums";
        public static final String PLAY_LISTS = "Playlists";
        public static final String SIMILAR = "Similar";
        public static final String BIOGRAPHY = "Biography";
        public static final String SEARCH = "Search";
    }

    @Override
    public TidalHeader clone() {
        try {
            Object o = super.clone();
            return (TidalHeader) o;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Falls back to a JSON round-trip copy when shallow cloning fails
        TidalHeader tidalHeader = GsonUtils.fromJson(GsonUtils.toJson3(this), TidalHeader.class);
        // A null parse result returns this same instance, so the caller may end up sharing state
        // with the original.
        return tidalHeader == null ? this : tidalHeader;
    }
}
