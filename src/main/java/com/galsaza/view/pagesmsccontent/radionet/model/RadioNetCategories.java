package com.galsaza.view.pagesmsccontent.radionet.model;

/**
 * The kinds of radio.net entries, as {@link RadioItem#dataType} holds them and as category
 * requests name them.
 */
public class RadioNetCategories {
    public static final String STATION = "station";
    public static final String PODCAST = "podcast";
    public static final String TYPE_EPISODE = "episode";
    /** An editors' pick that opens a further list. */
    public static final String EXPANDABLE = "expandable";
    /** The signed-in user's favourite podcasts. */
    public static final String FAVOURITE_PODCASTS = "podcast";
}
