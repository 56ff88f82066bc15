/*
 * Returns the fixed cloud base URL and client identifier as constants.
 */
package com.galsaza.action.iotaccountcontrol

object IotCloudConfig {

    fun getCloudUrl(): String {
        return "https://cloud-us.acme.example"
    }

    fun getClientId(): String {
        return "YOUR_CLIENT_ID"
    }
}
