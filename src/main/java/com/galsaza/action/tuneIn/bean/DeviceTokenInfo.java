package com.galsaza.action.tuneIn.bean;

/**
 * The TuneIn tokens a speaker reports (JSON "token", "refresh_token", "expires_in" in seconds).
 */
public class DeviceTokenInfo {
    private String token = "";
    private String refresh_token = "";
    private int expires_in = 0;

    public String getToken() {
        return token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public int getExpires_in() {
        return expires_in;
    }
}
