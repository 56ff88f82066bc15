/*
 * Converts between JSON and objects with Gson, keeping JSON keys identical to Java field names,
 * and builds a new Gson on every call. The parse methods trim non-empty input and, on malformed
 * JSON, log the error and return null instead of throwing. The Response variants read the body
 * first, which consumes it.
 */
package com.zentalia.statisticslibrary.utils;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.Response;

public class GsonCore {

    private static final String TAG = "GsonCore";

    public static String toJson(Object object) {
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                .create()
                .toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> tClass) {
        final Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();
        try {
            // Null or empty input makes Gson return null without an exception.
            return gson.fromJson(!TextUtils.isEmpty(json) ? json.trim() : json, tClass);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString() + "\n" + Arrays.toString(e.getStackTrace()).replace(",", "\n"));
            return null;
        }
    }

    /**
     * Throws IOException only while reading the body. A null response or null body parses as null.
     */
    public static <T> T fromResponse(Response response, Class<T> tClass) throws IOException {
        String json = null;
        if (response != null && response.body() != null) {
            json = response.body().string();
        }
        return fromJson(!TextUtils.isEmpty(json) ? json.trim() : json, tClass);
    }

    /**
     * Takes a TypeToken so that generic targets such as lists keep their element type. A null
     * token returns null without parsing.
     */
    public static <T> T fromModelJson(String json, TypeToken<T> modelType) {
        if (modelType == null) {
            Log.e(TAG, "GsonGore --> fromModelJson: error: Gson解析所需的 OFRModel TypeToken 不可为空");
            return null;
        }
        final Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();
        try {
            return gson.fromJson(!TextUtils.isEmpty(json) ? json.trim() : json, modelType.getType());
        } catch (Exception e) {
            Log.e(TAG, "GsonGore --> fromModelJson: error: " + e.toString() + "\n" + Arrays.toString(e.getStackTrace()).replace(",", "\n"));
            return null;
        }
    }

    public static <T> T fromModelResponse(Response response, TypeToken<T> modelType) throws IOException {
        String json = null;
        if (response != null && response.body() != null) {
            json = response.body().string();
        }
        return fromModelJson(!TextUtils.isEmpty(json) ? json.trim() : json, modelType);
    }

}
