/*
 * Runs a firmware update for the device held by the hosting DeviceUpgradeActivity and shows its
 * progress. onCreateView binds and themes the views, then calls startUpgrade once. startUpgrade
 * hands the device and the timeouts from the asset config to a FirmwareUpdatePresenter, and that
 * presenter's listener drives the screen. Status callbacks update the wheel, percent, phase and
 * remaining time; completion shows 100%, reports success and leaves the flow after half a second;
 * failure reports and swaps in OTAFailedFragment or OTATimeoutFragment. deviceUuid, newVersion and
 * upgradeDone are set along the way and feed reportResult.
 */
package com.zentalia.ota.view;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentalia.ota.config.FirmwareConfig;
import com.zentalia.ota.config.OtaStatus;
import com.zentalia.ota.presenter.FirmwareUpdatePresenter;
import com.zentalia.ota.presenter.OtaListener;
import com.zalsabex.SkinStrings;
import com.zalsabex.font.LPFontUtils;
import com.views.view.progress.ProgressWheel;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.action.version.FirmwareVersionStore;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.report.ota.OtaReportManager;

import config.AppConfig;
import config.ThemeColors;

public class OTAFragment extends BaseOTAFragment {
    private View rootLayout;
    private View header;
    private ImageView hintImage;
    private TextView hintText;
    private TextView labelHintText;
    private ProgressWheel progressWheel;
    private TextView percentText;
    private TextView stateText;
    private TextView remainHintText;
    private TextView remainText;

    //device info
    private String deviceUuid = "", newVersion = "", mcuVersion = "";
    //false: failed, true: success
    private boolean upgradeDone = false;
    //true once this fragment has started an update
    private boolean upgradeStarted = false;

