/*
 * Shared base for the BLE setup screens: it takes the user through the location service, the
 * location permission and Bluetooth being switched on, then calls the onBleReady hook. The chain
 * starts at ensureLocationPermission and runs through checkLocationService,
 * requestLocationPermission, startBleSetup and enableBluetooth; the permission prompt and the
 * Bluetooth and location-settings screens resume it via onRequestPermissionsResult and
 * onActivityResult. The static LinkDeviceAddActivity.isStartAllowed flag gates the start, so setup
 * runs once each time that flag is set. The empty initViews, bindListeners, applyFonts and
 * onSetupStop methods are hooks for subclasses.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_3;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalsabex.SkinStrings;
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.AppUtils;
import com.galsaza.view.dlg.DialogBuilder;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.model.EasyLinkProduct;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;

public class FragBLELink3Base extends FragEasyLinkBackBase {

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Subclasses assign their own name before calling super.onCreate, so the creation log line
     * carries it.
     */
    public String logTag = "FragBLELink3Base";
    /**
     * Background target for applyBackground, which skips while this is null.
     */
    protected View rootView;

    public static EasyLinkProduct directEzHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.log("BLE-SETUP", logTag + " onCreate");
    }


    public void initViews() {
    }

    public void bindListeners() {
    }

    public void applyFonts() {
    }


    /**
     * The error-screen subclasses override this to skin their own views instead.
     */
    public void refreshBackground() {
        applyBackground();
    }


    public void onBleReady() {
    }

    public void onSetupStop() {
    }


    @Override
    public void onResume() {
        super.onResume();
    }



    private void applyBackground() {
        if (rootView == null) {
            return;
        }
        // Only replaces the background when the skin supplies this drawable, so a missing entry
        // keeps the layout's own background.
        Drawable d = SkinStrings.getDrawable("network_background_n");
        if (d != null) {
            rootView.setBackground(d);
        }

    }

    @Override
    protected void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        // Hides the keyboard only while the input method is active; HIDE_NOT_ALWAYS leaves it up
        // when the user opened it explicitly.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean isOpen = imm.isActive();
        if (isOpen & (imm != null)) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);//关闭软键盘
        }
    }


    protected void ensureLocationPermission() {
        // On API 25 and later the location service is checked first and may lead to the settings
        // dialog; older versions go straight to the permission step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            checkLocationService(getActivity());
        } else {
            requestLocationPermission();
        }
    }

    private void initBluetoothAdapter() {
        // BluetoothManager.getAdapter returns null on hardware without Bluetooth, which
        // startBleSetup checks right after this call.
        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Each failed precondition (no BLE feature, API below 21, no adapter) shows the same failure
     * toast and stops; otherwise enabling Bluetooth continues the chain.
     */
    private void startBleSetup() {
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("content_Fail"));
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("content_Fail"));
            return;
        }
        initBluetoothAdapter();
        if (bluetoothAdapter == null) {
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("content_Fail"));
            return;
        }
        enableBluetooth();
    }

    private void checkLocationService(Context context) {
        if (getActivity() == null) {
            return;
        }
        // With location on, the permission step follows; with it off, the dialog lets the user go
        // back or open the location settings, whose return is handled under request code 1259.
        boolean isSupport = AppUtils.isGpsEnabled(context);
        if (isSupport) {
            requestLocationPermission();
        } else {
            showLocationDialog();
        }
    }

    private void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 1 here belongs to the permission prompt; the activity-result code 1
            // used for Bluetooth travels through a separate callback, so the two do not collide.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                AppLogger.log("Location", "FragBLELink3Base:requestBLEPermison: notDetermined");
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
            } else {
                if (getActivity() != null) {
                    // One-shot gate: the flag is cleared after starting, so later passes through
                    // this method, the permission result or the settings return do not start setup
                    // again until the activity sets it anew.
                    if (LinkDeviceAddActivity.isStartAllowed) {
                        startBleSetup();
                        LinkDeviceAddActivity.isStartAllowed = false;
                    }
                }
            }
        } else {
            // Before API 23 the permission is granted at install time, so only the start gate is
            // checked.
            if (getActivity() != null) {
                if (LinkDeviceAddActivity.isStartAllowed) {
                    startBleSetup();
                    LinkDeviceAddActivity.isStartAllowed = false;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // An empty result array, as on a cancelled prompt, is handled like a denial, which
            // only logs and leaves the screen as it is.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppLogger.log("Location", "FragBLELink3Base:onRequestPermissionsResult: authorized");
                if (getActivity() != null) {
                    if (LinkDeviceAddActivity.isStartAllowed) {
                        startBleSetup();
                        LinkDeviceAddActivity.isStartAllowed = false;
                    }
                }
            } else {
                AppLogger.log("Location", "FragBLELink3Base:onRequestPermissionsResult: denied");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1：请求打开蓝牙；1259：从定位设置页返回
        if (requestCode == 1) {
            // RESULT_OK means the user turned Bluetooth on.
            if (resultCode == Activity.RESULT_OK) {
                // runOnUiThread runs the body at once when already on the main thread;
                // onBluetoothReady then drops the call if the fragment has lost its activity.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onBluetoothReady();
                    }
                });
            } else {
                // Declining to turn Bluetooth on leaves this step by popping the fragment back
                // stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        } else if (requestCode == 1259) {
            // Returning from location settings re-checks the service: if it is now on, the
            // permission step resumes; if not, the flow goes back.
            boolean isLocationEnable = this.isLocationEnabled(getActivity());
            if (isLocationEnable) {
                requestLocationPermission();
            } else {
                goBack();
            }
        }

    }

    private void onBluetoothReady() {
        if (getActivity() == null) {
            return;
        }
        onBleReady();
    }

    private boolean isLocationEnabled(Context context) {
        if (getActivity() == null) {
            return false;
        }
        return AppUtils.isGpsEnabled(context);
    }

    private void enableBluetooth() {
        // A disabled adapter is handed to the system enable prompt with request code 1, picked up
        // in onActivityResult; an enabled one goes straight to the hook.
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            } else {
                onBleReady();
            }
        }
    }

    /**
     * The confirm callback dismisses and goes back; the cancel callback opens the system location
     * settings with request code 1259, so onActivityResult can re-check on return.
     */
    public void showLocationDialog() {
        DialogBuilder builder = new DialogBuilder(getActivity());
        builder.create();
        builder.setMessage(SkinStrings.getString("adddevice_Allow_to_access_your_location_while_you_are_using_the_app_"));
        builder.setButtons(SkinStrings.getString("adddevice_Allow"), SkinStrings.getString("adddevice_Don_t_Allow"));
        builder.setCallback(new DialogBuilder.DialogCallback() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                goBack();
            }

            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 1259);
            }
        });
        builder.show();
    }


}
