/*
 * Lists nearby BLE devices, lets the user pick one, connects to it, asks the device over BLE for
 * the Wi-Fi networks it can see, then opens the password or network-selection page. initViews
 * seeds the list from deviceList and starts a scan; each scan hit goes through addScanResult,
 * which merges it with existing entries and drops any older than 90 s. The setup button drives
 * onSetupClicked, startBleSetup, connectCallback, onBleConnected, requestWifiListDelayed,
 * wifiListCallback and finally chooseApItem. View changes are routed through uiHandler on the main
 * looper, and the deviceFound, connecting and navigated flags decide when the loading dialog
 * closes and allow a single navigation per scan round.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_3;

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
import com.lp.ble.service.BleProvisionManager;
import com.zalsabex.SkinStrings;
import com.zalsabex.font.LPFontUtils;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.utils.SsidUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.custom_view.RefreshLayout;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui.FragEasyLinkNoWifi;
import com.galsaza.view.pagesmsccontent.easylink.ble_link_3.adapter.BleDeviceAdapter;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class FragBLELink3DeviceList extends FragBLELink3Base {

    RecyclerView recyclerView;
    TextView titleView;
    Button setupButton;
    RefreshLayout refreshLayout;
    BleDeviceAdapter deviceAdapter;
    /**
     * Device the setup button acts on: set by a tap, auto-set to the first list entry when empty,
     * swapped for a newer scan result of the same device, and cleared when its entry expires or
     * setup stops.
     */
    private DeviceInfo selectedDevice;
    /**
     * Scan results keyed by formatted MAC when the device's isValid() is true, otherwise by its
     * identification string; filled in addScanResult and emptied by onSetupStop or a startScan
     * with showLoading.
     */
    private ConcurrentHashMap<String, DeviceInfo> deviceMap = new ConcurrentHashMap<>();
    /**
     * Devices handed in before the view exists; initViews feeds each one through addScanResult so
     * they show before the new scan reports anything, so it must be set before onCreateView to
     * have an effect.
     */
    List<DeviceInfo> deviceList = new ArrayList<>();
    public void setDeviceList(List<DeviceInfo> deviceList) {
        this.deviceList = deviceList;
    }

    /**
     * Access points last reported by the device, passed on to the password and network-selection
     * pages.
     */
    private List<ApItem> apItemList = new ArrayList<>();

    private boolean pendingSelect = false;

    /**
     * 结果处理器
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message codes: 1 stops the refresh spinner, queues 2 and calls onBleReady; 2
            // restyles and enables or disables the button from the current selection; 4 enables
            // and 5 disables the button; 3 does nothing. Background callbacks send these codes
            // instead of touching views directly.
            switch (msg.what) {
                case 1: {
                    // 停止加载动画
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }

                    // Queued rather than called directly, so the button refresh runs after this
                    // message has finished.
                    uiHandler.sendEmptyMessage(2);
                    onBleReady();
                }
                break;
                case 2:
                    updateSetupButton();
                    break;
                case 3:
                    break;
                // 前置按钮可操作
                case 4:
                    setupButton.setEnabled(true);
                    break;
                // 前置按钮不可操作
                case 5:
                    setupButton.setEnabled(false);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Passed to whichever manager startBleSetup uses. Both failure callbacks and the disconnect
     * callback send message 4 to re-enable the button and close the loading dialog so the user can
     * retry; success continues in onBleConnected.
     */
    BleConnectListener connectCallback = new BleConnectListener() {
        @Override
        public void onFailed(int code, String message) {
            // 连接失败
            LogHelper.AppLogger.log("BLE-SETUP", logTag + " onFailed: " + message);
            uiHandler.sendEmptyMessage(4);
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }

        @Override
        public void onConnectFail(Exception error) {
            LogHelper.AppLogger.log("BLE-SETUP", logTag + " onConnectFail： " + error.getLocalizedMessage());
            uiHandler.sendEmptyMessage(4);
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }

        @Override
        public void onConnectSuccess(BluetoothGatt gatt, int status) {
            LogHelper.AppLogger.log("BLE-SETUP", logTag + " onConnectSuccess");
            // Either navigates at once using the phone's own SSID or starts the delayed
            // access-point request.
            onBleConnected();
        }

        @Override
        public void onDisConnected(boolean isActive, BluetoothGatt gatt, int status) {
            LogHelper.AppLogger.log("BLE-SETUP", logTag + " onDisConnected");
            // 页面断开连接
            uiHandler.sendEmptyMessage(4);
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }

        @Override
        public void onStartConnect() {

        }
    };

    ApListCallback wifiListCallback = new ApListCallback() {
        @Override
        public void onSuccess(List<ApItem> apItems) {
            // Reset on success so a later run of failures gets the full set of retries again.
            wifiRetryCount = 0;
            LogHelper.AppLogger.log("BLE-SETUP", logTag + " getWiFiList onSuccess " + (apItems != null ? apItems.size() : 0));
            // Posted to the main thread because it replaces apItemList, closes the dialog and
            // navigates.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    apItemList = apItems;
                    ApItem currentApItem = findCurrentWifi(apItems);
                    // The scan is stopped once the device has answered, so new scan hits no longer
                    // change the list during navigation.
                    BleServiceManager.getInstance().stopSearch();
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    // currentApItem is null when the phone's SSID is not in the device's list,
                    // which sends chooseApItem down the manual-selection path.
                    chooseApItem(currentApItem);
                }
            });
        }

        @Override
        public void onFailure(Exception err) {
            LogHelper.AppLogger.log("BLE-SETUP", logTag + " getWiFiList onFailed: " + err.getLocalizedMessage());
            // Up to four retries follow the first failed request (counter 0 to 3 passes, 4 stops),
            // so there are at most five attempts. Each retry waits 500 ms plus 1200 ms in
            // requestWifiListDelayed, about 1.7 s, posted to the main thread.
            if (wifiRetryCount <= 3) {
                wifiRetryCount++;
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestWifiListDelayed();
                    }
                }, 500);
            } else {
                // Once retries run out, the flow still moves on, with a null item, so the user can
                // pick or enter a network by hand.
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                if (uiHandler == null && getActivity() == null) {
                    uiHandler.sendEmptyMessage(4);
                    return;
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        chooseApItem(null);
                    }
                });
            }
        }
    };

    private int wifiRetryCount = 0;
    /**
     * Set when the scan reports any device; the 15 s timeout in startScan closes the dialog only
     * while this is still false.
     */
    boolean deviceFound = false;
    /**
     * True from startBleSetup until chooseApItem; while set, scan callbacks leave the connecting
     * dialog open.
     */
    boolean connecting = false;
    /**
     * Guards chooseApItem so only the first result, or the first fallback, navigates; startScan
     * clears it for a new round.
     */
    boolean navigated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the tag is already set when the base-class onCreate
        // runs.
        logTag = "FragBLELink3DeviceList";
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_blelink3_devicelist, null);

        // Order matters: initViews creates the adapter and button that bindListeners,
        // refreshBackground and applyFonts use, so moving it later would hit null fields.
        initViews();
        bindListeners();
        refreshBackground();
        setupRootView(rootView);

        applyFonts();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restyles the button on return, since the selection may have changed while the page was
        // hidden.
        updateSetupButton();
    }

    @Override
    public void initViews() {
        super.initViews();

        titleView = rootView.findViewById(R.id.tv_label1);
        recyclerView = rootView.findViewById(R.id.recycle_view);
        setupButton = rootView.findViewById(R.id.btn_setup);
        refreshLayout = rootView.findViewById(R.id.refresh_layout);
        // Pull-to-refresh is turned off; the spinner is only stopped through message 1.
        refreshLayout.setEnabled(false);
        setupButton.setText(SkinStrings.getString("newadddevice_Setup_this_device"));

        deviceAdapter = new BleDeviceAdapter(getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(deviceAdapter);

        setTitleText(rootView, SkinStrings.getString("newadddevice_Device_setup"));
        if (titleView != null) {
            String dev_api_title = SkinStrings.getString("title_dev_add");
            String title_tips = SkinStrings.getString("newadddevice_We_found_new___");
            // title_tips is used as a format pattern with the device-add title as its argument; if
            // the pattern has no specifier, the extra argument is ignored.
            String result = String.format(title_tips, dev_api_title);
            titleView.setText(result);
        }
        setCloseVisible(rootView, false);
        setBackVisible(rootView, true);
        setRightVisible(rootView, true);

        // Starts a new view with no selection, so addScanResult auto-selects the first entry that
        // arrives.
        pendingSelect = false;
        selectedDevice = null;
        if (deviceList != null) {
            for (int i = 0; i < deviceList.size(); i++) {
                addScanResult(deviceList.get(i));
            }
        }
        // Neither clears existing entries nor shows a loading dialog, so the seeded devices stay
        // visible.
        startScan(false, false);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();

        deviceAdapter.setOnDeviceClickListener(new BleDeviceAdapter.OnDeviceClickListener() {
            @Override
            public void onDeviceClick(DeviceInfo bluetoothDevice, int position) {
                // The tapped device becomes the setup target; the adapter redraws the highlight
                // and message 2 refreshes the button.
                selectedDevice = bluetoothDevice;
                deviceAdapter.setSelectedPosition(position);
                deviceAdapter.notifyDataSetChanged();
                uiHandler.sendEmptyMessage(2);
            }
        });

        setupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the handler to disable the button before setup starts; the failure and
                // disconnect callbacks send message 4 to enable it again.
                uiHandler.sendEmptyMessage(5);
                onSetupClicked();
            }
        });
    }

    @Override
    public void refreshBackground() {
        super.refreshBackground();
        applyTopBar(rootView);
        applyBackground();
    }

    @Override
    public void applyFonts() {
        LPFontUtils.getInstance().applyTextStyle(titleView,
                LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
        LPFontUtils.getInstance().applyTextStyle(setupButton,
                LPFontUtils.LP_Enum_Text_Type.Text_Button);
    }

    private void applyBackground() {
        if (titleView != null) {
            titleView.setTextColor(ThemeColors.colorBorder);
        }

        // Same tinting as updateSetupButton uses for an enabled button.
        ColorStateList mColor = SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        Drawable dw = SkinStrings.wrapDrawable(getResources().getDrawable(R.drawable.btn_background));
        if (mColor != null) {
            dw = SkinStrings.tintDrawable(dw, mColor);
        }

        if (dw != null && setupButton != null) {
            dw.setBounds(0, 0, dw.getMinimumWidth(), dw.getMinimumHeight());
            setupButton.setBackground(dw);
            setupButton.setTextColor(ThemeColors.colorSurface);
        }
    }

    /**
     * 点击前置按钮
     */
    private void onSetupClicked() {
        // isWifiEnabled reports whether the Wi-Fi radio is on, not whether it is joined to a
        // network; with bleIgnoreWifiState, any connected and available network also counts.
        WifiManager wm = (WifiManager) WAApplication.instance.getSystemService(Context.WIFI_SERVICE);
        boolean wifiConnected = wm.isWifiEnabled();
        if (AppConfig.bleIgnoreWifiState && NetworkUtils2.isNetworkConnected() && NetworkUtils2.isNetworkAvailable()) {
            wifiConnected = true;
        }
        if (wifiConnected) {
            // With no device selected, only a log line is written and no connection starts.
            if (selectedDevice == null) {
                LogHelper.AppLogger.log("BLE-SETUP", logTag + "找不到这个设备");
                return;
            } else {
                LogHelper.AppLogger.log("BLE-SETUP", logTag + " Selected BluetoothDevice: " + selectedDevice.getDevice().getName() + ", " + selectedDevice.getDevice().getAddress());
            }
            startBleSetup();
        } else {
            // When Wi-Fi is off, AppConfig chooses between the AP-mode no-Wi-Fi page and the BLE
            // no-Wi-Fi page.
            if (AppConfig.noWifiUseEasyLinkPage) {
                // ap方式
                FragEasyLinkNoWifi fragment = new FragEasyLinkNoWifi();
                ((LinkDeviceAddActivity) getActivity()).replaceFragment(fragment, true);
            } else {
                // ble 方式
                FragBLELink3NoWiFi fragment = new FragBLELink3NoWiFi();
                ((LinkDeviceAddActivity) getActivity()).replaceFragment(fragment, true);
            }
        }
    }

    private void startBleSetup() {
        // Set before connecting so scan callbacks that arrive during the connection do not close
        // the loading dialog.
        connecting = true;
        if (uiHandler != null) {
            // Drops every pending handler task, including startScan's 15 s timeout, so an older
            // timer cannot close the new dialog.
            uiHandler.removeCallbacksAndMessages(null);
        }

        WAApplication.instance.toggleLoadingDialog(getActivity(), true, null);

        // Closes the dialog after 50 s if no callback has done so; it does not cancel the
        // connection itself.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 50 * 1000);

        LogHelper.AppLogger.log("BLE-SETUP", logTag + " onStartConnect");
        // useBleSetupManager picks the connection manager; requestWifiListDelayed checks the same
        // flag so the AP list is asked over the same manager.
        if (AppConfig.useBleSetupManager) {
            BleProvisionManager.getInstance().connect(selectedDevice, connectCallback);
        } else {
            BleServiceManager.getInstance().connectDevice(selectedDevice, connectCallback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes pending runnables as well as messages, so pausing during a connection also drops
        // a queued AP-list request or retry and the 50 s dialog timeout.
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 打开选择网络页面
     */
    private void showSelectNetwork() {
        FragBLELink3SelectNetwork fragment = new FragBLELink3SelectNetwork();
        // An empty SSID is passed with the device and the AP list, so the page opens with no
        // network pre-chosen.
        fragment.setSsid("");
        fragment.setBleCallback(selectedDevice);
        fragment.setApList(apItemList);
        ((LinkDeviceAddActivity) getActivity()).replaceFragment(fragment, true);
    }

    private void showInputPassword() {
        FragBLELink3InputPWD fragment = new FragBLELink3InputPWD();
        // The password page receives the selected device and the full AP list, so it can send the
        // credentials over the same connection.
        fragment.setBleConnector(this.selectedDevice);
        fragment.setApItemList(this.apItemList);
        ((LinkDeviceAddActivity) getActivity()).replaceFragment(fragment, true);
    }

    private void chooseApItem(ApItem currentApItem) {
        // Returns early when a navigation already happened this round or the fragment has no
        // activity, so late callbacks do nothing.
        if (navigated || getActivity() == null) {
            return;
        }
        navigated = true;
        deviceFound = false;
        connecting = false;
        // With no matching network, both pages are opened in turn, password first and network
        // selection last; with a match, the item is stored on the activity for later pages before
        // the password page opens.
        if (currentApItem == null) {
            // 跳转到输入WiFi密码页面
            showInputPassword();
            // 显示手动输入Wi-Fi页面
            showSelectNetwork();
        } else {
            ((LinkDeviceAddActivity) getActivity()).setCurrentApItem(currentApItem);
            // 跳转到输入WiFi密码页面
            showInputPassword();
        }
    }

    /**
     * The AP list is requested 1200 ms later, posted to the main thread, so the calling thread
     * (the connect callback or the AP-list failure callback) is not blocked.
     */
    private void requestWifiListDelayed() {
        // 获取热点延时
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread after the 1200 ms delay; the result or failure arrives
                // in wifiListCallback.
                if (AppConfig.useBleSetupManager) {
                    BleProvisionManager.getInstance().requestApList(wifiListCallback);
                } else {
                    BleServiceManager.getInstance().getApList(wifiListCallback);
                }
            }
        }, 1200);
    }

    private void onBleConnected() {
        // A device that is neither valid nor connectable is not asked for its AP list; a made-up
        // ApItem built from the phone's current SSID is used instead, and navigation happens at
        // once.
        if (selectedDevice != null && !selectedDevice.isValid() && !selectedDevice.isConnectable()) {
            // 直接使用手机当前连接的WiFi
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

            ApItem currentApItem = new ApItem();
            currentApItem.setSsid(NetworkUtils2.getCurrentSsid());
            currentApItem.setDisplaySSID(NetworkUtils2.getCurrentSsid());
            chooseApItem(currentApItem);
            return;
        }

        LogHelper.AppLogger.log("BLE-SETUP", logTag + " getWiFiList++");
        requestWifiListDelayed();
    }

    /**
     * 获取当前已连接到的wifi
     */
    private ApItem findCurrentWifi(List<ApItem> apItemList) {
        // Returns the first AP whose SSID equals the phone's, after both are passed through
        // SsidUtils.decodeSsid and WAApplication.stripQuotes; returns null for a null or empty
        // list, a null phone SSID, or no match.
        ApItem currentApItem = null;
        if (apItemList != null && apItemList.size() > 0) {
            String tmpCurrWiFiSSID = NetworkUtils2.getCurrentSsid();
            LogHelper.AppLogger.log("BLE-SETUP", logTag + " tmpCurrWiFiSSID: " + tmpCurrWiFiSSID);
            for (ApItem apItem : apItemList) {
                String tmpSrcSSID = apItem.getSsid();
                String tmpDstSSID = SsidUtils.decodeSsid(tmpSrcSSID);
                LogHelper.AppLogger.log("BLE-SETUP", logTag + " apItem step dst ssid: " + tmpDstSSID);
                // The phone's SSID is decoded again inside the loop, reusing tmpSrcSSID, and
                // compared with this entry's decoded SSID.
                if (tmpCurrWiFiSSID != null) {
                    tmpSrcSSID = SsidUtils.decodeSsid(tmpCurrWiFiSSID);
                    if (WAApplication.stripQuotes(tmpSrcSSID).equals(WAApplication.stripQuotes(tmpDstSSID))) {
                        currentApItem = apItem;
                        break;
                    }
                }
            }
        }
        return currentApItem;
    }

    private void updateSetupButton() {
        if (deviceAdapter == null) {
            return;
        }
        ColorStateList mColor = null;
        Drawable dw = null;
        int pressColor = ThemeColors.colorActive;
        int nomalColor = ThemeColors.colorSelected;
        // -1 means nothing is selected: the button is disabled and its pressed color is set equal
        // to the normal color, so it gives no press feedback.
        if (deviceAdapter.getSelectedPosition() == -1) {
            setupButton.setEnabled(false);
            pressColor = ThemeColors.colorSelected;
        } else {
            setupButton.setEnabled(true);
        }
        mColor = SkinStrings.createColorStateList(pressColor, nomalColor);
        dw = SkinStrings.wrapDrawable(WAApplication.appResources.getDrawable(R.drawable.btn_background));

        if (mColor != null) {
            dw = SkinStrings.tintDrawable(dw, mColor);
        }

        if (dw != null && setupButton != null) {
            dw.setBounds(0, 0, dw.getMinimumWidth(), dw.getMinimumHeight());
            setupButton.setBackground(dw);
            setupButton.setTextColor(ThemeColors.colorSurface);
        }
    }

    /**
     * showLoading clears the map and the adapter before scanning; connect shows a searching dialog
     * that a 15 s timer closes if no device was found by then.
     */
    public void startScan(boolean showLoading, boolean connect) {
        if (showLoading) {
            if (deviceMap != null) {
                deviceMap.clear();
            }
            if (deviceAdapter != null) {
                deviceAdapter.clear();
            }
        }
        if (connect) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("search_Searching"));

            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (deviceFound == false) {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, "");
                    }
                }
            }, 15000);
        }
        LogHelper.AppLogger.log("BLE-SETUP", logTag + " start scan ble...");

        // Resets the round flags, so a later connection in this scan can navigate again.
        deviceFound = false;
        connecting = false;
        navigated = false;
        BleServiceManager.getInstance().searchDevices(new SearchCallback() {
            @Override
            public void onSuccess() {
                // Scan finished; the dialog is closed unless a connection is under way.
                if (!connecting) {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
                LogHelper.AppLogger.log("BLE-SETUP", logTag + "ble link scan finished.");
            }

            @Override
            public void onDeviceFound(DeviceInfo bluetoothDevice) {
                deviceFound = true;
                if (!connecting) {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
                LogHelper.AppLogger.log("BLE-SETUP", logTag + " ble scan result add: " + bluetoothDevice.getDevice().getName() + ", mac: " + SsidUtils.formatMac(bluetoothDevice.getMac()));
                addScanResult(bluetoothDevice);
            }
        });
    }

    /**
     * isValid() devices are matched against list entries by formatted MAC, others by
     * identification. A match gets the new DeviceInfo and a fresh timestamp; a new device is
     * appended and recorded in deviceMap. The merged list is then filtered by age and handed to
     * the adapter on the main thread.
     */
    private void addScanResult(DeviceInfo bluetoothDevice) {
        // Works on the adapter's own list; if that is null, a new list is built and handed over
        // later through setDevices.
        List<BLE3BluetoothItem> deviceList = deviceAdapter.getDevices();
        if (deviceList == null) {
            deviceList = new ArrayList<>();
        }
        String realMac = SsidUtils.formatMac(bluetoothDevice.getMac());
        String name = bluetoothDevice.getDevice().getName();
        // Devices without a name are dropped before any state changes.
        if (StringUtils.isEmpty(name)) {
            return;
        }
        // 判断设备是否在当前页面中是否存在
        boolean check = false;
        boolean connect = bluetoothDevice.isValid();
        int size = deviceList.size();
        for (int i = 0; i < size; i++) {
            DeviceInfo bleDeviceInfo = deviceList.get(i).bluetoothDevice;
            String tmpRealMac = SsidUtils.formatMac(bleDeviceInfo.getMac());
            if (connect) {
                if (tmpRealMac.equals(realMac)) {
                    deviceList.get(i).bluetoothDevice = bluetoothDevice;
                    deviceList.get(i).time = System.currentTimeMillis();
                    deviceList.set(i, deviceList.get(i));
                    check = true;
                    break;
                }
                // While scanning, a selected device with the same MAC is replaced by the newer
                // DeviceInfo, so setup uses the latest scan data.
                if (selectedDevice != null
                        && SsidUtils.formatMac(selectedDevice.getMac()).equals(realMac)) {
                    selectedDevice = bluetoothDevice;
                }
            } else {
                if (bluetoothDevice.getIdentification().equals(bleDeviceInfo.getIdentification())) {
                    deviceList.get(i).bluetoothDevice = bluetoothDevice;
                    deviceList.get(i).time = System.currentTimeMillis();
                    deviceList.set(i, deviceList.get(i));
                    check = true;
                    break;
                }
                if (selectedDevice != null
                        && selectedDevice.getIdentification().equals(bluetoothDevice.getIdentification())) {
                    selectedDevice = bluetoothDevice;
                }
            }

        }
        if (check == false) {
            BLE3BluetoothItem item = new BLE3BluetoothItem();
            item.bluetoothDevice = bluetoothDevice;
            item.time = System.currentTimeMillis();
            deviceList.add(item);
            // 在map 里面存预配网设备
            if (connect) {
                deviceMap.put(realMac, bluetoothDevice);
            } else {
                deviceMap.put(bluetoothDevice.getIdentification(), bluetoothDevice);
            }
            LogHelper.AppLogger.log("BLE-SETUP", logTag + " ble scan result add: " + bluetoothDevice.getDevice().getName() + ",Mac: " + realMac);
        }
        // Filtering runs on the calling thread; only the adapter update and the auto-selection are
        // posted to the main thread.
        ArrayList<BLE3BluetoothItem> recentDevices = filterRecentDevices(deviceList);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                deviceAdapter.setDevices(recentDevices);
                deviceAdapter.notifyDataSetChanged();
                // Auto-selects the first entry when nothing is selected, e.g. on the first scan
                // hit or after the selected device expired.
                if (selectedDevice == null && recentDevices != null && recentDevices.size() > 0) {
                    selectedDevice = recentDevices.get(0).bluetoothDevice;
                    deviceAdapter.setSelectedPosition(0);
                    uiHandler.sendEmptyMessage(2);
                }
            }
        });
    }

    /**
     * Keeps items seen less than 90000 ms ago: an item stamped at 100000 is kept at 185000 (85000
     * elapsed) and dropped at 191000 (91000 elapsed). Expiry is checked only when addScanResult
     * runs, and dropping the selected device clears the selection.
     */
    private ArrayList<BLE3BluetoothItem> filterRecentDevices(List<BLE3BluetoothItem> deviceList) {
        ArrayList<BLE3BluetoothItem> results = new ArrayList<>();
        if (deviceList == null) {
            return results;
        }
        for (BLE3BluetoothItem device : deviceList) {
            if (System.currentTimeMillis() - device.time < 90000) {
                results.add(device);
            } else {
                // 过期要删除
                if (selectedDevice != null && selectedDevice.getIdentification().equals(device.bluetoothDevice.getIdentification())) {
                    selectedDevice = null;
                }
            }
        }
        return results;
    }

    /**
     * 停止配网
     */
    @Override
    public void onSetupStop() {
        // Stops the scan and clears the selection, the map and the list, so a return to this page
        // starts empty.
        BleServiceManager.getInstance().stopSearch();
        selectedDevice = null;
        pendingSelect = false;
        if (deviceMap != null) {
            deviceMap.clear();
        }
        if (deviceAdapter != null) {
            deviceAdapter.clear();
        }
    }

    @Override
    public void handleBack() {
        // After stopping setup and clearing pending handler work, the activity closes if
        // UpnpDeviceManager already has devices; otherwise it goes back to the device-search step.
        super.handleBack();
        onSetupStop();
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (UpnpDeviceManager.getInstance().hasDevices()) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else {
            ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DEVICES_SEARCH);
        }
    }
}
