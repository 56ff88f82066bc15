package com.galsaza.model.tidal;

/**
 * The answer of a TIDAL sign-in or sign-out through the speaker: its status and message.
 */
public class TiDalLoginBaseItem {
    public String status = "";
    public String msg = "";
}
