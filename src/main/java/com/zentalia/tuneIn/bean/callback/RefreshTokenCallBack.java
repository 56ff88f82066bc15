package com.zentalia.tuneIn.bean.callback;

/**
 * The TuneIn tokens stored for a speaker.
 */
public class RefreshTokenCallBack {
    /** The access and refresh tokens and how long the access token lasts (seconds). */
    public static class Auth {
        private final String access_token;
        private final String refresh_token;
        private final int expires_in;

        public Auth(String access_token, String refresh_token, int expires_in) {
            this.access_token = access_token;
            this.refresh_token = refresh_token;
            this.expires_in = expires_in;
        }

        public String getAccess_token() {
            return access_token;
        }

        public String getRefresh_token() {
            return refresh_token;
        }

        public int getExpires_in() {
            return expires_in;
        }
    }

    private final Auth auth;

    public RefreshTokenCallBack(Auth auth) {
        this.auth = auth;
    }

    public Auth getAuth() {
        return auth;
    }
}
