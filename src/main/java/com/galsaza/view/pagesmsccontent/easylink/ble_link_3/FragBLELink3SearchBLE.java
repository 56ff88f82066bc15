/*
 * Scans for BLE devices after the base class reports that BLE is ready. Each device with a
 * non-empty name is added to devices and moves the flow straight to FragBLELink3DeviceList. When
 * the scan finishes empty, or 15 seconds pass on a visible screen, the bottom layout with the
 * alternative and cancel buttons is shown instead. The BLE search is stopped before moving to the
 * device list, the alternative step, the device-search step or help. The activity closes instead
 * when devices are already known. Help adds an H5 helper page over the current frame.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_3;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lp.ble.manager.BleServiceManager;
import com.lp.ble.manager.SearchCallback;
import com.lp.ble.packet.DeviceInfo;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.CircularProgressBar.developer.SimpleProgressBar;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class FragBLELink3SearchBLE extends FragBLELink3Base {
    SimpleProgressBar progressBar;
    TextView titleLabel;
    TextView descriptionLabel;
    private RelativeLayout bottomLayout;
    Button alternativeButton;
    Button cancelButton;

    /**
     * Named devices found by the scan, in the order they were found. The list is passed by
     * reference to the device-list screen and is not cleared by this class.
     */
    List<DeviceInfo> devices = new ArrayList<>();
    /**
     * Carries the single pending 15-second timeout.
     */
    Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logTag = "FragBLELink3SearchBLE";
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_blelink3_search_ble, null);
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
        progressBar = rootView.findViewById(R.id.anim_load);
        titleLabel = rootView.findViewById(R.id.tv_label1);
        descriptionLabel = rootView.findViewById(R.id.tv_label2);
        bottomLayout = rootView.findViewById(R.id.btm_layout);
        alternativeButton = rootView.findViewById(R.id.btn_alternative);
        cancelButton = rootView.findViewById(R.id.btn_cancel);

        titleLabel.setText(String.format(SkinStrings.getString("newadddevice_Searching_for_your______"),
                SkinStrings.getString("title_dev_add")));
        // With the vendor setup guide, an extra English hint about the microphone button is added
        // after the skinned description.
        String microphone = "";
        if (AppConfig.vendorSetupGuide) {
            microphone = "If you still can't discover the device in app, you can try to hold the microphone button(about 5 seconds) until you hear the voice prompt.";
        }
        descriptionLabel.setText(SkinStrings.getString("adddevice_Keep_your_router__phone__and_device_close_to_each_other_") + microphone);
        alternativeButton.setText(SkinStrings.getString("adddevice_Alternate_Way_to_Setup"));
        cancelButton.setText(SkinStrings.getString("adddevice_Cancel_setup"));

        setTitle(rootView, SkinStrings.getString("newadddevice_Device_setup"));
        setRightText(rootView, SkinStrings.getString("adddevice_Help"));
        ColorStateList tintColor = SkinStrings.createColorStateList(ThemeColors.colorSubText, ThemeColors.colorGray);
        // Top-bar icons use the sub-text and gray colours, and the bar has no background drawable.
        setTopBarTint(rootView, tintColor);
        setTopBarBackground(rootView, (Drawable) null);

        if (AppConfig.vendorSetupGuide) {
            setBackVisible(rootView, true);
        } else {
            setBackVisible(rootView, false);
        }
        setHomeVisible(rootView, true);
        setRightVisible(rootView, false);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        alternativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the scan before switching steps, so its callbacks stop firing while
                // another step is shown.
                BleServiceManager.getInstance().stopSearch();
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_SELECT_DEVICE);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BleServiceManager.getInstance().stopSearch();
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

    /**
     * Colours both labels. The alternative button gets a background tinted with the active and
     * selected colours, untinted when no tint list is produced. The cancel button keeps its
     * background and only gets the tint colour for its text.
     */
    private void applyBackground() {
        if (titleLabel != null) {
            titleLabel.setTextColor(ThemeColors.colorBorder);
        }
        if (descriptionLabel != null) {
            descriptionLabel.setTextColor(ThemeColors.colorBorder);
        }
        ColorStateList tintList = SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        Drawable btnColor = getResources().getDrawable(R.drawable.btn_background);
        Drawable btnColor1 = SkinStrings.wrapDrawable(btnColor);
        if (tintList != null) {
            btnColor1 = SkinStrings.tintDrawable(btnColor1, tintList);
        }
        if (btnColor1 != null && alternativeButton != null) {
            btnColor1.setBounds(0, 0, btnColor1.getMinimumWidth(), btnColor1.getMinimumHeight());
            alternativeButton.setBackground(btnColor1);
            alternativeButton.setTextColor(ThemeColors.colorSurface);
        }
        if (cancelButton != null)
            cancelButton.setTextColor(ThemeColors.colorTint);
    }

    @Override
    public void onResume() {
        super.onResume();
        LinkDeviceAddActivity.isStartAllowed = true;
        // Restarts the timeout on every resume, so the 15 seconds count from the latest resume.
        initBluetoothAdapter();
        ensureLocationPermission();
    }

    // Falls back to the result page if nothing is found within 15 seconds
    private void initBluetoothAdapter() {
        // removeCallbacksAndMessages(null) clears any earlier timeout first, so only one is ever
        // pending. Example: a resume at 0 s and BLE ready at 2 s give a single timeout at 17 s.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A timeout that fires while the fragment is not visible is ignored.
                    if (isVisible()) {
                        startBleSetup();
                    }
                }
            }, 15 * 1000);
        }
    }

    @Override
    public void onBleReady() {
        super.onBleReady();
        LogHelper.AppLogger.log("BLE-SETUP", logTag + " start scan ble...");
        // Starting the scan restarts the 15-second window.
        initBluetoothAdapter();
        BleServiceManager.getInstance().searchDevices(new SearchCallback() {
            @Override
            public void onSuccess() {
                LogHelper.AppLogger.log("BLE-SETUP", "ble scan finished.");
                startBleSetup();
            }

            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                // Devices without a name are skipped and never count as found.
                if (StringUtils.isEmpty(deviceInfo.getDevice().getName())) {
                    return;
                }
                LogHelper.AppLogger.log("BLE-SETUP", "ble scan result add ++");
                devices.add(deviceInfo);
                // The first named device already triggers the move to the device list; devices
                // found later are only added while the screen is still visible.
                startBleSetup();
            }
        });
    }

    private void startBleSetup() {
        // Scan callbacks and timeouts that arrive after the screen is left do nothing.
        if (!isVisible()) {
            return;
        }
        // With at least one device, the scan is stopped and the list is handed on. With none, the
        // bottom buttons are shown so the user can try the alternative setup or cancel.
        if (devices != null && devices.size() > 0) {
            BleServiceManager.getInstance().stopSearch();
            FragBLELink3DeviceList fragment = new FragBLELink3DeviceList();
            fragment.setDeviceList(devices);
            ((LinkDeviceAddActivity) getActivity()).replaceFragment(fragment, true);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showHelp() {
        // The scan is stopped before the help page opens. The URL stays empty unless the vendor
        // setup guide is on, and the page is added over vlink_add_frame instead of replacing this
        // step.
        super.showHelp();
        BleServiceManager.getInstance().stopSearch();

        FragBLELink3HelperH5 fragment = new FragBLELink3HelperH5();
        String url = "";
        if (AppConfig.vendorSetupGuide) {
            url = SkinStrings.getString("homewerks_help_h5_url");
        }
        fragment.setUrl(url);
        FragmentSwitcher.addFragment(getActivity(), R.id.vlink_add_frame, fragment, true);
    }
}
