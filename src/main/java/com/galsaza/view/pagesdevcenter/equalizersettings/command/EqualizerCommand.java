/*
 * Converts between integers and the text commands exchanged with the device. The parse methods
 * pull a number out of a reply, and the build methods produce request strings that start with
 * MCU+PAS+ (one starts with MCU+EQ) and mostly end with &. Every parse method returns 0 when the
 * input is null, lacks its marker or leaves non-numeric text, so that 0 cannot be told apart from
 * a real zero.
 */
package com.galsaza.view.pagesdevcenter.equalizersettings.command;

import java.util.Locale;

public class EqualizerCommand {
    public static int parseSValue(String command) {
        int defaultValue = 0;
        int result = defaultValue;
        if (command != null) {
            if (!command.contains("MCU+PAS+S")) {
                result = defaultValue;
            } else {
                // replace removes every occurrence of the marker, not only a leading one; for
                // example MCU+PAS+S12& becomes 12.
                String value = command.replace("MCU+PAS+S", "").replace("&", "");

                try {
                    result = Integer.parseInt(value);
                } catch (Exception e) {
                    result = 0;
                }
            }
        }

        return result;
    }

    public static int parsePasValue(String command) {
        int defaultValue = 0;
        int result = defaultValue;
        if (command != null) {
            if (!command.contains("MCU+PAS+")) {
                result = defaultValue;
            } else {
                // S-prefixed replies also contain this marker, so MCU+PAS+S12& leaves S12 here,
                // which fails to parse and yields 0.
                String value = command.replace("MCU+PAS+", "").replace("&", "");

                try {
                    result = Integer.parseInt(value);
                } catch (Exception e) {
                    result = 0;
                }
            }
        }

        return result;
    }

    public static int parseEqValue(String command) {
        int defaultValue = 0;
        int result = defaultValue;
        if (command != null) {
            if (!command.contains("MCU+EQS+")) {
                result = defaultValue;
            } else {
                String value = command.replace("MCU+EQS+", "").replace("&", "");

                try {
                    result = Integer.parseInt(value);
                } catch (Exception e) {
                    result = 0;
                }
            }
        }

        return result;
    }

    public static String buildSetting1Command(int value) {
        // The setting digit goes in front of the value padded to two digits, so 5 gives
        // MCU+PAS+105& and 12 gives MCU+PAS+112&; values of 100 or more are not cut, so 123 gives
        // MCU+PAS+1123&.
        return "MCU+PAS+" + ("1" + String.format(Locale.US, "%02d", Integer.valueOf(value))) + "&";
    }

    public static String buildRawCommand(int value) {
        return "MCU+PAS+" + value + "&";
    }

    public static String buildSetting2Command(int value) {
        return "MCU+PAS+" + ("2" + String.format(Locale.US, "%02d", Integer.valueOf(value))) + "&";
    }

    public static String buildEqCommand(String value) {
        return "MCU+PAS+EQ" + value + "&";
    }

    public static String buildEqQueryCommand() {
        return "MCU+EQ++GET";
    }

    public static String buildEqGetCommand() {
        return "MCU+PAS+EQG&";
    }

    public static String buildEqSetCommand() {
        return "MCU+PAS+EQS&";
    }
}
