package com.galsaza.model.qingtingfm;

/**
 * The QingTing session: the access token every request carries, and how long it lasts.
 */
public class ActionResult {
    public String token = "";
    public long expiresIn = 0;
}
