package com.androidwiimusdk.library.smartlinkver2.matcheasylink.bc18983;

/**
 * Stand-in for the speaker maker's smart-link SDK's ProductType: which family of speaker the
 * Wi-Fi details are sent for, which picks the encoding used.
 */
public enum ProductType {
    ALIBABA,
    MAINMUZO
}
