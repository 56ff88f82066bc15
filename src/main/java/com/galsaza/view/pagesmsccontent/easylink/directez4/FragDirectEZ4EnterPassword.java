/*
 * Collects the Wi-Fi password for the network chosen for the speaker and hands it to the
 * connecting step. On every onCreateView, views are looked up, listeners set and the field
 * prefilled from WifiPasswordStore with any password saved under the decoded SSID, though the
 * layout is inflated only once. Continue first checks that the phone is still on the network in
 * LinkDeviceAddActivity.linkedSsid. For a locked network it then requires at least 5 characters,
 * saves the password and stores it in the host's ssid field, which the connecting screen passes on
 * as the password. Open networks, whose auth is "NONE", go straight to connecting.
 */
package com.galsaza.view.pagesmsccontent.easylink.directez4;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.database.WifiPasswordStore;
import com.galsaza.model.AccessPoint;
import com.galsaza.utils.SsidUtils;
import com.galsaza.utils.WifiLabelUtils;
import com.galsaza.utils.WifiUtils;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;

import config.ThemeColors;

public class FragDirectEZ4EnterPassword extends FragDirectLinkBase {
    /**
     * Inflated once and reused, but the setup calls in onCreateView still run on each creation.
     */
    View rootView;

    View line1;
    View line2;
    TextView label1;
    TextView wifiNameText;
    TextView changeWifiText;
    EditText passwordEdit;
    ToggleButton passwordToggle;
    RelativeLayout wifiNameLayout;
    RelativeLayout wifiPwdLayout;
    Button continueButton;

