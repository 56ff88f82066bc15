/*
 * Answers Wi-Fi questions for the phone: the current SSID, whether the Wi-Fi gateway is a host
 * cached in UdnCache, and whether it is a UpnpDeviceManager master device. The WifiManager is
 * resolved lazily from the utilcode application context. isPhoneDirectConnected also writes the
 * matched device into connectedDevice, which other code can read afterwards.
 */
package com.galsaza.utils

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.Utils
import com.galsaza.action.log.LogHelper
import com.galsaza.model.DeviceItem
import com.galsaza.service.UpnpDeviceManager
import org.teleal.cling.protocol.UdnCache

object WifiUtils {

    var connectedDevice: DeviceItem? = null

    val wifiManager: WifiManager by lazy {
        Utils.getApp().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }

    /**
     * Matches the saved configuration whose networkId equals the active connection's and strips
     * the surrounding quotes, so "\"Home\"" becomes Home; with no match it returns "".
     */
    private fun getSsidFromConfigs(): String {
        val currentWifiInfo: WifiInfo = wifiManager.connectionInfo
        val configuredWifiList = wifiManager.configuredNetworks
        val foundWifiConfiguration = configuredWifiList.firstOrNull { it.networkId == currentWifiInfo.networkId }
        var connectedSsid = foundWifiConfiguration?.SSID ?: ""
        // The length check leaves a bare pair of quotes, length 2, unchanged instead of reducing
        // it to empty.
        if (connectedSsid.length > 2 && connectedSsid[0] == '"' && connectedSsid[connectedSsid.length - 1] == '"') {
            connectedSsid = connectedSsid.substring(1, connectedSsid.length - 1)
        }
        return connectedSsid
    }

    @JvmStatic
    fun getCurrentSsid(): String {
        // Android 9 and earlier read the SSID from saved configurations; later releases delegate
        // to NetworkUtils.getSSID.
        return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            getSsidFromConfigs()
        } else {
            NetworkUtils.getSSID()
        }
    }

    /**
     * 判断有没有连接到一个wifi设备
     */
    fun isConnectedToWifi(): Boolean {
        val wifiConnected = NetworkUtils.isWifiConnected()
        // Not connected gives false at once; otherwise the result depends only on whether the
        // gateway IP is a cached host.
        if (!wifiConnected) return wifiConnected
        val gatewayIp = NetworkUtils.getGatewayByWifi()
        return UdnCache.getInstance().containsHost(gatewayIp)
    }


    /**
     * 判断手机是否与 soundbar 直连
     */
    fun isPhoneDirectConnected(): Boolean {
        val gatewayIp = NetworkUtils.getGatewayByWifi()
        val repositories = UpnpDeviceManager.getInstance().masterDevices
        // Direct connection is decided solely by the gateway IP equalling a master device's IP
        // field.
        val foundDeviceItem = repositories.firstOrNull { it.IP == gatewayIp }
        val isDirectConnected = foundDeviceItem != null
        if (isDirectConnected) {
            // Set only on a match and never cleared on a miss, so it may still hold a device found
            // by an earlier call.
            connectedDevice = foundDeviceItem
            LogHelper.AppLogger.log("DirectConnect", "WiFiUtils:isAcmeAp:deviceName=${foundDeviceItem?.ssidName}: phone direct connect")
        } else {
            LogHelper.AppLogger.log(
                "DirectConnect", "WiFiUtils:isAcmeAp:gatewayIp=$gatewayIp,phoneSSID=${getCurrentSsid()}: phone not direct connect"
            )
        }
        return isDirectConnected
    }


}
