package com.zentalia.amazonmusic_library.bean;

/**
 * The account a speaker holds for a service: the user name and the tokens as the speaker stores them.
 */
public class DeviceTokenBean {
    private String username;
    private String token;
    private String refresh_token;
    private String expires_in;

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public String getExpires_in() {
        return expires_in;
    }
}
