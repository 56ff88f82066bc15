package com.zentalia.lpmstidal.bean;

/**
 * The signed-in TIDAL account as the token answer gives it (access and refresh token, lifetime in
 * seconds, the user), plus the session id fetched afterwards. Stored as JSON by
 * TidalAccountManager.
 */
public class TidalUserInfo {
    private String access_token;
    private String refresh_token;
    private String token_type;
    private long expires_in;
    private String sessionId;
    private UserBean user;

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

    public String getToken_type() {
        return token_type;
    }

    public long getExpires_in() {
        return expires_in;
    }

    public void setExpires_in(long expires_in) {
        this.expires_in = expires_in;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public UserBean getUser() {
        return user;
    }

    public void setUser(UserBean user) {
        this.user = user;
    }

    /** The account's user: id, name and the country that TIDAL requests are made for. */
    public static class UserBean {
        private String userId;
        private String username;
        private String email;
        private String countryCode;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getEmail() {
            return email;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }
    }
}
