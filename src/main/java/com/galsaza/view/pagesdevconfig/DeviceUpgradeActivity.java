/*
 * Runs the firmware and MCU upgrade screen for the device in WAApplication.selectedDevice. In the
 * classic layout, initViews starts SilentUpgradeAction with upgradeListener, whose onPrepare can
 * hand over to NoCmdUpgradeAction with noCmdListener. Both listeners feed percentages into three
 * stage rows and one progress wheel: download maps to 0–33, writing to 33–66 and reboot to 66–100.
 * Once writing reaches 95% or completes, DevicePollThread looks for the device by MAC while
 * RebootCountDownTimer counts down, and either one drives the wheel to 100 through uiHandler and
 * the success dialog. Failures show a dialog whose confirm button calls exitUpgrade for teardown
 * and reporting; with AppConfig.otaNewUi, FragDeviceUpgrade is hosted instead.
 */
package com.galsaza.view.pagesdevconfig;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalsabex.SkinStrings;
import com.views.view.progress.ProgressWheel;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.AppLogger;
import com.galsaza.action.upgrade.NoCmdUpgradeAction;
import com.galsaza.action.upgrade.SilentUpgradeAction;
import com.galsaza.action.upgrade.UpgradeListener;
import com.galsaza.action.upgrade.UpgradeStatus;
import com.galsaza.app.AppManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.model.DeviceModelStore;
import com.galsaza.report.firmware.UpgradeReporter;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.utils.FirmwareUpdateWithApp.FirmwareUpdateState;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.DialogBuilder;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.AppConfig;
import config.ThemeColors;

import java.util.List;
import java.util.Map;

import org.jupnp.model.meta.Device;

public class DeviceUpgradeActivity extends FragmentActivity {

    /**
     * Length of the reboot countdown in milliseconds. initViews lowers it to 100000 when
     * AppConfig.shortTimeout is set, and because it is static the lower value stays for later
     * instances in the same process. updateRebootProgress divides by timeoutMs / 1000, so it must
     * stay at least 1000.
     */
    private static int timeoutMs = 130000;
    private String release = "";
    private String deviceName = "";
    private String deviceUuid = "";
    private String deviceMac = "";
    /**
     * Target firmware version taken from devStatus.NewVer. It stays "" for an MCU-only upgrade.
     * exitUpgrade reports it, and after the reboot it is written into the device's
     * devStatus.firmware.
     */
    private String newVersion = "";
    private String mcuVersion = "";
    private int upgradeType = 0;   // 默认升级固件，1固件，2mcu，3固件加mcu，4恢复备份固件
    /**
     * Set by exitUpgrade and onDestroy. Dialog and loading runnables check it, so a closing
     * activity never opens a dialog or loading overlay.
     */
    private boolean exiting;
    /**
     * Ensures the reboot phase starts only once. This matters because devicePollThread is a single
     * Thread object, and calling start on it a second time throws IllegalThreadStateException.
     */
    private boolean rebootStarted = false;
    /**
     * Download progress on the status.weight scale from the last download report, weight * percent
     * / 100. The write phase subtracts it from status.base to rebase its own byte count.
     */
    private long downloadOffset = 0;

    private RelativeLayout rootLayout;
    private LinearLayout contentLayout;
    private TextView titleText;
    private Button backButton;
    private TextView hintLabel, hintText;
    private ProgressWheel progressWheel;
    private LinearLayout stepsLayout;
    private TextView downloadLabel;
    private TextView updateLabel;
    private TextView rebootLabel;
    private TextView downloadPercent;
    private TextView updatePercent;
    private TextView rebootPercent;
    private ProgressBar downloadBar;
    private ProgressBar updateBar;
    private ProgressBar rebootBar;
    private ImageView downloadIcon;
    private ImageView updateIcon;
    private ImageView rebootIcon;
    private ImageView backgroundImage;
    private DialogBuilder dialog;
    private Button finishButton;
    private Resources resources;
    private boolean progressFlag = false;

    /**
     * Synthetic download percent for the no-command path, which gives no real figures. It rises by
     * 2 per onDownloadProgress and is capped at 80.
     */
    private float pseudoProgress = 0;

    /**
     * Animates the reboot stage to completion. msg.what carries the percent to show, and each
     * message schedules the next one 350 ms later with the wheel's current progress plus one.
     * Because the no-argument constructor binds it to the looper of the thread that creates the
     * activity, all posted runnables run on the UI thread in order.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (DeviceUpgradeActivity.this == null)
                return;

            // msg.what is the percent itself, not a message kind, so every step of the animation
            // is a separate what value.
            int count = msg.what;
            progressWheel.setProgressStardard(count);
            progressWheel.setText(count + "%");
            rebootPercent.setText(count + "%");
            if ( rebootBar != null)
                rebootBar.setProgress(count);

            // The loop keeps itself going until the wheel reaches 100. Only then does the reboot
            // icon turn to its done state and the success dialog open.
            if (progressWheel.currentProgress() < 100) {
                AppLogger.log("FIRMWARE-UPDATE", "reboot progress: " + count);
                sendEmptyMessageDelayed(progressWheel.currentProgress() + 1, 350);
            } else {
                progressWheel.setProgressStardard(100);
                rebootIcon.setImageDrawable(rebootDoneDrawable);
                rebootPercent.setText("");

                // 0 marks a successful run for LinkDeviceAddActivity; every failure path in this
                // class sets 1.
                LinkDeviceAddActivity.stepIndex = 0;
                showCompleteDialog(SkinStrings.getString("devicelist_Update_successful"));
            }
        }
    };

    private boolean otaMode = false;
    private boolean upgradeFinished = false;

    /**
     * Last status seen by onProgress. It is kept only to detect an OTA run whose code goes from 0
     * to 8.
     */
    UpgradeStatus upgradeStatus;
    private DeviceUpgradeActivity.RebootCountDownTimer rebootTimer;
    private UpgradeCountDownTimer upgradeTimer;

    private DevicePollThread devicePollThread;

