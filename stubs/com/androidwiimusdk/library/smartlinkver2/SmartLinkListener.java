package com.androidwiimusdk.library.smartlinkver2;

import java.util.Map;

/**
 * Stand-in for the speaker maker's smart-link SDK's SmartLinkListener: told the information of
 * a speaker that came online after receiving the Wi-Fi details.
 */
public interface SmartLinkListener {

    void onDeviceInfo(Map map);
}
