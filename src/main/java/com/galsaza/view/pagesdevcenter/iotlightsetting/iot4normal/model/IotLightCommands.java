/*
 * Builds the text commands that control a connected light and fan, each framed as MCU+PAS+ and
 * ending with &. Most commands embed the shared static deviceIndex, so it must be set before
 * building. The status, light and fan commands come out either as a JSON payload or in an
 * IOT-numbered form, depending on AppConfig.useJsonCommands, which is read on every call.
 */
package com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.model;

import android.graphics.Color;

import com.galsaza.action.log.LogHelper.AppLogger;

import config.AppConfig;

public class IotLightCommands {
    /**
     * Every caller shares this value; with the default 1, buildPercentageCommand(50) gives
     * MCU+PAS+IOT1Percentage+50&.
     */
    public static int deviceIndex = 1;


    public static String buildGoBedCommand(String start) {
        // The start text is inserted as given, with no checks or escaping.
        String startCmd = "MCU+PAS+IOT"+deviceIndex+"Gobed+" + start + "&";
        return startCmd;
    }

    public static String buildGetUpCommand(String end) {
        String cmd = "MCU+PAS+IOT"+deviceIndex+"Getup+" + end + "&";
        return cmd;
    }


    public static String buildGoBedEndCommand() {
        String startCmd = "MCU+PAS+IOT"+deviceIndex+"Gobed+END&";
        return startCmd;
    }

    public static String buildGetUpEndCommand() {
        String cmd = "MCU+PAS+IOT"+deviceIndex+"Getup+END&";
        return cmd;
    }


    public static String buildLightStatusCommand() {
        String cmd;
        if (AppConfig.useJsonCommands) {
            // The JSON form carries no device index.
            cmd = "MCU+PAS+GetStatus&";
            AppLogger.log("MUZO-UI", "getIOTLightStatusCmd cmd:" + cmd);
            return cmd;
        } else {
            return "MCU+PAS+IOT"+deviceIndex+"+Getlightstatus&";
        }
    }

    public static String buildColorCommand(int color) {
        // colorToHex drops alpha, so colours that differ only in transparency give the same
        // command.
        return "MCU+PAS+IOT"+deviceIndex+"Color+" + colorToHex(color) + "&";
    }

    public static String buildLightOnOffCommand(boolean on) {
        if (AppConfig.useJsonCommands) {
            String cmd;
            if (on) {
                cmd = "MCU+PAS+{\"light_power\":\"ON\"}&";
            } else {
                cmd = "MCU+PAS+{\"light_power\":\"OFF\"}&";
            }
            AppLogger.log("MUZO-UI", "getIOTOnOffCmd cmd:" + cmd);
            return cmd;
        } else {
            if (on) {
                return "MCU+PAS+IOT"+deviceIndex+"+ON&";
            } else {
                return "MCU+PAS+IOT"+deviceIndex+"+OFF&";
            }
        }
    }

    public static String buildFanOnOffCommand(boolean on) {
        if (AppConfig.useJsonCommands) {
            String cmd;
            if (on) {
                cmd = "MCU+PAS+{\"fan_power\":\"ON\"}&";
            } else {
                cmd = "MCU+PAS+{\"fan_power\":\"OFF\"}&";
            }
            AppLogger.log("MUZO-UI", "getFanOnOffCmd cmd:" + cmd);
            return cmd;
        } else {
            // Without JSON commands the fan strings are identical to the light's and carry only
            // the device index.
            if (on) {
                return "MCU+PAS+IOT"+deviceIndex+"+ON&";
            } else {
                return "MCU+PAS+IOT"+deviceIndex+"+OFF&";
            }
        }
    }

    public static String buildPercentageCommand(int percentage) {
        return "MCU+PAS+IOT"+deviceIndex+"Percentage+" + percentage + "&";
    }

    /**
     * Each red, green and blue byte becomes two hex digits, zero-padded and upper-cased; for
     * example 0xFF0A80FF gives 0A80FF, because red 0x0A becomes a, is padded to 0a and is then
     * upper-cased.
     */
    private static String colorToHex(int mColorValue) {
        StringBuffer sb = new StringBuffer();
        String sRedHex = Integer.toHexString(Color.red(mColorValue));
        sb.append(sRedHex.length() > 1 ? "" : "0");
        sb.append(sRedHex);

        sRedHex = Integer.toHexString(Color.green(mColorValue));
        sb.append(sRedHex.length() > 1 ? "" : "0");
        sb.append(sRedHex);

        sRedHex = Integer.toHexString(Color.blue(mColorValue));
        sb.append(sRedHex.length() > 1 ? "" : "0");
        sb.append(sRedHex);

        return sb.toString().toUpperCase();
    }
}