    /**
     * Callbacks from SilentUpgradeAction. Each UI change goes through runOnUiThread or uiHandler,
     * so these can be called off the UI thread, while the timer and thread bookkeeping in
     * updateUpgradeProgress runs on the calling thread.
     */
    final UpgradeListener upgradeListener = new UpgradeListener() {

        @Override
        public void onStart() {
            AppLogger.log("FIRMWARE-UPDATE", "upcmd onstart");
        }

        @Override
        public void onUpdateFailed(UpgradeStatus status, String message) {
            AppLogger.log("FIRMWARE-UPDATE", "upcmd onupdatefailed");
            showLoading(false);
            // 显示更新失败弹框
            message = SkinStrings.getString("devicelist_Upgrade_failed");
            LinkDeviceAddActivity.stepIndex = 1;
            // Gives the selected device back to WAApplication by its uuid before the dialog
            // appears. Each terminal path of onProgress does the same.
            releaseDevice();
            showErrorDialog(message);
        }

        @Override
        public void onProgress(UpgradeStatus status, String desc) {
            String message;

            // This check must come before upgradeStatus is overwritten below, because it compares
            // the previous code with the new one. It only applies in otaMode.
            if (otaMode && upgradeStatus != null && upgradeStatus.code == 0 && status.code == 8) {
                // 异常情况：OTA过程中状态由0变为8
                AppLogger.log("FIRMWARE-UPDATE", "status 0 ---> 8");
                showLoading(false);
                message = SkinStrings.getString("devicelist_Upgrade_failed");
                LinkDeviceAddActivity.stepIndex = 1;
                releaseDevice();
                showErrorDialog(message);
                return;
            }

            // Codes 0, 8 and 4 only log or hide the loading overlay; the codes that change the
            // progress rows are 1, 3 and 6.
            upgradeStatus = status;
            if (status.code == 0) { // 未知状态
                AppLogger.log("FIRMWARE-UPDATE", "upcmd unknown");

            } else if (status.code == 8) {
                AppLogger.log("FIRMWARE-UPDATE", "MV_UP_STATUS_NOT_IN_OTA");

            } else if (status.code == 1) {  // 在下载
                if ( status.percent <= 0 )
                    AppLogger.log("FIRMWARE-UPDATE", "upcmd download start");

                showLoading(false);
                message = "(" + SkinStrings.getString("devicelist_Downloading____") + ")";
                // Example: weight 400 and percent 50 give a downloadOffset of 200.
                downloadOffset = (long) (status.weight * status.percent * 1.0 / 100);
                // The download position base + weight * percent / 100 is truncated to an int, then
                // taken as a share of status.total. Example: base 0, weight 400, percent 50 and
                // total 1000 give 200 / 1000 * 100 = 20.
                int percent = (int) ((int)(status.base + status.weight * status.percent * 1.0 / 100) * 1.0 / status.total * 100);

                AppLogger.log("FIRMWARE-UPDATE", "download percent:" + percent + " status.percent:" + status.percent);

                int customPercent = 0;
                // In otaMode the overall calculation is dropped and the action's own stage percent
                // is shown as it is.
                if (otaMode) {
                    customPercent = status.percent;
                    percent = customPercent;
                }

                updateDownloadProgress(percent, message);

            } else if (status.code == 2) { // 下载失败
                AppLogger.log("FIRMWARE-UPDATE", "upcmd download failed");
                message = SkinStrings.getString("devicelist_Download_failed");
                showLoading(false);
                LinkDeviceAddActivity.stepIndex = 1;
                releaseDevice();
                showErrorDialog(message);

            } else if (status.code == 3) { // 写入中
                if ( status.written <= 0 )
                    AppLogger.log("FIRMWARE-UPDATE", "upcmd write start");

                showLoading(false);
                message = "(" + SkinStrings.getString("devicelist_Upgrade") + ")";

                // Bytes written before this report are base minus the download share, clamped at
                // 0, and forced to 0 when no download report arrived. Example: base 600 with
                // downloadOffset 200 gives 400; written 100 then gives 500 * 100 / total 1000 =
                // 50%.
                long total = status.base - downloadOffset;
                if( total <= 0 )
                    total = 0;
                if( downloadOffset == 0 )
                    total = 0;

                long writtenTotal = total + status.written;
                int percent = (int) (writtenTotal*100*1.0/status.total);

                AppLogger.log("FIRMWARE-UPDATE", "upgrade percent:" + percent + " status.percent:" + status.percent);

                // In otaMode the computed value is ignored. The percent shown in the update row is
                // read back and raised by one per write report, starting from 0 when the label is
                // empty. Once the label is above 90, the value 90 is passed on, and
                // updateUpgradeProgress ignores it as a decrease.
                if (otaMode) {

                    int progress = 0;
                    if (updatePercent != null) {
                        String ss = updatePercent.getText().toString();
                        if (!StringUtils.isEmpty(ss)) {
                            ss = ss.replace("%", "");
                            progress = Integer.parseInt(ss);
                        }
                    }

                    percent = progress;
                    if (percent > 90 ) {            // OTA进度条控制到90%
                        percent = 90;
                    } else {
                        percent = percent + 1;
                    }
                }

                // Any value of 95 or more here also starts the reboot phase through
                // updateUpgradeProgress.
                updateUpgradeProgress(percent, message);

            } else if (status.code == 4) { // 写入完成
                AppLogger.log("FIRMWARE-UPDATE", "upcmd write finish");
                showLoading(false);

            } else if (status.code == 5) { // 写入失败
                AppLogger.log("FIRMWARE-UPDATE", "upcmd write failed");
                showLoading(false);
                message = SkinStrings.getString("devicelist_Upgrade_failed");
                LinkDeviceAddActivity.stepIndex = 1;
                releaseDevice();
                showErrorDialog(message);

            } else if (status.code == 6) { // 更新完毕
                AppLogger.log("FIRMWARE-UPDATE", "upcmd complete");
                showLoading(false);
                message = "(" + SkinStrings.getString("content_Success") + ")";
                // Passing 100 completes the update row and, through updateUpgradeProgress, starts
                // the device poll and reboot countdown if they have not started yet.
                updateUpgradeProgress(100, message);

                releaseDevice();
            }
        }

        @Override
        public void onTimeout() {
            AppLogger.log("FIRMWARE-UPDATE", "update onTimeout");
            showLoading(false);
            String message = SkinStrings.getString("devicelist_Upgrade_failed");
            LinkDeviceAddActivity.stepIndex = 1;
            showErrorDialog(message);
        }

        @Override
        public void onCompleted() {
            AppLogger.log("FIRMWARE-UPDATE", "upcmd onCompleted");
            showLoading(false);
            String message = "(" + SkinStrings.getString("content_Success") + ")";
            // updateUpgradeProgress(100) runs the start logic synchronously before its UI work is
            // posted, so it sets rebootStarted before the guard below is checked.
            updateUpgradeProgress(100, message);

            releaseDevice();
            if (!rebootStarted) {
                AppLogger.log("FIRMWARE-UPDATE", "reboot starting+++");
                devicePollThread.start();
                if (rebootTimer != null) {
                    rebootTimer.start();
                }
                rebootStarted = true;
            }
        }

        @Override
        public void onStartFailed() {
            AppLogger.log("FIRMWARE-UPDATE", "upcmd start failed");
            showLoading(false);
            LinkDeviceAddActivity.stepIndex = 1;
            String message = SkinStrings.getString("devicelist_Please_make_sure_you_are_connected_to_the_internet");
            showErrorDialog(message);
        }

        // Called when the action chooses the no-command flow. It refreshes deviceUuid and
        // deviceName, falling back from Name to ssidName, and starts
        // NoCmdUpgradeAction.startCheck, which reports through noCmdListener. Without a selected
        // device it fails at once with the offline message.
        @Override
        public void onPrepare() {
            DeviceItem currentDevice = WAApplication.instance.selectedDevice;
            if (currentDevice != null) {
                deviceUuid = currentDevice.uuid;
                deviceName = currentDevice.Name;
                if (deviceName.trim().length() == 0) {
                    deviceName = currentDevice.ssidName;
                    if (deviceName.trim().length() == 0) {
                        deviceName = "";
                    }
                }
                NoCmdUpgradeAction.startCheck(currentDevice, noCmdListener);

            } else {
                showLoading(false);
                deviceName = "";
                LinkDeviceAddActivity.stepIndex = 1;
                String message = SkinStrings.getString("devicelist_Device_aren_t_online");
                showErrorDialog(message);
            }
        }
    };

