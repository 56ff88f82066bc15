/*
 * Failure screen for BLE Wi-Fi setup that offers retry, an alternate setup path, or cancelling.
 * Its values come through the setters before the view is created, because initViews reads
 * errorCode and password once to pick the title and message. errorCode 4 is handled apart: it gets
 * its own title, and Retry returns to password entry for the same device and ApItem; any other
 * code drops the BLE links and restarts from the WPS or power-on step chosen by AppConfig. Cancel
 * either finishes the activity or returns to device search, depending on known UPnP devices and
 * the phone's network.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_3;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lp.ble.manager.ApItem;
import com.lp.ble.manager.BleServiceManager;
import com.lp.ble.packet.DeviceInfo;
import com.lp.ble.service.BleProvisionManager;
import com.zalsabex.SkinStrings;
import com.zalsabex.font.LPFontUtils;
import com.galsaza.AudioCast.R;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.AppConfig;
import config.ThemeColors;

public class FragBLELink3ConnectFailed extends FragBLELink3Base {

    private View rootView6 = null;

    private TextView titleView;
    ImageView iconView;
    private TextView messageView;
    private TextView cancelView;
    private Button alternativeButton;
    private Button retryButton;

    private String password;
    private int errorCode = 0;
    private ApItem apItem;

    private DeviceInfo device;

    /**
     * Used only by Retry for error code 4, where it is handed to a new password screen.
     */
    public void setDevice(DeviceInfo device) {
        this.device = device;
    }

    /**
     * Also used only on the code-4 retry, where it becomes the activity's current ApItem.
     */
    public void setApItem(ApItem apItem) {
        this.apItem = apItem;
    }

    /**
     * A non-empty value is shown as this screen's message text; empty or null shows the three
     * standard tips instead.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Read in initViews and on Retry; 4 selects the password-retry path, any other value the
     * restart path, and the default 0 counts as other.
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logTag = "FragBLELink3ConnectFailed";
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews runs first because the skin and font steps style the views it looks up.
        rootView6 = inflater.inflate(R.layout.frag_blelink3_connect_failed, null);
        initViews();
        bindListeners();
        refreshBackground();
        bindHeader(rootView6);
        applyFonts();
        return rootView6;
    }

    @Override
    public void initViews() {
        iconView = rootView6.findViewById(R.id.img_failed);
        titleView = rootView6.findViewById(R.id.tv_failed);
        messageView = rootView6.findViewById(R.id.tv_message);
        cancelView = (TextView) rootView6.findViewById(R.id.tv_cancel);
        alternativeButton = (Button) rootView6.findViewById(R.id.btn_alternative);
        retryButton = (Button) rootView6.findViewById(R.id.btn_retry);

        cancelView.setText(SkinStrings.getString("adddevice_Cancel_setup"));
        alternativeButton.setText(SkinStrings.getString("adddevice_Alternate_Way_to_Setup"));
        retryButton.setText(SkinStrings.getString("adddevice_Retry"));

        // Example: setErrorCode(4) gives the alternate title here and makes Retry reopen password
        // entry; setErrorCode(2) gives the generic connection-failed title and the restart path.
        if (4 == errorCode) {
            titleView.setText(SkinStrings.getString("adddevice_UH_OH_"));
        } else {
            titleView.setText(SkinStrings.getString("newadddevice_Connection_failed"));
        }

        // With the flag on, the alternate path cannot be reached from this screen, since this
        // button is its only entry here.
        if (AppConfig.hideAlternativeSetup) {
            alternativeButton.setVisibility(View.GONE);
        }

        // TextUtils.isEmpty covers null, so a screen created without setPassword shows the tips
        // joined by blank lines and aligned left; any other value is shown alone and centered.
        if (TextUtils.isEmpty(password)) {
            String failedDes1 = SkinStrings.getString("adddevice_1_Please_make_sure_the_correct_password_is_entered");
            String failedDes2 = SkinStrings.getString("adddevice_2_Please_make_sure_the_device_is_powered_up_completely");
            String failedDes3 = SkinStrings.getString("adddevice_3_Please_make_sure_the_device_is_close_to_router");
            String content = failedDes1 + "\r\n\r\n" + failedDes2 + "\r\n\r\n" + failedDes3;
            messageView.setText(content);
            messageView.setGravity(Gravity.TOP | Gravity.LEFT);
        } else {
            messageView.setText(password);
            messageView.setGravity(Gravity.TOP | Gravity.CENTER);
        }

        setHeaderTitle(rootView6, SkinStrings.getString("adddevice_Wi_Fi_Setup_Timeout"));
        setBackVisible(rootView6, false);
        setNextVisible(rootView6, false);
        setCancelVisible(rootView6, true);
    }

    @Override
    public void bindListeners() {
        alternativeButton.setOnClickListener(this::onAlternativeClick);
        retryButton.setOnClickListener(this::onRetryClick);
        cancelView.setOnClickListener(this::onCancelClick);
    }

    /**
     * Jumps to the direct-connection device picker step of the host activity, leaving the BLE
     * connections as they are.
     */
    private void onAlternativeClick(View view) {
        //替代方案
        ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_SELECT_DEVICE);
    }

    private void onRetryClick(View view) {

        // Code 4 keeps the BLE link: the ApItem is stored on the activity and a fresh password
        // screen for the same device replaces this one.
        if (4 == errorCode) {
            ((LinkDeviceAddActivity) getActivity()).setCurrentApItem(apItem);

            FragBLELink3InputPWD frag = new FragBLELink3InputPWD();
            frag.setBleConnector(device);
            ((LinkDeviceAddActivity) getActivity()).replaceFragment(frag, false);
        } else {
            // Other codes drop the BLE connections before restarting, so the chosen step begins
            // from a disconnected state.
            disconnectBle();
            if (AppConfig.useWpsSetup) {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_BLE3_WPS, false);
            } else {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_BLE3_POWERON, false);
            }
        }
    }

    private void onCancelClick(View view) {
        cancelSetup();
    }

    /**
     * Does nothing unless hosted by LinkDeviceAddActivity, so the disconnect only happens inside
     * the add-device flow.
     */
    private void disconnectBle() {
        if (getActivity() == null) {
            return;
        }
        if (!(getActivity() instanceof LinkDeviceAddActivity)) {
            return;
        }
        // The provisioning link is closed only when the config asks for it; the service-manager
        // link is closed in every case that gets past the host checks.
        if (AppConfig.disconnectBleOnExit) {
            BleProvisionManager.getInstance().disconnect();
        }
        BleServiceManager.getInstance().disconnect();
    }

    protected void cancelSetup() {
        if (getActivity() == null) {
            return;
        }
        // Example: with known UPnP devices and no connection, or with devices and a Wi-Fi
        // connection, the activity finishes; with devices on a non-Wi-Fi connection, or with no
        // devices at all, the flow goes back to device search.
        if (UpnpDeviceManager.getInstance().hasDevices() && !NetworkUtils2.isConnected()) {
            getActivity().finish();
        } else if (UpnpDeviceManager.getInstance().hasDevices() && NetworkUtils2.isConnected() && NetworkUtils2.isWifi()) {
            getActivity().finish();
        } else {
            ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DEVICES_SEARCH);
        }
    }


    @Override
    public void refreshBackground() {
        applyHeaderSkin(rootView6);
        applyFailedSkin();
    }

    @Override
    public void applyFonts() {
        LPFontUtils.getInstance().applyTextStyle(titleView, LPFontUtils.LP_Enum_Text_Type.Text_Body_Title);
        LPFontUtils.getInstance().applyTextStyle(messageView, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
        LPFontUtils.getInstance().applyTextStyle(cancelView, LPFontUtils.LP_Enum_Text_Type.Text_Button);
        LPFontUtils.getInstance().applyTextStyle(alternativeButton, LPFontUtils.LP_Enum_Text_Type.Text_Button);
        LPFontUtils.getInstance().applyTextStyle(retryButton, LPFontUtils.LP_Enum_Text_Type.Text_Button);

    }

    /**
     * Builds the themed button background: wrap, tint with the active/selected state list when one
     * is produced, size to the minimum bounds, and pair it with surface-colored text.
     */
    private void styleAlternativeButton() {
        ColorStateList csl = SkinStrings.getColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        Drawable defBackground = getResources().getDrawable(R.drawable.btn_background);

        defBackground = SkinStrings.wrapDrawable(defBackground);
        if (csl != null) {
            defBackground = SkinStrings.tintDrawable(defBackground, csl);
        }

        if (defBackground != null && alternativeButton != null) {
            defBackground.setBounds(0, 0, defBackground.getMinimumWidth(), defBackground.getMinimumHeight());
            alternativeButton.setBackground(defBackground);
            alternativeButton.setTextColor(ThemeColors.colorSurface);
        }
    }

    /**
     * Same recipe as styleAlternativeButton, applied to the retry button.
     */
    private void styleRetryButton() {
        ColorStateList csl = SkinStrings.getColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        Drawable defBackground = getResources().getDrawable(R.drawable.btn_background);

        defBackground = SkinStrings.wrapDrawable(defBackground);
        if (csl != null) {
            defBackground = SkinStrings.tintDrawable(defBackground, csl);
        }

        if (defBackground != null && retryButton != null) {
            defBackground.setBounds(0, 0, defBackground.getMinimumWidth(), defBackground.getMinimumHeight());
            retryButton.setBackground(defBackground);
            retryButton.setTextColor(ThemeColors.colorSurface);
        }
    }


    /**
     * Runs from refreshBackground after initViews, so the null checks only matter if skinning is
     * called before the views are looked up.
     */
    private void applyFailedSkin() {
        if (titleView != null) {
            titleView.setTextColor(ThemeColors.colorBorder);
        }

        if (messageView != null) {
            // The message uses the muted color while the title uses the border color, setting the
            // tips apart from the heading.
            messageView.setTextColor(ThemeColors.colorMuted);
        }
        if (iconView != null) {
            Drawable icon = SkinStrings.getDrawable("deviceaddflow_addfail_001_an_2", ThemeColors.colorTint);
            if (icon != null) {
                iconView.setImageDrawable(icon);
            }
        }


        styleAlternativeButton();
        styleRetryButton();

        if (cancelView != null) {
            // Cancel is plain text rather than a button, so it takes only the tint color and no
            // background.
            cancelView.setTextColor(ThemeColors.colorTint);
        }

    }


}
