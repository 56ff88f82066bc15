package com.galsaza.action.version;

/**
 * The firmware version as shown to the user: the version text from its first digit on, so a
 * product prefix such as "Linkplay." is dropped ("Linkplay.4.6.4151" shows as "4.6.4151"). Null
 * gives "", and a text with no digit is returned as it is.
 */
public class FirmwareVersionFormatter {

    public static String format(String version) {
        if (version == null) {
            return "";
        }
        String v = version.trim();
        for (int i = 0; i < v.length(); i++) {
            if (Character.isDigit(v.charAt(i))) {
                return v.substring(i);
            }
        }
        return v;
    }
}
