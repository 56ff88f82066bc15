/*
 * Wraps one lazily built Gson instance that can turn an Android Bundle into a JSON object and
 * back. The methods ending in 2 catch every exception, log a shortened copy of the input through
 * Logger2 and return null, so null stands for both no result and failure. A value's type travels
 * inside the bundle as a companion string entry keyed "__DTYPE__" plus the value's key; the
 * serializer reads it and the deserializer writes it back unchanged.
 */
package com.jaltalor.platform.player.audio.helper;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GsonHelper {

    /**
     * Built on the first getGson call and reused by every later call.
     */
    private static Gson gson = null;

    public static String toJson2(Object obj) {
        try {
            return getGson().toJson(obj);
        } catch (Exception e) {
            Logger2.warn("GsonHelper", "toJson()", obj, e.getMessage());
        }
        return null;
    }

    public static <T> T fromJson2(String json, Class<T> clazz) {
        try {
            return getGson().fromJson(json, clazz);
        } catch (Exception e) {
            Logger2.warn("GsonHelper", "fromJson()", toLogString(json), clazz, e.getMessage());
        }
        return null;
    }

    public static <T> List<T> fromJsonArray2(String json, Class<T> clazz) {
        try {
            List<T> list = new ArrayList<>();
            // The array is parsed once and each element is mapped on its own; one bad element
            // fails the whole call and gives null, not a partial list.
            JsonArray jsonArray = new JsonParser().parse(json).getAsJsonArray();
            for (JsonElement element : jsonArray) {
                list.add(getGson().fromJson(element, clazz));
            }
            return list;
        } catch (Exception e) {
            Logger2.warn("GsonHelper", "fromJsonArray()", toLogString(json), clazz, e.getMessage());
        }
        return null;
    }


    public static Gson getGson() {
        if (gson != null) return gson;
        GsonBuilder b = new GsonBuilder();
        // A serializer and a deserializer are registered separately for the same type, one for
        // each direction.
        b.registerTypeAdapter(Bundle.class, new BundleSerializer());
        b.registerTypeAdapter(Bundle.class, new BundleDeserializer());
        gson = b.create();
        return gson;
    }

    private static Object toLogString(String json) {
        // Caps logged input at 100 characters: a 250-character string logs as its first 100, a
        // 40-character one in full.
        if (json == null) return "json is Null!!!";
        if (json.length() < 100) return json;
        return json.substring(0, Math.min(json.length(), 100));
    }

    // Keys prefixed with "__DTYPE__" hold the value type of the matching key.
    public static class BundleDeserializer implements JsonDeserializer<Bundle> {
        @Override
        public Bundle deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            JsonObject bObj = json.getAsJsonObject();
            Bundle b = new Bundle();
            // The marker is looked up with bObj.get, so it does not matter whether it comes before
            // or after its value in the JSON.
            for (Map.Entry<String, JsonElement> entry : bObj.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith("__DTYPE__")) {
                    // Markers go back in as plain strings, so a later serialize of this Bundle
                    // finds the same type names.
                    b.putString(key, bObj.get(key).getAsString());
                    continue;
                }
                // A non-marker key without a matching "__DTYPE__" entry is read back as a
                // string.
                JsonElement dataType = bObj.get("__DTYPE__" + key);
                String dataTypeId = dataType == null ? null : dataType.getAsString();
                if ("int".equals(dataTypeId)) {
                    b.putInt(key, bObj.get(key).getAsInt());
                } else if ("long".equals(dataTypeId)) {
                    b.putLong(key, bObj.get(key).getAsLong());
                } else if ("boolean".equals(dataTypeId)) {
                    b.putBoolean(key, bObj.get(key).getAsBoolean());
                } else {
                    b.putString(key, bObj.get(key).getAsString());
                }
            }
            return b;
        }
    }

    public static class BundleSerializer implements JsonSerializer<Bundle> {
        @Override
        public JsonElement serialize(Bundle b, Type type, JsonSerializationContext context) {
            JsonObject bObj = new JsonObject();
            for (String key : b.keySet()) {
                if (key.startsWith("__DTYPE__")) {
                    bObj.addProperty(key, b.getString(key));
                    continue;
                }
                // Example: a Bundle with count=3 and __DTYPE__count="int" becomes
                // {"count":3,"__DTYPE__count":"int"}, and deserialize reads count back with
                // putInt.
                String dataTypeId = b.getString("__DTYPE__" + key);
                if ("int".equals(dataTypeId)) {
                    bObj.addProperty(key, b.getInt(key));
                } else if ("long".equals(dataTypeId)) {
                    bObj.addProperty(key, b.getLong(key));
                } else if ("boolean".equals(dataTypeId)) {
                    bObj.addProperty(key, b.getBoolean(key));
                } else {
                    // Any other type id, or none, writes the value through getString, which yields
                    // null for a value not stored as a string, so such values need a marker to
                    // survive the round trip.
                    bObj.addProperty(key, b.getString(key));
                }
            }
            return bObj;
        }
    }
}
