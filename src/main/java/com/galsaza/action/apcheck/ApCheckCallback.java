package com.galsaza.action.apcheck;

/**
 * Told whether the speaker's network connection allows the action asked for.
 */
public interface ApCheckCallback {

    void onResult(boolean result);
}
