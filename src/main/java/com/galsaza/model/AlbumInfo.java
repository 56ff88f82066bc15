/*
 * Serializable track/album record used for sorting, with public fields that callers read and write
 * directly. It is filled in one of three ways: by copying another AlbumInfo, from a UPnP
 * MusicTrack, or from a DIDL Item through convertFromItem. That last path tags the record with
 * sourceType "UPnPServer". The parse overloads that take a sourceType run the plain parse first
 * and then overwrite sourceType. Most String fields start as "" rather than null, but the fields
 * declared after presetIndex start as null.
 */
package com.galsaza.model;

import com.galsaza.view.pagesmsccontent.mymusic.sortcharacters.SortModel;

import java.io.Serializable;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;
import org.lanvalia.mediaserver.utils.DIDLContentScanner;

public class AlbumInfo extends SortModel implements Serializable {
    public String local_id = "";
    public String title = "";// 音乐名字
    public String album = "";// 专辑名字
    public String creator = "";
    public String artist = "";
    public String albumArtURI = "";// 专辑url
    public String playUri = "";// 音乐url
    /**
     * Starts at 1 rather than 0.
     */
    public long duration = 1;// 音乐时间总长
    public int songCount = 0;// 音乐数量
    public String sourceType = "";
    public int pick_count = 0;// 收藏数
    public int bitrate = 0;// 码率

    /**
     * Stored as a String, default "0". The MusicTrack parse always leaves it as "".
     */
    public String track = "0";
    public String desc = "";
    public String source = "";// 默认为空，资源来源平台
    public int quality = 0;
    public String family = "";
    public String subid = "";
    public int skiplimit = 0;
    public String tuneIn_songid = "";

    public String searchUrl = "";
    public long song_id = 0;
    public String prime_id = "";
    public long Singer_ID = 0;
    public String Format = "";
    public String Size = "";
    public String Type_Description = "";
    public int type = 0;
    public long album_id = 0;
    public String publish_time = "";
    public String song_ids = "";
    public int iMoreStatus = 0;
    public String playErrorCode;
    public String playErrorMessage;
    public String canPlay;
    public String isLive;
    public int    presetIndex = 0;

    public String        id;
    public String        image;
    public String        isFollowing;
    public String        followUrl;
    public String        subtitle;
    public boolean       isVideo;

    /**
     * Copies a fixed subset of fields from info. local_id, songCount, desc, source, family,
     * iMoreStatus, presetIndex and id keep their current values. A null info leaves everything
     * unchanged.
     */
    public void parse(AlbumInfo info) {
        if (info == null)
            return;
        try {
            this.title = info.title;
            this.album = info.album;
            this.creator = info.creator;
            this.artist = info.artist;
            this.albumArtURI = info.albumArtURI;

            this.playUri = info.playUri;
            this.duration = info.duration;
            this.sourceType = info.sourceType;
            this.pick_count = info.pick_count;
            this.bitrate = info.bitrate;
            this.publish_time = info.publish_time;
            this.song_id = info.song_id;
            this.prime_id = info.prime_id;
            this.Singer_ID = info.Singer_ID;
            this.Format = info.Format;
            this.Size = info.Size;
            this.Type_Description = info.Type_Description;
            this.type = info.type;
            this.album_id = info.album_id;
            this.song_ids = info.song_ids;
            this.track = info.track;
            this.quality = info.quality;
            this.subid = info.subid;
            this.playErrorCode = info.playErrorCode;
            this.playErrorMessage = info.playErrorMessage;
            this.canPlay = info.canPlay;
            this.isLive = info.isLive;
            this.image = info.image;
            this.isFollowing = info.isFollowing;
            this.followUrl = info.followUrl;
            this.tuneIn_songid = info.tuneIn_songid;
            this.subtitle = info.subtitle;
            this.searchUrl = info.searchUrl;
            this.isVideo = info.isVideo;
            this.skiplimit = info.skiplimit;
        } catch (Exception e) {
        }
    }

    /**
     * sourceType is set after the copy, so the argument wins over the value taken from info.
     */
    public void parse(AlbumInfo info, String sourceType) {
        this.parse(info);
        this.sourceType = sourceType;
    }

    public void parse(MusicTrack musicTrack, String sourceType) {
        this.parse(musicTrack);
        this.sourceType = sourceType;
    }

