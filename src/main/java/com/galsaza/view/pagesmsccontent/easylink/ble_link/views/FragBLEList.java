/*
 * Scans for nearby BLE speakers, lists them, and connects to the one the user picks. The flow runs
 * from onResume: it checks location services (API 25 and up), then location permission, then
 * Bluetooth support and power, and then startScan asks BleServiceManager to search. Found devices
 * are merged into the adapter's list. Pull-to-refresh and the spinner are driven by delayed
 * uiHandler messages. The static LinkDeviceAddActivity.isStartAllowed flag lets the Bluetooth
 * check start only once per resume. A selected device is connected behind a loading dialog, and on
 * success a FragBLEInputPwd step receives it.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link.views;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lp.ble.manager.BleConnectListener;
import com.lp.ble.manager.BleServiceManager;
import com.lp.ble.manager.SearchCallback;
import com.lp.ble.packet.DeviceInfo;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.AppUtils;
import com.galsaza.view.custom_view.RefreshLayout;
import com.galsaza.view.dlg.DialogBuilder;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.ble_link.adapter.BLEDeviceListAdapter;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class FragBLEList extends FragBLEBase {

    public RefreshLayout refreshLayout;

    private ListView listView;

    private TextView hintText, divideText;

    private LinearLayout bottomLayout;

    private TextView noDeviceText;

    private BLEDeviceListAdapter deviceAdapter;

    private String logTag = " FragBLEList ";
    private BluetoothAdapter bluetoothAdapter;
    private View rootView;
    /**
     * Keyed by getIdentification(), so a later report of the same id replaces the earlier entry.
     * It is cleared when a device is chosen.
     */
    private ConcurrentHashMap<String, DeviceInfo> deviceMap = new ConcurrentHashMap<>();
    /**
     * Guards startScan so that a second searchDevices call is not issued while a search is marked
     * active. It is set in startScan and cleared by onSuccess, onResume and refreshDevices.
     */
    private boolean isRefreshing = false;
    private boolean isSearching = false;
    private DeviceInfo selectedDevice;
    /**
     * Message 2 stops the refresh spinner, and message 1 starts a new scan. Every message,
     * whatever its code, clears isSearching. The handler is built with no looper argument, so it
     * uses the looper of the thread that creates the fragment.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isSearching = false;
            if (msg.what == 2 && refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            // The spinner is stopped before this check, but no scan is started once the fragment
            // is detached.
            if (getActivity() == null) return;
            if (msg.what == 1) {
                startScan();
            }
        }
    };


    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_ble_list, null);
        initViews();
        bindListeners();
        setupFlow();

        bindHeaderEvents(rootView);
        return rootView;
    }

    boolean isResumed = true;

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        // Resets the guard so that a search interrupted by onPause, which never reached onSuccess,
        // does not block startScan.
        isRefreshing = false;
        // Lets the permission path below start the Bluetooth check; whichever path starts it sets
        // the flag back to false.
        LinkDeviceAddActivity.isStartAllowed = true;
        // On API 25 and above, location services must be on first; otherwise a dialog offers the
        // system settings. Older versions go straight to the permission check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            requestLocationIfEnabled(getActivity());

        }else
            checkLocationPermission();
    }

    public void initViews() {
        refreshLayout = (RefreshLayout) rootView.findViewById(R.id.swipe_layout);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        hintText = (TextView) rootView.findViewById(R.id.txt_hint);
        divideText = (TextView) rootView.findViewById(R.id.txt_divide);
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.layout_bottom);
        noDeviceText = (TextView) rootView.findViewById(R.id.tv_no_found);
        // The adapter starts empty, and onDeviceFound later hands it the merged list.
        deviceAdapter = new BLEDeviceListAdapter(getActivity(), new ArrayList<DeviceInfo>());
        listView.setAdapter(deviceAdapter);
        String title = SkinStrings.getString("BLE_DEVICE_LIST");
        setHeaderTitle(rootView, title);
        hintText.setText(SkinStrings.getString("BLE_Finding_Speakers_for_set_up_"));
        showBackButton(rootView, true);
        showExitButton(rootView, false);
        applyHeaderSkin(rootView);

        initData();
    }

    private void initData() {
    }

    public void setupFlow() {

    }

    private void checkBluetoothAndScan() {
        // The checks run in order: BLE hardware, API 21, then the Bluetooth adapter. The first
        // failure shows a toast and stops, so no scan starts.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("content_Fail"));
            return;
        }

        if (Build.VERSION.SDK_INT < 21) {
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("content_Fail"));
            return;
        }
        if (getActivity() == null) return;
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("content_Fail"));
            return;
        }
        enableBluetooth();
    }


    public void bindListeners() {

        refreshLayout.setOnRefreshListener(this::refreshDevices);

        deviceAdapter.setOnDeviceSelectedListener(this::onDeviceSelected);

        if (noDeviceText != null) {
            noDeviceText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_SELECT_DEVICE);
                }
            });
        }
    }

    /**
     * Stops the current search and clears the guard. A new scan then starts after 2000 ms (message
     * 1), and the spinner is stopped after 5000 ms at the latest (message 2), or earlier when a
     * device is found.
     */
    private void refreshDevices() {
        BleServiceManager.getInstance().stopSearch();
        isSearching = true;
        isRefreshing = false;
        uiHandler.sendEmptyMessageDelayed(2, 5000);
        uiHandler.sendEmptyMessageDelayed(1, 2000);
    }


    /**
     * Stops the search before anything else, so scan results do not arrive while connecting.
     */
    private void onDeviceSelected(DeviceInfo device) {
        BleServiceManager.getInstance().stopSearch();
        if (device == null) {
            LogHelper.AppLogger.log("BLE-SETUP", logTag + "找不到这个设备");
            return;
        }
        LogHelper.AppLogger.log("BLE-SETUP", logTag + "selected BLEDeviceEntity name-> " + device.getDevice().getName() + ", address-> " + device.getDevice().getAddress());
        // Drops pending restart and spinner messages so that a queued message 1 cannot start a
        // scan during the connection.
        uiHandler.removeCallbacksAndMessages(null);
        if (deviceMap != null) {
            deviceMap.clear();
        }
        connectDevice(device);

    }

    /**
     * Stores the device for the success callback and shows a loading dialog. A runnable hides that
     * dialog after 30 seconds; every connection callback also hides it, which may happen sooner.
     */
    private void connectDevice(final DeviceInfo selectedDeviceEntity) {
        BleServiceManager.getInstance().stopSearch();
        this.selectedDevice = selectedDeviceEntity;
        //add loading
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, null);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //remove loading
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

            }
        }, 30 * 1000);


        //connect
        BleServiceManager.getInstance().connectDevice(selectedDeviceEntity, new BleConnectListener() {

            @Override
            public void onFailed(int isChanged, String mac) {
                LogHelper.AppLogger.log("BLE-SETUP", "onFailed");

                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

            }

            @Override
            public void onStartConnect() {

                LogHelper.AppLogger.log("BLE-SETUP", "onStartConnect");
            }

            @Override
            public void onConnectFail(Exception e) {
                LogHelper.AppLogger.log("BLE-SETUP", "onConnectFail");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }

            @Override
            public void onConnectSuccess(BluetoothGatt gatt, int status) {
                LogHelper.AppLogger.log("BLE-SETUP", "onConnectSuccess");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                // Checked after hiding the dialog, so a detached fragment does not try to switch
                // steps.
                if (getActivity() == null) return;
                FragBLEInputPwd fragmentEntity = new FragBLEInputPwd();

                fragmentEntity.setBleClient(selectedDevice);
                ((LinkDeviceAddActivity) getActivity()).replaceFragment(fragmentEntity, true);
            }

            @Override
            public void onDisConnected(boolean isActive, BluetoothGatt gatt, int status) {
                LogHelper.AppLogger.log("BLE-SETUP", "onDisConnected");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        });
    }


    @Override
    public void onBack() {
        super.onBack();
        if (getActivity() == null) return;
        FragmentSwitcher.popBackStack(getActivity());
    }

    @Override
    public void onExit() {
        super.onExit();
        if (getActivity() != null)
            getActivity().finish();
    }


    /**
     * Search callbacks: onSuccess marks the search as finished, and onDeviceFound merges each
     * result into the list shown.
     */
    private SearchCallback scanCallback = new SearchCallback() {

        @Override
        public void onSuccess() {
            uiHandler.sendEmptyMessage(2);
            isSearching = false;
            isRefreshing = false;
        }

        @Override
        public void onDeviceFound(DeviceInfo device) {
            // Any found device stops the spinner early, without waiting for the 5-second message.
            uiHandler.sendEmptyMessage(2);
            // Works on the adapter's own list. An entry matches when its identification contains
            // the new one as a substring, and a match is replaced in place so it keeps its
            // position. For example, a list holding "A" and "B" that receives a new "B" still has
            // two rows, with the second row replaced; a new "C" is appended as a third row.
            ArrayList<DeviceInfo> list = deviceAdapter.getDevices();
            if (list == null) {
                list = new ArrayList<DeviceInfo>();
            }
            deviceMap.put(device.getIdentification(), device);
            int size = list.size();
            boolean isExist = false;
            for (int i = 0; i < size; i++) {
                if (list.get(i).getIdentification().contains(device.getIdentification())) {
                    isExist = true;
                    list.set(i, device);
                    break;
                }
            }
            if (!isExist) {
                list.add(device);
            }
            ArrayList<DeviceInfo> finalList = list;
            // The adapter update is posted to uiHandler, so it runs on the handler's thread rather
            // than inside the callback.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    deviceAdapter.setDevices(finalList);
                    deviceAdapter.notifyDataSetChanged();

                }
            });
        }

    };


    private void startScan() {

        // Does nothing silently if a search is already marked active or Bluetooth is off or not
        // yet looked up.
        if (!isRefreshing && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {

            isRefreshing = true;
            BleServiceManager.getInstance().searchDevices(scanCallback);
        }
    }

    /**
     * On API 23 and above, a missing permission is requested with code 1, and the answer arrives
     * in onRequestPermissionsResult. If it is already granted, the Bluetooth check starts at most
     * once per resume. Below API 23 the check starts directly.
     */
    private void checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION);


                LogHelper.AppLogger.log("Location", "FragBLEList:"
                        + "requestBLEPermison" + ": " + "notDetermined");
                ActivityCompat
                        .requestPermissions(
                                getActivity(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                1);

            } else {
                if (getActivity() == null) {
                    return;
                } else {
                    if (LinkDeviceAddActivity.isStartAllowed) {
                        checkBluetoothAndScan();
                        LinkDeviceAddActivity.isStartAllowed = false;
                    }
                }
            }
        } else if (getActivity() != null) {

            if (LinkDeviceAddActivity.isStartAllowed) {
                checkBluetoothAndScan();
                LinkDeviceAddActivity.isStartAllowed = false;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:// Location Permission
                // The value 0 equals PackageManager.PERMISSION_GRANTED. When the user denies, the
                // result is only logged and no scan starts, so the list stays empty.
                if (grantResults.length > 0 && grantResults[0] == 0) // 允许
                {
                    LogHelper.AppLogger.log("Location", "FragBLEList:"
                            + "onRequestPermissionsResult" + ": " + "authorized");
                    if (getActivity() != null) {

                        if (LinkDeviceAddActivity.isStartAllowed) {
                            checkBluetoothAndScan();
                            LinkDeviceAddActivity.isStartAllowed = false;
                        }
                    }
                } else // 拒绝
                {
                    LogHelper.AppLogger.log("Location", "FragBLEList:"
                            + "onRequestPermissionsResult" + ": " + "denied");
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1 here is the enable-Bluetooth request from enableBluetooth, not the permission
        // request that shares the number. If the user refuses, the fragment is popped. Code 1259
        // is the return from location settings, and location services are checked again.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    getActivity().runOnUiThread(this::onBluetoothEnabled);
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
            case 1259:
                if (isLocationEnabled(getActivity())) {
                    checkLocationPermission();
                } else {
                    onBack();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;

        }
    }

    private void onBluetoothEnabled() {
        if (getActivity() != null) {
            startScan();
        }

    }

    /**
     * If Bluetooth is off, the user is asked to turn it on and the scan waits for
     * onActivityResult. Otherwise scanning starts immediately.
     */
    private void enableBluetooth() {
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            } else {
                startScan();
            }
        }
    }

    /**
     * Stops the search and drops a pending restart so that no scan begins while paused. A pending
     * message 2 is left, so the spinner still stops.
     */
    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
        BleServiceManager.getInstance().stopSearch();
        uiHandler.removeMessages(1);

    }

    private boolean isLocationEnabled(Context context) {
        if (getActivity() == null) return false;

        return AppUtils.isGpsEnabled(context);
    }

    private void requestLocationIfEnabled(Context context) {
        if (getActivity() == null) return;
        if (AppUtils.isGpsEnabled(context)) {
            checkLocationPermission();
        } else {
            showLocationDialog();
        }
    }

    /**
     * Deny goes back the same way as onBack. Allow opens the system location settings with request
     * code 1259, and the result is handled in onActivityResult.
     */
    public void showLocationDialog() {

        final DialogBuilder builder = new DialogBuilder(getActivity());
        builder.create();
        String text = "Allow the app to access device's location?";
        text = SkinStrings.getString(text);
        builder.setMessage(text);
        text = "ALLOW";
        text = SkinStrings.getString(text);
        String denyText = "DENY";
        denyText = SkinStrings.getString(denyText);
        builder.setButtons(text, denyText);
        builder.setCallback(new DialogBuilder.DialogCallback() {
            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
                onBack();
            }

            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 1259);
            }
        });
        builder.show();
    }


}
