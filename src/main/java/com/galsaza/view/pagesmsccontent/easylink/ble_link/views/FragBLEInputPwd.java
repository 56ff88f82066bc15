/*
 * Collects the Wi-Fi password for the network the phone is on, filled in from a saved-password
 * store, and passes the BLE device handle to the connection step. The SSID is read from the
 * phone's current connection when the views are built, and again whenever a Wi-Fi-enabled
 * broadcast arrives. The receiver is registered in onResume and removed in onPause, so it only
 * runs while the screen is in the foreground. Pressing the connect button saves the typed password
 * under that SSID and replaces this screen with FragBLEConnConfig, which receives the client set
 * through setBleClient. The fragment is registered with EasyLinkObservable from onCreate to
 * onDestroy.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link.views;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lp.ble.packet.DeviceInfo;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.database.WifiPasswordStore;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import java.util.Observable;
import java.util.Observer;

import config.ThemeColors;

public class FragBLEInputPwd extends FragBLEBase implements Observer {
    private View rootView = null;
    private TextView wifiNameText = null;
    private TextView warningText = null;
    private TextView tipText = null;
    private TextView connectButton = null;
    private EditText passwordEdit = null;
    private TextView headerText = null;
    private ToggleButton showPwdToggle = null;
    private AnimationDrawable animation = null;
    private ScrollView scrollBox;
    private View line1View, line2View;
    private RelativeLayout tipLayout;
    private String ssid = null;
    /**
     * Set by the caller before this screen is shown and passed unchanged to FragBLEConnConfig; it
     * stays null if setBleClient is never called.
     */
    private DeviceInfo bleClient;
    private WifiPasswordStore pwdStore = null;
    /**
     * When true, back closes the whole activity instead of popping to the previous fragment.
     */
    boolean autoNext = false;

    public void setAutoNext(boolean autoNext) {
        this.autoNext = autoNext;
    }

    private IntentFilter wifiFilter;

    public void setBleClient(DeviceInfo client) {
        this.bleClient = client;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only Wi-Fi on/off state changes are listened for. A move to another network without
        // Wi-Fi being toggled does not refresh the name.
        wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        org.teleal.cling.android.EasyLinkObservable.getInstance().addObserver(this);
        pwdStore = new WifiPasswordStore(getActivity());

        // ADJUST_PAN shifts the window so the focused password field stays visible, rather than
        // resizing the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(wifiReceiver, wifiFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(wifiReceiver);
    }

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Enables the connect button and reloads the SSID and saved password when Wi-Fi turns
            // on, and disables the button when it turns off. Other states, including the default 0
            // for a missing extra (WIFI_STATE_DISABLING), are ignored.
            if (intent == null || context == null) {
                return;
            }

            int wifiState = 0;
            wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);

            switch (wifiState) {
                case WifiManager.WIFI_STATE_ENABLED:
                    if (!connectButton.isEnabled()) {
                        connectButton.setEnabled(true);
                    }
                    WifiInfo wiffo = NetworkUtils2.getConnectedWifiInfo();
                    if (wiffo == null) {
                        return;
                    }
                    // ssid keeps the raw quoted form because the password store is read and
                    // written with that same value, here, in initViews and in the click handler.
                    // Only the displayed name is formatted.
                    ssid = wiffo.getSSID();
                    if (ssid == null) {
                        return;
                    }
                    String pwd = pwdStore.getPassword(ssid);
                    passwordEdit.setText(pwd);
                    String strSSID = NetworkUtils2.formatSsid(ssid);
                    wifiNameText.setText(strSSID);
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    if (connectButton.isEnabled()) {
                        connectButton.setEnabled(false);
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across onCreateView calls, so coming back to this screen reuses
        // it. The views are still bound, given listeners and styled again each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_ble_input_pwd, null);
        }

        initViews();
        setListeners();
        initStyles();
        initHeaderBar(rootView);
        return rootView;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void initViews() {

        showPwdToggle = (ToggleButton) rootView.findViewById(R.id.pwd_shower);
        wifiNameText = (TextView) rootView.findViewById(R.id.vtxt_wifi_name);
        warningText = (TextView) this.rootView.findViewById(R.id.vwarningHint);
        passwordEdit = (EditText) rootView.findViewById(R.id.edit_router_pwd);
        connectButton = (TextView) rootView.findViewById(R.id.vtxt_connect);
        tipText = (TextView) rootView.findViewById(R.id.tip2);
        line1View = rootView.findViewById(com.jaltalor.platform.R.id.line1);
        line2View = rootView.findViewById(R.id.line2);
        tipLayout = (RelativeLayout) rootView.findViewById(R.id.rltip);
        scrollBox = (ScrollView) rootView.findViewById(R.id.vezlink_config_scrollbox);
        connectButton.setVisibility(View.VISIBLE);

        tipText.setText(SkinStrings.getString("adddevice_Please_enter_Wi_Fi_password"));
        SpannableString ss = new SpannableString(SkinStrings.getString("adddevice_Please_enter_Wi_Fi_password"));// 定义hint的值
        // The hint is wrapped in a 13dp span (true selects dip units) so it shows smaller than the
        // typed text.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(13, true);
        ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        passwordEdit.setHint(new SpannedString(ss));
        connectButton.setText(SkinStrings.getString("adddevice_Next"));
        this.setHeaderNextText(this.rootView, SkinStrings.getString("adddevice_Next"));
        this.setHeaderTitle(this.rootView, SkinStrings.getString("adddevice_Wi_Fi_Info").toUpperCase());
        this.setHeaderBackVisible(this.rootView, false);
        this.setHeaderNextVisible(this.rootView, true);

        // ssid stays null when no connection is reported. The name and password fields are then
        // left blank, and a later click skips saving but still moves on.
        WifiInfo wiffo = NetworkUtils2.getConnectedWifiInfo();
        if (wiffo != null) {
            ssid = wiffo.getSSID();
        }

        if (ssid != null) {
            String pwd = pwdStore.getPassword(ssid);
            passwordEdit.setText(pwd);
            String strSSID = ssid;
            strSSID = WAApplication.stripQuotes(strSSID);
            wifiNameText.setText(strSSID);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        org.teleal.cling.android.EasyLinkObservable.getInstance().deleteObserver(this);
    }

    public void setListeners() {

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // The password is saved before the screen switch, even when it is empty, so the
                // store holds the last value entered for that SSID.
                String pwd = passwordEdit.getText().toString();
                if (ssid != null) {
                    pwdStore.savePassword(ssid, pwd);
                }
                FragBLEConnConfig frag = new FragBLEConnConfig();
                frag.setConnectListener(bleClient);
                ((LinkDeviceAddActivity) getActivity()).replaceFragment(frag, true);
            }
        });

        // After each change of input type, focus is requested again and the cursor is put back at
        // the end of the text.
        showPwdToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hideKeyboard();

                if (isChecked)
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                else
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                passwordEdit.requestFocus();
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
            }
        });
    }

    public void initStyles() {
        applyStyles();
    }

    /**
     * Each icon is wrapped and tinted with the same active/selected color list. Bounds come from
     * the original drawable's minimum size because setCompoundDrawables draws with the bounds
     * already set, unlike its intrinsic-bounds variant.
     */
    public void applyStyles() {
        this.applyHeaderStyle(this.rootView);

        Drawable dtip = SkinStrings.getSkinDrawable("deviceaddflow_wpstips_001_an");
        if (dtip != null) {
            dtip.setBounds(0, 0, dtip.getMinimumWidth(), dtip.getMinimumHeight());
            tipText.setCompoundDrawables(dtip, null, null, null);
        }

        ColorStateList colorStateList = SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        Drawable dwifi = getResources().getDrawable(R.drawable.deviceaddflow_passwordinput_002);
        Drawable dstr = SkinStrings.wrapDrawable(dwifi);
        if (colorStateList != null) {
            dstr = SkinStrings.applyTintList(dstr, colorStateList);
        }
        if (dstr != null && wifiNameText != null) {
            dstr.setBounds(0, 0, dwifi.getMinimumWidth(), dwifi.getMinimumHeight());
            wifiNameText.setCompoundDrawables(dstr, null, null, null);
        }

        Drawable dpwd = getResources().getDrawable(R.drawable.deviceaddflow_passwordinput_005);
        Drawable dstr2 = SkinStrings.wrapDrawable(dpwd);
        if (colorStateList != null) {
            dstr2 = SkinStrings.applyTintList(dstr2, colorStateList);
        }
        if (dstr2 != null && passwordEdit != null) {
            dstr2.setBounds(0, 0, dpwd.getMinimumWidth(), dpwd.getMinimumHeight());
            passwordEdit.setCompoundDrawables(dstr2, null, null, null);
        }

        Drawable btnNormalBg = getResources().getDrawable(R.drawable.btn_background);
        Drawable bg = SkinStrings.wrapDrawable(btnNormalBg);
        if (colorStateList != null) {
            bg = SkinStrings.applyTintList(bg, colorStateList);
        }
        if (bg != null && connectButton != null) {
            bg.setBounds(0, 0, btnNormalBg.getMinimumWidth(), btnNormalBg.getMinimumHeight());
            connectButton.setBackground(bg);
            connectButton.setTextColor(ThemeColors.colorSurface);
        }

        if (showPwdToggle != null && showPwdToggle.getBackground() != null) {
            showPwdToggle.getBackground().setTint(ThemeColors.colorTint);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (getActivity() != null) {
            hideKeyboard();
            // The keyboard is hidden before leaving so it does not stay up over the next screen.
            if(autoNext) {
                getActivity().finish();
            }else {
                FragmentSwitcher.popBackStack(getActivity());
            }
        }
    }

    /**
     * Uses the password field's window token, so it hides the keyboard only while that field is
     * attached to a window.
     */
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null & imm.isActive()) {
            imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Callback from EasyLinkObservable, registered in onCreate; events arrive here and are
     * ignored.
     */
    @Override
    public synchronized void update(Observable observable, Object data) {
    }

}
