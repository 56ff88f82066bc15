/*
 * Lists nearby BLE devices found by a scan, lets the user pick one, connects to it and then moves
 * on to the Wi-Fi password page. initView starts the scan through onBluetoothReady, and each
 * onDeviceFound result is merged into the adapter's list, which is then redrawn on the main
 * looper. Tapping a row records selectedDevice and sends message 2, so the Next button's enabled
 * state and tint follow the selection. Next checks Wi-Fi, connects over BLE, then fetches the
 * device's access point list with up to four retries before opening FragBLELink2InputPassword. The
 * shared handler carries these delayed steps, and onBack clears it.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_2.ui;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lp.ble.manager.ApItem;
import com.lp.ble.manager.ApListCallback;
import com.lp.ble.manager.BleConnectListener;
import com.lp.ble.manager.BleServiceManager;
import com.lp.ble.manager.SearchCallback;
import com.lp.ble.packet.DeviceInfo;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.SsidUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.custom_view.RefreshLayout;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.ble_link_2.ui.adapter.DeviceListAdapter;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class FragBLELink2DeviceList extends FragBLELink2Base {
    /**
     * Scan state flags. They are cleared when a scan reports success or when message 1 arrives,
     * and scanBusy is also cleared on resume.
     */
    private boolean scanning = false;
    private boolean scanBusy = false;
    DeviceListAdapter deviceAdapter = null;
    /**
     * Holds the devices from the current scan, keyed by formatted MAC for valid devices and by
     * identification for the others. It is emptied at the start of every scan.
     */
    private ConcurrentHashMap<String, DeviceInfo> devicesByKey = new ConcurrentHashMap<>();
    /**
     * Device picked in the list. It stays null until a row is tapped, and the connect and
     * navigation steps read it.
     */
    private DeviceInfo selectedDevice;
    RecyclerView deviceList;
    Button nextButton;
    TextView infoLabel1;
    TextView infoLabel2;
    /**
     * True between onResume and onPause. The access point list callbacks return early while it is
     * false, so they don't navigate a page that is not in front.
     */
    boolean resumed;
    RefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = layoutInflater.inflate(R.layout.frag_blelink2_devicelist, null);
        // Order matters here: initView creates deviceAdapter and nextButton, which bindEvents
        // needs, and applySkin then colors the labels.
        initView();
        bindEvents();
        applySkin();
        initPageView(rootView);
        return rootView;
    }

    @Override
    public void initView() {
        TextView textView;
        super.initView();

        infoLabel1 = (TextView)rootView.findViewById(R.id.tv_info1);
        infoLabel2 = (TextView)rootView.findViewById(R.id.tv_info2);
        deviceList = (RecyclerView) rootView.findViewById(R.id.recycle_view);
        refreshLayout = (RefreshLayout)rootView.findViewById(R.id.refresh_layout);
        nextButton = (Button)rootView.findViewById(R.id.btn_next);
        TextView textView1 = infoLabel1;
        if (textView1 != null) {
            textView1.setText(SkinStrings.getString("newble_010"));
        }
        if ((textView = infoLabel2) != null) {
            textView.setText(SkinStrings.getString("newble_011"));
        }
        Button button = nextButton;
        if (button != null) {
            button.setText(SkinStrings.getString("newble_002"));
        }
        // Pull-to-refresh is switched off, so the list is filled only by the scan started below.
        refreshLayout.setEnabled(false);

        deviceAdapter = new DeviceListAdapter(getActivity());
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(RecyclerView.VERTICAL);
        deviceList.setLayoutManager(manager);
        deviceList.setAdapter(deviceAdapter);
        setNextVisible(rootView, false);
        setBackVisible(rootView, true);
        setCloseVisible(rootView, true);

        // Any scan still running is stopped before onBluetoothReady starts a fresh one.
        BleServiceManager.getInstance().stopSearch();
        onBluetoothReady();
    }

    /**
     * Main-looper handler shared by the page. Message 1 ends the current scan state, refreshes the
     * Next button and starts a new scan, while message 2 only refreshes the Next button. The same
     * handler also runs the posted list updates, the loading-dialog timeout and the access point
     * list retries.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {
                    scanning = false;
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                    handler.sendEmptyMessage(2);
                    onBluetoothReady();
                    break;
                }
                case 2: {
                    onBluetoothEnabledResult();
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public void onBluetoothReady() {
        if (devicesByKey != null) {
            devicesByKey.clear();
        }

        if (deviceAdapter != null) {
            deviceAdapter.clearDevices();
        }

        AppLogger.log("BLE-SETUP", logTag() + " start scan ble...");
        BleServiceManager.getInstance().searchDevices(new SearchCallback() {
            @Override
            public void onSuccess() {
                AppLogger.log("BLE-SETUP", "ble link scan finished.");
                scanning = false;
                scanBusy = false;
            }

            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                // Drops devices without a name, then replaces a matching entry or appends a new
                // one. For example, with the list [X, Y], a valid result whose formatted MAC
                // equals Y's replaces Y in slot 1 and the size stays 2. A result matching neither
                // is appended as slot 2 and recorded in devicesByKey.
                boolean found = false;
                // Uses the adapter's own list when it has one, so the set and add calls below
                // change it in place. The post that follows hands that same list back and redraws.
                ArrayList<DeviceInfo> devices = deviceAdapter.getDevices();
                if (devices == null) {
                    devices = new ArrayList<>();
                }
                // Both sides of the MAC comparison go through formatMac, so they are compared in
                // the same form.
                String macAddress = SsidUtils.formatMac(deviceInfo.getMac());
                if (StringUtils.isBlank(deviceInfo.getDevice().getName())) {
                    return;
                }
                boolean ve = deviceInfo.isValid();

                // Valid devices are matched by MAC, the others by their identification.
                for (int i = 0, n = devices.size(); i < n; i++) {
                    DeviceInfo sr = devices.get(i);
                    String addr = SsidUtils.formatMac(sr.getMac());
                    if (ve) {
                        if (addr.equals(macAddress)) {
                            devices.set(i, deviceInfo);
                            found = true;
                            break;
                        }
                    } else {
                        if (deviceInfo.getIdentification().equals(sr.getIdentification())) {
                            devices.set(i, deviceInfo);
                            found = true;
                            break;
                        }
                    }
                }

                if (!found) {
                    devices.add(deviceInfo);
                    if (ve) {
                        devicesByKey.put(macAddress, deviceInfo);
                    } else {
                        devicesByKey.put(deviceInfo.getIdentification(), deviceInfo);
                    }

                    AppLogger.log("BLE-SETUP", "ble scan result add: " + deviceInfo.getDevice().getName() + ",Mac: " + macAddress);
                }

                ArrayList<DeviceInfo> list = devices;
                // The adapter update and redraw run on the main looper.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deviceAdapter.setDevices(list);
                        deviceAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void onBack() {
        super.onBack();
        if (handler != null){
            handler.removeCallbacksAndMessages(null);
        }

        if (UpnpDeviceManager.getInstance().hasDevices()) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else {
            ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DEVICES_SEARCH);
        }
    }

    @Override
    public void bindEvents() {
        super.bindEvents();

        // A tap stores the device and its row, redraws the list to show the selection, then sends
        // message 2 to enable and tint Next.
        deviceAdapter.setOnItemClickListener(new DeviceListAdapter.OnItemClickListener2() {
            @Override
            public void onItemClick(DeviceInfo info, int position) {
                selectedDevice = info;
                deviceAdapter.setSelectedPosition(position);
                deviceAdapter.notifyDataSetChanged();
                handler.sendEmptyMessage(2);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDevice(selectedDevice);
            }
        });

        // The second info line opens the troubleshooting page, and the scan is stopped first.
        infoLabel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BleServiceManager.getInstance().stopSearch();

                FragBLELink2TroubleShooting frag = new FragBLELink2TroubleShooting();
                LinkDeviceAddActivity act = (LinkDeviceAddActivity) getActivity();
                act.replaceFragment(frag, true);
            }
        });
    }

    /**
     * Stops the scan, then branches on Wi-Fi. With Wi-Fi on and a device chosen, it connects
     * through applyBackground. With Wi-Fi off, it opens FragBLELink2NoWiFi with the device, even
     * when that device is null. With Wi-Fi on but no device chosen, it only logs.
     */
    private void selectDevice(DeviceInfo info) {
        BleServiceManager.getInstance().stopSearch();

        WifiManager manager = (WifiManager) (WAApplication.instance.getSystemService(Context.WIFI_SERVICE));
        boolean wifiEnabled = manager.isWifiEnabled();
        if (wifiEnabled) {
            if (info == null) {
                AppLogger.log("BLE-SETUP", this.logTag() + "找不到这个设备");
                return;
            }
            AppLogger.log("BLE-SETUP", this.logTag() + "Selected BluetoothDevice: " + info.getDevice().getName() + ", " + info.getDevice().getAddress());

            applyBackground();
            return;
        } else {
            FragBLELink2NoWiFi fragment = new FragBLELink2NoWiFi();
            fragment.setDevice(info);
            ((LinkDeviceAddActivity) getActivity()).replaceFragment(fragment, true);
        }
    }

    @Override
    public void applySkin() {
        super.applySkin();
        // After the base styling, this skin step colors the info labels through
        // requestBluetoothEnable.
        requestBluetoothEnable();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to the page resets the busy flag, lets the callbacks act again and refreshes
        // the Next button for whatever row is still selected.
        scanBusy = false;
        resumed = true;
        this.onBluetoothEnabledResult();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * Connects to selectedDevice behind a loading dialog. The delayed post hides the dialog after
     * 15000 ms in case no callback does. Failure and disconnect callbacks hide it at once, while
     * success leaves it up and continues with requestLocationPermission, whose access point list
     * callbacks close it.
     */
    private void applyBackground() {
        BleServiceManager.getInstance().stopSearch();
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, null);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 15000);

        BleServiceManager.getInstance().connectDevice(selectedDevice, new BleConnectListener() {
            @Override
            public void onFailed(int statusCode, String errMsg) {
                AppLogger.log("BLE-SETUP", "onFailed");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }

            @Override
            public void onStartConnect() {
                AppLogger.log("BLE-SETUP", "onStartConnect");
            }

            @Override
            public void onConnectFail(Exception e) {
                AppLogger.log("BLE-SETUP", "onConnectFail");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }

            @Override
            public void onConnectSuccess(BluetoothGatt gatt, int status) {
                AppLogger.log("BLE-SETUP", "onConnectSuccess");
                requestLocationPermission();
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BluetoothGatt device, int status) {
                AppLogger.log("BLE-SETUP", "onDisConnected");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        });
    }

    /**
     * Opens the password page for selectedDevice, and does nothing once the fragment has no
     * activity.
     */
    private void refreshBluetoothAdapter() {
        if (getActivity() == null) return;
        FragBLELink2InputPassword frag = new FragBLELink2InputPassword();
        frag.setDevice(this.selectedDevice);
        ((LinkDeviceAddActivity) getActivity()).replaceFragment(frag, true);
    }

    /**
     * Asks the connected device for its access point list; the result arrives in wifiListCallback.
     */
    private void checkBleAndStart() {
        BleServiceManager.getInstance().getApList(wifiListCallback);
    }

    /**
     * Both outcomes end on the password page. Success resets the retry count and moves on at once.
     */
    ApListCallback wifiListCallback = new ApListCallback() {
        @Override
        public void onSuccess(List<ApItem> list) {
            retryCount = 0;
            if(!resumed){
                return;
            }
            AppLogger.log("BLE-SETUP", " getWiFiList onSuccess");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    refreshBluetoothAdapter();
                }
            });
        }

        @Override
        public void onFailure(Exception exception) {
            if (!resumed) {
                return;
            }
            AppLogger.log("BLE-SETUP", " getWiFiList onFailed: " + exception.getLocalizedMessage());
            // Retry fetching the access point list a few times before moving on.
            if (retryCount <= 3) {
                retryCount++;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FragBLELink2DeviceList.this.checkBleAndStart();
                    }
                }, 2000);
                return;
            }

            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            if (handler == null && getActivity() == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshBluetoothAdapter();
                }
            });

        }
    };

    /**
     * Devices that are not valid skip the access point list and go straight to the password page,
     * with the dialog hidden first. Otherwise, including when nothing is selected, the list is
     * fetched with the retry count reset to zero.
     */
    private void requestLocationPermission() {
        if (this.selectedDevice != null && !this.selectedDevice.isValid()) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            refreshBluetoothAdapter();
            return;
        }

        AppLogger.log("BLE-SETUP", " getWiFiList++");
        retryCount = 0;
        checkBleAndStart();
    }

    /**
     * Counts access point list retries in the current attempt. It is reset when a fetch starts and
     * when one succeeds.
     */
    private int retryCount = 0;
    /**
     * Sets the first info line to colorBorder and the clickable second line to colorTint, skipping
     * any label that is null.
     */
    private void requestBluetoothEnable() {
        TextView textView1 = infoLabel1;
        if (textView1 != null) {
            textView1.setTextColor(ThemeColors.colorBorder);
        }

        TextView textView2 = infoLabel2;
        if (textView2 != null) {
            textView2.setTextColor(ThemeColors.colorTint);
        }
    }

    /**
     * Syncs the Next button with the adapter's selection, where -1 means no row is chosen. With no
     * selection, the button is disabled and both colors passed to createColorStateList are
     * colorSelected. With a selection, it is enabled and gets colorActive and colorSelected. The
     * method returns early until initView has created the adapter.
     */
    private void onBluetoothEnabledResult() {
        if (deviceAdapter == null){
            return;
        }

        int p = ThemeColors.colorActive;
        int n = ThemeColors.colorSelected;
        if (deviceAdapter.getSelectedPosition() == -1) {
            nextButton.setEnabled(false);
            p = ThemeColors.colorSelected;
        } else {
            nextButton.setEnabled(true);
        }

        ColorStateList colorStateList = SkinStrings.createColorStateList(p, n);
        Drawable drawable = WAApplication.appResources.getDrawable(R.drawable.btn_background);
        drawable = SkinStrings.wrapDrawable(drawable);
        if (colorStateList != null) {
            drawable = SkinStrings.tintDrawable(drawable, colorStateList);
        }
        if ((drawable != null) && (nextButton != null)) {
            // The drawable is sized to its minimum dimensions before it becomes the button
            // background.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            nextButton.setBackground(drawable);
            nextButton.setTextColor(ThemeColors.colorSurface);
        }
    }

    @Override
    public void onBluetoothOpened() {
        super.onBluetoothOpened();
    }

    @Override
    public void onBluetoothClosed() {
        super.onBluetoothClosed();
    }
}