    /**
     * Reads all values first and assigns them afterwards. An exception while reading, such as a
     * property with a null value, is printed and leaves every field untouched.
     */
    public void parse(MusicTrack musicTrack) {
        if (musicTrack == null)
            return;
        try {
            String title = musicTrack.getTitle();
            String creator = musicTrack.getCreator();
            String album = musicTrack.getAlbum();
            String artist = "";
            String albumarturi = "";

            // artists joined with ';'
            PersonWithRole[] pwrs = musicTrack.getArtists();
            if (pwrs != null && pwrs.length > 0) {
                for (int i = 0; i < pwrs.length; i++) {
                    if (i == pwrs.length - 1) {
                        artist += pwrs[i].getName();
                    } else {
                        artist += pwrs[i].getName() + ";";
                    }
                }
            }

            // Takes the first property whose descriptor name matches "albumarturi" in any letter
            // case, and stops there.
            for (DIDLObject.Property p : musicTrack.getProperties()) {
                if (p.getDescriptorName().toLowerCase().equals("albumarturi")) {
                    albumarturi = p.getValue().toString();
                    break;
                }
            }

            // Only non-null values overwrite. A track with a null title keeps the existing title.
            if (title != null && !title.equals(this.title)) {
                this.title = title;
            }
            if (creator != null && !creator.equals(this.creator)) {
                this.creator = creator;
            }
            if (album != null && !album.equals(this.album)) {
                this.album = album;
            }
            // artist and albumarturi start as "", so they are never null. A track with no artists
            // replaces artist with "", and one without the property clears albumArtURI.
            if (artist != null && !artist.equals(this.artist)) {
                this.artist = artist;
            }
            if (albumarturi != null && !albumarturi.equals(this.albumArtURI)) {
                this.albumArtURI = albumarturi;
            }

            // The net result is track = "". For example, "0" becomes "" and "" stays "".
            String track = this.track;
            if (!"".equals(track)) {
                track = "";
            }
            this.track = track;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves out several fields, including local_id, pick_count, bitrate, songCount and isVideo.
     */
    public String toString() {
        return "AlbumInfo [title=" + title + ", album=" + album + ", creator=" + creator + ", artist=" + artist + ", albumArtURI=" + albumArtURI + ", playUri=" + playUri + ", duration=" + duration + ", sourceType=" + sourceType +
                ", song_id=" + song_id + ", Singer_ID=" + Singer_ID + ", Format=" + Format + ", Size=" + Size + ", publish_time=" + publish_time + ", Type_Description=" + Type_Description +
                ", type=" + type + ", album_id=" + album_id + ", track=" + track +
                ", quality=" + quality + ", playErrorCode=" + playErrorCode + ", playErrorMessage=" + playErrorMessage + ", canPlay=" + canPlay + ", isLive=" + isLive + ", image=" + image +
                ", isFollowing=" + isFollowing + ", followUrl=" + followUrl + ", tuneIn_songid=" + tuneIn_songid + ", subtitle=" + subtitle + "]";
    }

    /**
     * Delegates to SortModel, so no field-by-field comparison is added here.
     */
    public boolean equals(Object o) {
        return super.equals(o);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbumArtURI() {
        return albumArtURI;
    }

    public void setAlbumArtURI(String albumArtURI) {
        this.albumArtURI = albumArtURI;
    }

    public String getPlayUri() {
        return playUri;
    }

    public void setPlayUri(String playUri) {
        this.playUri = playUri;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public void setPick_Count(int count) {
        this.pick_count = count;
    }

    public int getPick_Count() {
        return this.pick_count;
    }

    // Bitrate
    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getBitrate() {
        return bitrate;
    }

    // track
    public String getTracks() {
        return track;
    }

    /**
     * Returns null for a null item. Only creator is defaulted to "" when the scanner gives null.
     * album and albumArtURI are stored exactly as the scanner returns them, and artist is a copy
     * of creator.
     */
    public static AlbumInfo convertFromItem(Item item) {
        if (item == null) return null;

        AlbumInfo moi = new AlbumInfo();
        moi.title = item.getTitle();
        moi.creator = DIDLContentScanner.getMediaInfo(item, DIDLContentScanner.ENUMNASMEDIAINFOTYPE.ARTIST);
        if (moi.creator == null) moi.creator = "";
        moi.artist = moi.creator;
        moi.sourceType = "UPnPServer";
        moi.playUri = DIDLContentScanner.getPlayUrl(item);
        moi.album = DIDLContentScanner.getMediaInfo(item, DIDLContentScanner.ENUMNASMEDIAINFOTYPE.ALBULM);
        moi.albumArtURI = DIDLContentScanner.getAlbumArtUri(item);
        return moi;
    }
}