    /**
     * Created with the fragment, so it posts to the looper of the thread that constructed it.
     * setLoading, updateProgress and the completion and failure callbacks route their view changes
     * through it instead of touching views inside the callback.
     */
    private Handler uiHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ota, null);
        setTitleText(root, SkinStrings.getString("devicelist_Device_update"));
        header = root.findViewById(R.id.vheader);
        rootLayout = root.findViewById(R.id.rl_root);
        labelHintText = root.findViewById(R.id.tv_label_hint);
        hintImage = root.findViewById(R.id.img_hint);
        hintText = root.findViewById(R.id.tv_hint);
        hintText.setText(SkinStrings.getString("newadddevice_Don_t_unplug_the_power_supply_during_the_update_"));
        hintText.setGravity(Gravity.LEFT);

        progressWheel = root.findViewById(R.id.id_progresswheel);
        // A maximum of 100 lets the integer percent from updateProgress, and the 100 set on
        // completion, go to the wheel unscaled.
        progressWheel.setMaxProgressStandard(100.0F);
        percentText = root.findViewById(R.id.tv_percent);
        percentText.setText("0%");
        stateText = root.findViewById(R.id.tv_state);
        stateText.setText("");
        remainHintText = root.findViewById(R.id.tv_remain_hint);
        remainHintText.setText(SkinStrings.getString("newadddevice_Estimated_time_of_completion__"));

        remainText = root.findViewById(R.id.tv_remain);
        remainText.setText("--");

        // Show OTA Label
        if (AppConfig.showOtaTimeHint) {
            // findViewById returns null when the layout has no tv_label_hint, so the label is set
            // only where it exists; applyTheme checks it the same way.
            if (labelHintText != null) {
                labelHintText.setText(SkinStrings.getString("The_estimated_time_will_be_depending_by_your_wifi"));
                labelHintText.setVisibility(View.VISIBLE);
            }
        }

        // Must follow the lookups above, since it dereferences header, rootLayout, progressWheel
        // and most text views directly.
        applyTheme();

        // Only the first creation starts an update; a recreated view keeps the running one.
        if (!upgradeStarted && savedInstanceState == null) {
            // The start mark is set even if startUpgrade then returns early for a missing host or
            // device.
            OtaReportManager.getInstance().markStart();

            startUpgrade();
        }
        return root;
    }

    /**
     * Sends the uuid and version captured by startUpgrade, with 1 when upgradeDone is true and 0
     * otherwise. onComplete calls it after setting upgradeDone, giving 1; onFailure calls it
     * giving 0, unless a completion came first.
     */
    private void reportResult() {
        OtaReportManager.getInstance().report(deviceUuid,
                newVersion, upgradeDone ? 1 : 0);
    }

    /**
     * Needs the host to be a DeviceUpgradeActivity with a non-null device. Otherwise it returns
     * before any state changes, upgradeStarted stays false, and no update or loading dialog
     * starts.
     */
    public void startUpgrade() {
        if (getActivity() == null || !(getActivity() instanceof DeviceUpgradeActivity))
            return;
        DeviceItem dev = ((DeviceUpgradeActivity) getActivity()).getDeviceItem();
        if (dev == null)
            return;

        // Both versions keep their empty defaults unless the device reports them. newVersion needs
        // hasNewVersion, and mcuVersion is skipped when mcu_ver_new starts with "0", so "0" or
        // "0.1" leaves it empty.
        if (dev.devStatus.hasNewVersion())
            newVersion = dev.devStatus.NewVer;
        if (!dev.devStatus.mcu_ver_new.startsWith("0"))
            mcuVersion = dev.devStatus.mcu_ver_new;

        deviceUuid = dev.uuid;

        // The loading dialog stays up until the first status callback or a failure hides it.
        setLoading(true);
        FirmwareConfig config = FirmwareConfig.loadFromAssets(getActivity());
        // Timeouts come from the firmware and MCU versions in the asset config, not from the
        // device. Their reboot times are summed and narrowed to int, and that total later becomes
        // the offset given to OTAFailedFragment.
        FirmwareConfig timeouts = FirmwareConfig.parseTimeouts(config.firmwareVersion, config.mcuVersion);
        final int totalTimeout = (int) (timeouts.fwRebootTime + timeouts.mcuRebootTime);
        FirmwareUpdatePresenter ota = new FirmwareUpdatePresenter(dev, timeouts, new OtaListener() {
            @Override
            public void onStatus(OtaStatus status) {
                // Every status, whatever its code, dismisses the loading dialog before the
                // progress is drawn.
                setLoading(false);
                updateProgress(status);
            }

            @Override
            public void onComplete(DeviceItem currentDev) {
                // Only the view changes are posted; the flag, the device store and the report
                // below run at once in the callback, without waiting for the posted update.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressWheel.setProgressStardard(100);
                        percentText.setText("100%");
                        remainHintText.setVisibility(View.INVISIBLE);
                        remainText.setVisibility(View.INVISIBLE);
                        hintImage.setVisibility(View.GONE);
                        hintText.setText(String.format(SkinStrings.getString("newadddevice_Your____is_now_up_to_date_"),
                                SkinStrings.getString("title_dev_add")));
                        hintText.setGravity(Gravity.CENTER);
                    }
                });

                // Set before the null check, so a null currentDev still marks success but returns
                // without reporting, storing the version or scheduling exitOtaFlow.
                upgradeDone = true;

                if (currentDev == null)
                    return;

                // The device returned by the update replaces the application's selected device,
                // and its firmware version is stored.
                WAApplication.instance.selectedDevice = currentDev;
                FirmwareVersionStore.save(currentDev.devStatus.firmware);
                String mcuVer = currentDev.devStatus.mcu_ver;

                reportResult();

                // exitOtaFlow runs 500 ms after the success view is posted, so the 100% state
                // stays on screen for that long first.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitOtaFlow();
                    }
                }, 500L);
            }

            @Override
            public void onFailure(OtaStatus status) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        remainHintText.setVisibility(View.INVISIBLE);
                        remainText.setVisibility(View.INVISIBLE);
                    }
                });
                setLoading(false);
                // Status code 9 skips stopDeviceUpdate; every other failure code calls it before
                // the report.
                if (status.getStatus() != 9) {
                    stopDeviceUpdate();
                }

                reportResult();
                // Codes 5, 2 and 9 open OTAFailedFragment with the summed reboot timeout; any
                // other code opens OTATimeoutFragment. Both pass false to showFragment.
                if (status.getStatus() == 5
                        || status.getStatus() == 2
                        || status.getStatus() == 9) {
                    OTAFailedFragment f = new OTAFailedFragment();
                    f.setTimeoutOffset(totalTimeout);
                    showFragment(f, false);
                } else
                    showFragment(new OTATimeoutFragment(), false);
            }
        });
        // Set just before starting, so a recreated view, which checks this flag in onCreateView,
        // does not start a second update.
        upgradeStarted = true;
        ota.startUpdate();
    }

    /**
     * Does nothing if the fragment is detached when called. Otherwise it posts the dialog toggle,
     * showing the please-wait text when loading is true and hiding the dialog otherwise.
     */
    private void setLoading(final boolean loading) {
        if (getActivity() == null) return;

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loading)
                    WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("devicelist_Please_wait"));
                else
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        });

    }

    /**
     * Applies the same host and device checks as startUpgrade, reading the device again, and
     * passes its uuid to setLpDeviceName.
     */
    private void stopDeviceUpdate() {
        if (getActivity() == null || !(getActivity() instanceof DeviceUpgradeActivity))
            return;
        DeviceItem dev = ((DeviceUpgradeActivity) getActivity()).getDeviceItem();
        if (dev == null)
            return;

        String uuid = dev.uuid;
        WAApplication.instance.setLpDeviceName(uuid);
    }

    /**
     * A null status is ignored; any other status is logged before its display is posted.
     */
    private void updateProgress(OtaStatus status) {
        if (status == null)
            return;

        LogHelper.AppLogger.log("FIRMWARE-UPDATE", "updateOtaStatus: " + status.toString());

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only codes 1, 3 and 6 change the phase text; any other code leaves the last
                // phase shown.
                if (status.getStatus() == 1) {
                    // Download firmware
                    stateText.setText(SkinStrings.getString("devicelist_Download"));

                } else if (status.getStatus() == 3) {
                    // update firmware
                    stateText.setText(SkinStrings.getString("devicelist_Update"));
                } else if (status.getStatus() == 6) {
                    stateText.setText(SkinStrings.getString("devicelist_Device_Reboot"));
                }

                // Remaining time is in milliseconds and is truncated to whole seconds, so 45900
                // shows "45 s". Zero or a negative value leaves the last value shown, which starts
                // as "--".
                if (status.getRemainTime() > 0L) {
                    long sec = status.getRemainTime() / 1000L;
                    remainText.setText(sec + " s");
                }

                // Integer mean of the three phase percents: download 100, update 60 and reboot 0
                // give 160 / 3 = 53.
                int percent = (status.getDownloadPercent() + status.getUpdatePercent() + status.getRebootPercent()) / 3;
                progressWheel.setProgressStardard(percent);
                percentText.setText(percent + "%");
            }
        });
    }


    private void applyTheme() {
        LPFontUtils.getInstance().applyTextStyle(stateText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
        LPFontUtils.getInstance().applyTextStyle(hintText, LPFontUtils.LP_Enum_Text_Type.Text_Tab);
        LPFontUtils.getInstance().applyTextStyle(remainHintText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);

        LPFontUtils.getInstance().applyTextStyle(remainText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);

        // Hint Image
        Drawable hintDrawable = getResources().getDrawable(R.drawable.fwupdateflow_updateprocess_001_an);
        Drawable tintedHint = SkinStrings.tintDrawableWithColor(WAApplication.instance, hintDrawable, ThemeColors.colorBar);
        // The image is made visible only when tinting returned a drawable; otherwise it keeps the
        // visibility and image from the layout.
        if (tintedHint != null && hintImage != null) {
            hintImage.setVisibility(View.VISIBLE);
            hintImage.setImageDrawable(tintedHint);
        }

        Drawable backGround;
        // AppConfig.useColorBackground picks a flat colorFrame fill; otherwise the launch image
        // becomes the background.
        if (AppConfig.useColorBackground) {
            backGround = new ColorDrawable(ThemeColors.colorFrame);
        } else {
            backGround = WAApplication.instance.getResources().getDrawable(R.drawable.launchflow_launchimage_001_an);
        }

        // Theme Colors
        rootLayout.setBackground(backGround);
        header.setBackgroundColor(ThemeColors.colorPanel);
        hintText.setTextColor(ThemeColors.colorBar);

        if (labelHintText != null) {
            labelHintText.setTextColor(ThemeColors.colorLine);
        }

        progressWheel.setNotShowCircle(true);
        progressWheel.setBarColor(ThemeColors.colorBar);
        progressWheel.setRimColor(ThemeColors.colorFill);
        progressWheel.setTextColor(ThemeColors.colorLine);

        percentText.setTextColor(ThemeColors.colorBar);
        stateText.setTextColor(ThemeColors.colorBar);

        remainHintText.setTextColor(ThemeColors.colorRow);
        remainText.setTextColor(ThemeColors.colorBar);
    }
}
