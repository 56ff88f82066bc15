/*
 * Runs an over-the-air firmware update for one device. start records the target firmware and MCU
 * versions, sends the start command, then polls the download status every five seconds. Each
 * polled status is turned by handleStatus into download, update and reboot percentages for the
 * OtaListener. A timer fails the run if no download progress shows, and after status 6 a
 * two-second ticker drives a reboot bar while waiting for the device to return. The run succeeds
 * once the device reports both target versions, and the shared finished flag stops polling.
 */
package com.zentalia.ota.presenter

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.blankj.utilcode.util.AppUtils
import com.zentalia.ota.config.OtaStatus
import com.galsaza.action.command.CommandBuilder
import com.galsaza.action.log.LogHelper
import com.galsaza.app.WAApplication
import com.galsaza.model.DeviceItem
import com.galsaza.service.UpnpDeviceManager
import com.galsaza.utils.IotResponses.ApiCallbacks
import com.galsaza.utils.IotResponses.HttpResponse
import com.galsaza.utils.IotResponses.ResultCallback
import com.galsaza.view.pagesdevconfig.devicesForceOTA.model.OtaUtil
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class OtaPresenter {
    private val tag = "LinkplayOTAA31"
    private var otaListener: OtaListener? = null
    /**
     * Set only in start, so any call that reads the device before start throws.
     */
    private lateinit var deviceItem: DeviceItem
    private var currentStatus: OtaStatus? = null
    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Lazy, so it is read on first use after start and keeps the first device's name even if start
     * is later called with another device.
     */
    private val deviceName: String by lazy { deviceItem.ssidName }
    /**
     * Counts consecutive failed polls and is reset by every delivered response.
     */
    private val failCount = AtomicInteger(0)
    private val maxFailCount = 5

    private var newFirmware = ""
    private var newMcuVersion = ""
    private val disposables = CompositeDisposable()

    interface OtaListener {
        fun onError(e: Exception)
        fun onDeviceReady(device: DeviceItem)
        fun onStatusChanged(status: OtaStatus)
    }

    fun start(deviceItem: DeviceItem, otaListener: OtaListener) {
        this.otaListener = otaListener
        this.deviceItem = deviceItem
        val firmwareVersion = deviceItem.devStatus?.NewVer
        // An invalid or absent NewVer leaves this empty, and then checkVersion can never match.
        newFirmware = if (firmwareVersion != null && OtaUtil.isValidVersion(firmwareVersion)) {
            firmwareVersion
        } else {
            ""
        }
        val mcuVersion = deviceItem.devStatus?.mcu_ver_new
        // Falls back to the installed MCU version, so an update without a new MCU version can
        // still match in checkVersion.
        newMcuVersion = if (mcuVersion != null && OtaUtil.isValidVersion(mcuVersion)) {
            mcuVersion
        } else {
            deviceItem.devStatus?.mcu_ver ?: ""
        }
        startUpdate(deviceItem)
    }

    interface StatusCallback {
        fun onSuccess(result: String)
        fun onError(e: Exception)
    }

    private fun startUpdate(device: DeviceItem) {
        val callbacks = ApiCallbacks.getInstance(device)
        val command = CommandBuilder.getMvRemoteUpdateStart(device)
        // Polling and the status timer start only after the device accepts the start command; a
        // failure goes straight to the listener with no retry.
        callbacks.request(command, object: ResultCallback() {
            override fun onSuccess(response: Any?) {
                // A null response is sent to the same failure path as a request error.
                if (response == null) {
                    onFailure(Exception("response null"))
                    return
                }
                LogHelper.info("OTA", "$tag:requestUpdateStart:deviceName=$deviceName: getMvRemoteUpdateStart onSuccess: ${(response as HttpResponse).body}")
                queryUpdateStatus()
                startStatusTimer()
            }

            override fun onFailure(e: Exception) {
                LogHelper.error( "OTA", "$tag:requestUpdateStart:deviceName=$deviceName: getMvRemoteUpdateStart onFailure:$command $e")
                otaListener?.onError(e)
            }
        })
    }

    private fun requestUpdateStatus(device: DeviceItem, callback: StatusCallback?) {
        val callbacks = ApiCallbacks.getInstance(device)
        val command = CommandBuilder.getMvRomDownloadStatus(device)
        callbacks.request(command, object: ResultCallback() {
            override fun onSuccess(response: Any?) {
                if (response == null) {
                    onFailure(Exception("response null"))
                    return
                }
                LogHelper.info("OTA", "$tag:requestUpdateStatus:deviceName=$deviceName: getMvRomDownloadStatus onSuccess: ${(response as HttpResponse).body}")
                callback?.onSuccess(response.body)
            }

            override fun onFailure(e: Exception) {
                super.onFailure(e)
                LogHelper.warn("OTA", "$tag:requestUpdateStatus:deviceName=$deviceName: getMvRomDownloadStatus onFailure:$command $e")
                callback?.onError(e)
            }
        })
    }

    fun queryUpdateStatus() {
        requestUpdateStatus(deviceItem, object : StatusCallback {
            override fun onSuccess(result: String) {
                // The reset comes before the empty and parse checks, so those errors raise the
                // count from zero to one each time.
                failCount.set(0)
                if (TextUtils.isEmpty(result)) {
                    onError(Exception("updateStatus result is empty."))
                    return
                }
                val status = OtaStatus.parse(result)
                if (status == null) {
                    onError(Exception("OTAStatus convert error"))
                    return
                }
                // Runs before handleStatus because it may complete the update and set finished,
                // which suppresses further handling and polling.
                checkVersion()
                if (finished) return
                //step processing
                handleStatus(status)
                // finished is checked again when the delayed poll fires, because a failure or
                // completion may have happened in the five seconds between.
                handler.postDelayed({
                    if (finished) return@postDelayed
                    queryUpdateStatus()
                }, 5000)
            }

            override fun onError(e: Exception) {
                // With maxFailCount 5, the sixth consecutive failure gives 6 > 5, reports the
                // error and ends polling, since no further poll is posted.
                val failCount = failCount.addAndGet(1)
                if (failCount > maxFailCount) {
                    otaListener?.onError(Exception("updateStatus onFailure"))
                    return
                }
                // Re-sends the last good status so the listener keeps its last progress during a
                // failed poll.
                handleStatus(currentStatus)
                handler.postDelayed({
                    if (finished) return@postDelayed
                    queryUpdateStatus()
                }, 5000)
            }
        })
    }

    private fun checkVersion() {
        val device = UpnpDeviceManager.getInstance().findDeviceByUuid(deviceItem.uuid)
        if (device == null) return
        val status = device.devStatus?:return
        // Both target versions must be set and both must equal the versions the device now
        // reports.
        if(newFirmware.isNotEmpty() && newFirmware == status.firmware
            && newMcuVersion.isNotEmpty() && newMcuVersion == status.mcu_ver) {
            LogHelper.info("OTA", "$tag:handleVersion:deviceName=$deviceName: version compare matched, updateSuccess")
            completeUpdate()
        }
    }

    private fun startStatusTimer() {
        // Emits 30 ticks, the first after two minutes and then one a minute, on the io scheduler,
        // and handles them on the main thread.
        disposables.add(Flowable.intervalRange(0L, 30L, 2L, 1L, TimeUnit.MINUTES, Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {

                if(currentStatus == null) return@subscribe
                // A status of 0 or a download percent still at 0 at a tick counts as no progress
                // and fails the whole update.
                if(currentStatus!!.status == 0 || currentStatus!!.downloadPercent == 0) {
                    updateFailed(currentStatus!!.toString())
                    disposables.clear()
                }
            })
    }

    private var finished = false
    private fun handleStatus(status: OtaStatus?) {
        if (status == null) return

        // Codes 2 and 5 are failures, and any code not listed is passed on with its percentages
        // unchanged.
        when (status.status) {
            1 -> {
                status.downloadPercent = status.progress
                status.updatePercent = 0
                status.rebootPercent = 0
            }

            3 -> {
                // Below 100 the device's own progress is used; otherwise it is worked out from the
                // written bytes, e.g. 512 of 2048 gives 25. A totalSize of 0 gives NaN (0) or
                // Infinity (Int.MAX_VALUE) after toInt.
                val progress = if (status.progress < 100) {
                    status.progress
                } else {
                    (100f * status.writeSize / status.totalSize.toFloat()).toInt()
                }
                status.downloadPercent = 100
                status.updatePercent = progress
                status.rebootPercent = 0
            }

            6 -> {
                status.downloadPercent = 100
                status.updatePercent = 100
                status.rebootPercent = 0
                // finishUpdate sets finished, which stops polling, and rebootDevice clears the
                // disposables, which also cancels the status timer.
                finishUpdate()
                rebootDevice()
            }

            2, 5 -> {
                // The return skips storing the status and notifying it, so currentStatus keeps the
                // last good status.
                updateFailed(status.toString())
                return
            }
        }

        currentStatus = status
        otaListener?.onStatusChanged(status)
    }

    /**
     * Counts reboot ticks and is never reset.
     */
    private var progress = 0
    private fun rebootDevice() {
        LogHelper.debug("OTA", "$tag:rebootDevice:deviceName=$deviceName: try to find device")
        disposables.clear()
        // Ticks every two seconds; a tick dropped by a filter (no listener, no status, app in
        // background) does not advance progress.
        disposables.add(Flowable.interval(2, 2, TimeUnit.SECONDS, Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .filter { otaListener != null }
            .filter {
                currentStatus != null }
            .filter {
                  AppUtils.isAppForeground() }
            .subscribe{
                val status = currentStatus!!
                status.downloadPercent = 100
                status.updatePercent = 100
                progress += 1
                // After 71 counted ticks, about 142 seconds of foreground time, the reboot is
                // reported as a timeout.
                if (progress > 70) {
                    status.rebootPercent = 100
                    otaListener?.onStatusChanged(status)
                    otaListener?.onError(Exception("OTA timeout"))
                    disposables.clear()
                    return@subscribe
                }
                // The bar fills over 60 ticks but is capped at 99, e.g. tick 30 gives 50, and 100
                // is set only in completeUpdate or on timeout.
                val result = (progress * 100f / 60).toInt().coerceAtMost(99)
                status.rebootPercent = result
                otaListener?.onStatusChanged(status)
                // The first 19 ticks only move the bar, and device lookups begin at tick 20, about
                // 40 seconds in.
                if (progress < 20) return@subscribe

                val device = UpnpDeviceManager.getInstance().findDeviceByUuid(deviceItem.uuid)
                if (device == null) {
                    LogHelper.debug("OTA", "$tag:rebootDevice:deviceName=$deviceName: waiting online...")
                } else {
                    LogHelper.debug("OTA", "$tag:rebootDevice:deviceName=$deviceName: find success")
                    checkVersion()
                }
            })
    }

    private fun finishUpdate() {
        finished = true
        LogHelper.info("OTA", "$tag:updateFinished:deviceName=$deviceName: updateFinished reconfirm")
        WAApplication.upnpDeviceManager.removeOfflineDevice(deviceItem.uuid)
        UpnpDeviceManager.getInstance().removeDevice(deviceItem.uuid)
    }

    private fun updateFailed(msg: String) {
        finished = true
        LogHelper.error("OTA", "$tag:updateFailed:deviceName=$deviceName:ota failed: $msg")
        disposables.clear()
        otaListener?.onError(Exception(msg))
    }

    private fun completeUpdate() {
        // Without a found device and a current status it returns with finished unchanged, so the
        // next reboot tick can try again.
        val device = UpnpDeviceManager.getInstance().findDeviceByUuid(deviceItem.uuid)
        val status = currentStatus
        if(device == null || status == null) return
        finished = true
        // Forces the final status 6 at full percentages, so the listener sees completion before
        // onDeviceReady.
        status.status = 6
        status.downloadPercent = 100
        status.updatePercent = 100
        status.rebootPercent = 100
        otaListener?.onStatusChanged(status)
        otaListener?.onDeviceReady(device)
        disposables.clear()
        return
    }
}
