package com.galsaza.model.parser;

/**
 * Parses the numbers and bit masks of a speaker's status, which come as decimal text or as hex
 * text with a "0x" prefix.
 */
public class NumberParser {

    /**
     * "0x" or "0X" text is read as hex, anything else as decimal. Empty or unreadable text gives 0.
     */
    public static long parseLong(String text) {
        if (text == null) {
            return 0;
        }
        String s = text.trim();
        if (s.length() == 0) {
            return 0;
        }
        try {
            if (s.startsWith("0x") || s.startsWith("0X")) {
                return Long.parseLong(s.substring(2), 16);
            }
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
