package com.galsaza.utils.mcu.jabees;

/**
 * A report of a speaker MCU of this make, handed to the menu observers as it came.
 */
public class MCUJabeesCommandStatus {
}
