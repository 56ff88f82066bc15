package com.galsaza.model.newiheartradio;

import org.json.JSONObject;

/**
 * The service's answer to creating an account: success, and when it failed, the description of
 * the error to show.
 */
public class NIHRSignUpItem {
    public boolean success = false;
    public String errors_description = "";

    /**
     * An answer with an "errors" list failed, and its first description is kept; any other answer
     * succeeded.
     */
    public static NIHRSignUpItem fromJson(JSONObject json) {
        NIHRSignUpItem item = new NIHRSignUpItem();
        if (json.has("errors")) {
            item.success = false;
            org.json.JSONArray errors = json.optJSONArray("errors");
            if (errors != null && errors.length() > 0) {
                JSONObject first = errors.optJSONObject(0);
                item.errors_description = first == null ? errors.optString(0) : first.optString("description");
            }
        } else {
            item.success = true;
        }
        return item;
    }
}
