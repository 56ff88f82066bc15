/*
 * Works on the device list from UpnpDeviceManager to find devices that report a new firmware
 * version, build its display name, and prepare their UpdateInfo for an update run. A preferences
 * file maps each new firmware name to the set of device uuids already marked as updated.
 * shouldShowUpdate reads that set, and markUpdated fills it. Calling markUpdated also resets the
 * progress state of every device that has a new version.
 */
package com.galsaza.view.pagesdevconfig.devicesForceOTA.model

import com.blankj.utilcode.util.SPUtils
import com.zalsabex.SkinStrings
import com.galsaza.action.version.FirmwareVersionFormatter
import com.galsaza.action.log.LogHelper
import com.galsaza.model.DeviceItem
import com.galsaza.service.UpnpDeviceManager

object OtaUtil {

    /**
     * Keys are firmware names from getNewFirmwareName, and values are sets of device uuids.
     */
    val otaPrefs: SPUtils by lazy {
        SPUtils.getInstance("sp_ota")
    }

    fun hasUpdateAvailable(): Boolean{
        val deviceList: MutableList<DeviceItem> =
            UpnpDeviceManager.getInstance().getDeviceList()

        // Stops at the first device with a new version, since one is enough.
        val updateDevices = deviceList.firstOrNull {
            it.devStatus.hasNewVersion()
        }
        return updateDevices != null
    }
    fun isValidVersion(version: String?): Boolean {
        // Example: null, "" and "0" all give false, and "1.2" gives true.
        return  version!=null && version.isNotEmpty() && version != "0"
    }

    fun getUpdateFileName(): String {
        // Firmware name of the new version, followed by "." and the MCU version when it is valid
        val deviceList: MutableList<DeviceItem> =
            UpnpDeviceManager.getInstance().getDeviceList()

        val updateDevice = deviceList.firstOrNull {
            it.devStatus.hasNewVersion()
        }
        // Only the first device with a new version is used, so other devices' versions do not
        // affect the name.
        val mcuVer = updateDevice?.devStatus?.mcu_ver
        val mcuVerNew = updateDevice?.devStatus?.mcu_ver_new
        // Uses the new MCU version when it is valid, otherwise falls back to the current one.
        var currentVersion: String? =
            if (isValidVersion(mcuVerNew)) {
                mcuVerNew
            } else {
                mcuVer
            }
        // Example: NewVer formatted as "X" with mcu_ver_new "5" returns "X.5". If both MCU
        // versions are invalid, the suffix is empty and only the formatted NewVer remains.
        currentVersion = if (isValidVersion(currentVersion)) {
            ".$currentVersion"
        } else {
            ""
        }
        var newVersion: String? = updateDevice?.devStatus?.NewVer
        return FirmwareVersionFormatter.format(newVersion) + currentVersion
    }

    fun getNewFirmwareName(): String {
        val deviceList: MutableList<DeviceItem> =
            UpnpDeviceManager.getInstance().getDeviceList()

        val updateDevice = deviceList.firstOrNull {
            it.devStatus.hasNewVersion()
        }
        var newVersion: String? = updateDevice?.devStatus?.NewVer
        return FirmwareVersionFormatter.format(newVersion)
    }
    fun getNewVersionTips(newVersion: String): String {
        // The "new_version_tips" string is used as a format pattern with newVersion as its single
        // argument.
        return String.format(SkinStrings.getString("new_version_tips"), newVersion)
    }

    fun getDevicesToUpdate(): List<DeviceItem> {
        val deviceList: MutableList<DeviceItem> =
            UpnpDeviceManager.getInstance().getDeviceList()
        val updateDevices = deviceList.filter {
            it.devStatus.hasNewVersion()
        }
        // Mutates the UpdateInfo objects of the devices themselves, resetting each to progress 0
        // and state 1. In that state the adapter hides the progress views.
        updateDevices.forEach {
            val info = it.updateInfo
            info.needUpdate = true
            info.progress = 0
            info.state = 1
            info.deviceName = it.ssidName
            info.currentVersion = it.devStatus.firmware
            info.destVersion = it.devStatus.NewVer
        }
        return updateDevices.toMutableList()
    }

    /***
     * The update should be shown as long as no devices are stored
     * for the new firmware name.
     */
    fun shouldShowUpdate() : Boolean{
        val firmwareName = OtaUtil.getNewFirmwareName()
        // An entry stored under this firmware name with an empty uuid set still counts as not
        // updated.
        if (OtaUtil.otaPrefs.contains(firmwareName)) {
            val uuidSet  = OtaUtil.otaPrefs.getStringSet(firmwareName)
            LogHelper.appLogger.log("OTA","OTAUtil:shouldShowUpdate: contains uuidSet:$uuidSet")
            return uuidSet.isEmpty()
        }
        return true
    }

    /***
     * Adds the devices to update to the stored set of
     * updated devices for the new firmware name.
     */
    fun markUpdated() {
        val firmwareName = OtaUtil.getNewFirmwareName()
        // stored entries belong to another firmware name, so clear them
        if (!OtaUtil.otaPrefs.contains(firmwareName)) {
            LogHelper.appLogger.log("OTA","OTAUtil:updateUpdatedList: not contains:$firmwareName")
            // Clears the whole file, dropping the uuid sets of every other firmware name, so only
            // the current name is ever kept.
            OtaUtil.otaPrefs.clear()
        }
        // Has the side effect of resetting each device's UpdateInfo, as in getDevicesToUpdate.
        val currentUpdateDevices = OtaUtil.getDevicesToUpdate()
        val uuidSet  = OtaUtil.otaPrefs.getStringSet(firmwareName)
        val newUuidSet = mutableSetOf<String>()
        // Merges previously stored uuids with the current ones, and the set drops duplicates.
        newUuidSet.addAll(uuidSet)
        currentUpdateDevices.forEach { newUuidSet.add(it.uuid)  }
        LogHelper.appLogger.log("OTA","OTAUtil:updateUpdatedList: new uuidSet:$newUuidSet")
        OtaUtil.otaPrefs.put(firmwareName, newUuidSet)
    }
}
