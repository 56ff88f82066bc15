/*
 * Carries one TIDAL list entry on top of LPPlayItem: its id, type, media flags, paging offset and
 * the search URL it came from, with the artist id kept behind accessors. clone returns a shallow
 * copy, or a JSON round-trip copy if that throws.
 */
package com.zentalia.lpmstidal.bean;

import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.lpmdpkit.bean.LPPlayItem;

public class TidalPlayItem extends LPPlayItem implements Cloneable{
    public String uuid;
    public String type;
    public boolean isMaster;
    public boolean isVideo;
    public int numberOfTracks;
    public boolean explicit;
    public int offset;
    public boolean publicPlaylist;
    public String currentSearchUrl;
    public boolean hideIcon;
    private String artistId;

    public String getArtistId() {
        return artistId;
    }

    public void setArtistId(String artistId) {
        this.artistId = artistId;
    }

    @Override
    public TidalPlayItem clone() {
        try {
            Object o = super.clone();
            return (TidalPlayItem) o;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Falls back to a JSON round-trip copy when shallow cloning fails
        TidalPlayItem playItem = GsonUtils.fromJson(GsonUtils.toJson3(this), TidalPlayItem.class);
        // If the round trip yields null, the original object is returned rather than a copy.
        return playItem == null ? this : playItem;
    }
}
