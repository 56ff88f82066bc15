package com.zentalia.amazonmusic_library.bean;

/**
 * What plays an item of an Amazon Music page: its own address, whether it is explicit, its track definition and the chunk of its tracks.
 */
public class PlayableBean {
    private String self;
    private boolean isExplicit;
    private Object trackDefinition;
    private TrackPointer naturalTrackPointer;

    public String getSelf() {
        return self;
    }

    public boolean getIsExplicit() {
        return isExplicit;
    }

    public Object getTrackDefinition() {
        return trackDefinition;
    }

    public TrackPointer getNaturalTrackPointer() {
        return naturalTrackPointer;
    }

    /** Points at the chunk that holds the tracks. */
    public static class TrackPointer {
        private String chunk;

        public String getChunk() {
            return chunk;
        }
    }
}
