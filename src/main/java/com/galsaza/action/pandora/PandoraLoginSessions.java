package com.galsaza.action.pandora;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsaza.app.WAApplication;

/**
 * The Pandora account the speaker is signed in with: name, password and control proxy
 * ("host:port"), kept in memory for the session and in the preferences for the next sign-in.
 */
public class PandoraLoginSessions {
    private static final String PREFS = "pandora_login";

    public static String Name = "";
    public static String Pwd = "";
    public static String Proxy = "";
    private static boolean loggedIn = false;

    private static SharedPreferences prefs() {
        return WAApplication.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isLoginOK() {
        return loggedIn;
    }

    /** Stores a successful sign-in for the session and for later. */
    public static void saveLoginInfo(String name, String pwd, String proxy) {
        Name = name == null ? "" : name;
        Pwd = pwd == null ? "" : pwd;
        Proxy = proxy == null ? "" : proxy;
        loggedIn = true;
        prefs().edit().putString("name", Name).putString("pwd", Pwd).putString("proxy", Proxy).apply();
    }

    /** Ends the session; the stored account stays for the login form. */
    public static void logout() {
        loggedIn = false;
        Name = "";
        Pwd = "";
        Proxy = "";
    }

    /** The stored account: name, password, and the proxy when one was stored; empty when none. */
    public static String[] getLoginInfo() {
        String name = prefs().getString("name", "");
        if (name.length() == 0) {
            return new String[0];
        }
        String proxy = prefs().getString("proxy", "");
        String pwd = prefs().getString("pwd", "");
        return proxy.length() > 0 ? new String[]{name, pwd, proxy} : new String[]{name, pwd};
    }

    /** The session's proxy as {host, port}. */
    public static String[] getLoginProxyInfo() {
        return getLoginProxyInfo(Proxy);
    }

    /** A proxy "host:port" as {host, port} (an empty port when it has none). */
    public static String[] getLoginProxyInfo(String proxy) {
        String value = proxy == null ? "" : proxy;
        int colon = value.lastIndexOf(':');
        if (colon < 0) {
            return new String[]{value, ""};
        }
        return new String[]{value.substring(0, colon), value.substring(colon + 1)};
    }
}
