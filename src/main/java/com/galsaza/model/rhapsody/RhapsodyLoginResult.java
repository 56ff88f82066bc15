package com.galsaza.model.rhapsody;

/**
 * What the speaker answered to a Napster sign-in: the account's id and name.
 */
public class RhapsodyLoginResult {
    public String id = "";
    public String name = "";
}
