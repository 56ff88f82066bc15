package com.galsaza.utils;

/**
 * Length limits of text the user types.
 */
public class TextLengthUtils {

    /** The most characters a search key may have. */
    public static final int MAX_LENGTH = 64;

    /** True when the text (trimmed) is not longer than {@link #MAX_LENGTH}. */
    public static boolean isValidLength(String text) {
        return text == null || text.trim().length() <= MAX_LENGTH;
    }
}
