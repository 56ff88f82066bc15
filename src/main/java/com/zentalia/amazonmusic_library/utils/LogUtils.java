package com.zentalia.amazonmusic_library.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.zentalia.amazonmusic_library.bean.AMTokenBean;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Amazon Music account kept on the phone: the tokens, the signed-in user and the explicit
 * songs setting, in the app's preferences; the decryption of the tokens a speaker hands out; and
 * the library's log.
 */
public class LogUtils {
    private static final String PREFS = "amazon_music_account";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_EXPLICIT = "explicit";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    /** The stored tokens, null when none are stored. */
    public static AMTokenBean getTokenBean(Context context) {
        String json = prefs(context).getString(KEY_TOKEN, null);
        return json == null ? null : JsonUtils.fromJson(json, AMTokenBean.class);
    }

    /** Stores the tokens; null removes them. */
    public static void saveTokenBean(Context context, AMTokenBean token) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (token == null) {
            editor.remove(KEY_TOKEN);
        } else {
            editor.putString(KEY_TOKEN, JsonUtils.toJson(token));
        }
        editor.apply();
    }

    /** Stores the signed-in user: the user name the speaker knows, and the email shown. */
    public static void saveUser(Context context, String username, String email) {
        prefs(context).edit().putString(KEY_USERNAME, username).putString(KEY_EMAIL, email).apply();
    }

    public static String getLoginUsername(Context context) {
        return prefs(context).getString(KEY_USERNAME, "");
    }

    public static String getEmail(Context context) {
        return prefs(context).getString(KEY_EMAIL, "");
    }

    /** Whether explicit songs are blocked: 0 no, 1 yes. */
    public static int getExplicitSetting(Context context) {
        return prefs(context).getInt(KEY_EXPLICIT, 0);
    }

    public static void saveExplicitSetting(Context context, int explicit) {
        prefs(context).edit().putInt(KEY_EXPLICIT, explicit).apply();
    }

    /** Forgets the tokens and the user, through the context the library was started with. */
    public static void clearToken() {
        if (GlobalCallbacks.context == null) {
            return;
        }
        prefs(GlobalCallbacks.context).edit().remove(KEY_TOKEN).remove(KEY_USERNAME).remove(KEY_EMAIL).apply();
    }

    /**
     * Decrypts a token that a speaker handed out: Base64 of AES (ECB, PKCS5 padding) under the
     * key's bytes, e.g. the first 16 characters of the speaker's uuid.
     */
    public static String decrypt(String encrypted, String key, Context context) {
        if (encrypted == null || key == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] plain = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            log("LogUtils", "decrypt failed: " + e.getMessage());
            return null;
        }
    }

    /** The tokens could not be renewed: they are forgotten and the host signs the user out. */
    public static void handleError(FragmentActivity activity) {
        clearToken();
        if (GlobalCallbacks.instance != null) {
            GlobalCallbacks.instance.logout(activity, UrlConfig.tabIndex);
        }
    }
}
