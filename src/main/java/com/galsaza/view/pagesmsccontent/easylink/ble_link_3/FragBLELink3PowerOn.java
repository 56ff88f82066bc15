/*
 * Shows the power-on instruction step: an icon, a prompt built from skin strings and a Next button
 * that moves on to FragBLELink3Indicator. onCreateView fills the views, binds the button, applies
 * theming and fonts, and onResume runs the base class's ensureLocationPermission each time. Back
 * either closes the whole activity when UpnpDeviceManager already has devices, or returns the
 * activity to its device-search step.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_3;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.font.FontConfig;
import com.zalsabex.font.FontManager;
import com.zalsabex.font.LPFontUtils;
import com.galsaza.AudioCast.R;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.AppConfig;
import config.ThemeColors;

public class FragBLELink3PowerOn extends FragBLELink3Base {
    ImageView iconView;
    TextView labelView;
    Button nextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logTag = "FragBLELink3PowerOn";
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root parameters are not resolved against
        // the container.
        rootView = inflater.inflate(R.layout.frag_blelink3_poweron, null);
        initViews();
        bindListeners();
        refreshBackground();
        setupKeyboardDismiss(rootView);
        applyFonts();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ensureLocationPermission();
    }

    @Override
    public void initViews() {
        super.initViews();
        iconView = rootView.findViewById(R.id.iv_icon);
        labelView = rootView.findViewById(R.id.tv_label);
        nextButton = rootView.findViewById(R.id.btn_next);

        nextButton.setText(SkinStrings.getString("adddevice_Next"));
        // The prompt template's placeholder is filled with the "title_dev_add" skin string, so the
        // device title can change without changing the prompt text.
        labelView.setText(String.format(SkinStrings.getString("newadddevice_Please_turn_on_your____")
                , SkinStrings.getString("title_dev_add")));

        setTitle(rootView, SkinStrings.getString("newadddevice_Device_setup"));
        setBackVisible(rootView, false);
        setHomeVisible(rootView, true);
        setRightVisible(rootView, true);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragBLELink3Indicator fragment = new FragBLELink3Indicator();
                LinkDeviceAddActivity activity = (LinkDeviceAddActivity) getActivity();
                activity.replaceFragment(fragment, true);
            }
        });
    }

    @Override
    public void refreshBackground() {
        // Runs in this order: custom fonts (when enabled), the top bar, then label colour, icon
        // and button tint through startBleSetup. The views must already be found, so this comes
        // after initViews in onCreateView.
        super.refreshBackground();
        applyBackground();
        setupTopBar(rootView);
        startBleSetup();
    }

    /**
     * Applies only when AppConfig.customFontEnabled is set. The label gets the configured font
     * family and the button gets the configured font file.
     */
    private void applyBackground() {
        if (AppConfig.customFontEnabled) {
            FontManager.getInstance().applyFont(labelView, FontConfig.getInstance().getFontFamily());
            FontManager.getInstance().applyFont(nextButton, FontConfig.getInstance().getFontFile());
        }
    }

    /**
     * Swaps in the skinned power-on icon. When the skin has none, the image from the layout stays.
     */
    private void initBluetoothAdapter() {
        Drawable drawable = SkinStrings.getDrawable("setup_icon_device_poweron");
        if (drawable != null) {
            iconView.setImageDrawable(drawable);
        }
    }

    /**
     * Colours the label, sets the icon, then tints btn_background with the active and selected
     * colours for the Next button. Without a tint list the drawable is used as is, and nothing is
     * applied when the drawable or button is missing.
     */
    private void startBleSetup() {
        if (labelView != null) {
            labelView.setTextColor(ThemeColors.colorBorder);
        }
        initBluetoothAdapter();
        ColorStateList tintList = SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        Drawable wrappedDrawable = getResources().getDrawable(R.drawable.btn_background);
        Drawable wrappedDrawable1 = SkinStrings.wrapDrawable(wrappedDrawable);
        if (tintList != null) {
            wrappedDrawable1 = SkinStrings.tintDrawable(wrappedDrawable1, tintList);
        }
        if (wrappedDrawable1 != null && nextButton != null) {
            wrappedDrawable1.setBounds(0, 0, wrappedDrawable1.getMinimumWidth(), wrappedDrawable1.getMinimumHeight());
            nextButton.setBackground(wrappedDrawable1);
            nextButton.setTextColor(ThemeColors.colorSurface);
        }
    }

    @Override
    public void applyFonts() {
        LPFontUtils.getInstance().applyTextStyle(labelView, LPFontUtils.LP_Enum_Text_Type.Text_Body_Title);
        LPFontUtils.getInstance().applyTextStyle(nextButton, LPFontUtils.LP_Enum_Text_Type.Text_Button);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // With known devices there is a list to return to, so the activity is closed. Otherwise
        // the flow goes back to the device-search step.
        if (UpnpDeviceManager.getInstance().hasDevices()) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else {
            ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DEVICES_SEARCH);
        }
    }
}
