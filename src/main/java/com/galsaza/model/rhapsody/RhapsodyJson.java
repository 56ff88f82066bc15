package com.galsaza.model.rhapsody;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a JSON array of the Napster service's objects into model objects, one per object.
 */
class RhapsodyJson {

    /** Makes one model object of a JSON object. */
    interface Maker<T> {
        T make(JSONObject json);
    }

    /** The model objects of the array's objects, in order; null gives an empty list. */
    static <T> List<T> list(JSONArray array, Maker<T> maker) {
        List<T> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add(maker.make(item));
            }
        }
        return list;
    }
}
