/*
 * Reads the phone's current Wi-Fi network, looks up its stored password and sends both to the
 * chosen speaker over BLE. It then turns the speaker's answer into one outcome. Every callback
 * goes through finish, and the done flag lets only the first real result move the page on: success
 * opens the BLE success step, and anything else opens the connect-failed page with a reason and
 * the device.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_2.ui;

import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.database.WifiPasswordStore;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.lp.ble.manager.BLEConnectApResult;
import com.lp.ble.manager.BleServiceManager;
import com.lp.ble.manager.ConnectCallback;
import com.lp.ble.packet.DeviceInfo;

/**
 * Sends the phone's Wi-Fi network and its stored password to the speaker over BLE and waits for
 * the speaker's answer: success shows the BLE success step, any failure the connect-failed page.
 */
public class FragBLELink2Connecting extends FragBLELink2Base {

    private DeviceInfo device;
    /**
     * Becomes true once an outcome is shown, so later callbacks from the same send are dropped.
     */
    private boolean done;

    public void setDevice(DeviceInfo device) {
        this.device = device;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflateStep(inflater, "adddevice_Connecting", "adddevice_Connecting_the_speaker_to_Wi_Fi");
        showStepProgress(rootView);
        // The send starts as soon as the view is built, so each rebuild of the view sends again.
        sendWifiConfig();
        return rootView;
    }

    private void sendWifiConfig() {
        WifiInfo wifiInfo = NetworkUtils2.getCurrentWifiInfo();
        // With no Wi-Fi info the SSID is empty, and the password is looked up for that empty name.
        final String ssid = wifiInfo == null ? "" : wifiInfo.getSSID();
        String password = new WifiPasswordStore(getActivity()).getPassword(ssid);
        // Cleared before each send so a new attempt can show its own outcome.
        done = false;
        BleServiceManager.getInstance().sendWifiConfig(NetworkUtils2.formatSsid(ssid), password, "", "", new ConnectCallback() {
            @Override
            public void onConnectResult(BLEConnectApResult result, String message) {
                // START only marks that the speaker began joining, so it is not an outcome and
                // done stays false.
                if (result == BLEConnectApResult.LP_CONNECT_AP_START) {
                    return;
                }
                if (result == BLEConnectApResult.LP_CONNECT_AP_SUCCESS) {
                    finish(null);
                } else {
                    // Any result other than success becomes a failure, with the enum constant's
                    // name as the reason shown.
                    finish(result.name());
                }
            }

            @Override
            public void onError(Exception e) {
                // An exception without a message is described by its toString instead.
                finish(e.getMessage() != null ? e.getMessage() : e.toString());
            }
        });
    }

    /**
     * Shows the outcome once: null is success, else the failure reason.
     */
    private void finish(final String failure) {
        // When the page is detached, the outcome is dropped and done stays false.
        if (done || getActivity() == null) {
            return;
        }
        done = true;
        final LinkDeviceAddActivity activity = (LinkDeviceAddActivity) getActivity();
        // runOnUiThread moves the page change onto the UI thread, whichever thread the BLE
        // callback arrived on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    activity.showStep(LinkDeviceAddActivity.STEPLINK.LINK_BLE_SUCCESS, false);
                } else {
                    FragBLELink2ConnectFailed frag = new FragBLELink2ConnectFailed();
                    frag.setFailureReason(failure);
                    frag.setBleDevice(device);
                    activity.replaceFragment(frag, true);
                }
            }
        });
    }
}
