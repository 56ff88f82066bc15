/*
 * Holds the five values of one playback report, each with a plain getter and setter that store and
 * return the value unchecked.
 */
package com.zentalia.statisticslibrary.bean;

/**
 * What is reported when music from an online service starts playing.
 */
public class MusicServiceBean {
    /**
     * Until set, the text fields are null and isLogin is 0.
     */
    private String deviceUid;
    /**
     * An int rather than a boolean; this class gives its values no meaning of its own.
     */
    private int isLogin;
    private String userId;
    private String version;
    private String source;

    public String getDeviceUid() {
        return deviceUid;
    }

    public void setDeviceUid(String deviceUid) {
        this.deviceUid = deviceUid;
    }

    public int getIsLogin() {
        return isLogin;
    }

    public void setIsLogin(int isLogin) {
        this.isLogin = isLogin;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
