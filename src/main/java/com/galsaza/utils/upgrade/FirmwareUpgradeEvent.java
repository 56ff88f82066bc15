package com.galsaza.utils.upgrade;

/**
 * What the update server answered for a speaker's firmware: a result code (negative on error),
 * whether the upgrade is forced, and the URL of the new firmware.
 */
public class FirmwareUpgradeEvent {
    public int code = -1;
    public boolean forced = false;
    public String url = "";
}
