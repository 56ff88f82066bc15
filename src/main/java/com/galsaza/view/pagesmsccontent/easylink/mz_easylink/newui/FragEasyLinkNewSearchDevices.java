/*
 * Drives the device-search page of the add-device flow. A background SearchScanThread polls the
 * UPnP master device list about every 300 ms and hands each count to updateSearchResults, which
 * posts to the fragment's handler so the buttons, hints and radar change on the handler's thread.
 * The same handler runs a 500 ms hint-refresh loop and receives BLE_TIME_OUT, which ends a
 * Bluetooth LE scan started once request code 1 is granted. A Wi-Fi broadcast receiver switches
 * the action buttons with connectivity, and the Add Device button picks the next
 * LinkDeviceAddActivity step from AppConfig flags and the selected device's state. Any
 * removeCallbacksAndMessages(null) on the shared handler cancels the hint loop, the BLE timeout
 * and any delayed step change together.
 */
package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentalia.permission.view.PermissionActivity;
import com.lp.ble.manager.BleServiceManager;
import com.lp.ble.manager.SearchCallback;
import com.lp.ble.packet.DeviceInfo;
import com.zalsabex.SkinStrings;
import com.zalsabex.font.FontConfig;
import com.zalsabex.font.FontManager;
import com.galsaza.AudioCast.R;
import com.galsaza.action.AppFirstTimeSessions;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.AppFlavorUtils;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.view.custom_view.Radar;
import com.galsaza.view.pagesmsccontent.FeedbackActivity;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.ble_link_3.FragBLELink3HelperH5;
import com.galsaza.view.pagesmsccontent.easylink.ble_link_3.FragBLELink3IndicatorNotOn;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;

import config.AppConfig;
import config.ThemeColors;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Uses initBaseEvents, updateBaseTheme and isDeviceLinked from FragDirectLinkBase. rootView must
 * be inflated before initViews, setupListeners and applyStyles read views from it.
 */
public class FragEasyLinkNewSearchDevices extends FragDirectLinkBase {
    private TextView searchHint = null;
    private TextView resultsView;
    private TextView noInternetHint = null;
    private TextView statusHint = null;
    private Button addDeviceButton = null;

    private BluetoothAdapter bluetoothAdapter;
    private String searchingText = null;

    private RelativeLayout container = null;
    private TextView extraTextA = null;
    private TextView extraTextB = null;
    private TextView extraTextC = null;
    private ImageView imageView = null;

    private Button wifiSettingButton;
    private TextView buttonHint;

    private Typeface bookTypeface;
    private Typeface boldTypeface;
    private Button confirmButton;

    private TextView wifiHintView;

    private Radar radar;

    private SearchScanThread searchThread;
    private View rootView = null;
    private Button directButton;

