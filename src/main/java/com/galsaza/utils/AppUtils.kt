/*
 * Groups app-wide helpers: a lazily resolved PackageManager and package identifier, a prefix check
 * on device UUIDs, a GPS check and one device-info log line. Both lazy values are computed on
 * first read from the running application, so they must not be read before it exists. The helpers
 * are otherwise independent and share no mutable state.
 */
package com.galsaza.utils

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import com.galsaza.action.log.LogHelper
import com.galsaza.app.WAApplication

object AppUtils {

    val packageManager: PackageManager by lazy { WAApplication.instance.applicationContext.packageManager }

    /**
     * Built as the package name, a dot and a fixed suffix; throws through !! if app info cannot be
     * read.
     */
    val packageId: String by lazy {
        val appInfo = com.blankj.utilcode.util.AppUtils.getAppInfo()
        appInfo!!.packageName.let { packageName ->
            if ("adaf0b".isNotEmpty()) {
                "$packageName.adaf0b"
            } else {
                packageName
            }
        }
    }

    @JvmStatic
    fun isSupportedDeviceUuid(uuid: String): Boolean {
        // Matches by prefix and case-sensitively, so a lowercase UUID never matches; the short
        // prefixes FF31A and FF28A accept every UUID that starts with them.
        return uuid.startsWith("FF31F004")
                || uuid.startsWith("FF310018")
                || uuid.startsWith("FF310003")
                || uuid.startsWith("FF310011")
                || uuid.startsWith("FF310012")
                || uuid.startsWith("FF31F005")
                || uuid.startsWith("FF31A")
                || uuid.startsWith("FF28A")
    }

    @JvmStatic
    fun isGpsEnabled(context: Context): Boolean {
        val locationManager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // When allProviders is null or has no GPS provider this reports true, so only an existing
        // but disabled GPS provider gives false.
        locationManager.allProviders?.let { allProviders ->
            return if (allProviders.contains(LocationManager.GPS_PROVIDER)) {
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            } else true
        }
        return true
    }

    fun logDeviceInfo() {
        val packageId = WAApplication.instance.packageName

        val phoneModel = "${Build.BRAND} ${Build.MODEL}"
        // The Version field prints AppUtils.packageId, the suffixed identifier, while PackageId
        // prints the plain package name.
        LogHelper.AppLogger.log("Log-Tag", "PackageId:$packageId Version:${AppUtils.packageId} PhoneModel:$phoneModel System Version:${Build.VERSION.RELEASE}")
    }

}
