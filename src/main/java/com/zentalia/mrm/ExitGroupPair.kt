/*
 * Removes one speaker from a group and reports success once the removed speaker is again found by
 * uuid in UpnpDeviceManager. join picks the route from the multiroom capability of both devices:
 * with a capable master the LeaveGroup request goes to the slave itself, otherwise a remove-slave
 * command goes to the master. After the device accepts the request, each route polls every two
 * seconds on an io thread until its timeout, so poll results reach onComplete or onError on that
 * io thread. Request failures and timeouts are both wrapped in a Throwable whose message starts
 * with describe().
 */
package com.zentalia.mrm

import android.os.SystemClock
import com.galsaza.action.command.CommandBuilder
import com.galsaza.action.log.LogHelper
import com.galsaza.model.DeviceInfoParam
import com.galsaza.model.DeviceItem
import com.galsaza.service.UpnpDeviceManager
import com.galsaza.utils.LocaleUtils
import com.galsaza.utils.IotResponses.ApiCallbacks
import com.galsaza.utils.IotResponses.ResultCallback
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class ExitGroupPair(master: DeviceItem, slave: DeviceItem) : GroupJoinBase(master, slave) {

    /**
     * Text used in log lines and in every error message of this class, naming the slave first and
     * the master second.
     */
    fun describe(): String {
        return "${slave.Name} 退出 ${master.Name}"
    }

    /**
     * A capable master with a non-capable slave fails at once without sending anything, and
     * onError runs on the caller's thread; a non-capable master always takes the localized route
     * whatever the slave is.
     */
    override fun join(onComplete: (uuid: String) -> Unit, onError: (Throwable) -> Unit) {
        LogHelper.AppLogger.info("MultiroomMRM", this.describe())
        //如果主音箱是A98，就用多房间指令退组
        if (GroupDeviceHelper.instance.isMultiRoomCapable(master)) {
            //A31不能从A98退组
            if (!GroupDeviceHelper.instance.isMultiRoomCapable(slave)) {
                onError(Throwable("A31 can not exit from A98!!!"))
            } else {
                sendLeaveGroup(master, slave, onComplete = {
                    onComplete(it)
                }, onError = {
                    onError(it)
                })
            }
        } else {
            sendLeaveGroupLocalized(master, slave, onComplete = {
                onComplete(it)
            }, onError = {
                onError(it)
            })
        }
    }

    /**
     * Sends multiroom:LeaveGroup to slaveDevice, using its IP and security setting.
     */
    private fun sendLeaveGroup(
        masterDevice: DeviceItem,
        slaveDevice: DeviceItem,
        onComplete: (uuid: String) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        val params = DeviceInfoParam().apply {
            IP = slaveDevice.IP
            security = slaveDevice.devStatus.security
        }

        // The request is sent to the slave, not the master; params give the URL prefix the slave's
        // IP and security setting.
        val api = ApiCallbacks.forDevice(slaveDevice)
        api.sendRequest(
            ApiCallbacks.getRequestPrefix(params) + "multiroom:LeaveGroup",
            object : ResultCallback() {
                override fun onSuccess(response: Any) {
                    Single.create<String> {
                        val start = SystemClock.elapsedRealtime()

                        // The timeout is checked before each sleep, so the last check can come up
                        // to two seconds after joinTimeout: with 5000 ms, checks fall at about
                        // 2000, 4000 and 6000 ms.
                        while (SystemClock.elapsedRealtime() - start < joinTimeout) {
                            Thread.sleep(2000)
                            // Success only means the slave's uuid is known to UpnpDeviceManager
                            // again; the uuid passed on comes from the found device.
                            val target = UpnpDeviceManager.getInstance().findDeviceByUuid(slaveDevice.uuid)
                            if (target != null) {
                                it.onSuccess(target.uuid)
                                return@create
                            }
                        }
                        it.onError(Throwable("${describe()} timeout"))
                    }.subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .subscribe(Consumer<String> { uuid: String ->
                            LogHelper.AppLogger.info("MultiroomMRM", "${describe()} 成功")
                            onComplete(uuid)
                        }, Consumer<Throwable> { e ->
                            onError(e)
                        })
                }

                // Covers the request itself failing; polling timeouts reach onError through the
                // Single instead.
                override fun onFailure(e: Exception) {
                    onError(Throwable("${describe()} exit command failed:${e.localizedMessage}"))
                }
            }
        )
    }

    /**
     * Sends the remove-slave command to masterDevice, naming the slave by IP, with an
     * Accept-Language header.
     */
    private fun sendLeaveGroupLocalized(
        masterDevice: DeviceItem,
        slaveDevice: DeviceItem,
        onComplete: (uuid: String) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        val api = ApiCallbacks.forDevice(masterDevice)
        // Here the master is addressed and the slave is named only by its IP.
        val cmd = CommandBuilder.getRemoveSlaveCommand(masterDevice, slaveDevice.IP)
        val headers = ArrayList<ApiCallbacks.NameValuePair>()
        headers.add(ApiCallbacks.NameValuePair("Accept-Language", LocaleUtils.getLanguage()))

        api.sendRequestWithHeaders(headers, cmd, object : ResultCallback() {
            override fun onSuccess(response: Any) {
                Single.create<String> {
                    val start = SystemClock.elapsedRealtime()
                    // Same poll as sendLeaveGroup but bounded by commandTimeout rather than
                    // joinTimeout.
                    while (SystemClock.elapsedRealtime() - start < commandTimeout) {
                        Thread.sleep(2000)

                        val target =
                            UpnpDeviceManager.getInstance().findDeviceByUuid(slaveDevice.uuid)
                        if (target != null) {
                            it.onSuccess(target.uuid)
                            return@create
                        }
                    }
                    it.onError(Throwable("${describe()} timeout"))
                }.subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(Consumer<String> { uuid: String ->
                        LogHelper.AppLogger.info("MultiroomMRM", "${describe()} 成功")
                        onComplete(uuid)
                    }, Consumer<Throwable> { e ->
                        onError(e)
                    })
            }

            override fun onFailure(e: Exception) {
                onError(Throwable("${describe()} exit command failed:${e.localizedMessage}"))
            }
        })
    }
}