    /**
     * Length of the hint loop's message-code cycle: codes 0 through 5 are sent in turn, 500 ms
     * apart, so one round takes 3 s before wrapping to 0. It is static and non-final, so a change
     * applies to every instance.
     */
    private static int hintCycleLength = 6;
    /**
     * Shared by the hint loop, the BLE timeout, updateSearchResults and the delayed navigation
     * from Add Device. It is built with the no-argument constructor, so it is bound to the looper
     * of the thread that constructs the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            final String info = searchingText;
            // BLE_TIME_OUT is 2000, far above the hint codes 0 to 5, so the two kinds of message
            // never clash. It arrives either 15 s after startBleScan or at once when a BLE device
            // is found.
            if (what == BLE_TIME_OUT) {
                stopBleScan();
            } else {
                // Each tick rewrites the search hint and reschedules itself, so the loop runs
                // until a removeCallbacksAndMessages(null) clears it.
                searchHint.setText(info + "  ...");
                if (AppConfig.searchForYourHint) {
                    searchHint.setText(searchingText);
                }
                if (AppConfig.directEz3Enabled) {
                    searchHint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }
                what++;
                // Example: a tick with what 5 becomes 6, which is not below hintCycleLength 6, so
                // the next tick is sent as 0 rather than 6.
                sendEmptyMessageDelayed(what >= hintCycleLength ? 0 : what, 500);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both typefaces are read from the app assets once per fragment instance, before any view
        // exists.
        bookTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Book.ttf");
        boldTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Bold.ttf");
        // Registered here and again in onCreateView. The isReceiverRegistered flag makes the
        // second call a no-op while the first is in effect, and lets onCreateView register again
        // after onDestroyView has unregistered.
        registerWifiReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across onCreateView calls and cleared only in onDestroyView, so a fresh
        // layout is inflated after each destroyed view. With a null parent, the layout's root
        // params are not resolved against the container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_add_new, null);
        }
        registerWifiReceiver();
        // Order matters: initViews looks up the views and starts the hint loop, setupListeners
        // binds clicks to those views, and applyStyles colours them. Run before the lookup, each
        // would meet null views.
        initViews();
        setupListeners();
        applyStyles();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new scan thread, with fresh finish and reset counters, is started on each resume,
        // since onPause stops the old one and drops the reference.
        if (searchThread == null) {
            searchThread = new SearchScanThread();
            searchThread.start();
        }

        if (NetworkUtils2.isWifiUnavailable()) {
            // setActionsVisible hides the Wi-Fi settings button as its last step, so the
            // visibility set right after it is the one that sticks. In LAN mode an active wired
            // link keeps the settings button hidden; otherwise it is shown along with the Wi-Fi
            // hint.
            setActionsVisible(false);
            if (!AppConfig.lanModeEnabled) {
                wifiSettingButton.setVisibility(View.VISIBLE);
            } else {
                if ((NetworkUtils2.isLanAvailable()) && NetworkUtils2.isLanConnected()) {
                    wifiSettingButton.setVisibility(View.INVISIBLE);
                } else {
                    wifiSettingButton.setVisibility(View.VISIBLE);
                }
            }
            setWifiHintVisibility(View.VISIBLE);
        } else {
            // With Wi-Fi up the actions also start hidden. updateSearchResults shows them again
            // when a found device is not yet on the network, or from the eleventh zero-result poll
            // on.
            setActionsVisible(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // requestStop only clears the running flag. The thread finishes its current sleep and
        // poll, so one more updateSearchResults may still be posted after this.
        if (searchThread != null) {
            searchThread.requestStop();
            searchThread = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears every pending message and runnable on the handler: the hint loop, a pending BLE
        // timeout, queued search updates and any delayed step change from Add Device.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Ends any BLE scan from startBleScan, because the handler that would have ended it
        // through BLE_TIME_OUT has just been cleared.
        BleServiceManager.getInstance().stopSearch();
        unregisterWifiReceiver();
        // Dropping rootView makes the next onCreateView inflate a new layout instead of reusing
        // views from the destroyed hierarchy.
        rootView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void initViews() {
        noInternetHint = (TextView) rootView.findViewById(R.id.txt_hint_dev_no_internet);
        searchHint = (TextView) rootView.findViewById(R.id.txt_search_hint);
        statusHint = (TextView) rootView.findViewById(R.id.txt_hint_dev_status);
        statusHint.setVisibility(View.VISIBLE);
        addDeviceButton = (Button) rootView.findViewById(R.id.btn_dev_add);
        resultsView = (TextView) rootView.findViewById(R.id.txt_search_results);
        wifiSettingButton = (Button) rootView.findViewById(R.id.btn_dev_wifi_setting);
        wifiHintView = (TextView) rootView.findViewById(R.id.tv_varo_wifi_hint);
        buttonHint = (TextView) rootView.findViewById(R.id.txt_button_hint);
        directButton = (Button) rootView.findViewById(R.id.btn_direct);

        // searchingText is read by the hint loop on every tick, so it must be set before
        // handler.sendEmptyMessage(0) further down.
        searchingText = SkinStrings.getString("adddevice_Searching_for_M_ZO_Wireless_Hi_Fi_System");
        if (AppConfig.searchForYourHint) {
            // With searchForYourHint, the format string takes the add-device title as its argument
            // instead of the fixed product text.
            searchingText = String.format(SkinStrings.getString("newadddevice_Searching_for_your______"), "" + SkinStrings.getString(("title_dev_add")));
        }
        wifiSettingButton.setText(SkinStrings.getString("adddevice_Settings"));
        if (directButton != null) {
            directButton.setText(SkinStrings.getString("devicelist_Direct_Mode"));
        }
        addDeviceButton.setText(SkinStrings.getString("adddevice_Add_Device"));

        // The current SSID is stored in WAApplication. result starts as "", so a missing WifiInfo
        // saves an empty string, and only a null from getSSID skips the save.
        WifiInfo ssid = NetworkUtils2.getWifiInfo();
        String result = "";
        if (ssid != null) {
            result = ssid.getSSID();
        }
        if (result != null) {
            WAApplication.saveCurrentSsid(result);
        }
        String info = SkinStrings.getString("adddevice_Please_make_sure_your_device_is_powered_up_and_connected_to_the_same_network");
        statusHint.setText(info);
        if (AppConfig.directEz3Enabled) {
            statusHint.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        radar = (Radar) rootView.findViewById(R.id.radar);
        confirmButton = (Button) rootView.findViewById(R.id.btn_confirm);
        if (confirmButton != null) {
            confirmButton.setText(SkinStrings.getString("adddevice_Confirm"));
        }

        // The feedback link needs feedbackHintEnabled and a non-null result; result is null only
        // when getSSID itself returned null.
        if (result != null && AppConfig.feedbackHintEnabled) {
            // 点击事件
            if (wifiHintView != null) {
                String hintText;
                String helpText = SkinStrings.getString("adddevice_Give_Us_Feedback");
                // Example: with word spacing the text reads "<problems text> <feedback text>",
                // without it the two run together, and with helpPageEnabled only the feedback text
                // remains.
                hintText = "" + SkinStrings.getString("adddevice_Any_Problems_") + (AppFlavorUtils.omitsWordSpacing() ? "" : " ") + "" + SkinStrings.getString("adddevice_Give_Us_Feedback");
                if (AppConfig.helpPageEnabled) {
                    hintText = SkinStrings.getString("adddevice_Give_Us_Feedback");
                }

                // The span runs from the first place the feedback text appears to the end of the
                // string, so only that trailing part is tinted and tappable. When the hint is the
                // feedback text alone, index is 0 and the whole string is the link.
                int index = hintText.indexOf(helpText);
                Spannable spanText = new SpannableString(hintText);
                // The span drops the underline and uses the theme tint; a tap opens
                // FeedbackActivity through openFeedback.
                spanText.setSpan(new ClickableSpan() {

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(ThemeColors.colorTint);
                        ds.setUnderlineText(false);
                    }

                    @Override
                    public void onClick(View widget) {
                        openFeedback();
                    }

                }, index, spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                wifiHintView.setText(spanText);
                if (AppConfig.helpPageEnabled) {
                    wifiHintView.setGravity(Gravity.CENTER_HORIZONTAL);
                }
                wifiHintView.setHighlightColor(Color.TRANSPARENT);
                // LinkMovementMethod routes taps to the ClickableSpan, and the transparent
                // highlight set just before keeps the pressed span from being shaded.
                wifiHintView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        // Starts the hint loop with code 0; from here it reschedules itself every 500 ms.
        handler.sendEmptyMessage(0);

        setupLayout();

        // The help link is bound only under helpPageEnabled, the same flag that gives openHelpPage
        // a non-empty URL.
        if (AppConfig.helpPageEnabled) {
            initHelpButton();
        }
    }

    public void initHelpButton() {
        TextView helpBtn = (TextView) rootView.findViewById(R.id.txt_help);
        if (helpBtn != null) {
            helpBtn.setText(SkinStrings.getString("adddevice_Help"));
            helpBtn.setTextColor(ThemeColors.colorBorder);
            helpBtn.setOnClickListener(v -> {
                openHelpPage(v);
            });
        }
    }

    /**
     * Pushes a help page fragment into the activity's vlink_add_frame container through
     * FragmentSwitcher.addFragment with true as its last argument.
     */
    private void openHelpPage(View v) {
        LogHelper.AppLogger.log("UI", "FragEasyLinkNewSearchDevices:initHelpEvet:onClick");
        FragBLELink3HelperH5 frag = new FragBLELink3HelperH5();
        String helpUrl = "";
        // Without helpPageEnabled the URL stays empty; initHelpButton is called only when that
        // flag is set, so the click path has it.
        if (AppConfig.helpPageEnabled) {
            helpUrl = SkinStrings.getString("homewerks_searching_page_help_h5_url");
        }
        frag.setUrl(helpUrl);

        FragmentSwitcher.addFragment(getActivity(), R.id.vlink_add_frame, frag, true);
    }

