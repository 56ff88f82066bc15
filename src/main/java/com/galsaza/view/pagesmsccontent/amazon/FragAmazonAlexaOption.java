/*
 * Shows a page of sample Alexa requests with the device name, a Next button, a settings icon and a
 * tappable "learn more" sentence that opens or installs the Alexa app. onCreateView inflates the
 * layout once, then runs initViews to find widgets and set strings, bindClickListeners to attach
 * one shared listener, and refreshView to apply theme colors and the sample texts. The device name
 * appears only if setDeviceInfo was called before the view is created. The Next button's behaviour
 * depends on fromEasylink and network availability: it may open the IOT login screen, finish the
 * host activity, or swap in a network-switch fragment.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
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
import com.zalsabex.SkinViews;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iotaccountcontrol.IOTLocalPreference;
import com.galsaza.app.WAApplication;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.utils.ClickableTextHelper;
import com.galsaza.utils.ColorUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectSwitchNetwork_Android_O;

import config.AppConfig;
import config.ThemeColors;

public class FragAmazonAlexaOption extends FragAmazonBase {
    private View rootView = null;
    private Resources resources = null;
    /**
     * Optional device data; when null, the device name stays unset and both IOT login checks in
     * the click handler are skipped.
     */
    DataInfo deviceInfo = null;
    /**
     * Selects which of the two Next-button branches runs: the setup-flow branch when true, the
     * normal branch when false.
     */
    private boolean fromEasylink = false;

    public void setDeviceInfo(DataInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setFromEasylink(boolean fromEasylink) {
        this.fromEasylink = fromEasylink;
    }

    public boolean getFromEasylink() {
        return this.fromEasylink;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.resources = WAApplication.instance.getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept across view recreations, but initViews, bindClickListeners and
        // refreshView still run every time, so widgets are looked up, listeners attached and texts
        // reset again.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.frag_amazon_alexa_option, null);
        }
        // Order matters: initViews fills the widget fields that the next two calls read, and
        // applySkinAndText uses nextButton without a null check.
        initViews();
        bindClickListeners();
        refreshView();
        return this.rootView;
    }

    private TextView labelText;
    private TextView weatherText;
    private TextView flashBriefingText;
    private TextView restaurantText;
    private TextView timerText;
    private Button nextButton;
    private TextView deviceNameText;
    TextView learnMoreText;
    private ImageView illustrationView;
    private ImageView settingsIcon;

    @Override
    public void initViews() {
        this.labelText = (TextView) this.rootView.findViewById(R.id.vtxt_label);
        this.weatherText = (TextView) this.rootView.findViewById(R.id.vtxt1);
        this.flashBriefingText = (TextView) this.rootView.findViewById(R.id.vtxt2);
        this.restaurantText = (TextView) this.rootView.findViewById(R.id.vtxt3);
        this.timerText = (TextView) this.rootView.findViewById(R.id.vtxt4);
        this.nextButton = (Button) this.rootView.findViewById(R.id.vbtn2);
        this.deviceNameText = (TextView) this.rootView.findViewById(R.id.device_name);
        this.learnMoreText = (TextView) this.rootView.findViewById(R.id.tv_learnMore);
        this.illustrationView = (ImageView) this.rootView.findViewById(R.id.vimg1);
        SkinViews.setText(nextButton, SkinStrings.getString("alexa_Next"), 0);
        labelText.setText(SkinStrings.getString("alexa_Here_are_some_of_the_many_things_you_can_ask_Alexa_"));
        // Falls back to ssidName when Name is empty, e.g. Name "" and ssidName "Speaker_1" shows
        // "Speaker_1".
        if(deviceInfo != null && deviceInfo.deviceItem != null) {
            String deviceName = deviceInfo.deviceItem.Name;
            if(StringUtils.isEmpty(deviceName)) {
                deviceName = deviceInfo.deviceItem.ssidName;
            }
            if(deviceNameText != null) {
                SkinViews.setText(deviceNameText, deviceName, 0);
            }
        }
        this.settingsIcon = (ImageView) this.rootView.findViewById(R.id.alexa_setting);
        initPageView(rootView);
        // Runs after learnMoreText is found, because it only builds the link when that view
        // exists.
        setupLearnMoreText();
    }

    public void bindClickListeners() {
        // Both widgets are null-checked, so a layout without either id simply leaves it unbound.
        if (this.nextButton != null) {
            this.nextButton.setOnClickListener(this.clickListener);
        }
        if(this.settingsIcon != null) {
            this.settingsIcon.setOnClickListener(this.clickListener);
        }
    }

    /**
     * One listener serves both widgets and tells them apart by comparing the clicked view's
     * reference with the stored fields.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == FragAmazonAlexaOption.this.nextButton) {
                if (FragAmazonAlexaOption.this.getActivity() != null) {
                    if (FragAmazonAlexaOption.this.getFromEasylink()) {
                        // With network, the setup flow ends here. Without it, the user is sent to
                        // the network-switch step instead.
                        if (WAApplication.instance.networkAvailable) {
                            // Not yet signed in to the IOT account: show the login page first
                            if (FragAmazonAlexaOption.this.deviceInfo != null && FragAmazonAlexaOption.this.deviceInfo.deviceItem != null && AppConfig.iotEnabled && TextUtils.equals(FragAmazonAlexaOption.this.deviceInfo.deviceItem.devStatus.mqtt_support, "1") && StringUtils.isEmpty(IOTLocalPreference.Companion.getUsername())) {
                                    // The login page is opened only when IOT is enabled, the
                                    // device reports mqtt_support "1" and no IOT username is
                                    // stored.
                                    Intent ftnlIntent = new Intent(FragAmazonAlexaOption.this.getActivity(), AccountLoginActivity.class);
                                    ftnlIntent.putExtra("IOT_CURRENT_DEVICE", FragAmazonAlexaOption.this.deviceInfo.deviceItem);
                                    ftnlIntent.putExtra("FRAGMENT_TAG", "BEFORE LOGIN");
                                    ftnlIntent.putExtra("iot from easylink", FragAmazonAlexaOption.this.getFromEasylink());
                                    FragAmazonAlexaOption.this.startActivity(ftnlIntent);
                            }
                            // The host is finished and album info cleared whether or not the login
                            // page was started, so the login activity is left on top of the task.
                            FragAmazonAlexaOption.this.getActivity().finish();
                            AlbumInfoManager.getInstance().clear();
                        } else {

                            // The cast requires the host to be LinkDeviceAddActivity. The false
                            // argument is passed through to its replaceFragment.
                            FragDirectSwitchNetwork_Android_O directSwitchFragment = new FragDirectSwitchNetwork_Android_O();
                            ((LinkDeviceAddActivity) FragAmazonAlexaOption.this.getActivity()).replaceFragment(directSwitchFragment, false);
                        }
                    } else {
                        // Unlike the setup-flow branch, this one also requires alexaEnabled,
                        // ignores any stored username and tags the login page "CONNECT TO ALEXA".
                        if (AppConfig.alexaEnabled && AppConfig.iotEnabled && FragAmazonAlexaOption.this.deviceInfo != null && FragAmazonAlexaOption.this.deviceInfo.deviceItem != null && TextUtils.equals(FragAmazonAlexaOption.this.deviceInfo.deviceItem.devStatus.mqtt_support, "1")) {
                                    Intent ftnlIntent = new Intent(FragAmazonAlexaOption.this.getActivity(), AccountLoginActivity.class);
                                    ftnlIntent.putExtra("IOT_CURRENT_DEVICE", FragAmazonAlexaOption.this.deviceInfo.deviceItem);
                                    ftnlIntent.putExtra("FRAGMENT_TAG", "CONNECT TO ALEXA");
                                    ftnlIntent.putExtra("iot from easylink", FragAmazonAlexaOption.this.getFromEasylink());
                                    FragAmazonAlexaOption.this.startActivity(ftnlIntent);
                        }
                        // Afterwards, a MusicContentPagersActivity host switches back to its
                        // device list, while any other host is finished.
                        if (getActivity() instanceof MusicContentPagersActivity) {
                            ((MusicContentPagersActivity) getActivity()).showDevices(true);
                        } else {
                            FragAmazonAlexaOption.this.getActivity().finish();
                        }
                    }
                }
            } else if (view == FragAmazonAlexaOption.this.settingsIcon) {
                // The device is handed over through a static setter before the settings activity
                // starts. It is null when no deviceInfo was set.
                AlexaSettingsActivity.setCurrentDevice(FragAmazonAlexaOption.this.deviceInfo != null ? FragAmazonAlexaOption.this.deviceInfo.deviceItem : null);
                FragAmazonAlexaOption.this.startActivity(new Intent(FragAmazonAlexaOption.this.getActivity(), AlexaSettingsActivity.class));
            }
        }
    };

    private void setupLearnMoreText() {
        // The accent color as a hex string for the font tag built below.
        String colorHex = ColorUtils.toHexString(ThemeColors.colorAccent);
        String appName = SkinStrings.getString("alexa__Amazon_Alexa_App");
        if (this.learnMoreText != null) {
            Spanned message ;
            // A false argument only checks whether the Alexa app is installed, choosing "open the"
            // over "download the" wording.
            if(launchAlexaApp(false)) {
                // For example, the two parts combine as "To learn more ... open the" plus the
                // font-wrapped app name, followed by a period.
                message = Html.fromHtml(String.format("%s %s.",SkinStrings.getString("alexa_To_learn_more_and_access_additional").trim() +  " " +
                        SkinStrings.getString("alexa__features__open_the").trim() + " ", "<font color=" + colorHex + ">" + appName + "</font>" ));
            } else {
                message = Html.fromHtml(String.format("%s %s.",SkinStrings.getString("alexa_To_learn_more_and_access_additional").trim() +  " " +
                        SkinStrings.getString("alexa__features__download_the").trim() + " ", "<font color=" + colorHex + ">" + appName + "</font>" ));
            }
            ClickableTextHelper helper = new ClickableTextHelper();
            // toString() drops the font span from the parsed HTML, so the accent color is put back
            // by setHighlight on the appName substring.
            helper.setText(message.toString());
            helper.setHighlight(appName, ThemeColors.colorAccent);
            helper.setUnderlined(false);
            helper.applyClickable(new ClickableTextHelper.ClickCallback() {
                // Open the Alexa app if installed, otherwise its store page
                @Override
                public void onClick() {
                    // Install state is checked again at tap time, so an app installed after the
                    // page was built is launched rather than sent to the store.
                    if(launchAlexaApp(false)) {
                        launchAlexaApp(true);
                    } else {
                        openPlayStore();
                    }
                }
            });
            SkinViews.setText(learnMoreText, helper.getSpannable(), -1);
            // The transparent highlight hides the tap flash, and LinkMovementMethod is what
            // delivers taps to the clickable span.
            this.learnMoreText.setHighlightColor(Color.TRANSPARENT);
            this.learnMoreText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Opens the Alexa app's store page through an ACTION_VIEW intent on its web URL, started from
     * this fragment.
     */
    private void openPlayStore() {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.amazon.dee.app"));
        startActivity(i);
    }

    /**
     * Installed means the package manager returns a launch intent for the Alexa package. A true b
     * also starts that intent, and false only checks.
     */
    private boolean launchAlexaApp(boolean b) {
        Context context = WAApplication.instance.getApplicationContext();
        String amazonPackage = "com.amazon.dee.app";
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(amazonPackage);
        if (intent != null) {
            if(b) {
                startActivity(intent);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Goes through refreshContent and refreshSkin down to applySkinAndText, which does the actual
     * work.
     */
    public void refreshView() {
        refreshContent();
    }

    private void refreshContent() {
        refreshSkin();
    }

    private void refreshSkin() {
        applySkinAndText();
    }

    private void applySkinAndText() {
        // The label gets the overlay color; its text was already set in initViews.
        if(labelText != null) {
            labelText.setTextColor(ThemeColors.colorOverlay);
        }
        Drawable bgSelector = WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button1);
        // The button background is tinted with a state list built from the active and selected
        // theme colors.
        bgSelector = SkinStrings.tintDrawable(SkinStrings.wrapDrawable(bgSelector), SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected));
        nextButton.setBackground(bgSelector);
        nextButton.setTextColor(ThemeColors.colorSurface);
        if(weatherText != null) {
            SkinViews.setText(weatherText, SkinStrings.getString("alexa_What_s_the_weather_"), 0);
            Drawable leftIcon = WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_alexa_a_004);
            Drawable tinted = SkinStrings.getTintedDrawable(WAApplication.instance, leftIcon, ThemeColors.colorAccent);
            // If tinting returns null, the layout's own background stays.
            if (tinted != null) {
                weatherText.setBackground(tinted);
            }
        }
        // The flash-briefing and timer texts only get strings, with no tinted background.
        if(flashBriefingText != null) {
            SkinViews.setText(flashBriefingText, SkinStrings.getString("alexa_Play_my_Flash_Briefing_"), 0);
        }
        if(restaurantText != null) {
            SkinViews.setText(restaurantText, SkinStrings.getString("alexa_What_are_some_top_rated_Indian_restaurants_"), 0);
            Drawable leftIcon = WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_amazon_alexa_002);
            Drawable tinted = SkinStrings.getTintedDrawable(WAApplication.instance, leftIcon, ThemeColors.colorAccent);
            if (tinted != null) {
                restaurantText.setBackground(tinted);
            }
        }
        if(timerText != null) {
            SkinViews.setText(timerText, SkinStrings.getString("alexa_Set_a_timer_for_20_mins_"), 0);
        }
    }
}
