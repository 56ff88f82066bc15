package com.galsaza.utils.mcu.youzhuan;

/**
 * The kinds of report a light-controlling speaker MCU sends back.
 */
public enum MCUYZHCommandIDEnum {
    CMD_LIGHT
}
