/*
 * Runs the device-setup wizard. One activity swaps a single step fragment at a time into
 * R.id.vlink_add_frame, and picks the starting flow from intent extras or, when none match, from
 * AppConfig build flags. Fragments move the wizard on by calling showStep with a STEPLINK value.
 * createStepFragment turns that value into a new fragment, and replaceFragment commits it on the
 * UI thread. The activity also passes Wi-Fi broadcast events and the back key to whichever
 * fragment is showing. Once initBleManager runs it acts as the BLE listener and event-hub
 * callback, and it subscribes to EventBus for force-upgrade events. Many wizard values live in
 * public static fields shared with the fragments, and onCreate and onDestroy reset only some of
 * them.
 */
package com.galsaza.view.pagesmsccontent.easylink;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zentalia.permission.view.PermissionActivity;
import com.zentalia.statisticslibrary.StatisticManager;
import com.zentalia.statisticslibrary.bean.BLEConnectModel;
import com.lp.ble.event.BleEventHub;
import com.lp.ble.listener.BleListener;
import com.lp.ble.manager.ApItem;
import com.lp.ble.manager.BleServiceManager;
import com.lp.ble.service.BleProvisionManager;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.AppFirstTimeSessions;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AccessPoint;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.model.easylink.SpeakerSelectModeItem;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.FileUtils;
import com.galsaza.utils.PermissionDialogHelper;
import com.galsaza.utils.appupdate.DeviceListDialog;
import com.galsaza.utils.appupdate.ForceUpgradeEvent;
import com.galsaza.utils.navbar.NavBarHelper;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.amazon.DataInfo;
import com.galsaza.view.pagesmsccontent.amazon.FragAlexaSplash;
import com.galsaza.view.pagesmsccontent.amazon.FragAmazonAlexaLogin;
import com.galsaza.view.pagesmsccontent.amazon.FragAmazonAlexaReadyInfo;
import com.galsaza.view.pagesmsccontent.amazon.FragAmazonBase;
import com.galsaza.view.pagesmsccontent.easylink.ble_link.views.FragBLEBase;
import com.galsaza.view.pagesmsccontent.easylink.ble_link.views.FragBLEConnConfig;
import com.galsaza.view.pagesmsccontent.easylink.ble_link.views.FragBLEConnFailed;
import com.galsaza.view.pagesmsccontent.easylink.ble_link.views.FragBLEConnSuccess;
import com.galsaza.view.pagesmsccontent.easylink.ble_link.views.FragBLEInputPwd;
import com.galsaza.view.pagesmsccontent.easylink.ble_link.views.FragBLELink2P4G;
import com.galsaza.view.pagesmsccontent.easylink.ble_link.views.FragBLEList;
import com.galsaza.view.pagesmsccontent.easylink.ble_link.views.FragBLEWPS;
import com.galsaza.view.pagesmsccontent.easylink.ble_link_2.ui.FragBLELink2Searching;
import com.galsaza.view.pagesmsccontent.easylink.ble_link_2.ui.FragBLELink2SetupMode;
import com.galsaza.view.pagesmsccontent.easylink.ble_link_3.FragBLELink3Indicator;
import com.galsaza.view.pagesmsccontent.easylink.ble_link_3.FragBLELink3IndicatorNotOn;
import com.galsaza.view.pagesmsccontent.easylink.ble_link_3.FragBLELink3NoWiFi;
import com.galsaza.view.pagesmsccontent.easylink.ble_link_3.FragBLELink3PowerOn;
import com.galsaza.view.pagesmsccontent.easylink.ble_link_3.FragBLElink3Product;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectAlmostDone_Android_O;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectChooseNewwork;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectConnectFailed_Android_O;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectConnectSuccess;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectDeviceList;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectResearch_Android_O;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectSelectDevice_Android_O;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.edge.FragDirect2_4G;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.kitsound.FragDirectAlmostDone;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.pure.FragSpotifyBase;
import com.galsaza.view.pagesmsccontent.easylink.directez3.FragDirectEZ3AnotherNetwork;
import com.galsaza.view.pagesmsccontent.easylink.directez3.FragDirectEZ3ConnectFailed;
import com.galsaza.view.pagesmsccontent.easylink.directez3.FragDirectEZ3Connecting;
import com.galsaza.view.pagesmsccontent.easylink.directez3.FragDirectEZ3IntentWiFiPassword;
import com.galsaza.view.pagesmsccontent.easylink.directez3.FragDirectEZ3SelectDevice;
import com.galsaza.view.pagesmsccontent.easylink.directez3.FragDirectEZ3SelectIntentWiFi;
import com.galsaza.view.pagesmsccontent.easylink.directez3.FragDirectEZ3Success;
import com.galsaza.view.pagesmsccontent.easylink.directez4.FragDirectEZ4ChangePhoneWiFi;
import com.galsaza.view.pagesmsccontent.easylink.directez4.FragDirectEZ4ConnectFailed;
import com.galsaza.view.pagesmsccontent.easylink.directez4.FragDirectEZ4ConnectSuccess;
import com.galsaza.view.pagesmsccontent.easylink.directez4.FragDirectEZ4Connecting;
import com.galsaza.view.pagesmsccontent.easylink.directez4.FragDirectEZ4EnterPassword;
import com.galsaza.view.pagesmsccontent.easylink.directez4.FragDirectEZ4WiFiList;
import com.galsaza.view.pagesmsccontent.easylink.directez4.FragDirectEZ4WiFiTips;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.fabriq.FragFabriqEasyLinkConfig;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkConnectNetwork;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkDeviceWiFiSetting;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkFailed;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkInputPwd;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkRetry;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkSearchDevices;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkSuccess;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkWPS;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyPoweredSpeakerNotice;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasySelectSpeaker;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.fabriq.FragFabriqEasyLinkAddStep2;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui.FragEasyLink2P4G;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui.FragEasyLinkCancel;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui.FragEasyLinkHelp;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui.FragEasyLinkNetWorkConfig;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui.FragEasyLinkNewConfig;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui.FragEasyLinkNewConnectNetwork;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui.FragEasyLinkNewDeviceMode;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui.FragEasyLinkNewDeviceWiFiSetting;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui.FragEasyLinkNewDirectFailed;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui.FragEasyLinkNewDirectSuccess;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui.FragEasyLinkNewFailed;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui.FragEasyLinkNewInputPwd;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui.FragEasyLinkNewSearchDevices;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui.FragEasyLinkNewSuccess;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui.FragEasyLinkNewWPS;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui.FragEasyLinkNoWifi;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui.FragEasyLinkSpeakerCompatible;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.zolo.FragEasyLinkNewPhoneConnectRouterZolo;
import com.galsaza.view.pagesmsccontent.easylink.new_easylink.FragEasyNewLinkConfig;
import com.galsaza.view.pagesmsccontent.easylink.new_easylink.FragEasyNewLinkConnectNetwork;
import com.galsaza.view.pagesmsccontent.easylink.new_easylink.FragEasyNewLinkDeviceWiFiSetting;
import com.galsaza.view.pagesmsccontent.easylink.new_easylink.FragEasyNewLinkFailed;
import com.galsaza.view.pagesmsccontent.easylink.new_easylink.FragEasyNewLinkPwd;
import com.galsaza.view.pagesmsccontent.easylink.new_easylink.FragEasyNewLinkRetry;
import com.galsaza.view.pagesmsccontent.easylink.new_easylink.FragEasyNewLinkSearchDevices;
import com.galsaza.view.pagesmsccontent.easylink.new_easylink.FragEasyNewLinkSuccess;
import com.galsaza.view.pagesmsccontent.easylink.new_easylink.FragEasyNewLinkWPS;
import com.galsaza.xmlyactivation.BaiduFragmentFactory;
import com.galsaza.xmlyactivation.DeviceConfigManager;

