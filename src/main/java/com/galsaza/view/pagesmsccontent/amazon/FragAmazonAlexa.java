/*
 * Shows an Alexa page with four sample request texts, a button that opens the in-app voice page, a
 * settings icon, and a learn-more sentence with a clickable link. Like the sibling pages, it
 * inflates its layout once but reruns initViews, bindListeners and setupContent on every
 * onCreateView. Whether the package com.amazon.dee.app has a launch intent is checked when the
 * sentence is built and again on each click, so the wording is fixed when the view is created
 * while the click follows the current state: launch that app if it can be started, otherwise open
 * its store page. setupContent only chains down to applyTheme, which colors the label, tints the
 * button and two tip backgrounds, and fills in the tip texts.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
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
import com.galsaza.utils.ColorUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import config.ThemeColors;

public class FragAmazonAlexa extends FragAmazonBase {
    private View contentView = null;
    private Resources resources = null;
    private TextView labelText;
    private TextView tipOne, tipTwo, tipThree, tipFour;
    private Button inAppButton;
    private TextView deviceNameView;
    private ImageView settingsIcon;

    /**
     * Needed by both click handlers: deviceItem for the settings screen and frameId for adding the
     * voice page.
     */
    DataInfo dataInfo = null;
    private boolean fromSetup = false;

    public void setDataInfo(DataInfo dataInfo) {
        this.dataInfo = dataInfo;
    }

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
            // No parent is passed, so the container's layout params are not applied to the root
            // view.
            contentView = inflater.inflate(R.layout.frag_amazon_alexa, null);
        }
        initViews();
        bindListeners();
        setupContent();
        return contentView;
    }

    @Override
    public void initViews() {
        labelText = contentView.findViewById(R.id.vtxt_label);
        tipOne = contentView.findViewById(R.id.vtxt1);
        tipTwo = contentView.findViewById(R.id.vtxt2);
        tipThree = contentView.findViewById(R.id.vtxt3);
        tipFour = contentView.findViewById(R.id.vtxt4);
        inAppButton = contentView.findViewById(R.id.vbtn2);
        deviceNameView = contentView.findViewById(R.id.device_name);

        SkinViews.setViewText(inAppButton, SkinStrings.getString("alexa_In_APP_Alexa"), 0);

        labelText.setText(SkinStrings.getString("alexa_Here_are_some_of_the_many_things_you_can_ask_Alexa_"));
        // Skipped while dataInfo or its deviceItem is null; otherwise an empty Name falls back to
        // ssidName.
        if (dataInfo != null && dataInfo.deviceItem != null) {
            String deviceName = dataInfo.deviceItem.Name;
            if (StringUtils.isEmpty(deviceName)) {
                deviceName = dataInfo.deviceItem.ssidName;
            }
            if (deviceNameView != null) {
                SkinViews.setViewText(deviceNameView, deviceName, 0);
            }
        }
        // Found after the texts are set; bindListeners tolerates it being null.
        settingsIcon = contentView.findViewById(R.id.alexa_setting);
        initPageView(contentView);
        setupLearnMore();

    }

    @Override
    public void bindListeners() {
        if (inAppButton != null) {
            inAppButton.setOnClickListener(clickListener);
        }
        if (settingsIcon != null) {
            settingsIcon.setOnClickListener(clickListener);
        }
    }

    TextView learnMoreText;

    /**
     * Builds the learn-more sentence as the trimmed lead text, a space, an "open the" or "download
     * the" phrase chosen by openAmazonApp(false), a space, then the link text. Only the link's
     * character range is made clickable.
     */
    private void setupLearnMore() {
        learnMoreText = (TextView) contentView.findViewById(R.id.tv_learnMore);

        // Used in a font tag, but only the plain text of spanned is kept below, so this color is
        // dropped; the link color comes from updateDrawState instead.
        String color = ColorUtils.toHexString(ThemeColors.colorAccent);
        String frontTxt = SkinStrings.getString("alexa_To_learn_more_and_access_additional").trim();
        String afterTxt = " ";
        String link_String = SkinStrings.getString("alexa__Amazon_Alexa_App");
        Spanned spanned = null;
        if (learnMoreText != null) {
            if (openAmazonApp(false)) {
                frontTxt += " " + SkinStrings.getString("alexa__features__open_the").trim() + afterTxt;
                spanned = Html.fromHtml(String.format("%s %s", frontTxt, "<font color=" + color + ">" + link_String + "</font>"));
            } else {
                frontTxt += " " + SkinStrings.getString("alexa__features__download_the").trim() + afterTxt;
                spanned = Html.fromHtml(String.format("%s %s", frontTxt, "<font color=" + color + ">" + link_String + "</font>"));
            }

            // The span goes on the first occurrence of the link text; indexOf returns -1 if it
            // does not occur, which setSpan rejects.
            int start = spanned.toString().indexOf(link_String);
            int end = start + link_String.length();

            // toString drops every span from the HTML conversion, so the clickable span is the
            // only one left.
            SpannableString spanStr = new SpannableString(spanned.toString());
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint textPaint) {
                    super.updateDrawState(textPaint);
                    // Draws the link in the accent color without the default underline.
                    textPaint.setColor(ThemeColors.colorAccent);
                    textPaint.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {
                    // Checked again at click time, so installing or removing the app after the
                    // view was built changes what a click does.
                    if (openAmazonApp(false)) {
                        openAmazonApp(true);
                    } else {
                        openPlayStore();
                    }
                }
            };
            // EXCLUSIVE_INCLUSIVE lets text inserted at the end of the range join the span, but
            // not text inserted at its start.
            spanStr.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            SkinViews.setViewText(learnMoreText, spanStr, -1);
            learnMoreText.setHighlightColor(Color.TRANSPARENT);//设置点击后的文字背景颜色
            // Without LinkMovementMethod the TextView does not send touches to the ClickableSpan,
            // so the link would not respond.
            learnMoreText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Ignores clicks after the fragment is detached.
            if (getActivity() == null)
                return;
            if (v == inAppButton) {
                openVoiceScreen();
            } else if (v == settingsIcon) {
                // The device is handed over through a static setter because the Intent carries no
                // extras.
                AlexaSettingsActivity.setCurrentDevice(dataInfo.deviceItem);
                startActivity(new Intent(getActivity(), AlexaSettingsActivity.class));
            }
        }
    };

    private void openVoiceScreen() {
        FragAmazonVoice fragmentVoice = new FragAmazonVoice();
        fragmentVoice.setDataInfo(dataInfo);
        fragmentVoice.setFromSetup(getFromSetup());
        // Opens the voice page as step 2, with a title made by putting the app title into the
        // localized template.
        fragmentVoice.setStep(2);
        fragmentVoice.setTitle(String.format(SkinStrings.getString("alexa_Continue_to____App"), SkinStrings.getString("app_title")));
        FragmentSwitcher.addFragment(getActivity(), dataInfo.frameId, fragmentVoice, true);
    }

    private void openPlayStore() {
        // Opens the store page for the same package as a plain VIEW intent.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        String id = "com.amazon.dee.app";
        Uri content_url = Uri.parse("https://play.google.com/store/apps/details?id=" + id);
        intent.setData(content_url);
        startActivity(intent);
    }

    /**
     * Returns whether the package has a launch intent and starts it only when shouldStartActivity
     * is true, so passing false is a pure check.
     */
    private boolean openAmazonApp(boolean shouldStartActivity) {
        Context context = WAApplication.instance.getApplicationContext();
        String packageName = "com.amazon.dee.app";
        Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (mainIntent != null) {
            if (shouldStartActivity) {
                startActivity(mainIntent);
            }
            return true;
        }
        return false;
    }

    public void setupContent() {
        // Chains through refreshContent and refreshLabels to applyTheme.
        refreshContent();
    }

    private void refreshContent() {
        refreshLabels();
    }

    private void refreshLabels() {
        applyTheme();
    }

    protected void applyTheme() {
        if (labelText != null) {
            labelText.setTextColor(ThemeColors.colorOverlay);
        }
        // inAppButton is used without a null check, so initViews must have found it.
        Drawable normal = WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button1);
        normal = SkinStrings.wrapDrawable(normal);
        Drawable drawable = SkinStrings.tintDrawable(normal, SkinStrings.buildColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected));
        inAppButton.setBackground(drawable);

        if (tipOne != null) {
            SkinViews.setViewText(tipOne, SkinStrings.getString("alexa_What_s_the_weather_"), 0);
            Drawable weatherDrawable = WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_alexa_a_004);
            // Only the first and third tips get tinted backgrounds; a null result from the tint
            // leaves the layout's background in place.
            weatherDrawable = SkinStrings.tintDrawableWithColor(WAApplication.instance, weatherDrawable, ThemeColors.colorAccent);
            if (weatherDrawable != null) {
                tipOne.setBackground(weatherDrawable);
            }
        }
        if (tipTwo != null) {
            SkinViews.setViewText(tipTwo, SkinStrings.getString("alexa_Play_my_Flash_Briefing_"), 0);
        }
        if (tipThree != null) {
            SkinViews.setViewText(tipThree, SkinStrings.getString("alexa_What_are_some_top_rated_Indian_restaurants_"), 0);
            Drawable newsDrawable = WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_amazon_alexa_002);
            newsDrawable = SkinStrings.tintDrawableWithColor(WAApplication.instance, newsDrawable, ThemeColors.colorAccent);
            if (newsDrawable != null) {
                tipThree.setBackground(newsDrawable);
            }
        }
        if (tipFour != null) {
            SkinViews.setViewText(tipFour, SkinStrings.getString("alexa_Set_a_timer_for_20_mins_"), 0);
        }
    }

}
