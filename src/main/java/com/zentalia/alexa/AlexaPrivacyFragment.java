/*
 * Shows the privacy step of a device's Alexa setup. On the first view creation it inflates the
 * layout, styles the texts and fills them from the DeviceItem that the hosting AlexaActivity
 * holds. The click listeners capture that device, so the Next button and the settings icon act on
 * the device read at bind time. Next either ends the flow or first opens the IoT account login,
 * depending on app flags and the device's reported status. The caption's app name opens the
 * companion app when it is installed, or its store page otherwise, and the same check picks the
 * caption wording.
 */
package com.zentalia.alexa;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.font.LPFontUtils;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.utils.ClickableTextHelper;
import com.galsaza.utils.ColorUtils;
import com.galsaza.utils.ReleaseVersionUtils;
import com.galsaza.view.custom_view.GifView;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.pagesmsccontent.amazon.AlexaSettingsActivity;

import config.AppConfig;
import config.ThemeColors;

public class AlexaPrivacyFragment extends BaseAlexaFragment {
    private TextView deviceNameView;
    private TextView privacyText;
    private TextView moreText;
    private ImageView settingsIcon;
    private GifView alexaGifView;
    private Button nextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and binding run only while rootView is null, so a later onCreateView call
        // returns the already bound view without inflating or binding it again.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.fragment_alexa_privacy, null);

            deviceNameView = rootView.findViewById(R.id.tv_device_name);
            settingsIcon = rootView.findViewById(R.id.img_setting);
            privacyText = rootView.findViewById(R.id.tv_privacy);
            moreText = rootView.findViewById(R.id.tv_more);

