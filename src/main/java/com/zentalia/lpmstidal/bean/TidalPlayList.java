package com.zentalia.lpmstidal.bean;

import android.text.TextUtils;

import com.zentalia.lpmdpkit.bean.LPPlayItem;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a TIDAL list answer (tracks, albums, artists or playlists): its paging values and
 * its items. Items of a playlist or of the favourites wrap the real entry in "item"; both forms
 * are read. {@link #getLPPlayMusicList} turns the page into the play list the screens show.
 */
public class TidalPlayList {
    private int limit;
    private int offset;
    private int totalNumberOfItems;
    private List<ItemsBean> items;

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    public int getTotalNumberOfItems() {
        return totalNumberOfItems;
    }

    public List<ItemsBean> getItems() {
        return items;
    }

    /** The page without the request url, id or my-playlists flag. */
    public LPPlayMusicList getLPPlayMusicList(String type, String title, String layoutType, String path, int headType) {
        return getLPPlayMusicList(type, title, "", "", layoutType, path, false, false, headType);
    }

    /** The page without the request url and my-playlists flag. */
    public LPPlayMusicList getLPPlayMusicList(String type, String title, String id, String layoutType, String path,
                                             boolean hideIcon, int headType) {
        return getLPPlayMusicList(type, title, "", id, layoutType, path, hideIcon, false, headType);
    }

    /**
     * Builds the play list: a TidalHeader (title, id, head type 1 playlists, 2 albums, 3 artists,
     * 5 tracks; layout, path, the url the page came from, the total count) and one TidalPlayItem
     * per item, carrying its offset in the whole list.
     */
    public LPPlayMusicList getLPPlayMusicList(String type, String title, String url, String id, String layoutType,
                                             String path, boolean hideIcon, boolean isMyPlaylists, int headType) {
        TidalHeader header = new TidalHeader();
        header.name = type;
        header.setHeadTitle(title);
        header.setHeadId(id);
        header.setHeadType(headType);
        header.setLayoutType(layoutType);
        header.setPath(path);
        header.setSearchUrl(url);
        header.setMediaSource("Tidal");
        header.setMediaType("Tidal");
        header.setTotalTracks(String.valueOf(totalNumberOfItems));
        header.isMyPlaylists = isMyPlaylists;

        List<LPPlayItem> playItems = new ArrayList<>();
        if (items != null) {
            for (ItemsBean bean : items) {
                ItemsBean entry = bean.item != null ? bean.item : bean;
                TidalPlayItem playItem = entry.toPlayItem();
                playItem.offset = offset;
                playItem.currentSearchUrl = url;
                playItem.hideIcon = hideIcon;
                if (TextUtils.isEmpty(playItem.type)) {
                    playItem.type = bean.type;
                }
                playItems.add(playItem);
            }
        }
        LPPlayMusicList list = new LPPlayMusicList();
        list.setHeader(header);
        list.setList(playItems);
        return list;
    }

    /**
     * One entry: a track, album, artist or playlist (the fields that kind has are set), or a
     * wrapper holding one in {@link #item}.
     */
    public static class ItemsBean {
        private String id;
        private String uuid;
        private String title;
        private String name;
        private long duration;
        private int numberOfTracks;
        private boolean explicit;
        private String audioQuality;
        private String type;
        private String cover;
        private String picture;
        private String squareImage;
        private String image;
        private String url;
        private PersonBean artist;
        private List<PersonBean> artists;
        private AlbumBean album;
        private PersonBean creator;
        private ItemsBean item;

        public String getId() {
            return id;
        }

        public String getUuid() {
            return uuid;
        }

        public String getTitle() {
            return title;
        }

        public String getCover() {
            return cover;
        }

        public String getPicture() {
            return picture;
        }

        public ItemsBean getItem() {
            return item;
        }

        /** TIDAL's image id "ab-cd-..." as its 320x320 picture address; empty for no id. */
        static String imageUrl(String imageId) {
            if (TextUtils.isEmpty(imageId)) {
                return "";
            }
            return "https://resources.tidal.com/images/" + imageId.replace("-", "/") + "/320x320.jpg";
        }

        TidalPlayItem toPlayItem() {
            TidalPlayItem playItem = new TidalPlayItem();
            playItem.uuid = uuid;
            playItem.type = type;
            playItem.setTrackId(!TextUtils.isEmpty(uuid) ? uuid : id);
            playItem.setTrackName(!TextUtils.isEmpty(title) ? title : name);
            playItem.setTrackDuration(duration);
            playItem.numberOfTracks = numberOfTracks;
            playItem.explicit = explicit;
            playItem.isMaster = "HI_RES".equalsIgnoreCase(audioQuality);
            playItem.isVideo = "video".equalsIgnoreCase(type);
            playItem.publicPlaylist = creator == null || TextUtils.isEmpty(creator.id) || "0".equals(creator.id);
            playItem.setTrackUrl(url);
            PersonBean mainArtist = artist != null ? artist : (artists != null && !artists.isEmpty() ? artists.get(0) : null);
            if (mainArtist != null) {
                playItem.setTrackArtist(mainArtist.name);
                playItem.setArtistId(mainArtist.id);
            } else if (!TextUtils.isEmpty(picture) || "artist".equalsIgnoreCase(type)) {
                playItem.setArtistId(id);
            }
            if (album != null) {
                playItem.setAlbumId(album.id);
                playItem.setAlbumName(album.title);
                playItem.setTrackImage(imageUrl(album.cover));
            } else if (!TextUtils.isEmpty(cover)) {
                playItem.setAlbumId(id);
                playItem.setAlbumName(title);
                playItem.setTrackImage(imageUrl(cover));
            }
            if (TextUtils.isEmpty(playItem.getTrackImage())) {
                String imageId = !TextUtils.isEmpty(squareImage) ? squareImage : (!TextUtils.isEmpty(image) ? image : picture);
                playItem.setTrackImage(imageUrl(imageId));
            }
            return playItem;
        }
    }

    /** An artist or a playlist's creator. */
    public static class PersonBean {
        private String id;
        private String name;
    }

    /** The album a track belongs to. */
    public static class AlbumBean {
        private String id;
        private String title;
        private String cover;
    }
}
