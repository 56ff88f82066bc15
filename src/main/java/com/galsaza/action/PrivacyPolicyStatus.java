package com.galsaza.action;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsaza.app.WAApplication;

/**
 * Whether the user has accepted the privacy policy, kept in the app's preferences.
 */
public class PrivacyPolicyStatus {

    private static final String PREFS_NAME = "privacy_policy";
    private static final String KEY_ACCEPTED = "accepted";

    private static SharedPreferences prefs() {
        return WAApplication.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void savePrivacyPolicyStatus(boolean accepted) {
        prefs().edit().putBoolean(KEY_ACCEPTED, accepted).apply();
    }

    /** True once the policy has been accepted; false before. */
    public static boolean getPrivacyPolicyStatus() {
        return prefs().getBoolean(KEY_ACCEPTED, false);
    }
}
