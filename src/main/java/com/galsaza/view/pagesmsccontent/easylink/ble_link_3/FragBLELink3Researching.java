/*
 * Waits for the configured device to show up on the network after setup. A timer checks
 * UpnpDeviceManager for the target uuid every second, starting after 500 ms. A match stores the
 * device on the activity, stops the timer and, 3 seconds later, sends message 2, which opens
 * FragBLELink3ConnectSuccess. If more than 90 seconds pass first, message 3 opens
 * FragBLELink3ConnectFailed with code 2 and a timeout text. onPause stops the timer and onResume
 * starts a new one with a new start time, so the 90 seconds are counted from the latest resume.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_3;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.font.FontConfig;
import com.zalsabex.font.FontManager;
import com.zalsabex.font.LPFontUtils;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.view.custom_view.RaceLamp;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.AppConfig;
import config.ThemeColors;

import java.util.Timer;
import java.util.TimerTask;

public class FragBLELink3Researching extends FragBLELink3Base {

    RaceLamp waveLamp;
    TextView label1;
    TextView label2;
    Button cancelButton;

    /**
     * setTarget must be called before the first onResume. The poll matches only on uuid, while ip
     * appears only in the log line.
     */
    private String uuid;
    private String ip;
    private Timer pollTimer;

    /**
     * Failure details for the failed screen. In this class they are set only by the timeout path,
     * to code 2 and the timeout string.
     */
    String failureMessage = "";
    int failureCode = 0;

    public void setTarget(String ip, String uuid) {
        this.ip = ip;
        this.uuid = uuid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logTag = "FragBLELink3Researching";
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_blelink3_researching, null);
        initViews();
        bindListeners();
        refreshBackground();
        setupKeyboardDismiss(rootView);
        applyFonts();
        return rootView;
    }

    @Override
    public void initViews() {
        super.initViews();
        waveLamp = rootView.findViewById(R.id.race_wave);
        label1 = rootView.findViewById(R.id.tv_label1);
        label2 = rootView.findViewById(R.id.tv_label2);
        cancelButton = rootView.findViewById(R.id.btn_cancel);

        label1.setText(SkinStrings.getString("adddevice_Connecting___"));
        label2.setText(SkinStrings.getString("newadddevice_Please_wait_while_the_connection_is_completed__This_might_take_a_minute_"));
        cancelButton.setText(SkinStrings.getString("adddevice_Cancel"));

        setTitle(rootView, SkinStrings.getString("adddevice_Please_wait"));
        setBackVisible(rootView, false);
        setHomeVisible(rootView, false);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops polling before leaving, so a later tick cannot navigate away from the
                // screen the user chose.
                initBluetoothAdapter();
                // 跳转至设备列表页面，如果已经有设备则直接被finish
                if (UpnpDeviceManager.getInstance().hasDevices()) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else {
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DEVICES_SEARCH);
                }
            }
        });
    }

    @Override
    public void refreshBackground() {
        super.refreshBackground();
        setupTopBar(rootView);
        applyBackground();
    }

    @Override
    public void applyFonts() {
        if (AppConfig.customFontEnabled) {
            FontManager.getInstance().applyFont(label1, FontConfig.getInstance().getFontFamily());
            FontManager.getInstance().applyFont(label2, FontConfig.getInstance().getFontFamily());
            FontManager.getInstance().applyFont(cancelButton, FontConfig.getInstance().getFontFile());
        } else {
            LPFontUtils.getInstance().applyTextStyle(label1, LPFontUtils.LP_Enum_Text_Type.Text_Body_Title);
            LPFontUtils.getInstance().applyTextStyle(label2, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
            LPFontUtils.getInstance().applyTextStyle(cancelButton, LPFontUtils.LP_Enum_Text_Type.Text_Button);
        }
    }

    /**
     * Colours the wave animation with the tint colour. It also gives the cancel button the
     * active/selected tinted background and surface-coloured text; the button is left unchanged
     * when the base drawable could not be loaded.
     */
    private void applyBackground() {
        waveLamp.setColor(ThemeColors.colorTint);
        Drawable drawable = WAApplication.instance.getResources().getDrawable(R.drawable.btn_background);
        Drawable wrappedDrawable = SkinStrings.wrapDrawable(drawable);
        Drawable tintedDrawable = SkinStrings.tintDrawable(wrappedDrawable, SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected));
        if (drawable != null) {
            cancelButton.setBackground(tintedDrawable);
            cancelButton.setTextColor(ThemeColors.colorSurface);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        LogHelper.AppLogger.log("BLE-SETUP", "Researching ip " + ip + ", uuid " + uuid);
        // Polling starts on every resume and pairs with the stop in onPause.
        startPolling(ip, uuid);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling restarts in onResume.
        initBluetoothAdapter();
    }

    /**
     * Cancels and drops the timer. When no timer exists it does nothing, so the many paths that
     * call it can overlap.
     */
    private void initBluetoothAdapter() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * Runs on the Timer's background thread. It stops the timer so no more ticks arrive, and the
     * screen change is handed to the handler through message 3 instead of being done here. It does
     * nothing once the fragment is detached.
     */
    private void startBleSetup() {
        if (getActivity() == null) return;

        initBluetoothAdapter();

        // 超时失败
        failureCode = 2;
        failureMessage = SkinStrings.getString("BLE_WIFI_connection_timeout");
        handler.sendEmptyMessage(3);
    }

    private void startPolling(String ip, String uuid) {
        // Cancels any timer left over from an earlier call, so only one poll loop runs at a time.
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        final long start = System.currentTimeMillis();
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Example: ticks run at about 500 ms, 1500 ms, and so on. The tick near 90500 ms
                // is the first where the elapsed time exceeds 90000 ms, so it reports the timeout.
                if (System.currentTimeMillis() - start > 90 * 1000) {
                    startBleSetup();
                    return;
                }
                // Returns null until the device has been discovered, so most ticks find nothing
                // and simply wait for the next one.
                final DeviceItem deviceItem = UpnpDeviceManager.getInstance().findDeviceByUuid(uuid);
                LinkDeviceAddActivity activity = (LinkDeviceAddActivity) getActivity();
                if (deviceItem != null && activity != null) {
                    activity.setCurrentDevice(deviceItem);
                    // Stops the timer from inside its own task, so a device found once does not
                    // schedule success more than once.
                    requestLocationPermission();
                }
            }
        }, 500, 1000);
    }

    private void requestLocationPermission() {
        initBluetoothAdapter();
        // Waits 3 seconds before message 2, which opens the success screen.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(2);
            }
        }, 3000);
    }

    // 2: connected, 3: failed
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The handler was created with no Looper argument, so messages run on the looper of
            // the thread that built the fragment, not on the Timer thread.
            switch (msg.what) {
                case 2:
                    // The success screen opens only if the fragment is still attached after the
                    // 3-second delay.
                    if (getActivity() != null && isAdded()) {
                        FragBLELink3ConnectSuccess fragment = new FragBLELink3ConnectSuccess();
                        LinkDeviceAddActivity activity = (LinkDeviceAddActivity) getActivity();
                        activity.replaceFragment(fragment, true);
                    }
                    break;
                case 3:
                    FragBLELink3ConnectFailed fragment = new FragBLELink3ConnectFailed();
                    // Passes the failure text through setPassword and the numeric code through
                    // setErrorCode.
                    fragment.setPassword(failureMessage);
                    fragment.setErrorCode(failureCode);
                    LinkDeviceAddActivity activity = (LinkDeviceAddActivity) getActivity();
                    activity.replaceFragment(fragment, true);
                    break;
                default:
                    break;
            }
        }
    };
}
