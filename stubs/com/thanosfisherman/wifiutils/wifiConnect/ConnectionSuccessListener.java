package com.thanosfisherman.wifiutils.wifiConnect;

/**
 * Stand-in for the WifiUtils library's ConnectionSuccessListener: told whether the phone joined
 * the Wi-Fi network.
 */
public interface ConnectionSuccessListener {

    void success();

    void failed(ConnectionErrorCode errorCode);
}
