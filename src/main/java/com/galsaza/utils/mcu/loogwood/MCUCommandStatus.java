package com.galsaza.utils.mcu.loogwood;

/**
 * A report of a speaker MCU of this make, handed to the menu observers as it came.
 */
public class MCUCommandStatus {
}
