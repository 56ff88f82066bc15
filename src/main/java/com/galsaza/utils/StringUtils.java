package com.galsaza.utils;

import android.util.Patterns;

import com.galsaza.app.WAApplication;

/**
 * Small checks on strings: empty, blank, numeric, e-mail and URL forms.
 */
public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /** True for null, "" and text of white space only. */
    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    /** True when the text is one or more decimal digits. */
    public static boolean isNumeric(String text) {
        if (isEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when the text has the form of an e-mail address. */
    public static boolean isValidEmail(String text) {
        return !isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
    }

    public static boolean isEmail(String text) {
        return isValidEmail(text);
    }

    /** True when the text has the form of a web URL. */
    public static boolean isValidUrl(String text) {
        return !isEmpty(text) && Patterns.WEB_URL.matcher(text.trim()).matches();
    }

    /** The SSID of the Wi-Fi network the phone is on, without quotes; "" when none. */
    public static String getSsid() {
        String ssid = NetworkUtils2.getCurrentSsid();
        return ssid == null ? "" : WAApplication.stripQuotes(ssid);
    }
}
