/*
 * Shows the far-field page of sample voice requests, opened after a successful Alexa login. It
 * holds the device name, a link to the companion Alexa app or its store page, a settings icon and
 * a Next button that opens the privacy page. onCreateView builds the view once by running
 * initViews, bindClickListeners, refreshContent and applyFonts in that order. The order matters
 * because refreshContent, through applyTheme, rewrites the name text and the settings listener set
 * by the first two steps. The prompt wording follows the device's hint mode, so setDataInfo must
 * run before the view is created.
 */
package com.zentalia.alexa;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.zalsabex.font.LPFontUtils;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.ClickableTextHelper;
import com.galsaza.utils.ColorUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.amazon.AlexaDeviceResources;
import com.galsaza.view.pagesmsccontent.amazon.AlexaSettingsActivity;
import com.galsaza.view.pagesmsccontent.amazon.DataInfo;

import config.ThemeColors;

public class AlexaOptions_Far extends BaseAlexaFragment {
    
    // MARK: - UI Components
    private TextView titleText;
    private TextView weatherText;
    private TextView briefingText;
    private TextView restaurantText;
    private TextView timerText;
    private Button nextButton;
    private TextView deviceNameText;
    private ImageView settingsIcon;
    TextView learnMoreText;
    
    // MARK: - Data
    private View rootView3 = null;
    private Resources resources = null;
    /**
     * Carries the device and container from the previous page. initViews, updateByDeviceType and
     * both settings actions read it.
     */
    DataInfo dataInfo = null;
    private boolean enabled = false;
    
    // MARK: - Setters
    public void setDataInfo(DataInfo info) {
        this.dataInfo = info;
    }
    
