package com.galsaza.action.douban;

import com.galsaza.app.WAApplication;

import android.content.Context;

/**
 * The Douban sign-in of the app: clearing it forgets the stored account, so the login form
 * starts empty after the speaker reports that it is signed out.
 */
public class DoubanSession {
    public static void clear() {
        WAApplication.instance.getSharedPreferences("douban_login", Context.MODE_PRIVATE).edit().clear().apply();
    }
}
