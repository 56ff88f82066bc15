package com.zentalia.amazonmusic_library.bean;

/**
 * An image of an Amazon Music item: its address.
 */
public class ImageBean {
    private String uri;

    public String getUri() {
        return uri;
    }
}
