package com.galsaza.model.tidal;

/**
 * The TIDAL account as the speaker reports it: its state message ("login", "not login", ...), the
 * user's id, name and picture, and the session requests are made with.
 */
public class TiDalGetUserInfoItem extends TiDalMainBaseItem {
    public String msg = "";
    public String userId = "";
    public String sessionId = "";
    public String username = "";
    public String picture = "";
    public String countryCode = "";
}
