/*
 * Keeps the IoT account's username, access token, refresh token, password and token save time in
 * one private SharedPreferences file. That file is opened once, when the companion is first used.
 * Each setter writes with apply(), so later getters in the process see the new value at once while
 * the disk write finishes in the background. Getters return an empty string or 0 for keys never
 * written. setAccessToken reads the stored token before overwriting it, so the save time marks
 * when the token value last changed rather than when it was last written.
 */
package com.galsaza.action.iotaccountcontrol

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.galsaza.action.log.LogHelper
import com.galsaza.app.WAApplication
import java.io.Serializable

class IOTLocalPreference : Serializable {


    companion object {

        private var IOT_ACCOUNT_USERNAME = "iot_account_username"
        private var IOT_ACCOUNT_ACCESS_TOKEN = "iot_account_access_token"
        private var IOT_ACCOUNT_REFRESH_TOKEN = "iot_account_refresh_token"
        private var IOT_ACCOUNT_SAVE_TIME = "iot_account_save_time"
        private var IOT_ACCOUNT_PASSWORD = "iot_account_password"

        private var IOT_LOCAL_ACCOUNT_DATA_SHARED = "iot_local_account_data_shared"
        private const val IOT_ACCOUNT_ID_TOKEN = "iot_account_id_token";



        private var IOT_REGISTERED = "iot_registered"
        private var IOT_MQTT_CONNECT = "iot_mqtt_connect"
        private var IOT_REGISTERED_DEVICE = "iot_registered_device"

        /**
         * Opened when the companion object is first touched, so WAApplication.instance must
         * already be set before any member here is called.
         */
        private val pref: SharedPreferences =
            WAApplication.instance.getSharedPreferences(IOT_LOCAL_ACCOUNT_DATA_SHARED, Context.MODE_PRIVATE)


        fun setUsername(username: String) {
            val editor = pref.edit()
            editor.putString(IOT_ACCOUNT_USERNAME, username)
            editor.apply()
        }

        fun setAccessToken(newAccessToken: String) {
            LogHelper.AppLogger.log("IOT_SERVICE", "saveAccessToken")
            // The comparison runs before the new token is written, so getAccessToken still returns
            // the old value; writing the same token twice keeps the first timestamp.
            if (!TextUtils.equals(newAccessToken, getAccessToken())) {//只有不同时才更新时间
                setSaveTime(System.currentTimeMillis())
            }
            val editor = pref.edit()
            editor.putString(IOT_ACCOUNT_ACCESS_TOKEN, newAccessToken)
            editor.apply()
        }


        fun setRefreshToken(refreshToken: String) {
            LogHelper.AppLogger.log("IOT_SERVICE", "saveRefreshToken")
            val editor = pref.edit()
            editor.putString(IOT_ACCOUNT_REFRESH_TOKEN, refreshToken)
            editor.apply()
        }

        fun setPassword(password: String) {
            val editor = pref.edit()
            editor.putString(IOT_ACCOUNT_PASSWORD, password)
            editor.apply()
        }

        /**
         * Holds System.currentTimeMillis() when called from setAccessToken, but callers may store
         * any Long.
         */
        fun setSaveTime(l: Long) {
            val editor = pref.edit()
            editor.putLong(IOT_ACCOUNT_SAVE_TIME, l)
            editor.apply()
        }


        /**
         * The "" default covers a missing key; since the setters accept only non-null strings, the
         * !! does not throw for values written through this class.
         */
        fun getUsername(): String = pref.getString(IOT_ACCOUNT_USERNAME, "")!!

        fun getRefreshToken(): String = pref.getString(IOT_ACCOUNT_REFRESH_TOKEN, "")!!

        fun getAccessToken(): String = pref.getString(IOT_ACCOUNT_ACCESS_TOKEN, "")!!


        /**
         * Returns 0 when no save time has ever been stored.
         */
        fun getSaveTime(): Long = pref.getLong(IOT_ACCOUNT_SAVE_TIME, 0)


    }
}
