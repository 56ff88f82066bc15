/*
 * Shows the page that follows FragDuerosNearSuccess_Tips1, with the device name and a themed next
 * button whose action depends on how the flow was entered, held in dataInfo.fromAddr. onCreateView
 * runs initViews, bindListeners and initTheme in that order. On next, fromAddr 1 moves to the
 * direct network-switch page or finishes the activity. fromAddr 0 returns to the device list of
 * MusicContentPagersActivity, and 2 finishes the activity.
 */
package com.galsaza.view.pagesmsccontent.baiduvoice.view;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectSwitchNetwork_Android_O;

import config.AppConfig;
import config.ThemeColors;

public class FragDuerosNearSuccess_Tips2 extends FragDuerosBase {
    private TextView deviceNameView;
    private ImageView settingView;
    Button nextButton;
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A detached fragment has no activity, so next does nothing in that case. The settings
            // branch does not check the activity.
            FragmentActivity activity = getActivity();
            if (v == nextButton) {
                if (activity == null)
                    return;
                if (dataInfo.fromAddr == 1) {
                    // The switch page is used only when the feature flag is on, Wi-Fi is connected
                    // and the host is LinkDeviceAddActivity, whose replaceFragment it needs.
                    // Otherwise the activity is finished.
                    if (AppConfig.directSwitchEnabled && NetworkUtils2.isWifiConnected() && activity instanceof LinkDeviceAddActivity) {
                        FragDirectSwitchNetwork_Android_O frag = new FragDirectSwitchNetwork_Android_O();
                        LinkDeviceAddActivity linkDeviceAddAct = (LinkDeviceAddActivity) activity;
                        linkDeviceAddAct.replaceFragment(frag, false);
                    } else {
                        activity.finish();
                    }
                } else if (dataInfo.fromAddr == 0) {
                    // With fromAddr 0 and any other host nothing happens. A fromAddr other than 0,
                    // 1 or 2 also leaves the page open.
                    if (activity instanceof MusicContentPagersActivity) {
                        MusicContentPagersActivity parent = (MusicContentPagersActivity) activity;
                        parent.showDevices(true);
                    }
                } else if (dataInfo.fromAddr == 2) {
                    activity.finish();
                }
            } else if (v == settingView) {
                openExtensionPage();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_dueros_login_success_final, container, false);
        initViews();
        bindListeners();
        initTheme();
        return rootView;
    }

    @Override
    public void initViews() {
        deviceNameView = rootView.findViewById(R.id.device_name);
        settingView = rootView.findViewById(R.id.dueros_setting);
        nextButton = rootView.findViewById(R.id.vbtn1);
        initPageView(rootView);
        nextButton.setText(SkinStrings.getString("dueros_Next"));
        // applyButtonTheme runs after this from onCreateView and sets this visibility again from
        // AppConfig.showSettingButton, so that later call decides.
        settingView.setVisibility(View.INVISIBLE);

        if (dataInfo.deviceItem != null) {
            if (dataInfo.deviceItem == null) return;
            // The header shows Name, or ssidName when Name is empty. With no deviceItem it keeps
            // its layout text.
            String name = dataInfo.deviceItem.Name;
            if (StringUtils.isEmpty(name)) {
                name = dataInfo.deviceItem.ssidName;
            }
            if (deviceNameView != null) {
                SkinViews.applyText(deviceNameView, name, Typeface.NORMAL);
            }
        }
    }

    @Override
    public void bindListeners() {
        nextButton.setOnClickListener(clickListener);
        settingView.setOnClickListener(clickListener);
    }

    public void initTheme() {
        applyButtonTheme();
    }

    private void applyButtonTheme() {
        // The tinted background and colorPrimary text are applied only when the button exists and
        // tinting returns a drawable.
        Drawable common_btn_bg = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button1));
        common_btn_bg = SkinStrings.tintDrawable(common_btn_bg, SkinStrings.createColorStateList(ThemeColors.colorAccent, ThemeColors.colorTint));
        if (nextButton != null && common_btn_bg != null) {
            nextButton.setBackground(common_btn_bg);
            nextButton.setTextColor(ThemeColors.colorPrimary);
        }

        // INVISIBLE keeps the icon's layout space when the setting button is disabled.
        settingView.setVisibility(AppConfig.showSettingButton ? View.VISIBLE : View.INVISIBLE);
    }
}