    // MARK: - Fragment Lifecycle
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = WAApplication.instance.getResources();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView3 == null) {
            // Inflated once with no parent; a recreated view reuses this tree.
            rootView3 = inflater.inflate(R.layout.fragment_alexa_options_far, null);
            
            initViews();
            bindClickListeners();
            refreshContent();
            applyFonts();
        }
        return rootView3;
    }
    
    // MARK: - Initialization
    
    public void initViews() {
        // Initialize UI components
        titleText = rootView3.findViewById(R.id.vtxt_label);
        weatherText = rootView3.findViewById(R.id.vtxt1);
        briefingText = rootView3.findViewById(R.id.vtxt2);
        restaurantText = rootView3.findViewById(R.id.vtxt3);
        timerText = rootView3.findViewById(R.id.vtxt4);
        nextButton = rootView3.findViewById(R.id.vbtn2);
        deviceNameText = rootView3.findViewById(R.id.device_name);
        learnMoreText = rootView3.findViewById(R.id.tv_learnMore);
        
        // Set button text
        SkinViews.setText(nextButton, SkinStrings.getString("alexa_Next"), 0);

        // Set instruction text
        titleText.setText(SkinStrings.getString("alexa_Here_are_some_of_the_many_things_you_can_ask_Alexa_"));
        
        // Set device name
        if (dataInfo != null && dataInfo.deviceItem != null) {
            // Falls back to the SSID name when Name is empty. This upper-cased text is later
            // replaced by applyTheme, which writes getSpeakerName() under the same condition.
            String displayName = dataInfo.deviceItem.Name;
            if (StringUtils.isEmpty(displayName)) {
                displayName = dataInfo.deviceItem.ssidName;
            }
            if (deviceNameText != null) {
                SkinViews.setText(deviceNameText, displayName.toUpperCase(), 0);
            }
        }
        
        LinearLayout deviceNameLayout = (LinearLayout) rootView3.findViewById(R.id.ll_devname);
        if (deviceNameLayout != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) deviceNameLayout.getLayoutParams();
            // Adds rule 13 to the name row's RelativeLayout parameters; the cast only holds while
            // the row's parent in the layout is a RelativeLayout.
            layoutParams.addRule(13);
            deviceNameLayout.setLayoutParams(layoutParams);
        }

        settingsIcon = (ImageView) rootView3.findViewById(R.id.alexa_setting);

        // Set "learn more" text
        setupLearnMoreText();
    }
    
    public void bindClickListeners() {
        if (nextButton != null) {
            // Both views share clickListener, but applyTheme later gives settingsIcon its own
            // listener, which replaces this one; both open the same settings screen.
            nextButton.setOnClickListener(clickListener);
        }
        if (settingsIcon != null) {
            settingsIcon.setOnClickListener(clickListener);
        }
    }
    
    public void refreshContent() {
        // Runs after bindClickListeners, so the settings listener set in applyTheme is the one
        // that stays.
        updateByDeviceType();
    }
    
    public void applyFonts() {
        LPFontUtils.getInstance().applyButtonStyle(nextButton);
        LPFontUtils.getInstance().applyTitleStyle(deviceNameText);
        LPFontUtils.getInstance().applyTitleStyle(weatherText);
        LPFontUtils.getInstance().applyTitleStyle(briefingText);
        LPFontUtils.getInstance().applyTitleStyle(restaurantText);
        LPFontUtils.getInstance().applyTitleStyle(timerText);
    }
    
    // MARK: - Data Update
    
    private void updateByDeviceType() {
        // The theme and the plain prompt texts are applied even without a device; mode-specific
        // wording follows only when a device is present.
        applyTheme();
        if (dataInfo == null || dataInfo.deviceItem == null) {
            return;
        }

        // Prompt texts depend on the device's Alexa mode
        int alexaMode = AlexaDeviceResources.getHintMode(dataInfo.deviceItem);
        // Modes 3 and 4 use the keys prefixed alexa_Alexa__, modes 1 and 2 the plain keys, and
        // mode 0 the fallback set. Any other value keeps the plain texts that applyTheme already
        // wrote. For example, mode 4 shows the weather prompt from
        // alexa_Alexa__what_s_the_weather_.
        if (alexaMode == 3) {
            showAlternatePrompts();
            showNoPromptsA();
        } else if (alexaMode == 4) {
            showAlternatePrompts();
            showNoPromptsB();
        } else if (alexaMode == 1) {
            showDefaultPrompts();
            showNoPromptsA();
        } else if (alexaMode == 2) {
            showDefaultPrompts();
            showNoPromptsB();
        } else if (alexaMode == 0) {
            showFallbackPrompts();
            showNoPromptsA();
        }
    }
    
    // MARK: - Display Logic

    private void applyTheme() {
        if (titleText != null) {
            titleText.setTextColor(ThemeColors.colorOverlay);
        }
        // The Next button background gets a tint list built from the active and selected theme
        // colours.
        Drawable itemBg = WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button1);
        itemBg = SkinStrings.applyTintList(SkinStrings.wrapDrawable(itemBg),
                SkinStrings.createTintList(ThemeColors.colorActive, ThemeColors.colorSelected));
        nextButton.setBackground(itemBg);
        nextButton.setTextColor(ThemeColors.colorSurface);

        // Only the weather and restaurant prompts get a tinted background; the other two keep the
        // layout's background.
        if (weatherText != null) {
            SkinViews.setText(weatherText, SkinStrings.getString("alexa_What_s_the_weather_"), 0);

            itemBg = WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_alexa_a_004);
            // If tinting yields null, the layout background stays.
            itemBg = SkinStrings.tintWithContext(WAApplication.instance, itemBg, ThemeColors.colorAccent);
            if (itemBg != null) {
                weatherText.setBackground(itemBg);
            }
        }
        if (briefingText != null) {
            SkinViews.setText(briefingText, SkinStrings.getString("alexa_Play_my_Flash_Briefing_"), 0);
        }
        if (restaurantText != null) {
            SkinViews.setText(restaurantText, SkinStrings.getString("alexa_What_are_some_top_rated_Indian_restaurants_"), 0);

            itemBg = WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_amazon_alexa_002);
            itemBg = SkinStrings.tintWithContext(WAApplication.instance, itemBg, ThemeColors.colorAccent);
            if (itemBg != null) {
                restaurantText.setBackground(itemBg);
            }
        }
        if (timerText != null) {
            SkinViews.setText(timerText, SkinStrings.getString("alexa_Set_a_timer_for_20_mins_"), 0);
        }
        // This speaker name replaces the upper-cased name written in initViews.
        if (deviceNameText != null) {
            if (dataInfo != null && dataInfo.deviceItem != null) {
                deviceNameText.setText(dataInfo.deviceItem.getSpeakerName());
            }
            deviceNameText.setTextColor(ThemeColors.colorOverlay);
        }
        if (settingsIcon != null) {
            itemBg = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_dev_setting);
            itemBg = SkinStrings.applyTintList(SkinStrings.wrapDrawable(itemBg),
                    SkinStrings.createTintList(ThemeColors.colorOverlay, ThemeColors.colorSecondary));
            settingsIcon.setImageDrawable(itemBg);
            // Replaces the clickListener set in bindClickListeners; because this runs later,
            // settings taps go to onSettingsClicked.
            settingsIcon.setOnClickListener(this::onSettingsClicked);
        }
    }

    private void onSettingsClicked(View view) {
        // The settings activity receives the device through this static setter, not through the
        // intent.
        AlexaSettingsActivity.setCurrentDevice(dataInfo.deviceItem);
        Intent intent = new Intent(getActivity(), AlexaSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Wording used for hint modes 3 and 4.
     */
    private void showAlternatePrompts() {
        if (weatherText != null) {
            SkinViews.setText(weatherText, SkinStrings.getString("alexa_Alexa__what_s_the_weather_"), 0);
        }
        if (briefingText != null) {
            SkinViews.setText(briefingText, SkinStrings.getString("alexa_Alexa__play_my_Flash_Briefing_"), 0);
        }
        if (restaurantText != null) {
            SkinViews.setText(restaurantText, SkinStrings.getString("alexa_Alexa__what_are_some_top_rated_Indian_restaurants_"), 0);
        }
        if (timerText != null) {
            SkinViews.setText(timerText, SkinStrings.getString("alexa_Alexa__set_a_timer_for_20_mins_"), 0);
        }
    }
    
    /**
     * Used for modes 1 and 2; it writes the same keys that applyTheme already set.
     */
    private void showDefaultPrompts() {
        if (weatherText != null) {
            SkinViews.setText(weatherText, SkinStrings.getString("alexa_What_s_the_weather_"), 0);
        }
        if (briefingText != null) {
            SkinViews.setText(briefingText, SkinStrings.getString("alexa_Play_my_Flash_Briefing_"), 0);
        }
        if (restaurantText != null) {
            SkinViews.setText(restaurantText, SkinStrings.getString("alexa_What_are_some_top_rated_Indian_restaurants_"), 0);
        }
        if (timerText != null) {
            SkinViews.setText(timerText, SkinStrings.getString("alexa_Set_a_timer_for_20_mins_"), 0);
        }
    }
    
    /**
     * Used for mode 0, with the same keys as showDefaultPrompts.
     */
    private void showFallbackPrompts() {
        if (weatherText != null) {
            SkinViews.setText(weatherText, SkinStrings.getString("alexa_What_s_the_weather_"), 0);
        }
        if (briefingText != null) {
            SkinViews.setText(briefingText, SkinStrings.getString("alexa_Play_my_Flash_Briefing_"), 0);
        }
        if (restaurantText != null) {
            SkinViews.setText(restaurantText, SkinStrings.getString("alexa_What_are_some_top_rated_Indian_restaurants_"), 0);
        }
        if (timerText != null) {
            SkinViews.setText(timerText, SkinStrings.getString("alexa_Set_a_timer_for_20_mins_"), 0);
        }
    }
    
    private void showNoPromptsA() {
    }
    
    private void showNoPromptsB() {
    }
    
    // MARK: - "Learn More" Text Setup
    
    private void setupLearnMoreText() {
        // Get color
        String colorHex = ColorUtils.toColorString(ThemeColors.colorAccent);
        
        // Get app name
        String appName = SkinStrings.getString("alexa__Amazon_Alexa_App");
        
        // Build text
        String part1 = SkinStrings.getString("alexa_To_learn_more_and_access_additional").trim() + " ";
        
        // Decide whether to open the app or open the Play Store
        Spanned descriptionSpan;
        // This only checks, with launch false; the answer picks the open or the download wording.
        // The check is repeated at click time, so installing or removing the app later changes
        // what the link does but not its wording.
        if (launchAmazonApp(false)) {
            // Amazon app is installed
            String part2 = SkinStrings.getString("alexa__features__open_the").trim() + " ";
            // The font tag colours the app name, but only the span's plain text is used below, so
            // the colour on screen comes from setHighlight.
            descriptionSpan = Html.fromHtml(String.format("%s %s.", part1 + part2, "<font color=" + colorHex + ">" + appName + "</font>"));
        } else {
            // Amazon app is not installed
            String part2 = SkinStrings.getString("alexa__features__download_the").trim() + " ";
            descriptionSpan = Html.fromHtml(String.format("%s %s.", part1 + part2, "<font color=" + colorHex + ">" + appName + "</font>"));
        }
        
        // Set clickable text
        if (learnMoreText != null) {
            ClickableTextHelper helper = new ClickableTextHelper();
            // toString drops the HTML styling, leaving plain text that the helper styles again.
            String text = descriptionSpan.toString();
            helper.setText(text);
            helper.setHighlight(appName, ThemeColors.colorAccent);
            helper.setUnderlined(false);
            helper.applyClickable(new ClickableTextHelper.ClickCallback() {
                @Override
                public void onClick() {
                    // Open the Amazon application
                    if (launchAmazonApp(false)) {
                        // Launches the app when a launch intent exists; otherwise the store page
                        // opens.
                        launchAmazonApp(true);
                    } else {
                        // Open Play Store to download
                        openPlayStore();
                    }
                }
            });
            SkinViews.setText(learnMoreText, helper.getSpannable(), -1);
            // A zero highlight colour removes the tint shown while the link is pressed.
            learnMoreText.setHighlightColor(0);
            // LinkMovementMethod lets the clickable span respond to taps.
            learnMoreText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    
    private void openPlayStore() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Opens the app's store listing in whatever handles this web link.
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.amazon.dee.app");
        intent.setData(uri);
        startActivity(intent);
    }
    private boolean launchAmazonApp(boolean launch) {
        PackageManager pm = WAApplication.instance.getApplicationContext().getPackageManager();
        // A null launch intent means no installed package with this id offers a launcher entry,
        // which is treated as not installed.
        Intent launchIntent = pm.getLaunchIntentForPackage("com.amazon.dee.app");
        if (launchIntent != null) {
            if (launch) {
                startActivity(launchIntent);
            }
            return true;
        } else {
            return false;
        }
    }
    
    // MARK: - Click Actions
    
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Views are matched by identity against the fields, so the fields must hold the same
            // views the listener was attached to.
            if (view == nextButton) {
                // Next step: show the privacy page
                AlexaPrivacyFragment fragment = new AlexaPrivacyFragment();
                // Next always goes to the privacy page, and no DataInfo is passed on.
                addFragment(fragment, false);
            } else if (view == settingsIcon) {
                // Reached only while settingsIcon still uses this listener; applyTheme replaces it
                // during creation.
                AlexaSettingsActivity.setCurrentDevice(dataInfo.deviceItem);
                Intent intent = new Intent(getActivity(), AlexaSettingsActivity.class);
                startActivity(intent);
            }
        }
    };
}
