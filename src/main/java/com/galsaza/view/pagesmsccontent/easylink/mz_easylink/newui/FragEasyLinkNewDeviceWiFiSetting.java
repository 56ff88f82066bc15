/*
 * Guides the user to join the device's own Wi-Fi from system settings, then waits for that device
 * to appear. On every resume with Wi-Fi connected, WAApplication.selectedDevice is replaced by a
 * new DeviceItem holding the phone's IP and current SSID. That SSID is stored as
 * LinkDeviceAddActivity.linkedSsid, and onStepStart launches WaitForConnectThread. The thread
 * checks UpnpDeviceManager's device list every 2 s for about 30 s. A device whose stripped
 * ssidName equals linkedSsid becomes selectedDevice and moves the flow to
 * LINK_SET_CONNECT_NETWORK; otherwise a timeout toast is shown. The pollThread field keeps two
 * polls from running at once.
 */
package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.AppUtils2;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;

import java.util.List;

import config.AppConfig;
import config.ThemeColors;

/**
 * 
 * Fragment 进入WiFi设置页
 *
 */
public class FragEasyLinkNewDeviceWiFiSetting extends FragEasyLinkBackBase {
    private View rootView = null;
    private Button settingsButton = null;
    private ImageView leftImage, rightImage;
    private RelativeLayout contentLayout;
    private TextView cancelText;
    TextView titleText;
    private TextView wifiTipText;
    private ImageView statusImage;
    int[] iconIds = null;
    String[] labelsA = null;
    String[] labelsB = null;
    String[] labelsC = null;
    /** The poll started by onStepStart; a resume while it runs starts no second one. */
    private WaitForConnectThread pollThread = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated once and reused whenever the view is created again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_dev_wifi_setting_new, null);
        }

        // initViews looks up settingsButton and the other views that setListeners and initTheme
        // use, so it must run before them.
        initViews();
        setListeners();
        initTheme();
        setBackVisible(rootView, false);
        bindTitleBar(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without Wi-Fi nothing is recorded and no poll starts. Only the Settings button stays
        // available, and returning from Settings triggers this check again.
        if (NetworkUtils2.isWifiConnected()) {
            LogHelper.logger.log("EZLINK", "FragEasyLinkNewDeviceWiFiSetting Device WiFi Setting");
            // A fresh placeholder replaces any earlier selection on each resume; the poll thread
            // later swaps in the real DeviceItem from the device list.
            WAApplication.instance.selectedDevice = new DeviceItem();
            String ip = AppUtils2.getIpAddress(getActivity());
            WAApplication.instance.selectedDevice.IP = ip;
            // WifiInfo.getSSID wraps a UTF-8 name in double quotes, so the quotes are stripped.
            // This lets the name match the stripped ssidName values in the poll loop.
            String ss = WAApplication.stripQuotes(NetworkUtils2.getWifiInfo().getSSID());
            WAApplication.instance.selectedDevice.ssidName = ss;
            WAApplication.instance.selectedDevice.Name = ss;
            // linkedSsid is the value the poll thread compares every listed device against.
            LinkDeviceAddActivity.linkedSsid = ss;
            LinkDeviceAddActivity.linkedBssid = ss;
            LogHelper.logger.log("MUZO-UI", "FragEasyLinkNewDeviceWiFiSetting direct curr wifi " + ss);
            // Starts the polling thread unless the one started earlier is still running.
            onStepStart();
        } else {
            setNextVisible(rootView, false);
            settingsButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The current SSID is kept only when both the WifiInfo and its SSID are non-null; the view
     * lookups below run either way.
     */
    public void initViews() {
        WifiInfo info = NetworkUtils2.getWifiInfo();
        String ssid = info == null ? null : info.getSSID();
        String ss = ssid == null ? null : NetworkUtils2.parseSsid(ssid);
        if (ss != null) {
            WAApplication.instance.currentSsid = ss;
        }
        settingsButton = (Button) rootView.findViewById(R.id.btn_dev_wifi_setting);
        leftImage = (ImageView) rootView.findViewById(R.id.img1);
        rightImage = (ImageView) rootView.findViewById(R.id.img2);
        wifiTipText = (TextView) rootView.findViewById(R.id.txt_dev_setting_wifi_2);
        contentLayout = (RelativeLayout)rootView.findViewById(R.id.content);
        cancelText = (TextView)rootView.findViewById(R.id.cancel_all);
        statusImage = (ImageView)rootView.findViewById(R.id.img_network_status);

        statusImage.setImageResource(R.drawable.deviceaddflow_directlyconnecttips_002_an);

        titleText = (TextView) rootView.findViewById(R.id.txt_dev_setting_wifi_1);
        if (cancelText != null)
            cancelText.setText(SkinStrings.getString("adddevice_Cancel_setup"));
        settingsButton.setText(SkinStrings.getString("adddevice_Settings"));
        if (wifiTipText != null)
            wifiTipText.setText(SkinStrings.getString("adddevice_Then__come_back_to_this_App_"));
        String s = SkinStrings.getString("adddevice_Go_to_your_iPhone_s_Wi_Fi_settings_and_select_the_Wi_Fi_starting_with____XXXX_to_connect_");
        // The localized template's format argument is filled with the device-name prefix.
        // Html.fromHtml lets markup in the string render as styled text.
        String str = String.format(s, SkinStrings.getString("Device_name_header"));
        titleText.setText(Html.fromHtml(str));
        setTitleText(rootView, SkinStrings.getString("adddevice_Alternate_Way_to_Setup").toUpperCase());
        setNextVisible(rootView, false);
    }

    public void setListeners() {
        settingsButton.setOnClickListener(new View.OnClickListener() {
            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                {
                    // Opens the system Wi-Fi settings screen. Coming back to this app fires
                    // onResume, which checks the connection and may start polling.
                    Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                }
            }
        });
        if (cancelText != null)
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    cancelSetup();
                }
            });
    }

    public void initTheme() {
        applyTheme();
    }

    private void applyTheme() {
        applyTitleBarSkin(rootView);
        // The same instruction text is set again here together with its theme colour. Because
        // applyTheme runs after initViews, this assignment is the one left on screen.
        TextView tv = rootView.findViewById(R.id.txt_dev_setting_wifi_1);
        if (tv != null) {
            tv.setTextColor(ThemeColors.colorBorder);
            String ss = SkinStrings.getString("Device_name_header");
            String s = SkinStrings.getString("adddevice_Go_to_your_iPhone_s_Wi_Fi_settings_and_select_the_Wi_Fi_starting_with____XXXX_to_connect_");
            String str = String.format(s, ss);
            tv.setText(Html.fromHtml(str));
        }
        if (wifiTipText != null)
            wifiTipText.setTextColor(ThemeColors.colorBorder);

        // The button background is wrapped and tinted with an active/selected colour state list.
        // The tint is applied only when that list is available.
        Drawable bg = WAApplication.instance.getResources().getDrawable(R.drawable.btn_background);
        Drawable tintedBg = SkinStrings.wrapDrawable(bg);
        ColorStateList colorList = SkinStrings.getColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        if (colorList != null)
            tintedBg = SkinStrings.applyTint(tintedBg, colorList);
        // The themed background and text colour are applied only when the base drawable loaded and
        // the button exists.
        if (bg != null && settingsButton != null) {
            settingsButton.setBackground(tintedBg);
            settingsButton.setTextColor(ThemeColors.colorSurface);
        }
        // The same skin drawable is loaded separately for the left and right images. Each copy is
        // tinted with the highlight colour before it is set.
        Drawable img = SkinStrings.loadDrawable(WAApplication.instance, 0, "devicemanage_devicerename_002_selected");
        if (leftImage != null && img != null) {
            img = SkinStrings.tintDrawable(WAApplication.instance, img, ThemeColors.colorHighlight);
            leftImage.setImageDrawable(img);
        }
        img = SkinStrings.loadDrawable(WAApplication.instance, 0, "devicemanage_devicerename_002_selected");
        if (rightImage != null && img != null) {
            img = SkinStrings.tintDrawable(WAApplication.instance, img, ThemeColors.colorHighlight);
            rightImage.setImageDrawable(img);
        }
        if (cancelText != null)
            cancelText.setTextColor(ThemeColors.colorTint);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The AppConfig.popOnBack setting decides between popping the fragment back stack and
        // jumping to the failure step.
        if (AppConfig.popOnBack) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_FAILED);
        }
    }

    @Override
    public void onStepStart() {
        super.onStepStart();
        // A new thread starts only when none exists or the previous one has ended. Repeated
        // resumes while polling therefore share one thread.
        if (pollThread == null || !pollThread.isAlive()) {
            pollThread = new WaitForConnectThread();
            pollThread.start();
        }
    }

    /**
     * Polls the device list until a device on the linked SSID shows up, or reports a timeout.
     */
    class WaitForConnectThread extends Thread {
        boolean finished = false;
        /**
         * With 30000 ms and a 2000 ms step, the device list is checked after 2, 4 … 28 s, fourteen
         * times in all. The fifteenth sleep brings remainingMs to 0 and takes the timeout branch.
         */
        int remainingMs = 30000;
        int pollIntervalMs = 2000;
        @Override
        public void run() {
            super.run();
            // The loading dialog is shown before the first sleep and is hidden only on timeout or
            // on a match.
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("adddevice_Please_wait"));
            while (!finished) {
                try {
                    sleep(pollIntervalMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The countdown is reduced even if the sleep was interrupted, so an interruption
                // shortens the wait instead of extending it.
                remainingMs -= pollIntervalMs;
                if (remainingMs <= 0) {
                    LogHelper.logger.log("MUZO-UI", "FragEasyLinkNewDeviceWiFiSetting direct 设备连接失败");
                    finished = true;
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    String message = SkinStrings.getString("adddevice_Wi_Fi_Setup_Timeout");
                    WAApplication.instance.showToast(getActivity(), true, message);
                    break;
                }
                // The whole list is rescanned on each pass, and the first device whose SSID
                // matches wins.
                List<DeviceItem> list = UpnpDeviceManager.getInstance().getDeviceList();
                for (DeviceItem item : list) {
                    // ssidName is stripped of quotes the same way linkedSsid was, so both sides
                    // are compared in the same form.
                    String ss = WAApplication.stripQuotes(item.ssidName);
                    if (ss.equals(LinkDeviceAddActivity.linkedSsid)) {
                        WAApplication.instance.selectedDevice = item;
                        // If the fragment is no longer attached to an activity, the thread ends
                        // here without changing steps.
                        if (getActivity() == null)
                            return;
                        // Prepares a Looper on this worker thread. Both calls below hand their work to
                        // the main thread, so nothing is posted to this looper.
                        Looper.prepare();
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        ((LinkDeviceAddActivity)getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_SET_CONNECT_NETWORK);
                        // The looper is quit first, so loop() returns at once and the thread ends.
                        Looper.myLooper().quit();
                        Looper.loop();
                        // This point is reached once loop() returns; the flag and break then end
                        // the outer while loop.
                        finished = true;
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected boolean isBackHandled() {
        return false;
    }
}
