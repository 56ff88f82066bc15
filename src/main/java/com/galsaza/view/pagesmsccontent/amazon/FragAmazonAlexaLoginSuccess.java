/*
 * Shows the page confirming that an Alexa login succeeded, with the device name, localized ready
 * and instruction texts, an animation or static images, a themed Next button and a settings icon.
 * The root view is inflated only once and reused, so each onCreateView call rebinds views,
 * listeners and colors on the same rootView. initViews picks the animation in a fixed order: two
 * named drawables, then a device-specific resource from AlexaDeviceResources, then static images.
 * Next opens FragAmazonAlexaOption either inside LinkDeviceAddActivity or through
 * FragmentSwitcher, depending on fromLinkDevice. Callers set deviceData and fromLinkDevice before
 * the view is created.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.galsaza.app.WAApplication;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.custom_view.GifView;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import config.ThemeColors;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class FragAmazonAlexaLoginSuccess extends FragAmazonBase {

    TextView instructionText;

    private View rootView = null;
    private Resources resources = null;
    private ImageView decorImage = null;
    private Button nextButton = null;
    private Button closeButton = null;
    private TextView readyText;
    private ImageView settingsIcon;
    private TextView deviceNameText = null;

    Animation loopAnimation = null;
    Animation secondAnimation = null;
    Animation thirdAnimation = null;

    private ImageView firstImage = null;
    private ImageView secondImage = null;
    private ImageView thirdImage = null;

    /** Whether the page is shown while a new speaker is set up. */
    private boolean fromSetup = false;

    public void setFromSetup(boolean fromSetup) {
        this.fromSetup = fromSetup;
    }

    /**
     * Set through setDeviceData. Its deviceItem gives the displayed name and the device handed to
     * the settings screen, and its frameId is the container that Next fills outside the link flow.
     */
    DataInfo deviceData = null;
    /**
     * Decides which routing Next uses, and is passed on to the next page through setFromEasylink.
     */
    private boolean fromLinkDevice = false;
    public static WeakReference<Object> instanceRef;
    private static HashMap<Integer, Integer> resourceIdMap;

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the fragment. onResume posts a Runnable through it, and that Runnable runs
     * directly rather than going through handleMessage.
     */
    private Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (thirdImage == null)
                return;
            thirdImage.setVisibility(View.VISIBLE);
        }
    };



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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Becomes true on the first inflate and is not reset anywhere in this class. After the first
     * view creation, the checks in initViews therefore depend only on whether the named drawable
     * exists.
     */
    private boolean firstLoad = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only while rootView is null, so the view fields and their state
        // are reused when the fragment's view is recreated.
        if (rootView == null) {
            firstLoad = true;
            rootView = inflater.inflate(R.layout.frag_amazon_alexa_login_success, null);
        }
        // initViews must run first, because bindListeners and applyTheme use nextButton and the
        // text views that it looks up.
        initViews();
        bindListeners();
        applyTheme();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (delayHandler != null) {
            // Reveals thirdImage 2000 ms after each resume unless the GIF is shown. The activity check skips the work if
            // the fragment was detached while the delay ran.
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null)
                        return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (thirdImage == null || rootView.findViewById(R.id.gif).getVisibility() == View.VISIBLE)
                                return;

                            thirdImage.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }, 2000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private final int viewStateOne = 1;
    private final int viewStateTwo = 2;

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        readyText = (TextView) rootView.findViewById(R.id.vtxt1);
        firstImage = (ImageView) rootView.findViewById(R.id.vimg1);
        secondImage = (ImageView) rootView.findViewById(R.id.vimg2);
        thirdImage = (ImageView) rootView.findViewById(R.id.vimg3);
        instructionText = (TextView) rootView.findViewById(R.id.vtxt2);
        settingsIcon = (ImageView) rootView.findViewById(R.id.alexa_setting);
        decorImage = (ImageView) rootView.findViewById(R.id.vimg4);
        deviceNameText = (TextView) rootView.findViewById(R.id.device_name);


        // Falls back to ssidName when Name is empty. For example, an item whose Name is empty and
        // whose ssidName is "Room" shows "Room".
        if (deviceData != null && deviceData.deviceItem != null) {
            String deviceName = deviceData.deviceItem.Name;
            if (StringUtils.isEmpty(deviceName)) {
                deviceName = deviceData.deviceItem.ssidName;
            }
            if (deviceNameText != null)
                SkinViews.setText(deviceNameText, deviceName, 0);
        }


        readyText.setText(SkinStrings.getString("alexa_Alexa_is_ready"));
        nextButton = (Button) rootView.findViewById(R.id.vbtn1);
        SkinViews.setText(nextButton, SkinStrings.getString("alexa_Next"), 0);

        if (instructionText != null)
            SkinViews.setText(instructionText, SkinStrings.getString("alexa_Please_press_the_Alexa_button_to_start_talking_to_Alexa_"), 0);
        // Called before the animation choice, because each animation branch below returns early.
        initPageView(rootView);

        // Prefer a GIF animation when one is available; otherwise fall back to the static device images.
        int resId = WAApplication.instance.getResources().getIdentifier("alexa_anim_near", "drawable", WAApplication.instance.getPackageName());
        if (resId != 0 && firstLoad) {
            showGifAnimation(resId);
            return;
        }

        resId = WAApplication.instance.getResources().getIdentifier("amazon_alexa_001", "drawable", WAApplication.instance.getPackageName());
        if (resId != 0 && firstLoad) {
            showGifAnimation(resId);
            return;
        }

        // Device-specific animation lookup. It applies only when deviceData is set, and it does
        // not depend on firstLoad.
        if (deviceData != null) {
            resId = AlexaDeviceResources.getAlexaImageResId(deviceData.deviceItem);
            if (resId != 0) {
                showGifAnimation(resId);
                return;
            }
        }
        // Reached only when no animation resource was found. The device's own static images then
        // fill the three image views.
        bindDeviceImages();
    }

    /**
     * Hides the three static image views before showing the GifView. Because the GifView is then
     * visible, the delayed reveal queued in onResume also leaves the third image hidden.
     */
    private void showGifAnimation(int resId) {
        rootView.findViewById(R.id.vimg1).setVisibility(View.GONE);
        rootView.findViewById(R.id.vimg2).setVisibility(View.GONE);
        rootView.findViewById(R.id.vimg3).setVisibility(View.GONE);
        GifView gifView = (GifView) rootView.findViewById(R.id.gif);
        gifView.setVisibility(View.VISIBLE);
        gifView.setMovieResource(resId);
    }

    /**
     * The three listeners form a chain: the end of the first animation starts thirdAnimation on
     * thirdImage. The end of that one starts secondAnimation on secondImage, and its end starts
     * loopAnimation on secondImage.
     */
    private Animation.AnimationListener firstListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            thirdImage.startAnimation(thirdAnimation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

    };

    private Animation.AnimationListener secondListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            secondImage.startAnimation(loopAnimation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

    };

    private Animation.AnimationListener thirdListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            secondImage.startAnimation(secondAnimation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

    };

    @Override
    public void bindListeners() {
        // Both branches build the same FragAmazonAlexaOption with the same device data and flag.
        // In the link flow, the host activity is cast to LinkDeviceAddActivity and the page is
        // replaced there. Otherwise, it is added into deviceData.frameId, which requires
        // deviceData to be set.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getFromLinkDevice()) {
                    FragAmazonAlexaOption loginFragment = new FragAmazonAlexaOption();
                    loginFragment.setDeviceInfo(deviceData);
                    loginFragment.setFromEasylink(getFromLinkDevice());
                    ((LinkDeviceAddActivity) getActivity()).replaceFragment(loginFragment, false);
                } else {
                    FragAmazonAlexaOption loginFragment = new FragAmazonAlexaOption();
                    loginFragment.setDeviceInfo(deviceData);
                    loginFragment.setFromEasylink(getFromLinkDevice());
                    FragmentSwitcher.addFragment(getActivity(), deviceData.frameId, loginFragment, false);

                }
            }
        });

        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In the link flow, the host activity is finished and AlbumInfoManager is
                    // reset. Otherwise, a MusicContentPagersActivity host shows its device list,
                    // and any other host is finished.
                    if (getFromLinkDevice()) {
                        getActivity().finish();
                        AlbumInfoManager.getInstance().reset();
                    } else {
                        if (getActivity() instanceof MusicContentPagersActivity) {
                            ((MusicContentPagersActivity) getActivity()).showDevices(true);
                        } else {
                            getActivity().finish();
                        }
                    }
                }
            });
        }

        if (settingsIcon != null) {
            settingsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The device is stored statically on AlexaSettingsActivity before the activity
                    // starts, so the settings screen reads its target from there rather than from
                    // the Intent.
                    AlexaSettingsActivity.setCurrentDevice(deviceData.deviceItem);
                    startActivity(new Intent(getActivity(), AlexaSettingsActivity.class));

                }
            });
        }


    }

    @Override
    public void applyTheme() {
        applyThemeColors();
    }

    /**
     * The Next background is wrapped, then tinted with a color state list built from colorActive
     * and colorSelected, so its color follows the button's state. Both text views are
     * null-checked, but nextButton is used directly because initViews always assigns it.
     */
    private void applyColors() {
        if (instructionText != null)
            instructionText.setTextColor(ThemeColors.colorOverlay);

        if (readyText != null)
            readyText.setTextColor(ThemeColors.colorOverlay);
        Drawable buttonIcon = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button1));
        buttonIcon = SkinStrings.tintDrawable(buttonIcon, SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected));
        nextButton.setBackground(buttonIcon);
        nextButton.setTextColor(ThemeColors.colorSurface);
    }

    private void applyThemeColors() {
        applyColors();
    }

    private void bindDeviceImages() {

        AlexaDeviceResources.showSuccessImages(deviceData.deviceItem, firstImage, secondImage, thirdImage);

    }




}
