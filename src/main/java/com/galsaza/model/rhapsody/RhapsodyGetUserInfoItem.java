package com.galsaza.model.rhapsody;

import org.json.JSONObject;

/**
 * The Napster account as the speaker reports it: its state message ("Auto_Define" when signed
 * in, "not login" otherwise), user name and password, subscription state and whether it is
 * suspended.
 */
public class RhapsodyGetUserInfoItem {
    public String msg = "";
    public String username = "";
    public String passwd = "";
    public String state = "";
    public boolean isSuspended = false;

    /** The account from the speaker's JSON answer. */
    public static RhapsodyGetUserInfoItem fromJson(JSONObject json) {
        RhapsodyGetUserInfoItem item = new RhapsodyGetUserInfoItem();
        item.msg = json.optString("msg");
        item.username = json.optString("username", json.optString("user_name"));
        item.passwd = json.optString("passwd");
        item.state = json.optString("state");
        item.isSuspended = json.optBoolean("isSuspended", json.optBoolean("suspended"));
        return item;
    }
}
