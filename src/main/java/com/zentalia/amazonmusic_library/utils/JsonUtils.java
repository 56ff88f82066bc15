package com.zentalia.amazonmusic_library.utils;

import com.google.gson.Gson;

/**
 * Turns JSON into beans and beans into JSON.
 */
public class JsonUtils {
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
