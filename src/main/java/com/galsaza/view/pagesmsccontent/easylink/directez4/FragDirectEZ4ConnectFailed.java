package com.galsaza.view.pagesmsccontent.easylink.directez4;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.WifiLabelUtils;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;

import config.ThemeColors;

/**
 * FragDirectEZ4ConnectFailed - DirectEZ v4
 *
 * Error/failed screen.
 *
 * Key functionality:
 * - Shows failure icon (deviceaddflow_addfail_001_an_2)
 * - Title "Connection Failed" (from title bar label key "adddevice_connection_failed")
 * - Two info messages:
 *   "Please check if the Wi-Fi password you entered is correct."
 *   "Keep your router, phone and device close to each other."
 * - Retry button goes back to device selection (STEPLINK.LINK_DIRECT_SELECT_DEVICE)
 *
 * Layout: frag_directez4_connect_failed.xml
 *   - img_failed: failure icon
 *   - tv_label1: "Connection Failed" title label
 *   - tv_info1: "Please check if the Wi-Fi password you entered is correct."
 *   - tv_info2: "Keep your router, phone and device close to each other."
 *   - btn_retry: "Try Again"
 */
public class FragDirectEZ4ConnectFailed extends FragDirectLinkBase {

    private View rootView;
    Button retryButton;

    ImageView failedImage;

    TextView info1;
    TextView info2;
    private TextView titleLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // rootView is kept across onCreateView calls, and all setup below runs again each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_directez4_connect_failed, null);
        }

        // Title bar setup with title
        initPageView(rootView);
        setBackVisible(rootView, true);
        setNextVisible(rootView, false);
        setManualVisible(rootView, false);
        String key = "adddevice_connection_failed";
        setTitleText(rootView, WifiLabelUtils.normalizeWifiLabel(key));

        // Order matters: setListeners and applyTheme dereference retryButton, info1, info2 and
        // titleLabel without null checks.
        initViews();
        setListeners();
        applyTheme();
        return rootView;
    }

    public void initViews() {
        failedImage = rootView.findViewById(R.id.img_failed);
        titleLabel = rootView.findViewById(R.id.tv_label1);
        info1 = rootView.findViewById(R.id.tv_info1);
        info2 = rootView.findViewById(R.id.tv_info2);
        retryButton = rootView.findViewById(R.id.btn_retry);

        // Fill texts from SkinStrings
        titleLabel.setText(SkinStrings.getTitleString("adddevice_connection_failed"));
        info1.setText(SkinStrings.getString("adddevice_Please_check_if_the_Wi_Fi_password_you_entered_is_correct"));
        info2.setText(SkinStrings.getString("adddevice_Keep_your_router__phone__and_device_close_to_each_other_"));
        retryButton.setText(SkinStrings.getString("adddevice_Try_Again"));
    }

    public void setListeners() {
        retryButton.setOnClickListener(v -> onRetryClick(v));
    }

    /**
     * Retry button - returns to device selection step.
     */
    private void onRetryClick(View v) {
        // Set before the activity check, so the flag changes even when the fragment is detached
        // and no step is shown.
        LinkDeviceAddActivity.isDirectMode = true;
        if (getActivity() == null) {
            return;
        }
        // The cast requires the host activity to be a LinkDeviceAddActivity.
        LinkDeviceAddActivity act = (LinkDeviceAddActivity) getActivity();
        act.showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_SELECT_DEVICE);
    }

    public void applyTheme() {
        applyThemeColors();
    }

    private void applyThemeColors() {
        info1.setTextColor(ThemeColors.colorMuted);
        info2.setTextColor(ThemeColors.colorMuted);
        titleLabel.setTextColor(ThemeColors.colorBorder);
        retryButton.setTextColor(ThemeColors.colorSurface);
        Drawable btnDraw = WAApplication.instance.getResources()
                .getDrawable(R.drawable.btn_background);
        // Retry button: theme-aware tint
        btnDraw = SkinStrings.tintDrawable(SkinStrings.wrapDrawable(btnDraw),
                SkinStrings.createColorStateList(
                        ThemeColors.colorActive,
                        ThemeColors.colorSelected));

        // If tinting yields null, the button keeps the background from the layout.
        if (btnDraw != null) {
            retryButton.setBackground(btnDraw);
        }

        // Load failure image with theme tint
        loadFailureImage();

        // Title bar theming
        applyTitleBarTheme(rootView);
    }

    /**
     * The manual and next buttons are hidden on this screen; these overrides make them do nothing
     * if triggered.
     */
    @Override
    public void onManualClick() {
    }

    @Override
    public void onNextClick() {
    }

    /**
     * Load failure image from skin and apply theme color tint.
     */
    private void loadFailureImage() {
        Drawable imgDraw = SkinStrings.loadDrawable(WAApplication.instance, 0, "deviceaddflow_addfail_001_an_2");
        imgDraw = SkinStrings.tintDrawableWithColor(WAApplication.instance, imgDraw, ThemeColors.colorHighlight);
        // Nothing is set when the skin has no such drawable, leaving the layout's image in place.
        if (imgDraw != null && failedImage != null) {
            failedImage.setImageDrawable(imgDraw);
        }
    }
}
