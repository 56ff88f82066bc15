package com.galsaza.model;

/**
 * One Wi-Fi network as a speaker's scan ("aplist") reports it: ssid (hex text, as the speaker
 * sends it), bssid, auth ("OPEN", "WPA2PSK", ...), encry ("NONE", "AES", ...), channel, rssi and
 * extension channel.
 */
public class AccessPoint {
    public String ssid = "";
    public String bssid = "";
    public String auth = "";
    public String encry = "";
    public int channel = 0;
    public int rssi = 0;
    public int extch = 0;
}
