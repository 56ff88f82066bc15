/*
 * Shows a forced firmware update screen for the devices that OtaUtil reports, with one progress
 * row per device and a single button that starts every update. Each device goes through
 * OtaPresenter or FirmwareUpdatePresenter, and both report back through the same three handlers:
 * status, failure and success. Those handlers change the device's updateInfo, refresh that row,
 * and on failure or success record the row position once in finishedPositions so that
 * completedCount grows by one per device. When completedCount reaches the list size, the button
 * switches to a Done label and closes the page on the next tap. Back is ignored until then.
 */
package com.galsaza.view.pagesdevconfig.devicesForceOTA.view

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.zentalia.ota.config.FirmwareConfig
import com.zentalia.ota.config.OtaStatus
import com.zentalia.ota.presenter.FirmwareUpdatePresenter
import com.zentalia.ota.presenter.OtaListener
import com.zentalia.ota.presenter.OtaPresenter
import com.galsaza.AudioCast.R
import com.galsaza.action.log.LogHelper
import com.galsaza.model.DeviceItem
import com.galsaza.utils.AppFlavorUtils
import com.galsaza.view.pagesdevconfig.devicesForceOTA.adapter.UpdateDeviceAdapter
import com.galsaza.view.pagesdevconfig.devicesForceOTA.model.OtaUtil
import com.galsaza.view.pagesmsccontent.FeedbackActivity
import com.zalsabex.SkinStrings
import com.galsaza.utils.navbar.NavBarHelper
import config.ThemeColors
import java.util.Collections

/**
 * 强制 OTA 升级页：逐台升级设备并显示进度。
 */
class ForceUpdateActivity : AppCompatActivity() {

    /**
     * Loaded lazily on first use, which is setupContent; its order fixes the position used for
     * each device in every callback.
     */
    private val deviceList: List<DeviceItem> by lazy { OtaUtil.getDevicesToUpdate() }
    private val newVersion: String by lazy { OtaUtil.getUpdateFileName() }
    /**
     * Number of distinct device positions that have finished, whether by success or failure;
     * compared against deviceList.size to decide when the page may close.
     */
    private var completedCount = 0
    /**
     * A synchronized set because presenter callbacks from several updates can reach it; add
     * returns true only the first time a position is added.
     */
    private val finishedPositions: MutableSet<Int> = Collections.synchronizedSet(HashSet<Int>())
    private var updating = false

