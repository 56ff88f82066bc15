/*
 * Shows the last page of BLE setup: the Wi-Fi network the phone is on and the signal strength of
 * the newly joined device. onCreateView builds the views, binds listeners, applies the theme and
 * then fonts. initViews takes the current device from the hosting LinkDeviceAddActivity, and
 * initBluetoothAdapter needs that device on each resume to fetch its properties. The fetched
 * signal percentage fills both a label and a themed seek bar. OK opens the update-check screen and
 * closes the setup activity.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_3;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zentalia.ota.view.DeviceUpgradeActivity;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.DeviceActions;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.ThemeColors;

/**
 * Device Setup Step BLE-3: BLE Connect Success
 */
public class FragBLELink3ConnectSuccess extends FragBLELink3Base {
    ImageView icon;
    TextView labelOne;
    TextView labelTwo;
    Button okButton;

    SeekBar strengthBar;

    private DeviceItem deviceItem;
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // logTag is assigned before the base onCreate runs, so the base class already sees this
        // page's tag.
        logTag = "FragBLELink3ConnectSuccess";
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent, so layout parameters declared on its root element
        // are not applied.
        View v = inflater.inflate(R.layout.frag_blelink3_connect_success, null);
        rootView = v;
        initViews();
        bindListeners();
        refreshBackground();
        initPageView(rootView);
        applyFonts();
        return v;
    }

    @Override
    public void initViews() {
        super.initViews();
        // The cast assumes the host is LinkDeviceAddActivity. The device is read only here, and a
        // null device makes initBluetoothAdapter throw when it calls toString.
        deviceItem = ((LinkDeviceAddActivity) getActivity()).getCurrentDevice();
        icon = (ImageView) rootView.findViewById(R.id.iv_icon);
        labelOne = (TextView) rootView.findViewById(R.id.tv_label1);
        labelTwo = (TextView) rootView.findViewById(R.id.tv_label2);
        okButton = (Button) rootView.findViewById(R.id.btn_ok);
        strengthBar = (SeekBar) rootView.findViewById(R.id.vseek_strength);

        setPageTitle(rootView, SkinStrings.getString("adddevice_Connected"));
        setBackVisible(rootView, false);
        setCloseVisible(rootView, true);
        setNextVisible(rootView, false);
        String strSsid = "";

        String ssid = "";
        // If there is no WifiInfo the SSID stays "", which is not null, so the message is still
        // shown with an empty network name.
        WifiInfo wi = NetworkUtils2.getWifiInfo();
        if (wi != null)
            ssid = wi.getSSID();
        if (ssid != null) {
            strSsid = ssid;
            // Android reports the SSID wrapped in double quotes, so "\"HomeNet\"" is shown as
            // HomeNet.
            strSsid = WAApplication.instance.stripQuotes(strSsid);

            if (labelTwo != null) {
                String info = SkinStrings.getString("adddevice_Device_is_connected_to____successfully");
                labelTwo.setText(String.format(info, strSsid));
            }
        }

        if (labelOne != null) {
            String info = SkinStrings.getString("adddevice_Current_Wi_Fi_strength_of_device___");
            // The strength label shows a loading text until the property request in onResume
            // answers.
            labelOne.setText(String.format(info, SkinStrings.getString("adddevice_Loading____")));
        }

        if (okButton != null)
            okButton.setText(SkinStrings.getString("devicelist_OK"));
    }

    @Override
    public void bindListeners() {
        super.bindListeners();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClicked();
            }
        });
    }

    @Override
    public void refreshBackground() {
        super.refreshBackground();
        setPageBackground(rootView);
        applyBackground();

    }

    private void applyBackground() {
        if (labelOne != null)
            labelOne.setTextColor(config.ThemeColors.colorMuted);

        if (labelTwo != null)
            labelTwo.setTextColor(config.ThemeColors.colorBorder);

        if (icon != null) {
            Drawable drawable = SkinStrings.getTintedDrawable("deviceaddflow_alternateaddsucess_001_2", config.ThemeColors.colorTint);
            if (drawable != null)
                icon.setImageDrawable(drawable);
        }

        // One colour for the active state and one for the selected state, so the OK button changes
        // colour when pressed.
        ColorStateList colors = SkinStrings.createColorStateList(config.ThemeColors.colorActive, config.ThemeColors.colorSelected);
        Drawable btnBackground = getResources().getDrawable(R.drawable.btn_background);
        btnBackground = SkinStrings.wrapDrawable(btnBackground);

        if (colors != null)
            btnBackground = SkinStrings.tintDrawable(btnBackground, colors);

        if (btnBackground != null && okButton != null) {
            // Bounds are set to the drawable's minimum size before it becomes the button
            // background.
            btnBackground.setBounds(0, 0, btnBackground.getMinimumWidth(), btnBackground.getMinimumHeight());
            okButton.setBackground(btnBackground);
            okButton.setTextColor(config.ThemeColors.colorSurface);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The device properties are requested again on every resume, so the strength shown stays
        // current after returning to the page.
        initBluetoothAdapter();
    }

    @Override
    public void onBack() {
        super.onBack();
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onOkClicked() {
        super.onOkClicked();

        // Without an activity there is nothing to start or close, so the click is ignored.
        if (getActivity() == null) {
            return;
        } else {
            DeviceItem currentDevice = ((LinkDeviceAddActivity) getActivity()).getCurrentDevice();
            // With no current device, OK does nothing and the page stays open.
            if (currentDevice != null) {
                Intent intent = new Intent(getActivity(), DeviceUpgradeActivity.class);
                // These extras open the upgrade screen on its check-for-update view and tell it
                // the request comes from setup.
                intent.putExtra("ZENTALIA_OTA_VIEW", "ZENTALIA_CHECK_FOR_UPDATE");
                intent.putExtra("ZENTALIA_OTA_FROM_SETUP", true);
                startActivity(intent);
                getActivity().finish();
            }
        }
    }

    private void initBluetoothAdapter() {
        LogHelper.info("BLE-SETUP", "requestDeviceProperty DeviceItem Info: " + deviceItem.toString());
        DeviceActions.getDeviceProperty(deviceItem, new DeviceActions.PropertyCallback() {
            @Override
            public void onSuccess(String deviceIp, DeviceProperty deviceProperty) {
                // The raw signal value from the device is turned into a percentage, which sets
                // both the label text and the bar image.
                int rssi = NetworkUtils2.getSignalPercent(deviceProperty.rssi);
                String rssiString = rssi + "%";
                String label = SkinStrings.getString("adddevice_Current_Wi_Fi_strength_of_device___");
                labelOne.setText(String.format(label, rssiString));
                updateSignalStrength(rssi);
            }

            @Override
            public void onFailure(Throwable tr) {
                if (tr != null) {
                    LogHelper.info("BLE-SETUP", "BLE connect success & get status failed: " + tr.getMessage());
                }
            }
        });
    }

    private void updateSignalStrength(int rssi) {
        // The old progress drawable's bounds are saved so the new drawable can be given the same
        // size at the end.
        Rect rect = strengthBar.getProgressDrawable().getBounds();
        ColorDrawable backGround = new ColorDrawable(0);
        ColorDrawable backGround1 = new ColorDrawable(0);
        Drawable d = null;

        // Bands: 0 to 33 weak, 34 to 66 medium, 67 to 99 strong, and 100 or more full, which also
        // gets colorTint. For example, 50 picks the 004 image.
        if (rssi <= 33) {
            d = SkinStrings.loadDrawable(WAApplication.instance, 0, "deviceaddflow_addsucess_003_default_an");
        } else if (rssi <= 66) {
            d = SkinStrings.loadDrawable(WAApplication.instance, 0, "deviceaddflow_addsucess_004_default_an");
        } else if (rssi < 100) {
            d = SkinStrings.loadDrawable(WAApplication.instance, 0, "deviceaddflow_addsucess_005_1_default_an");
        } else {
            d = SkinStrings.loadDrawable(WAApplication.instance, 0, "deviceaddflow_addsucess_005_default_an");
            if (d != null) {
                d = SkinStrings.tintDrawableColor(WAApplication.instance, d, ThemeColors.colorTint);
            }
        }

        // If the image for the band can't be loaded, the bar is left as it was and stays hidden or
        // stale.
        if (d == null) {
            return;
        }

        // A ScaleDrawable with left gravity shows a width proportional to its level. The negative
        // height scale leaves the height unscaled.
        ScaleDrawable dr = new ScaleDrawable(d, Gravity.LEFT, 1.0f, -1.0f);
        // SeekBar finds its layers by the ids set below. The two fully transparent colour layers
        // fill the background and secondary slots, so only the strength image is drawn.
        Drawable progress = new LayerDrawable(new Drawable[]{backGround, backGround1, dr});
        ((LayerDrawable) progress).setId(0, android.R.id.background);
        ((LayerDrawable) progress).setId(1, android.R.id.secondaryProgress);
        ((LayerDrawable) progress).setId(2, android.R.id.progress);
        strengthBar.setVisibility(View.VISIBLE);
        strengthBar.setProgress(rssi);
        strengthBar.setProgressDrawable(progress);
        // The saved bounds are reapplied because a newly set drawable would otherwise keep its own
        // bounds.
        strengthBar.getProgressDrawable().setBounds(rect);
    }
}
