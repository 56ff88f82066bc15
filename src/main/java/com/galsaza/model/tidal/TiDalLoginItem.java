package com.galsaza.model.tidal;

/**
 * A TIDAL sign-in answer with the account's sub-status and message for the user, and the name and
 * password that were used (kept to fill the sign-in form next time).
 */
public class TiDalLoginItem extends TiDalLoginBaseItem {
    public String subStatus = "";
    public String userMessage = "";
    public String userName = "";
    public String userpwd = "";
}
