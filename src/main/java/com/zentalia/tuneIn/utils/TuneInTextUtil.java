package com.zentalia.tuneIn.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsaza.action.tuneIn.TuneInTokenStore;
import com.zentalia.tuneIn.bean.callback.RefreshTokenCallBack;

/**
 * The TuneIn values the app keeps: the speaker (uuid) TuneIn is bound to, the access token in use,
 * and the tokens stored per speaker; and the cleaning of TuneIn addresses.
 */
public class TuneInTextUtil {
    private static final String PREFS = "tunein_account";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_TOKEN = "auth_token";
    private static String uuid = "";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Loads the bound speaker into memory. */
    public static void apply(Context context) {
        uuid = prefs(context).getString(KEY_UUID, "");
    }

    /** Binds TuneIn to the speaker uuid. */
    public static void saveUuid(Context context, String deviceUuid) {
        uuid = deviceUuid == null ? "" : deviceUuid;
        prefs(context).edit().putString(KEY_UUID, uuid).apply();
    }

    /** Sets the access token in use (empty to forget it). */
    public static void resetToken(Context context, String token) {
        prefs(context).edit().putString(KEY_TOKEN, token == null ? "" : token).apply();
    }

    /** Forgets the bound speaker and the token in use. */
    public static void clear(Context context) {
        uuid = "";
        prefs(context).edit().clear().apply();
    }

    /** The tokens stored for the speaker uuid, null when none are. */
    public static RefreshTokenCallBack getRefreshToken(Context context, String deviceUuid) {
        String[] tokens = TuneInTokenStore.getToken(context, deviceUuid);
        if (tokens == null) {
            return null;
        }
        int expires;
        try {
            expires = Integer.parseInt(tokens[2]);
        } catch (NumberFormatException e) {
            expires = 0;
        }
        return new RefreshTokenCallBack(new RefreshTokenCallBack.Auth(tokens[0], tokens[1], expires));
    }

    /** The access token in use, as queues carry it (empty when signed out). */
    public static String getLoginInfo(Context context) {
        return prefs(context).getString(KEY_TOKEN, "");
    }

    /** A TuneIn address as XML carries it, with its entities turned back into characters. */
    public static String formatText(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
