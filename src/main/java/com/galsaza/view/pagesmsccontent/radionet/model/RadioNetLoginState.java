/*
 * String constants for the sign-in states, kept under the "state" preference key; INITIAL is what
 * a read returns before any state was saved.
 */
package com.galsaza.view.pagesmsccontent.radionet.model;

/**
 * The radio.net sign-in states that {@code RadioNetLoginUtil} stores.
 */
public class RadioNetLoginState {
    public static final String INITIAL = "initial";
    public static final String PENDING = "pending";
    public static final String LOGGED_IN = "logged_in";
    public static final String LOGGED_OUT = "logged_out";
    public static final String LOGIN_FAILED = "login_failed";
}
