package com.zentalia.amazonmusic_library.bean;

/**
 * A track of an Amazon Music page: title, artist, image, audio address with its expiry, tag, whether explicit, and the key of an error report.
 */
public class TrackDefintionInfo {
    private String title;
    private Artist artist;
    private ImageBean image;
    private Audio audio;
    private String trackTag;
    private boolean isExplicit;
    private Object error;

    public String getTitle() {
        return title;
    }

    public Artist getArtist() {
        return artist;
    }

    public ImageBean getImage() {
        return image;
    }

    public Audio getAudio() {
        return audio;
    }

    public String getTrackTag() {
        return trackTag;
    }

    public boolean getIsExplicit() {
        return isExplicit;
    }

    public Object getError() {
        return error;
    }

    /** The artist of a track. */
    public static class Artist {
        private String name;

        public String getName() {
            return name;
        }
    }

    /** The audio of a track and when its address expires. */
    public static class Audio {
        private String uri;
        private String expires;

        public String getUri() {
            return uri;
        }

        public String getExpires() {
            return expires;
        }
    }
}
