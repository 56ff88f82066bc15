package com.galsaza.action.prime;

/**
 * The Amazon Music (Prime) session of the app: whether the speaker's sign-in state has been
 * checked since the Prime page was last opened.
 */
public class PrimeSession {
    public static boolean loginChecked = false;
}
