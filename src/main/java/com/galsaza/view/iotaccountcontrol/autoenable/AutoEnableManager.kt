/*
 * Starts a device's auth-code request with the cloud URL and client id from IotCloudConfig,
 * reporting the boolean result through AuthCodeCallback.
 */
package com.galsaza.view.iotaccountcontrol.autoenable

import com.galsaza.action.amazon.AmazonActions
import com.galsaza.action.iotaccountcontrol.IotCloudConfig
import com.galsaza.model.DeviceItem

object AutoEnableManager {
    fun requestAuthCode(deviceItem: DeviceItem, callback: (Boolean) -> Unit) {
        AmazonActions.getAuthCode(
            deviceItem,
            IotCloudConfig.getCloudUrl(),
            IotCloudConfig.getClientId(),
            AuthCodeCallback(callback)
        )
    }
}
