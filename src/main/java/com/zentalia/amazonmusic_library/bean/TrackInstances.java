package com.zentalia.amazonmusic_library.bean;

/**
 * An instance of a track on an Amazon Music page: its definition key and the address its playback events go to.
 */
public class TrackInstances {
    public String trackDefinition;
    public String playbackEventCollector;
}