    /**
     * Drives the same rows for the NoCmdUpgradeAction flow. Download progress here is synthetic
     * (see pseudoProgress), while write progress comes as real percentages through onPercent.
     */
    final NoCmdUpgradeAction.Callback noCmdListener = new NoCmdUpgradeAction.Callback() {

        @Override
        public void onDownloadSuccess() {
            AppLogger.log("FIRMWARE-UPDATE", "upnocmd on40");
            showLoading(false);
            String message = "(" + SkinStrings.getString("content_Success") + ")";
            updateDownloadProgress(100, message);
        }

        @Override
        public void onStart() {
            AppLogger.log("FIRMWARE-UPDATE", "upnocmd onStart");
            // onIdle only logs, so a start changes nothing on screen until download or percent
            // callbacks arrive.
            onIdle();
        }

        @Override
        public void onStartFailed() {
            AppLogger.log("FIRMWARE-UPDATE", "upnocmd onStartFailed");
            showLoading(false);
            // Reuses onDownloadFailed so a failed start shows the same download-failed dialog and
            // releases the device.
            onDownloadFailed();
        }

        @Override
        public void onIdle() {
            AppLogger.log("FIRMWARE-UPDATE", "upnocmd on10");
        }

        @Override
        public void onUpToDate() {                  // 没有可升级的版本
            AppLogger.log("FIRMWARE-UPDATE", "upnocmd on20");
            showLoading(false);
            String message = SkinStrings.getString("devicelist_Current_version_is_up_to_date");
            showErrorDialog(message);
        }

        @Override
        public void onDownloadFailed() {             // 下载失败
            AppLogger.log("FIRMWARE-UPDATE", "upnocmd on22");
            showLoading(false);
            String message = SkinStrings.getString("devicelist_Download_failed");
            LinkDeviceAddActivity.stepIndex = 1;
            releaseDevice();
            showErrorDialog(message);
        }

        @Override
        public void onDownloadProgress() {   // 下载进度
            AppLogger.log("FIRMWARE-UPDATE", "upnocmd on25");
            showLoading(false);
            String message = "(" + SkinStrings.getString("devicelist_Downloading____") + ")";

            // Example: after 40 reports the value reaches 80 and stays there, and
            // updateDownloadProgress turns 80 into 26 on the wheel.
            pseudoProgress = pseudoProgress + 2;
            if ( pseudoProgress > 80 )
                pseudoProgress = 80;
            int percent = (int) pseudoProgress;
            updateDownloadProgress(percent, message);
        }

        @Override
        public void onDownloadStarted() {            // 下载成功
            AppLogger.log("FIRMWARE-UPDATE", "upnocmd on32");
            showLoading(false);
            String message = "(" + SkinStrings.getString("devicelist_Downloading____") + ")";
            // Passing 100 marks the download row done and moves the wheel to 33, even though the
            // label says downloading.
            updateDownloadProgress(100, message);
        }

        @Override
        public void onRebootFailed() {               // 升级失败，设备将重启
            AppLogger.log("FIRMWARE-UPDATE", "upnocmd on31");
            showLoading(false);
            String message = SkinStrings.getString("devicelist_Upgrade_failed__device_will_restart");
            LinkDeviceAddActivity.stepIndex = 1;
            releaseDevice();
            showErrorDialog(message);
        }

        @Override
        public void onPercentFailed() {
            AppLogger.log("FIRMWARE-UPDATE", "upnocmd onPercentFailed");
            showLoading(false);
            String message = SkinStrings.getString("devicelist_Upgrade_failed");
            LinkDeviceAddActivity.stepIndex = 1;
            showErrorDialog(message);
        }

        @Override
        public void onPercentStart() {
            AppLogger.log("FIRMWARE-UPDATE", "upnocmd onPercentStart");
            showLoading(false);
            String message = "(" + SkinStrings.getString("devicelist_Upgrade") + ")";
            // A percent of 0 takes the start-of-write branch in updateUpgradeProgress, which moves
            // the wheel to 33 while the update label is still below 33.
            updateUpgradeProgress(0, message);
        }

        @Override
        public void onPercent(int percent) {
            AppLogger.log("FIRMWARE-UPDATE", "upnocmd onPercent " + percent);
            showLoading(false);
            // 100 completes the upgrade and -100 reports failure; every other value is shown as
            // write progress.
            if (percent == 100) {
                String message = "(" + SkinStrings.getString("content_Success") + ")";
                updateUpgradeProgress(100, message);

                releaseDevice();
                // The same start-once guard as in onCompleted. Here the thread and timer are
                // started only if updateUpgradeProgress(100) did not already start them.
                if (!rebootStarted) {
                    devicePollThread.start();
                    if (rebootTimer != null) {
                        rebootTimer.start();
                    }
                    rebootStarted = true;
                }
            } else if (percent == -100) {   // 升级失败
                String message = SkinStrings.getString("devicelist_Download_failed");
                LinkDeviceAddActivity.stepIndex = 1;
                releaseDevice();
                showErrorDialog(message);
            } else {
                String message = "(" + SkinStrings.getString("devicelist_Upgrade") + ")";
                updateUpgradeProgress(percent, message);
            }
        }

        @Override
        public void onAbort() {
            AppLogger.log("FIRMWARE-UPDATE", "upnocmd onAbortUprade");
            showLoading(false);
            LinkDeviceAddActivity.stepIndex = 1;
            String message = SkinStrings.getString("devicelist_Upgrade_failed");
            showErrorDialog(message);
        }
    };

