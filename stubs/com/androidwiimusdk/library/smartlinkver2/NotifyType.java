package com.androidwiimusdk.library.smartlinkver2;

/**
 * Stand-in for the speaker maker's smart-link SDK's NotifyType: the kind of a notice about a
 * speaker being set up.
 */
public enum NotifyType {
    DEVICE_ON_LINE,
    DEVICE_OFF_LINE
}
