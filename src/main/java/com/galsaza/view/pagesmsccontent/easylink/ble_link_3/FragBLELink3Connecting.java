/*
 * Shows the wait page while Wi-Fi credentials are sent to the device over BLE and then waits for
 * the device to show up on the network. On resume it sends the configuration once, through one of
 * two BLE stacks, and starts a 90-second watch. The shared connectCallback reads the device's JSON
 * reply. On success a second timer polls every second for the device by uuid or ip. Timer and
 * callback results arrive as messages on the handler, which swaps this fragment for the success,
 * failed or network-error page. The host sets the credentials, ApItem and BLE device before the
 * page is resumed.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_3;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lp.ble.manager.ApItem;
import com.lp.ble.manager.BLEConnectApResult;
import com.lp.ble.manager.BleServiceManager;
import com.lp.ble.manager.ConnectCallback;
import com.lp.ble.packet.DeviceInfo;
import com.lp.ble.service.BleProvisionManager;
import com.zalsabex.SkinStrings;
import com.zalsabex.font.LPFontUtils;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.SlaveDeviceManager;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.view.custom_view.RaceLamp;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.AppConfig;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device Setup Step BLE-3: BLE Connecting
 */
public class FragBLELink3Connecting extends FragBLELink3Base {
    /**
     * These four fields are filled by the setters below before resume; both send paths read them.
     */
    private String ssid;
    private String password;
    private ApItem apItem;
    private DeviceInfo bleDevice;

