/*
 * Shows the BLE setup screen for when no device was found, with an icon, a title, a description
 * and two buttons. Retry opens a new BLE search page. Cancel and the exit action both run
 * initBluetoothAdapter, which finishes the activity when UPnP devices are already known and
 * otherwise sends the host back to its device search step. Theme colours and skin fonts are
 * applied after the views are looked up.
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

public class FragBLELink3NoDevice extends FragBLELink3Base {

    ImageView iconView;
    TextView labelTitle;
    TextView labelDesc;
    Button retryButton;
    Button cancelButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the tag is in place while the base onCreate runs.
        logTag = "FragBLELink3NoDevice";
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews must come first, because the listener, colour and font steps read the fields
        // it fills.
        rootView = inflater.inflate(R.layout.frag_blelink3_no_device, null);
        initViews();
        bindListeners();
        refreshBackground();
        setupKeyboardHandling(rootView);
        applyFonts();
        return rootView;
    }

    @Override
    public void initViews() {
        super.initViews();

        iconView = (ImageView) rootView.findViewById(R.id.iv_icon);
        labelTitle = (TextView) rootView.findViewById(R.id.tv_label1);
        labelDesc = (TextView) rootView.findViewById(R.id.tv_label2);

        retryButton = (Button) rootView.findViewById(R.id.btn_retry);
        cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);

        // The device-type string fills the format placeholder of the not-found title.
        labelTitle.setText(String.format(SkinStrings.getString("newadddevice_No____found_"), SkinStrings.getString("title_dev_add")));
        labelDesc.setText(SkinStrings.getString("newadddevice_If_Wi_Fi_indicator_is_not_blinking__cancel_setup_and_start_setup_from_the_beginning_"));

        setTopBarTitle(rootView, SkinStrings.getString("newadddevice_Device_setup"));

        retryButton.setText(SkinStrings.getString("adddevice_Retry"));
        // The cancel label comes from getLocalizedText, while the other strings here use
        // getString.
        cancelButton.setText(SkinStrings.getLocalizedText("adddevice_Cancel_setup"));

        // Back button hidden, top bar shown and right button hidden for this page.
        configureBackButton(rootView, false);
        configureTopBar(rootView, true);
        configureRightButton(rootView, false);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry starts a fresh BLE search rather than going back to an earlier page.
                startBleSetup();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel shares the exit path, so both decide between finishing and going back to
                // search in the same way.
                initBluetoothAdapter();
            }
        });
    }

    @Override
    public void refreshBackground() {
        // Base refresh first, then the root background, then the widget colours.
        super.refreshBackground();
        applyRootBackground(rootView);
        applyBackground();
    }

    private void applyBackground() {
        if (iconView != null) {
            // The icon keeps its layout image when the skin returns no drawable.
            Drawable drawable = SkinStrings.getDrawable("deviceaddflow_addfail_001_an_2", ThemeColors.colorTint);
            if (drawable != null) {
                iconView.setImageDrawable(drawable);
            }
        }
        if (labelTitle != null) {
            labelTitle.setTextColor(ThemeColors.colorBorder);
        }

        if (labelDesc != null) {
            labelDesc.setTextColor(ThemeColors.colorBorder);
        }

        // Same state-dependent tint as the Next button on the password page; with no colour list,
        // the wrapped drawable stays untinted.
        ColorStateList colors = SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        Drawable bg = this.getResources().getDrawable(R.drawable.btn_background);
        Drawable d = SkinStrings.wrapDrawable(bg);

        if (colors != null)
            d = SkinStrings.tintDrawable(d, colors);
        if (d != null && retryButton != null) {
            // Bounds come from the wrapped drawable's own minimum size.
            d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
            retryButton.setBackground(d);
            retryButton.setTextColor(ThemeColors.colorSurface);
        }

        if (cancelButton != null) {
            // Cancel gets only a text colour, with no tinted background.
            cancelButton.setTextColor(ThemeColors.colorTint);
        }
    }

    @Override
    public void applyFonts() {
        // Skin fonts give the labels the font family and the buttons the font file; otherwise
        // named text styles are used.
        if (AppConfig.useSkinFont) {
            FontManager.getInstance().applyFont(labelTitle, FontConfig.getInstance().getFontFamily());
            FontManager.getInstance().applyFont(labelDesc, FontConfig.getInstance().getFontFamily());
            FontManager.getInstance().applyFont(retryButton, FontConfig.getInstance().getFontFile());
            FontManager.getInstance().applyFont(cancelButton, FontConfig.getInstance().getFontFile());
        } else {
            LPFontUtils.getInstance().applyTextStyle(labelTitle, LPFontUtils.LP_Enum_Text_Type.Text_Body_Title);
            LPFontUtils.getInstance().applyTextStyle(labelDesc, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
            LPFontUtils.getInstance().applyTextStyle(retryButton, LPFontUtils.LP_Enum_Text_Type.Text_Button);
            LPFontUtils.getInstance().applyTextStyle(cancelButton, LPFontUtils.LP_Enum_Text_Type.Text_Button);
        }
    }

    @Override
    public void onExit() {
        super.onExit();
        // Exiting takes the same route as the Cancel button.
        initBluetoothAdapter();
    }

    private void initBluetoothAdapter() {
        // Known UPnP devices mean setup can end by finishing the activity; with none, the user is
        // returned to device search.
        if (UpnpDeviceManager.getInstance().hasDevices()) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else {
            //返回设备搜索步骤
            ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DEVICES_SEARCH);
        }
    }

    private void startBleSetup() {
        // A new search page each time; replaceFragment is called with true.
        FragBLELink3SearchBLE fragment = new FragBLELink3SearchBLE();
        ((LinkDeviceAddActivity) getActivity()).replaceFragment(fragment, true);
    }
}
