package com.galsaza.action.tuneIn;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The TuneIn tokens of each speaker (by uuid): access token, refresh token and lifetime, kept in
 * the preferences.
 */
public class TuneInTokenStore {
    private static final String PREFS = "tunein_tokens";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void saveToken(Context context, String uuid, String token, String refreshToken, int expiresIn) {
        prefs(context).edit()
                .putString(uuid + ".token", token == null ? "" : token)
                .putString(uuid + ".refresh", refreshToken == null ? "" : refreshToken)
                .putString(uuid + ".expires", String.valueOf(expiresIn))
                .apply();
    }

    /** {token, refresh token, lifetime} of the speaker, null when none are stored. */
    public static String[] getToken(Context context, String uuid) {
        SharedPreferences p = prefs(context);
        if (!p.contains(uuid + ".token")) {
            return null;
        }
        return new String[]{p.getString(uuid + ".token", ""), p.getString(uuid + ".refresh", ""),
                p.getString(uuid + ".expires", "0")};
    }

    /** Forgets the tokens of the speaker. */
    public static void clearToken(Context context, String uuid) {
        prefs(context).edit().remove(uuid + ".token").remove(uuid + ".refresh").remove(uuid + ".expires").apply();
    }
}
