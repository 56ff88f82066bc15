package com.jaltalor.platform.sdk;

/**
 * Names an album of the service; what the SDK's pages hand on when an album is picked, and what
 * detail, subscribe and purchase queries take.
 */
public class AlbumCore {
    private final String albumId;

    public AlbumCore(String albumId) {
        this.albumId = albumId;
    }

    public String getAlbumId() {
        return albumId;
    }
}
