/*
 * Holds one access point entry parsed from the device's AP list JSON, with a plain getter and
 * setter per field. BleServiceManager.parseApList fills displayed_ssid by decrypting ssid, and
 * findApItem matches a requested name against either form, so both forms count when looking up an
 * access point.
 */
package com.lp.ble.manager;

import android.text.TextUtils;

import java.io.Serializable;

public class ApItem implements Serializable {

    private String ssid;
    private String bssid;
    private int rssi;
    private int channel;
    private String auth;
    private int extch;
    private String encry;
    private int wpa_auth;
    private int wpa_cipher;

    /**
     * Decrypted form of ssid, set in parseApList; null until then.
     */
    private String displayed_ssid;

    public String getAuth() {
        return auth;
    }

    public String getBssid() {
        return bssid;
    }

    public int getChannel() {
        return channel;
    }

    public String getEncry() {
        return encry;
    }

    public int getExtch() {
        return extch;
    }

    public int getRssi() {
        return rssi;
    }

    public String getSsid() {
        // Null and empty both come back as an empty string, so Crypto.decrypt in parseApList and
        // the JSON payload built from a matched entry never get null from here.
        if (TextUtils.isEmpty(ssid)) {
            return "";
        }
        return ssid;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setEncry(String encry) {
        this.encry = encry;
    }

    public void setExtch(int extch) {
        this.extch = extch;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public int getWpa_auth() {
        return wpa_auth;
    }

    public int getWpa_cipher() {
        return wpa_cipher;
    }

    public void setWpa_auth(int wpa_auth) {
        this.wpa_auth = wpa_auth;
    }

    public void setWpa_cipher(int wpa_cipher) {
        this.wpa_cipher = wpa_cipher;
    }

    public String getDisplaySSID() {
        return displayed_ssid;
    }

    public void setDisplaySSID(String displayed_ssid) {
        this.displayed_ssid = displayed_ssid;
    }
}
