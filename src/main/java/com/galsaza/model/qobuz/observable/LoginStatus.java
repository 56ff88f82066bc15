package com.galsaza.model.qobuz.observable;

/**
 * Whether an account is signed in.
 */
public class LoginStatus {
    public boolean loggedIn = false;
}
