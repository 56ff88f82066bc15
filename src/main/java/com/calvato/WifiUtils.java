/*
 * Static helpers over the Android WifiManager; each one looks up the manager through the
 * application context on every call. They read scan results, either the cached set or a fresh scan
 * after a fixed wait. They find scanned or saved networks by SSID, convert packed IPv4 integers to
 * dotted strings, report the current IP, SSID and gateway, re-enable a saved network and classify
 * a scan result's security. stripQuotes normalizes SSIDs so quoted system values compare equal to
 * plain ones.
 */
package com.calvato;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class WifiUtils {

    public static boolean isWifiEnabled2(Context context) {
        // "wifi" is the value of Context.WIFI_SERVICE.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        return wm.isWifiEnabled();
    }

    /**
     * Blocks the caller for sleepTime ms. startScan only requests a scan, so if the scan has not
     * finished, the returned list can still be the earlier cached one.
     */
    public static List<ScanResult> scanAndGetResults(Context context, long sleepTime) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        wm.startScan();
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return wm.getScanResults();
    }

    public static List<ScanResult> getScanResults2(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        return wm.getScanResults();
    }

    /**
     * Uses only the cached results and starts no scan. Returns the first result whose SSID matches
     * after quotes are stripped from both sides, so a stored "\"Home\"" matches Home. Returns null
     * for a null ssid or when nothing matches.
     */
    public static ScanResult findScanResultBySsid(String ssid, Context context) {
        ScanResult result = null;
        if (ssid == null) {
            return null;
        }
        String targetSsid = stripQuotes(ssid);
        List<ScanResult> scanResults = getScanResults2(context);
        Iterator<ScanResult> it = scanResults.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            ScanResult res = it.next();
            if (stripQuotes(res.SSID).equals(targetSsid)) {
                result = res;
                break;
            }
        }
        return result;
    }

    /**
     * Makes two passes: the cached results first, then a fresh scan with an 8000 ms wait only if
     * the cache has no match, so a miss blocks for about 8 s. Empty SSIDs are skipped, so an empty
     * prefix returns the first non-empty SSID.
     */
    public static ScanResult findScanResultByPrefix(Context context, String ssidPrefix) {
        if (context == null) {
            return null;
        }
        List<ScanResult> scanResults = getScanResults2(context);
        for (ScanResult res : scanResults) {
            String targetSsid = stripQuotes(res.SSID);
            if (targetSsid.length() > 0 && targetSsid.startsWith(ssidPrefix)) {
                return res;
            }
        }
        List<ScanResult> scanResults2 = scanAndGetResults(context, 8000L);
        for (ScanResult res2 : scanResults2) {
            String targetSsid2 = stripQuotes(res2.SSID);
            if (targetSsid2.length() > 0 && targetSsid2.startsWith(ssidPrefix)) {
                return res2;
            }
        }
        return null;
    }

    public static String intToIpString(int address) {
        return (address & 255) + "." + ((address >> 8) & 255) + "." + ((address >> 16) & 255) + "." + ((address >> 24) & 255);
    }

    /**
     * Returns the IP and the SSID joined by one space, with the SSID as the platform returns it
     * (possibly quoted). Returns null when context or manager is null, Wi-Fi is off, or there is
     * no connection info.
     */
    public static String getConnectedIpAndSsid(Context context) {
        if (context == null) {
            return null;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        if (wifiManager == null) {
            return null;
        }
        if (!wifiManager.isWifiEnabled()) {
            return null;
        }
        WifiInfo wifiinfo = wifiManager.getConnectionInfo();
        if (wifiinfo == null) {
            return null;
        }
        int i = wifiinfo.getIpAddress();
        String ip = intToIpString(i);
        Log.e("GETIP", "ip: " + ip);
        StringBuilder sb = new StringBuilder();
        sb.append(ip);
        sb.append(" ");
        sb.append(wifiinfo.getSSID());
        return sb.toString();
    }

    /**
     * Applies the same null and Wi-Fi-enabled guards and the same byte order as above, to the DHCP
     * gateway address.
     */
    public static String getGatewayIp(Context context) {
        if (context == null) {
            return null;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        if (wifiManager == null) {
            return null;
        }
        if (!wifiManager.isWifiEnabled()) {
            return null;
        }
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo == null) {
            return null;
        }
        String strGateWay = intToIpString(dhcpInfo.gateway);
        return strGateWay;
    }

    public static WifiInfo getConnectionInfo2(Context context) {
        WifiManager wRManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        return wRManager.getConnectionInfo();
    }

    /**
     * Strips the leading and trailing quote independently, at most one each: "\"abc" becomes abc,
     * and a lone "\"" becomes an empty string because nothing is left to check at the end.
     */
    public static String stripQuotes(String quotedStr) {
        if (quotedStr == null) {
            return null;
        }
        String stripped_str = quotedStr;
        if (stripped_str.startsWith("\"")) {
            stripped_str = stripped_str.substring(1);
        }
        if (stripped_str.endsWith("\"")) {
            return stripped_str.substring(0, stripped_str.length() - 1);
        }
        return stripped_str;
    }

    /**
     * Produces the same dotted form as intToIpString, built with String.format.
     */
    public static String getIpAddress2(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        WifiInfo wifi = wm.getConnectionInfo();
        int ipAddress = wifi.getIpAddress();
        String ip = String.format("%d.%d.%d.%d", Integer.valueOf(ipAddress & 255), Integer.valueOf((ipAddress >> 8) & 255), Integer.valueOf((ipAddress >> 16) & 255), Integer.valueOf((ipAddress >> 24) & 255));
        return ip;
    }

    /**
     * Writes two lowercase hex digits per byte, zero-padded, so {0x0A, (byte)0xFF} gives "0aff".
     * The & 255 turns negative bytes into 0–255 first; a null array returns null.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (bytes == null) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 255;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Returns the first saved configuration whose SSID equals the target after both have quotes
     * stripped; returns null when the saved list is null or nothing matches.
     */
    public static WifiConfiguration findConfiguredNetwork(Context context, String ssid) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        List<WifiConfiguration> cfgList = wifiManager.getConfiguredNetworks();
        String targetSsid = stripQuotes(ssid);
        if (cfgList == null) {
            return null;
        }
        for (WifiConfiguration cfg : cfgList) {
            String cfgSsid = stripQuotes(cfg.SSID);
            if (cfgSsid.equals(targetSsid)) {
                return cfg;
            }
        }
        return null;
    }

    /**
     * Matches on the exact SSID string, without stripping quotes as the lookups above do. For the
     * first match, it re-adds that saved config, enables it with disableOthers set to true, then
     * reconnects.
     */
    public static void reconnectNetwork(Context context, WifiConfiguration cfg) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        List<WifiConfiguration> cfgList = wifiManager.getConfiguredNetworks();
        if (cfgList == null) {
            return;
        }
        for (WifiConfiguration cfg2 : cfgList) {
            if (cfg2.SSID.equals(cfg.SSID)) {
                int networkId = wifiManager.addNetwork(cfg2);
                wifiManager.enableNetwork(networkId, true);
                wifiManager.reconnect();
                return;
            }
        }
    }

    public static void touchWifiManager(Context context, int jobType) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
    }

    /**
     * Checks in the order WEP, PSK, EAP, so capabilities containing both PSK and EAP give 2;
     * returns 0 when none of the three appears.
     */
    public static int getSecurityType(ScanResult res) {
        if (res.capabilities.contains("WEP")) {
            return 1;
        }
        if (res.capabilities.contains("PSK")) {
            return 2;
        }
        return res.capabilities.contains("EAP") ? 3 : 0;
    }
}
