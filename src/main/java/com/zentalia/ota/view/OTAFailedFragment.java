/*
 * Shown after a failed update; it waits for the device to come back from rebooting and then offers
 * a retry. On resume it spins the rebooting image and starts RebootWaitTimer, which every 2 s
 * looks the device up by MAC in UpnpDeviceManager. Once the device is found, the retry row
 * replaces the rebooting views; if time runs out, OTATimeoutFragment replaces the page. Retry
 * shows OTAFragment again, and Try later leaves through exitOtaFlow. onPause hides the views,
 * cancels the timer and drops the handler, so UI changes are posted only while resumed.
 */
package com.zentalia.ota.view;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.font.LPFontUtils;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.UpnpDeviceManager;

import config.ThemeColors;

public class OTAFailedFragment extends BaseOTAFragment {
    private View headerView;
    private ImageView failedImage;
    private ImageView rebootingImage;
    private TextView failedText;
    private TextView rebootingText;
    private TextView tryLaterHint;
    private TextView restartSuccessText;
    private View rebootingLayout;
    private View retryLayout;
    private Button tryLaterButton;
    private TextView retryText;
    /**
     * Created on resume and nulled on pause; timer callbacks post through it only when it is
     * non-null.
     */
    private Handler mainHandler;
    /**
     * At most one per resume. onPause cancels and clears it, so each return to the page restarts
     * the full wait.
     */
    RebootWaitTimer rebootWaitTimer;
    /**
     * Total wait in ms for the device to reappear: 120000, i.e. 2 minutes, or the value set by
     * setTimeoutOffset. It is read when onResume builds the timer, so a change made after that
     * applies only from the next resume.
     */
    private int timeoutMillis = 120000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_ota_failed, null);
        //header
        setTitleText(contentView, SkinStrings.getString("devicelist_Device_update"));
        headerView = contentView.findViewById(R.id.vheader);

        failedImage = contentView.findViewById(R.id.img_failed);
        rebootingImage = contentView.findViewById(R.id.img_rebooting);
        failedText = contentView.findViewById(R.id.tv_failed);
        rebootingText = contentView.findViewById(R.id.tv_rebooting);
        tryLaterHint = contentView.findViewById(R.id.tv_try_later_hint);
        rebootingLayout = contentView.findViewById(R.id.ll_rebooting);
        retryLayout = contentView.findViewById(R.id.ll_retry);
        tryLaterButton = contentView.findViewById(R.id.btn_try_later);
        restartSuccessText = contentView.findViewById(R.id.tv_restart_success);
        retryText = contentView.findViewById(R.id.tv_retry);

        tryLaterButton.setOnClickListener(this::onTryLaterClick);
        retryText.setOnClickListener(this::onRetryClick);

        if (failedText != null) {
            failedText.setText(SkinStrings.getString("devicelist_Upgrade_failed"));
        }
        if (rebootingText != null) {
            rebootingText.setText(SkinStrings.getString("devicelist_Rebooting____"));
        }
        if (tryLaterHint != null) {
            String template = SkinStrings.getString("newadddevice_You_can_retry_updating_after_restarting_the____");
            tryLaterHint.setText(String.format(template, SkinStrings.getString("title_dev_add")));
        }
        if (restartSuccessText != null) {
            String template = String.format(SkinStrings.getString("newadddevice____successfully_restarted__Retry"), SkinStrings.getString("title_dev_add"));
            String keyword = SkinStrings.getString("newAdddevice_Retry");
            // Everything from the last occurrence of the retry keyword onward is dropped, leaving
            // that action to the separate retryText link. If the keyword is absent, the whole
            // sentence is shown.
            int index = template.lastIndexOf(keyword);
            String result = index >=0 ? template.substring(0, index) : template;
            restartSuccessText.setText(result);
        }
        if (retryText != null) {
            retryText.setText(SkinStrings.getString("adddevice_Retry"));
        }
        if (tryLaterButton != null) {
            tryLaterButton.setText(SkinStrings.getString("newadddevice_Try_later"));
        }
        applyFontsAndColors();
        return contentView;
    }

    /**
     * exit OTA process
     */
    private void onTryLaterClick(View v) {
        tryLaterAction();
    }

    /**
     * retry update
     */
    private void onRetryClick(View v) {
        retryUpdate();
    }

    private void tryLaterAction() {
        exitOtaFlow();
    }

    private void retryUpdate() {
        // OTAFragment replaces this page without a back-stack entry and starts the update again.
        showFragment(new OTAFragment(), false);
    }

    private void applyFontsAndColors() {
        // The underline makes retryText read as a link next to the sentence above it.
        retryText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        LPFontUtils.getInstance().applyTextStyle(failedText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Title);
        LPFontUtils.getInstance().applyTextStyle(rebootingText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
        LPFontUtils.getInstance().applyTextStyle(tryLaterHint, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
        LPFontUtils.getInstance().applyTextStyle(restartSuccessText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
        LPFontUtils.getInstance().applyTextStyle(retryText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
        LPFontUtils.getInstance().applyTextStyle(tryLaterButton, LPFontUtils.LP_Enum_Text_Type.Text_Button);
        headerView.setBackgroundColor(ThemeColors.colorPanel);
        Drawable drawable1 = SkinStrings.getTintedDrawable("deviceaddflow_addfail_001_an_2", ThemeColors.colorBar);
        if (drawable1 != null) {
            failedImage.setImageDrawable(drawable1);
        }
        Drawable drawable = SkinStrings.getTintedDrawable("deviceaddflow_login_003", ThemeColors.colorBar);
        if (drawable != null) {
            rebootingImage.setImageDrawable(drawable);
        }
        if (rebootingText != null) {
            rebootingText.setTextColor(ThemeColors.colorBar);
        }
    }

    /**
     * set timeout to the given milliseconds plus 30 seconds
     */
    public void setTimeoutOffset(int timeoutMillis) {
        // Adds 30 s to the given value. For example, 60000 gives a 90000 ms wait, which is 45
        // ticks of 2 s.
        this.timeoutMillis = timeoutMillis + 30000;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.AppLogger.log("FIRMWARE-UPDATE", "ota failed onResume");
        // The wait starts only when the host is a DeviceUpgradeActivity holding a device;
        // otherwise the page stays static. RebootWaitTimer's cast of getActivity relies on this
        // check.
        if (getActivity() != null && getActivity() instanceof DeviceUpgradeActivity) {
            DeviceItem deviceItem = ((DeviceUpgradeActivity) getActivity()).getDeviceItem();
            if (deviceItem == null) {
                return;
            }
            // Each resume starts in the rebooting state: spinner and hint visible, retry row
            // hidden until the device is found.
            rebootingLayout.setVisibility(View.VISIBLE);
            tryLaterHint.setVisibility(View.VISIBLE);
            retryLayout.setVisibility(View.GONE);
            startRotation();
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            if (rebootWaitTimer == null) {
                // Ticks every 2000 ms; with the default 120000 ms that allows up to 60 lookups
                // before onFinish.
                rebootWaitTimer = new RebootWaitTimer(timeoutMillis, 2000L);
                rebootWaitTimer.start();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // All three areas are hidden so a paused page shows neither the spinner nor the retry row.
        rebootingLayout.setVisibility(View.GONE);
        tryLaterHint.setVisibility(View.GONE);
        retryLayout.setVisibility(View.GONE);
        stopRotation();

        // Cancelling here stops both the ticks and onFinish. Nulling lets the next onResume build
        // a new timer with the full timeout.
        if (rebootWaitTimer != null) {
            rebootWaitTimer.cancel();
            rebootWaitTimer = null;
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = null;
        }
    }

    private void startRotation() {
        if (rebootingImage != null) {
            // One full turn around the image centre every 2000 ms at constant speed, repeated
            // Integer.MAX_VALUE times, so it spins until clearAnimation in onPause.
            RotateAnimation amimation = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF
                    , 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            amimation.setRepeatMode(Animation.RESTART);
            amimation.setRepeatCount(Integer.MAX_VALUE);
            amimation.setDuration(2000);
            amimation.setInterpolator(new LinearInterpolator());
            rebootingImage.startAnimation(amimation);
        }
    }

    private void stopRotation() {
        if (rebootingImage != null) {
            rebootingImage.clearAnimation();
        }
    }

    class RebootWaitTimer extends CountDownTimer {

        /**
         * constructor
         *
         * @param millisInFuture    total time in millisecond
         * @param countDownInterval interval time in millisecond
         */
        public RebootWaitTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
            DeviceItem deviceItem = ((DeviceUpgradeActivity) getActivity()).getDeviceItem();
            if (deviceItem == null || deviceItem.devStatus == null) {
                return;
            }
            // The device counts as back once the UPnP device manager knows a device with the same
            // MAC as the one being updated.
            DeviceItem uDevice = UpnpDeviceManager.getInstance().findDeviceByMac(deviceItem.devStatus.mac);
            if (uDevice != null) {
                LogHelper.AppLogger.log("FIRMWARE-UPDATE", "reboot success: " + uDevice.uuid);
                // Cancelling stops further lookups and keeps onFinish from firing, so the timeout
                // page never follows a successful reboot.
                cancel();
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            rebootingLayout.setVisibility(View.GONE);
                            tryLaterHint.setVisibility(View.GONE);
                            retryLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } else {
                // l is the time left in ms.
                LogHelper.AppLogger.log("FIRMWARE-UPDATE", "wait reboot: " + l);
            }
        }

        @Override
        public void onFinish() {
            // Reached only when no lookup found the device during the whole timeout. The timeout
            // page is posted only if mainHandler still exists.
            LogHelper.AppLogger.log("FIRMWARE-UPDATE", "wait reboot timeout");
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showFragment(new OTATimeoutFragment(), false);
                    }
                });
            }
        }
    }
}
