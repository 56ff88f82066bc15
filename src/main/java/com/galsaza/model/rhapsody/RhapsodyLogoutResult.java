package com.galsaza.model.rhapsody;

/**
 * What the speaker answered to a Napster sign-out.
 */
public class RhapsodyLogoutResult {
    public String result = "";
}
