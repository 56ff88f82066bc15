package com.galsaza.utils;

import java.nio.charset.StandardCharsets;

/**
 * SSIDs and MAC addresses as text: the speaker sends SSIDs hex-encoded, Android gives them in
 * quotes, and MACs come as raw bytes.
 */
public class SsidUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** The SSID without surrounding quotes; "" for null and for "&lt;unknown ssid&gt;". */
    public static String normalizeSsid(String ssid) {
        if (ssid == null || "<unknown ssid>".equals(ssid)) {
            return "";
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static String normalize(String ssid) {
        return normalizeSsid(ssid);
    }

    /**
     * The SSID as shown and as the phone names it: a speaker-sent (hex) name decoded, a plain one
     * stripped of its quotes, as {@link #decodeSsid} tells them apart.
     */
    public static String formatSsid(String ssid) {
        return decodeSsid(ssid);
    }

    /** The bytes as lower-case hex digits, two a byte. */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        }
        return sb.toString();
    }

    /** The bytes that the hex text spells; an odd last digit is dropped. */
    public static byte[] decodeToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        int n = hex.length() / 2;
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /** The UTF-8 text that the hex text spells. */
    public static String decodeToString(String hex) {
        return new String(decodeToBytes(hex), StandardCharsets.UTF_8);
    }

    /**
     * The SSID as shown: hex text (an even count of hex digits) is decoded, any other text is
     * only stripped of its quotes.
     */
    public static String decodeSsid(String ssid) {
        if (ssid != null && ssid.length() > 0 && ssid.length() % 2 == 0 && ssid.matches("[0-9a-fA-F]+")) {
            return decodeToString(ssid);
        }
        return normalizeSsid(ssid);
    }

    public static String decode(String ssid) {
        return decodeSsid(ssid);
    }

    /** The MAC as upper-case hex pairs joined by colons. */
    public static String formatMac(byte[] mac) {
        if (mac == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", mac[i] & 0xff));
        }
        return sb.toString();
    }

    /** The SSID of the phone's current Wi-Fi network, hex-encoded; "" without Wi-Fi. */
    public static String defaultSsid() {
        return toHex(NetworkUtils2.getCurrentSsid().getBytes(StandardCharsets.UTF_8));
    }
}
