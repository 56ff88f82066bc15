/*
 * Shows the "connected" step of a device-add flow: it reports the new device's Wi-Fi signal
 * strength and, when Next is pressed, sends the user on to the next screen. onCreateView asks
 * DeviceActions to set the device timezone and builds and styles the views, and each onResume
 * fetches the device property so the strength text, weak-signal tip and seek bar can be updated.
 * Next either switches the phone's Wi-Fi, starts voice-assistant setup (Amazon Alexa, TVS or
 * DuerOS), or opens alias settings, whose result (request 1, result 2) chooses among the same
 * routes. Every route casts the host to LinkDeviceAddActivity and replaces the fragment in it.
 */
package com.galsaza.view.pagesmsccontent.easylink.directez4;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.zalsabex.font.FontConfig;
import com.zalsabex.font.FontManager;
import com.galsaza.AudioCast.R;
import com.galsaza.action.DeviceActions;
import com.galsaza.action.log.LogHelper;
import com.galsaza.amazon.account.AmazonAccountCallback;
import com.galsaza.amazon.account.AmazonAccountManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.model.DeviceWFUPItem;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.WifiLabelUtils;
import com.galsaza.utils.WifiUtils;
import com.galsaza.view.pagesdevcenter.AliasSettingActivity;
import com.galsaza.view.pagesmsccontent.amazon.DataInfo;
import com.galsaza.view.pagesmsccontent.amazon.FragAlexaSplash;
import com.galsaza.view.pagesmsccontent.amazon.FragAmazonAlexaReadyInfo;
import com.galsaza.view.pagesmsccontent.baiduvoice.api.DuerosAccountApi;
import com.galsaza.view.pagesmsccontent.baiduvoice.model.DuerosDataInfo;
import com.galsaza.view.pagesmsccontent.baiduvoice.model.DuerosLoginInfo;
import com.galsaza.view.pagesmsccontent.baiduvoice.view.FragDuerosReadyInfo;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;
import com.galsaza.xmlyactivation.DeviceConfigManager;

import config.AppConfig;
import config.ThemeColors;

public class FragDirectEZ4ConnectSuccess extends FragDirectLinkBase {

    /**
     * Cached layout; onCreateView inflates it only once, but the view lookups, listeners and
     * styling run again on every call.
     */
    View rootView;
    SeekBar strengthSeekBar;
    private TextView connectNetworkText, wifiStrengthTip, wifiWeakTip;
    private Button nextButton;
    private ImageView successImage;

    /**
     * Bound to the main looper; fragment replacements from the account callbacks are posted
     * through it so they run on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * One shared instance, so removeCallbacks in the DuerOS callbacks cancels exactly the timeout
     * that postDelayed scheduled.
     */
    private final Runnable loadingTimeout = this::dismissLoading;

    /**
     * onCreateView
     *
     * @param inflater           inflater
     * @param container          container
     * @param savedInstanceState savedInstanceState
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // Inflated with a null parent, so no container layout params are applied here.
            rootView = inflater.inflate(R.layout.frag_directez3_success, null);
        }

        // 设置系统时区
        syncDeviceTimezone();

        // onInitView
        initViews();

        // onInitAction
        bindListeners();

        // updateAPPTheme
        applyStyles();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, including the return from AliasSettingActivity, so the strength
        // reading is refreshed every time.
        loadWifiStrength();

        updateOnResume();
    }

    private void loadWifiStrength() {
        if (getActivity() == null) return;

        DeviceItem device = ((LinkDeviceAddActivity) getActivity()).getCurrentDevice();
        if (device == null) return;

        // The property comes back through a callback; onFailure is empty, so on failure the text
        // keeps its "Loading" placeholder and the bar stays unchanged.
        DeviceActions.getDeviceProperty(device, new DeviceActions.PropertyCallback() {
            @Override
            public void onSuccess(String ip, DeviceProperty property) {
                // rssi is turned into a percentage and formatted into the template, e.g. level 72
                // gives "72%".
                int level = NetworkUtils2.rssiToPercent(property.rssi);
                String strLevel = level + "%";

                String content = SkinStrings.getString("adddevice_Current_Wi_Fi_strength_of_device___");
                // With custom fonts on, the font is applied and plain text is set; otherwise
                // SkinViews sets styled text.
                if (AppConfig.customFontEnabled) {
                    FontManager.getInstance().applyFont(wifiStrengthTip, FontConfig.getInstance().getFontFamily());
                    wifiStrengthTip.setText(String.format(content, strLevel));
                } else {
                    SkinViews.setStyledText(wifiStrengthTip, String.format(content, strLevel), 0);
                }

                // The threshold includes 50: a level of 50 shows the weak-signal advice and 51
                // hides it.
                if (level <= 50) {
                    wifiWeakTip.setVisibility(View.VISIBLE);
                } else {
                    wifiWeakTip.setVisibility(View.INVISIBLE);
                }

                updateStrengthBar(level);
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
    }

    /**
     * 设置系统时区
     */
    private void syncDeviceTimezone() {
        if (getActivity() == null) return;
        final DeviceItem device = ((LinkDeviceAddActivity) getActivity()).getCurrentDevice();
        if (device == null) return;

        DeviceActions.setTimezone(device);
    }

