/*
 * Shows the far-field variant of the Alexa login success page. It has no animation: the page shows
 * the device name, a ready message and sample Alexa requests on accent-tinted backgrounds. The
 * root view is inflated once and reused, and onCreateView runs initViews, bindListeners and
 * applyTheme in that order. Next opens FragAmazonAlexaOption_FraField through
 * LinkDeviceAddActivity or FragmentSwitcher, depending on fromLinkDevice. The settings icon opens
 * AlexaSettingsActivity for the current device. Callers set deviceData and fromLinkDevice before
 * the view is created.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import config.ThemeColors;

public class FragAmazonAlexaLoginSuccess_FarField extends FragAmazonBase {

    private View rootView = null;
    private Resources resources = null;
    private Button nextButton = null;
    private TextView deviceNameText = null;
    private TextView readyText;
    private ImageView settingsIcon;

    private ImageView secondImage = null;

    private TextView titleText;
    private TextView subtitleText;
    private TextView tipOneText;
    private TextView tipTwoText;


    private TextView briefText;


    /** Whether the page is shown while a new speaker is set up. */
    private boolean fromSetup = false;

    public void setFromSetup(boolean fromSetup) {
        this.fromSetup = fromSetup;
    }

    /**
     * Set through setDeviceData. Its deviceItem supplies the displayed name and the settings
     * target, and its frameId is the container for the next page outside the link flow.
     */
    DataInfo deviceData = null;
    private boolean fromLinkDevice = false;


    public void setDeviceData(DataInfo data) {
        deviceData = data;
    }

    public void setFromLinkDevice(boolean fromLink) {
        fromLinkDevice = fromLink;
    }

    public boolean getFromLinkDevice() {
        return fromLinkDevice;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated only while rootView is null, so later view recreations reuse the same views.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_amazon_alexa_login_success_far_filed, null);
        }
        // applyTheme depends on this order, because applyTexts uses readyText, briefText and
        // nextButton, which initViews assigns.
        initViews();
        bindListeners();
        applyTheme();
        return rootView;
    }


    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        nextButton = (Button) rootView.findViewById(R.id.vbtn1);
        settingsIcon = (ImageView) rootView.findViewById(R.id.alexa_setting);
        deviceNameText = (TextView) rootView.findViewById(R.id.device_name);
        secondImage = (ImageView) rootView.findViewById(R.id.vimg2);
        titleText = (TextView) rootView.findViewById(R.id.vtxt1);
        subtitleText = (TextView) rootView.findViewById(R.id.vtxt2);
        tipOneText = (TextView) rootView.findViewById(R.id.vtxt3);
        tipTwoText = (TextView) rootView.findViewById(R.id.vtxt4);
        readyText = (TextView) rootView.findViewById(R.id.vtxt5);
        briefText = (TextView) rootView.findViewById(R.id.vtxt6);
        initPageView(rootView);


        // When Name is empty, the name falls back to ssidName. If deviceData or its deviceItem is
        // missing, the device name view keeps its layout text.
        if (deviceData != null && deviceData.deviceItem != null) {
            String deviceName = deviceData.deviceItem.Name;
            if (StringUtils.isEmpty(deviceName)) {
                deviceName = deviceData.deviceItem.ssidName;
            }
            if (deviceNameText != null)
                SkinViews.setText(deviceNameText, deviceName, 0);
        }

    }

    @Override
    public void bindListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both branches configure FragAmazonAlexaOption_FraField in the same way. The link
                // flow casts the host to LinkDeviceAddActivity and replaces the page there, while
                // the other path adds it into deviceData.frameId through FragmentSwitcher.
                if (getFromLinkDevice()) {
                    FragAmazonAlexaOption_FraField login = new FragAmazonAlexaOption_FraField();
                    login.setDataInfo(deviceData);
                    login.setFromEasylink(getFromLinkDevice());
                    ((LinkDeviceAddActivity) getActivity()).replaceFragment(login, false);
                } else {
                    FragAmazonAlexaOption_FraField login = new FragAmazonAlexaOption_FraField();
                    login.setDataInfo(deviceData);
                    login.setFromEasylink(getFromLinkDevice());
                    FragmentSwitcher.addFragment(getActivity(), deviceData.frameId, login, false);

                }

            }
        });

        if (settingsIcon != null) {
            settingsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selected device is stored statically on AlexaSettingsActivity before
                    // launch, because the Intent carries no device.
                    AlexaSettingsActivity.setCurrentDevice(deviceData.deviceItem);
                    startActivity(new Intent(getActivity(), AlexaSettingsActivity.class));
                }
            });
        }


    }

    @Override
    public void applyTheme() {
        applyTexts();
    }

    /**
     * Colors and sample texts are applied first, then the ready and brief texts. readyText and
     * briefText are used without null checks, unlike the optional sample views.
     */
    private void applyTexts() {
        applyThemeColors();
        readyText.setText(SkinStrings.getString("alexa_Alexa_is_ready"));
        briefText.setText(SkinStrings.getString("alexa_Here_are_some_of_the_many_things_you_can_ask_Alexa_"));

    }

    private void applyThemeColors() {
        // The Next background is wrapped and tinted with a color state list of colorActive and
        // colorSelected, so it changes with the button state.
        Drawable buttonIcon = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button1));
        buttonIcon = SkinStrings.tintDrawable(buttonIcon, SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected));
        nextButton.setBackground(buttonIcon);
        nextButton.setTextColor(ThemeColors.colorSurface);

        nextButton.setText(SkinStrings.getString("alexa_Next"));

        if (readyText != null)
            readyText.setTextColor(ThemeColors.colorOverlay);

        // The accent color is read once and reused for both tinted sample backgrounds.
        int accentColor = ThemeColors.colorAccent;
        if (titleText != null) {
            SkinViews.setText(titleText, SkinStrings.getString("alexa_Alexa__what_s_the_weather_"), 0);
            Drawable d = WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_alexa_a_004);
            // tintWithColor may return null, in which case the title keeps its layout background
            // instead of being cleared.
            d = SkinStrings.tintWithColor(WAApplication.instance, d, accentColor);
            if (d != null)
                titleText.setBackground(d);
        }
        if (subtitleText != null)
            SkinViews.setText(subtitleText, SkinStrings.getString("alexa_Alexa__play_my_Flash_Briefing_"), 0);

        // Like the title, this sample uses a tinted background. The other two samples only set
        // text.
        if (tipOneText != null) {
            SkinViews.setText(tipOneText, SkinStrings.getString("alexa_Alexa__what_are_some_top_rated_Indian_restaurants_"), 0);
            Drawable d = WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_amazon_alexa_002);
            d = SkinStrings.tintWithColor(WAApplication.instance, d, accentColor);
            if (d != null)
                tipOneText.setBackground(d);
        }

        if (tipTwoText != null)
            SkinViews.setText(tipTwoText, SkinStrings.getString("alexa_Alexa__set_a_timer_for_20_mins_"), 0);


    }


}
