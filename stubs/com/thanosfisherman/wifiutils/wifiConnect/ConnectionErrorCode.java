package com.thanosfisherman.wifiutils.wifiConnect;

/**
 * Stand-in for the WifiUtils library's ConnectionErrorCode: why joining a Wi-Fi network failed.
 */
public enum ConnectionErrorCode {
    COULD_NOT_ENABLE_WIFI,
    COULD_NOT_CONNECT,
    TIMEOUT_OCCURRED,
    USER_CANCELLED
}