    String deviceUuid = "";
    String password = "";
    /**
     * 密码存储对象，用于保存和加载配置的WiFi密码。
     */
    private WifiPasswordStore passwordStore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_directez4_enter_wifi_password, null);
        }
        // Because this runs every time, returning to this page reloads the saved password over any
        // text left in the field.
        initViews();
        initListeners();
        applyTheme();
        setupTitleBar(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void initViews() {
        line1 = rootView.findViewById(R.id.vline1);
        line2 = rootView.findViewById(R.id.vline2);
        label1 = rootView.findViewById(R.id.tv_label1);

        wifiNameText = rootView.findViewById(R.id.tv_wifi_name);
        changeWifiText = rootView.findViewById(R.id.tv_change_wifi);
        passwordEdit = rootView.findViewById(R.id.edit_password);
        passwordToggle = rootView.findViewById(R.id.toggle_btn_password);

        wifiNameLayout = rootView.findViewById(R.id.wifi_name_layout);
        wifiPwdLayout = rootView.findViewById(R.id.wifi_pwd_layout);
        continueButton = rootView.findViewById(R.id.btn_continue);

        setBackButtonVisible(rootView, false);
        setNextButtonVisible(rootView, false);
        setTitle(rootView, WifiLabelUtils.normalizeWifiLabel("adddevice_Speaker_network"));


        continueButton.setText(SkinStrings.getString("adddevice_Continue"));
        passwordEdit.setHint(SkinStrings.getString("adddevice_Please_enter_Wi_Fi_password"));
        label1.setText(SkinStrings.getString("adddevice_Please_enter_a_password_for_this_network"));
        // The leading separator sits the link text beside the network name shown in wifiNameText.
        changeWifiText.setText(" | " + SkinStrings.getString("newadddevice_Change_Wi_Fi"));

        String ssid = "";
        if (LinkDeviceAddActivity.selectedProduct != null) {
            // The SSID is held in encoded form on the access point and decoded for display and as
            // the password-store key.
            ssid = SsidUtils.decodeSsid(LinkDeviceAddActivity.selectedProduct.ssid);
        }
        wifiNameText.setText(ssid);

        // Created here because loadSavedPassword, submitPassword and goToConnecting all use it, so
        // initViews must run before any of them.
        passwordStore = new WifiPasswordStore(getActivity());

        // 加载保存的密码
        loadSavedPassword();

    }

    private void onContinueClick(View v) {
        submitPassword();
    }

    public void initListeners() {
        // Continue submits through submitPassword. Change Wi-Fi returns the host to the access
        // point list step.
        continueButton.setOnClickListener(v -> onContinueClick(v));
        changeWifiText.setOnClickListener(v -> onChangeWifiClick(v));
        if (passwordToggle != null) {
            passwordToggle.setOnCheckedChangeListener((v, isChecked)
                    -> onPasswordVisibilityChanged(v, isChecked));
        }
    }

    private void onChangeWifiClick(View v) {
        if (getActivity() == null) {
            return;
        }
        LinkDeviceAddActivity activity = (LinkDeviceAddActivity) getActivity();
        activity.showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECTEZ4_CHOOSE_APLIST);
    }

    private void onPasswordVisibilityChanged(CompoundButton buttonView, boolean isChecked) {
        hideKeyboard();
        // Checked shows plain text, unchecked masks it. Both keep TYPE_CLASS_TEXT.
        if(isChecked){
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else{
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Focus and the cursor are restored after the input type switch. With 8 characters typed,
        // the selection goes to 8 so typing continues at the end.
        passwordEdit.requestFocus();
        Editable etable = passwordEdit.getText();
        int length = etable.toString().length();
        passwordEdit.setSelection(length);
    }


    private void submitPassword() {

        String currentSsid = WifiUtils.getCurrentSsid();
        // The phone must still be on the network remembered when linking started. Otherwise a
        // toast names that network and nothing advances.
        if (!LinkDeviceAddActivity.linkedSsid.equals(currentSsid)) {
            String prefix = SkinStrings.getString("adddevice_Please_reconnect") + " " + LinkDeviceAddActivity.linkedSsid +" ";
            String msg = prefix + SkinStrings.getString("adddevice_to_continue_configure_process");
            WAApplication.instance.showToast((Activity) getActivity(),true, msg);
        } else {
            if(LinkDeviceAddActivity.selectedProduct!=null) {
                String ssid = "";
                Editable text = passwordEdit.getText();
                if (text != null) {
                    // Despite its name, ssid here holds the typed password.
                    ssid = text.toString();
                }
                // Only passwords of 5 or more characters for locked networks are stored. Open
                // networks never write to the store.
                if (LinkDeviceAddActivity.selectedProduct != null
                        && !"NONE".equals(LinkDeviceAddActivity.selectedProduct.auth) && ssid.length() >= 5) {
                    passwordStore.savePassword(SsidUtils.decodeSsid(LinkDeviceAddActivity.selectedProduct.ssid), ssid);
                }
                goToConnecting(LinkDeviceAddActivity.selectedProduct, getActivity());
            }
        }


    }

    private void goToConnecting(AccessPoint accessPoint, Activity activity) {
        // Any auth value other than "NONE" counts as locked and requires the password check.
        boolean isLock = !accessPoint.auth.equals("NONE");
        deviceUuid = WAApplication.instance.selectedDevice.uuid;
        if (isLock) {
            String ssidName =  SsidUtils.decodeSsid(accessPoint.ssid);
            passwordStore.getPassword(ssidName);
            Editable text = passwordEdit.getText();
            if(text != null) {

                password = text.toString();
                // For example, "abcd" (4 characters) shows the length toast and stays on this
                // page, while "abcde" passes, is saved and moves to connecting.
                if (password != null && password.length() > 0 && password.length() >= 5) {
                    passwordStore.savePassword(ssidName, password);

                    // The host's linked device name comes from the current device when one exists,
                    // else from the selected device.
                    if (WAApplication.instance.currentDevice != null) {
                        ((LinkDeviceAddActivity) getActivity()).linkedDeviceName = WAApplication.instance.currentDevice.Name;
                    } else {
                        ((LinkDeviceAddActivity) getActivity()).linkedDeviceName = WAApplication.instance.selectedDevice.Name;
                    }
                    ((LinkDeviceAddActivity) getActivity()).ssid = password;
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECTEZ4_CONNECTING);
                } else {
                    WAApplication.instance.showToast(activity, true, SkinStrings.getString("adddevice_Password_length_needs_to_be_at_least_5_characters"));
                }
            }
        } else {
            // For an open network the host's ssid field is left as it was, and only the device
            // name is set before moving on.
            if (WAApplication.instance.currentDevice != null) {
                ((LinkDeviceAddActivity) getActivity()).linkedDeviceName = WAApplication.instance.currentDevice.Name;
            } else {
                ((LinkDeviceAddActivity) getActivity()).linkedDeviceName = WAApplication.instance.selectedDevice.Name;
            }

            ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECTEZ4_CONNECTING);
        }

    }

    /**
     * Called when the visibility toggle changes, before the field's input type is switched.
     */
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null & imm.isActive()) {
            imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void applyTheme() {
        applyTitleStyle(rootView);

        applyColors();
    }

    private void applyToggleIcon() {
        // The toggle icon is loaded by name and tinted with the muted color for both checked and
        // unchecked states.
        Drawable normal = SkinStrings.loadDrawable(WAApplication.instance, 0, "select_icon_pwd_shower_ggmm");
        Drawable fill1 = SkinStrings.wrapDrawable(normal);
        fill1 = SkinStrings.tintDrawable(fill1, SkinStrings.toggleColorStateList(ThemeColors.colorMuted, ThemeColors.colorMuted));

        if(passwordToggle != null && fill1 != null)
            passwordToggle.setBackground(fill1);
    }

    private void applyContinueStyle() {
        // The button background is tinted with a state list built from the active and selected
        // colors.
        ColorStateList btnStateColor = SkinStrings.buttonColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        Drawable normal = getResources().getDrawable(R.drawable.btn_background);
        Drawable fill1 = SkinStrings.wrapDrawable(normal);
        if(btnStateColor != null) fill1 = SkinStrings.tintDrawable(fill1, btnStateColor);

        if(fill1 != null && continueButton != null) {
            // Bounds come from the untinted drawable's minimum size.
            fill1.setBounds(0, 0, normal.getMinimumWidth(), normal.getMinimumHeight());
            continueButton.setBackground(fill1);
            continueButton.setTextColor(ThemeColors.colorSurface);
        }
    }

    /**
     * 统一应用所有 View 的颜色
     */
    private void applyColors() {
        if (passwordEdit != null) {
            passwordEdit.setTextColor(ThemeColors.colorBorder);
            passwordEdit.setHintTextColor(ThemeColors.colorMuted);
        }

        if (changeWifiText != null) {
            changeWifiText.setTextColor(ThemeColors.colorTint);
        }

        if (line1 != null) {
            line1.setBackgroundColor(ThemeColors.colorHighlight);
        }

        if (line2 != null) {
            line2.setBackgroundColor(ThemeColors.colorHighlight);
        }

        applyToggleIcon();
        applyContinueStyle();
    }

    /**
     * 安全地读取保存的密码
     */
    private void loadSavedPassword() {
        if(LinkDeviceAddActivity.selectedProduct == null) return;

        AccessPoint ap = LinkDeviceAddActivity.selectedProduct;
        String auth = ap.auth;
        // Locked networks prefill the stored password, or an empty string when none is saved. Open
        // networks always clear the field.
        if(!"NONE".equals(auth)) {
            // 已加密ap, 自动填入指定密码
            String ssidName = SsidUtils.decodeSsid(ap.ssid);
            String savePwd = passwordStore.getPassword(ssidName);
            if(savePwd == null) savePwd = "";
            SkinViews.setText(passwordEdit, savePwd, 0);
        } else {
            // 未加密ap, 密码置空
            SkinViews.setText(passwordEdit, "", 0);
        }
    }

}
