package com.zentalia.amazonmusic_library.bean;

/**
 * An item of an Amazon Music page: its label, subtitle, artist and image, and the keys of its navigation summary and playable.
 */
public class ItemDescription {
    private String itemLabel;
    private Object subtitle;
    private Object artist;
    private ImageBean image;
    private String navigationNodeSummary;
    private Object playable;

    public String getItemLabel() {
        return itemLabel;
    }

    public Object getSubtitle() {
        return subtitle;
    }

    public Object getArtist() {
        return artist;
    }

    public ImageBean getImage() {
        return image;
    }

    public String getNavigationNodeSummary() {
        return navigationNodeSummary;
    }

    public Object getPlayable() {
        return playable;
    }
}