    private void openFeedback() {
        // Guards against a tap that lands after the fragment is detached, when there is no
        // activity to start from.
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), FeedbackActivity.class);
        getActivity().startActivity(intent);
    }

    public void setupListeners() {
        // initBaseEvents comes from FragDirectLinkBase and binds its shared controls on the same
        // rootView.
        initBaseEvents(rootView);

        addDeviceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // selectedDevice is read at click time and may be null; the direct-mode branches
                // check it before reading devStatus.
                DeviceItem device = WAApplication.instance.selectedDevice;
                // Branches are tried in order and the first match wins: login-ready, WPS step,
                // phone on the device's access point with a device whose netstat is not 2, then,
                // unless a BLE WPS flow is set, the BLE 3, direct-link, speaker-compatible, 2.4
                // GHz and password steps. The BLE WPS flows end at LINK_BLE_WPS.
                if (AppConfig.loginReadyFlow) {
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_BAIDU_LOGIN_READY);
                } else if (AppConfig.wpsStepFlow) {
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_STEP_WPS);
                } else if (NetworkUtils2.isConnectedToDeviceAp() && device != null && device.devStatus.netstat != 2) {
                    // Among the direct-mode screens the EZ4 flag takes precedence over EZ3, and
                    // the plain network chooser is the fallback.
                    if (AppConfig.directEz4Enabled) {
                        ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECTEZ4_CHOOSE_APLIST);
                    } else if (AppConfig.directEz3Enabled) {
                        ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECTEZ3_CHOOSE_APLIST);
                    } else {
                        ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_CHOOSE_NETWORK);
                    }
                } else if (!AppConfig.bleWpsFlow && !AppConfig.bleWpsAltFlow) {
                    if (AppConfig.ble3Flow || AppConfig.ble3AltFlow) {
                        // The step change waits 400 ms on the shared handler. If stopBleScan or
                        // onDestroyView clears the handler first, the step is dropped.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // These checks run when the runnable fires, not at click time, so
                                // the access point test reflects the network 400 ms later.
                                if (AppConfig.ble3WpsFlow) {
                                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_BLE3_WPS);
                                } else if (AppConfig.ble3IndicatorFlow) {
                                    ((LinkDeviceAddActivity) getActivity()).replaceFragment(new FragBLELink3IndicatorNotOn(), false);
                                } else if (NetworkUtils2.isConnectedToDeviceAp()) {
                                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_SELECT_DEVICE);
                                } else {//ble 使用新流程 选择配网方式
                                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_BLE3_POWERON);
                                }
                            }
                        }, 400);
                        // The connect-device session flag is set before it is read, and the
                        // permission activity starts in the same click, ahead of the delayed step
                        // change.
                        AppFirstTimeSessions.setConnectDevice(true);
                        if (AppFirstTimeSessions.getConnectDevice()) {
                            startActivity(new Intent((LinkDeviceAddActivity) getActivity(), PermissionActivity.class));
                        }
                        return;
                    } else if (AppConfig.directLinkFlow) {
                        // Same access point and netstat test as the outer branch, repeated for the
                        // direct-link flow. When it fails, directDeviceListFlow chooses between a
                        // device list and single-device selection.
                        if (NetworkUtils2.isConnectedToDeviceAp() && device != null && device.devStatus.netstat != 2) {
                            if (AppConfig.directEz4Enabled) {
                                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECTEZ4_CHOOSE_APLIST);
                            } else if (AppConfig.directEz3Enabled) {
                                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECTEZ3_CHOOSE_APLIST);
                            } else {
                                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_CHOOSE_NETWORK);
                            }
                        } else if (AppConfig.directDeviceListFlow) {
                            ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_DEVICE_LIST);
                        } else {
                            ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_SELECT_DEVICE);
                        }
                    } else if (AppConfig.speakerCompatibleFlow) {
                        ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_SPEAKER_COMPATIBLE);
                    } else if (AppConfig.wifi2p4gFlow) {
                        ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_2P4G);
                    } else {
                        ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_INPUT_PWD);
                    }
                } else {
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_BLE_WPS);
                }
            }
        });

        wifiSettingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the system Wi-Fi settings screen; on return the page sees the new
                // connection through the Wi-Fi receiver and the polling thread.
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });

        // The Direct Mode and Confirm buttons may be absent from the layout, hence the null
        // checks; either one closes the activity.
        if (directButton != null) {
            directButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });
        }

        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });
        }

    }

    /**
     * Text views take the configured font family and the two buttons the configured font file.
     * Nothing changes unless customFontEnabled is set.
     */
    private void applyFonts() {
        if (AppConfig.customFontEnabled) {
            FontManager.getInstance().applyFont(searchHint, FontConfig.getInstance().getFontFamily());
            FontManager.getInstance().applyFont(resultsView, FontConfig.getInstance().getFontFamily());
            FontManager.getInstance().applyFont(statusHint, FontConfig.getInstance().getFontFamily());
            FontManager.getInstance().applyFont(wifiHintView, FontConfig.getInstance().getFontFamily());
            FontManager.getInstance().applyFont(addDeviceButton, FontConfig.getInstance().getFontFile());
            FontManager.getInstance().applyFont(wifiSettingButton, FontConfig.getInstance().getFontFile());
        }
    }

    public void applyStyles() {
        applyFonts();
        applyThemeColors();
    }

    /**
     * Runs on the scan thread. It counts master devices only, and that size drives the page.
     */
    private int getDeviceCount() {
        return UpnpDeviceManager.getInstance().getMasterDevices().size();

    }

    /**
     * Called from the scan thread about every 300 ms; posting to the handler moves every view
     * change onto the handler's thread. value is the master device count, and shouldjump is true
     * only for the timeout call in pollLoop.
     */
    private void updateSearchResults(final int value, final boolean shouldjump) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (value > 0) {
                    String info = SkinStrings.getString("adddevice_Found____devices");
                    // Exactly one device gets the singular text. The string is a format with the
                    // count as its argument, so 3 gives the plural text filled with 3.
                    if (value == 1) {
                        info = SkinStrings.getString("adddevice_Found____device");
                    }
                    resultsView.setText(String.format(info, value));
                    resultsView.setVisibility(View.VISIBLE);
                    // The device part of the page is updated only while a scan thread exists.
                    // After onPause or stopBleScan clears it, only the count text changes.
                    if (searchThread != null) {
                        if (radar != null) {
                            radar.setCountOfDevices(UpnpDeviceManager.getInstance().getMasterDevices());
                        }
                        // Actions and hints are hidden first and shown again below only when the
                        // found device still needs setup.
                        addDeviceButton.setVisibility(View.INVISIBLE);
                        if (directButton != null) {
                            directButton.setVisibility(View.GONE);
                        }
                        statusHint.setVisibility(View.INVISIBLE);
                        setWifiHintVisibility(View.INVISIBLE);

                        boolean shouldFinish = isDeviceLinked();
                        if (value == 1 && UpnpDeviceManager.getInstance().getMasterDevices().size() > 0) {
                            DeviceItem item = UpnpDeviceManager.getInstance().getMasterDevices().get(0);
                            if (!TextUtils.equals(item.devStatus.eth2, "0.0.0.0")) {
                                shouldFinish = true;
                            }
                        }

                        if (!shouldFinish) {
                            if (addDeviceButton != null) {
                                addDeviceButton.setVisibility(View.VISIBLE);
                            }
                            if (directButton != null) {
                                directButton.setVisibility(View.VISIBLE);
                            }
                            if (noInternetHint != null) {
                                // With directEz3Enabled the button reads Connect and the hint
                                // names that button; otherwise both use Add Device.
                                if (AppConfig.directEz3Enabled) {
                                    noInternetHint.setText(SkinStrings.getString("adddevice_The_device_is_not_connected_to_the_Wi_Fi_network_yet__Click____Connect____to_connect_it_to_network_"));
                                    noInternetHint.setTextColor(ThemeColors.colorMuted);
                                    addDeviceButton.setText(SkinStrings.getString("adddevice_Connect"));
                                } else {
                                    noInternetHint.setText(SkinStrings.getString("adddevice_The_device_is_not_connected_to_the_Wi_Fi_network_yet__Click__Add_Device__to_connect_it_to_network_"));
                                    addDeviceButton.setText(SkinStrings.getString("adddevice_Add_Device"));
                                }
                                noInternetHint.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // A device already on the network needs no action, so the
                            // not-connected hint is cleared.
                            if (noInternetHint != null) {
                                noInternetHint.setText("");
                                noInternetHint.setVisibility(View.INVISIBLE);
                            }
                        }
                        //返回并添加完成设备
                        if (searchThread.shouldFinishPage()) {
                            // Reached only after shouldFinishPage has counted a previous positive
                            // poll. The first result with devices returns false and the next,
                            // about 300 ms later, returns true, so the list gets a second poll
                            // before the page closes.
                            if (getActivity() == null) {
                                return;
                            }
                            if (shouldFinish) {
                                getActivity().finish();
                            }
                        }
                    }
                    // shouldjump comes from the timeout path in pollLoop; when devices were found
                    // it closes the activity whatever shouldFinish is.
                    if (shouldjump) {
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().finish();
                    }
                }
                //快速重新搜索
                else {
                    // With zero devices, the counter lets ten empty polls pass. From the eleventh
                    // on, about 3.3 s of 300 ms polls with nothing found, the results text is
                    // cleared and the actions are shown.
                    if (searchThread != null) {
                        if (searchThread.shouldResetSearch()) {
                            resultsView.setText("");
                            resultsView.setVisibility(View.INVISIBLE);
                            setActionsVisible(true);
                            if (noInternetHint != null) {
                                noInternetHint.setText("");
                                noInternetHint.setVisibility(View.INVISIBLE);
                            }
                        }
                    } else {
                        // Without a scan thread only the results text is cleared; button
                        // visibility is left as it is.
                        resultsView.setText("");
                        resultsView.setVisibility(View.INVISIBLE);
                    }
                    // On timeout with nothing found, the actions are shown so the user can go on
                    // by hand.
                    if (shouldjump) {
                        setActionsVisible(true);
                    }
                }
            }
        });
    }

    /**
     * Callback passed to BleServiceManager.searchDevices; onSuccess only logs.
     */
    SearchCallback searchCallback = new SearchCallback() {
        @Override
        public void onSuccess() {
            LogHelper.AppLogger.log("BLE-SETUP", "FragEasyLinkNewSearchDevices  on Searching page start scan ble device finish---");
        }

        @Override
        public void onDeviceFound(DeviceInfo device) {
            // Keyed by device identification, so repeat reports of one device replace its entry
            // instead of adding another.
            foundDevices.put(device.getIdentification(), device);
            // Clearing the handler stops the hint loop and drops the pending 15 s timeout.
            // BLE_TIME_OUT is then sent at once, so the first found device ends the scan through
            // stopBleScan.
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessage(BLE_TIME_OUT);
        }
    };
    /**
     * A message code, not a duration; the 15 s delay is set in startBleScan.
     */
    private static final int BLE_TIME_OUT = 2000;


    /**
     * Concurrent map filled by onDeviceFound; nothing in this class removes entries.
     */
    private ConcurrentHashMap<String, DeviceInfo> foundDevices = new ConcurrentHashMap<>();

    /** Polls the found device count every 300 ms and updates the page. */
    class SearchScanThread extends Thread {
        /**
         * volatile, so a requestStop from another thread is seen at the loop's next while check.
         */
        private volatile boolean running = true;

        /**
         * Reset whenever the network is down, so offline time never counts toward timeoutMillis.
         */
        private long lastActiveTime = 0;
        /**
         * As set, Long.MAX_VALUE means the elapsed-time check in pollLoop cannot be met, so the
         * loop ends through requestStop.
         */
        private long timeoutMillis = Long.MAX_VALUE;
        private long currentTime = 0;

        /**
         * getAndAdd returns the old value, so the first shouldFinishPage call sees 0 and each
         * later one sees 1 or more.
         */
        private AtomicInteger finishCounter = new AtomicInteger(0);
        /**
         * Counts zero-device polls in total, not in a row, and nothing here resets it, so the
         * ten-poll grace applies once per thread.
         */
        private AtomicInteger resetCounter = new AtomicInteger(0);

        public void requestStop() {
            running = false;
        }

        /**
         * Called on the handler's thread. The counter never decreases, so once this returns true,
         * every later call on this thread does too.
         */
        public boolean shouldFinishPage() {
            int count = finishCounter.getAndAdd(1);
            return (count >= 1);
        }

        public boolean shouldResetSearch() {
            int count = resetCounter.getAndAdd(1);
            return (count >= 10);
        }

        @Override
        public void run() {
            // Thread.run does nothing here because no Runnable was passed to the constructor; the
            // work is in pollLoop.
            super.run();
            pollLoop();
        }

        private void pollLoop() {
            // Starting the clock here measures the timeout from thread start, or from the last
            // offline poll.
            lastActiveTime = System.currentTimeMillis();
            // A do-while, so at least one poll happens even if requestStop came before start.
            // continue jumps to the while check, so a stop request is honoured on offline polls
            // too.
            do {
                try {
                    // An interrupt only cuts this sleep short; the exception is printed and the
                    // poll runs anyway.
                    sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Offline means Wi-Fi down, unless LAN mode is on and a wired link is both
                // available and connected. Offline polls skip the count and send nothing to the
                // UI.
                if (NetworkUtils2.isWifiUnavailable()) {
                    if (!AppConfig.lanModeEnabled) {
                        lastActiveTime = System.currentTimeMillis();
                        continue;
                    } else {
                        if (!((NetworkUtils2.isLanAvailable()) && NetworkUtils2.isLanConnected())) {
                            lastActiveTime = System.currentTimeMillis();
                            continue;
                        }
                    }
                }

                final int count = getDeviceCount();

                currentTime = System.currentTimeMillis();
                // On timeout the final count goes out with shouldjump true, and the loop ends
                // without waiting for requestStop.
                if (currentTime - lastActiveTime >= timeoutMillis) {
                    updateSearchResults(count, true);
                    running = false;
                    return;
                }

                updateSearchResults(count, false);

            } while (running);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled here and other codes go to the base class; a denied code
        // 1 does nothing.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && getActivity() != null) {
                //.如果本地蓝牙没有开启，则开启
                checkBluetoothSupport();
                // A static on LinkDeviceAddActivity, so this affects that activity class as a
                // whole; it is set after the Bluetooth checks have run.
                LinkDeviceAddActivity.isStartAllowed = false;
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /*******************************************
     * 检查本地蓝牙是否支持
     *******************************************/
    private void checkBluetoothSupport() {
        //1.确保设备具有BLE功能
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // The same failure toast covers a missing BLE feature, a pre-Lollipop system and a
            // missing adapter.
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("content_Fail"));
            return;
        }
        //2.检查本地设备是否支持蓝牙
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // This scan path needs API 21 (Lollipop) or newer.
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("content_Fail"));
            return;
        }
        if (getActivity() == null)
            return;
        // The adapter is kept in a field because checkBluetoothEnabled reads it next.
        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("content_Fail"));
            return;
        }
        // Scanning starts only from here, once BLE support and an adapter are confirmed.
        checkBluetoothEnabled();
    }

    /*******************************************
     * 检查本地蓝牙是否开启
     *******************************************/
    private void checkBluetoothEnabled() {
        LogHelper.AppLogger.log("BLE-SETUP", "FragEasyLinkNewSearchDevices  checkBTEnable++");
        if (bluetoothAdapter != null) {
            // When Bluetooth is off, the system enable dialog is launched with request code 1 and
            // no scan starts here; when it is on, the scan starts at once.
            if (!bluetoothAdapter.isEnabled()) {
                final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            } else {
                startBleScan();
            }
        }
    }

    private void startBleScan() {
        // Stopping first keeps a single search running if this is reached again.
        BleServiceManager.getInstance().stopSearch();
        LogHelper.AppLogger.log("BLE-SETUP", "FragEasyLinkNewSearchDevices  on Searching page start scan ble device+++");
        BleServiceManager.getInstance().searchDevices(searchCallback);
        // The 15 s fallback: if no device is found, BLE_TIME_OUT arrives then and stopBleScan ends
        // the search. onDeviceFound removes this pending message.
        handler.sendEmptyMessageDelayed(BLE_TIME_OUT, 15000);
    }

    /**
     * Ends the BLE search and also the polling thread, so the page stops updating counts after the
     * first BLE device or the 15 s limit.
     */
    private void stopBleScan() {
        // This also stops the hint loop and any delayed step change, since they all share the
        // handler.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        BleServiceManager.getInstance().stopSearch();
        // Posted so the scan-thread field changes on the handler's thread, the same thread that
        // reads it in updateSearchResults.
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (searchThread != null) {
                    searchThread.requestStop();
                    searchThread = null;
                }
                if (foundDevices != null) {
                    foundDevices.size();
                }
            }
        });
    }


    /********************************************
     * 设置ACTION 及 status 是否可见，WIFI设置按钮始终隐藏
     *******************************************/
    private void setActionsVisible(boolean isVisible) {
        // Returns when initViews has not yet found the views, as when the receiver fires early.
        if (addDeviceButton == null) {
            return;
        }
        if (statusHint == null) {
            return;
        }
        if (wifiSettingButton == null) {
            return;
        }

        // The hint is hidden with GONE on this path, which frees its layout space, unlike the
        // INVISIBLE used elsewhere.
        if (isVisible) {
            setWifiHintVisibility(View.VISIBLE);
            addDeviceButton.setVisibility(View.VISIBLE);
            if (directButton != null) {
                directButton.setVisibility(View.VISIBLE);
            }
            statusHint.setVisibility(View.VISIBLE);
        } else {
            setWifiHintVisibility(View.GONE);
            addDeviceButton.setVisibility(View.INVISIBLE);
            if (directButton != null) {
                directButton.setVisibility(View.GONE);
            }
            statusHint.setVisibility(View.INVISIBLE);
        }
        // Every call that passes the null checks hides the Wi-Fi settings button, so callers that
        // want it shown must set it after this call.
        wifiSettingButton.setVisibility(View.INVISIBLE);
    }

    private void setWifiHintVisibility(int visibility) {
        if (wifiHintView != null) {
            // With wifiHintEnabled off the hint stays INVISIBLE whatever visibility is asked for.
            if (!AppConfig.wifiHintEnabled) {
                wifiHintView.setVisibility(View.INVISIBLE);
            } else {
                wifiHintView.setVisibility(visibility);
            }
        }
    }


    /*******************************************
     * 注册 WIFI状态广播
     ********************************************/
    private boolean isReceiverRegistered = false;

    /**
     * Needs an attached activity; the flag keeps the onCreate and onCreateView calls from
     * registering the receiver twice.
     */
    private void registerWifiReceiver() {
        if (getActivity() == null) {
            return;
        }
        if (false == isReceiverRegistered) {
            final IntentFilter wificonn = new IntentFilter();
            // The two plain-text actions must match the app's broadcast strings exactly, including
            // the double space in the first. The system actions cover Wi-Fi and connectivity
            // changes.
            wificonn.addAction("wifi  connected");
            wificonn.addAction("wifi disconnected");
            wificonn.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            wificonn.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            wificonn.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registered on the activity, so it must be unregistered on that same activity, which
            // onDestroyView does.
            getActivity().registerReceiver(wifiReceiver, wificonn);
            isReceiverRegistered = true;
        }
    }

    private void unregisterWifiReceiver() {
        if (false == isReceiverRegistered) {
            return;
        } else {
            // The flag is cleared before the activity check, so with no activity the receiver is
            // not unregistered here, yet a later register call may add it again.
            isReceiverRegistered = false;
            if (getActivity() == null) {
                return;
            }
            if (null != wifiReceiver)
                getActivity().unregisterReceiver(wifiReceiver);
        }
    }

    /**
     * Runs on the main thread, since registerReceiver was given no handler.
     */
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Connect shows the actions. Disconnect hides them, then shows the settings button and
            // Wi-Fi hint, in that order because setActionsVisible hides the button.
            if (action.equals("wifi  connected")) {
                LogHelper.AppLogger.log("EZLINK", "FragEasyLinkNewSearchDevices  searching page wifi Connected");
                setActionsVisible(true);
            } else if (action.equals("wifi disconnected")) {
                LogHelper.AppLogger.log("EZLINK", "FragEasyLinkNewSearchDevices  searching page wifi Disconnected");
                setActionsVisible(false);
                if (wifiSettingButton != null) {
                    wifiSettingButton.setVisibility(View.VISIBLE);
                    setWifiHintVisibility(View.VISIBLE);
                }
            }

            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // The default 0 is WIFI_STATE_DISABLING, so an intent without the extra does not
                // take the DISABLED branch.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        // In LAN mode the actions are hidden, and a live wired link keeps the page
                        // where it is.
                        if (AppConfig.lanModeEnabled) {
                            setActionsVisible(false);
                            if ((NetworkUtils2.isLanAvailable()) && NetworkUtils2.isLanConnected()) {
                                break;
                            }
                        }

                        // The page is left alone while the connect-network fragment holds
                        // vlink_add_frame.
                        if (getActivity().getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame) instanceof FragEasyLinkNewConnectNetwork) {
                            break;
                        }

                        // Otherwise, Wi-Fi turning off sends the activity to its no-Wi-Fi step.
                        LogHelper.AppLogger.log("EZLINK", "FragEasyLinkNewSearchDevices  searching page no wifi");
                        ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_NOWIFI);
                        break;
                }
            }
        }
    };


    public void applyThemeColors() {
        // onCreateView calls this after initViews, so rootView is set there; the guard covers
        // calls made without a view.
        if (rootView == null) {
            return;
        }

        // Base theming runs first, so the colours set below win for these views.
        updateBaseTheme(rootView);

        if (searchHint != null) {
            searchHint.setTextColor(ThemeColors.colorBorder);
        }

        // Centering adds a horizontal-centre rule, so the cast needs the hint's parent to be a
        // RelativeLayout; the hint also turns bold on its current typeface.
        if (AppConfig.centerSearchHint) {
            if (searchHint != null) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) searchHint.getLayoutParams();
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                searchHint.setLayoutParams(lp);
                searchHint.setGravity(Gravity.CENTER);
                searchHint.setTypeface(searchHint.getTypeface(), Typeface.BOLD);
            }

            if (statusHint != null) {
                statusHint.setGravity(Gravity.CENTER);
            }

            if (noInternetHint != null) {
                noInternetHint.setGravity(Gravity.CENTER);
            }
        }

        if (resultsView != null) {
            resultsView.setTextColor(ThemeColors.colorTint);
        }

        // Each button's background comes from a separate getDrawable call and is tinted with the
        // active and selected colours.
        Drawable bg = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.btn_background));
        ColorStateList cl = SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        if (null != cl) {
            bg = SkinStrings.tintDrawable(bg, cl);
        }

        if (bg != null && addDeviceButton != null) {
            addDeviceButton.setBackground(bg);
            addDeviceButton.setTextColor(ThemeColors.colorSurface);
        }

        Drawable bg2 = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.btn_background));
        ColorStateList cl2 = SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        bg2 = SkinStrings.tintDrawable(bg2, cl2);
        if (bg2 != null && wifiSettingButton != null) {
            wifiSettingButton.setBackground(bg2);
            wifiSettingButton.setTextColor(ThemeColors.colorSurface);
        }
    }


    private void setupLayout() {
    }
}
