/*
 * Asks for the password of the Wi-Fi network the phone is currently on, then passes the chosen BLE
 * device on to FragBLELink2Connecting. The SSID is read from NetworkUtils2 when the view is
 * created and again whenever the Wi-Fi-state receiver sees Wi-Fi enabled. Each time, the saved
 * password for that SSID is loaded from WifiPasswordStore into the field, and Connect saves the
 * typed password back under the same key. The receiver is registered in onResume and unregistered
 * in onPause, and it enables or disables Connect as Wi-Fi turns on or off.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_2.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lp.ble.manager.BleServiceManager;
import com.lp.ble.packet.DeviceInfo;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.database.WifiPasswordStore;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.ble_link_2.shape.ShapeFactory;

import config.ThemeColors;

public class FragBLELink2InputPassword extends FragBLELink2Base {
    TextView wifiNameView;
    TextView titleLabel;
    TextView subtitleLabel;
    RelativeLayout passwordLayout;
    EditText passwordInput;
    ToggleButton pwdShower;
    Button connectButton;
    /**
     * Built in onCreate and used to register the receiver in onResume.
     */
    private IntentFilter wifiStateFilter;
    /**
     * Device chosen on the previous page, set by whoever creates this fragment and handed on to
     * the connecting page.
     */
    private DeviceInfo device;
    /**
     * Raw SSID as returned by WifiInfo, used as the password store key. It stays null while no
     * Wi-Fi info is available, and in that case the password is not saved.
     */
    private String ssid = null;
    private WifiPasswordStore wifiPasswordStore = null;
    /**
     * When true, Back leaves the flow the way the device list does instead of popping a single
     * page.
     */
    boolean returnToSearch = false;

    public void setReturnToSearch(boolean val){
        this.returnToSearch = val;
    }

    public void setDevice(DeviceInfo device){
        this.device = device;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because initView, which runs later from onCreateView, reads
        // wifiPasswordStore, and onResume needs the filter.
        wifiStateFilter = new IntentFilter();
        wifiStateFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        wifiPasswordStore = new WifiPasswordStore(getActivity());
        // Pan mode keeps the password field in view above the soft keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || context == null) {
                return;
            }

            // A missing extra gives 0, which is WIFI_STATE_DISABLING and is ignored.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            switch (state){
                case WifiManager.WIFI_STATE_UNKNOWN:
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    break;
                // When Wi-Fi is enabled, Connect is re-enabled and the SSID and its saved password
                // are read again, since the network may have changed.
                case WifiManager.WIFI_STATE_ENABLED:{
                    if (!connectButton.isEnabled()) {
                        connectButton.setEnabled(true);
                    }

                    WifiInfo wifiInfo = NetworkUtils2.getCurrentWifiInfo();
                    if (wifiInfo == null) {
                        return;
                    }
                    ssid = wifiInfo.getSSID();
                    if (ssid == null) {
                        return;
                    }
                    String pwd = wifiPasswordStore.getPassword(ssid);
                    passwordInput.setText(pwd);
                    // Only the displayed name is formatted; ssid keeps the raw value that keys the
                    // store.
                    String name = NetworkUtils2.formatSsid(ssid);
                    wifiNameView.setText(name);

                    break;
                }
                case WifiManager.WIFI_STATE_DISABLING:
                    break;
                case WifiManager.WIFI_STATE_DISABLED:{
                    if (connectButton.isEnabled()) {
                        connectButton.setEnabled(false);
                    }
                    break;
                }
                default:
                    break;
            }
        }

    };

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = layoutInflater.inflate(R.layout.frag_blelink2_input_password, null);

        initView();
        bindEvents();
        applySkin();
        initPageView(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so each resume registers the receiver once.
        getActivity().registerReceiver(wifiStateReceiver, wifiStateFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(wifiStateReceiver);
    }

    @Override
    public void initView() {
        super.initView();
        titleLabel = (TextView)rootView.findViewById(R.id.tv_info1);
        subtitleLabel = (TextView)rootView.findViewById(R.id.tv_info2);
        wifiNameView = (TextView)rootView.findViewById(R.id.vtxt_wifi_name);
        passwordInput = (EditText)rootView.findViewById(R.id.edit_router_pwd);
        passwordLayout = (RelativeLayout)rootView.findViewById(R.id.password_layout);
        pwdShower = (ToggleButton)rootView.findViewById(R.id.pwd_shower);
        connectButton = (Button)rootView.findViewById(R.id.btn_connect);

        titleLabel.setText(SkinStrings.getString("newble_024"));
        subtitleLabel.setText(SkinStrings.getString("newble_026"));
        passwordInput.setHint(SkinStrings.getString("newble_025"));
        connectButton.setText(SkinStrings.getString("newble_027"));

        // Fills in the name and the saved password if the phone is on Wi-Fi now; later changes
        // come through the receiver.
        WifiInfo wifiInfo = NetworkUtils2.getCurrentWifiInfo();
        if(wifiInfo != null) {
            ssid = wifiInfo.getSSID();
        }
        if (ssid != null) {
            String pwd = wifiPasswordStore.getPassword(ssid);
            passwordInput.setText(pwd);
            String name = WAApplication.stripQuotes(ssid);
            wifiNameView.setText(name);
        }
        // This hint replaces the one set from newble_025 above.
        passwordInput.setHint(SkinStrings.getString("Enter password"));

        setNextVisible(rootView, false);
        setBackVisible(rootView, true);
        setCloseVisible(rootView, true);
    }

    @Override
    public void bindEvents() {
        super.bindEvents();


        // Saves the typed password, which may be empty, under the current SSID. It then stops any
        // BLE scan and moves on to the connecting page with the same device.
        connectButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                hideSoftInput(passwordInput);
                String pwd = passwordInput.getText().toString();
                if (ssid != null) {
                    wifiPasswordStore.savePassword(ssid, pwd);
                }

                BleServiceManager.getInstance().stopSearch();

                FragBLELink2Connecting frag = new FragBLELink2Connecting();
                frag.setDevice(device);
                LinkDeviceAddActivity act = (LinkDeviceAddActivity) getActivity();
                act.replaceFragment(frag, true);
            }
        });

        // Switches the field between hidden and visible password text, then refocuses it and puts
        // the cursor after the last character, so typing continues at the end.
        pwdShower.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hideSoftInput(passwordInput);
                if (isChecked) {
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                passwordInput.requestFocus();

                if (!TextUtils.isEmpty(passwordInput.getText().toString())){
                    passwordInput.setSelection(passwordInput.getText().toString().length());
                }
            }
        });
    }

    @Override
    public void applySkin() {
        super.applySkin();
        applyBackground();
        refreshBluetoothAdapter();
        requestLocationPermission();
        checkBleAndStart();
        requestBluetoothEnable();
    }

    @Override
    public void onBack() {
        super.onBack();

        if (getActivity() == null){
            return;
        }
        hideSoftInput(passwordInput);

        if(returnToSearch){
            if (UpnpDeviceManager.getInstance().hasDevices()) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DEVICES_SEARCH);
            }
        }else {
            FragmentSwitcher.popBackStack(getActivity());
        }
    }

    private void applyBackground() {
        if(titleLabel != null) {
            titleLabel.setTextColor(ThemeColors.colorBorder);
        }
        if (subtitleLabel != null) {
            subtitleLabel.setTextColor(ThemeColors.colorMuted);
        }

        if(wifiNameView != null) {
            wifiNameView.setTextColor(ThemeColors.colorBorder);
        }
    }

    /**
     * Puts the skin drawable for this key, loaded with colorBorder, to the left of the Wi-Fi name.
     * It is skipped when no drawable comes back.
     */
    private void refreshBluetoothAdapter() {
        String string = "deviceaddflow_passwordinput_002";
        int n = ThemeColors.colorBorder;
        Drawable drawable1 = SkinStrings.getSkinDrawable(string, n);
        if (drawable1 != null) {
            drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
            wifiNameView.setCompoundDrawables(drawable1, null, null, null);
        }
    }

    /**
     * Builds the password row background with ShapeFactory from the width_2 and width_10
     * dimensions and colorTint.
     */
    private void checkBleAndStart() {
        int p = (int) WAApplication.appResources.getDimension(R.dimen.width_2);
        int secondary = ThemeColors.colorTint;
        int n = (int) WAApplication.appResources.getDimension(R.dimen.width_10);
        GradientDrawable r = new ShapeFactory().createRectangle(p, secondary, n, false, -1, 255);
        if(r != null) {
            passwordLayout.setBackground(r);
        }
    }

    /**
     * Loads the show-password icon by name and tints it colorMuted in both states of the pressed
     * color list before setting it on the toggle.
     */
    private void requestLocationPermission() {
        Drawable ds = SkinStrings.loadDrawable(WAApplication.instance, 0, "select_icon_pwd_shower_ggmm");
        ds = SkinStrings.wrapDrawable(ds);
        ColorStateList c = SkinStrings.createPressedColorStateList(ThemeColors.colorMuted, ThemeColors.colorMuted);
        ds = SkinStrings.tintDrawable(ds, c);
        if (pwdShower != null && ds != null) {
            pwdShower.setBackground(ds);
        }
    }

    /**
     * Gives Connect the shared button background tinted colorActive and colorSelected, sized to
     * its minimum bounds, with colorSurface text.
     */
    private void requestBluetoothEnable() {
        int p = ThemeColors.colorActive;
        int n = ThemeColors.colorSelected;
        ColorStateList colorStateList = SkinStrings.createColorStateList(p, n);
        Drawable drawable = getResources().getDrawable(R.drawable.btn_background);
        drawable = SkinStrings.wrapDrawable(drawable);
        if (colorStateList != null) {
            drawable = SkinStrings.tintDrawable(drawable, colorStateList);
        }
        if ((drawable != null) && (connectButton != null)) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            connectButton.setBackground(drawable);
            connectButton.setTextColor(ThemeColors.colorSurface);
        }
    }

}
