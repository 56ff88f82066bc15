package com.galsaza.action.ota2.model;

import com.zentalia.ota.config.FirmwareConfig;

/**
 * The timings an over-the-air upgrade is paced by: the firmware configuration with the write and
 * reboot times of the default firmware and MCU types ("A118", "MCUB").
 */
public class LPOTAConfiguration extends FirmwareConfig {

    public static LPOTAConfiguration createConfiguration() {
        FirmwareConfig timeouts = FirmwareConfig.parseTimeouts("A118", "MCUB");
        LPOTAConfiguration config = new LPOTAConfiguration();
        config.fwDownloadTime = timeouts.fwDownloadTime;
        config.fwWriteTime = timeouts.fwWriteTime;
        config.fwRebootTime = timeouts.fwRebootTime;
        config.mcuDownloadTime = timeouts.mcuDownloadTime;
        config.mcuWriteTime = timeouts.mcuWriteTime;
        config.mcuRebootTime = timeouts.mcuRebootTime;
        return config;
    }

    @Override
    public String toString() {
        return "LPOTAConfiguration{fwDownloadTime=" + fwDownloadTime
                + ", fwWriteTime=" + fwWriteTime
                + ", fwRebootTime=" + fwRebootTime
                + ", mcuDownloadTime=" + mcuDownloadTime
                + ", mcuWriteTime=" + mcuWriteTime
                + ", mcuRebootTime=" + mcuRebootTime + '}';
    }
}
