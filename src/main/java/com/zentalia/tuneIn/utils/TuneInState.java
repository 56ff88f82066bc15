package com.zentalia.tuneIn.utils;

/**
 * Where TuneIn was opened from: true while it picks an alarm sound.
 */
public class TuneInState {
    public static boolean isFromAlarm = false;
}
