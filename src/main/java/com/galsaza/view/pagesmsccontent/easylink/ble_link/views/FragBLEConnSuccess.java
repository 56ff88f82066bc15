/*
 * Shows the last screen of a BLE setup flow, once the speaker has joined the phone's Wi-Fi
 * network. It reports the network name, fetches the device's signal strength and draws it as a
 * colored bar, then sends the user on to an upgrade check or a voice-assistant screen.
 * onCreateView reads the current device from the hosting LinkDeviceAddActivity, builds the views
 * and may start silent upgrades. onResume then either leaves the flow, when the activity's static
 * stepIndex is 1, or asks the device for its properties, and that callback fills in the strength
 * text, the weak-signal warning and the bar. The host must be a LinkDeviceAddActivity, since the
 * navigation steps cast getActivity() to it.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link.views;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zentalia.ota.view.DeviceUpgradeActivity;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.DeviceActions;
import com.galsaza.action.log.AppLogger;
import com.galsaza.action.upgrade.SilentUpgradeAction;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.xmlyactivation.DeviceConfigManager;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.view.pagesmsccontent.amazon.DataInfo;
import com.galsaza.view.pagesmsccontent.amazon.FragAlexaSplash;
import com.galsaza.view.pagesmsccontent.amazon.FragAmazonAlexaReadyInfo;
import com.galsaza.view.pagesmsccontent.baiduvoice.model.DuerosDataInfo;
import com.galsaza.view.pagesmsccontent.baiduvoice.view.FragDuerosReadyInfo;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectSwitchNetwork_Android_O;

import config.AppConfig;
import config.ThemeColors;

public class FragBLEConnSuccess extends FragBLEBase {
    private final String logTag = "FragBLEConnSuccess ";
    private View rootView;
    /**
     * Device taken from the host activity when the view is created. While it is null, the property
     * request is skipped and the header label is not chosen.
     */
    DeviceItem deviceItem = null;

    private TextView wifiStrengthText;
    private TextView wifiWeakText;
    SeekBar strengthBar;
    private Button nextButton;
    private TextView hintText;
    /**
     * Compared with devStatus.hardware in initDevice; only a device that reports exactly this
     * string gets the silent upgrade started there.
     */
    private final String hardwareModel = "AmlogicA113";
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied to the
        // root view.
        this.rootView = inflater.inflate(R.layout.frag_ble_conn_success, null);

        // The cast ties this fragment to LinkDeviceAddActivity; under any other host it throws
        // ClassCastException.
        this.deviceItem = ((LinkDeviceAddActivity) getActivity()).getCurrentDevice();
        this.prepare();

        // When the build flag is on, an upgrade starts here with no callback, before any view is
        // bound. initDevice can start another one for the matching hardware.
        if (AppConfig.silentUpgradeOnConnect && this.deviceItem != null)
            SilentUpgradeAction.upgrade(this.deviceItem, "2:0", "5:0", null);
        // Views must be bound first, because the listener and style steps that follow use
        // nextButton and the other fields that initViews sets.
        this.initViews();
        this.setClickListeners();
        this.initDevice();
        this.initHeaderBar(rootView);

        return this.rootView;
    }

    private void prepare() {

    }

    public void initViews() {
        this.wifiStrengthText = (TextView) this.rootView.findViewById(R.id.wifi_strength_tip);
        this.wifiWeakText = (TextView) this.rootView.findViewById(R.id.wifi_strength_tip_wifiweak);
        this.wifiWeakText.setVisibility(View.INVISIBLE);
        strengthBar = (SeekBar) this.rootView.findViewById(R.id.vseek_strength);
        this.nextButton = (Button) this.rootView.findViewById(R.id.btn_connect_success_next);
        this.hintText = (TextView) this.rootView.findViewById(R.id.vezlink_success_hinta);

        // Starts empty, so the success hint is still formatted, with a blank name, when no Wi-Fi
        // info is available.
        String strSSID = "";
        WifiInfo wiffo = NetworkUtils2.getConnectedWifiInfo();
        if (wiffo != null) {
            strSSID = wiffo.getSSID();
        }

        // Android returns a valid UTF-8 SSID wrapped in double quotes, so the quotes are stripped
        // before the name goes into the hint.
        if (strSSID != null) {
            strSSID = WAApplication.stripQuotes(strSSID);
            if (this.hintText != null) {
                String strTip1 = SkinStrings.getString("adddevice_Device_is_connected_to____successfully");
                this.hintText.setText(String.format(strTip1, strSSID));
            }
        }
        this.nextButton.setText(SkinStrings.getString("adddevice_Next"));
        // The three strings are joined with newlines, so the warning shows as one sentence
        // followed by two numbered suggestions.
        String strTip2 = SkinStrings.getString("adddevice_Wi_Fi_strength_is_too_low_to_guarantee_a_smooth_streaming_experience_Suggest_")
                + "\n" + SkinStrings.getString("adddevice_1_Please_move_the_device_closer_to_the_router")
                + "\n" + SkinStrings.getString("adddevice_2_Change_to_another_Wi_Fi_AP_to_connect");
        this.wifiWeakText.setText(strTip2);
        String strTip3 = SkinStrings.getString("adddevice_Current_Wi_Fi_strength_of_device___");
        // Shows a loading label in place of the percentage until requestWifiStrength's callback
        // replaces it.
        this.wifiStrengthText.setText(String.format(strTip3, SkinStrings.getString("adddevice_Loading____")));

        if (this.deviceItem != null) {
            // A device whose Name differs from its ssidName is treated as already named, so the
            // header offers Finish. An empty Name, or one equal to ssidName, gets Next instead.
            if (!TextUtils.isEmpty(this.deviceItem.Name) && !this.deviceItem.Name.equals(this.deviceItem.ssidName)) {
                this.setHeaderNextText(this.rootView, SkinStrings.getString("adddevice_Finish"));
            } else {
                this.setHeaderNextText(this.rootView, SkinStrings.getString("adddevice_NEXT"));
            }
        }

        this.setHeaderTitle(this.rootView, SkinStrings.getString("adddevice_Connected").toUpperCase());
        this.setHeaderCancelVisible(this.rootView, false);
        this.setHeaderNextVisible(this.rootView, true);
        this.setHeaderBackVisible(this.rootView, false);
        this.setHeaderNextText(this.rootView, "");
    }

    /**
     * Swaps the SeekBar's progress drawable for an image chosen by percent band: up to 33, 34 to
     * 66, 67 to 99, and 100 or more, where only the last one is tinted with the theme color. For
     * example, 72 picks the third image. If the chosen image cannot be loaded, the method returns
     * and the bar stays as it was.
     */
    private void updateStrengthBar(int strength) {

        // The old bounds are saved here and restored at the end, so the new layered drawable keeps
        // the bar's size instead of starting with empty bounds.
        Rect rect = strengthBar.getProgressDrawable().getBounds();

        Drawable back = new ColorDrawable(Color.TRANSPARENT);
        Drawable secondary = new ColorDrawable(Color.TRANSPARENT);
        Drawable progress;

        if (strength <= 33) {
            progress = SkinStrings.loadDrawable(WAApplication.instance, 0, "deviceaddflow_addsucess_003_default_an");
        } else if (strength <= 66) {
            progress = SkinStrings.loadDrawable(WAApplication.instance, 0, "deviceaddflow_addsucess_004_default_an");
        } else if (strength < 100) {
            progress = SkinStrings.loadDrawable(WAApplication.instance, 0, "deviceaddflow_addsucess_005_1_default_an");
        } else {
            progress = SkinStrings.loadDrawable(WAApplication.instance, 0, "deviceaddflow_addsucess_005_default_an");
            if (progress != null)
                progress = SkinStrings.tintDrawable(WAApplication.instance, progress, ThemeColors.colorTint);
        }
        if (progress == null) {
            return;
        }

        // Scales only the width (scaleWidth 1; a negative height scale means no scaling). Because
        // the SeekBar sets this layer's level from its progress, the image is shown from the left
        // in proportion to the strength.
        ScaleDrawable clipDrawable = new ScaleDrawable(progress, Gravity.LEFT, 1, -1);
        Drawable[] arrd = new Drawable[3];
        arrd[0] = back;
        arrd[1] = secondary;
        arrd[2] = clipDrawable;
        LayerDrawable layerDrawable = new LayerDrawable(arrd);
        // These ids let the SeekBar find its progress layer. The background and secondary layers
        // are transparent, so only the strength image is visible.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);
        strengthBar.setVisibility(View.VISIBLE);
        strengthBar.setProgress(strength);
        strengthBar.setProgressDrawable(layerDrawable);

        strengthBar.getProgressDrawable().setBounds(rect);
    }

    public void setClickListeners() {
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextPressed();
            }
        });
    }

    public void initDevice() {
        DeviceItem device = ((LinkDeviceAddActivity) getActivity()).getCurrentDevice();

        // The hardware string must match exactly; a null devStatus or any other model skips the
        // upgrade.
        if (device != null && device.devStatus != null && device.devStatus.hardware.equals(hardwareModel)) {
            silentUpgrade(device);
        }

        applyHeaderStyle(rootView);
        applyButtonStyle();
    }

    /**
     * Wraps the standard button background and tints it with a state list built from the theme's
     * active and selected colors, sized to the drawable's minimum width and height. If no state
     * list is produced, the untinted wrapped drawable is still applied.
     */
    private void applyButtonStyle() {

        Drawable btnNormalBg = WAApplication.instance.getResources().getDrawable(R.drawable.btn_background);
        Drawable bg = SkinStrings.wrapDrawable(btnNormalBg);

        ColorStateList bgColor = SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        if (bgColor != null) {
            bg = SkinStrings.applyTintList(bg, bgColor);
        }

        if (bg != null && nextButton != null) {
            bg.setBounds(0, 0, btnNormalBg.getMinimumWidth(), btnNormalBg.getMinimumHeight());
            nextButton.setBackground(bg);
            nextButton.setTextColor(ThemeColors.colorSurface);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // stepIndex is a static on the host activity. When it is 1, this screen does not stay on
        // resume: the activity closes if UPnP discovery already lists devices, and otherwise the
        // flow returns to device search.
        if (LinkDeviceAddActivity.stepIndex == 1) {
            if (getActivity() == null) {
                return;
            }

            if (UpnpDeviceManager.getInstance().hasDevices()) {
                getActivity().finish();
            } else {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DEVICES_SEARCH);
            }
        } else {
            // Any other step fetches the strength again, so it refreshes each time the screen
            // comes back to the foreground.
            requestWifiStrength();
        }
    }

    private void requestWifiStrength() {
        if (deviceItem == null) {
            return;
        }
        AppLogger.info("BLE-SETUP", "requestDeviceProperty DeviceItem Info: " + deviceItem.toString());
        DeviceActions.getDeviceProperty(deviceItem, new DeviceActions.PropertyCallback() {
            @Override
            public void onSuccess(String source, DeviceProperty obj) {
                // The device's RSSI is converted to a percent. At 50 or below the weak-signal
                // warning is shown; for example, 50 shows it and 51 hides it.
                int curPer = NetworkUtils2.rssiToPercent(obj.rssi);
                String strStrenth = curPer + "%";
                String strTip3 = SkinStrings.getString("adddevice_Current_Wi_Fi_strength_of_device___");
                wifiStrengthText
                        .setText(String.format(strTip3, strStrenth));

                if (curPer <= 50) {
                    wifiWeakText.setVisibility(View.VISIBLE);
                } else {
                    wifiWeakText.setVisibility(View.INVISIBLE);
                }

                updateStrengthBar(curPer);
            }

            @Override
            public void onFailure(Throwable error) {
                if (error != null) {
                    AppLogger.info("BLE-SETUP", "BLE connect success & get status failed: " + error.getMessage());
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes the whole setup activity instead of going to an earlier step.
        super.onBackPressed();

        if (getActivity() == null)
            return;
        getActivity().finish();

    }

    @Override
    public void onNextPressed() {
        super.onNextPressed();

        if (getActivity() == null) {
            return;
        }

        // Nothing happens without a current device. With the upgrade-check flag on, stepIndex is
        // set to -1 and the check screen replaces this one in place. Otherwise the separate
        // upgrade activity opens in check-for-update mode, marked as coming from setup, and this
        // activity finishes.
        if (((LinkDeviceAddActivity) getActivity()).getCurrentDevice() != null) {
            if (AppConfig.bleUpgradeCheckEnabled) {
                LinkDeviceAddActivity.stepIndex = -1;
                FragBLECheckUpgradeStatus newf = new FragBLECheckUpgradeStatus();
                ((LinkDeviceAddActivity) getActivity()).replaceFragment(newf, false);
            } else {
                Intent newIntent = new Intent(getActivity(), DeviceUpgradeActivity.class);
                newIntent.putExtra("ZENTALIA_OTA_VIEW", "ZENTALIA_CHECK_FOR_UPDATE");
                newIntent.putExtra("ZENTALIA_OTA_FROM_SETUP", true);
                startActivity(newIntent);
                getActivity().finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only requestCode 1 with resultCode 2 reads the extras, checked in the order Alexa, tvs,
        // DUEROS, and the first one present picks the next screen. Any other result, and result 2
        // with none of those extras, ends the same way: the Android O network-switch screen when
        // that flag is on and the OS is O or newer, otherwise finishing the activity.
        if (requestCode == 1) {
            if (resultCode == 2) {
                AppLogger.info("BLE-SETUP", "FragBLEConnSuccess coming back to choose resource");
                if (getActivity() == null) {
                    return;
                }
                DeviceItem item = ((LinkDeviceAddActivity) getActivity()).getCurrentDevice();
                if (item == null) {
                    return;
                }
                if (data.hasExtra("Alexa")) {
                    boolean login = data.getBooleanExtra("Alexa", false);
                    // With the splash flag on, a logged-in result opens the ready screen. A result
                    // that is not logged in opens the splash if an AlexaSplash profile is present,
                    // and otherwise the ready screen as not logged in. With the flag off, the
                    // login value goes straight to the ready screen.
                    if (AppConfig.alexaSplashEnabled) {
                        AppLogger.info("BLE-SETUP", "FragBLEConnSuccess alexa login:" + login);
                        if (login) {
                            openAlexaReady(item, true);
                        } else {
                            if (data.hasExtra("AlexaSplash")) {
                                AppLogger.info("BLE-SETUP", "FragBLEConnSuccess goto AlexaSplash");
                                AlexaProfileInfo profileInfo = (AlexaProfileInfo) data.getSerializableExtra("AlexaSplash");
                                openAlexaSplash(item, profileInfo);
                            } else {
                                openAlexaReady(item, false);
                            }
                        }
                    } else {
                        openAlexaReady(item, login);
                    }
                } else if (data.hasExtra("tvs")) {
                    DeviceConfigManager.getInstance().startSetup(getActivity(), item);
                } else if (data.hasExtra("DUEROS")) {
                    openDuerosReady(item, data.getBooleanExtra("DUEROS", false));
                } else if (AppConfig.directSwitchNetworkEnabled && NetworkUtils2.isAndroidOOrAbove()) {
                    FragDirectSwitchNetwork_Android_O frag = new FragDirectSwitchNetwork_Android_O();
                    ((LinkDeviceAddActivity) getActivity()).replaceFragment(frag, false);
                } else {
                    getActivity().finish();
                }
            } else if (AppConfig.directSwitchNetworkEnabled && NetworkUtils2.isAndroidOOrAbove()) {
                FragDirectSwitchNetwork_Android_O frag = new FragDirectSwitchNetwork_Android_O();
                ((LinkDeviceAddActivity) getActivity()).replaceFragment(frag, false);
            } else {
                getActivity().finish();
            }
        } else if (AppConfig.directSwitchNetworkEnabled && NetworkUtils2.isAndroidOOrAbove()) {
            FragDirectSwitchNetwork_Android_O frag = new FragDirectSwitchNetwork_Android_O();
            ((LinkDeviceAddActivity) getActivity()).replaceFragment(frag, false);
        } else {
            getActivity().finish();
        }
    }

    /**
     * Builds the DuerOS ready screen aimed at the activity's vlink_add_frame container. The
     * fragment is configured before the activity check, so a detached fragment builds it and then
     * drops it.
     */
    private void openDuerosReady(DeviceItem item, boolean login) {
        FragDuerosReadyInfo frag = new FragDuerosReadyInfo();
        DuerosDataInfo ddi = new DuerosDataInfo(1);
        ddi.deviceItem = item;
        ddi.frameId = R.id.vlink_add_frame;
        frag.setDataInfo(ddi);
        frag.setLoggedIn(login);
        if (getActivity() == null) {
            return;
        }
        ((LinkDeviceAddActivity) getActivity()).replaceFragment(frag, false);
    }

    /**
     * Passes the profile read from the result intent and marks the splash as opened from setup. It
     * uses the same vlink_add_frame container as the other follow-up screens.
     */
    private void openAlexaSplash(DeviceItem item, AlexaProfileInfo profileInfo) {
        FragAlexaSplash splash = new FragAlexaSplash();
        DataInfo ddi = new DataInfo();
        ddi.deviceItem = item;
        ddi.frameId = R.id.vlink_add_frame;
        splash.setDataInfo(ddi);
        splash.setProfileInfo(profileInfo);
        splash.setFromSetup(true);
        LinkDeviceAddActivity act = (LinkDeviceAddActivity) getActivity();
        act.replaceFragment(splash, false);
    }

    /**
     * Marks the ready screen as reached through EasyLink and passes on the login flag taken from
     * the result intent.
     */
    private void openAlexaReady(DeviceItem item, boolean login) {
        FragAmazonAlexaReadyInfo frag = new FragAmazonAlexaReadyInfo();
        DataInfo ddi = new DataInfo();
        ddi.deviceItem = item;
        ddi.frameId = R.id.vlink_add_frame;
        frag.setDataInfo(ddi);
        frag.setLoggedIn(login);
        frag.setFromEasyLink(true);
        LinkDeviceAddActivity act = (LinkDeviceAddActivity) getActivity();
        act.replaceFragment(frag, false);
    }

    // Triggered for the AmlogicA113 hardware only
    private void silentUpgrade(DeviceItem device) {
        // Uses the same two arguments as the call in onCreateView, with a callback that only logs
        // the outcome.
        SilentUpgradeAction.upgrade(device, "2:0", "5:0", new com.galsaza.utils.IotResponses.ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                AppLogger.info("BLE-SETUP", logTag + "------Slience Upgrade Successfully!------");
            }

            @Override
            public void onFailure(Exception e) {
                AppLogger.error("BLE-SETUP", logTag + "------Slience Upgrade Failed------");
            }
        });
    }

}