            nextButton = rootView.findViewById(R.id.btn_next);
            alexaGifView = rootView.findViewById(R.id.alexa_gif);
            LPFontUtils.getInstance().applyTextStyle(deviceNameView, LPFontUtils.LP_Enum_Text_Type.Text_Title);
            LPFontUtils.getInstance().applyTextStyle(privacyText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
            LPFontUtils.getInstance().applyTextStyle(moreText, LPFontUtils.LP_Enum_Text_Type.Text_Caption);
            LPFontUtils.getInstance().applyTextStyle(nextButton, LPFontUtils.LP_Enum_Text_Type.Text_Button);
            bindDeviceInfo();
        }
        return rootView;
    }

    private void bindDeviceInfo() {
        // Only an AlexaActivity host can supply the device. Under any other host, or while
        // getActivity() is null, the views keep their layout defaults, and the learn-more link is
        // not set up either because this return skips setupLearnMoreLink.
        if (getActivity() == null || !(getActivity() instanceof AlexaActivity)) {
            return;
        }
        DeviceItem device = ((AlexaActivity)getActivity()).getDevice();
        // A null device also returns before setupLearnMoreLink, so the caption stays unstyled and
        // not clickable.
        if (device == null) {
            return;
        }
        if (deviceNameView != null) {
            deviceNameView.setText(device.getSpeakerName());
            deviceNameView.setTextColor(ThemeColors.colorOverlay);
        }
        if (privacyText != null) {
            privacyText.setTextColor(ThemeColors.colorOverlay);
            privacyText.setText(SkinStrings.getString("alexa_We_value_your_privacy__so_you_can_disable_your_microphone_as_shown_in_the_image_above_"));
        }
        if (nextButton != null) {
            // This is the same IoT condition onNextClicked uses to open the account login.
            // TextUtils.equals accepts null, so a mqtt_support of null or "0" gives the OK label.
            if (device != null && AppConfig.iotLoginEnabled && TextUtils.equals(device.devStatus.mqtt_support, "1")) {
                nextButton.setText(SkinStrings.getString("alexa_Next"));
            } else {
                nextButton.setText(SkinStrings.getString("adddevice_OK"));
            }
            Drawable drawable = WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button1);
            drawable = SkinStrings.getModeDrawable(drawable);
            // The drawable first passes through SkinStrings.getModeDrawable and is then tinted
            // with a color state list built from colorActive and colorSelected, so its color can
            // follow the button's state.
            drawable = SkinStrings.tintDrawable(drawable,
                    SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected));
            nextButton.setBackground(drawable);
            nextButton.setTextColor(ThemeColors.colorSurface);
            // The lambda captures the local device, so a click uses the device read at bind time,
            // not a fresh lookup.
            nextButton.setOnClickListener(view -> onNextClicked(device, view));
        }
        if (settingsIcon != null) {
            int normalColor = ThemeColors.colorOverlay;
            int selectedColor = ThemeColors.colorSecondary;
            Drawable drawable = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_dev_setting);
            drawable = SkinStrings.getModeDrawable(drawable);
            drawable = SkinStrings.tintDrawable(drawable, SkinStrings.createColorStateList(normalColor, selectedColor));
            settingsIcon.setImageDrawable(drawable);
            settingsIcon.setOnClickListener(v -> onSettingsClicked(device, v));
        }
        if (alexaGifView != null) {
            // The animation resource is looked up by name at run time. getIdentifier returns 0
            // when the package has no such drawable; the skin drawable is then set as the
            // background, and if that is null as well the view is left empty.
            int resId = WAApplication.instance.getResources().getIdentifier("amazon_alexa_001", "drawable", WAApplication.instance.getPackageName());
            if (0 != resId) {
                alexaGifView.setMovieResource(resId);
            } else {
                Drawable drawable = SkinStrings.getNamedDrawable("sourcemanage_alexa_success_01");
                if (null != drawable) {
                    alexaGifView.setBackground(drawable);
                }
            }
        }
        setupLearnMoreLink();
    }

    /**
     * The order matters. On profile-enabled builds, a device whose release string passes
     * checkReleaseVersion against the fixed threshold ends the flow at once and never reaches the
     * login check. Otherwise the login screen is started when the IoT condition holds, and the
     * flow is finished in both cases, so the login activity is launched just before this flow
     * closes.
     */
    private void onNextClicked(DeviceItem device, View v) {
        if (AppConfig.alexaProfileEnabled
                && device != null
                && ReleaseVersionUtils.checkReleaseVersion(device.devStatus.release, "20201028")) {
            finishAlexaFlow();
            return;
        }

        if (device !=null && AppConfig.iotLoginEnabled && TextUtils.equals(device.devStatus.mqtt_support, "1")) {
            Intent intent = new Intent(getActivity(), AccountLoginActivity.class);
            // The extras are looked up by literal key, so the login screen has to read these exact
            // spellings.
            intent.putExtra("IOT_CURRENT_DEVICE", device);
            intent.putExtra("FRAGMENT_TAG", "CONNECT TO ALEXA");
            intent.putExtra("iot from easylink", true);
            startActivity(intent);
        }
        finishAlexaFlow();
    }

    private void onSettingsClicked(DeviceItem device, View v) {
        // The device is handed over through a static setter rather than the intent, so it has to
        // be set before startActivity.
        AlexaSettingsActivity.setCurrentDevice(device);
        Intent intent = new Intent(getActivity(), AlexaSettingsActivity.class);
        startActivity(intent);
    }

    private void setupLearnMoreLink() {
        if (moreText == null) {
            return;
        }
        moreText.setTextColor(ThemeColors.colorSecondary);
        int webLinkColor = ThemeColors.colorAccent;
        String webLinkString = ColorUtils.toColorString(webLinkColor);
        String alexaAppName = SkinStrings.getString("alexa__Amazon_Alexa_App");
        Spanned spanned;
        // launchAlexaApp(false) only reports whether the app is installed. The result picks the
        // "open the" wording when it is installed and the "download the" wording when it is not.
        if (launchAlexaApp(false)) {
            String feature = SkinStrings.getString("alexa_To_learn_more_and_access_additional");
            // Both string pieces are trimmed and joined with one space, so stray whitespace in
            // either skin string does not double up.
            feature = feature.trim() + " " + SkinStrings.getString("alexa__features__open_the").trim();
            String webLink = String.format("<font color=%s>%s</font>.", webLinkString, alexaAppName);
            String text = String.format("%s %s", feature + " ", webLink);
            // fromHtml is used here only to turn the font markup into text. Below,
            // spanned.toString() drops the font span, and the link color comes from the helper's
            // highlight instead.
            spanned = Html.fromHtml(text);
        } else {
            String feature = SkinStrings.getString("alexa_To_learn_more_and_access_additional");
            feature = feature.trim() + " " + SkinStrings.getString("alexa__features__download_the").trim();
            String webLink = String.format("<font color=%s>%s</font>.", webLinkString, alexaAppName);
            String text = String.format("%s %s", feature + " ", webLink);
            spanned = Html.fromHtml(text);
        }

        ClickableTextHelper helper = new ClickableTextHelper();
        helper.setText(spanned.toString());
        // The clickable range is found by matching the app name text, so the skin string for the
        // name has to appear unchanged inside the caption.
        helper.setHighlight(alexaAppName, ThemeColors.colorAccent);
        helper.setUnderlined(false);
        helper.applyClickable(new ClickableTextHelper.ClickCallback() {
            @Override
            public void onClick() {
                // Installation is checked again at tap time, because the app may have been
                // installed or removed since the caption was built.
                if (launchAlexaApp(false)) {
                    launchAlexaApp(true);
                } else {
                    openPlayStore();
                }
            }
        });
        moreText.setText(helper.getSpannable());
        // A highlight color of 0 is fully transparent, so tapping the link does not flash a
        // selection background.
        moreText.setHighlightColor(0);
        // Clickable spans only receive taps when the TextView has a LinkMovementMethod.
        moreText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void openPlayStore() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.amazon.dee.app"));
        startActivity(intent);
    }

    /**
     * The method doubles as an installation check. getLaunchIntentForPackage returns null when the
     * package is not installed or has no launcher activity. With launch false it only reports the
     * result; with launch true it also starts that activity.
     */
    private boolean launchAlexaApp(boolean launch) {
        String packageName = "com.amazon.dee.app";
        Context context = WAApplication.instance.getApplicationContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if(intent != null){
            if (launch) {
                startActivity(intent);
            }
            return true;
        }else{
            return false;
        }
    }
}
