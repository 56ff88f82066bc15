package com.galsaza.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * What this build offers in the user's region and language, read from the phone's locale at
 * start: the China build leaves out TuneIn and Prime Music, and languages written without spaces
 * join words without one.
 */
public class AppFlavorUtils {

    private static final List<String> PRIME_MUSIC_COUNTRIES =
            Arrays.asList("US", "GB", "DE", "AT", "JP", "IT", "ES", "FR", "CA", "IN", "MX", "BR");

    private static Locale locale = Locale.getDefault();

    /** Reads the phone's locale. */
    public static void init() {
        locale = Locale.getDefault();
    }

    public static boolean isChinaVersion() {
        return "CN".equalsIgnoreCase(locale.getCountry());
    }

    public static boolean isFlavorEnabled() {
        return !isChinaVersion();
    }

    public static boolean isPrimeMusicRegion() {
        return PRIME_MUSIC_COUNTRIES.contains(locale.getCountry().toUpperCase(Locale.ROOT));
    }

    public static boolean isTuneInEnabled() {
        return !isChinaVersion();
    }

    public static boolean isTuneInBranding() {
        return isTuneInEnabled();
    }

    /** True when TuneIn's name is shown translated (any language but English). */
    public static boolean isTuneInLocalized() {
        return !"en".equals(locale.getLanguage());
    }

    /** True for languages written without spaces between words (Chinese, Japanese, Thai). */
    public static boolean omitsWordSpacing() {
        String lang = locale.getLanguage();
        return "zh".equals(lang) || "ja".equals(lang) || "th".equals(lang);
    }

    public static boolean skipsWordSpace() {
        return omitsWordSpacing();
    }
}
