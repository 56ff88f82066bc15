package com.galsaza.adapter.rhapsody;

/**
 * Which service the Napster pages run as: Napster itself ("Rhapsody") or ALDI life ("AldiLife").
 * Track lists made without a mode of their own follow this one.
 */
public class RhapsodyMode {

    private static boolean enabled = true;

    public static void setEnabled(boolean rhapsody) {
        enabled = rhapsody;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
