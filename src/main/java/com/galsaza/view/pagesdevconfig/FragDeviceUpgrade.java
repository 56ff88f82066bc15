/*
 * Runs the device firmware upgrade screen. On view creation it reads the selected device's pending
 * firmware and MCU versions, starts an OtaUpgradeTask, and shows the download, update and reboot
 * stages on three rows of icons and percent labels plus one progress wheel. Task callbacks never
 * touch views directly; they go through runOnUiThread or the shared handler, and the percent
 * labels double as the memory of the last accepted value so progress only moves forward. Success
 * and failure end in a reused dialog whose confirm button calls exitPage, which finishes the
 * activity and reports the result to DeviceConfigManager. The destroyed flag and a nulled handler
 * keep late callbacks from updating a page that is closing.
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
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalsabex.SkinStrings;
import com.views.view.progress.ProgressWheel;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.AppLogger;
import com.galsaza.action.ota2.model.LPOTAConfiguration;
import com.zentalia.ota.config.OtaStatus;
import com.galsaza.action.ota2.upgrade.OtaUpgradeListener;
import com.galsaza.action.ota2.upgrade.OtaUpgradeTask;
import com.galsaza.app.AppManager;
import com.galsaza.app.WAApplication;
import com.galsaza.manager.config.DeviceConfigManager;
import com.galsaza.model.DeviceItem;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.DialogBuilder;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.AppConfig;
import config.ThemeColors;

public class FragDeviceUpgrade extends Fragment {
    private String deviceName = "";
    /**
     * Set by exitPage and onDestroyView; setLoading and both dialog methods check it, so nothing
     * new is shown once the page is leaving.
     */
    private boolean destroyed;
    private String deviceUuid = "";
    private String newVersion = "";
    private String mcuVersion = "";
    private String deviceMac;

    private View rootView;
    private TextView titleText;
    private Button backButton;
    /**
     * When true, applyUpdateProgress goes straight to the finished update state, with the wheel at
     * 66, whatever the percent.
     */
    private boolean stageFlag = false;

    private RelativeLayout rootLayout;
    private LinearLayout contentLayout;
    private ImageView backgroundImage;

    private TextView hintText;
    private ProgressWheel progressWheel;
    private TextView downloadPercentText;
    private TextView updatePercentText;
    private TextView rebootPercentText;
    private Drawable downloadIconNormal;
    private Drawable updateIconNormal;
    private Drawable rebootIconNormal;
    private Drawable downloadIconProgress;
    private Drawable updateIconProgress;
    private Drawable rebootIconProgress;
    private Drawable downloadIconDone;
    private Drawable updateIconDone;
    private Drawable rebootIconDone;

    private Button finishButton;

    private LinearLayout progressLayout;

    private TextView downloadLabel;
    private TextView updateLabel;
    private TextView rebootLabel;
    private ImageView downloadIcon;
    private ImageView updateIcon;
    private ImageView rebootIcon;
    private ProgressBar downloadProgressBar;
    private ProgressBar updateProgressBar;
    private ProgressBar rebootProgressBar;

    private Resources resources;
    /**
     * One dialog, created in initViews and reused for both the retry prompt and the success
     * message; a second message is dropped while one is showing.
     */
    private DialogBuilder dialog;
    /**
     * Every progress update is posted here. exitPage sets it to null, after which all four
     * post*Progress methods return without posting.
     */
    private Handler handler = new Handler();
    /**
     * 1 means a firmware update only, 2 an MCU update only and 3 both; it stays 0 when neither
     * applies.
     */
    private int upgradeStage;
    /**
     * Set by postRetryDialog and sent to onUpgradeFinish as 1; otherwise 0 is sent.
     */
    private boolean upgradeFailed = false;
    /**
     * Guards the status 6 branch so rebootDevice runs once, however many reboot statuses arrive;
     * reset in initViews.
     */
    private boolean rebootRequested = false;
    private OtaUpgradeTask otaTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated only once per fragment instance, but initViews, and with it a new OTA start,
        // still runs on every call.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.frag_device_upgrade, container, false);
        initViews();
        bindListeners();
        setupUpgradeView();

        // Called after initViews has already started the OTA task; the matching onUpgradeFinish
        // call is in exitPage.
        DeviceConfigManager.getInstance().onUpgradeStart();

        return rootView;
    }

    private void exitPage() {
        // Set first so any dialog or loading change still queued sees the page as closing.
        destroyed = true;
        WAApplication.keepMulticastLock = false;
        if (handler != null) {
            handler.removeMessages(0);
            handler.removeMessages(100);
            // With the handler gone, postWheelProgress, postDownloadProgress, postUpdateProgress
            // and postRebootProgress all return early.
            handler = null;
        }

        AppManager.getInstance().finishActivity(getActivity());
        // Reports 1 once postRetryDialog has run and 0 otherwise; on the back button path this is
        // 0 even if the upgrade was still running.
        DeviceConfigManager.getInstance().onUpgradeFinish(deviceUuid, newVersion, upgradeFailed ? 1 : 0);
    }

    @Override
    public void onDestroyView() {
        destroyed = true;
        WAApplication.keepMulticastLock = false;
        if (otaTask != null) {
            otaTask.cancel();
        }
        super.onDestroyView();
    }

    public void initViews() {
        resources = WAApplication.instance.getResources();

        titleText = (TextView) rootView.findViewById(R.id.vtxt1);

        backButton = (Button) rootView.findViewById(R.id.btn_back);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.vlayout1);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.context);
        backgroundImage = (ImageView) rootView.findViewById(R.id.vbg);
        hintText = (TextView) rootView.findViewById(R.id.hint);
        progressWheel = (ProgressWheel) rootView.findViewById(R.id.id_progresswheel);
        progressLayout = (LinearLayout) rootView.findViewById(R.id.vlayout4_1);
        downloadLabel = (TextView) rootView.findViewById(R.id.id_txt_download);
        updateLabel = (TextView) rootView.findViewById(R.id.id_txt_update);
        rebootLabel = (TextView) rootView.findViewById(R.id.id_txt_reboot);
        downloadIcon = (ImageView) rootView.findViewById(R.id.id_img_download);
        updateIcon = (ImageView) rootView.findViewById(R.id.id_img_update);
        rebootIcon = (ImageView) rootView.findViewById(R.id.id_img_reboot);
        downloadPercentText = (TextView) rootView.findViewById(R.id.id_txt_download_precent);
        updatePercentText = (TextView) rootView.findViewById(R.id.id_txt_update_precent);
        rebootPercentText = (TextView) rootView.findViewById(R.id.id_txt_reboot_precent);
        updateProgressBar = (ProgressBar) rootView.findViewById(R.id.pg_update);
        downloadProgressBar = (ProgressBar) rootView.findViewById(R.id.pg_download);
        rebootProgressBar = (ProgressBar) rootView.findViewById(R.id.pg_reboot);
        // Runs before finishButton is looked up, but it only needs the three progress bars found
        // above and resources.
        styleProgressBars();
        finishButton = (Button) rootView.findViewById(R.id.id_btn_finish);

        dialog = new DialogBuilder(getActivity());
        // Not cancelable, so the dialog's buttons are the only way out, and their callbacks decide
        // whether the page closes.
        dialog.setCancelable(false);
        dialog.create();
        dialog.setMessage("");

        downloadLabel.setText(SkinStrings.getString("devicelist_Download"));
        updateLabel.setText(SkinStrings.getString("devicelist_Update"));
        rebootLabel.setText(SkinStrings.getString("devicelist_Device_Reboot"));
        finishButton.setText(SkinStrings.getString("devicelist_Finished"));

        // Cleared for each new upgrade run so the first reboot status triggers rebootDevice again.
        rebootRequested = false;

        DeviceItem selectDevice = WAApplication.instance.selectedDevice;
        if (selectDevice == null || selectDevice.devStatus == null) {
            // do nothing
        } else if (selectDevice != null) {
            if (selectDevice.devStatus.hasNewVersion()) {
                upgradeStage = 1;
                newVersion = selectDevice.devStatus.NewVer;
            }

            // A new MCU version beginning with "0" is taken as no MCU update. Example: with
            // firmware pending and mcu_ver_new "0" the stage ends at 1; with firmware pending and
            // mcu_ver_new "2.1" it ends at 3 after the check below.
            if (!selectDevice.devStatus.mcu_ver_new.startsWith("0")) {
                upgradeStage = 2;
                mcuVersion = selectDevice.devStatus.mcu_ver_new;
            }

            if (selectDevice.devStatus.hasNewVersion() && !selectDevice.devStatus.mcu_ver_new.startsWith("0")) {
                upgradeStage = 3;
                newVersion = selectDevice.devStatus.NewVer;
                mcuVersion = selectDevice.devStatus.mcu_ver_new;
            }

            deviceUuid = selectDevice.uuid;
            deviceMac = selectDevice.devStatus.mac;
            deviceName = selectDevice.Name;
            // Falls back to the SSID name when Name is blank, and a blank SSID name becomes an
            // empty string.
            if (deviceName.trim().length() == 0) {
                deviceName = selectDevice.ssidName;
                if (deviceName.trim().length() == 0) {
                    deviceName = "";
                }
            }

            AppLogger.info("FIRMWARE-UPDATE", "destVersion , destMcu: " + newVersion + ", " + mcuVersion);

            // The loading dialog stays up until the first handled status or a failure arrives,
            // either of which calls postLoading(false).
            setLoading(true);
            startOtaUpgrade(selectDevice);
        } else {
            setLoading(false);
            deviceName = "";
            LinkDeviceAddActivity.stepIndex = 1;

            String hint = SkinStrings.getString("devicelist_Device_aren_t_online");

            postRetryDialog(hint);
        }

        String hint = SkinStrings.getString("devicelist_Please_do_not_disconnect_device_from_power_source");
        hintText.setText(hint);
    }

    /**
     * Builds a configuration, creates the task and wires its callbacks to the three progress rows
     * and the dialogs. Each handled status first hides the loading dialog and then posts its row
     * update; any other status code is ignored.
     */
    private void startOtaUpgrade(DeviceItem deviceItem) {
        AppLogger.info("FIRMWARE-UPDATE", "OTA2 starting....");
        LPOTAConfiguration OTAConfiguration = LPOTAConfiguration.createConfiguration();
        AppLogger.info("FIRMWARE-UPDATE", "current OTAConfiguration: " + OTAConfiguration.toString());
        otaTask = new OtaUpgradeTask(deviceItem, OTAConfiguration);
        otaTask.setListener(new OtaUpgradeListener() {
            @Override
            public void onStatusChanged(OtaStatus status) {

                int errStatus = status.getStatus();

                // 1: downloading, 3: updating, 6: rebooting
                switch (errStatus) {
                    case 1:
                        postLoading(false);

                        int progress = status.getDownloadPercent();

                        String stage = "(" + SkinStrings.getString("devicelist_Downloading____") + ")";
                        postDownloadProgress(progress, stage);
                        break;
                    case 3:
                        postLoading(false);

                        progress = status.getUpdatePercent();
                        AppLogger.info("FIRMWARE-UPDATE", "upgrade percent:" + progress + " status.percent:" + status.getProgress());
                        postUpdateProgress(progress);
                        break;
                    case 6:
                        postLoading(false);
                        int rebootPercent = status.getRebootPercent();

                        AppLogger.info("FIRMWARE-UPDATE", "otaStatus.getRebootPercent：" + status.getRebootPercent());

                        postRebootProgress(rebootPercent);

                        if (!rebootRequested) {
                            rebootRequested = true;
                            rebootDevice();
                        }
                        break;
                }
            }

            @Override
            public void onUpgradeSuccess(DeviceItem deviceItem) {
                // Success forces the reboot row and the wheel to their end: 67 + 100 / 3 = 100.
                int rebootPercent = 100;
                postRebootProgress(rebootPercent);

                LinkDeviceAddActivity.stepIndex = 0;
                String hint = SkinStrings.getString("devicelist_Update_successful");
                postMessageDialog(hint);
            }

            @Override
            public void onUpgradeFailed(OtaStatus status) {
                AppLogger.info("FIRMWARE-UPDATE", "upcmd onupdatefailed");
                postLoading(false);

                String hint = SkinStrings.getString("devicelist_Upgrade_failed");
                LinkDeviceAddActivity.stepIndex = 1;
                // A failed upgrade still calls rebootDevice before the retry dialog is posted.
                rebootDevice();
                postRetryDialog(hint);
            }
        });
        otaTask.start();
    }


    /**
     * Sets upgradeFailed before the attachment check, so the flag is set even when no dialog can
     * be shown. Does nothing more if the fragment is no longer attached to an activity.
     */
    private void postRetryDialog(String hint) {
        upgradeFailed = true;
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> showRetryDialog(hint));
    }

    /**
     * A null hint, a missing dialog, a dialog already on screen or a closing page each drop the
     * message. Confirm closes the page with the failure reported; cancel only dismisses and leaves
     * the page open with its last progress.
     */
    private void showRetryDialog(String hint) {
        if (hint == null) {
            return;
        }
        if (dialog == null) {
            return;
        }
        if (dialog.isShowing() || destroyed) {
            return;
        }
        dialog.setMessage(hint);
        dialog.setButtons(SkinStrings.getString("devicelist_Cancel"), SkinStrings.getString("devicelist_Confirm"));
        dialog.create();
        dialog.setCallback(new DialogBuilder.DialogCallback() {

            @Override
            public void onConfirm(Dialog dlg) {
                dlg.dismiss();
                exitPage();
            }

            @Override
            public void onCancel(Dialog dlg) {
                dlg.dismiss();
            }
        });
        dialog.show();
    }

    private void postMessageDialog(String hint) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> showMessageDialog(hint));
    }

    /**
     * Same guards as showRetryDialog, but with one confirm button. Its confirm also calls
     * exitPage, which reports 0 unless postRetryDialog ran earlier.
     */
    private void showMessageDialog(String hint) {
        if (hint == null) {
            return;
        }
        if (dialog == null) {
            return;
        }
        if (dialog.isShowing() || destroyed) {
            return;
        }
        dialog.setMessage(hint);
        dialog.create();
        dialog.setSingleButton(SkinStrings.getString("devicelist_Confirm"));
        dialog.setCallback(new DialogBuilder.DialogCallback() {

            @Override
            public void onConfirm(Dialog dlg) {
                dlg.dismiss();
                exitPage();
            }

            @Override
            public void onCancel(Dialog dlg) {
                dlg.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Drops the request when the fragment is no longer attached to an activity.
     */
    private void postLoading(boolean value) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> setLoading(value));
    }


    /**
     * Shows or hides the application's shared loading dialog for the host activity; skipped once
     * destroyed is set.
     */
    private void setLoading(boolean value) {
        if (destroyed) return;

        if (value) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("devicelist_Please_wait"));
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
    }

    /**
     * Acts on WAApplication.selectedDevice rather than on the item handed to the task; with no
     * selected device it does nothing.
     */
    private void rebootDevice() {
        DeviceItem deviceItem = WAApplication.instance.selectedDevice;
        if (deviceItem == null) {
            return;
        }

        String uuid = deviceItem.uuid;
        WAApplication.instance.setLpDeviceName(uuid);
    }

    /**
     * Always posts rather than drawing directly, so the wheel changes after the row update that
     * computed its value.
     */
    private void postWheelProgress(int progress) {
        if (handler == null || getActivity() == null) {
            return;
        }
        handler.post(() -> updateWheelProgress(progress));
    }

    private void updateWheelProgress(int progress) {
        // Only moves forward: the value must be 1 to 100 and not below the wheel's current
        // progress. Example: with the wheel at 40, a value of 33 or 0 is ignored, and 53 is drawn
        // as 53%.
        if (progress > 0
                && progressWheel.currentProgress() <= progress
                && progress <= 100) {
            progressWheel.setProgressStardard(progress);
            progressWheel.setText(progress + "%");
        }
    }

    private void postDownloadProgress(int progress, String stage) {
        if (handler == null || getActivity() == null) {
            return;
        }
        handler.post(() -> updateDownloadProgress(progress));
    }

    private void updateDownloadProgress(int progress) {
        // The label holds the last accepted percent, so parsing it gives the previous value; an
        // empty label, at the start or after completion cleared it, counts as 0.
        String downloadPercentText_ = downloadPercentText.getText().toString();
        int downloadPercent = 0;
        if (!StringUtils.isEmpty(downloadPercentText_)) {
            downloadPercent = Integer.parseInt(downloadPercentText_.replace("%", ""));
        }

        // A lower or out-of-range value leaves the label alone. The wheel value computed below is
        // still posted, and the wheel's own check discards it if it would go backwards.
        if (progress > 0
                && downloadPercent <= progress
                && progress <= 100) {
            downloadPercentText.setText(progress + "%");
        }

        int baseProgress = 0;

        // 固件下载
        if (downloadPercent < 100 && progress < 100) {
            baseProgress = progress / 3;
            downloadIcon.setImageDrawable(downloadIconProgress);
        } else {
            baseProgress = 33;
            downloadIcon.setImageDrawable(downloadIconDone);
            downloadPercentText.setText("");

            AppLogger.debug("FIRMWARE-UPDATE", "固件下载成功, 开始升级");
        }

        postWheelProgress(baseProgress);
    }

    private void postUpdateProgress(int percent) {
        if (handler == null || getActivity() == null) {
            return;
        }
        handler.post(() -> applyUpdateProgress(percent));
    }

    /**
     * Any update status means the download is over, so the download row is shown as done first.
     */
    private void applyUpdateProgress(int progress) {
        int baseProgress = 0;
        // 固件下载
        downloadIcon.setImageDrawable(downloadIconDone);
        downloadPercentText.setText("");

        String updatePercentText_ = updatePercentText.getText().toString();
        int updatePercent = 0;
        if (!StringUtils.isEmpty(updatePercentText_)) {
            updatePercent = Integer.parseInt(updatePercentText_.replace("%", ""));
        }

        // Same forward-only rule as the download label. A progress of 0 while the previous value
        // is below 33 sets the download icon back to its in-progress look and holds the wheel at
        // 33; any other rejected value returns without touching the wheel.
        if (progress > 0
                && updatePercent <= progress
                && progress <= 100) {
            updatePercentText.setText(progress + "%");
        } else if (progress == 0 && updatePercent < 33) {
            downloadIcon.setImageDrawable(downloadIconProgress);
            downloadPercentText.setText("");
            postWheelProgress(33);
            return;
        } else {
            return;
        }

        // Update fills the middle third: 60% gives 33 + 60 / 3 = 53. At 100, or when stageFlag is
        // set, the wheel is pinned at 66, the icon shows done and the label is cleared, so a later
        // parse reads 0.
        if (progress < 100 && !stageFlag) {

            baseProgress = 33 + progress / 3;
            updateIcon.setImageDrawable(updateIconProgress);
        } else {
            baseProgress = 66;

            updateIcon.setImageDrawable(updateIconDone);
            updatePercentText.setText("");
        }

        postWheelProgress(baseProgress);
    }


    private void postRebootProgress(int progress) {
        if (handler == null || getActivity() == null) {
            return;
        }
        handler.post(() -> applyRebootProgress(progress));
    }

    /**
     * Reaching this stage marks download and update as done, whatever they last showed.
     */
    private void applyRebootProgress(int progress) {

        downloadIcon.setImageDrawable(downloadIconDone);
        downloadPercentText.setText("");
        updateIcon.setImageDrawable(updateIconDone);
        updatePercentText.setText("");
        rebootIcon.setImageDrawable(rebootIconProgress);
        rebootPercentText.setText(progress + "%");

        // The label was just written, so this reads back the new value.
        String rebootPercentText_ = rebootPercentText.getText().toString();

        int baseProgress = 0;

        if (StringUtils.isEmpty(rebootPercentText_)){
            baseProgress = 66;
        }else{
            // Reboot fills the last third, starting at 67: 30% gives 67 + 10 = 77, and 100% gives
            // 100.
            int rebootPercent = Integer.parseInt(rebootPercentText_.replace("%", ""));
            baseProgress = 67 + rebootPercent / 3;
        }

        postWheelProgress(baseProgress);
    }

    private void onBackClick(View v) {
        // Leaves at once with no confirmation, even while the upgrade is still running, and
        // reports no failure unless postRetryDialog already ran.
        exitPage();
    }

    public void bindListeners() {
        backButton.setOnClickListener(this::onBackClick);
    }

    public void setupUpgradeView() {
        progressLayout.setVisibility(View.VISIBLE);
        // The wheel runs from 0 to 100, and the three stages split it into thirds at 33 and 66.
        progressWheel.setMaxProgressStandard((float) 100);
        titleText.setText(SkinStrings.getString("devicelist_Device_update").toUpperCase());
        applySkin();
    }

    /**
     * Each of the three stage icons is tinted three ways: colorFill for not started, colorLine for
     * in progress and colorBar for done. The progress methods swap between these variants as the
     * stages advance.
     */
    private void applySkin() {
        Drawable bgNormal;
        Drawable tempNor, tempPressed, tempSelected;

        tempNor = getResources().getDrawable(R.drawable.fwupdateflow_updateprocess_002);
        tempPressed = getResources().getDrawable(R.drawable.fwupdateflow_updateprocess_005);
        tempSelected = getResources().getDrawable(R.drawable.fwupdateflow_updateprocess_008);
        bgNormal = getResources().getDrawable(R.drawable.fwupdateflow_updateprocess_001_an);


        int fillColor = ThemeColors.colorFill;
        int lineColor = ThemeColors.colorLine;
        int barColor = ThemeColors.colorBar;


        bgNormal = SkinStrings.tintDrawable(WAApplication.instance, bgNormal, ThemeColors.colorBar);

        if (tempNor != null) {
            downloadIconNormal = SkinStrings.tintDrawable(WAApplication.instance, tempNor, fillColor);
            downloadIconProgress = SkinStrings.tintDrawable(WAApplication.instance, tempNor, lineColor);
            downloadIconDone = SkinStrings.tintDrawable(WAApplication.instance, tempNor, barColor);
        }

        if (tempPressed != null) {
            updateIconNormal = SkinStrings.tintDrawable(WAApplication.instance, tempPressed, fillColor);
            updateIconProgress = SkinStrings.tintDrawable(WAApplication.instance, tempPressed, lineColor);
            updateIconDone = SkinStrings.tintDrawable(WAApplication.instance, tempPressed, barColor);
        }

        if (tempSelected != null) {
            rebootIconNormal = SkinStrings.tintDrawable(WAApplication.instance, tempSelected, fillColor);
            rebootIconProgress = SkinStrings.tintDrawable(WAApplication.instance, tempSelected, lineColor);
            rebootIconDone = SkinStrings.tintDrawable(WAApplication.instance, tempSelected, barColor);
        }

        Drawable mLaunchBG;
        // AppConfig.useColorBackground chooses a solid colorFrame background over the launch
        // image.
        if (AppConfig.useColorBackground) {
            mLaunchBG = new ColorDrawable(ThemeColors.colorFrame);
        } else {
            mLaunchBG = WAApplication.instance.getResources().getDrawable(
                    R.drawable.launchflow_launchimage_001_an);
        }

        contentLayout.setBackground(mLaunchBG);
        rootLayout.setBackgroundColor(ThemeColors.colorPanel);

        // 设置标题
        titleText.setTextColor(ThemeColors.colorRow);

        // 设置hint 文本
        hintText.setTextColor(ThemeColors.colorBar);

        if (bgNormal != null && backgroundImage != null) {
            backgroundImage.setVisibility(View.VISIBLE);
            backgroundImage.setImageDrawable(bgNormal);
        }

        progressWheel.setNotShowCircle(true);
        progressWheel.setBarColor(ThemeColors.colorBar);
        progressWheel.setRimColor(ThemeColors.colorFill);
        progressWheel.setTextColor(ThemeColors.colorLine);
        downloadPercentText.setTextColor(ThemeColors.colorBar);
        updatePercentText.setTextColor(ThemeColors.colorBar);
        rebootPercentText.setTextColor(ThemeColors.colorBar);

        downloadLabel.setTextColor(ThemeColors.colorBar);
        updateLabel.setTextColor(ThemeColors.colorBar);
        rebootLabel.setTextColor(ThemeColors.colorBar);


        // All three rows start with their not-started icon, set only when both the drawable and
        // the view exist.
        if (downloadIconNormal != null && downloadIcon != null)
            downloadIcon.setImageDrawable(downloadIconNormal);
        if (updateIconNormal != null && updateIcon != null)
            updateIcon.setImageDrawable(updateIconNormal);
        if (rebootIconNormal != null && rebootIcon != null)
            rebootIcon.setImageDrawable(rebootIconNormal);
    }

    /**
     * Gives each of the three linear bars a 0 to 100 range, a start at 0 and a flat colour
     * drawable.
     */
    private void styleProgressBars() {
        int bgColor = resources.getColor(R.color.dark_gray);
        int padding = resources.getColor(R.color.dark_gray);
        int foregroundColor = resources.getColor(R.color.white);

        if (downloadProgressBar != null) {
            downloadProgressBar.setMax(100);
            downloadProgressBar.setProgress(0);

            ColorDrawable A = new ColorDrawable(bgColor);
            ColorDrawable B = new ColorDrawable(padding);
            // The ProgressBar sets the level of the android.R.id.progress layer from its progress.
            // With a width scale of 1 and gravity LEFT, the white fill grows from the left in
            // proportion, so progress 50 draws half the width; the height scale of -1 leaves the
            // height unscaled.
            ScaleDrawable mProgreessDrawable = new ScaleDrawable(new ColorDrawable(foregroundColor), Gravity.LEFT, 1, -1);

            LayerDrawable resultDrawable = new LayerDrawable(new Drawable[]{A, B, mProgreessDrawable});
            resultDrawable.setId(0, android.R.id.background);
            resultDrawable.setId(1, android.R.id.secondaryProgress);
            resultDrawable.setId(2, android.R.id.progress);

            // Bounds are copied from the replaced drawable so the new one draws at the same size
            // before the next layout.
            Rect bounds = downloadProgressBar.getProgressDrawable().getBounds();
            downloadProgressBar.setProgressDrawable(resultDrawable);
            downloadProgressBar.getProgressDrawable().setBounds(bounds);
        }

        // Same layering and bounds copy as the download bar.
        if (updateProgressBar != null) {
            updateProgressBar.setMax(100);
            updateProgressBar.setProgress(0);

            ColorDrawable A = new ColorDrawable(bgColor);
            ColorDrawable B = new ColorDrawable(padding);
            ScaleDrawable mProgreessDrawable = new ScaleDrawable(new ColorDrawable(foregroundColor), Gravity.LEFT, 1, -1);

            LayerDrawable resultDrawable = new LayerDrawable(new Drawable[]{A, B, mProgreessDrawable});
            resultDrawable.setId(0, android.R.id.background);
            resultDrawable.setId(1, android.R.id.secondaryProgress);
            resultDrawable.setId(2, android.R.id.progress);

            Rect bounds = updateProgressBar.getProgressDrawable().getBounds();
            updateProgressBar.setProgressDrawable(resultDrawable);
            updateProgressBar.getProgressDrawable().setBounds(bounds);
        }

        // Same layering and bounds copy as the download bar.
        if (rebootProgressBar != null) {
            rebootProgressBar.setMax(100);
            rebootProgressBar.setProgress(0);

            ColorDrawable A = new ColorDrawable(bgColor);
            ColorDrawable B = new ColorDrawable(padding);
            ScaleDrawable mProgreessDrawable = new ScaleDrawable(new ColorDrawable(foregroundColor), Gravity.LEFT, 1, -1);

            LayerDrawable resultDrawable = new LayerDrawable(new Drawable[]{A, B, mProgreessDrawable});
            resultDrawable.setId(0, android.R.id.background);
            resultDrawable.setId(1, android.R.id.secondaryProgress);
            resultDrawable.setId(2, android.R.id.progress);

            Rect bounds = rebootProgressBar.getProgressDrawable().getBounds();
            rebootProgressBar.setProgressDrawable(resultDrawable);
            rebootProgressBar.getProgressDrawable().setBounds(bounds);
        }
    }

}
