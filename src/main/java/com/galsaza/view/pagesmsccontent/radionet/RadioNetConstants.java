package com.galsaza.view.pagesmsccontent.radionet;

/**
 * Category ids of the radio.net browse pages.
 */
public class RadioNetConstants {
    /** The view over all categories (genres, topics, countries...). */
    public static final String ALL_CATEGORY = "all";
    /** The id the all-categories view sends for its by-country listing. */
    public static final String ALL_CATEGORY_QUERY = "country";
    /** The city category, whose by-country listing is requested as {@link #DEFAULT_CATEGORY}. */
    public static final String SPECIAL_CATEGORY = "city";
    public static final String DEFAULT_CATEGORY = "country";
}