import config.AppConfig;

import java.lang.ref.WeakReference;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@TargetApi(19)
public class LinkDeviceAddActivity extends FragmentActivity implements BleListener, BleEventHub.Callback {

    public static boolean isStartAllowed = true;
    /**
     * Static wizard values shared with the step fragments. Because they are static, they keep
     * their contents after this activity is destroyed and carry over into new instances, and
     * nothing in this class resets them.
     */
    public static String linkedSsid = "", linkedBssid = "", linkedPassword = "", linkedDeviceName = "";
    /**
     * Read in onCreate. When it is true, a launch with the LinkLoader extra shows no first step at
     * all, and the frame stays empty until other code calls showStep.
     */
    public static boolean isLinkInProgress;
    /**
     * Becomes true for LinkLoader launches and false only in onCreate's final else branch. The
     * other extra-driven branches leave whatever value an earlier instance set, because the field
     * is static.
     */
    public static boolean fromLinkLoader;
    /**
     * Rewritten by updateSettingFlag on every showStep call. Fragments placed directly with
     * replaceFragment leave the previous value in place.
     */
    public static boolean isSettingsStep;
    /**
     * Cleared to false on every onCreate.
     */
    public static boolean exitRequested;
    /**
     * Set to 0 on every onCreate.
     */
    public static int currentStep;
    public static String pendingMessage = "";
    public static boolean isConnectPending;
    public static SpeakerSelectModeItem selectedSpeakerMode;
    public static AccessPoint selectedProduct;
    public static ScanResult selectedScanResult;
    public static WifiInfo currentWifiInfo;
    public static boolean isWifiConfigured;
    public static WifiInfo lastWifiInfo;
    public static boolean isBleMode;
    public static boolean isDirectMode;
    /**
     * Starts at -1 and is set back to -1 in both onCreate and onDestroy.
     */
    public static int stepIndex = -1;
    /**
     * Instance fields, so unlike the static linked* values they are lost when the activity is
     * recreated.
     */
    public String ssid = "", password = "";
    /**
     * Time in milliseconds of the last back press that showed the exit toast. A value of 0 means
     * no press is waiting for a second one, and onKeyDown compares against it for the two-second
     * double-press exit.
     */
    long lastBackPressTime = 0;
    /**
     * Holds the launching intent only for ConnectNetwork launches and stays null otherwise.
     */
    private android.content.Intent pendingIntent;
    /**
     * Set only through setCurrentDevice, which also copies it into
     * WAApplication.instance.selectedDevice.
     */
    private DeviceItem currentDevice;
    /**
     * getCurrentApItem creates this lazily, so callers of that getter always get an object.
     */
    private ApItem currentApItem;
    /**
     * Guards registerWifiReceiver so the same receiver is not registered twice.
     */
    private boolean isReceiverRegistered = false;
    /**
     * Turns the three custom Wi-Fi broadcast actions into calls on the fragment currently showing.
     * The action strings here must match the IntentFilter in registerWifiReceiver exactly,
     * character for character. Otherwise a broadcast is either not delivered or reaches no branch.
     */
    BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only intents whose action matches one of the filter's three actions are delivered
            // here, so action is non-null when equals is called on it.
            String action = intent.getAction();
            if (action.equals("wifi  connected")) {
                LogHelper.appLogger.log("EZLINK", "link add activity wifi Connected");
                onWifiConnected();
            } else if (action.equals("wifi disconnected")) {
                LogHelper.appLogger.log("EZLINK", "link add activity wifi DisConnected");
                onWifiDisconnected();
            } else if (action.equals("wifi connect timeout")) {
                LogHelper.appLogger.log("EZLINK", "link add activity wifi timeout");
                onWifiConnectTimeout();
            }
        }
    };
    /**
     * Title text that step fragments read and write through getLinkTitle and setLinkTitle. It
     * starts empty.
     */
    private String linkTitle = "";
    /**
     * A flag fragments can set and read through setLinkFlag and isLinkFlagSet. It starts false.
     */
    private boolean isLinkFlagSet = false;

    /**
     * Translucent status bar handling is switched off.
     */
    public static boolean isStatusBarTransparent() {
        // Because this returns false, setupWindow never takes its translucent branch and
        // translateHeaderMenu returns at once.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers with EventBus first so appForceUpgrade can receive events, and onDestroy makes
        // the matching unregister. EventBus throws if the same subscriber is registered twice, so
        // this must stay paired with that single unregister.
        EventBus.getDefault().register(this);
        // BLE3 and legacy-BLE builds skip the runtime prompt here. For those builds onResume opens
        // PermissionActivity through showPermissionPage instead.
        if (!AppConfig.isBle3 && !AppConfig.isBleLegacy)
            checkPermissions();
        // The layout must contain R.id.vlink_add_frame, the container that every step fragment and
        // both show helpers place their pages into.
        setContentView(R.layout.act_link_add);
        currentStep = 0;
        exitRequested = false;
        stepIndex = -1;

        setupWindow();
        // The receiver is registered before the first step is chosen, so Wi-Fi events that arrive
        // once the first fragment is attached are passed on to it.
        registerWifiReceiver();
        android.content.Intent intent = getIntent();

        // With no launching intent the frame is left empty.
        if (intent == null)
            return;
        // Extras are tested in a fixed order, and the first one present decides the starting
        // screen. For example, an intent holding both zipcode and isAlexaLanguage opens
        // LINK_ZIP_CODE. Almost every first step is committed with isAddToBack false, so it sits
        // at the root of the back stack; LINK_SPEAKER_COMPATIBLE below is the one exception.
        if (intent.hasExtra("LinkLoader")) {
            fromLinkLoader = true;
            if (!isLinkInProgress) {
                // Two specific LinkLoader values each select their own step. Any other value falls
                // back to the device search step.
                if (intent.getStringExtra("LinkLoader").equals("no wifi")) {
                    showStep(STEPLINK.LINK_NOWIFI, false);
                } else if (intent.getStringExtra("LinkLoader").equals("dewalt search")) {
                    showStep(STEPLINK.LINK_DEWALT_BLE_SEARCH, false);
                } else {
                    showStep(STEPLINK.LINK_DEVICES_SEARCH, false);
                }
            }
        } else if (intent.hasExtra("ConnectNetwork")) {
            showStep(STEPLINK.LINK_NEW_SET_CONNECT_NETWORK, false);
            pendingIntent = intent;
        } else if (intent.hasExtra("zipcode")) {
            showStep(STEPLINK.LINK_ZIP_CODE, false);
        } else if (intent.hasExtra("isAlexaLanguage")) {
            showStep(STEPLINK.LINK_ALEXA_LANGUAGE, false);
        } else if (intent.hasExtra("ALEXA_ACCOUNT_STATUS")) {
            // Both booleans default to false when absent. An intent carrying only the status key
            // therefore shows the ready-info page in its logged-out form.
            boolean isLogin = intent.getBooleanExtra("ALEXA_ACCOUNT_STATUS", false);
            boolean isShowSplash = intent.getBooleanExtra("ALEXA_SPLASH", false);
            // The application's selected device is copied into currentDevice first, and
            // setCurrentDevice ignores null. If no device is selected, both show helpers below
            // return without showing anything.
            setCurrentDevice(WAApplication.instance.selectedDevice);
            if (isShowSplash) {
                showAlexaSplash((AlexaProfileInfo) intent.getSerializableExtra("data"));
            } else {
                showAlexaReadyInfo(isLogin);
            }
        } else if (intent.hasExtra("spotify_login")) checkSpotifyLogin();
        else if (intent.hasExtra("EASY_RETRY")) {
            showStep(STEPLINK.LINK_DEVICES_ADD_STEP2, false);
        } else if (intent.hasExtra("DIRECTLINK_FROM_EASYLINK")) showStep(STEPLINK.LINK_DIRECT_SELECT_DEVICE, false);
        else if (intent.hasExtra("fromBLElist")) {
            showStep(STEPLINK.LINK_DEVICES_SEARCH, false);
        } else {
            // This fallback is the only place that clears the static fromLinkLoader flag.
            fromLinkLoader = false;
            // Baidu binding
            if (AppConfig.isBaiduLogin) {
                showStep(STEPLINK.LINK_BAIDU_LOGIN_READY, false);
            } else if (AppConfig.isBle1 || AppConfig.isBle2 || AppConfig.isBle3) {
                // Inside the BLE group, BLE3 has its own order: the WPS-indicator flag wins over
                // the not-on flag, which wins over direct-only, and the power-on page is the
                // default. BLE1 and BLE2 builds both go to LINK_BLE_WPS, and creating that step
                // also calls initBleManager.
                if (AppConfig.isBle3) {
                    if (AppConfig.isBle3Wps) {
                        showStep(STEPLINK.LINK_BLE3_WPS, false);
                    } else if (AppConfig.isBle3NotOn)// speaker not in its initial state
                    {
                        // This page is placed with replaceFragment directly rather than through
                        // showStep. updateSettingFlag therefore does not run, and isSettingsStep
                        // keeps its earlier value.
                        replaceFragment(new FragBLELink3IndicatorNotOn(), false);

                    } else if (AppConfig.isDirectOnly)// direct mode only
                    {
                        showStep(STEPLINK.LINK_DIRECT_DEVICE_LIST, false);
                    } else {
                        showStep(STEPLINK.LINK_BLE3_POWERON, false);
                    }
                } else {
                    showStep(STEPLINK.LINK_BLE_WPS, false);
                }

            } else if (AppConfig.isDirectMode) {
                // Direct-mode builds start at the device list when isDirectDeviceList is set, and
                // at the device selection page otherwise.
                if (AppConfig.isDirectDeviceList) {
                    showStep(STEPLINK.LINK_DIRECT_DEVICE_LIST, false);
                } else {
                    showStep(STEPLINK.LINK_DIRECT_SELECT_DEVICE, false);
                }
            } else if (AppConfig.isWpsMode) {
                showStep(STEPLINK.LINK_STEP_WPS, false);
            } else if (AppConfig.isSpeakerCompatible) {
                // The only first step added to the back stack. The back-stack count starts at 1
                // here, which sends onKeyDown down its fragment-base branch instead of straight to
                // the type chain.
                showStep(STEPLINK.LINK_SPEAKER_COMPATIBLE, true);
            } else if (AppConfig.is2P4G) showStep(STEPLINK.LINK_2P4G, false);
            else if (AppConfig.isDirectOnly) showStep(STEPLINK.LINK_DIRECT_DEVICE_LIST, false);
            else showStep(STEPLINK.LINK_INPUT_PWD, false);
        }
    }

    /**
     * Asks only for the permissions still missing, all under request code 1, which
     * onRequestPermissionsResult checks. If both storage write and fine location are denied, it
     * asks for write, read and location. If only write is denied, it asks for write and read. If
     * only location is denied, it asks for location. When both are granted, no request is made.
     */
    public void checkPermissions() {
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            LogHelper.appLogger.log("Location", "LinkDeviceAddActivity:checkPermission:checkSelfPermission1: notDetermined");
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LogHelper.appLogger.log("Location", "LinkDeviceAddActivity:checkPermission:checkSelfPermission2: notDetermined");
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            LogHelper.appLogger.log("Location", "LinkDeviceAddActivity:checkPermission:checkSelfPermission3: notDetermined");
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }


        // This runs right after the request is issued, before the user answers, so it acts only on
        // a write permission that was already granted. A grant given in the dialog is handled in
        // onRequestPermissionsResult instead. On the app's first run this also makes sure the log
        // directory exists.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            LogHelper.appLogger.sendLogs(this);
            if (AppFirstTimeSessions.getAppRunFirstStatus()) {
                //-- Init the storage from here
                FileUtils.ensureDir(AppConfig.logDirectory);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissions and grantResults are parallel arrays, read together at index i.
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];
                // Read and write each trigger this block. When both are granted in one answer,
                // sendLogs and ensureDir therefore each run twice.
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) ||
                        Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        LogHelper.appLogger.sendLogs(this);
                        if (AppFirstTimeSessions.getAppRunFirstStatus()) {
                            //-- Init the storage from here
                            FileUtils.ensureDir(AppConfig.logDirectory);
                        }
                    }
                } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                    // A denied location permission starts the explanation dialog from a newly
                    // created thread. A grant closes any dialog already showing.
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        LogHelper.appLogger.log("Location", "LinkDeviceAddActivity:checkPermission:checkSelfPermission: denied");
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                PermissionDialogHelper.showPermissionDialog(LinkDeviceAddActivity.this);
                            }
                        });
                        thread.start();
                    } else {
                        LogHelper.appLogger.log("Location", "LinkDeviceAddActivity:checkPermission:checkSelfPermission: authorized");
                        PermissionDialogHelper.dismissPermissionDialog();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((WAApplication) (getApplication())).acquireMulticastLock();
        // Mirrors the test in onCreate: BLE3 and legacy-BLE builds get the permission page on each
        // resume instead of the runtime prompt.
        if (AppConfig.isBle3 || AppConfig.isBleLegacy)
            showPermissionPage();

        // refreshDeviceList limits itself to one refresh every five seconds, so frequent resumes
        // do not reopen the list each time.
        if (AppConfig.isDeviceRefreshEnabled) {
            refreshDeviceList();
        }
    }

    public void showPermissionPage() {
        // Runtime permissions exist only from API 23, so older versions skip this check.
        if (Build.VERSION.SDK_INT >= 23) {
            // Opens PermissionActivity when write storage or fine location is missing and either
            // the first-run flag or getConnectDevice is true. The first-run flag is cleared before
            // launching. After the first visit, the page therefore returns on later resumes only
            // while getConnectDevice still returns true and a permission is still missing.
            if (((ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    && (AppFirstTimeSessions.getAppRunFirstStatus() || AppFirstTimeSessions.getConnectDevice())) {
                AppFirstTimeSessions.saveAppRunFirstStatus(false);
                Intent permissionActivity = new Intent(LinkDeviceAddActivity.this, PermissionActivity.class);
                startActivity(permissionActivity);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both BLE managers are singletons that outlive this activity, so they are disconnected
        // and their listeners set to null to stop callbacks into a destroyed instance. The
        // provisioning manager is handled only when isBleManagerEnabled. The service manager and
        // event hub are cleared unconditionally, even if initBleManager never ran.
        if (AppConfig.isBleManagerEnabled) {
            BleProvisionManager.getInstance().disconnect();
            BleProvisionManager.getInstance().setListener((BleListener) null);// remove self
        }
        BleServiceManager.getInstance().disconnect();
        BleServiceManager.getInstance().setListener((BleListener) null);
        BleEventHub.setCallback((BleEventHub.Callback) null);

        stepIndex = -1;
        // Unregistering the Wi-Fi receiver and EventBus balances the two registrations made in
        // onCreate.
        unregisterWifiReceiver();
        EventBus.getDefault().unregister(this);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled here, and every other key goes to the superclass.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // With a non-empty back stack, fragments of FragEasyLinkBackBase take one of three paths.
        // Those outside both exclusion lists handle back themselves, and the key is consumed.
        // Those in the second list (new direct failed, no Wi-Fi, new search) get the double-press
        // exit. Those in the first list (old search, network config, phone-router page, BLE
        // config) skip both and fall through to the type checks below.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            Fragment frag = getSupportFragmentManager().findFragmentById(
                    R.id.vlink_add_frame);
            if (frag instanceof FragEasyLinkBackBase) {
                if (!(frag instanceof FragEasyLinkSearchDevices
                        || frag instanceof FragEasyLinkNetWorkConfig
                        || frag instanceof FragEasyLinkNewPhoneConnectRouterZolo
                        || frag instanceof FragBLEConnConfig
                )) {
                    if (!(frag instanceof FragEasyLinkNewDirectFailed
                            || frag instanceof FragEasyLinkNoWifi
                            || frag instanceof FragEasyLinkNewSearchDevices)) {
                        ((FragEasyLinkBackBase) frag)
                                .onBackPressed();
                        return true;
                    }
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            // a second back press within 2 seconds leaves the app
                            long currentTime = System.currentTimeMillis();
                            // Two-second double-press window. A first press at t = 10,000 ms
                            // stores 10,000 and shows the toast. A second press at 11,500 ms is
                            // 1,500 ms later, within 2,000, so the app-exiting flag is set, the
                            // timestamp is reset to 0 and the activity finishes. A second press at
                            // 12,500 ms would instead restart the window.
                            if ((currentTime - lastBackPressTime) <= 2000) {
                                WAApplication.instance.isAppExiting = true;
                                lastBackPressTime = 0;
                                finish();
                                return true;
                            }
                            lastBackPressTime = currentTime;
                            String msg = SkinStrings.get("content_Exit_application__please_press_Back_Key_again");
                            WAApplication.instance
                                    .showToast(
                                            this,
                                            true,
                                            msg);
                            return true;
                        default:
                            break;
                    }
                }
            } else if (frag instanceof FragAmazonBase) {
                // Among these base-class fragments only the splash is told about the key here.
                // Nothing returns, so control falls through to the chain below, which inspects the
                // fragment again.
                if (frag instanceof FragAlexaSplash) {
                    ((FragAlexaSplash) frag).handleKeyDown(keyCode, event);
                }
            }
        }
        // Reached when the back stack is empty or the branch above did not return. The fragment is
        // looked up again, and only the first matching type in this chain handles the key, so
        // order matters where one type could extend another. Fragments recognised by the config
        // manager or by the login factory are cast to FragEasyLinkBackBase, so they must extend it
        // or the cast throws.
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame);
        if (frag instanceof FragEasyLinkWPS) {
            ((FragEasyLinkWPS) frag).onBackPressed();
        } else if (frag instanceof FragBLELink2SetupMode) {
            ((FragBLELink2SetupMode) frag).onBackPressed();
        } else if (frag instanceof FragBLELink3PowerOn) {
            ((FragBLELink3PowerOn) frag).onBackPressed();
        } else if (frag instanceof FragBLElink3Product) {
            ((FragBLElink3Product) frag).onBackPressed();
        } else if (frag instanceof FragEasyLinkSearchDevices || frag instanceof
                FragEasyLinkNewSearchDevices
                || frag instanceof FragEasyLinkNoWifi
                || frag instanceof FragBLELink2Searching
        ) {
            // Search and no-Wi-Fi screens are starting points, so back here means leaving the app,
            // using the same two-second double press as above.
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // a second back press within 2 seconds leaves the app
                    long currentTime = System.currentTimeMillis();
                    if ((currentTime - lastBackPressTime) <= 2000) {
                        WAApplication.instance.isAppExiting = true;
                        lastBackPressTime = 0;
                        finish();
                        return true;
                    }
                    lastBackPressTime = currentTime;
                    String msg = SkinStrings.get("content_Exit_application__please_press_Back_Key_again");
                    WAApplication.instance
                            .showToast(
                                    this,
                                    true,
                                    msg);
                    return true;
                default:
                    break;
            }
        } else if (frag instanceof FragEasyLinkInputPwd) {
            ((FragEasyLinkInputPwd) frag).onBackPressed();
        } else if (frag instanceof FragEasyLinkNewInputPwd) {
            ((FragEasyLinkNewInputPwd) frag).onBackPressed();
        } else if (frag instanceof FragEasyPoweredSpeakerNotice) {
            ((FragEasyPoweredSpeakerNotice) frag).onBackPressed();
        } else if (frag instanceof FragBLEWPS) {
            ((FragBLEWPS) frag).onBackPressed();
        } else if (frag instanceof FragDirectSelectDevice_Android_O) {
            ((FragDirectSelectDevice_Android_O) frag).onBackPressed();
        } else if (BaiduFragmentFactory.getInstance().isBaiduFragment(frag)) {
            ((FragEasyLinkBackBase) frag).onBackPressed();
        } else if (frag instanceof FragDirect2_4G) {
            ((FragDirect2_4G) frag).onBackPressed();
        } else if (frag instanceof FragDirectDeviceList) {
            ((FragDirectDeviceList) frag).onBackPressed();
        } else if (frag instanceof FragSpotifyBase) {
            ((FragSpotifyBase) frag).onBackPressed();
        } else if (frag instanceof FragBLEBase) {
            ((FragBLEBase) frag).onBackPressed();
        } else if (frag instanceof FragAmazonAlexaLogin) {
            // The login page and the splash pass the key to the superclass, so they get the
            // activity's default back behaviour instead of a fragment callback.
            return super.onKeyDown(keyCode, event);

        } else if (frag instanceof FragAlexaSplash) {
            return super.onKeyDown(keyCode, event);
        } else if (DeviceConfigManager.getInstance().isConfigFragment(frag)) {
            ((FragEasyLinkBackBase) frag).onBackPressed();
        }
        // Every branch that delegated to a fragment also ends here. It returns false without
        // calling super.onKeyDown, so the key is reported as unhandled after the fragment's
        // onBackPressed. Only the login and splash branches pass it to the superclass.
        return false;
    }

    /**
     * Marks the four Wi-Fi settings and connect-network steps, old and new variants, as settings
     * steps in the static isSettingsStep, and every other step clears it. It runs before the
     * fragment is created, so the new fragment can read the flag from its first lifecycle call.
     */
    private void updateSettingFlag(STEPLINK step) {
        switch (step) {
            case LINK_DEVICES_SETTING:
                isSettingsStep = true;
                break;
            case LINK_NEW_DEVICES_SETTING:
                isSettingsStep = true;
                break;
            case LINK_SET_CONNECT_NETWORK:
                isSettingsStep = true;
                break;
            case LINK_NEW_SET_CONNECT_NETWORK:
                isSettingsStep = true;
                break;
            default:
                isSettingsStep = false;
                break;
        }
    }

    /**
     * The one-argument form always pushes the transaction onto the back stack, so back returns to
     * the previous step.
     */
    public void showStep(STEPLINK step) {
        updateSettingFlag(step);
        Fragment frag = getStepFragment(step);
        replaceFragment(frag, true);
    }

    /**
     * The tag argument is passed through as isAddToBack. onCreate mostly passes false so its first
     * step forms the bottom of the stack.
     */
    public void showStep(STEPLINK step, boolean tag) {
        updateSettingFlag(step);
        Fragment frag = getStepFragment(step);
        replaceFragment(frag, tag);
    }

    public void replaceFragment(final Fragment frag, final boolean isAddToBack) {
        // Posting through runOnUiThread lets BLE callbacks and other background threads call
        // showStep. On the UI thread the runnable runs at once.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A null fragment, which createStepFragment returns for steps that have no case,
                // turns the call into a no-op.
                if (frag == null) {
                    return;
                }

                FragmentManager fm = getSupportFragmentManager();
                if (fm == null) {
                    return;
                }

                FragmentTransaction ft = fm.beginTransaction();
                if (ft == null) {
                    return;
                }

                ft.replace(R.id.vlink_add_frame, frag);
                if (isAddToBack) {
                    ft.addToBackStack(null);
                }
                // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws
                // after onSaveInstanceState. The cost is that this change can be lost if the
                // activity state is later restored.
                ft.commitAllowingStateLoss();
            }

        });
    }

    /**
     * Returns createStepFragment's result unchanged, including null.
     */
    private Fragment getStepFragment(STEPLINK step) {
        Fragment frag = createStepFragment(step);
        if (frag != null) {
            return frag;
        }

        return null;
    }

    /**
     * Maps a step to a new fragment instance. Each call builds a fresh one, so showing the same
     * step twice gives two separate fragments. Where AppConfig.isNewUi is consulted, a true value
     * picks the newui variant over the older one.
     */
    private Fragment createStepFragment(STEPLINK step) {
        Fragment frag = null;
        switch (step) {
            // Several settings and numbered steps share one Wi-Fi settings screen.
            case LINK_DEVICES_SETTING:
            case LINK_DEVICES_ADD_STEP3:
            case LINK_ALEXA_1:
            case LINK_ALEXA_2:
            case LINK_ALEXA_3:
            case LINK_ALEXA_4:
                if (AppConfig.isNewUi) frag = new FragEasyLinkNewDeviceWiFiSetting();
                else frag = new FragEasyLinkDeviceWiFiSetting();
                break;
            case LINK_NEW_DEVICES_SETTING:
                frag = new FragEasyNewLinkDeviceWiFiSetting();
                break;
            case LINK_SET_CONNECT_NETWORK:
                if (AppConfig.isNewUi) frag = new FragEasyLinkNewConnectNetwork();
                else frag = new FragEasyLinkConnectNetwork();
                break;
            case LINK_NEW_SET_CONNECT_NETWORK:
                frag = new FragEasyNewLinkConnectNetwork();
                break;
            case LINK_NEW_STEP_PWD:
                frag = new FragEasyNewLinkPwd();
                break;
            case LINK_NEW_STEP_WPS:
                frag = new FragEasyNewLinkWPS();
                break;
            case LINK_NEW_STEP_DEVICE_CONFIG:
                frag = new FragEasyNewLinkConfig();
                break;
            case LINK_NEW_STEP_NULL:
                // LINK_NEW_STEP_NULL and LINK_STEP_NULL throw IllegalArgumentException, so callers
                // must never pass either of them to showStep.
                throw new IllegalArgumentException("not implements null");
            case LINK_NEW_SUCCESS:
                frag = new FragEasyNewLinkSuccess();
                break;
            case LINK_NEW_FAILED:
                frag = new FragEasyNewLinkFailed();
                break;
            case LINK_NEW_RETRY:
                frag = new FragEasyNewLinkRetry();
                break;
            case LINK_NEW_DEVICES_SEARCH:
                frag = new FragEasyNewLinkSearchDevices();
                break;
            case LINK_STEP_WPS:
                if (AppConfig.isNewUi) frag = new FragEasyLinkNewWPS();
                else frag = new FragEasyLinkWPS();
                break;
            case LINK_DEVICE_MODE:
                frag = new FragEasyLinkNewDeviceMode();
                break;
            case LINK_INPUT_PWD:
                if (AppConfig.isNewUi) frag = new FragEasyLinkNewInputPwd();
                else frag = new FragEasyLinkInputPwd();
                break;
            case LINK_STEP_DEVICE_CONFIG:
                if (AppConfig.isNewUi) frag = new FragEasyLinkNewConfig();
                else frag = createEasyLinkConfig();
                break;

            case LINK_POWER_NOTICE:
                frag = new FragEasyPoweredSpeakerNotice();
                break;
            case LINK_STEP_NULL:
                throw new IllegalArgumentException("not implements null");
            case LINK_SUCCESS:
                if (AppConfig.isNewUi) frag = new FragEasyLinkNewSuccess();
                else frag = new FragEasyLinkSuccess();
                break;

            case LINK_FAILED:
                if (AppConfig.isNewUi) frag = new FragEasyLinkNewFailed();
                else frag = new FragEasyLinkFailed();
                break;
            case LINK_DIRECT_FAILED:
                frag = new FragEasyLinkNewDirectFailed();
                break;
            case LINK_DIRECT_SUCCESS:
                frag = new FragEasyLinkNewDirectSuccess();
                break;
            // In the new UI, retry maps to the same failed fragment as LINK_FAILED.
            case LINK_RETRY:
                if (AppConfig.isNewUi) frag = new FragEasyLinkNewFailed();
                else frag = new FragEasyLinkRetry();
                break;
            case LINK_DEVICES_SEARCH:
                if (AppConfig.isNewUi) frag = new FragEasyLinkNewSearchDevices();
                else frag = new FragEasyLinkSearchDevices();
                break;

            // Seven different steps all open the same add-step fragment.
            case LINK_DEWALT_BLE_SEARCH:
            case LINK_DEWALT_CONNECT_MODE:
            case LINK_DEVICES_SELECT_MODE:
            case LINK_DEVICES_ADDED:
            case LINK_DEVICES_HELP:
            case LINK_DEVICES_ADD_STEP1:
            case LINK_DEVICES_ADD_STEP2: {
                frag = new FragFabriqEasyLinkAddStep2();

            }
            break;

            case LINK_USER_CANCEL:
                frag = new FragEasyLinkCancel();
                break;
            case LINK_DEVICE_DROP_MODE:
                frag = new FragEasySelectSpeaker();
                break;
            case LINK_ALEXA_LANGUAGE:
                break;
            case LINK_ZIP_CODE:
                frag = new FragEasySpeakerEnterZip();
                break;
            case LINK_SPEAKER_COMPATIBLE:
                frag = new FragEasyLinkSpeakerCompatible();
                break;
            case LINK_2P4G:
                frag = new FragEasyLink2P4G();
                break;
            case LINK_NOWIFI:
                // Direct-only builds get the generic no-Wi-Fi page even when BLE3 is also set,
                // because that flag is tested first.
                if (AppConfig.isDirectOnly)
                    frag = new FragEasyLinkNoWifi();
                else if (AppConfig.isBle3)
                    frag = new FragBLELink3NoWiFi();
                else frag = new FragEasyLinkNoWifi();
                break;
            case LINK_NETWORK_CONFIG:
                // The network config page is always told to use the new UI, whatever
                // AppConfig.isNewUi says.
                FragEasyLinkNetWorkConfig networkConfig = new FragEasyLinkNetWorkConfig();
                networkConfig.setNewUi(true);
                frag = networkConfig;
                break;
            case LINK_HELP:
                frag = new FragEasyLinkHelp();
                break;
            case LINK_DIRECT_DEVICE_LIST:
                frag = new FragDirectDeviceList();
                break;
            case LINK_DIRECT_SELECT_DEVICE:
                // EZ4 wins over EZ3 when both flags are on. With neither flag, the Android O
                // selection page is used.
                if (AppConfig.isDirectEz4) {
                    frag = new FragDirectEZ4WiFiTips();
                } else if (AppConfig.isDirectEz3) {
                    frag = new FragDirectEZ3SelectDevice();
                } else
                    frag = new FragDirectSelectDevice_Android_O();
                break;
            case LINK_DIRECT_CHOOSE_NETWORK:
                frag = new FragDirectChooseNewwork();
                break;
            case LINK_DIRECTEZ3_CHOOSE_APLIST:
                frag = new FragDirectEZ3SelectIntentWiFi();
                break;
            case LINK_DIRECTEZ3_INPUT_WIFI_PASSWORD:
                frag = new FragDirectEZ3IntentWiFiPassword();
                break;
            case LINK_DIRECTEZ3_ANOTHER_NETWORK:
                frag = new FragDirectEZ3AnotherNetwork();
                break;
            case LINK_DIRECTEZ3_CONNECT_FAILED:
                frag = new FragDirectEZ3ConnectFailed();
                break;
            case LINK_DIRECTEZ3_CONNECTING:
                frag = new FragDirectEZ3Connecting();
                break;
            case LINK_DIRECTEZ3_SUCCESS:
                frag = new FragDirectEZ3Success();
                break;
            case LINK_DIRECTEZ4_CHOOSE_APLIST:
                frag = new FragDirectEZ4WiFiList();
                break;
            case LINK_DIRECTEZ4_INPUT_WIFI_PASSWORD:
                frag = new FragDirectEZ4EnterPassword();
                break;
            case LINK_DIRECTEZ4_CONNECTING:
                frag = new FragDirectEZ4Connecting();
                break;
            case LINK_DIRECTEZ4_SUCCESS:
                frag = new FragDirectEZ4ConnectSuccess();
                break;
            case LINK_DIRECTEZ4_CONNECT_FAILED:
                frag = new FragDirectEZ4ConnectFailed();
                break;
            case LINK_DIRECTEZ4_ANOTHER_NETWORK:
                frag = new FragDirectEZ4ChangePhoneWiFi();
                break;
            case LINK_DIRECT_ALMOST_DONE:
                // Picks the almost-done page through isOreoOrLater, which can ignore the real SDK
                // level.
                if (isOreoOrLater()) {
                    frag = new FragDirectAlmostDone_Android_O();
                } else
                    frag = new FragDirectAlmostDone();
                break;
            case LINK_DIRECT_CONNECT_FAILED:
                frag = new FragDirectConnectFailed_Android_O();
                break;
            case LINK_DIRECT_RESEARCH:
                frag = new FragDirectResearch_Android_O();
                break;
            case LINK_DIRECT_CONNECT_SUCCESS:
                frag = new FragDirectConnectSuccess();
                break;
            // The login and direct-mode steps of this group get their fragments from a singleton
            // factory instead of building them here, so the factory decides what these steps show.
            case LINK_BAIDU_LOGIN_READY:
                frag = BaiduFragmentFactory.getInstance().loginReadyFragment();
                break;
            case LINK_BAIDU_LOGIN_SUCCESS:
                frag = BaiduFragmentFactory.getInstance().loginSuccessFragment();
                break;
            case LINK_BAIDU_DIRECT_SELECT_MODE:
                frag = BaiduFragmentFactory.getInstance().directSelectModeFragment();
                break;
            case LINK_BAIDU_DIRECT_READY:
                frag = BaiduFragmentFactory.getInstance().directReadyFragment();
                break;
            case LINK_BAIDU_DIRECT_DEVICE_LIST:
                frag = BaiduFragmentFactory.getInstance().directDeviceListFragment();
                break;
            case LINK_BAIDU_DIRECT_CHOOSE_NETWORK:
                frag = BaiduFragmentFactory.getInstance().directChooseNetworkFragment();
                break;
            case LINK_BAIDU_DIRECT_CONFIGURATION:
                frag = BaiduFragmentFactory.getInstance().directConfigurationFragment();
                break;
            case LINK_BAIDU_DIRECT_SUCCESS:
                frag = BaiduFragmentFactory.getInstance().directSuccessFragment();
                break;
            case LINK_BAIDU_DIRECT_FAILED:
                frag = BaiduFragmentFactory.getInstance().directFailedFragment();
                break;
            case LINK_BLE_24G:
                frag = new FragBLELink2P4G();
                break;
            case LINK_BLE_WPS:
                // Creating the BLE WPS step has a side effect: it connects this activity as the
                // BLE event callback and, if enabled, as the service listener. This is the only
                // call to initBleManager in this class.
                initBleManager();
                if (AppConfig.isBle2) frag = new FragBLELink2SetupMode();
                else frag = new FragBLEWPS();
                break;
            case LINK_BLE_LIST:
                frag = new FragBLEList();
                break;
            case LINK_BLE_PWD:
                frag = new FragBLEInputPwd();
                break;
            case LINK_BLE_CONFIG:
                frag = new FragBLEConnConfig();
                break;
            case LINK_BLE_SUCCESS:
                frag = new FragBLEConnSuccess();
                break;
            case LINK_BLE_FAILED:
                frag = new FragBLEConnFailed();
                break;
            case LINK_BLE3_PRODUCT:
                frag = new FragBLElink3Product();
                break;
            case LINK_BLE3_POWERON:
                frag = new FragBLELink3PowerOn();
                break;
            case LINK_BLE3_WPS:
                frag = new FragBLELink3Indicator();
                break;
            // Steps with no case, such as the LINK_YZ group, leave frag null.
            default:
                break;
        }

        return frag;
    }

    private boolean isOreoOrLater() {
        // With the check flag off this returns true on any SDK. With it on, it returns true only
        // from API 26 (O). For example, on API 25 with the flag on it returns false, and
        // LINK_DIRECT_ALMOST_DONE shows FragDirectAlmostDone.
        return AppConfig.hasAndroidOCheck ? Build.VERSION.SDK_INT >= Build.VERSION_CODES.O : true;
    }

    private FragFabriqEasyLinkConfig createEasyLinkConfig() {
        FragFabriqEasyLinkConfig frag = new FragFabriqEasyLinkConfig();
        // The weak reference is taken while the local variable frag still holds the fragment
        // strongly. get() therefore returns that same new fragment and is never null here.
        WeakReference<FragFabriqEasyLinkConfig> wr = new WeakReference<FragFabriqEasyLinkConfig>(frag);

        return wr.get();
    }

    public void openMusicContent() {

        Intent it = new Intent(LinkDeviceAddActivity.this,
                MusicContentPagersActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP means that if a music content screen already exists in the task,
        // it is brought back and the activities above it, this one included, are finished instead
        // of a second copy being stacked.
        it.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
        // No enter animation (0), with push_right_out as the exit animation for the screen being
        // left.
        overridePendingTransition(0, R.anim.push_right_out);

    }

    private void registerWifiReceiver() {
        if (isReceiverRegistered == false) {
            // These three custom actions are the ones wifiStateReceiver compares against.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("wifi  connected");
            intentFilter.addAction("wifi disconnected");
            intentFilter.addAction("wifi connect timeout");

            this.registerReceiver(wifiStateReceiver, intentFilter);
            isReceiverRegistered = true;
        }
    }

    private void unregisterWifiReceiver() {
        // Unregisters only when the flag says the receiver was registered, which avoids the
        // IllegalArgumentException unregisterReceiver throws for an unknown receiver.
        if (isReceiverRegistered) {
            this.unregisterReceiver(wifiStateReceiver);
        }
    }

    public void onWifiConnected() {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame);
        if (frag == null)
            return;

        // Two different base classes share the simple name FragEasyLinkBackBase. The fabriq one is
        // tested first by its full name, so a fragment of that type gets only that callback.
        // Fragments of neither type are not told about the event.
        if (frag instanceof com.galsaza.view.pagesmsccontent.easylink.mz_easylink.fabriq.FragEasyLinkBackBase)
            ((com.galsaza.view.pagesmsccontent.easylink.mz_easylink.fabriq.FragEasyLinkBackBase) frag)
                    .onWifiConnected();
        else if (frag instanceof FragEasyLinkBackBase)
            ((FragEasyLinkBackBase) frag).onWifiConnected();

    }

    public void onWifiDisconnected() {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame);
        if (frag == null)
            return;

        // Same dispatch as onWifiConnected: the fabriq base class is checked first, then the
        // imported one.
        if (frag instanceof com.galsaza.view.pagesmsccontent.easylink.mz_easylink.fabriq.FragEasyLinkBackBase)
            ((com.galsaza.view.pagesmsccontent.easylink.mz_easylink.fabriq.FragEasyLinkBackBase) frag)
                    .onWifiDisconnected();
        else if (frag instanceof FragEasyLinkBackBase)
            ((FragEasyLinkBackBase) frag).onWifiDisconnected();

    }

    public void onWifiConnectTimeout() {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame);
        if (frag == null)
            return;

        // The timeout reaches only fragments of the imported FragEasyLinkBackBase, not fragments
        // of the fabriq class of the same name.
        if (frag instanceof FragEasyLinkBackBase)
            ((FragEasyLinkBackBase) frag).onWifiConnectTimeout();

    }

    @Override
    public void logEvent(String module, String level, String action) {
        // BleListener callback. It packs module, level and action into a BLEConnectModel, putting
        // the action in the payload field, and hands the model to the statistics manager.
        BLEConnectModel model = new BLEConnectModel();
        model.setModule(module);
        model.setLevel(level);
        model.setPayload(action);
        StatisticManager.getInstance().AddModule(model);
    }

    @Override
    public void logEvent(String tag, String action) {
        // The shorter BleListener overload writes straight to the app log under the given tag.
        LogHelper.appLogger.log(tag, action);
    }

    public String getLinkTitle() {
        return linkTitle;
    }

    public void setLinkTitle(String linkTitle) {
        this.linkTitle = linkTitle;
    }

    public void setCurrentDevice(DeviceItem device) {
        // Ignoring null means a missing device never clears a selection already made. Otherwise
        // the device is stored locally and on the application object, so other screens see the
        // same device.
        if (device == null)
            return;

        currentDevice = device;
        WAApplication.instance.selectedDevice = device;
    }

    public DeviceItem getCurrentDevice() {
        return currentDevice;
    }


    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    public void initBleManager() {
        // The event hub callback is always set, but the service listener only when
        // isBleListenerEnabled. onDestroy clears both, so each new instance must set them again.
        BleEventHub.setCallback(this);
        if (AppConfig.isBleListenerEnabled) {
            BleServiceManager.getInstance().setListener(this);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setFullScreen(boolean isFullScreen) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Clears or sets only the FLAG_TRANSLUCENT_STATUS bit, using and-not or or, and leaves
        // other window flags untouched. The window picks up the change only when the modified
        // params are written back on the next line.
        if (!isFullScreen)
            params.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        else
            params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        window.setAttributes(params);
    }

    private void setupWindow() {
        // While isStatusBarTransparent returns false, the only effect is
        // SOFT_INPUT_ADJUST_NOTHING, so the keyboard covers the layout instead of resizing or
        // panning it.
        if (!isStatusBarTransparent()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            return;
        }

        // Translucent bars exist from API 19. Both bar colors are set to fully transparent, with
        // alpha 0.
        if (Build.VERSION.SDK_INT >= 19) {
            setFullScreen(true);
            NavBarHelper navHelper = new NavBarHelper(this);
            navHelper.setStatusBarTranslucent(true);
            navHelper.setNavBarTranslucent(true);
            navHelper.setStatusBarColor(0x00000000);
            navHelper.setNavBarColor(0x00000000);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        }
    }

    public static void translateHeaderMenu(View view) {
        // Static helper for fragment headers. It returns at once unless the status bar is
        // translucent.
        if (!isStatusBarTransparent())
            return;

        // move the first two header children down by the status bar height
        if (Build.VERSION.SDK_INT >= 19) {
            // Expects view to be a ViewGroup with at least two children, and a context that is an
            // Activity; otherwise the casts or getChildAt(1) fail. Both children are pushed down
            // by the status bar height in pixels. For example, a height of 72 shifts each by 72 so
            // they clear a bar drawn over the layout.
            int mStatusBarHeight = new NavBarHelper((Activity) view.getContext()).getConfig().getStatusBarHeight(false);
            ViewGroup headerContainer = (ViewGroup) view;
            float offset = mStatusBarHeight;
            headerContainer.getChildAt(0).setTranslationY(offset);
            headerContainer.getChildAt(1).setTranslationY(offset);
        }
    }


    /**
     * True when the build lets the user pick among compatible speakers before setup, rather than
     * showing the one compatibility step.
     */
    public boolean shouldSelectCompatible() {
        return AppConfig.speakerCompatibleFlow;
    }

    public void setLinkFlag(boolean ss) {
        isLinkFlagSet = ss;
    }

    public boolean isLinkFlagSet() {
        return isLinkFlagSet;
    }

    private void showAlexaReadyInfo(boolean isLogin) {
        // Needs a selected device, and without one nothing is shown. DataInfo carries the device
        // and this activity's frame id, so the page can place follow-up fragments into the same
        // container. The page is not added to the back stack.
        DeviceItem dev = WAApplication.instance.selectedDevice;
        if (dev == null) return;

        FragAmazonAlexaReadyInfo frag = new FragAmazonAlexaReadyInfo();
        DataInfo info = new DataInfo();
        info.deviceItem = dev;
        info.frameId = R.id.vlink_add_frame;
        frag.setDataInfo(info);
        frag.setLoggedIn(isLogin);
        frag.setFromEasyLink(true);
        replaceFragment(frag, false);
    }

    private void showAlexaSplash(AlexaProfileInfo profile) {
        // Follows the same pattern as showAlexaReadyInfo. It passes the profile taken from the
        // intent, which is null when that extra is absent, and marks the page as opened from
        // setup.
        DeviceItem dev = WAApplication.instance.selectedDevice;
        if (dev == null) return;

        FragAlexaSplash frag = new FragAlexaSplash();
        DataInfo info = new DataInfo();
        info.deviceItem = dev;
        info.frameId = R.id.vlink_add_frame;
        frag.setDataInfo(info);
        frag.setProfileInfo(profile);
        frag.setFromSetup(true);
        replaceFragment(frag, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // The config manager sees the result first. If it reports the result handled, super is
        // skipped, so FragmentActivity does not forward the result to fragments.
        if (DeviceConfigManager.getInstance().handleActivityResult(requestCode, resultCode, data))
            return;

        super.onActivityResult(requestCode, resultCode, data);
    }


    private void checkSpotifyLogin() {
        if (WAApplication.instance.selectedDevice == null)
            return;
    }

    public void setCurrentApItem(ApItem currentApItem) {
        this.currentApItem = currentApItem;
    }

    public ApItem getCurrentApItem() {
        // Creates an empty ApItem on demand, so this never returns null, even after
        // setCurrentApItem(null). The created item is kept for later calls.
        if (currentApItem == null) {
            currentApItem = new ApItem();
        }
        return currentApItem;
    }

    /**
     * Created on the first refreshDeviceList call. Until then appForceUpgrade has no dialog to
     * show through and drops its events.
     */
    DeviceListDialog deviceListDialog = null;
    /**
     * Starts at 0, so the first refresh always passes the five-second check.
     */
    long lastRefreshTime = 0;

    /**
     * Identifiers for every wizard page, which createStepFragment maps to fragments. desc is a
     * readable label that is stored but not exposed. Several constants share the same text, so
     * desc cannot identify a step.
     */
    public enum STEPLINK {
        LINK_ZIP_CODE("choose language of Alexa"),
        LINK_ALEXA_LANGUAGE("choose language of Alexa"),
        LINK_YZ_STEP1("input pwd"),
        LINK_YZ_STEP2("show wps"),
        LINK_YZ_STEP3("link right now"),
        LINK_YZ_STEP4("link failed and retry"),
        LINK_YZ_OK("link successful"),
        LINK_YZ_OK_THEN_DEVICES_STATUS("link ok then access devices status"),
        LINK_YZ_RETRY("link retry"),
        LINK_YZ_FAILED("link failed"),
        LINK_YZ_DEVICES_SEARCH("device search for 2 seconds"),
        LINK_YZ_DEVICES_SETTING("device setting"),
        LINK_YZ_SET_CONNECT_NETWORK("setting connect network"),

        LINK_STEP_WPS("show wps"),
        LINK_POWER_NOTICE("power notice"),
        LINK_DEVICE_MODE("device mode"),
        LINK_DEVICE_DROP_MODE("device mode"),
        LINK_INPUT_PWD("input pwd"),
        LINK_STEP_DEVICE_CONFIG("link config stop"),
        LINK_STEP_NULL("link failed and retry"),
        LINK_SUCCESS("link successful"),
        LINK_RETRY("link retry"),
        LINK_FAILED("link failed"),

        LINK_DIRECT_FAILED("link direct failed"),

        LINK_DIRECT_SUCCESS("link direct success"),
        LINK_DEVICES_SEARCH("device search for 2 seconds"),

        LINK_DEVICES_SELECT_MODE("northwind select device mode"),
        LINK_DEVICES_ADDED("northwind device added"),

        LINK_DEVICES_ADD_STEP1("northwind device add step1"),
        LINK_DEVICES_ADD_STEP2("northwind device add step2"),
        LINK_DEVICES_ADD_STEP3("northwind device add step3"),

        LINK_ALEXA_1("northwind alexa step 1"),
        LINK_ALEXA_2("northwind alexa step 2"),
        LINK_ALEXA_3("northwind alexa step 3"),
        LINK_ALEXA_4("northwind alexa step 4"),

        LINK_DEVICES_HELP("northwind link help"),

        LINK_DEVICES_SETTING("device setting"),
        LINK_SET_CONNECT_NETWORK("setting connect network"),
        LINK_SPEAKER_COMPATIBLE("device compatible"),

        LINK_2P4G("2.4G"),
        LINK_USER_CANCEL("link user cancel"),

        LINK_NOWIFI("please open wifi"),
        LINK_NETWORK_CONFIG("network config"),

        LINK_HELP("help"),


        LINK_NEW_STEP_PWD("input password"),
        LINK_NEW_STEP_WPS("show wps"),
        LINK_NEW_STEP_DEVICE_CONFIG("link config stop"),
        LINK_NEW_STEP_NULL("link failed and retry"),
        LINK_NEW_SUCCESS("link successful"),
        LINK_NEW_RETRY("link retry"),
        LINK_NEW_FAILED("link failed"),
        LINK_NEW_DEVICES_SEARCH("device search for 2 seconds"),
        LINK_NEW_DEVICES_SETTING("device setting"),
        LINK_NEW_SET_CONNECT_NETWORK("setting connect network"),

        LINK_DIRECT_DEVICE_LIST("direct device list"),
        LINK_DIRECT_SELECT_DEVICE("direct select your device"),
        LINK_DIRECT_CHOOSE_NETWORK("direct choose your network"),
        LINK_DIRECT_ALMOST_DONE("direct almost done"),
        LINK_DIRECT_CONNECT_FAILED("direct connect failed"),
        LINK_DIRECT_RESEARCH("direct research"),
        LINK_DIRECT_CONNECT_SUCCESS("direct connect success"),


        /**
         * DirectEz3
         */
        LINK_DIRECTEZ3_CHOOSE_APLIST("direct ez3 choose speaker reback aplist"),
        LINK_DIRECTEZ3_INPUT_WIFI_PASSWORD("direct ez3 input wifi password"),
        LINK_DIRECTEZ3_ANOTHER_NETWORK("direct ez3 recheck another"),
        LINK_DIRECTEZ3_CONNECT_FAILED("direct ez3 connect failed"),
        LINK_DIRECTEZ3_CONNECTING("direct ez3 connecting"),
        LINK_DIRECTEZ3_SUCCESS("direct ez3 success"),

        /**
         * DirectEZ4
         */

        LINK_DIRECTEZ4_CHOOSE_APLIST("direct ez4 choose speaker reback aplist"),
        LINK_DIRECTEZ4_INPUT_WIFI_PASSWORD("direct ez4 input wifi password"),
        LINK_DIRECTEZ4_ANOTHER_NETWORK("direct ez4 recheck another"),
        LINK_DIRECTEZ4_CONNECT_FAILED("direct ez4 connect failed"),
        LINK_DIRECTEZ4_CONNECTING("direct ez4 connecting"),
        LINK_DIRECTEZ4_SUCCESS("direct ez4 success"),


        LINK_BAIDU_DIRECT_SELECT_MODE("select the mode of pair"),
        LINK_BAIDU_DIRECT_READY("ready to direct for baidu"),
        LINK_BAIDU_DIRECT_DEVICE_LIST("device list"),
        LINK_BAIDU_DIRECT_CHOOSE_NETWORK("select device for Baidu"),
        LINK_BAIDU_DIRECT_CONFIGURATION("connect for Baidu"),
        LINK_BAIDU_DIRECT_SUCCESS("connect failed for Baidu"),
        LINK_BAIDU_DIRECT_FAILED("connect success for Baidu"),
        LINK_BAIDU_LOGIN_READY("login in Baidu"),
        LINK_BAIDU_LOGIN_SUCCESS("login success for Baidu"),


        LINK_BLE_24G("the page of ble 24g"),
        LINK_BLE_WPS("the page of ble wps"),
        LINK_BLE_LIST("the list of ble device"),
        LINK_BLE_PWD("input password"),
        LINK_BLE_CONFIG("config device with ble"),
        LINK_BLE_SUCCESS("connect success"),
        LINK_BLE_FAILED("connect failed"),

        LINK_BLE3_PRODUCT("ble3 product"),
        LINK_BLE3_POWERON("ble3 power page"),
        LINK_BLE3_WPS("ble3 wps page"),


        LINK_DEWALT_CONNECT_MODE("contoso connect mode"),
        LINK_DEWALT_BLE_SEARCH("contoso ble search");

        private String desc;

        STEPLINK(String desc) {
            this.desc = desc;
        }
    }

    /**
     * EventBus delivers this on the main thread. It ignores null events, negative version codes,
     * non-forced upgrades and empty URLs, and it does nothing until refreshDeviceList has created
     * deviceListDialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void appForceUpgrade(ForceUpgradeEvent event) {
        if (event == null)
            return;
        if (event.versionCode < 0) {
            return;
        }
        if (event.forceUpgrade == false)
            return;
        if (TextUtils.isEmpty(event.upgradeUrl))
            return;
        if (deviceListDialog == null)
            return;
        deviceListDialog.showForceUpgrade(this, event.upgradeUrl);
    }

    private void refreshDeviceList() {
        // Five-second throttle. A resume at t and another at t + 3,000 ms show the list once, and
        // a resume at t + 6,000 ms refreshes again. The timestamp is stored before the fetch, so a
        // slow or throwing fetch still counts as a refresh.
        if (System.currentTimeMillis() - lastRefreshTime > 5000) {
            lastRefreshTime = System.currentTimeMillis();
            List<DeviceItem> mList = UpnpDeviceManager.getInstance().getDeviceList();
            if (deviceListDialog == null) {
                deviceListDialog = new DeviceListDialog();
            }
            // The current device list goes to the same dialog instance, which is reused across
            // refreshes.
            deviceListDialog.showDevices(this, mList);

        }

    }
}