    /**
     * 初始化界面
     */
    public void initViews() {
        // Looks up the views and fills in their initial text; it must run before bindListeners and
        // applyStyles, which use nextButton and the tip views.
        strengthSeekBar = (SeekBar) rootView.findViewById(R.id.vseek_strength);

        connectNetworkText = (TextView) rootView.findViewById(R.id.tv_connect_network);
        wifiStrengthTip = (TextView) rootView.findViewById(R.id.wifi_strength_tip);
        wifiWeakTip = (TextView) rootView.findViewById(R.id.wifi_strength_tip_wifiweak);
        successImage = (ImageView) rootView.findViewById(R.id.vezlink_success_imga);

        // The weak-signal advice is built from three skin strings joined by newlines and stays
        // invisible until a reading of 50 or less arrives.
        String tip = SkinStrings.getString("adddevice_Wi_Fi_strength_is_too_low_to_guarantee_a_smooth_streaming_experience_Suggest_");
        tip += "\n" + SkinStrings.getString("adddevice_1_Please_move_the_device_closer_to_the_router");
        tip += "\n" + SkinStrings.getString("adddevice_2_Change_to_another_Wi_Fi_AP_to_connect");
        SkinViews.setStyledText(wifiWeakTip, tip, -1);
        wifiWeakTip.setVisibility(View.INVISIBLE);

        nextButton = (Button) rootView.findViewById(R.id.btn_connect_success_next);

        String content = SkinStrings.getString("adddevice_Current_Wi_Fi_strength_of_device___");
        // The strength template is first filled with a loading string and is overwritten once
        // loadWifiStrength gets a result.
        SkinViews.setStyledText(wifiStrengthTip, String.format(content, SkinStrings.getString("adddevice_Loading____")), 0);
        connectNetworkText.setText(SkinStrings.getString("adddevice_Connected_to_Network"));

        nextButton.setText(SkinStrings.getString("adddevice_Next"));
        showBackButton(rootView, true);
        showMoreButton(rootView, false);

        showCancelButton(rootView, false);
        setHeaderTitle(rootView, WifiLabelUtils.normalizeWifiLabel("adddevice_Connected"));
    }

    private void updateStrengthBar(int level) {
        // Saves the current bounds because the new LayerDrawable has none; they are put back on
        // the last line.
        Rect rect = strengthSeekBar.getProgressDrawable().getBounds();

        ColorDrawable des = new ColorDrawable(Color.TRANSPARENT);
        ColorDrawable pro = new ColorDrawable(Color.TRANSPARENT);

        Drawable seek;
        // Picks the bar image by band: 0–33, 34–66, 67–99, and exactly 100. For example, 66 uses
        // the 004 image and 67 uses 005_1.
        if (level <= 33) {
            seek = SkinStrings.loadDrawable(WAApplication.instance, 0, "deviceaddflow_addsucess_003_default_an");
        } else if (level <= 66) {
            seek = SkinStrings.loadDrawable(WAApplication.instance, 0, "deviceaddflow_addsucess_004_default_an");
        } else if (level < 100) {
            seek = SkinStrings.loadDrawable(WAApplication.instance, 0, "deviceaddflow_addsucess_005_1_default_an");
        } else {
            seek = SkinStrings.loadDrawable(WAApplication.instance, 0, "deviceaddflow_addsucess_005_default_an");
        }

        // Horizontal scale 1.0 lets the drawn width follow the drawable level, from nothing at
        // level 0 to full width at the maximum; -1 leaves the height unscaled.
        ScaleDrawable s = new ScaleDrawable(seek, Gravity.LEFT, 1.0f, -1);
        // The background and secondary-progress layers are transparent, so only the scaled
        // progress layer is visible; setId makes the SeekBar find each layer by role.
        LayerDrawable barLD = new LayerDrawable(new Drawable[]{des, pro, s});
        barLD.setId(0, android.R.id.background);
        barLD.setId(1, android.R.id.secondaryProgress);
        barLD.setId(2, android.R.id.progress);

        strengthSeekBar.setVisibility(View.VISIBLE);
        // The level is used directly as progress, so the full range 0–100 is expected to map onto
        // the bar.
        strengthSeekBar.setProgress(level);
        strengthSeekBar.setProgressDrawable(barLD);
        strengthSeekBar.getProgressDrawable().setBounds(rect);
    }

