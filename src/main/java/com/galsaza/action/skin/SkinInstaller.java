package com.galsaza.action.skin;

/**
 * Installs the app's skin. Screens that observe the app learn of a new skin from a
 * {@link SkinChangedEvent} and redraw themselves in {@code onSkinChanged()}.
 */
public class SkinInstaller {

    /** The notification that the skin has changed. */
    public static class SkinChangedEvent {
    }
}
