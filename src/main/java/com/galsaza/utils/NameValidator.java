package com.galsaza.utils;

/**
 * Checks of speaker names the user types: only letters, digits, underscore and space are allowed.
 */
public class NameValidator {

    /** True when the name holds a character other than a letter, digit, underscore or space. */
    public static boolean hasInvalidChars(String name) {
        if (name == null) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != ' ') {
                return true;
            }
        }
        return false;
    }

    /** True when the name is blank or has invalid characters. */
    public static boolean isInvalidName(String name) {
        return StringUtils.isBlank(name) || hasInvalidChars(name);
    }
}