    /**
     * onClick
     *
     * @param v View
     */
    private void onNextClicked(View v) {
        // Does nothing but delegate to onNextStep, so the button and any other caller follow the
        // same route.
        onNextStep();
    }

    /**
     * bind
     */
    public void bindListeners() {
        // Must run after initViews, or nextButton is still null.
        nextButton.setOnClickListener(v -> onNextClicked(v));
    }

    /**
     * 更新APP 样式
     */
    public void applyStyles() {
        // onLoadAppSkin
        applyButtonFont();
        // Colors are applied after the font; applyColors also loads the success image.
        applyColors();
    }

    private void applyButtonFont() {
        if (AppConfig.customFontEnabled) {
            FontManager.getInstance().applyFont(nextButton, FontConfig.getInstance().getFontFile());
        }
    }

    /**
     * 更新界面颜色
     */
    private void applyColors() {
        wifiStrengthTip.setTextColor(ThemeColors.colorMuted);
        wifiWeakTip.setTextColor(ThemeColors.colorMuted);

        applyHeaderTheme(rootView);

        nextButton.setTextColor(ThemeColors.colorSurface);
        // The button background is wrapped and then tinted with a state list built from the active
        // and selected theme colors.
        Drawable bgD = WAApplication.instance.getResources().getDrawable(R.drawable.btn_background);

        bgD = SkinStrings.wrapDrawable(bgD);
        bgD = SkinStrings.tintDrawable(bgD, SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected));
        nextButton.setBackground(bgD);

