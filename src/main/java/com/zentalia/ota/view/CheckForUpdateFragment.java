/*
 * Checks whether the device held by the hosting DeviceUpgradeActivity needs a firmware update, and
 * then leaves this page. If the device already reports the "ota" state, onResume goes straight to
 * OTAFragment. Otherwise it starts a Timer that polls every 5 s, using either a download-status
 * request or a device-property request depending on the device's bHasgc4aVer flag. Poll results
 * arrive off the main thread, so every page change first calls stopPolling and then posts its UI
 * work to mainHandler. onPause cancels the timer and drops the handler, which silences most
 * pending transitions; onResume recreates both and starts over.
 */
package com.zentalia.ota.view;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.zalsabex.font.LPFontUtils;
import com.galsaza.AudioCast.R;
import com.galsaza.action.DeviceActions;
import com.galsaza.action.log.LogHelper;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.utils.ClickableTextHelper;
import com.galsaza.utils.ColorUtils;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;

import com.zentalia.ota.FirmwareUpdater;
import com.zentalia.ota.config.FirmwareConfig;
import com.zentalia.ota.config.OtaStatus;
import com.zentalia.ota.presenter.OtaListener;

import config.AppConfig;
import config.ThemeColors;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class CheckForUpdateFragment extends BaseOTAFragment {
    private TextView titleText;
    private TextView hintText;
    private TextView toastText;
    /**
     * Refilled from the hosting activity on each onResume. Timer runs and request callbacks read
     * this field at the time they execute.
     */
    DeviceItem deviceItem = null;

    /**
     * Copied from the device status in onResume and only logged; nothing compares against it.
     */
    private int oldCheckCount = -1;
    private boolean checkActive = true;
    /**
     * Created in onResume when null. stopPolling sets it back to null because a cancelled Timer
     * cannot take new tasks, so the next onResume must build a fresh one.
     */
    private Timer pollTimer;
    /**
     * Main-looper handler for UI work coming from the timer and request threads. It is null while
     * paused, and then goToOtaPage, goToNextPageOnTimeout and startOtaUpdate do nothing.
     */
    private Handler mainHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_check_for_update, null);
        titleText = contentView.findViewById(R.id.tv_check);
        hintText = contentView.findViewById(R.id.tv_hint);
        toastText = contentView.findViewById(R.id.tv_toast);
        if (titleText != null) {
            titleText.setText(SkinStrings.getString("newadddevice_Checking_the_latest_firmware_"));
        }
        applyTextColors();
        if (hintText != null) {
            // When hideUpdateHint is set, the hint takes no space; otherwise it shows the
            // estimated wait.
            if (AppConfig.hideUpdateHint) {
                hintText.setVisibility(View.GONE);
            } else {
                showEstimatedTime();
            }
        }
        // 2 字体适配
        LPFontUtils.getInstance().applyTextStyle(titleText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Title);
        LPFontUtils.getInstance().applyTextStyle(toastText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
        return contentView;
    }

    private void applyTextColors() {
        if (titleText != null) {
            titleText.setTextColor(ThemeColors.colorBorder);
        }
        if (hintText != null) {
            hintText.setTextColor(ThemeColors.colorMuted);
        }
    }

    private void showEstimatedTime() {
        String template = SkinStrings.getString("newadddevice_It_may_take_____");
        String highlightColor = ColorUtils.toHexColor(ThemeColors.colorHighlight);
        String timeValue = SkinStrings.getString("newadddevice_20_s");
        // The time value is wrapped in a font tag, substituted into the template's format
        // specifier and parsed as HTML. toString on the result keeps only the plain text, so the
        // colour actually shown comes from setHighlight, which finds timeValue in that text.
        String sourceText = String.format(template, "<font color='" + highlightColor + "'>" + timeValue + "</font>");
        CharSequence html = Html.fromHtml(sourceText);
        ClickableTextHelper helper = new ClickableTextHelper();
        helper.setText(html.toString());
        helper.setHighlight(timeValue, ThemeColors.colorHighlight);
        helper.setUnderlined(false);
        helper.applyClickable(null);
        SkinViews.setSkinText(hintText, helper.getSpannable(), -1);
        // LinkMovementMethod lets clickable spans in the text receive taps, and the transparent
        // highlight hides the colour that would otherwise flash on press.
        hintText.setHighlightColor(Color.TRANSPARENT);
        hintText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && getActivity() instanceof DeviceUpgradeActivity) {
            deviceItem = ((DeviceUpgradeActivity) getActivity()).getDeviceItem();
        }
        // Without a device or its status there is nothing to poll, so no timer starts and the page
        // stays as it is.
        if (deviceItem == null || deviceItem.devStatus == null) {
            return;
        }

        toastText.setVisibility(View.INVISIBLE);

        oldCheckCount = deviceItem.devStatus.update_check_count;
        LogHelper.AppLogger.log("FIRMWARE-UPDATE", "check for update, oldCheckCount:" + oldCheckCount);

        // Both are created only when missing, because onPause leaves them null.
        if (mainHandler == null)
            mainHandler = new Handler(Looper.getMainLooper());
        if (pollTimer == null)
            pollTimer = new Timer();
        // A device already in the "ota" state skips polling entirely.
        if ("ota".equals(deviceItem.devStatus.dev_state)) {
            LogHelper.AppLogger.log("FIRMWARE-UPDATE", "dev_state:ota ---> ota process");
            goToOtaPage();
        } else {
            // The first run happens at once, then every 5000 ms. Counter values 1 to 4 poll (at 0,
            // 5, 10 and 15 s), and the run at 20 s reads 5 and leaves the page.
            pollTimer.schedule(new TimerTask() {
                // Polls every 5 s; from the fifth run on the check page is left.
                AtomicInteger counter = new AtomicInteger(1);
                @Override
                public void run() {
                    LogHelper.AppLogger.log("FIRMWARE-UPDATE", "check for update:" + counter.get());
                    boolean needStop = counter.getAndAdd(1) >= 5;
                    if (needStop) {
                        //check internet
                        if(deviceItem.devStatus.getInternet() == 1) {
                            goToNextPage();
                        } else {
                            goToNextPageOnTimeout();
                        }
                    } else {
                        // Devices with bHasgc4aVer ask the download-status endpoint; the others
                        // read the device property and look for a new version.
                        if (deviceItem.devStatus != null && deviceItem.devStatus.bHasgc4aVer) {
                            checkDownloadStatus(deviceItem);
                        } else {
                            pollDeviceProperty(deviceItem);
                        }
                    }
                }
            }, 0, 5000);

        }
    }

    /**
     * The field is cleared before cancel so later calls and onResume see no timer. cancel does not
     * stop a run that is already executing, so a tick in progress can still reach a page change.
     * Pending handler posts are dropped as well.
     */
    private void stopPolling() {
        Timer timer = pollTimer;
        pollTimer = null;
        if (timer != null) {
            timer.cancel();
        }
        Handler handler = mainHandler;
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();

        stopPolling();

        // stopPolling has already removed pending posts; dropping the handler keeps later
        // callbacks from posting UI work while paused.
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = null;
        }
    }

    private void checkDownloadStatus(DeviceItem deviceItem){
        ApiCallbacks api = ApiCallbacks.getInstance(deviceItem);
        // The only caller here passes a device whose bHasgc4aVer is set, so the V2 status endpoint
        // is the one requested. The first URL remains only when neither the config flag nor that
        // flag is set.
        String url = ApiCallbacks.getBaseUrl(deviceItem) + "getMvRomDownloadStatus";
        if(AppConfig.useMvRomDownloadV2){
            url = ApiCallbacks.getBaseUrl(deviceItem) + "getMvRomDownloadV2Status";
        } else if(deviceItem.devStatus!=null && deviceItem.devStatus.bHasgc4aVer){
            url = ApiCallbacks.getBaseUrl(deviceItem) + "getMvRomDownloadV2Status";
        }

        api.request(url, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // A result that is not an HttpResponse is routed to onFailure, which only logs;
                // the next tick asks again.
                if (result!=null && result instanceof HttpResponse){
                    HttpResponse r = (HttpResponse) result;
                    LogHelper.AppLogger.log("FIRMWARE-UPDATE", "getDownloadStatus onSuccess " + r.body);
                    OtaStatus status = OtaStatus.parse(r.body);
                    // Any parsed status other than 8 starts the updater. With status 8, polling
                    // continues until the fifth run ends the page.
                    if(status.getStatus()!=8){
                        startOtaUpdate();
                    }
                } else{
                    onFailure(new Exception("err"));
                }
            }

            @Override
            public void onFailure(Exception e) {
                LogHelper.AppLogger.log("FIRMWARE-UPDATE", "getDownloadStatus onFailure " + e.getLocalizedMessage());
            }
        });
    }

    private void pollDeviceProperty(DeviceItem deviceItem){
        if(deviceItem==null)
            return;
        DeviceActions.getDeviceProperty(deviceItem, new DeviceActions.PropertyCallback() {
            @Override
            public void onSuccess(String status, DeviceProperty deviceProperty) {
                // An empty property result is ignored, and the next tick asks again.
                if (deviceProperty == null) {
                    return;
                }
                LogHelper.AppLogger.log("FIRMWARE-UPDATE", "requestDeviceProperty update_check_count:" + deviceProperty.update_check_count + "  hasNewVersion:" + deviceProperty.hasNewVersion() + "  dev_state:" + deviceProperty.dev_state);

                // The device is either already in the "ota" state or reports a newer version; both
                // cases hand over to OTAFragment.
                if ("ota".equals(deviceProperty.dev_state) || deviceProperty.hasNewVersion()) {
                    goToOtaPage();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                LogHelper.AppLogger.log("FIRMWARE-UPDATE", "requestDeviceProperty onFailed:" + throwable);
            }
        });
    }

    /**
     * Called from the request callback, not the main thread. Polling stops before the updater
     * starts, so a later tick cannot start a second update. Failure and completion both leave the
     * flow. While paused nothing starts; the polling that onResume restarts comes back here.
     */
    private void startOtaUpdate(){
        // The field is read once into a local because onPause can null it on the main thread while
        // this method runs on a callback thread.
        Handler handler = mainHandler;
        if (getActivity() == null || handler == null){
            return;
        }
        if(deviceItem==null){
            return;
        }
        // Read now so the posted title names the device this update was started for, even if
        // onResume later replaces deviceItem.
        String deviceName = deviceItem.Name;
        stopPolling();

        FirmwareConfig assetConfig = FirmwareConfig.loadFromAssets(getActivity());
        // The config loaded from assets only supplies the firmware and MCU version strings.
        // parseTimeouts builds the config that is actually handed to FirmwareUpdater.
        FirmwareConfig firmwareConfig = FirmwareConfig.parseTimeouts(assetConfig.firmwareVersion, assetConfig.mcuVersion);
        long fwRebootTime = firmwareConfig.fwRebootTime;
        long mcuRebootTime = firmwareConfig.mcuRebootTime;

        FirmwareUpdater firmwareUpdater = new FirmwareUpdater(deviceItem, firmwareConfig, new OtaListener() {
            @Override
            public void onStatus(OtaStatus status) {
            }

            @Override
            public void onFailure(OtaStatus status) {
                goToNextPage();
            }

            @Override
            public void onComplete(DeviceItem deviceItem) {
                goToNextPage();
            }
        });
        firmwareUpdater.startUpdate();

        // TextViews must be changed on the main thread, so the title update is posted.
        handler.post(() -> showUpdatingText(deviceName));
    }

    private void showUpdatingText(String deviceName) {
        if (titleText != null) {
            // The composed sentence, including the device name, is itself the key passed to
            // SkinStrings.
            String template = "Updating " + deviceName + " speaker";
            titleText.setText(SkinStrings.getString(template));
        }
        if (hintText != null) {
            hintText.setText(SkinStrings.getString("The latest " + deviceName +" Speaker software is being installed."));
        }
    }

    /**
     * Runs on the timer thread, in a request callback, or on the main thread from onResume.
     * Polling stops first so no later tick starts a second transition, and nothing is shown while
     * paused.
     */
    private void goToOtaPage() {
        stopPolling();
        Handler handler = mainHandler;
        if (handler != null)
            handler.post(() -> showOtaPage());
    }

    private void showOtaPage() {
        toastText.setVisibility(View.INVISIBLE);
        toastText.setText("");

        LogHelper.AppLogger.log("FIRMWARE-UPDATE", "ota page");
        // OTAFragment replaces this page in the OTA container without a back-stack entry.
        showFragment(new OTAFragment(), false);
    }

    private void goToNextPage() {
        stopPolling();
        Handler handler = mainHandler;
        // Unlike the other transitions, leaving still happens while paused: a new main-looper
        // handler is made when the field is null. The updater's completion and failure callbacks
        // also take this path.
        if (handler == null)
            handler = new Handler(Looper.getMainLooper());
        handler.post(() -> openNextPage());
    }

    private void openNextPage() {
        toastText.setVisibility(View.INVISIBLE);
        toastText.setText("");

        LogHelper.AppLogger.log("FIRMWARE-UPDATE", "next page");
        finishIfAttached();
    }

    private void goToNextPageOnTimeout() {
        stopPolling();
        Handler handler = mainHandler;
        // Posts only while resumed; if the handler is gone, the page stays as it is.
        if (handler != null)
            handler.post(() -> openNextPageOnTimeout());
    }

    private void openNextPageOnTimeout() {
        toastText.setVisibility(View.INVISIBLE);
        toastText.setText("");
        LogHelper.AppLogger.log("FIRMWARE-UPDATE", "timeout next page");
        finishIfAttached();
    }

    private void finishIfAttached() {
        // A detached fragment has no activity to leave, so nothing happens.
        if (getActivity() == null) {
            return;
        }
        exitOtaFlow();
    }
}
