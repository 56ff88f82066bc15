/*
 * Shows an Alexa far-field setup page for one device. The page has the device name, a privacy
 * note, a themed Next button, an animation or static image, and a link to the Amazon Alexa
 * companion app. onCreateView runs initViews, setClickListeners and setupContent in that order;
 * the later two use the views that initViews looks up. The Next button routes by fromEasylink,
 * network state, AppConfig flags, firmware release and mqtt_support: it opens the account login,
 * switches to a network-switch fragment, or closes or redirects the host activity. dataInfo and
 * fromEasylink are read only through their fields, so the setters must run before the view is
 * built for device-specific content and routing to apply.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iotaccountcontrol.IOTLocalPreference;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.ClickableTextHelper;
import com.galsaza.utils.ColorUtils;
import com.galsaza.utils.ReleaseVersionUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.custom_view.GifView;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectSwitchNetwork_Android_O;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.fabriq.FabriqDevSettingActivity;

import config.AppConfig;
import config.ThemeColors;

public class FragAmazonAlexaOption_FraField extends FragAmazonBase {
    /**
     * Inflated once and kept across onCreateView calls; initViews and the listeners are still
     * re-run on each call.
     */
    private View rootView = null;
    private Resources resources = null;

    private ImageView settingsIcon;
    private Button nextButton;
    private TextView deviceNameView;
    private TextView learnMoreView = null;
    private TextView privacyText = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment; it
     * delays the success-frame swap by 500 ms.
     */
    private Handler handler = new Handler();
    /**
     * Stays false in this class, so the success frame is set with setBackgroundDrawable rather
     * than setImageDrawable.
     */
    private boolean useSetImageDrawable = false;

    /**
     * May stay null; every reader checks it before touching deviceItem.
     */
    DataInfo dataInfo = null;

    public void setDataInfo(DataInfo dataInfo) {
        this.dataInfo = dataInfo;
    }

    /**
     * Chooses the setup-flow branch of the Next button handler.
     */
    private boolean fromEasylink = false;

    public void setFromEasylink(boolean isEasylink) {
        fromEasylink = isEasylink;
    }

    public boolean getFromEasylink() {
        return fromEasylink;
    }


    Animation cornerAnimation = null;
    Animation idleAnimation = null;
    Animation successAnimation = null;
    /**
     * Picks which success frame loads next; it flips after each frame that was found, giving blue,
     * red, blue and so on.
     */
    boolean isBlueSuccess = true;

    ImageView mainImage = null;
    ImageView overlayImage = null;
    ImageView sideImage = null;

    /**
     * When the success animation ends, it restarts on the overlay image. About 500 ms later the
     * main image gets the next blue or red success frame, so the animation loops with alternating
     * colors.
     */
    private Animation.AnimationListener successAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            overlayImage.startAnimation(successAnimation);
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Drawable successImage = null;
                    if (isBlueSuccess)
                        successImage = SkinStrings.getDrawableByName(WAApplication.instance, 0, "sourcemanage_alexa_success_01_blue");
                    else
                        successImage = SkinStrings.getDrawableByName(WAApplication.instance, 0, "sourcemanage_alexa_success_01_red");

                    if (successImage != null) {
                        if (useSetImageDrawable)
                            mainImage.setImageDrawable(successImage);
                        else
                            mainImage.setBackgroundDrawable(successImage);

                        // Flipped only when the drawable exists, so a missing frame keeps the same
                        // color for the next attempt.
                        isBlueSuccess = !isBlueSuccess;
                    }

                }

            }, 500);

        }
    };

    /**
     * Restarts the corner animation on the side image each time it ends, so it loops indefinitely.
     */
    private Animation.AnimationListener cornerAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            sideImage.startAnimation(cornerAnimation);
        }
    };

    /**
     * Chains the idle animation into the looping corner animation on the side image.
     */
    private Animation.AnimationListener idleAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            sideImage.startAnimation(cornerAnimation);
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // Both clickable views share this listener, so the view is identified by reference.
            if (arg0 == nextButton) {

                // A detached fragment has no activity; every branch below calls it.
                if (getActivity() == null) {
                    return;
                }

                // Setup flow. With network, the login screen opens only when the AppConfig.iotEnabled flag
                // is on, the device reports mqtt_support "1" and no login token is stored. This
                // activity finishes either way, including right after the login is started.
                if (getFromEasylink()) {
                    if (WAApplication.instance.networkAvailable) {
                        // For example, with iotEnabled on, mqtt_support "1" and an empty token,
                        // login opens with tag "BEFORE LOGIN". If any of these conditions fails,
                        // no login opens. In both cases the activity then finishes.
                        if (dataInfo != null && dataInfo.deviceItem != null && (AppConfig.iotEnabled && TextUtils.equals(dataInfo.deviceItem.devStatus.mqtt_support, "1")) && StringUtils.isEmpty(IOTLocalPreference.Companion.getAccessToken())) {
                            Intent intent = new Intent(getActivity(), AccountLoginActivity.class);
                            intent.putExtra("IOT_CURRENT_DEVICE", dataInfo.deviceItem);
                            intent.putExtra("FRAGMENT_TAG", "BEFORE LOGIN");
                            intent.putExtra("iot from easylink", getFromEasylink());
                            startActivity(intent);
                        }
                        getActivity().finish();
                    } else {
                        // Without network the host must be a LinkDeviceAddActivity, or the cast
                        // throws ClassCastException.
                        FragDirectSwitchNetwork_Android_O fragment = new FragDirectSwitchNetwork_Android_O();
                        ((LinkDeviceAddActivity) getActivity()).replaceFragment(fragment, false);
                    }

                    // Keeps the non-easylink routing below from also running.
                    return;
                }

                // Alexa linking is offered only when both the Alexa and IoT features are enabled.
                boolean shouldConnectAlexa =  AppConfig.alexaEnabled && AppConfig.iotEnabled;

                if (shouldConnectAlexa) {
                    // When ReleaseVersionUtils accepts the device release against "20201028", no
                    // login is started and the host is closed or switched to devices at once.
                    if (dataInfo != null && dataInfo.deviceItem != null &&
                            ReleaseVersionUtils.checkReleaseVersion(dataInfo.deviceItem.devStatus.release, "20201028")) {
                        if (getActivity() instanceof MusicContentPagersActivity) {
                            ((MusicContentPagersActivity) getActivity()).showDevices(true);
                        } else if (getActivity() instanceof FabriqDevSettingActivity) {
                            getActivity().finish();
                        } else if (getActivity() instanceof LinkDeviceAddActivity) {
                            getActivity().finish();
                        }
                        // Returns so the shared exit below does not run a second time.
                        return;
                    } else {
                        // Otherwise, a device with mqtt_support "1" opens login tagged "CONNECT TO
                        // ALEXA". Control then falls through, so the host is also closed or
                        // redirected after login starts.
                        if (dataInfo != null && dataInfo.deviceItem != null && TextUtils.equals(dataInfo.deviceItem.devStatus.mqtt_support, "1")) {
                            Intent intent = new Intent(getActivity(), AccountLoginActivity.class);
                            intent.putExtra("IOT_CURRENT_DEVICE", dataInfo.deviceItem);
                            intent.putExtra("FRAGMENT_TAG", "CONNECT TO ALEXA");
                            intent.putExtra("iot from easylink", getFromEasylink());
                            startActivity(intent);
                        }
                    }
                }
                // Shared exit: MusicContentPagersActivity shows its device list, the other two
                // known hosts finish, and any other host stays as it is.
                if (getActivity() instanceof MusicContentPagersActivity) {
                    ((MusicContentPagersActivity) getActivity()).showDevices(true);
                } else if (getActivity() instanceof FabriqDevSettingActivity) {
                    getActivity().finish();
                } else if (getActivity() instanceof LinkDeviceAddActivity) {
                    getActivity().finish();
                }
            } else if (arg0 == settingsIcon) {
                // The device is handed over through a static setter before launch; it is null when
                // no dataInfo was given.
                AlexaSettingsActivity.setCurrentDevice(dataInfo != null ? dataInfo.deviceItem : null);
                Intent intent = new Intent(getActivity(), AlexaSettingsActivity.class);
                startActivity(intent);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = WAApplication.instance.getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout's root layout_ attributes are not applied from the
        // container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_amazon_alexa_option_far_field, null);
        }

        // Order matters: the two calls after this use the fields that initViews assigns.
        initViews();
        setClickListeners();
        setupContent();

        return rootView;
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
        nextButton = rootView.findViewById(R.id.vbtn1);
        deviceNameView = rootView.findViewById(R.id.device_name);

        learnMoreView = rootView.findViewById(R.id.tv_learnMore);

        privacyText = rootView.findViewById(R.id.vtxt1);

        settingsIcon = rootView.findViewById(R.id.alexa_setting);

        // vimg1 is the main image, vimg3 the overlay and vimg2 the side image used by the
        // animation listeners.
        mainImage = rootView.findViewById(R.id.vimg1);
        overlayImage = rootView.findViewById(R.id.vimg3);
        sideImage = rootView.findViewById(R.id.vimg2);

        privacyText.setText(SkinStrings.getString("alexa_We_value_your_privacy__so_you_can_disable_your_microphone_as_shown_in_the_image_above_"));

        SkinViews.setText(nextButton, SkinStrings.getString("alexa_Next"), 0);

        // The device name falls back to ssidName when Name is empty.
        if (dataInfo != null && dataInfo.deviceItem != null) {
            String deviceName = dataInfo.deviceItem.Name;
            if (StringUtils.isEmpty(deviceName)) {
                deviceName = dataInfo.deviceItem.ssidName;
            }
            if (deviceNameView != null) {
                SkinViews.setText(deviceNameView, deviceName, 0);
            }
        }

        initPageView(rootView);

        setupLearnMoreText();
    }

    private void setupLearnMoreText() {
        if (learnMoreView == null) return;

        int highlightColor = config.ThemeColors.colorAccent;
        String highlightText = SkinStrings.getString("alexa__Amazon_Alexa_App");
        // If the Alexa app is installed, the text uses the "open the" wording; otherwise it uses
        // "download the". The font tag colors the app name, but toString below drops that span, so
        // the helper re-applies the highlight.
        CharSequence text = openAmazonAppIfInstalled(false) ? Html.fromHtml(String.format("%s %s", (SkinStrings.getString("alexa_To_learn_more_and_access_additional").trim() + " " + SkinStrings.getString("alexa__features__open_the").trim() + " "), "<font color=" + ColorUtils.toHexColor(highlightColor) + ">" + highlightText + "</font>")) : Html.fromHtml(String.format("%s %s", SkinStrings.getString("alexa_To_learn_more_and_access_additional").trim() + " " + SkinStrings.getString("alexa__features__download_the").trim() + " ", "<font color=" + ColorUtils.toHexColor(highlightColor) + ">" + highlightText + "</font>"));

        ClickableTextHelper helper = new ClickableTextHelper();
        helper.setText(text.toString());
        helper.setHighlight(highlightText, highlightColor);
        helper.setUnderlined(false);
        helper.applyClickable(new ClickableTextHelper.ClickCallback() {
            @Override
            public void onClick() {
                // Install state is checked again at tap time, since the app may have been
                // installed or removed after the text was built.
                boolean isInstalled = openAmazonAppIfInstalled(false);
                if (isInstalled) {
                    openAmazonAppIfInstalled(true);
                } else {
                    openPlayStore();
                }
            }
        });

        SkinViews.setText(learnMoreView, helper.getSpannable(), -1);

        // The period is appended after the clickable text so it is not part of the link.
        learnMoreView.append(".");

        // A transparent highlight avoids a colored flash on tap; LinkMovementMethod lets the
        // clickable span receive the touch.
        learnMoreView.setHighlightColor(Color.TRANSPARENT);
        learnMoreView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setClickListeners() {
        // Null checks allow layouts that omit the button or the settings icon.
        if (nextButton != null) {
            nextButton.setOnClickListener(clickListener);
        }
        if (settingsIcon != null) {
            settingsIcon.setOnClickListener(clickListener);
        }
    }

    public void setupContent() {
        // The animation is chosen before the theme is applied; both need the views from initViews.
        setupAnimation();

        applyTheme();
    }

    private void setupAnimation() {
        // Without dataInfo no animation or image is chosen, and the layout's defaults remain.
        if (dataInfo == null)
            return;


        // Prefer a far-field animation, then the generic Alexa animation, then a device-specific one
        int resId = WAApplication.instance.getResources().getIdentifier("alexa_anim_far", "drawable", WAApplication.instance.getPackageName());
        // getIdentifier returns 0 for a missing resource, so each fallback is tried in turn and
        // the first one found wins.
        if (resId != 0) {
            showGif(resId);
            return;
        }

        resId = WAApplication.instance.getResources().getIdentifier("amazon_alexa_001", "drawable", WAApplication.instance.getPackageName());
        if (resId != 0) {
            showGif(resId);
            return;
        }

        if (dataInfo != null) {
            resId = AlexaDeviceResources.getAlexaImageResId(dataInfo.deviceItem);
            if (resId != 0) {
                showGif(resId);
                return;
            }
        }

        // No animation available: fall back to static images
        if (dataInfo != null)
            showStaticImage();
    }

    /**
     * Runs on every onCreateView. It colors the privacy text and tints the button background with
     * a two-color state list built from colorActive and colorSelected.
     */
    protected void applyTheme() {
        privacyText.setTextColor(ThemeColors.colorOverlay);

        Drawable btnIcon = WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button1);
        btnIcon = SkinStrings.tintDrawable(SkinStrings.wrapDrawable(btnIcon), SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected));
        nextButton.setBackground(btnIcon);
        nextButton.setTextColor(ThemeColors.colorSurface);
    }

    /**
     * The three animation image views are hidden for good, and the GIF view takes their place.
     */
    private void showGif(int resId) {
        mainImage.setVisibility(View.GONE);
        sideImage.setVisibility(View.GONE);
        overlayImage.setVisibility(View.GONE);

        GifView gifView = (GifView) rootView.findViewById(R.id.gif);
        gifView.setVisibility(View.VISIBLE);

        gifView.setMovieResource(resId);
    }

    private void showStaticImage() {
        // Static images come from AlexaDeviceResources for this device and fill all three image
        // views.
        if (dataInfo != null)
            AlexaDeviceResources.showStaticSuccessImage(dataInfo.deviceItem, mainImage, sideImage, overlayImage);
    }


    /**
     * Opens the Alexa app listing on the Play Store web URL with ACTION_VIEW, letting the system
     * pick a handler.
     */
    private void openPlayStore() {
        final String amazonPackageName = "com.amazon.dee.app";
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + amazonPackageName));
        startActivity(intent);
    }

    /**
     * The app counts as installed when the package manager returns a launch intent for it. With
     * bringToFront false this is only a check; with true the app is also launched.
     */
    private boolean openAmazonAppIfInstalled(boolean bringToFront) {

        String amazonPackageName = "com.amazon.dee.app";

        PackageManager manager = WAApplication.instance.getApplicationContext().getPackageManager();

        Intent intent = manager.getLaunchIntentForPackage(amazonPackageName);
        if (intent != null) {
            if (bringToFront) {
                startActivity(intent);
            }

            return true;
        } else {
            return false;
        }
    }

}
