/*
 * Read-only scan settings produced by Builder, which copies its active-scan flag, scan mode and
 * device name into a new ScanConfig.
 */
package com.lp.ble.scan;

public class ScanConfig {
    private boolean activeScan = false;
    private int scanMode = 1;
    private String deviceName = "";

    private ScanConfig() {
    }

    public boolean isActiveScan() {
        return activeScan;
    }

    public int getScanMode() {
        return scanMode;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public static class Builder {
        /**
         * Builder defaults to active scanning and build() always copies this value, so the false
         * on ScanConfig's own field never reaches a built config.
         */
        private boolean activeScan = true;
        private int scanMode = 1;
        private String deviceName = "";

        public Builder setScanMode(int scanMode) {
            // Only -1 through 2 are accepted; any other value throws before the mode changes.
            if (scanMode < -1 || scanMode > 2) {
                throw new IllegalArgumentException("invalid scan mode "
                        + scanMode);
            }
            this.scanMode = scanMode;
            return this;
        }

        public Builder setActiveScan(boolean activeScan) {
            this.activeScan = activeScan;
            return this;
        }

        public ScanConfig build() {
            ScanConfig config = new ScanConfig();
            config.activeScan = this.activeScan;
            config.scanMode = this.scanMode;
            config.deviceName = this.deviceName;
            return config;
        }
    }
}
