/*
 * Shows the BLE setup screen for when the device has no Wi-Fi, with an icon and two fixed labels,
 * and has no buttons of its own. The exit action pops the back stack instead of finishing the
 * activity. goToDeviceList replaces the page with the device list page, and logNoWifi adds a debug
 * line naming the page; each of these overrides calls the base method first.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_3;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.font.FontConfig;
import com.zalsabex.font.FontManager;
import com.zalsabex.font.LPFontUtils;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.AppConfig;
import config.ThemeColors;

public class FragBLELink3NoWiFi extends FragBLELink3Base {

    ImageView iconView;
    TextView labelTitle;
    TextView labelDesc;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logTag = "FragBLELink3NoDevice";
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews must come first, because the colour and font steps read the fields it fills.
        rootView = inflater.inflate(R.layout.frag_blelink3_no_wifi, null);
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

        // Both texts are plain strings with no format arguments, set once when the views are
        // looked up.
        labelTitle.setText(SkinStrings.getString("adddevice_Your_device_is_not_connected_to_Wi_Fi"));
        labelDesc.setText(SkinStrings.getString("adddevice_Lost_Wi_Fi_connection"));
    }

    @Override
    public void bindListeners() {
        // Adds no listeners of its own; only the base bindings apply.
        super.bindListeners();
    }

    @Override
    public void refreshBackground() {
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
    }

    @Override
    public void applyFonts() {
        // Base fonts first, then the two labels get either the skin font family or the title and
        // body text styles.
        super.applyFonts();
        if (AppConfig.useSkinFont) {
            FontManager.getInstance().applyFont(labelTitle, FontConfig.getInstance().getFontFamily());
            FontManager.getInstance().applyFont(labelDesc, FontConfig.getInstance().getFontFamily());
        } else {
            LPFontUtils.getInstance().applyTextStyle(labelTitle, LPFontUtils.LP_Enum_Text_Type.Text_Body_Title);
            LPFontUtils.getInstance().applyTextStyle(labelDesc, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
        }
    }

    @Override
    public void onExit() {
        super.onExit();
        if (getActivity() != null) {
            // Leaving pops the back stack, returning to the previous page instead of ending setup.
            FragmentSwitcher.popBackStack(getActivity());
        }
    }

    @Override
    public void goToDeviceList() {
        super.goToDeviceList();
        // After the base call, this page is replaced by the device list page, with true passed to
        // replaceFragment.
        LogHelper.AppLogger.debug("BLE-SETUP", getPageName() + " from no wi-fi to input password page");
        FragBLELink3DeviceList fragment = new FragBLELink3DeviceList();
        ((LinkDeviceAddActivity) getActivity()).replaceFragment(fragment, true);
    }

    @Override
    public void logNoWifi() {
        // The base handling runs first, then a debug line tagged with the page name is logged.
        super.logNoWifi();
        LogHelper.AppLogger.debug("BLE-SETUP", getPageName() + " no wi-fi");
    }
}
