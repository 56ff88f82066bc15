package com.galsaza.utils;

import java.util.Locale;

/**
 * The phone's language.
 */
public class LocaleUtils {

    /** The language tag of the phone's locale, e.g. "en-US". */
    public static String getLanguage() {
        return Locale.getDefault().toLanguageTag();
    }
}
