package com.clj.fastble.scan;

/**
 * Stand-in for the FastBle library's BleScanRuleConfig: how long a scan lasts and which device
 * names it reports (by whole name or by part of it).
 */
public class BleScanRuleConfig {

    private long scanTimeOut = 10000;
    private String[] deviceNames;
    private boolean fuzzy;

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public String[] getDeviceNames() {
        return deviceNames;
    }

    public boolean isFuzzy() {
        return fuzzy;
    }

    /** Whether a device of this name is to be reported; every device when no names are set. */
    public boolean accepts(String name) {
        if (deviceNames == null || deviceNames.length == 0) {
            return true;
        }
        if (name == null) {
            return false;
        }
        for (String wanted : deviceNames) {
            if (fuzzy ? name.contains(wanted) : name.equals(wanted)) {
                return true;
            }
        }
        return false;
    }

    /** Sets up a scan rule. */
    public static class Builder {
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setScanTimeOut(long timeOut) {
            config.scanTimeOut = timeOut;
            return this;
        }

        /** The names to report; fuzzy matches any name that contains one of them. */
        public Builder setDeviceName(boolean fuzzy, String... names) {
            config.fuzzy = fuzzy;
            config.deviceNames = names;
            return this;
        }

        public BleScanRuleConfig build() {
            BleScanRuleConfig copy = new BleScanRuleConfig();
            copy.scanTimeOut = config.scanTimeOut;
            copy.deviceNames = config.deviceNames;
            copy.fuzzy = config.fuzzy;
            return copy;
        }
    }
}
