package com.jaltalor.platform.player.audio.entity;

/**
 * Something the phone's player can play: an id, a title and the URL of the audio.
 */
public class Playable {
    private String id;
    private String title;
    private String url;

    public Playable() {
    }

    public Playable(String id, String title, String url) {
        this.id = id;
        this.title = title;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
