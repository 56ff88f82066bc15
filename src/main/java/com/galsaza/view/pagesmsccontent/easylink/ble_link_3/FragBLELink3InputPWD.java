/*
 * Collects the Wi-Fi password the device should join during BLE setup, then hands the SSID,
 * password, connector and AP item to the connecting page. initViews reads the AP item from the
 * host LinkDeviceAddActivity. Each onResume then rewrites the hint and SSID label from that item
 * and refills the password from WifiPasswordStore, keyed by the raw SSID. Callers set the AP list
 * and connector before the page is shown. The connector's state decides whether the phone's own
 * SSID replaces the item's and whether the hint is shown. A global-layout listener, attached in
 * onResume and detached in onPause, lifts the Next button above the soft keyboard.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_3;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lp.ble.manager.ApItem;
import com.lp.ble.manager.BleServiceManager;
import com.lp.ble.packet.DeviceInfo;
import com.lp.ble.service.BleProvisionManager;
import com.zalsabex.SkinStrings;
import com.zalsabex.font.FontConfig;
import com.zalsabex.font.FontManager;
import com.zalsabex.font.LPFontUtils;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.database.WifiPasswordStore;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.ColorUtils;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.view.iotaccountcontrol.registration.GsonUtil;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class FragBLELink3InputPWD extends FragBLELink3Base {

    // UI 控件
    private TextView setupTitle;
    private Button nextButton;
    private EditText pwdInput;
    private ToggleButton showPwdToggle;
    private TextView changeWifiText;
    private TextView hintText;
    private TextView wifiNameText;
    private TextView wifiNameHint;
    private TextView pwdHint;

    // 核心组件
    private ApItem apItem;
    /**
     * Set by the caller before the page is shown; startBleSetup shows the hint when it is null or
     * invalid, and hides it only when it is valid.
     */
    private DeviceInfo bleConnector;
    /**
     * Created in onCreate; read and written by the raw SSID, never by the display name.
     */
    private WifiPasswordStore passwordStore = null;

    // 数据
    private List<ApItem> apList = new ArrayList<>();

    // 工具
    private Handler handler = new Handler();

    // ==================== 公开方法 ====================

    /** 设置AP列表 */
    public void setApItemList(List<ApItem> apList) {
        LogHelper.AppLogger.info("BLE-SETUP", "setCurrApItemList:apList=" + GsonUtil.toJson4(apList));
        // Stored only to pass on to the network-selection page in enableBluetooth; stays an empty
        // list if never set.
        this.apList = apList;
    }

    /** 设置BLE连接器 */
    public void setBleConnector(DeviceInfo bleConnector) {
        this.bleConnector = bleConnector;
    }

    // ==================== 生命周期 ====================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the tag is already in place while the base onCreate
        // runs.
        logTag = "FragBLELink3InputPWD";
        super.onCreate(savedInstanceState);
        passwordStore = new WifiPasswordStore(getActivity());
        // Pan mode moves the window instead of resizing it when the keyboard opens; layoutListener
        // then scrolls rootView and repositions the Next button on top of that.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so no container layout params are applied to the root;
        // initViews must run first because the listener, colour and font steps below all use the
        // fields it fills.
        rootView = inflater.inflate(R.layout.frag_blelink3_input_pwd, null);
        initViews();
        bindListeners();
        refreshBackground();
        setupKeyboardHandling(rootView);
        applyFonts();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so only one listener is attached while the page is
        // visible.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // Runs on every resume, so coming back from the system Wi-Fi settings refreshes the SSID
        // and reloads the stored password, replacing anything typed but not submitted.
        startBleSetup();
    }

    /**
     * 刷新Wi-Fi名称提示并载入已保存的密码
     */
    private void startBleSetup() {
        String warning = SkinStrings.getString("newadddevice_Make_sure_your____is_connected_to_2_4GHz_Wi_Fi__This____does_not_support_5GHz_network__");
        String myColor = ColorUtils.toHex(ThemeColors.colorHighlight);

        // 处理无效连接器
        if (bleConnector != null && !bleConnector.isValid()) {
            apItem.setSsid(NetworkUtils2.getCurrentSsid());
            apItem.setDisplaySSID(NetworkUtils2.getCurrentSsid());
        }

        // 显示热点提示
        String hint = String.format(warning,
                "<font color='" + myColor + "'>" + apItem.getDisplaySSID() + "</font>",
                "<font color='" + myColor + "'>" + apItem.getDisplaySSID() + "</font>");
        // The highlighted SSID is passed as both format arguments and wrapped in font tags, which
        // Html.fromHtml turns into coloured text.
        hintText.setText(Html.fromHtml(hint));

        // 显示WiFi名称
        wifiNameText.setText(apItem.getDisplaySSID());

        // 加载存储的密码
        String pwd = passwordStore.getPassword(apItem.getSsid());
        // Looked up by the raw SSID, the same key onNextClicked saves under, so a saved password
        // only reappears for that exact SSID.
        pwdInput.setText(pwd);

        // 根据连接器是否有效显示/隐藏提示
        if (bleConnector == null || !bleConnector.isValid()) {
            // A null or invalid connector shows the hint; only a valid one hides it.
            hintText.setVisibility(View.VISIBLE);
        } else {
            hintText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching here matches the attach in onResume, so the listener never runs while the page
        // is paused.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void initViews() {
        // After the base setup, apItem is fetched from the host, which must be a
        // LinkDeviceAddActivity; startBleSetup and every click handler read and change this one
        // instance.
        super.initViews();

        // 获取当前操作的 ApItem
        apItem = ((LinkDeviceAddActivity) getActivity()).getCurrentApItem();

        // 查找控件
        showPwdToggle = (ToggleButton) rootView.findViewById(R.id.tb_shower);
        wifiNameText = (TextView) rootView.findViewById(R.id.tv_wifi_name);
        wifiNameHint = (TextView) rootView.findViewById(R.id.tv_wifiname_hint);
        pwdHint = (TextView) rootView.findViewById(R.id.tv_pwd_hint);
        setupTitle = (TextView) rootView.findViewById(R.id.tv_setup);
        hintText = (TextView) rootView.findViewById(R.id.tv_hint);
        nextButton = (Button) rootView.findViewById(R.id.btn_next);
        pwdInput = (EditText) rootView.findViewById(R.id.et_pwd);
        changeWifiText = (TextView) rootView.findViewById(R.id.tv_change_wifi);

        // 配置顶栏
        configureTopBar(rootView, true);
        // The title, the hidden back button and the shown right button are set on the shared top
        // bar from the base class.
        setTopBarTitle(rootView, SkinStrings.getString("newadddevice_Device_setup"));
        configureBackButton(rootView, false);
        configureRightButton(rootView, true);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();

        // 下一步按钮
        nextButton.setOnClickListener(this::onNextClicked);

        // 显示密码开关
        showPwdToggle.setOnCheckedChangeListener(this::onShowPwdToggled);

        // 切换WiFi文本
        changeWifiText.setOnClickListener(this::onChangeWifiClicked);
    }

    // ==================== 事件处理 ====================

    /**
     * 点击下一步按钮
     */
    private void onNextClicked(View v) {
        // Disabled at once so a double tap cannot push two connecting pages; nothing here turns it
        // back on, because the page is replaced right after.
        nextButton.setEnabled(false);
        // Hides the keyboard before leaving the page.
        initBluetoothAdapter();

        String pwd = pwdInput.getText().toString();

        // 保存密码
        if (!TextUtils.isEmpty(apItem.getSsid())) {
            // Saved only when the SSID is non-empty; an empty password is still passed to the
            // store.
            passwordStore.savePassword(apItem.getSsid(), pwd);
        }

        // 跳转到连接中页面
        FragBLELink3Connecting fragment = new FragBLELink3Connecting();
        // The connecting page gets the same connector, SSID and typed password; replaceFragment is
        // called with false here, where the network-selection path passes true.
        fragment.setBleDevice(bleConnector);
        fragment.setCredentials(apItem.getSsid(), pwd);
        fragment.setApItem(apItem);
        ((LinkDeviceAddActivity) getActivity()).replaceFragment(fragment, false);
    }

    /**
     * 切换显示密码
     */
    private void onShowPwdToggled(CompoundButton buttonView, boolean isChecked) {
        // Hides the keyboard first; the requestFocus below may bring it back.
        initBluetoothAdapter();
        if (isChecked) {
            // The visible-password variation shows plain text, while the password variation masks
            // it.
            pwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            pwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        pwdInput.requestFocus();
        // Changing the input type can move the caret, so it is put back after the last character;
        // for "abc" the selection becomes 3.
        pwdInput.setSelection(pwdInput.getText().toString().length());
    }

    /**
     * 切换WiFi网络
     */
    private void onChangeWifiClicked(View v) {
        // The user goes to the system Wi-Fi settings only when the connector is neither valid nor
        // connectable; otherwise the in-app network list opens. bleConnector is read here without
        // a null check.
        if (!bleConnector.isValid() && !bleConnector.isConnectable()) {
            requestLocationPermission();
        } else {
            enableBluetooth();
        }
    }

    /**
     * 打开系统Wi-Fi设置
     */
    private void requestLocationPermission() {
        // Opens the system Wi-Fi settings screen; startBleSetup picks up the new network on the
        // next onResume, but only when the connector is invalid.
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
    }

    /**
     * 进入网络选择页面
     */
    private void enableBluetooth() {
        FragBLELink3SelectNetwork fragment = new FragBLELink3SelectNetwork();
        // The list page gets the current SSID, the connector and the AP list set earlier;
        // replaceFragment gets true here.
        fragment.setSsid(apItem.getSsid());
        fragment.setBleCallback(bleConnector);
        fragment.setApList(apList);
        ((LinkDeviceAddActivity) getActivity()).replaceFragment(fragment, true);
    }

    // ==================== 主题与字体 ====================

    @Override
    public void refreshBackground() {
        // Root background first, then the per-widget colours.
        applyRootBackground(rootView);
        applyBackground();
    }

    public void applyBackground() {
        // Each view is null-checked, so a call made before initViews has filled the fields skips
        // those views instead of failing.
        if (setupTitle != null) setupTitle.setTextColor(ThemeColors.colorBorder);
        if (changeWifiText != null) changeWifiText.setTextColor(ThemeColors.colorTint);
        if (hintText != null) hintText.setTextColor(ThemeColors.colorMuted);
        if (wifiNameText != null) wifiNameText.setTextColor(ThemeColors.colorBorder);
        if (wifiNameHint != null) wifiNameHint.setTextColor(ThemeColors.colorBorder);

        if (pwdInput != null) {
            pwdInput.setTextColor(ThemeColors.colorBorder);
            pwdInput.setHintTextColor(ThemeColors.colorMuted);
        }
        if (pwdHint != null) pwdHint.setTextColor(ThemeColors.colorBorder);

        // Two more colour steps: the Next button background and the show-password icon.
        onBluetoothReady();
        applyShowPwdIcon();
    }

    /**
     * 设置下一步按钮的背景与文字颜色
     */
    private void onBluetoothReady() {
        // The active and selected colours give the button a tint that depends on its state; if no
        // list comes back, the untinted wrapped drawable is used.
        ColorStateList colors = SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        Drawable bg = this.getResources().getDrawable(R.drawable.btn_background);
        Drawable d = SkinStrings.wrapDrawable(bg);
        if (colors != null) d = SkinStrings.tintDrawable(d, colors);

        if (d != null && nextButton != null) {
            // Bounds come from the minimum size of the original drawable, not the wrapped one.
            d.setBounds(0, 0, bg.getMinimumWidth(), bg.getMinimumHeight());
            nextButton.setBackground(d);
            nextButton.setTextColor(ThemeColors.colorSurface);
        }
    }

    /**
     * 应用显示密码图标
     */
    private void applyShowPwdIcon() {
        Drawable d = SkinStrings.loadIcon(WAApplication.instance, 0, "select_icon_pwd_shower_ggmm");
        d = SkinStrings.wrapDrawable(d);
        // Both states get the muted colour, so the icon tint stays the same whether the toggle is
        // checked or not.
        ColorStateList colors = SkinStrings.createSelectorColors(ThemeColors.colorMuted, ThemeColors.colorMuted);
        d = SkinStrings.tintDrawable(d, colors);
        if (showPwdToggle != null && d != null) showPwdToggle.setBackground(d);
    }

    @Override
    public void applyFonts() {
        if (setupTitle != null) {
            String title = SkinStrings.getString("newadddevice_Set_up_Wi_Fi_for____");
            String device = SkinStrings.getString("Device_name_header");
            // The device-name string fills the title's format placeholder.
            setupTitle.setText(String.format(title, device));
        }
        if (wifiNameHint != null) wifiNameHint.setText(SkinStrings.getString("newadddevice_Wi_Fi_name_"));
        if (changeWifiText != null) changeWifiText.setText(" | " + SkinStrings.getString("newadddevice_Change_Wi_Fi"));
        // Only a label placeholder; startBleSetup replaces it with the real SSID in onResume,
        // which runs after onCreateView.
        if (wifiNameText != null) wifiNameText.setText(SkinStrings.getString("newadddevice_Wi_Fi_name_"));
        if (pwdHint != null) pwdHint.setText(SkinStrings.getString("newadddevice_Enter_password_"));
        if (nextButton != null) nextButton.setText(SkinStrings.getString("adddevice_Next"));

        // With skin fonts, every view gets the configured family except Next, which gets the font
        // file; otherwise each view gets a named text style.
        if (AppConfig.useSkinFont) {
            FontManager.getInstance().applyFont(setupTitle, FontConfig.getInstance().getFontFamily());
            FontManager.getInstance().applyFont(hintText, FontConfig.getInstance().getFontFamily());
            FontManager.getInstance().applyFont(wifiNameText, FontConfig.getInstance().getFontFamily());
            FontManager.getInstance().applyFont(pwdInput, FontConfig.getInstance().getFontFamily());
            FontManager.getInstance().applyFont(changeWifiText, FontConfig.getInstance().getFontFamily());
            FontManager.getInstance().applyFont(wifiNameHint, FontConfig.getInstance().getFontFamily());
            FontManager.getInstance().applyFont(pwdHint, FontConfig.getInstance().getFontFamily());
            FontManager.getInstance().applyFont(nextButton, FontConfig.getInstance().getFontFile());
        } else {
            LPFontUtils.getInstance().applyTextStyle(setupTitle, LPFontUtils.LP_Enum_Text_Type.Text_Body_Title);
            LPFontUtils.getInstance().applyTextStyle(hintText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
            LPFontUtils.getInstance().applyTextStyle(wifiNameText, LPFontUtils.LP_Enum_Text_Type.Text_Tab);
            LPFontUtils.getInstance().applyTextStyle(pwdInput, LPFontUtils.LP_Enum_Text_Type.Text_Tab);
            LPFontUtils.getInstance().applyTextStyle(nextButton, LPFontUtils.LP_Enum_Text_Type.Text_Button);
            LPFontUtils.getInstance().applyTextStyle(changeWifiText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
            LPFontUtils.getInstance().applyTextStyle(wifiNameHint, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
            LPFontUtils.getInstance().applyTextStyle(pwdHint, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
        }
    }

    /**
     * 隐藏软键盘
     */
    protected void initBluetoothAdapter() {
        // Hides the soft keyboard from pwdInput's window only when the input method manager
        // reports itself active.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean isOpen = imm.isActive();
        if (isOpen & imm != null) {
            imm.hideSoftInputFromWindow(pwdInput.getWindowToken(), 2);
        }
    }

    @Override
    public void onExit() {
        super.onExit();
        // The provisioning link is closed only when the config asks for it, while
        // BleServiceManager is disconnected every time.
        if (AppConfig.disconnectBleOnExit) {
            BleProvisionManager.getInstance().disconnect();
        }
        BleServiceManager.getInstance().disconnect();
        // If UPnP devices are already known, the whole activity finishes; otherwise the host goes
        // back to its device search step.
        if (UpnpDeviceManager.getInstance().hasDevices()) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else {
            ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DEVICES_SEARCH);
        }
    }

    // 键盘监听：动态调整下一步按钮位置，避免被遮挡
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        // The last visible-frame bottom and button bottom, kept across calls so that unchanged
        // layouts are skipped.
        int beforeHeight = 0;
        int beforeBtnBottom = 0;

        @Override
        public void onGlobalLayout() {
            if (getActivity() == null) return;
            int maxY;
            Rect rect = new Rect();
            View root = getActivity().getWindow().getDecorView();
            root.getWindowVisibleDisplayFrame(rect);
            maxY = getActivity().getWindow().getDecorView().getHeight();
            // Returns early when neither value has changed; setLayoutParams below causes another
            // layout pass, and this check stops that pass from repeating the move.
            if (beforeHeight == rect.bottom && beforeBtnBottom == nextButton.getBottom()) return;
            beforeHeight = rect.bottom;
            beforeBtnBottom = nextButton.getBottom();
            // Keyboard height is decor height minus the visible bottom. Example: with maxY 2000
            // and rect.bottom 1200, xSize is 800; a button bottom of 1900 gives rBSpace 100, show
            // 700, and a scroll of 800.
            int xSize = 0 + (maxY - rect.bottom);
            int rBSpace = maxY - nextButton.getBottom();
            int show = xSize - rBSpace;
            // The keyboard counts as open when the visible frame ends above the bottom of the
            // decor view.
            if (rect.bottom < maxY) {
                rootView.scrollTo(0, show + 100);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
                // Unpins the button from the bottom and places it 100px below the password row, so
                // it moves up with the scrolled content.
                params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.BELOW, R.id.rl_pwd);
                params.topMargin = 100;
                nextButton.setLayoutParams(params);
            } else {
                // Keyboard closed: scroll reset and the button pinned to the bottom again with no
                // margin.
                rootView.scrollTo(0, 0);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.removeRule(RelativeLayout.BELOW);
                params.topMargin = 0;
                nextButton.setLayoutParams(params);
            }
        }
    };

}
