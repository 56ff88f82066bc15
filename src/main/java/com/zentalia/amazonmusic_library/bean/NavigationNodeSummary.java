package com.zentalia.amazonmusic_library.bean;

/**
 * Where a node of an Amazon Music page leads: its description (the page or node key) and the key of what plays it.
 */
public class NavigationNodeSummary {
    private String description;
    private Object playable;

    public String getDescription() {
        return description;
    }

    public Object getPlayable() {
        return playable;
    }
}
