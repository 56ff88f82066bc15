/*
 * Holds the four token fields as plain strings, set one at a time by callers and read back as
 * given; nothing here checks or converts a value, so each stays null until set.
 */
package com.zentalia.amazonmusic_library.bean;

/**
 * The Amazon Music tokens of the signed-in user, as Login with Amazon hands them out.
 */
public class AMTokenBean {
    private String access_token;
    private String refresh_token;
    /**
     * Kept as text, not a number: a caller that needs the lifetime in seconds must parse it first,
     * and must handle null when it was never set.
     */
    private String expires_in;
    private String token_type;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public String getExpires_in() {
        return expires_in;
    }

    public void setExpires_in(String expires_in) {
        this.expires_in = expires_in;
    }

    public String getToken_type() {
        return token_type;
    }
}
