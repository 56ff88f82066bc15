package com.galsaza.model.newiheartradio;

import org.json.JSONObject;

/**
 * The iHeartRadio account of a speaker as the speaker reports it (GetUserInfo): the state message,
 * the user's name, profile id and session id, and customRadio, "1" when explicit custom radio
 * content is allowed and "0" when it is not.
 */
public class NIHeartRadioGetUserInfoItem extends IHRLoginResult {
    private static final long serialVersionUID = 1L;

    public String name = "";
    public String profileId = "";
    public String customRadio = "0";

    /** Reads the speaker's JSON answer; a missing field keeps its default. */
    public static NIHeartRadioGetUserInfoItem fromJson(JSONObject json) {
        NIHeartRadioGetUserInfoItem item = new NIHeartRadioGetUserInfoItem();
        item.fill(json);
        return item;
    }

    /** Copies the fields the answer holds into this item. */
    protected void fill(JSONObject json) {
        msg = json.optString("msg", msg);
        name = json.optString("name", json.optString("user_name", name));
        profileId = json.optString("profileId", profileId);
        sessionId = json.optString("sessionId", sessionId);
        customRadio = json.optString("customRadio", customRadio);
    }

    @Override
    public String toString() {
        return "NIHeartRadioGetUserInfoItem{msg=" + msg + ", name=" + name + ", profileId=" + profileId + "}";
    }
}
