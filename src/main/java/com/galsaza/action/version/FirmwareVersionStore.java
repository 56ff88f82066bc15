package com.galsaza.action.version;

import com.blankj.utilcode.util.SPUtils;

/**
 * Keeps the firmware version a speaker reported after its last upgrade.
 */
public class FirmwareVersionStore {
    private static final String PREFS = "sp_firmware";
    private static final String KEY = "firmware_version";

    public static void save(String version) {
        SPUtils.getInstance(PREFS).put(KEY, version == null ? "" : version);
    }

    public static String get() {
        return SPUtils.getInstance(PREFS).getString(KEY, "");
    }
}
