/*
 * Wraps Gson for converting objects to and from JSON using field names exactly as declared,
 * turning parse failures into a null result that is logged with its stack trace.
 */
package com.zentalia.lpmdpkit.utils;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;

public class GsonUtils {

    /**
     * On failure the return is an error message rather than JSON, so callers can only tell it
     * apart by its toJson error = prefix.
     */
    public static String toJson3(Object object) {
        try {
            return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create().toJson(object);
        } catch (Exception e) {
            e.printStackTrace();
            return "toJson error = " + e.getMessage();
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();
        try {
            // Non-empty input is trimmed; null or empty input is passed on unchanged, for which
            // Gson returns null.
            return gson.fromJson(TextUtils.isEmpty(json) ? json : json.trim(), clazz);
        } catch (Exception e) {
            e.printStackTrace();
            // Stack frames are put one per line by replacing the commas in the array's text form.
            Log.e("GsonCore", e.toString() + "\n" + Arrays.toString(e.getStackTrace()).replace(",", "\n"));
            return null;
        }
    }

    /**
     * Takes a TypeToken so generic targets such as a list of beans keep their element type; a null
     * token logs and returns null.
     */
    public static <T> T fromModelJson(String json, TypeToken<T> token) {
        if (token == null) {
            Log.e("GsonCore", "GsonGore --> fromModelJson: error: Gson解析所需的 OFRModel TypeToken 不可为空");
            return null;
        }

        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();
        try {
            return gson.fromJson(TextUtils.isEmpty(json) ? json : json.trim(), token.getType());
        } catch (Exception e) {
            Log.e("GsonCore", "GsonGore --> fromModelJson: error: " + e.toString() + "\n" + Arrays.toString(e.getStackTrace()).replace(",", "\n"));
            return null;
        }
    }
}
