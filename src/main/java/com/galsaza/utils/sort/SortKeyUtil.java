package com.galsaza.utils.sort;

import android.icu.text.Transliterator;

import java.util.Locale;

/**
 * The sort key of a title: Chinese characters turned into their pinyin, everything in Latin
 * letters without accents and in upper case, so that mixed lists sort by sound.
 */
public class SortKeyUtil {

    private static Transliterator transliterator;

    private static synchronized Transliterator transliterator() {
        if (transliterator == null) {
            transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        return transliterator;
    }

    /**
     * The sort key of the text, its words joined by separator; "" for null. For example "周杰伦"
     * with "" gives "ZHOUJIELUN".
     */
    public static String toSortKey(String text, String separator) {
        if (text == null) {
            return "";
        }
        String latin = transliterator().transliterate(text).trim();
        String sep = separator == null ? "" : separator;
        return latin.replaceAll("\\s+", sep).toUpperCase(Locale.ROOT);
    }

    /** The sort key with the words joined by a single space. */
    public static String toSortKey(String text) {
        return toSortKey(text, " ");
    }

    public static String getSortKey(String text, String separator) {
        return toSortKey(text, separator);
    }

    public static String generateSortKey(String text, String separator) {
        return toSortKey(text, separator);
    }

    public static String buildSortKey(String text, String separator) {
        return toSortKey(text, separator);
    }
}
