/*
 * Shows a page with an animated image, a description asking the user to disable the microphone, a
 * Next button and a settings icon. onCreateView inflates the layout only once but reruns
 * initViews, bindListeners and setupContent on every call, so views, listeners and theme are
 * applied again each time the view is created. Next builds a FragAmazonAlexaOption_FraField and
 * either replaces the current page inside LinkDeviceAddActivity when fromSetup is true, or adds it
 * to the frame named by dataInfo.frameId. The settings icon passes dataInfo.deviceItem to
 * AlexaSettingsActivity before starting it.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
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
import com.galsaza.view.custom_view.GifView;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import config.ThemeColors;

public class FragAlexaDisableMicorphone extends FragAmazonBase {
    /**
     * Kept across view recreations; the null check in onCreateView reuses it instead of inflating
     * again.
     */
    private View contentView = null;
    private Resources resources = null;
    private TextView descriptionText = null;
    private Button nextButton;
    private Handler handler = new Handler();
    private ImageView settingsIcon;
    private TextView deviceNameView;

    /**
     * Supplies the device whose name is shown, the device handed to the settings screen and the
     * frameId used when adding the next page.
     */
    DataInfo dataInfo = null;
    /**
     * Picks how the next page is shown and is passed on to it through setFromEasylink.
     */
    private boolean fromSetup = false;

    ImageView firstImage = null, thirdImage = null, secondImage = null;

    public void setFromSetup(boolean fromSetup) {
        this.fromSetup = fromSetup;
    }

    public boolean getFromSetup() {
        return fromSetup;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = WAApplication.instance.getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            // No parent is passed, so layout params from the container are not applied to the root
            // view.
            contentView = inflater.inflate(R.layout.frag_alexa_disable_microphone, null);
        }
        // initViews must run first because bindListeners and setupContent use the fields it
        // assigns, and setupContent uses descriptionText and nextButton without null checks.
        initViews();
        bindListeners();
        setupContent();
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void initViews() {
        nextButton = contentView.findViewById(R.id.vbtn1);
        deviceNameView = contentView.findViewById(R.id.device_name);
        descriptionText = contentView.findViewById(R.id.vtxt1);
        settingsIcon = contentView.findViewById(R.id.alexa_setting);

        firstImage = contentView.findViewById(R.id.vimg1);
        thirdImage = contentView.findViewById(R.id.vimg3);
        secondImage = contentView.findViewById(R.id.vimg2);

        descriptionText.setText(SkinStrings.getString("alexa_We_value_your_privacy__so_you_can_disable_your_microphone_as_shown_in_the_image_above_"));

        SkinViews.setViewText(nextButton, SkinStrings.getString("alexa_Next"), 0);
        // Skipped entirely while dataInfo or its deviceItem is null, leaving the layout's own text
        // in place.
        if (dataInfo != null && dataInfo.deviceItem != null) {
            String deviceName = dataInfo.deviceItem.Name;
            // Falls back to ssidName when Name is empty; for example Name "" and ssidName
            // "Speaker" shows "Speaker".
            if (StringUtils.isEmpty(deviceName)) {
                deviceName = dataInfo.deviceItem.ssidName;
            }
            if (deviceNameView != null) {
                SkinViews.setViewText(deviceNameView, deviceName, 0);
            }
        }
        initPageView(contentView);
    }

    @Override
    public void bindListeners() {
        if (nextButton != null) {
            nextButton.setOnClickListener(clickListener);
        }
        if (settingsIcon != null) {
            settingsIcon.setOnClickListener(clickListener);
        }
    }

    public void setupContent() {
        loadAnimationResource();
        applyButtonTheme();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == nextButton) {
                // A click that arrives after the fragment is detached has no activity to navigate
                // in, so it is ignored.
                if (getActivity() == null)
                    return;
                // Both branches build the same page and differ only in how it is shown; the setup
                // branch casts the host to LinkDeviceAddActivity, so in setup mode the fragment
                // must live in that activity.
                if (getFromSetup()) {

                    FragAmazonAlexaOption_FraField fragAmazonAlexaOptionFraField = new FragAmazonAlexaOption_FraField();
                    fragAmazonAlexaOptionFraField.setDataInfo(dataInfo);
                    fragAmazonAlexaOptionFraField.setFromEasylink(getFromSetup());
                    ((LinkDeviceAddActivity) getActivity()).replaceFragment(fragAmazonAlexaOptionFraField, false);

                } else {
                    FragAmazonAlexaOption_FraField fragAmazonAlexaOptionFraField = new FragAmazonAlexaOption_FraField();
                    fragAmazonAlexaOptionFraField.setDataInfo(dataInfo);
                    fragAmazonAlexaOptionFraField.setFromEasylink(getFromSetup());
                    FragmentSwitcher.addFragment(getActivity(), dataInfo.frameId, fragAmazonAlexaOptionFraField, false);
                }

            } else if (v == settingsIcon) {
                // The device is handed over through a static setter because the Intent below
                // carries no extras.
                AlexaSettingsActivity.setCurrentDevice(dataInfo.deviceItem);
                startActivity(new Intent(getActivity(), AlexaSettingsActivity.class));
            }
        }
    };

    /**
     * Looks drawables up by name at runtime, where getIdentifier returns 0 for a missing resource.
     * The first name wins; if it is absent the fallback is tried, and if both are absent the three
     * still images and the hidden gif view stay as laid out.
     */
    private void loadAnimationResource() {
        String resName = "alexa_anim_far";
        int res = WAApplication.instance.getResources().getIdentifier(resName, "drawable",
                WAApplication.instance.getPackageName());
        if (res != 0) {
            showGif(res);
            return;
        }
        // use default image
        res = WAApplication.instance.getResources().getIdentifier("amazon_alexa_001", "drawable",
                WAApplication.instance.getPackageName());
        if (res != 0) {
            showGif(res);
            return;
        }

    }

    /**
     * Swaps the three still images for the single GifView, which then plays the given resource.
     */
    private void showGif(int res) {
        firstImage.setVisibility(View.GONE);
        secondImage.setVisibility(View.GONE);
        thirdImage.setVisibility(View.GONE);
        GifView gif = contentView.findViewById(R.id.gif);
        gif.setVisibility(View.VISIBLE);
        gif.setMovieResource(res);
    }

    /**
     * The button background is wrapped and tinted with a color state list built from colorActive
     * and colorSelected; nextButton must already be found, since it is used without a null check.
     */
    private void applyButtonTheme() {
        descriptionText.setTextColor(ThemeColors.colorOverlay);

        Drawable normal = WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button1);
        normal = SkinStrings.wrapDrawable(normal);
        Drawable drawable = SkinStrings.tintDrawable(normal, SkinStrings.buildColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected));
        nextButton.setBackground(drawable);
        nextButton.setTextColor(ThemeColors.colorSurface);
    }

}
