/*
 * Joins a slave speaker to a master speaker and reports the slave's uuid once it shows up in
 * SlaveDeviceManager's list. join picks the path. With a multiroom-capable master, a
 * multiroom:JoinGroup command goes to the slave, and a slave that is not capable is rejected.
 * Otherwise the master's PSK is fetched and the slave is told to connect to the master's access
 * point. Both paths then poll the device list on an RxJava io thread, so onComplete and onError
 * may run off the caller's thread.
 */
package com.zentalia.mrm

import android.os.SystemClock
import com.galsaza.action.command.CommandBuilder
import com.galsaza.action.DeviceAction
import com.galsaza.action.log.LogHelper
import com.galsaza.model.DeviceInfoParam
import com.galsaza.model.DeviceItem
import com.galsaza.service.SlaveDeviceManager
import com.galsaza.utils.SsidUtils
import com.galsaza.utils.IotResponses.ApiCallbacks
import com.galsaza.utils.IotResponses.ResultCallback
import com.galsaza.utils.IotResponses.RequestConfig
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Locale

class GroupJoinTask(master: DeviceItem, slave: DeviceItem) : GroupJoinBase(master, slave) {
    fun describeJoin(): String {
        return "${slave.Name} 加入 ${master.Name}"
    }

    override fun join(onComplete: (String) -> Unit, onError: (Throwable) -> Unit) {
        LogHelper.log("ZentaliaMRM", describeJoin())

        // Only the master's capability picks the path: a capable master with an incapable slave
        // fails at once, while an incapable master always takes the access-point path whatever the
        // slave is.
        val masterCommand = GroupDeviceHelper.instance.isMultiRoomCapable(master)
        if (masterCommand && !GroupDeviceHelper.instance.isMultiRoomCapable(slave)) {
            (onError)(Throwable(describeJoin() + " A31 can not join to A98!!!"))
            return
        }

        if (masterCommand) {
            joinByCommand(master, slave, onComplete, onError)
        } else {
            connectMasterThenJoin(master, slave, onComplete, onError)
        }
    }


    private fun joinByCommand(master: DeviceItem, slave: DeviceItem, onComplete: (String) -> Unit,
                              onError: (Throwable) -> Unit) {
        val masterIP = master.IP
        val uuid = master.devStatus.uuid
        val params: DeviceInfoParam = DeviceInfoParam()
        params.IP = slave.IP
        params.security = slave.devStatus.security
        // The command begins with the prefix ApiCallbacks builds from the slave's IP and security,
        // then names the master's IP and status uuid.
        var command = ApiCallbacks.getCommandPrefix(params)
        command += "multiroom:JoinGroup:IP=$masterIP:uuid=$uuid"
        val requestUtils: ApiCallbacks = ApiCallbacks.forDevice(slave)
        requestUtils.get(command, object : ResultCallback() {
            override fun onSuccess(response: Any) {
                // The HTTP callback only shows the command was accepted; the join counts as done
                // once the slave's uuid is found in the device list.
                Single.create<String> {
                    // poll until the slave shows up in the device list again
                    val startTime = SystemClock.elapsedRealtime()
                    // The sleep comes before each lookup, so with joinTimeout at 15000 ms the loop
                    // starts at elapsed 0, 2, …, 14 s, giving up to 8 lookups, the last near 16 s,
                    // before the timeout error.
                    while (SystemClock.elapsedRealtime() - startTime < joinTimeout) {
                        Thread.sleep(2 * 1000)
                        val device = SlaveDeviceManager.getInstance().getDeviceByUuid(slave.uuid)
                        if (device != null) {
                            it.onSuccess(device.uuid)
                            return@create
                        }
                    }
                    it.onError(Throwable("${describeJoin()} timeout"))
                }.subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .subscribe({
                            LogHelper.log("ZentaliaMRM", "${describeJoin()} 成功")
                            (onComplete)(it)
                        }, {
                            (onError)(it)
                        })
            }

            // A failed request is wrapped with the join description and polling never starts.
            override fun onFailure(e: Exception) {
                (onError)(Throwable("${describeJoin()} join command failed:${e.localizedMessage}"))
            }

        })
    }


    private fun connectMasterThenJoin(master: DeviceItem, slave: DeviceItem, onComplete: (String) -> Unit,
                                      onError: (Throwable) -> Unit) {
        DeviceAction.fetchPsk(master, object : DeviceAction.PskCallback {
            override fun onPskReceived(pwd: String, secureMode: String) {
                val status = master.devStatus
                val ssid = status.ssid
                // The SSID's UTF-8 bytes go through SsidUtils.toHex and are uppercased before
                // being sent.
                val hexSsid = SsidUtils.toHex(ssid.toByteArray())
                val ssidBase16 = hexSsid.uppercase(Locale.getDefault())

                val pass = pwd.uppercase(Locale.getDefault())

                // An empty PSK selects OPEN and NONE; any other value, uppercased, selects WPA2PSK
                // and AES and is sent as pwd.
                val auth = if (pass.isNotEmpty()) "WPA2PSK" else "OPEN"
                val encry = if (pass.isNotEmpty()) "AES" else "NONE"

                // Fields are colon-separated: channel, auth, encryption and password, then the
                // master's eth2, apcli0 and uuid are appended right after their labels.
                val command = "ConnectMasterAp:ssid=" + ssidBase16 + ":ch=" +
                        status.WifiChannel + ":auth=" + auth + ":encry=" + encry +
                        ":pwd=" + pass + ":chext=0:JoinGroupMaster:eth" + status.eth2 +
                        ":wifi" + status.apcli0 + ":uuid" + status.uuid
                val requestUtils = ApiCallbacks.forDevice(slave)
                requestUtils.sendGetWithOptions(
                    RequestConfig.getDefault(),
                    CommandBuilder.buildCommandUrl(slave, command),
                    object : ResultCallback() {
                        override fun onSuccess(response: Any) {
                            Single.create<String> {
                                // poll until the slave shows up in the device list again
                                val startTime = SystemClock.elapsedRealtime()
                                // Same polling as joinByCommand but bounded by commandTimeout,
                                // 30000 ms, giving up to 15 lookups two seconds apart.
                                while (SystemClock.elapsedRealtime() - startTime < commandTimeout) {
                                    Thread.sleep(2 * 1000)
                                    val device = SlaveDeviceManager.getInstance().getDeviceByUuid(slave.uuid)
                                    if (device != null) {
                                        it.onSuccess(device.uuid)
                                        return@create
                                    }
                                }
                                it.onError(Throwable("${describeJoin()} timeout"))
                            }.subscribeOn(Schedulers.io())
                                    .observeOn(Schedulers.io())
                                    .subscribe({
                                        LogHelper.log("ZentaliaMRM", "${describeJoin()} 成功")
                                        (onComplete)(it)
                                    }, {
                                        (onError)(it)
                                    })
                        }

                        override fun onFailure(e: Exception) {
                            (onError)(Throwable("${describeJoin()} join command failed:${e.localizedMessage}"))
                        }

                    })
            }

            // A PSK fetch failure ends the join before any command reaches the slave.
            override fun onError(error: Throwable) {
                (onError)(Throwable("${describeJoin()} pwd command failed:${error.localizedMessage}"))
            }
        })
    }
}
