/*
 * Drives the BLE step that sends the phone's current Wi-Fi name and saved password to a speaker,
 * then waits for that speaker to appear on the network. onResume starts the send through
 * startConnect and also starts a 90-second link timer. The BLE callback either routes an error
 * code through handleConnectError or passes the reported IP and UUID to onDeviceInfoReceived,
 * which starts a once-a-second check of the device managers. Each outcome ends as a TASK_SUCCESS
 * or TASK_FAILED message on resultHandler, which swaps in the success or failure fragment. The
 * pending and connecting flags stop the send from starting twice, and infoSent, read and written
 * under stateLock, stops the online check from starting twice until an error clears it.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link.views;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentalia.statisticslibrary.StatisticManager;
import com.zentalia.statisticslibrary.bean.BLEConnectModel;
import com.lp.ble.time.TimeFormatter;
import com.lp.ble.manager.BLEConnectApResult;
import com.lp.ble.manager.BleServiceManager;
import com.lp.ble.manager.ConnectCallback;
import com.lp.ble.packet.DeviceInfo;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.database.WifiPasswordStore;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.SlaveDeviceManager;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.view.custom_view.RaceLamp;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.AppConfig;
import config.ThemeColors;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BLE WIFI Config
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class FragBLEConnConfig extends FragBLEBase {
    private final String tag = "FragBLEConnConfig ";
    private View rootView;

    private ImageView tipImage;
    private TextView tip2Text;
    private TextView tip3Text;
    private TextView tip5Text;
    Button cancelButton;

    private Handler uiHandler = new Handler();

    /**
     * BLE connection handle from the previous step. Without it connectToWifi sends nothing, and it
     * is handed to the failure page so a retry can reuse it.
     */
    private DeviceInfo connectListener;
    /**
     * Set when the Wi-Fi config is sent, and this class does not reset it. Later connectToWifi
     * calls on the same instance therefore send nothing.
     */
    private boolean connecting = false;

    public void setConnectListener(DeviceInfo connectListener) {
        this.connectListener = connectListener;
    }

    private ReentrantLock stateLock = new ReentrantLock(); //used as a mutex
    public FragBLEConnConfig() {

    }

    private WifiPasswordStore passwordStore = null;
    /**
     * True while a send is in flight, so a resume after a pause does not start a second one. Both
     * handleConnectError and onDeviceInfoReceived clear it.
     */
    private boolean pending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The helpers run in this order because setupListeners and applyTheme use the views that
        // initViews looks up. passwordStore, created in initViews, must also exist before onResume
        // reaches connectToWifi.
        rootView = inflater.inflate(R.layout.frag_ble_conn_config, null);
        initViews();
        setupListeners();
        initUi();
        initPageView(rootView);
        return rootView;
    }

    public void initViews() {
        tipImage = rootView.findViewById(R.id.tip1);
        tip2Text = rootView.findViewById(R.id.tip2);
        tip3Text = rootView.findViewById(R.id.tip3);
        cancelButton = rootView.findViewById(R.id.btn_cancel);
        // The text views are null-checked so a layout that leaves one out still inflates; their
        // texts come from the skin string table.
        if (cancelButton != null) {
            cancelButton.setText(SkinStrings.getString("adddevice_Cancel"));
        }
        tip5Text = rootView.findViewById(R.id.tip5);
        if (tip5Text != null) {
            tip5Text.setText(SkinStrings.getString("adddevice_If_you_hear_the_voice_prompt_you_for_an_error__please_go_back_and_retry_"));
        }

        if (tip2Text != null) {
            tip2Text.setText(SkinStrings.getString("adddevice_Wait_for_device_to_be_connected_to_Wi_Fi____"));
        }
        if (tip3Text != null) {
            tip3Text.setText(SkinStrings.getString("adddevice_Don_t_operate_the_device_during_the_Wi_Fi_setup__Please_wait_for_the_completion_of_the_set"));
        }
        // Reads the saved password for the current SSID when connectToWifi builds the config.
        passwordStore = new WifiPasswordStore(getActivity());
        setTitleText(rootView, SkinStrings.getString("BLE_Please_wait").toUpperCase());
        setCloseButtonVisible(rootView, false);
        setHeaderVisible(rootView, true);
    }

    /**
     * Entry point from onResume. The pending flag turns repeat resumes into no-ops until a result
     * clears it.
     */
    private void startConnect() {
        if (pending) {
            return;
        }
        pending = true;
        connectToWifi();
    }

    public void setupListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    public void initUi() {
        applyPageTheme(rootView);
        applyTheme();
    }

    private void applyTheme() {
        // The image is replaced only when the skin supplies this drawable; otherwise the layout's
        // own image stays.
        Drawable tipDrawable1 = SkinStrings.getDrawable("deviceaddflow_connectprocess_001_an");
        if (tipDrawable1 != null) {
            tipDrawable1.setBounds(0, 0, tipDrawable1.getMinimumWidth(), tipDrawable1.getMinimumHeight());
            tipImage.setImageDrawable(tipDrawable1);
        }

        tip2Text.setTextColor(ThemeColors.colorTint);
        RaceLamp raceLamp = rootView.findViewById(R.id.tip4);
        raceLamp.setColor(ThemeColors.colorTint);

        Button button = rootView.findViewById(R.id.btn_cancel);
        // The cancel background is wrapped and tinted with a state list built from the active and
        // selected theme colors, so its look follows the button state.
        Drawable drawableBtn = WAApplication.instance.getResources().getDrawable(R.drawable.btn_background2);
        Drawable drawable = SkinStrings.wrapDrawable(drawableBtn);
        ColorStateList colorStateList = SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        drawable = SkinStrings.tintDrawable(drawable, colorStateList);
        button.setBackground(drawable);
        button.setTextColor(ThemeColors.colorActive);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume restarts the 90-second link timer from zero, while startConnect skips the
        // send if one is still pending.
        startConnect();
        startLinkTimeout();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Both timers stop first so they post no further results. The BLE link is then dropped and
        // the whole add-device activity closes.
        stopLinkTimeout();
        stopCheckTimer();
        LogHelper.appLogger.info("BLE-SETUP", "ClickPrev bleDisconnected");
        BleServiceManager.getInstance().disconnect();
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen stops both timers but keeps the BLE link, unlike onBackPressed.
        stopLinkTimeout();
        stopCheckTimer();
    }

    // region connectBLECmd
    private void connectToWifi() {
        // With no BLE handle there is nothing to send. The page then stays until the link timer
        // fails it.
        if (connectListener == null) {
            return;
        }

        if (!connecting) {
            connecting = true;
            WifiInfo currentWifi = NetworkUtils2.getCurrentWifiInfo();
            // The SSID is normalized before sending, but the saved password is looked up by the
            // SSID exactly as the system reports it.
            String es = NetworkUtils2.normalizeSsid(currentWifi.getSSID());
            String pwd = passwordStore.getPassword(currentWifi.getSSID());
            LogHelper.appLogger.info("BLE-SETUP", "ConnectWLAN Name: " + es);
            BleServiceManager.getInstance().sendWifiConfig(es, pwd, "", "", new ConnectCallback() {
                @Override
                public void onConnectResult(BLEConnectApResult status, String result) {
                    // Statuses other than success, other error and password error lead to no
                    // action here.
                    LogHelper.appLogger.info("BLE-SETUP", "LPConnectResult: " + status.name());
                    // A success status still needs a JSON body whose code is "0". A missing code
                    // leaves code as "" and is treated like any other code, as error 7.
                    if (status == BLEConnectApResult.LP_CONNECT_AP_SUCCESS) {
                        //连接成功
                        try {
                            JSONObject object = new JSONObject(result);
                            String code = "";
                            if (object.has("code")) {
                                code = object.getString("code");
                            }
                            if (code.equals("0")) {
                                String ip = "";
                                String uuid = "";
                                if (object.has("IP")) {
                                    ip = object.getString("IP");
                                }
                                if (object.has("UUID")) {
                                    uuid = object.getString("UUID");
                                }
                                // If either IP or UUID is missing or empty, nothing is reported.
                                // The page then waits until the link timer fails it.
                                if (!TextUtils.isEmpty(ip) && !TextUtils.isEmpty(uuid)) {
                                    onDeviceInfoReceived(ip, uuid);  //查询设备
                                }
                            } else {
                                handleConnectError(7);
                            }
                        } catch (JSONException e) {
                            // A malformed body is only printed and no result message is sent, so
                            // the link timer decides the outcome.
                            e.printStackTrace();
                        }
                    } else if (status == BLEConnectApResult.LP_CONNECT_AP_OTHER_ERROR) {
                        //其他wifi错误
                        handleConnectError(7);
                    } else if (status == BLEConnectApResult.LP_CONNECT_AP_PASSWORD_ERROR) {
                        // Code 4 shows the wrong-password message, and on the failure page a retry
                        // returns to password entry.
                        handleConnectError(4);
                    }
                }

                @Override
                public void onError(Exception e) {
                    LogHelper.appLogger.info("BLE-SETUP", "ble conn config failed:" + e.getLocalizedMessage());
                    // Code 0 updates errorCode but keeps the earlier errorMessage. The failure
                    // page then sends a retry to the WPS step instead of password entry.
                    handleConnectError(0);
                }
            });
        }


    }

    /**
     * Clears pending and infoSent so a later attempt can go through and records the message. It
     * also stops the link timer so it cannot post a second failure, then asks resultHandler for
     * the failure page.
     */
    private void handleConnectError(int error) {
        LogHelper.appLogger.error("BLE-SETUP", tag + "connectBLEDevice:" + "connectError code: " + error);
        pending = false;
        stateLock.lock();
        infoSent = false;
        stateLock.unlock();
        setErrorMessage(error);
        stopLinkTimeout();
        resultHandler.sendEmptyMessage(TASK_FAILED);
    }

    /**
     * Only the first report after a reset continues. infoSent is tested and set under stateLock,
     * so two reports arriving together start the online check just once.
     */
    private void onDeviceInfoReceived(String ip, String uuid) {
        if (AppConfig.statisticsEnabled) {
            StatisticManager.getInstance().SetNowOptionDevice(uuid);
        }
        LogHelper.appLogger.info("BLE-SETUP", tag + "BLE Service send info successfully");
        pending = false;
        stateLock.lock();
        if (infoSent) {
            stateLock.unlock();
            return;
        }
        infoSent = true;
        stateLock.unlock();
        // The link timer stops here because waitForDeviceOnline runs its own 90-second limit.
        stopLinkTimeout();
        waitForDeviceOnline(ip, uuid);
    }

    private Timer timeoutTimer;
    private void startLinkTimeout() {

        // A timer left from an earlier resume is cancelled so only one countdown can post
        // TASK_FAILED.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }

        final long startTime = System.currentTimeMillis();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // Ticks come every 2000 ms from 0. At 90000 ms the test is not yet true, so the
                // failure fires on the tick near 92000 ms.
                if (now - startTime > 90000) {
                    LogHelper.appLogger.error("BLE-SETUP", tag + "link speaker timeout!");
                    // The timer cancels itself so the failure message is posted only once.
                    timeoutTimer.cancel();
                    resultHandler.sendEmptyMessage(TASK_FAILED);
                    if (AppConfig.statisticsEnabled) {
                        StatisticManager.getInstance().ReportRecord_now("ERROR", "WiFiTimeout", null);
                    }
                }
            }
        }, 0, 2000);
    }

    private void stopLinkTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }
    private String errorMessage = "";
    private int errorCode = 0;

    private void setErrorMessage(int errorCode) {
        // Negative codes change nothing, so an earlier message and code stay in place.
        if (errorCode < 0) {
            return;
        }

        /*
         * 0: 未知
         * 1：没有扫描到指定的SSID
         * 2：WIFI连接超时
         * 3：DHCP超时
         * 4：密码错误
         * 5：路由器加密协议不支持
         * 6：参数错误
         * 7：其他错误
         */
        this.errorCode = errorCode;
        // Code 0 and values above 7 fall to default. errorCode is then updated but errorMessage
        // keeps its previous text, "" if none was set.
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
        }
    }
    // endregion

    // region wait for speaker connected to the WiFi network
    private boolean infoSent;
    /**
     * Polls for the speaker after BLE setup. It is separate from timeoutTimer because the link
     * timer stops once IP and UUID arrive.
     */
    private Timer checkTimer;

    // 90 seconds, the max time to wait for devices online again
    private static final long MAX_TIMEOUT = 90;

    //ip、uuid获取成功之后调用此函数，发出一条广播去主动查找设备，并每秒检查设备是否上线
    private void waitForDeviceOnline(String ip, final String uuid) {
        LogHelper.appLogger.info("BLE-SETUP", tag + "check the device after BLE, MAX time is " + MAX_TIMEOUT + "s");
        LogHelper.appLogger.info("BLE-SETUP", tag + "BLE-setup check ip " + ip + ", uuid " + uuid);
        // The app drops its current device connections, then pauses 3 seconds on the calling
        // thread before announcing the new device.
        WAApplication.disconnectAllDevices();

        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Intent sendIntent = new Intent("LOCAL_ONLINE_NOTIFY_DEVICE");
        sendIntent.putExtra("uuid", uuid);
        sendIntent.putExtra("ip", ip);
        if (getActivity() != null) {
            getActivity().sendBroadcast(sendIntent);
        }
        // Any earlier check is cancelled so only one timer polls for this UUID.
        if (checkTimer != null) {
            checkTimer.cancel();
        }

        final long startTime = System.currentTimeMillis();
        checkTimer = new Timer();
        // The first check runs 500 ms after start, then once a second.
        checkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();

                // MAX_TIMEOUT is in seconds, so 90 * 1000 = 90000 ms. The checks at 500, 1500 …
                // 89500 ms look for the device, and the one near 90500 ms gives up.
                if (now - startTime > MAX_TIMEOUT * 1000) {
                    LogHelper.appLogger.info("BLE-SETUP", tag + "BLE-setup check timeout");
                    onDeviceNotFound();
                    if (AppConfig.statisticsEnabled) {
                        StatisticManager.getInstance().ReportRecord_now("ERROR", "WiFiTimeout", null);
                    }
                } else {
                    // The UPnP list is checked first, then the slave list. The first match becomes
                    // the activity's current device.
                    DeviceItem item = UpnpDeviceManager.getInstance().findDeviceByUuid(uuid);
                    if (item != null) {
                        LogHelper.appLogger.info("BLE-SETUP", tag + "BLE-setup is successful");
                        if (getActivity() == null) {
                            return;
                        }
                        ((LinkDeviceAddActivity) getActivity()).setCurrentDevice(item);
                        if (AppConfig.statisticsEnabled) {
                            StatisticManager.getInstance().ReportRecord_now("ERROR", "WiFiConnected", null);
                        }
                        onSetupSuccess();
                    } else {
                        DeviceItem slaveItem = SlaveDeviceManager.getInstance().getDeviceByUuid(uuid);
                        if (slaveItem != null) {
                            if (getActivity() == null) {
                                return;
                            }
                            ((LinkDeviceAddActivity) getActivity()).setCurrentDevice(slaveItem);
                            if (AppConfig.statisticsEnabled) {
                                StatisticManager.getInstance().ReportRecord_now("ERROR", "WiFiConnected", null);
                            }
                            onSetupSuccess();
                        }
                    }
                }
            }
        }, 500, 1000);
    }

    private void stopCheckTimer() {
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
        }
    }

    /**
     * Stops polling and posts the failure page. errorMessage and errorCode keep whatever an
     * earlier error set, or "" and 0.
     */
    private void onDeviceNotFound() {
        LogHelper.appLogger.error("BLE-SETUP", tag + "cannot found the speaker");
        if (getActivity() == null) {
            return;
        }
        stopCheckTimer();
        resultHandler.sendEmptyMessage(TASK_FAILED);
    }

    /**
     * Records a success event when statistics are on and stops polling. It then waits 3 seconds
     * before asking for the success page.
     */
    private void onSetupSuccess() {
        if (AppConfig.statisticsEnabled) {
            BLEConnectModel fflowModel = new BLEConnectModel();
            fflowModel.setModule("connectWiFiSuccess");
            fflowModel.setLevel("INFO");
            fflowModel.setPayload(TimeFormatter.format(System.currentTimeMillis()));
            StatisticManager.getInstance().AddModule(fflowModel);
        }
        LogHelper.appLogger.info("BLE-SETUP", tag + "goto the page of success " );
        stopCheckTimer();
        resultHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resultHandler.sendEmptyMessage(TASK_SUCCESS);
            }
        }, 3000);
    }
    //endregion

    //region resultHandler
    private final int TASK_SUCCESS = 2;
    private final int TASK_FAILED = 3;
    /**
     * Created with the fragment, so it is bound to the looper of the thread that constructed it.
     * Timer threads post here so the fragment swaps run on that thread.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TASK_SUCCESS:
                    // Messages that arrive after the fragment is detached are dropped, so no page
                    // change happens.
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    // The BLE link is dropped only on success; a failure keeps it for a retry from
                    // the failure page.
                    BleServiceManager.getInstance().disconnect();
                    FragBLEConnSuccess FragBLEConnSuccess = new FragBLEConnSuccess();
                    ((LinkDeviceAddActivity) getActivity()).replaceFragment(FragBLEConnSuccess, true);
                    break;
                case TASK_FAILED:
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    FragBLEConnFailed FragBLEConnFailed = new FragBLEConnFailed();
                    // The failure page gets the same BLE handle, the message and the code, which
                    // its retry button uses to pick the next step.
                    FragBLEConnFailed.setConnectCallback(connectListener);
                    FragBLEConnFailed.setFailureMessage(errorMessage);
                    FragBLEConnFailed.setErrorCode(errorCode);
                    ((LinkDeviceAddActivity) getActivity()).replaceFragment(FragBLEConnFailed, true);
                    break;
                default:
                    break;
            }
        }
    };
    //endregion

    int mode = 0;

}
