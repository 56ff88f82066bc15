package com.galsaza.model.tidal.obervable;

/**
 * A service's sign-in state as the speaker reports it: whether an account is signed in, and the
 * user info text the speaker sent with it.
 */
public class TidalLoginStatus {
    public boolean loggedIn;
    public String userInfo;
}
