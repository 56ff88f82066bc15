package com.galsaza.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.UpnpDeviceManager;


/**
 * The phone's network state: Wi-Fi, Ethernet and mobile links, the current Wi-Fi network and its
 * SSID, and Wi-Fi signal figures.
 */
public class NetworkUtils2 {

    private static final NetworkUtils2 INSTANCE = new NetworkUtils2();

    /** The BSSID Android reports when it hides the real one. */
    private static final String HIDDEN_BSSID = "02:00:00:00:00:00";

    public static NetworkUtils2 getInstance() {
        return INSTANCE;
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) WAApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static WifiManager wifi() {
        return (WifiManager) WAApplication.instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static NetworkInfo activeInfo() {
        ConnectivityManager cm = connectivity();
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    // ------------------------------------------------------------------ links

    /** True when any network link is up. */
    public static boolean isNetworkConnected() {
        NetworkInfo info = activeInfo();
        return info != null && info.isConnected();
    }

    public static boolean isConnected() {
        return isNetworkConnected();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeInfo();
        return info != null && info.isAvailable();
    }

    /** True when no network link is up. */
    public static boolean isOffline() {
        return !isNetworkConnected();
    }

    /** True when the active link is Wi-Fi. */
    public static boolean isWifi() {
        NetworkInfo info = activeInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when the phone is connected over Wi-Fi. */
    public static boolean isWifiConnected() {
        NetworkInfo info = activeInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when Wi-Fi is switched off or not connected. */
    public static boolean isWifiUnavailable() {
        WifiManager wm = wifi();
        return wm == null || !wm.isWifiEnabled() || !isWifiConnected();
    }

    /** True when the active link is Ethernet. */
    public static boolean isEthernet() {
        NetworkInfo info = activeInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_ETHERNET;
    }

    public static boolean isEthernetConnected() {
        return isEthernet() && isNetworkConnected();
    }

    /** True when a local network (Wi-Fi or Ethernet) is there to be used. */
    public static boolean isLanAvailable() {
        NetworkInfo info = activeInfo();
        return info != null && info.isAvailable()
                && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    public static boolean isLanConnected() {
        return isWifiConnected() || isEthernetConnected();
    }

    /** True when Android has checked that the active network reaches the internet. */
    public static boolean isInternetAvailable() {
        ConnectivityManager cm = connectivity();
        if (cm == null || cm.getActiveNetwork() == null) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private static int mobileClass() {
        NetworkInfo info = activeInfo();
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 0;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 4;
            default:
                return 3;
        }
    }

    public static boolean isMobile2g() {
        return mobileClass() == 2;
    }

    public static boolean isMobile3g() {
        return mobileClass() == 3;
    }

    public static boolean isMobile4g() {
        return mobileClass() == 4;
    }

    public static boolean isAndroidOOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    // ------------------------------------------------------------------ the Wi-Fi network

    /** The current Wi-Fi connection, null without Wi-Fi. */
    public static WifiInfo getWifiInfo() {
        WifiManager wm = wifi();
        return wm == null ? null : wm.getConnectionInfo();
    }

    public static WifiInfo getConnectionInfo() {
        return getWifiInfo();
    }

    public static WifiInfo getConnectedWifiInfo() {
        return getWifiInfo();
    }

    public static WifiInfo getCurrentWifiInfo() {
        return getWifiInfo();
    }

    /** The SSID of the current Wi-Fi network without quotes; "" when there is none. */
    public static String getCurrentSsid() {
        WifiInfo info = getWifiInfo();
        return info == null ? "" : normalizeSsid(info.getSSID());
    }

    public String getSSID() {
        return getCurrentSsid();
    }

    /** True when the phone's gateway is a speaker, i.e. the phone is on a speaker's own network. */
    public static boolean isConnectedToDeviceAp() {
        WifiManager wm = wifi();
        if (wm == null || !isWifiConnected()) {
            return false;
        }
        DhcpInfo dhcp = wm.getDhcpInfo();
        if (dhcp == null || dhcp.gateway == 0) {
            return false;
        }
        int g = dhcp.gateway;
        String gateway = (g & 0xff) + "." + ((g >> 8) & 0xff) + "." + ((g >> 16) & 0xff) + "." + ((g >> 24) & 0xff);
        for (DeviceItem item : UpnpDeviceManager.getInstance().getDeviceList()) {
            if (gateway.equals(item.IP)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isApMode() {
        return isConnectedToDeviceAp();
    }

    /** True when the BSSID is missing or the placeholder Android reports instead of the real one. */
    public static boolean isInvalidBssid(String bssid) {
        return bssid == null || bssid.length() == 0 || HIDDEN_BSSID.equals(bssid);
    }

    // ------------------------------------------------------------------ SSID text

    /** The SSID without surrounding quotes; "" for null and for "&lt;unknown ssid&gt;". */
    public static String normalizeSsid(String ssid) {
        return SsidUtils.normalizeSsid(ssid);
    }

    public static String formatSsid(String ssid) {
        return normalizeSsid(ssid);
    }

    public static String parseSsid(String ssid) {
        return normalizeSsid(ssid);
    }

    public static String trimSsid(String ssid) {
        return normalizeSsid(ssid);
    }

    // ------------------------------------------------------------------ signal

    /**
     * The signal strength in percent for an RSSI given as text in dBm (-100 dBm is 0 %, -50 dBm
     * and above 100 %); 0 when the text is no number.
     */
    public static int rssiToPercent(String rssi) {
        int dbm;
        try {
            dbm = Integer.parseInt(rssi.trim());
        } catch (Exception e) {
            return 0;
        }
        if (dbm <= -100) {
            return 0;
        }
        if (dbm >= -50) {
            return 100;
        }
        return 2 * (dbm + 100);
    }

    public static int getSignalPercent(String rssi) {
        return rssiToPercent(rssi);
    }
}
