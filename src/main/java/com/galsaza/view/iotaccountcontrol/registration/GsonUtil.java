/*
 * Thin wrappers around Gson that parse JSON into a given class or into a HashMap, and serialize
 * objects. Each parser logs the error and returns null instead of throwing.
 */
package com.galsaza.view.iotaccountcontrol.registration;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galsaza.action.log.AppLogger;

import java.lang.reflect.Type;
import java.util.HashMap;

public class GsonUtil {
    private static String logTag = "a";

    /**
     * A new Gson is built on each call. A null or empty string also yields null, because Gson
     * returns null for empty input.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        Gson gson = new Gson();
        try {
            T data = gson.fromJson(json, clazz);
            return data;
        } catch (Exception e) {
            AppLogger.warn("MUZO-UI","GsonUtil --> parseJsonToBean(): error: " + e.getMessage());
            return null;
        }

    }

    public static String toJson4(Object object) {
        return new Gson().toJson(object);
    }

    /**
     * Values typed as Object follow Gson's defaults: numbers become Double, so {"a":1} maps a to
     * 1.0, and nested objects become maps.
     */
    public static HashMap<String, Object> parseJsonToMap2(String json) {
        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String,Object>>(){}.getType();
        try {
            HashMap<String,Object> map = (HashMap<String,Object>) gson.fromJson(json, type);
            return map;
        } catch (Exception e) {
            Log.d (logTag,"GsonUtil --> parseJsonToMap(): error: " + e.getMessage());
            return null;
        }

    }

}
