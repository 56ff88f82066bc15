/*
 * Guides the phone onto the speaker's own temporary Wi-Fi network during direct setup, then hands
 * off to the next setup step. The phone's SSID is captured in onCreate. onResume then either
 * continues at once, because the phone is already on the device network, or, after a trip to
 * system settings, polls with two timed RxJava streams until the phone joins. connectToDevice
 * records the device and fetches its AP list, which it posts to an activity-scoped ApViewModel.
 * Whether the captured SSID appears in that list decides between the password step and the AP-list
 * step. Localized text, colors and GPS-dependent layouts are applied when the view is first built.
 */
package com.galsaza.view.pagesmsccontent.easylink.directez4;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

import com.blankj.utilcode.util.ConvertUtils;
import com.rxjava.rxlife.RxLife;
import com.zalsabex.SkinStrings;
import com.zalsabex.font.FontConfig;
import com.zalsabex.font.FontManager;
import com.galsaza.AudioCast.R;
import com.galsaza.action.DeviceActions;
import com.galsaza.action.log.LogCache;
import com.galsaza.action.log.LogInfoItem;
import com.galsaza.action.log.LogReportHelper;
import com.galsaza.action.log.LogUploader;
import com.galsaza.action.log.firmware.DeviceInfoParam;
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AccessPoint;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.WifiLabelUtils;
import com.galsaza.utils.WifiUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectSetup_Android_O;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragWiFiConnectHelperH5;
import com.galsaza.view.pagesmsccontent.easylink.hiddenssid.model.SsidUtils;
import com.galsaza.view.pagesmsccontent.easylink.hiddenssid.viewModel.ApViewModel;

import config.AppConfig;
import config.ThemeColors;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Setup page shown inside LinkDeviceAddActivity; most navigation goes through that activity's
 * static flags and showStep.
 */
public class FragDirectEZ4WiFiTips extends FragDirectLinkBase {
    private View rootView = null;
    private Button settingsButton = null;
    private Button gpsButton = null;
    private Button cancelSetupButton;
    ImageView ssidHintImage;

    TextView labelOne;
    TextView labelTwo;
    TextView labelThree;
    TextView labelFour;
    private TextView helpText;
    private View selectLayout;
    private View gpsLayout;
    private TextView gpsHintText = null;
    Button helpButton = null;

    /**
     * Set by onPause and cleared by onDestroyView. onResume polls only when the user left the page
     * and came back, for example from system Wi-Fi settings.
     */
    boolean paused = false;
    /**
     * SSID the phone was on when the fragment was created, before joining the device network.
     * Compared later against the SSID onResume reads and against the device's AP list.
     */
    String phoneSsid = "";

    /**
     * Holds the 8-second stream that waits for any Wi-Fi connection; clearing it disposes that
     * stream.
     */
    CompositeDisposable wifiCheckDisposables = new CompositeDisposable();
    /**
     * Holds the 20-second stream that waits for a direct connection to the device; clearing it
     * disposes that stream.
     */
    CompositeDisposable apListDisposables = new CompositeDisposable();

    private boolean firstShow = true;

