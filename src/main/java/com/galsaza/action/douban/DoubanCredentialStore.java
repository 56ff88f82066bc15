package com.galsaza.action.douban;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsaza.app.WAApplication;

/**
 * The Douban account last signed in with, kept in the preferences for the login form.
 */
public class DoubanCredentialStore {
    private static final String PREFS = "douban_login";

    private static SharedPreferences prefs() {
        return WAApplication.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** {username, password}; an entry is null when none was stored. */
    public static String[] load() {
        return new String[]{prefs().getString("username", null), prefs().getString("password", null)};
    }

    public static void save(String username, String password) {
        prefs().edit().putString("username", username).putString("password", password).apply();
    }
}