        loadSuccessImage();
    }

    private void loadSuccessImage() {
        // set icon and color
        Drawable icon = SkinStrings.loadDrawable(WAApplication.instance, 0, "deviceaddflow_alternateaddsucess_001_2");
        // The success icon is tinted with the theme tint, and it is set only when both the icon
        // and the ImageView exist.
        icon = SkinStrings.tintDrawableWithColor(WAApplication.instance, icon, ThemeColors.colorTint);
        if (icon != null && successImage != null) {
            successImage.setImageDrawable(icon);
        }
    }

    @Override
    public void onFinishStep() {
        // Adds nothing beyond the base class behavior.
        super.onFinishStep();
    }

    /**
     * onNextStep
     */
    @Override
    public void onNextStep() {
        // The base step runs first; everything after it needs a LinkDeviceAddActivity host with a
        // current device.
        super.onNextStep();

        if (getActivity() == null) return;
        final LinkDeviceAddActivity addActivity = (LinkDeviceAddActivity) getActivity();
        final DeviceItem device = addActivity.getCurrentDevice();
        if (device == null) return;

        // If the phone is still directly connected to the device, changing the phone's Wi-Fi comes
        // before any naming or assistant setup.
        if (WifiUtils.INSTANCE.isPhoneDirectConnected()) {
            addActivity.replaceFragment(new FragDirectEZ4ChangePhoneWiFi(), false);
            return;
        }

        // A non-blank name that differs from ssidName counts as already named. For example, Name
        // "Kitchen" with a different ssidName goes to assistant setup, while a Name equal to
        // ssidName opens alias settings.
        if (device.Name.trim().length() != 0 && !device.Name.equals(device.ssidName)) {
            // The assistant checks below read WAApplication.instance.selectedDevice, not the
            // activity's current device.
            DeviceItem deviceItem = WAApplication.instance.selectedDevice;
            if (deviceItem == null) return;

            LogHelper.AppLogger.log("AMAZON-ALEXA", getLogTag() + "deviceItem.Name: " + deviceItem.Name + "   " + deviceItem.devStatus.alexa_ver);
            // The order of checks is Alexa first, then TVS (version present and enabled), then
            // DuerOS (version present and enabled), else switch the phone's Wi-Fi or finish.
            if (WAApplication.instance.selectedDevice.devStatus.isSupportAmazonAlexa()) {
                startAmazonLogin(deviceItem);
            } else if (!StringUtils.isEmpty(WAApplication.instance.selectedDevice.devStatus.tvs_ver) && AppConfig.tvsEnabled) {
                DeviceConfigManager.getInstance().startTvsSetup(getActivity(), deviceItem);
            } else if (!StringUtils.isEmpty(WAApplication.instance.selectedDevice.devStatus.dueros_ver) && AppConfig.duerosEnabled) {
                startDuerosLogin(deviceItem);
            } else {
                if (AppConfig.switchPhoneWifiAfterSetup && WifiUtils.INSTANCE.isPhoneDirectConnected()) {
                    addActivity.replaceFragment(new FragDirectEZ4ChangePhoneWiFi(), false);
                } else {
                    getActivity().finish();
                }
            }
        } else {
            // The device is passed through the static field before launch; request code 1 is
            // matched in onActivityResult.
            AliasSettingActivity.currentDevice = new DeviceWFUPItem("upnp", device);//设置名字
            Intent intent = new Intent(getActivity(), AliasSettingActivity.class);
            intent.putExtra("fromWPS", "fromWPS");
            startActivityForResult(intent, 1);
        }
    }

    /**
     * onActivityResult
     *
     * @param requestCode requestCode
     * @param resultCode  resultCode
     * @param data        data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getActivity() == null) return;
        final LinkDeviceAddActivity addActivity = (LinkDeviceAddActivity) getActivity();

        // Only request 1 with result code 2 reads the extras; any other result switches the
        // phone's Wi-Fi when allowed or else finishes the activity.
        if (requestCode == 1 && resultCode == 2) {
            final DeviceItem device = addActivity.getCurrentDevice();
            if (device == null) return;

            if (data.hasExtra("Alexa")) {
                final boolean isPrime = data.getBooleanExtra("Alexa", false);
                // With the splash on: a true Alexa flag opens the ready screen as logged in, an
                // AlexaSplash profile opens the splash, and otherwise the ready screen opens as
                // not logged in. With the splash off, the flag is passed straight through.
                if (AppConfig.alexaSplashEnabled) {
                    if (isPrime) {
                        openAmazonReady(device, true);
                    } else if (data.hasExtra("AlexaSplash")) {
                        AlexaProfileInfo profileInfo = (AlexaProfileInfo) data.getSerializableExtra("AlexaSplash");
                        openAlexaSplash(device, profileInfo);
                    } else {
                        openAmazonReady(device, false);
                    }
                } else {
                    openAmazonReady(device, isPrime);
                }
            } else if (data.hasExtra("tvs")) {

                DeviceConfigManager.getInstance().startTvsSetup(getActivity(), device);
            } else if (data.hasExtra("DUEROS")) {
                // A DUEROS extra opens the DuerOS ready screen, logged in according to its
                // boolean.
                final boolean isPrime = data.getBooleanExtra("DUEROS", false);
                openDuerosReady(device, isPrime);
            } else {
                if (AppConfig.switchPhoneWifiAfterSetup && WifiUtils.INSTANCE.isPhoneDirectConnected()) {
                    addActivity.replaceFragment(new FragDirectEZ4ChangePhoneWiFi(), false);
                } else {
                    getActivity().finish();
                }
            }
        } else {
            if (AppConfig.switchPhoneWifiAfterSetup && WifiUtils.INSTANCE.isPhoneDirectConnected()) {
                addActivity.replaceFragment(new FragDirectEZ4ChangePhoneWiFi(), false);
            } else {
                getActivity().finish();
            }
        }
    }

    private void startDuerosLogin(DeviceItem deviceItem) {
        String loading_content = SkinStrings.getString("content_Please_wait");
        // Shows a blocking loading dialog; the timeout below hides it even if neither callback
        // runs.
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, loading_content);

        if (mainHandler == null) return;
        // The loading dialog is dismissed after 20 s even if no callback arrives. This runnable is
        // removed when the callback returns.
        mainHandler.postDelayed(loadingTimeout, 20 * 1000);

        // Each callback hides the dialog and cancels the pending timeout. On success the account
        // counts as logged in only when info.msg equals "login".
        DuerosAccountApi.getLoginInfo(deviceItem, "ALEXA", new DuerosAccountApi.DuerosLoginCallback() {
            @Override
            public void onSuccess(DuerosLoginInfo info) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                if (mainHandler == null) return;
                mainHandler.removeCallbacks(loadingTimeout);
                mainHandler.post(() -> {
                    final boolean isPrime = info.msg.equals("login");
                    openDuerosReady(deviceItem, isPrime);
                });
            }

            @Override
            public void onFailure(int statusCode, Exception exception) {
                if (exception != null) {
                    LogHelper.AppLogger.log("AMAZON-ALEXA", getLogTag() + " clickDueros getUserInfo failed: " + exception.getLocalizedMessage());
                }

                // On failure the user gets a toast and stays on this screen, so Next can be
                // pressed again.
                mainHandler.removeCallbacks(loadingTimeout);
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("adddevice_Fail"));
            }
        });
    }

    private void openDuerosReady(DeviceItem device, boolean isPrimary) {
        FragDuerosReadyInfo fragSetup = new FragDuerosReadyInfo();


        // frameId tells the next fragment which container of LinkDeviceAddActivity it is placed
        // in.
        DuerosDataInfo dataInfo = new DuerosDataInfo(1);
        dataInfo.deviceItem = device;
        dataInfo.frameId = R.id.vlink_add_frame;
        fragSetup.setDataInfo(dataInfo);

        fragSetup.setLoggedIn(isPrimary);

        // The fragment is built before the host check; if the fragment is detached it is discarded
        // and nothing changes.
        if (getActivity() == null) return;
        LinkDeviceAddActivity addActivity = (LinkDeviceAddActivity) getActivity();
        addActivity.replaceFragment(fragSetup, false);
    }

    private void startAmazonLogin(DeviceItem device) {
        // Unlike the DuerOS path, no timeout is posted here, so the dialog is hidden only by one
        // of the four callbacks.
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, null);
        AmazonAccountManager.linkAccount(device, new AmazonAccountCallback() {
            @Override
            public void onNotLinked() {
                // Not linked opens the ready screen as not logged in, and linked opens it as
                // logged in.
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                mainHandler.post(() -> openAmazonReady(device, false));
            }

            @Override
            public void onProfileLoaded(AlexaProfileInfo info) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                // A null profile hides the dialog and then stops, so the user stays on this
                // screen.
                if (info == null) return;
                mainHandler.post(() -> {
                    openAlexaSplash(device, info);
                });
            }

            @Override
            public void onLinked() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                mainHandler.post(() -> {
                    openAmazonReady(device, true);
                });
            }

            @Override
            public void onError(Exception exception) {
                // An error shows a failure toast but still goes on to the ready screen as not
                // logged in.
                LogHelper.AppLogger.log("AMAZON-ALEXA", getLogTag() + " clickAmazonWithAccount getUserInfo failed: " + exception);
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("adddevice_Fail"));
                mainHandler.post(() -> {
                    openAmazonReady(device, false);
                });
            }
        });
    }

    private void dismissLoading() {
        // Run by loadingTimeout 20 s after startDuerosLogin, unless a callback removes it first.
        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
    }

    private void openAmazonReady(DeviceItem device, boolean isPrimary) {
        FragAmazonAlexaReadyInfo fragSetup = new FragAmazonAlexaReadyInfo();

        DataInfo dataInfo = new DataInfo();
        dataInfo.deviceItem = device;
        dataInfo.frameId = R.id.vlink_add_frame;
        fragSetup.setDataInfo(dataInfo);

        fragSetup.setLoggedIn(isPrimary);
        // Marks the ready screen as reached from the easy-link flow.
        fragSetup.setFromEasyLink(true);

        if (getActivity() == null) return;
        LinkDeviceAddActivity addActivity = (LinkDeviceAddActivity) getActivity();
        addActivity.replaceFragment(fragSetup, false);
    }

    private void openAlexaSplash(DeviceItem device, AlexaProfileInfo info) {
        FragAlexaSplash fragAlexaSplash = new FragAlexaSplash();
        DataInfo dataInfo = new DataInfo();
        dataInfo.deviceItem = device;
        dataInfo.frameId = R.id.vlink_add_frame;
        fragAlexaSplash.setDataInfo(dataInfo);
        fragAlexaSplash.setProfileInfo(info);
        // Marks the splash as opened during setup, and the loaded profile is handed to it.
        fragAlexaSplash.setFromSetup(true);
        if (getActivity() == null) return;
        LinkDeviceAddActivity addActivity = (LinkDeviceAddActivity) getActivity();
        addActivity.replaceFragment(fragAlexaSplash, false);
    }

}
