package com.galsaza.view.pagesmsccontent.radionet.model;

/**
 * The orders and groupings of radio.net list requests, sent as the request's type.
 */
public class RadioNetTypes {
    public static final String DEFAULT = "";
    public static final String ALPHABETICAL = "alphabetical";
    public static final String MOST_HEARD = "rank";
    public static final String FAMILY = "family";
    public static final String TYPE_CITIES = "city";
    public static final String TYPE_COUNTRIES = "country";
}
