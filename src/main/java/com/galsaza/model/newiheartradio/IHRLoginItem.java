package com.galsaza.model.newiheartradio;

import org.json.JSONObject;

/**
 * A sign-in made from the app: the speaker's answer (session and profile) together with the
 * e-mail, account and password the user typed, kept per speaker by IHeartRadioUserManager.
 */
public class IHRLoginItem extends NIHeartRadioGetUserInfoItem {
    private static final long serialVersionUID = 1L;

    public String email = "";
    public String account = "";
    public String password = "";

    /** Reads the speaker's JSON answer to a sign-in. */
    public static IHRLoginItem fromJson(JSONObject json) {
        IHRLoginItem item = new IHRLoginItem();
        item.fill(json);
        return item;
    }
}
