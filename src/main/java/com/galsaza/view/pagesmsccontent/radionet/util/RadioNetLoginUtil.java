/*
 * Static helpers over one private preferences file, "radionet_login", which holds the username,
 * password and sign-in state. login stores PENDING and posts the credentials with the API key to
 * the login endpoint. Its HTTP callback then stores either the account and LOGGED_IN or just
 * LOGIN_FAILED. Each outcome, like logout, goes out through the RadioNetHandler singleton as a
 * Message whose what code tells observers which one it was. Every read and write goes through
 * prefs, so all the methods share the same stored values.
 */
package com.galsaza.view.pagesmsccontent.radionet.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;

import com.galsaza.utils.IotResponses.ApiCallbacks.NameValuePair;
import com.galsaza.utils.IotResponses.HttpClient;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.view.pagesmsccontent.radionet.RadioDataLoader;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioNetLoginState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the radio.net account (username, password) and sign-in state in the app's preferences,
 * and signs in and out, telling {@link RadioNetHandler} the outcome.
 */
public class RadioNetLoginUtil {
    private static final String PREFS = "radionet_login";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_STATE = "state";

    /**
     * MODE_PRIVATE keeps the file to this app. Each call opens the same named file, so what one
     * method writes the others read.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored state, {@link RadioNetLoginState#INITIAL} when none was stored. */
    public static String getLoginState(Context context) {
        return prefs(context).getString(KEY_STATE, RadioNetLoginState.INITIAL);
    }

    public static void saveLoginState(Context context, String state) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a getLoginState right after this already sees the new state.
        prefs(context).edit().putString(KEY_STATE, state).apply();
    }

    /** The stored account under the keys "username" and "password" (empty when none). */
    public static HashMap<String, String> getAccount(Context context) {
        // A new map is built on each call, so a caller changing it does not change what is stored.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_USERNAME, prefs(context).getString(KEY_USERNAME, ""));
        map.put(KEY_PASSWORD, prefs(context).getString(KEY_PASSWORD, ""));
        return map;
    }

    public static void saveCredentials(Context context, String username, String password) {
        // Both keys go in one edit, so they are applied together.
        prefs(context).edit().putString(KEY_USERNAME, username).putString(KEY_PASSWORD, password).apply();
    }

    /**
     * Signs in at radio.net. Success stores the account and LOGGED_IN and sends message 1; failure
     * stores LOGIN_FAILED and sends message 2.
     */
    public static void login(final Context context, final String username, final String password) {
        // PENDING is stored before the request goes out. A page that reads the state while the
        // request is pending sees a sign-in in progress rather than the previous outcome.
        saveLoginState(context, RadioNetLoginState.PENDING);
        // The host and key come from RadioDataLoader. The form fields are login, password and
        // apikey.
        String url = String.format("https://%s/info/partner_v3/user/login", RadioDataLoader.apiHost);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("login", username));
        params.add(new NameValuePair("password", password));
        params.add(new NameValuePair("apikey", RadioDataLoader.apiKey));
        HttpClient.getInstance().post(url, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // The account is saved only here, on success, so a failed attempt leaves any
                // previously stored account in place.
                saveCredentials(context, username, password);
                saveLoginState(context, RadioNetLoginState.LOGGED_IN);
                HashMap<String, String> extra = new HashMap<String, String>();
                extra.put("login", username);
                extra.put("pass", password);
                extra.put("state", RadioNetLoginState.LOGGED_IN);
                // obj carries the username, password and state, so observers can act without
                // reading the preferences.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = extra;
                RadioNetHandler.getInstance().notifyMessage(msg);
            }

            @Override
            public void onFailure(Exception e) {
                saveLoginState(context, RadioNetLoginState.LOGIN_FAILED);
                Message msg = new Message();
                // No obj is set for a failure, so observers get only what = 2.
                msg.what = 2;
                RadioNetHandler.getInstance().notifyMessage(msg);
            }
        }, params);
    }

    /** Signs out: stores LOGGED_OUT and sends message 3. */
    public static void logout(Context context) {
        // Only the state changes, so getAccount still returns the last username and password after
        // a logout.
        saveLoginState(context, RadioNetLoginState.LOGGED_OUT);
        Message msg = new Message();
        msg.what = 3;
        RadioNetHandler.getInstance().notifyMessage(msg);
    }
}
