/*
 * First step of BLE device setup: it asks whether the device's indicator light is blinking and
 * branches on the answer. A blinking indicator leads to FragBLELink3SearchBLE and an indicator
 * that is not on leads to FragBLELink3IndicatorNotOn; both are opened through
 * LinkDeviceAddActivity.replaceFragment. onCreateView inflates a new view each time, then fills
 * the fields, binds the buttons, applies fonts, skin icon and tinted button colours through
 * refreshBackground, and applies text styles last. Back navigation depends on
 * AppConfig.bleSearchEnabled and on whether UpnpDeviceManager already knows any devices.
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
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.AppConfig;
import config.ThemeColors;

public class FragBLELink3Indicator extends FragBLELink3Base {
    ImageView iconView;
    TextView labelView;
    Button blinkingButton;
    Button notOnButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the tag is already in place when the base class's onCreate
        // runs.
        logTag = "FragBLELink3WPS";
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view is inflated on every call, so initViews must rebind every field each time.
        rootView = inflater.inflate(R.layout.frag_blelink3_indicator, null);
        initViews();
        bindListeners();
        refreshBackground();
        applyRootStyle(rootView);
        applyFonts();
        return rootView;
    }

    @Override
    public void initViews() {
        super.initViews();
        iconView = (ImageView)rootView.findViewById(R.id.iv_icon);
        labelView = (TextView)rootView.findViewById(R.id.tv_label) ;
        blinkingButton = (Button)rootView.findViewById(R.id.btn_indicator_blinking);
        notOnButton = (Button)rootView.findViewById(R.id.btn_indicator_not);

        blinkingButton.setText(SkinStrings.getString("newadddevice_indicator_is_blinking_"));
        notOnButton.setText(SkinStrings.getString("newadddevice_indicator_is_not_on"));
        // String.format inserts the title_dev_add text into the placeholder of the skin's template
        // string.
        labelView.setText(String.format(SkinStrings.getString("newadddevice_Check_the_indicator_on_your____"),
                SkinStrings.getString("title_dev_add")));

        setTitle(rootView, SkinStrings.getString("newadddevice_Device_setup"));
        setMenuVisible(rootView, false);
        setBackVisible(rootView, true);
        setRightVisible(rootView, true);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        blinkingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast assumes the host activity is LinkDeviceAddActivity and throws
                // ClassCastException otherwise.
                FragBLELink3SearchBLE frag = new FragBLELink3SearchBLE();
                ((LinkDeviceAddActivity)getActivity()).replaceFragment(frag ,true);
            }
        });

        notOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragBLELink3IndicatorNotOn frag = new FragBLELink3IndicatorNotOn();
                ((LinkDeviceAddActivity)getActivity()).replaceFragment(frag ,true);
            }
        });
    }

    @Override
    public void refreshBackground() {
        super.refreshBackground();
        applyBackground();
        applyLayout(rootView);
        startBleSetup();
    }

    private void applyBackground() {
        // Custom fonts apply only when AppConfig.useCustomFonts is set; the label gets the font
        // family and the buttons get the font file.
        if(AppConfig.useCustomFonts){
            FontManager.getInstance().applyFont(labelView, FontConfig.getInstance().getFontFamily());
            FontManager.getInstance().applyFont(blinkingButton, FontConfig.getInstance().getFontFile());
            FontManager.getInstance().applyFont(notOnButton, FontConfig.getInstance().getFontFile());
        }
    }

    private void initBluetoothAdapter() {
        // The skin icon replaces the layout's default image only when the skin provides one.
        Drawable icon = SkinStrings.getDrawable("setup_icon_device_indicator");
        if (icon != null) {
            iconView.setImageDrawable( icon );
        }
    }

    private void startBleSetup() {
        if (labelView != null) {
            labelView.setTextColor( ThemeColors.colorBorder );
        }

        initBluetoothAdapter();

        // The button background is tinted with active and selected colours; if no state list is
        // created, the plain wrapped drawable is used.
        ColorStateList colorStateList = SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        Drawable xDrawable = SkinStrings.wrapDrawable(getResources().getDrawable(R.drawable.btn_background));
        if (colorStateList != null) {
            xDrawable = SkinStrings.tintDrawable(xDrawable, colorStateList);
        }
        if ((xDrawable != null) && (blinkingButton != null)) {
            // Bounds are set to the drawable's minimum size before it becomes the background.
            xDrawable.setBounds(0, 0, xDrawable.getMinimumWidth(), xDrawable.getMinimumHeight());
            blinkingButton.setBackground(xDrawable);
            blinkingButton.setTextColor(ThemeColors.colorSurface );
        }

        // Only this button's text colour changes; it keeps the layout's own background.
        notOnButton.setTextColor( ThemeColors.colorTint );
    }

    @Override
    public void applyFonts() {
        LPFontUtils.getInstance().applyTextStyle(labelView, LPFontUtils.LP_Enum_Text_Type.Text_Body_Title);
        LPFontUtils.getInstance().applyTextStyle(blinkingButton, LPFontUtils.LP_Enum_Text_Type.Text_Button);
        LPFontUtils.getInstance().applyTextStyle(notOnButton, LPFontUtils.LP_Enum_Text_Type.Text_Button);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // With BLE search enabled, leaving finishes the whole activity when devices are already
        // known, or returns to the device-search step when none are known; otherwise it just pops
        // the back stack.
        if (AppConfig.bleSearchEnabled) {
            boolean hasDevices = UpnpDeviceManager.getInstance().hasDevices();
            if (hasDevices) {
                if (getActivity() == null) return;
                getActivity().finish();
            } else {
                ((LinkDeviceAddActivity)getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DEVICES_SEARCH );
            }
        } else {
            FragmentSwitcher.popBackStack(getActivity());
        }
    }
}
