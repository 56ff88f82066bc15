/*
 * Shows the signed-in Alexa screen for a device and lets the user open in-app voice, open Alexa
 * settings, go back, or sign out. onCreateView inflates the layout once and then runs initViews,
 * bindListeners and setupContent in that order. setupContent applies the theme and the learn-more
 * link first, then picks hint texts and button layout from AlexaDeviceResources.getHintMode.
 * dataInfo should be set through setDataInfo before the view is created, since it supplies the
 * device name, the device to sign out and the frame id used for fragment swaps. Signing out calls
 * AmazonAccountManager.logout and, through handler, replaces this page with the not-linked page or
 * the splash page.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.galsaza.AudioCast.R;
import com.galsaza.amazon.account.AmazonAccountCallback;
import com.galsaza.amazon.account.AmazonAccountManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.utils.ClickableTextHelper;
import com.galsaza.utils.ColorUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.MessageDialog;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.newiheartradio.utils.DialogHelper;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.AppConfig;
import config.ThemeColors;

public class FragAmazonLogout extends FragAmazonBase {


    private Button prevButton;
    private Button nextButton;
    private TextView hintText;
    private TextView weatherText;
    private TextView briefingText;
    private TextView restaurantText;
    private TextView timerText;
    private TextView learnMoreText;
    private ImageView image1;
    /**
     * Kept across onCreateView calls so the inflated layout is reused when the fragment's view is
     * recreated.
     */
    private View rootView = null;
    /**
     * Bound to the Looper of the thread that constructs the fragment; the logout callbacks post
     * their fragment swaps through it.
     */
    private Handler handler = new Handler();
    private TextView deviceNameText = null;
    private ImageView backButton = null;
    private ImageView settingsButton;
    /**
     * Holds the device, frame id and related data from the host; voice, sign-out and per-device
     * setup return early while it is null.
     */
    DataInfo dataInfo = null;

    /**
     * Forwarded to the voice page through isEnabled when openVoiceScreen builds that page.
     */
    private boolean enabled = false;

    public void setDataInfo(DataInfo dataInfo) {
        this.dataInfo = dataInfo;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the host's footer while this page is shown.
        FragMenuContentCT.setFooterHidden(this.getActivity(), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating only when rootView is null keeps the same views across view recreation. The
        // setup calls below still rerun each time, so they must stay safe to repeat.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_amazon_logout, null);
        }
        this.initViews();
        this.bindListeners();
        this.setupContent();
        return rootView;
    }

    @Override
    public void initViews() {
        prevButton = (Button) rootView.findViewById(R.id.vbtn_prev);
        nextButton = (Button) rootView.findViewById(R.id.vbtn_next);
        deviceNameText = (TextView) rootView.findViewById(R.id.device_name);
        backButton = (ImageView) rootView.findViewById(R.id.alexa_back);
        settingsButton = (ImageView) rootView.findViewById(R.id.alexa_setting);
        image1 = (ImageView) rootView.findViewById(R.id.vimg1);
        hintText = (TextView) rootView.findViewById(R.id.vtxt);
        weatherText = (TextView) rootView.findViewById(R.id.vtxt1);
        briefingText = (TextView) rootView.findViewById(R.id.vtxt2);
        restaurantText = (TextView) rootView.findViewById(R.id.vtxt3);
        timerText = (TextView) rootView.findViewById(R.id.vtxt4);
        learnMoreText = (TextView) rootView.findViewById(R.id.tv_learnMore);

        initPageView(rootView);

        // Shows the device's Name, falling back to its SSID name when Name is empty; with no
        // device the text stays as inflated.
        if (dataInfo != null && dataInfo.deviceItem != null) {
            String devname = dataInfo.deviceItem.Name;
            if (StringUtils.isEmpty(devname)) {
                devname = dataInfo.deviceItem.ssidName;
            }

            if (deviceNameText != null) {
                SkinViews.setText(deviceNameText, devname, 0);
            }
        }
        settingsButton.setVisibility(View.VISIBLE);
        prevButton.setText(SkinStrings.getString("alexa_In_APP_Alexa"));
        nextButton.setText(SkinStrings.getString("alexa_Sign_Out"));
        backButton.setVisibility(View.VISIBLE);

        // Centres the device-name row inside its parent, which must be a RelativeLayout for this
        // cast to hold.
        LinearLayout llDevname = (LinearLayout) rootView.findViewById(R.id.ll_devname);
        if (llDevname != null) {
            RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) llDevname.getLayoutParams();
            linearParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            llDevname.setLayoutParams(linearParams);
        }
    }

    @Override
    public void bindListeners() {
        // One shared listener dispatches by view identity, so these fields must already hold the
        // views found in initViews.
        prevButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        if (settingsButton != null) {
            settingsButton.setOnClickListener(clickListener);
        }
    }

    public void setupContent() {
        updateForDevice();
    }

    /**
     * Wake-word phrasing, where every sample request starts with the wake word; used for modes 3
     * and 4.
     */
    private void setLongHints() {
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
        if (hintText != null) {
            String str = SkinStrings.getString("alexa_You_have_logged_into_Amazon_Alexa__To_speak_to_Alexa_just_say_her_name_followed_by_your_reques");
            SkinViews.setText(hintText, str, 0);
        }
    }

    /**
     * Sample requests without the wake word, plus a hint to press the device's Alexa button; used
     * for modes 1 and 2.
     */
    private void setPressButtonHints() {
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
        if (hintText != null) {
            String str = SkinStrings.getString("alexa_You_have_logged_into_Amazon_Alexa__To_speak_to_Alexa__press_the_Alexa_button_");
            SkinViews.setText(hintText, str, 0);
        }
    }

    /**
     * Uses the same sample requests as the press-button set, but the main hint points to the
     * in-app Alexa button; used for mode 0.
     */
    private void setInAppHints() {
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
        if (hintText != null) {
            String str = SkinStrings.getString("alexa_You_have_logged_into_Amazon_Alexa__To_speak_to_Alexa__press_the_In_APP_Alexa_");
            SkinViews.setText(hintText, str, 0);
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Clicks that arrive after the fragment has detached are ignored, since every branch
            // needs the activity.
            if (FragAmazonLogout.this.getActivity() == null) {
                return;
            }
            if (view == prevButton) {
                openVoiceScreen();
            } else if (view == nextButton) {
                showSignOutDialog();
            } else if (view == settingsButton) {
                // show settings screen
                if (dataInfo != null) {
                    // The settings activity takes its device through a static setter, so the
                    // device is set before the intent starts.
                    AlexaSettingsActivity.setCurrentDevice(dataInfo.deviceItem);
                }
                Intent intent = new Intent(getActivity(), AlexaSettingsActivity.class);
                FragAmazonLogout.this.startActivity(intent);
            } else if (view == backButton) {
                // What back does depends on the host. The pager activity returns to browse and
                // first re-enables slide-back when the config allows it; the device-add activity
                // is simply finished.
                if (getActivity() instanceof MusicContentPagersActivity) {
                    if (AppConfig.slideBackEnabled) {
                        ((MusicContentPagersActivity) getActivity()).setSlideBack(true);
                    }
                    ((MusicContentPagersActivity) getActivity()).showBrowse(true);
                } else if (getActivity() instanceof LinkDeviceAddActivity) {
                    getActivity().finish();
                }
            }
        }
    };

    private void setupLearnMore() {
        if (learnMoreText == null) {
            return;
        }
        // The sentence ends with the Alexa app's name in the accent colour. It says to open the
        // app when the app is installed and to download it otherwise.
        // openAmazonAppIfInstalled(false) only checks for the app and does not launch it.
        int accentColor = ThemeColors.colorAccent;

        String accentString = ColorUtils.toHexString(accentColor);
        String appName = SkinStrings.getString("alexa__Amazon_Alexa_App");
        CharSequence contentText;
        if (openAmazonAppIfInstalled(false)) {
            contentText = Html.fromHtml(String.format("%s %s.", SkinStrings.getString("alexa_To_learn_more_and_access_additional").trim() + " " + SkinStrings.getString("alexa__features__open_the").trim() + " ", "<font color=" + accentString + ">" + appName + "</font>"));
        } else {
            contentText = Html.fromHtml(String.format("%s %s.", SkinStrings.getString("alexa_To_learn_more_and_access_additional").trim() + " " + SkinStrings.getString("alexa__features__download_the").trim() + " ", "<font color=" + accentString + ">" + appName + "</font>"));
        }

        // The helper makes the app name the clickable span. On click the install check runs again,
        // so an app installed after the page loaded is launched instead of sending the user to the
        // store.
        final ClickableTextHelper helper = new ClickableTextHelper();
        helper.setText(contentText.toString());
        helper.setHighlight(appName, accentColor);
        helper.setUnderlined(false);
        helper.applyClickable(new ClickableTextHelper.ClickCallback() {
            @Override
            public void onClick() {
                if (openAmazonAppIfInstalled(false)) {
                    openAmazonAppIfInstalled(true);
                } else {
                    openPlayStore();
                }
            }
        });

        SkinViews.setText(learnMoreText, helper.getSpannable(), -1);
        // When the drawer height is above 1920, the text gets an extra bottom margin, applied only
        // when it sits in a RelativeLayout.
        if (WAApplication.instance.menuDrawerHeight > 1920) {
            if (learnMoreText.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams rpLayoutParams = (RelativeLayout.LayoutParams) learnMoreText.getLayoutParams();
                rpLayoutParams.bottomMargin = (int) WAApplication.appResources.getDimension(R.dimen.width_35);
                learnMoreText.setLayoutParams(rpLayoutParams);
            }
        }
        // A transparent highlight hides the tap flash, and LinkMovementMethod is what lets the
        // clickable span receive touches.
        learnMoreText.setHighlightColor(Color.TRANSPARENT);
        learnMoreText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Returns whether a launch intent exists for the Alexa app's package, and starts that intent
     * only when open is true.
     */
    private boolean openAmazonAppIfInstalled(boolean open) {
        PackageManager pm = WAApplication.instance.getApplicationContext().getPackageManager();
        Intent amazonIntent = pm.getLaunchIntentForPackage("com.amazon.dee.app");
        if (amazonIntent != null) {
            if (open) {
                startActivity(amazonIntent);
            }
            return true;
        }
        return false;
    }

    private void openPlayStore() {
        Intent openPlayStoreIntent = new Intent();
        openPlayStoreIntent.setAction(Intent.ACTION_VIEW);
        openPlayStoreIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.amazon.dee.app"));
        startActivity(openPlayStoreIntent);
    }

    /**
     * Adds the voice page in dataInfo's frame with mode 0, passing it the same data and the
     * enabled flag.
     */
    private void openVoiceScreen() {
        if (dataInfo == null) {
            return;
        }
        FragAmazonVoice fragment = new FragAmazonVoice();
        fragment.setDataInfo(dataInfo);
        fragment.setEnabled(isEnabled());
        fragment.setMode(0);
        FragmentSwitcher.addFragment(getActivity(), dataInfo.frameId, fragment, true);
    }

    /**
     * Confirm signs out and then dismisses the dialog; cancel only dismisses it.
     */
    private void showSignOutDialog() {
        DialogHelper.showDialogWithIntListener(getActivity(), "", SkinStrings.getString("alexa_Would_you_like_to_Sign_Out_"),
                SkinStrings.getString("alexa_Cancel"), Color.GRAY,
                SkinStrings.getString("alexa_Sign_Out"), new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onCancel() {
                        DialogHelper.dismissDialog();
                    }

                    @Override
                    public void onConfirm() {
                        signOut();
                        DialogHelper.dismissDialog();
                    }
                });
    }

    /**
     * The loading dialog is shown before the request and hidden in the not-linked, profile and
     * error callbacks. On error this page stays and a toast reports code -1003.
     */
    private void signOut() {
        if (dataInfo == null) {
            return;
        }
        String str = SkinStrings.getString("alexa_Logging_out___");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, str);
        if (handler == null) {
            return;
        }
        AmazonAccountManager.logout(dataInfo.deviceItem, new AmazonAccountCallback() {
            @Override
            public void onNotLinked() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                // The fragment swap is posted through handler so it runs on that handler's looper
                // thread, not directly inside the account callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        FragAmazonAlexaReadyInfo fragment = new FragAmazonAlexaReadyInfo();
                        fragment.setDataInfo(dataInfo);
                        FragmentSwitcher.replaceFragment(getActivity(), dataInfo.frameId, fragment, false);
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MusicContentPagersActivity) {
                            ((MusicContentPagersActivity) activity).refreshAlexaState();
                        }
                    }
                });
            }

            @Override
            public void onProfileLoaded(AlexaProfileInfo info) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        FragAlexaSplash fragment = new FragAlexaSplash();
                        fragment.setDataInfo(dataInfo);
                        fragment.setProfileInfo(info);
                        FragmentSwitcher.replaceFragment(getActivity(), dataInfo.frameId, fragment, false);
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MusicContentPagersActivity) {
                            ((MusicContentPagersActivity)activity).refreshAlexaState();
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("alexa_Log_out_failed") + " Code = -1003");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * The theme and learn-more text are set first because applyTheme writes the press-button
     * sample texts; the mode branch below then overwrites them with the texts for the current
     * mode. For example, wake word on and in-app off gives mode 4, so long hints are shown and
     * only the centred sign-out button remains. Without a device, the themed defaults stay.
     */
    private void updateForDevice() {
        setupLearnMore();
        refreshTheme();

        if (dataInfo == null || dataInfo.deviceItem == null) {
            return;
        }
        int mode = AlexaDeviceResources.getHintMode(dataInfo.deviceItem);

        if (mode == 3) {
            setLongHints();
            placeholder();
        } else if (mode == 4) {
            setLongHints();
            layoutFullWidthButton();
        } else if (mode == 1) {
            setPressButtonHints();
            placeholder();
        } else if (mode == 2) {
            setPressButtonHints();
            layoutFullWidthButton();
        } else if (mode == 0) {
            setInAppHints();
            placeholder();
        }
    }

    /**
     * Hides the in-app button and turns the sign-out button into one centred button of fixed
     * width. removeRule exists only from API 17, so on older versions the right alignment is
     * cleared by setting that rule to 0.
     */
    private void layoutFullWidthButton() {
        prevButton.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
        lp.width = WAApplication.appResources.getDimensionPixelSize(R.dimen.width_300);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        }
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        nextButton.setLayoutParams(lp);
    }

    private void placeholder() {
    }

    /**
     * Tints both button backgrounds with an active/selected colour state list and puts
     * accent-tinted backgrounds behind the weather and restaurant samples. hintText is used
     * without a null check, so initViews must have found it.
     */
    protected void applyTheme() {

        hintText.setTextColor(ThemeColors.colorHint);


        Drawable nextBackground = WAApplication.appResources.getDrawable(R.drawable.alexa_button1);
        nextBackground = SkinStrings.wrapDrawable(nextBackground);
        nextBackground = SkinStrings.tintDrawable(nextBackground, SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected));
        if (nextBackground != null) {
            if (nextButton != null) {
                nextButton.setBackground(nextBackground);
                nextButton.setTextColor(ThemeColors.colorSurface);
            }
        }
        Drawable prevBackground = WAApplication.appResources.getDrawable(R.drawable.alexa_button2);
        prevBackground = SkinStrings.wrapDrawable(prevBackground);
        prevBackground = SkinStrings.tintDrawable(prevBackground, SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected));
        if (prevBackground != null) {
            if (prevButton != null) {
                prevButton.setBackground(prevBackground);
                prevButton.setTextColor(ThemeColors.colorAccent);
            }
        }
        int accentColor = ThemeColors.colorAccent;

        if (weatherText != null) {
            SkinViews.setText(weatherText, SkinStrings.getString("alexa_What_s_the_weather_"), 0);
            Resources res = WAApplication.instance.getResources();
            Drawable tripImage = res.getDrawable(R.drawable.sourcemanage_alexa_a_004);
            tripImage = SkinStrings.tintWithColor(WAApplication.instance, tripImage, accentColor);
            if (tripImage != null) {
                weatherText.setBackground(tripImage);
            }
        }
        if (briefingText != null) {
            SkinViews.setText(briefingText, SkinStrings.getString("alexa_Play_my_Flash_Briefing_"), 0);
        }
        if (restaurantText != null) {
            SkinViews.setText(restaurantText, SkinStrings.getString("alexa_What_are_some_top_rated_Indian_restaurants_"), 0);
            Resources res = WAApplication.instance.getResources();
            Drawable tripImage = res.getDrawable(R.drawable.sourcemanage_amazon_alexa_002);
            tripImage = SkinStrings.tintWithColor(WAApplication.instance, tripImage, accentColor);
            if (tripImage != null) {
                restaurantText.setBackground(tripImage);
            }
        }
        if (timerText != null) {
            SkinViews.setText(timerText, SkinStrings.getString("alexa_Set_a_timer_for_20_mins_"), 0);
        }
    }

    private void refreshTheme() {
        applyTheme();
    }

}