    private lateinit var adapter: UpdateDeviceAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_force_ota)
        NavBarHelper(this).setStatusBarColor(0x28)

        setupViews()
        setupContent()
        logDeviceVersions()
    }

    private fun setupViews() {
        findViewById<TextView>(R.id.update_title).setTextColor(ThemeColors.colorOverlay)
        findViewById<TextView>(R.id.update_tips).setTextColor(ThemeColors.colorOverlay)

        val selector = SkinStrings.getStateDrawable(
            "btn_background", ThemeColors.colorActive,
            "btn_background", ThemeColors.colorSelected
        )
        // If no state drawable comes back, the button keeps its layout background.
        selector?.let { findViewById<TextView>(R.id.btn_update).background = it }
        findViewById<TextView>(R.id.btn_update).setTextColor(ThemeColors.colorSurface)

        findViewById<TextView>(R.id.feedback).setTextColor(ThemeColors.colorOverlay)
        // Joins the two skin strings with a space unless the app flavor omits word spacing, and
        // colors only the second phrase with the primary color.
        SpanUtils.with(findViewById(R.id.feedback))
            .append(SkinStrings.getSkinString("adddevice_Any_Problems_"))
            .setForegroundColor(ThemeColors.colorOverlay)
            .append(if (AppFlavorUtils.omitsWordSpacing()) "" else " ")
            .append(SkinStrings.getSkinString("adddevice_Give_Us_Feedback"))
            .setForegroundColor(ThemeColors.colorPrimary)
            .create()
    }

    private fun setupContent() {
        // The adapter gets a copy in the same order, so an adapter position and a deviceList index
        // name the same device.
        adapter = UpdateDeviceAdapter(deviceList.toMutableList())
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null

        findViewById<TextView>(R.id.update_tips).text = OtaUtil.getNewVersionTips(newVersion)
        findViewById<TextView>(R.id.btn_update).text = SkinStrings.getSkinString("devicelist_update_all")

        findViewById<TextView>(R.id.btn_update).setOnClickListener { updateAllDevices() }
        findViewById<TextView>(R.id.feedback).setOnClickListener {
            startActivity(Intent(this@ForceUpdateActivity, FeedbackActivity::class.java))
        }

        adapter.addChildClickViewIds(R.id.update_retry)
        adapter.setOnItemChildClickListener { _, _, position ->
            val item = adapter.getItem(position) as DeviceItem
            // Retry first pings the device's IP off the main thread; only a reachable device is
            // updated again, at its own row position.
            NetworkUtils.isAvailableByPingAsync(item.IP, object : Utils.Consumer<Boolean> {
                override fun accept(it: Boolean) {
                    if (it) updateDevice(position, item) else ToastUtils.showShort("Device Offline")
                }
            })
        }
    }

    private fun logDeviceVersions() {
        for (d in deviceList) {
            // A null devStatus is logged as null.null rather than failing, because nullable
            // strings concatenate as "null".
            val s = d.devStatus?.firmware + "." + d.devStatus?.mcu_ver
            LogHelper.AppLogger.info("OTA", "ForceUpdateActivity:deviceName=" + d.ssidName + ",deviceVersion=" + s + ",destVersion=" + newVersion + ": hasNewVersion");
        }
    }

    private fun updateAllDevices() {
        // After all devices are finished, the button shows Done and a tap closes the page. With an
        // empty device list, 0 >= 0 holds, so the first tap closes it.
        if (completedCount >= deviceList.size) {
            finish()
            return
        }
        updating = true
        findViewById<TextView>(R.id.btn_update).isEnabled = false
        findViewById<TextView>(R.id.btn_update).text = SkinStrings.getSkinString("devicelist_Updating")
        OtaUtil.markUpdated()
        LogHelper.AppLogger.debug("OTA", "ForceUpdateActivity:clickUpdate: start Updating...");

        // Starts an update for every device in list order, passing each index as its row position.
        deviceList.forEachIndexed { index, it ->
            updateDevice(index, it)
        }
    }

    // 没有 gc4a 版本且硬件不是 A98 的设备走 OtaPresenter，其余走 FirmwareUpdatePresenter
    private fun updateDevice(position: Int, item: DeviceItem) {
        if (!item.devStatus.bHasgc4aVer && !"A98".equals(item.devStatus.hardware)) {
            OtaPresenter().start(item, object : OtaPresenter.OtaListener {
                override fun onStatusChanged(otaStatus: OtaStatus) {
                    onOtaStatusUpdated(otaStatus, item, position)
                }

                override fun onDeviceReady(deviceItem: DeviceItem) {
                    onOtaSuccess(item, position)
                }

                override fun onError(e: Exception) {
                    // OtaPresenter failures pass the exception message, while
                    // FirmwareUpdatePresenter failures pass the status's string form.
                    onOtaFailed(item, position, e?.message)
                }
            })
        } else {
            FirmwareUpdatePresenter(item, FirmwareConfig(), object : OtaListener {
                override fun onStatus(otaStatus: OtaStatus?) {
                    onOtaStatusUpdated(otaStatus, item, position)
                }

                override fun onFailure(code: OtaStatus?) {
                    onOtaFailed(item, position, code?.toString())
                }

                override fun onComplete(device: DeviceItem?) {
                    onOtaSuccess(item, position)
                }
            }).startUpdate()
        }
    }

    private fun onOtaStatusUpdated(otaStatus: OtaStatus?, item: DeviceItem, position: Int) {
        if (otaStatus == null) return
        LogHelper.AppLogger.debug("OTA", "ForceUpdateActivity:otaStatusUpdated: " + item.Name + " : " + otaStatus + " ");
        // Overall progress is the mean of the three stage percentages; for example, download 100,
        // update 50 and reboot 0 give 50.
        val percent = (otaStatus.getDownloadPercent() + otaStatus.getUpdatePercent() + otaStatus.getRebootPercent()) / 3
        item.updateInfo.progress = percent
        item.updateInfo.state = 2
        adapter.notifyItemChanged(position)
    }

    private fun onOtaFailed(item: DeviceItem, position: Int, msg: String?) {
        LogHelper.AppLogger.info("OTA", "ForceUpdateActivity:otaFailed:deviceName=" + item.Name + ": otaFailed: " + msg)
        item.updateInfo.state = 3
        adapter.notifyItemChanged(position)
        // A repeated finish for the same position, such as after a retry, refreshes the row but
        // does not advance completedCount.
        if (finishedPositions.add(position)) onDeviceFinished()
    }

    private fun onOtaSuccess(item: DeviceItem, position: Int) {
        LogHelper.AppLogger.info("OTA", "ForceUpdateActivity:otaSuccess:deviceName=" + item.Name + ": otaSuccess")
        item.updateInfo.state = 4
        adapter.notifyItemChanged(position)
        if (finishedPositions.add(position)) onDeviceFinished()
    }

    @Synchronized
    fun onDeviceFinished() {
        // This counts distinct devices. A retried device is not counted again when it finishes
        // again.
        completedCount++
        if (completedCount >= deviceList.size) {
            // Re-enables the button that updateAllDevices disabled, now as the Done control.
            updating = false
            findViewById<TextView>(R.id.btn_update).isEnabled = true
            findViewById<TextView>(R.id.btn_update).text = SkinStrings.getSkinString("devicelist_Done")
        }
    }

    override fun onBackPressed() {
        // Back is swallowed while any device is still unfinished, so the page cannot be left
        // mid-update.
        if (completedCount >= deviceList.size) super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // Keeps the screen on only while the page is in front, which is undone in onPause.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onPause() {
        super.onPause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
