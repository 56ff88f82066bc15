package com.zentalia.amazonmusic_library.utils;

/**
 * Builds the query part of an Amazon Music address.
 */
public class UrlUtils {

    /**
     * The query for a node description: a description with its own query ("list?x=1") gives that
     * query ("?x=1"), any other is sent as the node key ("?node=KEY", without its "#").
     */
    public static String buildQuery(String description) {
        if (description == null || description.isEmpty()) {
            return "";
        }
        int index = description.indexOf('?');
        if (index >= 0) {
            return description.substring(index);
        }
        try {
            return "?node=" + java.net.URLEncoder.encode(description.replace("#", ""), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
