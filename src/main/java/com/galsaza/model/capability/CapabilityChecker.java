package com.galsaza.model.capability;

/**
 * Reads single bits of a speaker's masks. A service or feature id is the number of its bit in the
 * streams mask, a play mode id the number of its bit in plm_support.
 */
public class CapabilityChecker {

    /** Play mode ids, as the slide menu numbers them. */
    public static final int MODE_WIFI = 0;
    public static final int MODE_LINE_IN = 1;
    public static final int MODE_BLUETOOTH = 2;
    public static final int MODE_EXT_USB = 3;
    public static final int MODE_OPTICAL = 4;
    public static final int MODE_RCA = 5;
    public static final int MODE_COAXIAL = 6;
    public static final int MODE_RADIO = 7;
    public static final int MODE_LINE_IN2 = 8;
    public static final int MODE_XLR = 9;
    public static final int MODE_HDMI = 10;
    public static final int MODE_CD = 11;
    public static final int MODE_TF_CARD = 9998;
    public static final int MODE_UDISK = 9999;

    private static boolean bit(int mask, int id) {
        if (id < 0 || id > 31) {
            return false;
        }
        return ((mask >> id) & 1) == 1;
    }

    /**
     * Whether the streams mask has the bit of the given service or feature.
     */
    public static boolean isSupported(DeviceCapability dc, int id) {
        return bit(dc.streams, id);
    }

    /**
     * Whether the speaker offers the music source with this key.
     */
    public static boolean supportsSource(DeviceCapability dc, int source) {
        return isSupported(dc, source);
    }

    /**
     * Whether plm_support has the bit of the given play mode (input).
     */
    public static boolean isPlayModeSupported(DeviceCapability dc, int mode) {
        return bit(dc.plmSupport, mode);
    }

    /**
     * Maps the play medium a speaker reports (or the one set locally, in upper case) to a play
     * mode id. Anything else, network play included, is MODE_WIFI.
     */
    public static int parsePlayMedium(String playMedium) {
        if (playMedium == null) {
            return MODE_WIFI;
        }
        String m = playMedium.trim().toUpperCase();
        if (m.equals("LINE-IN")) {
            return MODE_LINE_IN;
        } else if (m.equals("BLUETOOTH")) {
            return MODE_BLUETOOTH;
        } else if (m.equals("EXTERNAL_USB")) {
            return MODE_EXT_USB;
        } else if (m.equals("OPTICAL")) {
            return MODE_OPTICAL;
        } else if (m.equals("RCA")) {
            return MODE_RCA;
        } else if (m.equals("CO_AXIAL") || m.equals("CO-AXIAL")) {
            return MODE_COAXIAL;
        } else if (m.equals("FM") || m.equals("RADIO")) {
            return MODE_RADIO;
        } else if (m.equals("SECORD_LINEIN") || m.equals("LINE-IN2")) {
            return MODE_LINE_IN2;
        } else if (m.equals("XLR")) {
            return MODE_XLR;
        } else if (m.equals("HDMI")) {
            return MODE_HDMI;
        } else if (m.equals("CD")) {
            return MODE_CD;
        } else if (m.equals("SONGLIST-LOCAL_TF")) {
            return MODE_TF_CARD;
        } else if (m.equals("SONGLIST-LOCAL")) {
            return MODE_UDISK;
        }
        return MODE_WIFI;
    }
}
