package com.zentalia.lpmdpkit.bean;

/**
 * The music-service account a play list belongs to: the service name (source), the signed-in
 * user and the user's access token, refresh token and token lifetime (seconds). The queue XML
 * writes the user name as the login of the list.
 */
public class LPAccount {
    private String source;
    private String userName;
    private String userId;
    private String token;
    private String refreshToken;
    private long expiredIn;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setExpiredIn(long expiredIn) {
        this.expiredIn = expiredIn;
    }

    @Override
    public String toString() {
        return "LPAccount{" +
                "source='" + source + '\'' +
                ", userName='" + userName + '\'' +
                ", userId='" + userId + '\'' +
                '}';
    }
}