    private boolean rebootFinished;
    private Drawable updateActiveDrawable;
    private Drawable downloadActiveDrawable;
    private Drawable rebootActiveDrawable;

    private Drawable updateDoneDrawable;
    private Drawable downloadDoneDrawable;
    private Drawable rebootDoneDrawable;

    private Drawable updateNormalDrawable;
    private Drawable downloadNormalDrawable;
    private Drawable rebootNormalDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and the whole flow depend on AppConfig.otaNewUi. When it is set, no views,
        // timers or upgrade are set up here, and onDestroy relies on its null checks.
        setContentView(AppConfig.otaNewUi ? R.layout.act_device_upgrade_ota_new_container :
                R.layout.act_device_upgrade);
        if (AppConfig.otaNewUi) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_container, new FragDeviceUpgrade())
                    .commitAllowingStateLoss();

        } else {
            if (AppConfig.useOtaFlow) {
                otaMode = true;
            }

            // initViews starts the upgrade before applySkin creates the stage drawables. That is
            // safe because progress updates are posted to the UI thread's queue and run only after
            // onCreate returns.
            initViews();
            setupBackButton();
            setupTitle();

            // The matching unregister call is in exitUpgrade.
            AppManager.getInstance().register(this);
            // exitUpgrade sends the result to the reporter started here: 1 if the success dialog
            // was reached, otherwise 0.
            UpgradeReporter.getInstance().start();
        }
    }

    /**
     * Full teardown for leaving the screen on purpose, reached from the back button and both
     * dialogs' confirm buttons. It stops both timers and the poll loop, clears the global upgrade
     * flags, drops uiHandler so later progress calls do nothing, reports the result and finishes.
     */
    private void exitUpgrade() {
        exiting = true;
        WAApplication.keepMulticastLock = false;

        if (rebootTimer != null) {
            rebootTimer.cancel();
        }

        if (upgradeTimer != null) {
            upgradeTimer.cancel();
        }

        // The poll loop reads this flag at the top of each pass and sleeps about a second per
        // pass, so the thread ends within roughly a second rather than at once.
        devicePollThread.running = false;
        SilentUpgradeAction.upgrading = false;
        FirmwareUpdateState.isUpdating = false;

        if ( uiHandler != null) {
            uiHandler.removeMessages(0);
            uiHandler.removeMessages(100);
            // With uiHandler null, every update*Progress method and the reboot timer's final step
            // return without touching views.
            uiHandler = null;
        }

        AppManager.getInstance().unregister(this);

        // upgradeFinished is set only by showCompleteDialog, so any exit before the success dialog
        // reports 0.
        UpgradeReporter.getInstance().reportResult(deviceUuid, newVersion, upgradeFinished ? 1 : 0);
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Keeps the screen on while the upgrade screen is in front. onPause clears the flag again.
        if(getWindow()!= null)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (getWindow() != null)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Repeats the flag and timer teardown of exitUpgrade for when the activity is destroyed some
     * other way. Each member is null-checked, because on the otaNewUi path initViews never created
     * them.
     */
    @Override
    protected void onDestroy() {

        exiting = true;
        WAApplication.keepMulticastLock = false;

        if ( rebootTimer != null ) rebootTimer.cancel();
        if ( upgradeTimer != null ) upgradeTimer.cancel();
        if ( devicePollThread != null ) devicePollThread.running = false;

        SilentUpgradeAction.upgrading = false;
        FirmwareUpdateState.isUpdating = false;

        if ( uiHandler != null) {
            uiHandler.removeMessages(0);
            uiHandler.removeMessages(100);
            uiHandler = null;
        }

        super.onDestroy();
    }

    /**
     * Creates the timers and poll thread without starting them, binds the views, works out the
     * upgrade kind from devStatus, and starts SilentUpgradeAction. The last step must come after
     * the views and dialog exist, because the listener's callbacks use them.
     */
    public void initViews() {
        resources = WAApplication.instance.getResources();

        progressFlag = false;
        if (AppConfig.shortTimeout) {
            timeoutMs = 100000;
        }
        // The reboot timer ticks every second for timeoutMs. The 30-second upgrade timer is a
        // watchdog that updateUpgradeProgress restarts on every write report below 95%.
        rebootTimer = new RebootCountDownTimer(timeoutMs, 1000);
        upgradeTimer = new UpgradeCountDownTimer(30000, 1000);
        devicePollThread = new DevicePollThread();

        titleText =  findViewById(R.id.vtxt1);
        backButton = findViewById(R.id.btn_back);

        rootLayout = findViewById(R.id.vlayout1);
        contentLayout = findViewById(R.id.context);
        backgroundImage = findViewById(R.id.vbg);
        hintText = findViewById(R.id.hint);
        progressWheel = findViewById(R.id.id_progresswheel);
        stepsLayout = findViewById(R.id.vlayout4_1);
        downloadLabel = findViewById(R.id.id_txt_download);
        updateLabel = findViewById(R.id.id_txt_update);
        rebootLabel = findViewById(R.id.id_txt_reboot);
        downloadIcon = findViewById(R.id.id_img_download);
        updateIcon = findViewById(R.id.id_img_update);
        rebootIcon = findViewById(R.id.id_img_reboot);
        downloadPercent = findViewById(R.id.id_txt_download_precent);
        updatePercent = findViewById(R.id.id_txt_update_precent);
        rebootPercent = findViewById(R.id.id_txt_reboot_precent);
        downloadBar = findViewById(R.id.pg_download);
        updateBar = findViewById(R.id.pg_update);
        rebootBar = findViewById(R.id.pg_reboot);
        setupProgressBars();

        finishButton = findViewById(R.id.id_btn_finish);

        // One dialog instance serves both the error and the success messages. Since the show
        // methods return while it is showing, the first message shown wins.
        dialog = new DialogBuilder(this);
        dialog.setCancelable(false);
        dialog.reset();
        dialog.setMessage("");

        hintLabel = findViewById(R.id.tv_label_hint);
        if (AppConfig.showEstimateHint && hintLabel != null) {
            hintLabel.setText(SkinStrings.getString("The_estimated_time_will_be_depending_by_your_wifi"));
            hintLabel.setVisibility(View.VISIBLE);
        }
        downloadLabel.setText(SkinStrings.getString("devicelist_Download"));
        updateLabel.setText(SkinStrings.getString("devicelist_Update"));
        rebootLabel.setText(SkinStrings.getString("devicelist_Device_Reboot"));
        finishButton.setText(SkinStrings.getString("devicelist_Finished"));

        DeviceItem currentDevice = WAApplication.instance.selectedDevice;
        // The current firmware string is kept from devStatus.release.
        if ( currentDevice != null && currentDevice.devStatus != null) {
            release = currentDevice.devStatus.release;
        }
        if (currentDevice != null && currentDevice.devStatus != null) {
            // This global flag marks an upgrade as running until exit or destroy clears it. A
            // backup build clears it again below.
            SilentUpgradeAction.upgrading = true;

            // The checks run in order, and later ones override earlier ones. For example, a new
            // firmware plus an mcu_ver_new of "1.2" gives 1, then 2, then 3. An mcu_ver_new that
            // starts with "0" is treated as no MCU update, and a backup build forces 4.
            if ( currentDevice.devStatus.hasNewVersion() ) {
                upgradeType = 1;
                newVersion = currentDevice.devStatus.NewVer;
            }
            if ( !currentDevice.devStatus.mcu_ver_new.startsWith("0")) {
                upgradeType = 2;
                mcuVersion = currentDevice.devStatus.mcu_ver_new;
            }
            if ( currentDevice.devStatus.hasNewVersion() && !currentDevice.devStatus.mcu_ver_new.startsWith("0")) {
                upgradeType = 3;
                newVersion = currentDevice.devStatus.NewVer;
                mcuVersion = currentDevice.devStatus.mcu_ver_new;
            }

            if ( currentDevice.devStatus.build.equals("backup")) {
                upgradeType = 4;
                SilentUpgradeAction.upgrading = false;
            }

            deviceUuid = currentDevice.uuid;
            // The MAC lets findUpgradingDevice find the device again after the reboot, matching by
            // MAC rather than by uuid.
            deviceMac = currentDevice.devStatus.mac;

            deviceName = currentDevice.Name;
            if (deviceName.trim().length() == 0) {
                deviceName = currentDevice.ssidName;
                if (deviceName.trim().length() == 0) {
                    deviceName = "";
                }
            }
            AppLogger.log("FIRMWARE-UPDATE", deviceName + " destVersion , destMcu: " + newVersion + ", " + mcuVersion);

            if (otaMode) {
                updateStageProgress(0, 0);
            }

            // The loading overlay stays until the first listener callback calls
            // showLoading(false).
            showLoading(true);
            SilentUpgradeAction.start(currentDevice, upgradeListener);

        } else {
            showLoading(false);
            deviceName = "";
            LinkDeviceAddActivity.stepIndex = 1;
            String message = SkinStrings.getString("devicelist_Device_aren_t_online");
            showErrorDialog(message);
        }

        // 请不要在下载过程中断开电源
        hintText.setText(SkinStrings.getString("devicelist_Please_do_not_disconnect_device_from_power_source"));
    }

    /**
     * In the foreground, the dialog is built on the UI thread with Cancel and Confirm. Confirm
     * runs exitUpgrade; Cancel only dismisses and leaves the screen and its timers running. In the
     * background the activity just finishes, so the teardown is left to onDestroy.
     */
    private void showErrorDialog(final String message) {

        if (WAApplication.instance.isAppForeground()) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is skipped if one is already showing or the screen is exiting, so
                    // a later failure or success message never replaces the first.
                    if (message == null || dialog == null || dialog.isShowing() || exiting) {
                        return;
                    }
                    dialog.setMessage(message);
                    dialog.setButtons(SkinStrings.getString("devicelist_Cancel"),
                            SkinStrings.getString("devicelist_Confirm"));
                    dialog.create();
                    dialog.setCallback(new DialogBuilder.DialogCallback() {
                        @Override
                        public void onConfirm(Dialog dlg) {
                            dlg.dismiss();
                            exitUpgrade();
                        }

                        @Override
                        public void onCancel(Dialog dlg) {
                            dlg.dismiss();
                        }
                    });
                    dialog.show();
                }
            });
        } else {
            finish();
        }
    }

    /**
     * upgradeFinished is set before the foreground check, so the run counts as successful even if
     * no dialog is shown. The dialog has only Confirm, which runs exitUpgrade.
     */
    private void showCompleteDialog(final String message) {
        this.upgradeFinished = true;
        if (WAApplication.instance.isAppForeground()) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (message == null || dialog == null || dialog.isShowing() || exiting) {
                        return;
                    }
                    dialog.setMessage(message);
                    dialog.create();
                    dialog.setSingleButton(SkinStrings.getString("devicelist_Confirm"));
                    dialog.setCallback(new DialogBuilder.DialogCallback() {
                        @Override
                        public void onConfirm(Dialog dlg) {
                            dlg.dismiss();
                            exitUpgrade();
                        }

                        @Override
                        public void onCancel(Dialog dlg) {
                            dlg.dismiss();
                        }
                    });
                    dialog.show();
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Always posts to the UI thread, because the listener callbacks that call it may arrive on
     * other threads. Nothing is toggled once exiting is set.
     */
    private void showLoading(final boolean status) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!exiting) {
                    if (status) {
                        WAApplication.instance.toggleLoadingDialog(DeviceUpgradeActivity.this, true, SkinStrings.getString("devicelist_Please_wait"));
                    } else
                        WAApplication.instance.toggleLoadingDialog(DeviceUpgradeActivity.this, false, null);
                }
            }
        });
    }

    /**
     * Does nothing if no device is selected. Otherwise it passes the selected device's uuid to
     * WAApplication.setLpDeviceName.
     */
    private void releaseDevice() {
        DeviceItem item = WAApplication.instance.selectedDevice;
        if (item == null)
            return;
        String uuid = item.uuid;
        WAApplication.instance.setLpDeviceName(uuid);
    }

    // 主进度条
    private void updateProgressWheel(final int progress) {
        if ( uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (progress > 0 && progressWheel.currentProgress() <= progress && progress <= 100) {
                        progressWheel.setProgressStardard(progress);
                        progressWheel.setText(progress + "%");
                    }
                }
            });
        }
    }

    // OTA: 升级各个阶段进度条
    private void updateStageProgress(final int progress, final int stage) {

        // In otaMode the value is handed straight to updateProgressWheel, so the wheel shows a
        // plain percent.
        if (otaMode) {
            updateProgressWheel(progress);
            return;
        }

        if ( uiHandler != null ) {
            if (progressWheel == null) return;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    String stageText = "";
                    int stageMaxProgress = progress;
                    if ( stage == 1) {
                        stageText = SkinStrings.getString("devicelist_Download");
                        stageMaxProgress = 33;
                    } else if ( stage == 2) {
                        stageText = SkinStrings.getString("devicelist_Update");
                        stageMaxProgress = 66;
                    } else if ( stage == 3) {
                        stageText = SkinStrings.getString("devicelist_Device_Reboot");
                    } else if ( stage == 0) {
                        stageText = "";
                    }
                    progressWheel.setText(stageText);
                    if (stageMaxProgress > 0 && progressWheel.currentProgress() <= stageMaxProgress && stageMaxProgress <= 100) {
                        progressWheel.setProgressStardard(stageMaxProgress);
                    }
                }
            });
        }
    }

    /**
     * The download label only moves forward, but the wheel always gets a value. Until either the
     * new or the stored percent reaches 100, it gets a third of the value and an active icon;
     * after that it gets 33 with the done icon and a cleared label. Example: 60 shows "60%" and
     * moves the wheel to 20.
     */
    private void updateDownloadProgress(final int progress, final String message) {

        if ( uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The stored percent is read back from the label text, so the label is the
                    // only record of download progress. After it is cleared at 100, it reads as 0
                    // again.
                    String ss = downloadPercent.getText().toString();
                    int progress1 = 0;
                    if (!StringUtils.isEmpty(ss)) {
                        ss = ss.replace("%", "");
                        progress1 = Integer.parseInt(ss);
                    }

                    if (progress > 0 && progress1 <= progress && progress <= 100) {
                        downloadPercent.setText(progress + "%");
                    }

                    int resultProgress = progress;

                    if (progress1 < 100 && progress < 100) {
                        resultProgress = resultProgress / 3;
                        downloadIcon.setImageDrawable(downloadActiveDrawable);
                    } else {
                        resultProgress = 33;
                        downloadIcon.setImageDrawable(downloadDoneDrawable);
                        downloadPercent.setText("");
                        AppLogger.debug("FIRMWARE-UPDATE", "固件下载成功, 开始升级");
                    }

                    if (otaMode) {
                        updateStageProgress(resultProgress, 1);
                    } else {
                        updateProgressWheel(resultProgress);
                    }
                }
            });
        }
    }

    /**
     * The timer part runs at once on the calling thread, and the view part is posted. Below 95,
     * the watchdog restarts from 30 seconds. At 95 or more, the first call starts the poll thread
     * and reboot timer and stops the watchdog, and later calls just cancel the watchdog.
     */
    private void updateUpgradeProgress(final int progress, final String message) {
        if (progress < 95 && upgradeTimer != null) {
            upgradeTimer.cancel();
            upgradeTimer.start();
        } else if (progress >= 95 && !rebootStarted) {
            if ( devicePollThread != null) {
                devicePollThread.start();
            }
            if (rebootTimer != null) {
                rebootTimer.start();
            }
            if (upgradeTimer != null) {
                upgradeTimer.cancel();
            }
            rebootStarted = true;
        } else {
            if (upgradeTimer != null) {
                upgradeTimer.cancel();
            }
        }

        if ( uiHandler == null ) return;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Any write report means the download has finished, so the download row is always
                // shown as done first.
                downloadIcon.setImageDrawable(downloadDoneDrawable);
                downloadPercent.setText("");

                String ss = updatePercent.getText().toString();
                int progress1 = 0;
                if (!StringUtils.isEmpty(ss)) {
                    ss = ss.replace("%", "");
                    progress1 = Integer.parseInt(ss);
                }

                // As with download, the label only moves forward. A 0 while the label is under 33
                // is the start of writing, which puts the wheel at 33. Any other value that is not
                // an increase is dropped.
                if (progress > 0 && progress1 <= progress && progress <= 100) {
                    updatePercent.setText(progress + "%");
                } else if (progress == 0 && progress1 < 33) {           // 开始升级阶段
                    downloadIcon.setImageDrawable(downloadActiveDrawable);
                    downloadPercent.setText("");
                    if (otaMode) {
                        updateStageProgress(33, 2);
                    } else {
                        updateProgressWheel(33);
                    }
                    return;
                } else {
                    return;
                }

                int resultProgress = progress;

                // Writing fills 33 to 66 on the wheel. Example: 60 becomes 60 / 3 + 33 = 53. At
                // 100, or once the reboot phase has begun, the wheel goes to 66 and the update row
                // shows done.
                if( progress < 100 && !rebootStarted) {
                    resultProgress = resultProgress/3 + 33;
                    updateIcon.setImageDrawable(updateActiveDrawable);
                } else {
                    resultProgress = 66;
                    updateIcon.setImageDrawable(updateDoneDrawable);
                    updatePercent.setText("");
                }

                if (otaMode) {
                    updateStageProgress(resultProgress, 2);
                } else {
                    updateProgressWheel(resultProgress);
                }
            }
        });
    }

    /**
     * msg is the number of seconds left on the reboot timer. With T = timeoutMs / 1000, the label
     * shows round((T - msg) * 100 / T) and the wheel gets 66 plus a third of it. Example: T 130
     * and 65 seconds left give 50% and a wheel value of 82.
     */
    private void updateRebootProgress(final int msg) {
        if ( uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Both earlier rows are forced to done, because the reboot stage can start
                    // from the no-command flow without going through updateUpgradeProgress.
                    downloadIcon.setImageDrawable(downloadDoneDrawable);
                    downloadPercent.setText("");
                    updateIcon.setImageDrawable(updateDoneDrawable);
                    updatePercent.setText("");


                    // After the poll thread or the timer's end sets rebootFinished, ticks still in
                    // the queue stop changing the rows.
                    if (!rebootFinished) {
                        rebootIcon.setImageDrawable(rebootActiveDrawable);
                        rebootPercent.setText(Math.round((timeoutMs / 1000 - msg) * 100F / (timeoutMs / 1000)) + "%");
                        String ss = rebootPercent.getText().toString();
                        if (StringUtils.isEmpty(ss)) {
                            if (otaMode) {
                                updateStageProgress(66, 3);
                            } else {
                                updateProgressWheel(66);
                            }
                            return;
                        }
                        ss = ss.replace("%", "");
                        int progress = Integer.parseInt(ss);

                        if (otaMode) {
                            progress = 66 + progress / 3;
                            updateProgressWheel(progress);
                        } else {
                            progress = 66 + progress / 3;
                            updateProgressWheel(progress);

                        }
                    }
                }
            });
        }
    }

    // 查找升级设备
    private DeviceItem findUpgradingDevice() {
        List<DeviceItem> items = UpnpDeviceManager.getInstance().getMasterDevices();
        if (items == null || items.size() <= 0) return null;
         if ( TextUtils.isEmpty(deviceMac)) return null;
        for (DeviceItem item : items) {
            if (item == null || item.devStatus == null || TextUtils.isEmpty(item.devStatus.mac)) continue;
            if (item.devStatus.mac.equals(deviceMac)) {
                deviceUuid = item.uuid;
                return item;
            }
        }
        return null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // HOME key events are consumed here; every other key goes through the normal dispatch.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Returns false for every key without calling the superclass, so Activity's own onKeyDown
     * handling is skipped. The screen is left through the back button or a dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /***************************** skin  ***********************************/

    public void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitUpgrade();
            }
        });
    }

    public void setupTitle() {
        stepsLayout.setVisibility(View.VISIBLE);
        // The wheel works on a 0–100 scale, which all the stage mappings above assume.
        progressWheel.setMaxProgressStandard(100);

        String title = SkinStrings.getString("devicelist_Device_update").toUpperCase();
        titleText.setText(title);

        applySkin();
    }

    /**
     * Each stage icon is tinted three ways from one image: the fill color for normal, the line
     * color for active and the bar color for done. The update methods swap between these, so they
     * must exist before any posted progress runs. It also colors the wheel, labels and backgrounds
     * from ThemeColors.
     */
    private void applySkin() {

        Drawable downloadImage = getResources().getDrawable(R.drawable.fwupdateflow_updateprocess_002);
        Drawable updateImage = getResources().getDrawable(R.drawable.fwupdateflow_updateprocess_005);
        Drawable rebootImage = getResources().getDrawable(R.drawable.fwupdateflow_updateprocess_008);
        Drawable bgImage = getResources().getDrawable(R.drawable.fwupdateflow_updateprocess_001_an);

        int fillC = ThemeColors.colorFill;
        int lineC = ThemeColors.colorLine;
        int barC = ThemeColors.colorBar;

        Drawable bgLayerTint = SkinStrings.tintDrawable(WAApplication.instance, bgImage, ThemeColors.colorBar);
        if (downloadImage != null) {
            downloadNormalDrawable = SkinStrings.tintDrawable(WAApplication.instance, downloadImage, fillC);
            downloadActiveDrawable = SkinStrings.tintDrawable(WAApplication.instance, downloadImage, lineC);
            downloadDoneDrawable = SkinStrings.tintDrawable(WAApplication.instance, downloadImage, barC);
        }
        if (updateImage != null) {
            updateNormalDrawable = SkinStrings.tintDrawable(WAApplication.instance, updateImage, fillC);
            updateActiveDrawable = SkinStrings.tintDrawable(WAApplication.instance, updateImage, lineC);
            updateDoneDrawable = SkinStrings.tintDrawable(WAApplication.instance, updateImage, barC);
        }
        if (rebootImage != null) {
            rebootNormalDrawable = SkinStrings.tintDrawable(WAApplication.instance, rebootImage, fillC);
            rebootActiveDrawable = SkinStrings.tintDrawable(WAApplication.instance, rebootImage, lineC);
            rebootDoneDrawable = SkinStrings.tintDrawable(WAApplication.instance, rebootImage, barC);
        }

        // The content background is either a solid frame color or the launch image, depending on
        // AppConfig.solidBackground.
        Drawable bgImg = AppConfig.solidBackground ? new ColorDrawable(ThemeColors.colorFrame) :
                WAApplication.instance.getResources().getDrawable(R.drawable.launchflow_launchimage_001_an);
        contentLayout.setBackground(bgImg);

        rootLayout.setBackgroundColor(ThemeColors.colorPanel);
        titleText.setTextColor(ThemeColors.colorRow);

        if (hintLabel != null) {
            hintLabel.setTextColor(ThemeColors.colorBar);
        }
        hintText.setTextColor(ThemeColors.colorBar);

        if (bgLayerTint != null && backgroundImage != null) {
            backgroundImage.setVisibility(View.VISIBLE);
            backgroundImage.setImageDrawable(bgLayerTint);
        }

        progressWheel.setNotShowCircle(true);
        progressWheel.setBarColor(ThemeColors.colorBar);
        progressWheel.setRimColor(ThemeColors.colorFill);
        progressWheel.setTextColor(ThemeColors.colorLine);

        downloadPercent.setTextColor(ThemeColors.colorBar);
        updatePercent.setTextColor(ThemeColors.colorBar);
        rebootPercent.setTextColor(ThemeColors.colorBar);
        downloadLabel.setTextColor(ThemeColors.colorBar);
        updateLabel.setTextColor(ThemeColors.colorBar);
        rebootLabel.setTextColor(ThemeColors.colorBar);

        // Each row starts in its normal state. A missing image or view leaves that icon as the
        // layout set it.
        if (downloadNormalDrawable != null&& downloadIcon != null) {
            downloadIcon.setImageDrawable(downloadNormalDrawable);
        }
        if (updateNormalDrawable != null && updateIcon != null) {
            updateIcon.setImageDrawable(updateNormalDrawable);
        }
        if (rebootNormalDrawable != null && rebootIcon != null) {
            rebootIcon.setImageDrawable(rebootNormalDrawable);
        }
    }

    /**
     * Gives each of the three bars a 0–100 scale and a flat, two-color progress drawable. The same
     * steps repeat for each bar, and a missing bar is skipped.
     */
    private void setupProgressBars()
    {
        //progress colors
        int bgColor = resources.getColor(R.color.dark_gray);
        int progressBackColor = resources.getColor(R.color.dark_gray);
        int progressColor = resources.getColor(R.color.white);

        //download bar
        if(downloadBar != null)
        {
            downloadBar.setMax(100);
            downloadBar.setProgress(0);

            //layers for primary and secondary progress
            ColorDrawable layerColor1 = new ColorDrawable(bgColor);
            ColorDrawable layerColor2 = new ColorDrawable(progressBackColor);
            ColorDrawable progColor = new ColorDrawable(progressColor);
            ScaleDrawable progScale = new ScaleDrawable(progColor, Gravity.LEFT, 1f, -1);

            // The android.R.id background, secondaryProgress and progress ids let ProgressBar find
            // its layers. It sets the level of the progress layer, and the ScaleDrawable (full
            // width scaling, no height scaling, anchored left) turns that level into fill width.
            LayerDrawable layerList = new LayerDrawable(new Drawable [] {layerColor1, layerColor2, progScale});
            layerList.setId(0, android.R.id.background);
            layerList.setId(1, android.R.id.secondaryProgress);
            layerList.setId(2, android.R.id.progress);

            // The new drawable has no bounds until the next layout, so the old drawable's bounds
            // are copied over to let it draw at once.
            Rect bounds = downloadBar.getProgressDrawable().getBounds();
            downloadBar.setProgressDrawable(layerList);
            downloadBar.getProgressDrawable().setBounds(bounds);
        }

        //update bar
        if(updateBar != null)
        {
            updateBar.setMax(100);
            updateBar.setProgress(0);

            //layers for primary and secondary progress
            ColorDrawable layerColor1 = new ColorDrawable(bgColor);
            ColorDrawable layerColor2 = new ColorDrawable(progressBackColor);
            ColorDrawable progColor = new ColorDrawable(progressColor);
            ScaleDrawable progScale = new ScaleDrawable(progColor, Gravity.LEFT, 1f, -1);

            LayerDrawable layerList = new LayerDrawable(new Drawable [] {layerColor1, layerColor2, progScale});
            layerList.setId(0, android.R.id.background);
            layerList.setId(1, android.R.id.secondaryProgress);
            layerList.setId(2, android.R.id.progress);

            Rect bounds = updateBar.getProgressDrawable().getBounds();
            updateBar.setProgressDrawable(layerList);
            updateBar.getProgressDrawable().setBounds(bounds);
        }

        //reboot bar
        if(rebootBar != null)
        {
            rebootBar.setMax(100);
            rebootBar.setProgress(0);

            //layers for primary and secondary progress
            ColorDrawable layerColor1 = new ColorDrawable(bgColor);
            ColorDrawable layerColor2 = new ColorDrawable(progressBackColor);
            ColorDrawable progColor = new ColorDrawable(progressColor);
            ScaleDrawable progScale = new ScaleDrawable(progColor, Gravity.LEFT, 1f, -1);

            LayerDrawable layerList = new LayerDrawable(new Drawable [] {layerColor1, layerColor2, progScale});
            layerList.setId(0, android.R.id.background);
            layerList.setId(1, android.R.id.secondaryProgress);
            layerList.setId(2, android.R.id.progress);

            Rect bounds = rebootBar.getProgressDrawable().getBounds();
            rebootBar.setProgressDrawable(layerList);
            rebootBar.getProgressDrawable().setBounds(bounds);
        }
    }

    /*****************************inner class ***********************************/

    class RebootCountDownTimer extends CountDownTimer {
        public RebootCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            long step = millisUntilFinished / 1000;
            AppLogger.log("FIRMWARE-UPDATE", "reboot time step: " + step );
            updateRebootProgress((int)step);
        }

        @Override
        public void onFinish() {
            rebootFinished = true;
            // Stops the poll loop, because after this point only the final lookup decides the
            // outcome.
            devicePollThread.running = false;

            if (UpnpDeviceManager.getInstance().findDeviceByUuid(deviceUuid) == null) {
                // 无法找到设备,提示升级失败
                AppLogger.log("FIRMWARE-UPDATE", "rebooting over can not find devcie");
                LinkDeviceAddActivity.stepIndex = 1;
                String message = SkinStrings.getString("devicelist_Upgrade_failed");
                showErrorDialog(message);
            } else {
                // 设备已起来，提示升级成功
                try {

                    // uiHandler is null after teardown; the null check keeps a late finish from
                    // animating a closed screen.
                    if (uiHandler != null && progressWheel != null) {
                        uiHandler.sendEmptyMessageDelayed(progressWheel.currentProgress() + 1, 350);
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Watchdog for the write stage. It has no tick work. If 30 seconds pass without a write report
     * below 95% restarting it, the device-will-restart failure dialog is shown, unless the reboot
     * phase has already begun.
     */
    class UpgradeCountDownTimer extends CountDownTimer {
        public UpgradeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // stepIndex is set to 1 even when the method then returns because the reboot phase has
            // already started.
            LinkDeviceAddActivity.stepIndex = 1;
            if (rebootStarted) {
                return;
            }
            String message = SkinStrings.getString("devicelist_Upgrade_failed__device_will_restart");
            showErrorDialog(message);
        }
    }

    /**
     * Polls once a second for the upgraded device. It needs both a master-list entry with the
     * saved MAC and a matching UPnP Device in DeviceModelStore before it sends a DLNA query. It
     * can only start once, which is why rebootStarted guards every start.
     */
    class DevicePollThread extends Thread {

        /**
         * Cleared by exitUpgrade, onDestroy, RebootCountDownTimer.onFinish, and the DLNA success
         * callback.
         */
        public boolean running = true;

        @Override
        public void run() {
            super.run();
            while (running) {
                final DeviceItem item = findUpgradingDevice();
                if (item == null) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                Device dev = DeviceModelStore.getInstance().getDevice(item.uuid);
                if (dev == null) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // The query answers asynchronously, and the loop keeps sleeping and querying until
                // a success clears running, so several queries can be in flight at once.
                DlnaServiceProvider.queryDevice(dev, new ServiceCallback() {
                    @Override
                    public void onSuccess(Map result) {
                        AppLogger.log("FIRMWARE-UPDATE", "isSearching  makeDlnaGetControlDeviceInfo  onSuccess");

                        // If a Status entry is present, the device's status is replaced with the
                        // freshly parsed one. Firmware and MCU versions are then set to the target
                        // values, so the device list shows the new versions.
                        if (result.containsKey("Status")) {
                            DeviceProperty ds = DeviceProperty.withJsonConvert(result.get("Status").toString());
                            item.devStatus = ds;
                        }
                        item.devStatus.firmware = newVersion;
                        item.devStatus.mcu_ver = mcuVersion;

                        boolean otaModeFinish = otaMode;
                        AppLogger.log("FIRMWARE-UPDATE", "device reboot success.");
                        // A reply from the device counts as a finished reboot. The countdown is
                        // cancelled so its onFinish cannot report failure, and the wheel is
                        // animated to 100, which opens the success dialog.
                        rebootFinished = true;
                        DevicePollThread.this.running = false;
                        if (rebootTimer != null) {
                            rebootTimer.cancel();
                        }
                        if (uiHandler != null) {
                            uiHandler.sendEmptyMessageDelayed(progressWheel.currentProgress() + 1, 350);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        AppLogger.log("FIRMWARE-UPDATE", "isSearching  makeDlnaGetControlDeviceInfo  onFailed.");
                    }
                });

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
