/*
 * Answers multiroom questions about DeviceItem objects: whether a speaker reports a multiroom
 * version, whether one device is grouped under another, and which devices in SlaveDeviceManager's
 * list belong to a master. Membership is judged first by the slave's status master_uuid against
 * the master's status uuid, then by the slave's Router against the master's top-level uuid.
 */
package com.zentalia.mrm

import com.galsaza.model.DeviceItem
import com.galsaza.service.SlaveDeviceManager

/**
 * Multiroom checks on speakers. One shared instance, reached as GroupDeviceHelper.instance from
 * Kotlin and Java alike.
 */
class GroupDeviceHelper {
    companion object {
        @JvmField
        val instance = GroupDeviceHelper()
    }

    /**
     * A null or empty wmrm_version gives false.
     */
    fun isMultiRoomCapable(device: DeviceItem): Boolean {
        return device.devStatus.wmrm_version?.isNotEmpty() ?: false
    }

    fun isSameGroup(slave: DeviceItem, master: DeviceItem): Boolean {
        val slaveMasterUuid = slave.devStatus?.master_uuid ?: return false
        val masterUuid = master.devStatus?.uuid ?: return false
        if (slaveMasterUuid.isNotEmpty() && masterUuid.isNotEmpty() && slaveMasterUuid == masterUuid) return true
        // Reached only when both status uuids exist but one is empty or they differ; a null Router
        // or master uuid then gives false.
        val slaveRouter = slave.Router ?: return false
        val routerUuid = master.uuid ?: return false
        return slaveRouter.isNotEmpty() && routerUuid.isNotEmpty() && slaveRouter == routerUuid
    }

    fun findGroupMembers(master: DeviceItem): List<DeviceItem> {
        val masterUuid = master?.devStatus?.uuid ?: return emptyList<DeviceItem>()
        val routerUuid = master?.uuid ?: return emptyList<DeviceItem>()
        val instance = SlaveDeviceManager.getInstance()
        val deviceList = instance.getDeviceList()
        return deviceList.filter {
            // Unlike isSameGroup, a null master_uuid or Router becomes empty here and falls
            // through to the next test instead of rejecting at once.
            val slaveMasterUuid = it.devStatus?.master_uuid ?: ""
            if (slaveMasterUuid.isNotEmpty() && masterUuid.isNotEmpty() && slaveMasterUuid == masterUuid) {
                return@filter true
            }
            val slaveRouter = it.Router ?: ""
            if (slaveRouter.isNotEmpty()) {
                return@filter routerUuid.isNotEmpty() && slaveRouter == routerUuid
            }
            return@filter false
        }
    }
}