    private ApViewModel apViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the user switches networks, so the value is the home network that later
        // steps can match.
        phoneSsid = WifiUtils.getCurrentSsid();
        SsidUtils.setPhoneSsid(phoneSsid);
        //在Activity中获取数据
        apViewModel = new ViewModelProvider(getActivity()).get(ApViewModel.class);
        AppLogger.debug("DirectConnect", "FragDirectEZ4WiFiTips:onCreate:SSID=" + phoneSsid + ":phone connected");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached and returned again if the view is recreated, so lookups,
        // listeners and styling run only once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_directez4_wifi_tips, null);
            findViews();
            bindClickListeners();
            initPageView(rootView);
            initStyle();
        }
        return rootView;
    }

    /**
     * check whether the phone is directly connected to the device
     */
    private boolean isWifiConnected() {
        return WifiUtils.INSTANCE.isPhoneDirectConnected();
    }

    @Override
    public void onResume() {
        super.onResume();
        // if already connected,
        if (isWifiConnected()) {
            // Phone is already on the device network, so setup skips the waiting logic.
            connectToDevice();
        } else {
            // Also switches between the GPS prompt and the instructions layout.
            boolean gpsEnabled = checkGpsEnabled();
            if (gpsEnabled) {
                if (paused) {
                    String ssid = WifiUtils.getCurrentSsid();
                    // Same SSID as at creation means the user did not change networks while away,
                    // so nothing is polled.
                    if (TextUtils.equals(phoneSsid, ssid)) {
                        // ssid not changed
                        return;
                    }
                    // waiting for device to get ready for device ap
                    WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("adddevice_Please_wait"));
                    // Ticks 0..7, one per second starting after 1 s. The first tick where the
                    // phone reports any Wi-Fi connection disposes this stream, so its completion
                    // never runs. If no tick passes within about 8 s, completion calls
                    // finishWaiting, which also cancels the 20-second stream and hides the dialog.
                    wifiCheckDisposables.add(
                            Flowable.intervalRange(0, 8, 1, 1, TimeUnit.SECONDS, Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnComplete(this::finishWaiting)
                                    .filter(FragDirectEZ4WiFiTips::isPhoneReady)
                                    .as(RxLife.as(this))
                                    .subscribe(this::stopWifiCheck)
                    );
                    // Ticks 0..19 once per second. The first tick where the phone is directly
                    // connected to the device runs onConnectTimeout, which disposes this stream
                    // and continues setup. If none does, completion only hides the loading dialog
                    // after about 20 s.
                    apListDisposables.add(
                            Flowable.intervalRange(0, 20, 1, 1, TimeUnit.SECONDS, Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnComplete(this::hideLoading)
                                    .filter(this::isStillConnected)
                                    .as(RxLife.as(this))
                                    .subscribe(this::onConnectTimeout)
                    );
                }
            } else {
                AppLogger.debug("DirectConnect", "FragDirectEZ4WiFiTips:onResume:gpsEnabled=" + gpsEnabled + ":gps not enabled");
            }
        }
    }

    /**
     * stop wifi connection check
     */
    private void stopWifiCheck(Long l) {
        // Disposing here keeps doOnComplete(finishWaiting) from firing, so the 20-second device
        // check keeps running under the loading dialog.
        wifiCheckDisposables.clear();
    }

    private void finishWaiting() {
        apListDisposables.clear();
        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
    }

    /**
     * check if phone ready to connect device ap
     */
    private static boolean isPhoneReady(Long l) {
        return WifiUtils.INSTANCE.isConnectedToWifi();
    }

    private void hideLoading() {
        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
    }

    /**
     * check whether the phone is connected to the device ap
     */
    private boolean isStillConnected(Long l) {
        return isWifiConnected();
    }

    /**
     * phone joined the device ap, continue setup
     */
    private void onConnectTimeout(Long l) {
        // Cleared first so no later tick can call connectToDevice a second time.
        apListDisposables.clear();
        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        connectToDevice();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        paused = false;
    }


    /**
     * try to connect device
     */
    private void connectToDevice() {
        // Publishes the device into application-wide state that fetchApList and later steps read.
        // The current SSID then becomes both its display name and its stored SSID.
        WAApplication.instance.selectedDevice = WifiUtils.INSTANCE.getConnectedDevice();
        String ssid = WifiUtils.getCurrentSsid();
        WAApplication.instance.selectedDevice.ssidName = ssid;
        WAApplication.instance.selectedDevice.Name = ssid;
        LinkDeviceAddActivity.linkedSsid = ssid;
        LinkDeviceAddActivity.linkedBssid = ssid;
        // Dispatches to the override below, which fetches the device's AP list and navigates on
        // the result.
        onSearchWifi();
        String connectedMsg = SkinStrings.getString("devicelist_Connected_to") + " " + ssid;
        WAApplication.instance.showToast(getActivity(), true, connectedMsg);
        if (LinkDeviceAddActivity.isDirectMode) {
            AppLogger.info("DEVICE-OPRATION", logPrefix() + "get firmware log start.");
            // Cleared before the upload so firmware logs are fetched at most once per direct-mode
            // entry.
            LinkDeviceAddActivity.isDirectMode = false;
            if (AppConfig.firmwareLogEnabled) {
                uploadDeviceLogs();
            }
        }
    }

    private void uploadDeviceLogs() {
        List<DeviceInfoParam> deviceInfoList = LogReportHelper.getDeviceInfoList();
        // The network-fail log is uploaded whether the firmware log download succeeds or fails.
        LogUploader.getInstance().downloadFirmwareLogs(deviceInfoList, new LogUploader.UploadCallback() {
            @Override
            public void onSuccess2(HttpResponse response) {
                uploadNetworkFailLog();
            }

            @Override
            public void onFailure(Exception e) {
                uploadNetworkFailLog();
            }
        });
    }


    private void uploadNetworkFailLog() {
        // Spaces are removed from the app name before it is sent.
        String appName = WAApplication.instance.getAppName().replaceAll(" ", "");
        LogInfoItem item = new LogInfoItem();
        item.feedback_type = "Direct NetworkFail";
        item.appName = appName;
        item.subject = "";
        item.email = "";
        item.desc = "";
        item.issueType = "direct_networkFail";
        item.filePath = LogReportHelper.logDir;

        LogUploader.getInstance().uploadLogs(item, new LogUploader.UploadCallback() {
            @Override
            public void onSuccess2(HttpResponse response) {
                if (response != null) {
                    AppLogger.info("Feedback", logPrefix() + "On background uploadLogs onSuccess: " + response.body);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // A failed upload is kept in LogCache instead of being dropped.
                LogCache.getInstance().save(item);
                if (e != null) {
                    AppLogger.info("Feedback", logPrefix() + "On background uploadLogs onFailure: " + e.getMessage());
                }
            }
        });
    }

    /**
     * create view objects
     */
    public void findViews() {
        labelOne = rootView.findViewById(R.id.tv_label1);
        labelTwo = rootView.findViewById(R.id.tv_label2);
        labelThree = rootView.findViewById(R.id.tv_label3);
        labelFour = rootView.findViewById(R.id.tv_label4);
        ssidHintImage = rootView.findViewById(R.id.vimg_ssid_hint);
        settingsButton = rootView.findViewById(R.id.btn_dev_wifi_setting);
        cancelSetupButton = rootView.findViewById(R.id.cancel_setup);
        helpText = rootView.findViewById(R.id.txt_help);
        selectLayout = rootView.findViewById(R.id.ll_select);
        gpsLayout = rootView.findViewById(R.id.rl_gps);
        gpsButton = rootView.findViewById(R.id.btn_gps);
        gpsHintText = rootView.findViewById(R.id.tv_gps_hint);

        helpButton = rootView.findViewById(R.id.btn_conn_help_h5);
        // The help button and several other views are null-checked because the layout may not
        // contain them.
        if (helpButton != null) {
            helpButton.setVisibility(View.VISIBLE);
            Drawable drawable = SkinStrings.getDrawable("deviceaddflow_directlyconnecttips_help_02");
            if (drawable != null) {
                // Compound drawables need explicit bounds to be drawn; the drawable's minimum size
                // is used.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                helpButton.setCompoundDrawables(null, null, drawable, null);
            }
        }

        String exitSetupDesc = SkinStrings.getString("adddevice_Could_not_find_Zentalia_XXXX_");
        // INVISIBLE hides the text but keeps its space in the layout.
        if (LinkDeviceAddActivity.exitRequested) {
            helpText.setVisibility(View.INVISIBLE);
        } else {
            helpText.setVisibility(View.VISIBLE);
            // Swaps a fixed word in the localized template for the inherited ssidPrefix.
            exitSetupDesc = exitSetupDesc.replaceAll("Zentalia", ssidPrefix);
            helpText.setText(exitSetupDesc);
        }
        // text color
        helpText.setTextColor(ThemeColors.colorTint);
        // print text
        settingsButton.setText(SkinStrings.getString("adddevice_Settings"));
        if (cancelSetupButton != null) {
            cancelSetupButton.setText(SkinStrings.getString("adddevice_Cancel_setup"));
        }
        if (gpsButton != null) {
            gpsButton.setText(SkinStrings.getString("adddevice_Settings"));
        }
        if (gpsHintText != null) {
            gpsHintText.setText(SkinStrings.getString("adddevice_Please_turn_on_GPS_in_your_phone_settings_first__then_return_to_this_app_"));
        }
        String labelOneTxt = SkinStrings.getString("adddevice_Now_connect_this_mobile_device_to_a_temporary_wireless_network_created_by_the_speaker");
        labelOne.setText(labelOneTxt);
        String labelTwoTxt = "1. " + SkinStrings.getString("adddevice_1__Open_your_phone_settings_and_tap_on_Wi_Fi");
        labelTwo.setText(labelTwoTxt);
        // update speaker-name
        String labelThreeTxt = "2. " + SkinStrings.getString("adddevice_2__Tap_on_______XXX____in_the_list_of_networks");
        String deviceName;
        // When exitRequested is set, the name comes from the selected speaker mode if it has text,
        // otherwise from a localized header. In other cases ssidPrefix is used.
        if (LinkDeviceAddActivity.exitRequested) {
            if (LinkDeviceAddActivity.selectedSpeakerMode != null && !StringUtils.isEmpty(LinkDeviceAddActivity.selectedSpeakerMode.strContext)) {
                deviceName = LinkDeviceAddActivity.selectedSpeakerMode.strContext;
            } else {
                deviceName = SkinStrings.getString("Device_name_header");
            }
        } else {
            deviceName = ssidPrefix;
        }
        labelThreeTxt = String.format(labelThreeTxt, deviceName);
        // Only the first occurrence is styled. Index 0 (name at the very start) or -1 (not found)
        // leaves the text plain.
        int index = labelThreeTxt.indexOf(deviceName);
        SpannableString proSpan = new SpannableString(labelThreeTxt);
        if (index > 0) {
            proSpan.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(ThemeColors.colorTint);
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(@NonNull View view) {

                }
            }, index, index + deviceName.length() + 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        labelThree.setText(proSpan);
        // Transparent highlight, so tapping the span shows no selection color.
        labelThree.setHighlightColor(0);
        // Needed so ClickableSpan receives touch events in the TextView.
        labelThree.setMovementMethod(LinkMovementMethod.getInstance());
        String labelFourTxt = "3. " + SkinStrings.getString("adddevice_3__Return_to_this_App");
        labelFour.setText(labelFourTxt);
        setupHintImage();
        // update nav text
        setNavTitle(rootView, WifiLabelUtils.normalizeWifiLabel("adddevice_setup"));

        setNavRightVisible(rootView, false);
        setNavBackVisible(rootView, true);
    }


    private void setupHintImage() {
        ssidHintImage.setImageResource(R.drawable.deviceaddflow_setup_001_legend);
        final ViewTreeObserver vto0 = rootView.getViewTreeObserver();
        // Sizes are zero until layout, so the overlay is positioned on the first global layout
        // pass.
        vto0.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int containerHeight = ssidHintImage.getHeight();
                int containerWidth = ssidHintImage.getWidth();
                Drawable drawable = ssidHintImage.getDrawable();
                int imageActualWidth = drawable.getIntrinsicWidth();
                int imageActualHeight = drawable.getIntrinsicHeight();
                // Offsets are fixed fractions of the drawable's intrinsic size. Half the extra
                // container space is added to each, which matches an image centered in the view.
                // Example: intrinsic height 200 in a 300-px view gives 48 + 50 = 98 px top margin
                // and a 97-px icon; intrinsic width 400 in a 500-px view gives 42 + 50 = 92 px
                // right margin.
                int iconTopMargin = (int) (imageActualHeight * 0.2439f);
                if (containerHeight > imageActualHeight) {
                    iconTopMargin += (containerHeight - imageActualHeight) / 2;
                }
                int iconRightMargin = (int) (imageActualWidth * 0.1065f);
                if (containerWidth > imageActualWidth) {
                    iconRightMargin += (containerWidth - imageActualWidth) / 2;
                }
                int iconSize = (int) (imageActualHeight * 0.4878f);

                TextView ssidIcon = rootView.findViewById(R.id.tvt_ssid_hint);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ssidIcon.getLayoutParams();
                params.width = WAApplication.appResources.getDimensionPixelSize(R.dimen.width_100);
                params.height = iconSize;
                params.topMargin = iconTopMargin;
                params.rightMargin = iconRightMargin;
                ssidIcon.setLayoutParams(params);
                ssidIcon.setText(ssidPrefix + "_XXXX");
                // Removed after one run so later layouts do not move or resize the overlay again.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * binding events
     */
    public void bindClickListeners() {
        if (helpButton != null) {
            helpButton.setOnClickListener(this::openH5Help);
        }
        settingsButton.setOnClickListener(this::onSettingsClick);
        // gps
        if (gpsButton != null) {
            gpsButton.setOnClickListener(this::onGpsSettingsClick);
        }
        // cancel setup
        if (cancelSetupButton != null) {
            cancelSetupButton.setOnClickListener(this::onCancelClick);
        }
        // help
        if (helpText != null) {
            helpText.setOnClickListener(this::onHelpTextClick);
        }
    }

    // show h5 help
    private void openH5Help(View view) {
        FragWiFiConnectHelperH5 fragment = new FragWiFiConnectHelperH5();
        FragmentSwitcher.addFragment(getActivity(), R.id.vlink_add_frame, fragment, true);
    }

    /**
     * open phone wifi settings
     */
    private void onSettingsClick(View view) {
        // If the phone is already on the device network, setup continues. Otherwise it opens
        // system Wi-Fi settings, and leaving the page sets paused for the polling in onResume.
        if (isWifiConnected()) {
            connectToDevice();
        } else {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }
    }

    /**
     * phone gps settings
     */
    private void onGpsSettingsClick(View view) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * cancel wifi setup
     */
    private void onCancelClick(View view) {
        // exitRequested returns to the previous fragment; in other cases exitSetup from the base
        // class runs.
        if (LinkDeviceAddActivity.exitRequested) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            exitSetup();
        }
    }

    /**
     * help text click
     */
    private void onHelpTextClick(View view) {
        FragDirectSetup_Android_O frag = new FragDirectSetup_Android_O();
        FragmentSwitcher.addFragment(getActivity(), R.id.vlink_add_frame, frag, true);
    }

    private void applyFonts() {
        if (AppConfig.customFontEnabled) {
            if (labelOne != null) {
                FontManager.getInstance().applyFont(labelOne, FontConfig.getInstance().getFontFamily());
            }
            if (labelTwo != null) {
                FontManager.getInstance().applyFont(labelTwo, FontConfig.getInstance().getFontFamily());
            }
            if (labelThree != null) {
                FontManager.getInstance().applyFont(labelThree, FontConfig.getInstance().getFontFamily());
            }
            if (labelFour != null) {
                FontManager.getInstance().applyFont(labelFour, FontConfig.getInstance().getFontFamily());
            }
            if (gpsHintText != null) {
                FontManager.getInstance().applyFont(gpsHintText, FontConfig.getInstance().getFontFamily());
            }
            if (helpText != null) {
                FontManager.getInstance().applyFont(helpText, FontConfig.getInstance().getFontFamily());
            }
            if (settingsButton != null) {
                // Labels get the configured font family, while the settings button gets the font
                // file.
                FontManager.getInstance().applyFont(settingsButton, FontConfig.getInstance().getFontFile());
            }
        }
    }

    /**
     * apply style
     */
    public void initStyle() {
        applyFonts();
        applyColors();
    }

    private void applyColors() {
        setPageBackground(rootView, new ColorDrawable(ThemeColors.colorDark));
        if (labelOne != null) {
            labelOne.setTextColor(ThemeColors.colorBorder);
        }
        if (labelTwo != null) {
            labelTwo.setTextColor(ThemeColors.colorMuted);
        }
        if (labelThree != null) {
            labelThree.setTextColor(ThemeColors.colorMuted);
        }
        if (labelFour != null) {
            labelFour.setTextColor(ThemeColors.colorMuted);
        }
        if (gpsHintText != null) {
            gpsHintText.setTextColor(ThemeColors.colorBorder);
        }
        applyNavStyle(rootView);
        if (settingsButton != null) {
            settingsButton.setTextColor(ThemeColors.colorSurface);
            // The same background is wrapped and tinted with separate normal and pressed colors
            // for each button, so each button gets its own drawable to tint.
            Drawable div = WAApplication.instance.getResources().getDrawable(R.drawable.btn_background);
            div = SkinStrings.wrapDrawable(div);
            Drawable d = SkinStrings.tintDrawable(div, SkinStrings.pressedColors(ThemeColors.colorActive, ThemeColors.colorSelected));
            settingsButton.setBackground(d);
        }
        if (gpsButton != null) {
            gpsButton.setTextColor(ThemeColors.colorSurface);
            Drawable div = WAApplication.instance.getResources().getDrawable(R.drawable.btn_background);
            div = SkinStrings.wrapDrawable(div);
            Drawable d = SkinStrings.tintDrawable(div, SkinStrings.pressedColors(ThemeColors.colorActive, ThemeColors.colorSelected));
            gpsButton.setBackground(d);
        }
    }

    @Override
    protected boolean isLocationRequired() {
        // This page does not require location; GPS state is handled by checkGpsEnabled instead.
        return false;
    }

    @Override
    public void onBack() {
        super.onBack();

        // Detached fragment: nothing to navigate.
        if (getActivity() == null)
            return;

        // Checked in order: search-back mode, then exitRequested, then device-list mode. Otherwise
        // the activity finishes unless it was opened from the link loader, in which case only
        // super.onBack runs.
        if (AppConfig.backToSearchEnabled) {
            if (LinkDeviceAddActivity.fromLinkLoader){
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DEVICES_SEARCH, false);
            } else {
                // With known devices the activity closes; with none it returns to the search step.
                if (UpnpDeviceManager.getInstance().hasDevices()) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else {
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DEVICES_SEARCH, false);
                }
            }
        } else if (LinkDeviceAddActivity.exitRequested) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else if (AppConfig.backToDeviceListEnabled) {
            if (getActivity() != null && getActivity() instanceof LinkDeviceAddActivity) {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_DEVICE_LIST);
            }
        } else if (!LinkDeviceAddActivity.fromLinkLoader) {
            if (getActivity() != null){
                getActivity().finish();
            }
        }
    }

    @Override
    public void onSearchWifi() {
        super.onSearchWifi();
        fetchApList();
    }

    private void fetchApList() {
        // Shows loading with a 15000 ms value. Both callbacks below hide it again, unless the
        // fragment is detached.
        WAApplication.instance.showLoading(getActivity(), true, 15000L);
        DeviceActions.getWifiList(WAApplication.instance.selectedDevice, new DeviceActions.WifiListCallback() {
            @Override
            public void onSuccess(String ipAddress, List<AccessPoint> accessPoints) {
                AppLogger.debug("DirectConnect", "FragDirectEZ4WiFiTips:onSuccess:wlanGetApListEx=" + accessPoints);
                // The callback may arrive after the fragment is detached; then the result is
                // ignored.
                if (getActivity() == null) {
                    return;
                }
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                // postValue delivers to observers on the main thread. The cast requires the
                // callback to supply an ArrayList.
                apViewModel.getApList().postValue((ArrayList<AccessPoint>) accessPoints);
                // The user's home network found in the device's list goes straight to password
                // entry; otherwise the user picks a network from the list.
                if (hasPhoneWifiInList(accessPoints)) {
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECTEZ4_INPUT_WIFI_PASSWORD);
                } else {
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECTEZ4_CHOOSE_APLIST);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (getActivity() == null) {
                    return;
                }
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                // On failure the dialog is hidden and the error logged, and the page stays where
                // it is.
                AppLogger.error("DirectConnect", "FragDirectEZ4WiFiTips:onFailed:wlanGetApListEx Failed: " + error);
            }
        });
    }

    private boolean hasPhoneWifiInList(List<AccessPoint> aps) {
        if (aps == null || aps.size() == 0) {
            return false;
        }
        for (AccessPoint ap : aps) {
            // AP SSIDs are treated as hex strings, decoded to bytes and then to a String with the
            // platform default charset. The result is compared exactly with the SSID captured in
            // onCreate.
            if (TextUtils.equals(new String(ConvertUtils.hexString2Bytes(ap.ssid)), phoneSsid)) {
                // The first match becomes the selected network for the next step.
                LinkDeviceAddActivity.selectedProduct = ap;
                AppLogger.debug("DirectConnect", "FragDirectEZ4WiFiTips:hasLastConnectWiFi:phoneSSID=" + phoneSsid + ": exist in AP List");
                return true;
            }
        }
        return false;
    }

    private boolean checkGpsEnabled() {
        boolean result = isGpsEnabled(getActivity());
        if (result) {
            // GPS on shows the setup instructions and the setup title. GPS off shows the GPS
            // prompt and its title instead; INVISIBLE keeps both layouts' space.
            gpsLayout.setVisibility(View.INVISIBLE);
            selectLayout.setVisibility(View.VISIBLE);
            String strSetup = WifiLabelUtils.normalizeWifiLabel("adddevice_setup");
            setNavTitle(rootView, strSetup);
        } else {
            gpsLayout.setVisibility(View.VISIBLE);
            selectLayout.setVisibility(View.INVISIBLE);
            setNavTitle(rootView, WifiLabelUtils.normalizeWifiLabel("adddevice_Turn_on_GPS"));
        }
        return result;
    }
}
