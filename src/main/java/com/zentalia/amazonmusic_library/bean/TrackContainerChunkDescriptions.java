package com.zentalia.amazonmusic_library.bean;

/**
 * A chunk of a track container: the keys of its track instances.
 */
public class TrackContainerChunkDescriptions {
    private java.util.List<String> trackInstances;

    public java.util.List<String> getTrackInstances() {
        return trackInstances;
    }
}
