package com.galsaza.action.rhapsody;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsaza.app.WAApplication;
import com.galsaza.model.rhapsody.RhapsodyGetUserInfoItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the Napster accounts: what each speaker reported for each source ("Rhapsody",
 * "AldiLife"), the last such report per source, and the user name and password last typed in for
 * a source (kept in the app's preferences so the sign-in page can fill them in again).
 */
public class RhapsodyAccountManager {

    private static final String PREFS = "rhapsody_account";

    private static RhapsodyAccountManager instance;

    private final Map<String, RhapsodyGetUserInfoItem> deviceUsers = new HashMap<>();
    private final Map<String, RhapsodyGetUserInfoItem> sourceUsers = new HashMap<>();

    public static synchronized RhapsodyAccountManager getInstance() {
        if (instance == null) {
            instance = new RhapsodyAccountManager();
        }
        return instance;
    }

    /** Keeps what the speaker reported for the source; it is also the source's current account. */
    public synchronized void saveUserInfo(RhapsodyGetUserInfoItem item, String deviceKey, String source) {
        deviceUsers.put(deviceKey + "/" + source, item);
        sourceUsers.put(source, item);
    }

    /** The account the speaker reported for the source; an empty one when none is known. */
    public synchronized RhapsodyGetUserInfoItem getUserInfo(String deviceKey, String source) {
        RhapsodyGetUserInfoItem item = deviceUsers.get(deviceKey + "/" + source);
        return item != null ? item : new RhapsodyGetUserInfoItem();
    }

    /** The source's current account (the last one a speaker reported), or null. */
    public synchronized RhapsodyGetUserInfoItem getUserInfo(String source) {
        return sourceUsers.get(source);
    }

    /** Keeps the user name and password typed in for the source. */
    public void save(String username, String password, String source) {
        prefs().edit()
                .putString(source + ".username", username)
                .putString(source + ".passwd", password)
                .apply();
    }

    /** The user name and password last typed in for the source (empty when none). */
    public RhapsodyGetUserInfoItem load(String source) {
        SharedPreferences prefs = prefs();
        RhapsodyGetUserInfoItem item = new RhapsodyGetUserInfoItem();
        item.username = prefs.getString(source + ".username", "");
        item.passwd = prefs.getString(source + ".passwd", "");
        return item;
    }

    private SharedPreferences prefs() {
        return WAApplication.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
