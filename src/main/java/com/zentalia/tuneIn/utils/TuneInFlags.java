package com.zentalia.tuneIn.utils;

/**
 * Which TuneIn the app shows: the signed-in TuneIn of the speaker (new) or the directory.
 */
public class TuneInFlags {
    /** Whether the signed-in TuneIn is wanted when the speaker offers it. */
    public static boolean preferNewTuneIn = false;
    /** Whether the signed-in TuneIn is the one shown now. */
    public static boolean newTuneInMode = false;
}
