package com.zentalia.lpmstidal.bean;

/**
 * What the speaker answers for TIDAL when no account is signed in on it: the message ("not
 * login"), and the encrypted client id and the redirect URI to build the sign-in page from.
 */
public class TidalLoginInfo {
    private String msg;
    private String clientId;
    private String redirectURI;

    public String getMsg() {
        return msg;
    }

    public String getClientId() {
        return clientId;
    }

    public String getRedirectURI() {
        return redirectURI;
    }
}
