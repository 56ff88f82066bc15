package com.galsaza.action.firmware;

/**
 * Told whether the speaker reported a valid new firmware version to upgrade to.
 */
public interface FirmwareCheckListener {
    void onResult(boolean bValidVersion);
}