    public void setCredentials(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    public void setApItem(ApItem item) {
        this.apItem = item;
    }

    public void setBleDevice(DeviceInfo device) {
        this.bleDevice = device;
    }

    /**
     * Taken from the connect result when the device
     * has joined the network
     */
    String deviceIp;
    /**
     * Both identifiers are also handed to the network-error page so it can keep looking for the
     * same device.
     */
    String deviceUuid;

    /**
     * whether the connect is started
     */
    private boolean connectStarted = false;

    /**
     * Using to watch total timeout
     */
    private Timer timeoutTimer;

    /**
     * Using for scan device after connect success
     */
    private Timer scanTimer;

    /**
     * errorCode is set by the callback and scan paths, and onBluetoothReady maps it to
     * errorMessage. Both go to the failure page.
     */
    String errorMessage = "";
    int errorCode = 0;

    RaceLamp raceWave;
    TextView labelOne;
    TextView labelTwo;
    Button cancelButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logTag = "FragBLELink3Connecting";
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_blelink3_connecting, null);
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
        raceWave = (RaceLamp) rootView.findViewById(R.id.race_wave);
        labelOne = (TextView) rootView.findViewById(R.id.tv_label1);
        labelTwo = (TextView) rootView.findViewById(R.id.tv_label2);
        cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);

        labelOne.setText(SkinStrings.getString("adddevice_Connecting___"));
        labelTwo.setText(SkinStrings.getString("newadddevice_Please_wait_while_the_connection_is_completed__This_might_take_a_minute_"));
        cancelButton.setText(SkinStrings.getString("adddevice_Cancel"));

        setPageTitle(rootView, SkinStrings.getString("adddevice_Please_wait"));
        setBackVisible(rootView, false);
        setCloseVisible(rootView, true);
        setNextVisible(rootView, false);

    }

    @Override
    public void bindListeners() {
        super.bindListeners();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel disconnects the BLE stacks and stops both timers, so no later message can
                // move the user off the page they go to.
                initBluetoothAdapter();
                cancelTimeoutWatch();
                cancelScanTimer();

                // If devices are already known, the whole add flow closes; otherwise the user
                // returns to the device search step.
                if (UpnpDeviceManager.getInstance().hasDevices()) {
                    if (getActivity() != null)
                        getActivity().finish();
                } else {
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DEVICES_SEARCH);
                }
            }
        });
    }

    @Override
    public void refreshBackground() {
        super.refreshBackground();
        setPageBackground(rootView);
        applyBackground();
    }

    @Override
    public void applyFonts() {
        LPFontUtils.getInstance().applyTextStyle(labelOne, LPFontUtils.LP_Enum_Text_Type.Text_Body_Title);
        LPFontUtils.getInstance().applyTextStyle(labelTwo, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
        LPFontUtils.getInstance().applyTextStyle(cancelButton, LPFontUtils.LP_Enum_Text_Type.Text_Button);
    }

    private void applyBackground() {
        if (labelOne != null)
            labelOne.setTextColor(config.ThemeColors.colorBorder);

        if (labelTwo != null)
            labelTwo.setTextColor(config.ThemeColors.colorMuted);

        // The waiting animation takes the theme tint.
        raceWave.setColor(config.ThemeColors.colorTint);

        Drawable btnBackground = WAApplication.instance.getResources().getDrawable(R.drawable.btn_background);
        Drawable stateDrawale = SkinStrings.wrapDrawable(btnBackground);
        ColorStateList colors = SkinStrings.createColorStateList(config.ThemeColors.colorActive, config.ThemeColors.colorSelected);
        stateDrawale = SkinStrings.tintDrawable(stateDrawale, colors);

        if (btnBackground != null) {
            cancelButton.setBackground(stateDrawale);
            cancelButton.setTextColor(config.ThemeColors.colorSurface);
        }


    }

    @Override
    public void onDestroy() {
        // Both timers run on their own threads, so they are stopped here to keep them from posting
        // messages after the page is gone.
        cancelTimeoutWatch();
        cancelScanTimer();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a connect success, until the scan times out, nothing is sent or watched again.
        if (deviceIp != null && !scanFinished)
            return;
        // Setup is sent only once, and until a connect succeeds the timeout watch restarts on
        // every resume. The 90 seconds therefore count from the latest resume.
        startBleSetup();
        // This call (re)starts the 90-second timeout watch, cancelling any earlier one.
        requestLocationPermission();
    }

    private void initBluetoothAdapter() {
        // Nothing is disconnected when the page is not hosted by LinkDeviceAddActivity.
        if (getActivity() == null)
            return;
        else if (!(getActivity() instanceof LinkDeviceAddActivity))
            return;

        // The Zentalia stack is disconnected only when it is enabled; the other BLE manager is
        // always disconnected.
        if (AppConfig.useZentaliaBleManager) {
            BleProvisionManager.getInstance().disconnect();
        }

        BleServiceManager.getInstance().disconnect();
    }

    /**
     * Starts sending the Wi-Fi configuration, only once
     * until the flow is reset
     */
    private void startBleSetup() {
        // After a success or a reported failure this flag is cleared. A later resume then sends
        // the configuration again, unless the connect succeeded and its scan has not timed out.
        if (connectStarted)
            return;
        // The flag is set before sending, so a second resume while the request is pending does not
        // resend.
        connectStarted = true;
        enableBluetooth();
    }

    /**
     * Watches the total timeout and reports a failure
     * once 90 seconds have passed.
     */
    private void requestLocationPermission() {
        // Only one watch runs at a time; the old timer is cancelled before a new one is made.
        if (timeoutTimer != null)
            timeoutTimer.cancel();
        final long startTime = System.currentTimeMillis();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Checks start at once and repeat every 2 seconds, and the elapsed time must
                // exceed 90000 ms. The failure therefore fires between about 90 and 92 seconds.
                // This path skips reportFailure, so connectStarted stays true.
                if (System.currentTimeMillis() - startTime > 90 * 1000) {
                    timeoutTimer.cancel();
                    handler.sendEmptyMessage(MSG_CONNECT_FAILED);
                }
            }
        }, 0, 2 * 1000);
    }

    /**
     * Sends the Wi-Fi credentials to the device over BLE.
     *
     */
    private void enableBluetooth() {
        // With no ApItem set, an empty one is used so the log and the auth and encryption reads
        // have an object.
        if (apItem == null)
            apItem = new ApItem();

        LogHelper.info("BLE-SETUP", "startConnect++ " + apItem.getDisplaySSID());

        // The flag selects which BLE stack sends the configuration. The Zentalia stack takes the
        // whole ApItem, while the other takes the SSID from setCredentials plus the auth and
        // encryption values from apItem.
        if (AppConfig.useZentaliaBleManager)
            BleProvisionManager.getInstance().connectWlan(apItem, password, connectCallback);
        else
            BleServiceManager.getInstance().sendWifiConfig(ssid, password, apItem.getAuth(), apItem.getEncry(), connectCallback);
    }

    /**
     * Maps errorCode 1 to 7 to a localized message and logs both. For example, 4 gives the
     * wrong-password text. A code of 0 or an unknown code leaves errorMessage as it was, "" at
     * first.
     */
    private void onBluetoothReady() {
        switch (errorCode) {
            case 1:
                errorMessage = SkinStrings.getString("BLE_Have_not_scanned__the_specified_SSID");
                break;
            case 2:
                errorMessage = SkinStrings.getString("BLE_WIFI_connection_timeout");
                break;
            case 3:
                errorMessage = SkinStrings.getString("BLE_DHCP_timeout");
                break;
            case 4:
                errorMessage = SkinStrings.getString("BLE_The_password_you_entered_is_incorrect");
                break;
            case 5:
                errorMessage = SkinStrings.getString("BLE_Unsupported_router_encryption_protocol");
                break;
            case 6:
                errorMessage = SkinStrings.getString("BLE_Parameter_error");
                break;
            case 7:
                errorMessage = SkinStrings.getString("BLE_Other_errors");
                break;
            default:
                break;
        }

        LogHelper.error("BLE-SETUP", "the errorCode:" + errorCode + ", errorMessage: " + errorMessage);
    }

    /**
     * A reply other than success or wrong password is only logged, and the timeout watch keeps
     * running.
     */
    ConnectCallback connectCallback = new ConnectCallback() {
        @Override
        public void onConnectResult(BLEConnectApResult result, String msg) {
            LogHelper.info("BLE-SETUP", "LPConnectResult: " + result.name() + ", body: " + msg);

            if (result == BLEConnectApResult.LP_CONNECT_AP_SUCCESS) {
                try {
                    JSONObject bodyObj = new JSONObject(msg);
                    String code = "", ip = "", uuid = "";
                    // A missing "code" key leaves code as "", which is not "0", so the reply is
                    // treated as error 7.
                    if (bodyObj.has("code")) {
                        code = bodyObj.getString("code");
                    }

                    if (code.equals("0")) {
                        if (bodyObj.has("IP")) {
                            ip = bodyObj.getString("IP");
                        }

                        // Lower-case keys are read after upper-case ones and win. For example,
                        // {"code":"0","IP":"a","ip":"b"} gives ip "b".
                        if (bodyObj.has("ip")) {
                            ip = bodyObj.getString("ip");
                        }

                        if (bodyObj.has("UUID")) {
                            uuid = bodyObj.getString("UUID");
                        }

                        if (bodyObj.has("uuid")) {
                            uuid = bodyObj.getString("uuid");
                        }

                        // A reply with neither uuid nor ip is ignored, and the result is left to
                        // the timeout watch.
                        if (!TextUtils.isEmpty(uuid)) {
                            onConnectSuccess(ip, uuid);
                        } else if (!TextUtils.isEmpty(ip)) {
                            onConnectSuccess(ip, uuid);
                        }

                    } else {
                        errorCode = 7;
                        onBluetoothReady();
                        reportFailure();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (result == BLEConnectApResult.LP_CONNECT_AP_PASSWORD_ERROR) {
                errorCode = 4;
                onBluetoothReady();
                reportFailure();
            }
        }

        @Override
        public void onError(Exception ex) {
            LogHelper.error("BLE-SETUP", logTag + " connectBLEDevice:LPConnectFailed: " + ex.getLocalizedMessage());
            // Code 0 matches no case, so the failure page gets whatever errorMessage already held.
            errorCode = 0;
            onBluetoothReady();
            reportFailure();
        }
    };

    /**
     * Will be called when connect & configure bluetooth device succeed
     */
    private void onConnectSuccess(String ip, String uuid) {
        // Clearing the flag lets a later resume send the configuration again once the scan has
        // timed out.
        connectStarted = false;
        this.deviceIp = ip;
        this.deviceUuid = uuid;

        // The send timeout is stopped so it can't report failure while the device is being looked
        // for.
        cancelTimeoutWatch();
        // start find device with uuid and intent ip
        startScanDevice(ip, uuid);
    }

    /**
     * cancel timeout watch
     */
    private void cancelTimeoutWatch() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Stops the flow and shows the failure page
     */
    private void reportFailure() {
        // A page that is not visible does nothing here: the flag stays set and the timeout watch
        // keeps running.
        if (!isVisible())
            return;
        connectStarted = false;
        cancelTimeoutWatch();
        handler.sendEmptyMessage(MSG_CONNECT_FAILED);
    }

    /**
     * False while the scan after a successful connect is running and true once it has timed out.
     * onResume reads it to decide whether to start again.
     */
    boolean scanFinished = false;

    private void cancelScanTimer() {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
    }

    private void handleScanTimeout() {
        if (getActivity() == null)
            return;

        cancelScanTimer();
        scanFinished = true;
        String ssid = NetworkUtils2.getCurrentSsid();
        // If the phone is on the target network, the device joined but was never found, so a
        // generic failure is reported. Otherwise the phone is elsewhere and MSG_SSID_NOT_MATCH is
        // sent.
        if (ssid.equals(apItem.getDisplaySSID())) {
            errorCode = 7;
            onBluetoothReady();
            reportFailure();
        } else {
            handler.sendEmptyMessage(MSG_SSID_NOT_MATCH);
        }
    }

    private void startScanDevice(final String ip, final String uuid) {
        if (scanTimer != null)
            scanTimer.cancel();
        // A new scan marks itself unfinished, so onResume won't restart setup while it runs.
        scanFinished = false;

        String currentSsid = NetworkUtils2.getCurrentSsid();
        // When the phone is not on the target network, all devices are disconnected and the
        // calling thread is then blocked for 3 seconds before polling starts.
        if (!currentSsid.equals(apItem.getDisplaySSID())) {
            WAApplication.disconnectAllDevices();

            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        final long startTime = System.currentTimeMillis();
        scanTimer = new Timer();
        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Polling starts after 500 ms and repeats every second. After 90 seconds without a
                // match the scan gives up.
                if (System.currentTimeMillis() - startTime > 90 * 1000) {
                    handleScanTimeout();
                    return;
                }

                // The uuid is tried first and the ip second in the UPnP list. The slave list is
                // searched by uuid only.
                DeviceItem item = UpnpDeviceManager.getInstance().findDeviceByUuid(uuid);
                if (item == null) {
                    item = UpnpDeviceManager.getInstance().findDeviceByIp(ip);
                }
                if (item != null) {
                    if (getActivity() == null)
                        return;
                    ((LinkDeviceAddActivity) getActivity()).setCurrentDevice(item);
                    onDeviceFound();
                } else {
                    item = SlaveDeviceManager.getInstance().getDeviceByUuid(uuid);
                    if (item != null && getActivity() != null && getActivity() instanceof LinkDeviceAddActivity) {
                        ((LinkDeviceAddActivity) getActivity()).setCurrentDevice(item);
                        onDeviceFound();
                    }
                }
            }
        }, 500, 1000);
    }

    private void onDeviceFound() {
        cancelScanTimer();
        // After a match the success message is posted 3 seconds later on the handler's thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MSG_SUCCESS);
            }
        }, 3000);

    }

    /**
     * MSG_TIME_OUT and MSG_SSID_NOT_MATCH share the value -2, so both are handled by the first
     * case of the switch.
     */
    private final static int MSG_TIME_OUT = -2;
    private final static int MSG_FINISHED = -1;
    private final static int MSG_SUCCESS = 2;
    private final static int MSG_CONNECT_FAILED = 3;
    private final static int MSG_SSID_NOT_MATCH = -2;
    /**
     * The handler is bound to the thread that creates the fragment, so page changes requested from
     * timer threads run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TIME_OUT: {
                    if (AppConfig.useZentaliaBleManager)
                        BleProvisionManager.getInstance().disconnect();
                    BleServiceManager.getInstance().disconnect();

                    // The network-error page gets the access point, the password and the target ip
                    // and uuid.
                    FragBLELink3ConnectErrorNetwork frag = new FragBLELink3ConnectErrorNetwork();
                    frag.setApInfo(apItem, password);
                    frag.setTargetCredentials(deviceIp, deviceUuid);
                    ((LinkDeviceAddActivity) getActivity()).replaceFragment(frag, true);
                }
                break;
                case MSG_CONNECT_FAILED: {
                    if (getActivity() == null)
                        return;
                    // The failure page gets the ApItem, the BLE device, the localized message
                    // through setPassword, and the numeric code.
                    FragBLELink3ConnectFailed frag = new FragBLELink3ConnectFailed();
                    frag.setApItem(apItem);
                    frag.setDevice(bleDevice);
                    frag.setPassword(errorMessage);
                    frag.setErrorCode(errorCode);
                    ((LinkDeviceAddActivity) getActivity()).replaceFragment(frag, true);
                }
                break;
                case MSG_SUCCESS: {
                    // isAdded guards against replacing fragments after this page has been detached
                    // during the 3-second delay.
                    if (getActivity() == null || !isAdded())
                        return;

                    if (AppConfig.useZentaliaBleManager)
                        BleProvisionManager.getInstance().disconnect();
                    BleServiceManager.getInstance().disconnect();
                    FragBLELink3ConnectSuccess frag = new FragBLELink3ConnectSuccess();
                    ((LinkDeviceAddActivity) getActivity()).replaceFragment(frag, true);

                }
                break;

                case MSG_FINISHED:
                    if (AppConfig.useZentaliaBleManager)
                        BleProvisionManager.getInstance().disconnect();
                    BleServiceManager.getInstance().disconnect();
                    break;

                default:
                    break;
            }
        }
    };
}
