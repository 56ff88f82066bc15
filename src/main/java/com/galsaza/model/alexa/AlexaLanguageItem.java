package com.galsaza.model.alexa;

import java.util.Locale;

/**
 * One language that Alexa can speak on a speaker: its code (a BCP 47 tag such as "en-US") and
 * the name shown for it.
 */
public class AlexaLanguageItem {
    public String code;
    public String displayName;

    public AlexaLanguageItem(String code) {
        this.code = code;
        this.displayName = getDisplayName(code);
    }

    /** The English name of the language and country of a code, e.g. "English (United States)". */
    public static String getDisplayName(String code) {
        if (code == null) {
            return "";
        }
        String tag = code.trim();
        Locale locale = Locale.forLanguageTag(tag);
        if (locale.getLanguage().isEmpty()) {
            return tag;
        }
        return locale.getDisplayName(Locale.ENGLISH);
    }
}
