package com.zentalia.lpmstidal.bean;

/**
 * The answer of TIDAL's sessions request: the session id that play requests carry, for a user
 * and country.
 */
public class TidalSession {
    private String sessionId;
    private String userId;
    private String countryCode;

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
