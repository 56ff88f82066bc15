package com.galsaza.utils.mcu.youzhuan;

/**
 * A report of the speaker MCU: which kind it is and, for the light, its brightness (0-100).
 */
public class MCUYZHCommandStatus {
    public MCUYZHCommandIDEnum cmdID;
    public int mseekBarProgress;

    public MCUYZHCommandStatus(MCUYZHCommandIDEnum cmdID, int mseekBarProgress) {
        this.cmdID = cmdID;
        this.mseekBarProgress = mseekBarProgress;
    }
}
