package com.lp.ble.util;

import com.google.gson.Gson;

/**
 * JSON answers of the speaker turned into objects.
 */
public class JsonUtils {

    public static <T> T fromJson(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }
}
