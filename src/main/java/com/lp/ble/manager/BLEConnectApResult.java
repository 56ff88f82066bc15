package com.lp.ble.manager;

/**
 * Outcome of asking the speaker over BLE to join a Wi-Fi network; the error codes 1 to 7 of the
 * speaker's answer map to the failures in order.
 */
public enum BLEConnectApResult {
    LP_CONNECT_AP_START,
    LP_CONNECT_AP_SUCCESS,
    LP_CONNECT_AP_NO_SSID,
    LP_CONNECT_AP_WIFI_TIMEOUT,
    LP_CONNECT_AP_DHCP_TIMEOUT,
    LP_CONNECT_AP_PASSWORD_ERROR,
    LP_CONNECT_AP_NO_SUPPORT_SECRET,
    LP_CONNECT_AP_PARAMETER_ERROR,
    LP_CONNECT_AP_OTHER_ERROR
}
