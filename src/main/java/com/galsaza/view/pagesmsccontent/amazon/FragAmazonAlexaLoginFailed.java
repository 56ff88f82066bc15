/*
 * Shows a device's Alexa sign-in status page and runs the login attempt that onActivityCreated
 * starts through startLogin. When skipping is allowed and the device's alexa_ver is numeric and at
 * least 20180604, the auth code goes straight to the speaker through setTokenOnDevice. Otherwise
 * CodeCallback exchanges the code for tokens, and sendAccessToken with TokenCallback pushes them
 * to the device. Each callback retries through its own counter before showLoginFailed shows the
 * timeout text, and success reaches openNextPage, which picks the next fragment from fromSetup and
 * the device's hint mode. setDataInfo, setProfileInfo and setAuthCode must run before the activity
 * is created, or the first attempt fails at once.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.zentalia.alexa.AlexaLanguageChooseFragment;
import com.galsaza.AudioCast.R;
import com.galsaza.action.amazon.AmazonActions;
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.amazon.AlexaAuthCode;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectSwitchNetwork_Android_O;
import config.AppConfig;
import config.ThemeColors;

public class FragAmazonAlexaLoginFailed extends FragAmazonBase {
    private View rootView = null;
    private Resources resources = null;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment; openNextPage navigates through it.
     */
    private Handler handler = new Handler();

    private Button prevButton = null;
    private Button nextButton = null;
    private TextView messageText = null;
    private String loginTimeoutText = "";
    private String loggingInText = "";
    private ImageView statusImage = null;
    private ImageView loadingImage = null;
    private TextView deviceNameText = null;
    private ImageView settingImage = null;
    private Drawable statusDrawable = null;
    private Drawable loadingDrawable = null;
    /**
     * Holds the auth code from setAuthCode; CodeCallback writes the exchanged access and refresh
     * tokens into this same object, which is where sendAccessToken reads them.
     */
    private AlexaAuthCode tokenInfo = null;

    DataInfo dataInfo = null;
    public void setDataInfo(DataInfo dataInfo) { this.dataInfo = dataInfo; }

    AlexaProfileInfo profileInfo = null;
    public void setProfileInfo(AlexaProfileInfo profileInfo) { this.profileInfo = profileInfo; }

    public void setAuthCode(AlexaAuthCode authCode) { this.tokenInfo = authCode; }

    // If entering from LinkDeviceAddActivity this will be true, if entering from
    // MusicContentPagersActivity this is false.
    private boolean fromSetup = false;
    public void setFromSetup(boolean b) { fromSetup = b; }

    // Based on where we came from, goto different next page.
    public boolean isFromSetup() { return fromSetup; }

    /**
     * Kept as fields so each retry counter survives across attempts, and the Retry/Skip button can
     * reset both before a new attempt.
     */
    FragAmazonAlexaLoginFailed.TokenCallback tokenCallback = new FragAmazonAlexaLoginFailed.TokenCallback();
    FragAmazonAlexaLoginFailed.CodeCallback codeCallback = new FragAmazonAlexaLoginFailed.CodeCallback();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is inflated once per instance and reused when the view is recreated, but
        // initView, bindListeners and applySkin run again on every call.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.frag_amazon_alexa_login_failed, null);
        initView();
        bindListeners();
        applySkin();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Login starts automatically once an activity is attached, because startLogin needs
        // getActivity() for its UI updates; with any required data missing it goes straight to the
        // failed state.
        startLogin(true);
    }

    @Override
    public void initView()
    {
        resources = WAApplication.instance.getResources();
        prevButton = (Button)rootView.findViewById(R.id.vbtn_prev);
        nextButton = (Button)rootView.findViewById(R.id.vbtn_next);
        messageText = (TextView)rootView.findViewById(R.id.vtxt1);
        statusImage = (ImageView)rootView.findViewById(R.id.vimg1);
        loadingImage = (ImageView)rootView.findViewById(R.id.vimg2);
        deviceNameText = (TextView)rootView.findViewById(R.id.device_name);
        settingImage = (ImageView)rootView.findViewById(R.id.alexa_setting);

        // The buttons start as Back and Retry; updateButtons may later relabel the next button as
        // Skip.
        SkinViews.setText(prevButton, SkinStrings.getString("alexa_Back"), 0);
        SkinViews.setText(nextButton, SkinStrings.getString("adddevice_Retry"), 0);
        statusDrawable = SkinStrings.getDrawable(WAApplication.instance, 0, "sourcemanage_amazon_alexa_012");
        loadingDrawable = SkinStrings.getDrawable(WAApplication.instance, 0, "sourcemanage_amazon_alexa_003");

        // Only the spinner is tinted with the theme accent color; the status image keeps its skin
        // colors.
        loadingDrawable = SkinStrings.tintDrawable(loadingDrawable, ThemeColors.colorAccent);

		if (loadingDrawable != null)
		    loadingImage.setImageDrawable(loadingDrawable);
		if (statusDrawable != null)
		    statusImage.setImageDrawable(statusDrawable);

        loginTimeoutText = SkinStrings.getString("alexa_Amazon_login_timeout");
        loggingInText = SkinStrings.getString("alexa_Logging_into_Amazon");

        // The name is shown only when both dataInfo and its deviceItem exist; an empty Name falls
        // back to ssidName, so Name "" with ssidName "X" shows "X".
        if(dataInfo==null) {
        } else if(dataInfo.deviceItem==null) {
        } else {
            DeviceItem device = dataInfo.deviceItem;
            String devName = device.Name;
            if(StringUtils.isEmpty(devName)) devName = device.ssidName;
            if(deviceNameText!=null)
                SkinViews.setText(deviceNameText,devName,0);
        }

        if (settingImage!=null)
            settingImage.setVisibility(View.GONE);
        // Centers the device-name row in its parent; the cast assumes that parent is a
        // RelativeLayout.
        LinearLayout llDevName = (LinearLayout)rootView.findViewById(R.id.ll_devname);
        if(llDevName!=null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)llDevName.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            llDevName.setLayoutParams(lp);
        }

        initPageView(rootView);
    }

    @Override
    public void bindListeners()
    {
        // Back replaces this page in the same frame with FragAmazonAlexaReadyInfo, carrying the
        // device data and the fromSetup flag.
        prevButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View arg0) {
                if(getActivity()==null) return;
                FragAmazonAlexaReadyInfo fragment = new FragAmazonAlexaReadyInfo();
                fragment.setDataInfo(dataInfo);
                fragment.setFromSetup(isFromSetup());
                FragmentSwitcher.addFragment(getActivity(), dataInfo.frameId, fragment, false);
            }
        });

        // Both retry counters are reset first, so a new attempt gets three fresh retries. When
        // skipping is allowed and the version qualifies, the button reads Skip and leaves the flow
        // through skipLogin instead. For example, alexa_ver "20180604" with alexaSkipAllowed true
        // skips, while "20180603" or a non-numeric value retries.
        nextButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View arg0) {
                DeviceItem dev = dataInfo == null ? null : dataInfo.deviceItem;
                codeCallback.resetRetryCount();
                tokenCallback.resetRetryCount();
                boolean shownext = false;
                // The same version test appears in updateButtons and startLogin, so a change to
                // the threshold has to be made in all three places to keep the label, the action
                // and the login path in step.
                if(dev!=null&&dev.devStatus!=null) {
                    if (StringUtils.isNumeric(dev.devStatus.alexa_ver)) {
                        int ver = Integer.parseInt(dev.devStatus.alexa_ver);
                        if(AppConfig.alexaSkipAllowed && ver >= 20180604) {
                            shownext = true;
                        }
                    }
                }
                if(shownext) {
                    skipLogin();
                } else {
                    startLogin(true);
                }
            }
        });
    }

    /**
     * Swaps the status image for a spinner that rotates about its center from 0 to 360 degrees
     * every 3000 ms, repeating Integer.MAX_VALUE times, so it keeps turning until hideLoading
     * clears the animation.
     */
    private void showLoading() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                loadingImage.setVisibility(View.VISIBLE);
                statusImage.setVisibility(View.GONE);
                RotateAnimation mRotateAnimation = new RotateAnimation(
                        0, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                mRotateAnimation.setRepeatMode(Animation.INFINITE);
                mRotateAnimation.setRepeatCount(Integer.MAX_VALUE);
                mRotateAnimation.setDuration(3000);
                mRotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                loadingImage.startAnimation(mRotateAnimation);
            }
        });
    }

    /**
     * Reverses showLoading: the status image returns and the spinner's animation is cleared.
     */
    private void hideLoading() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                statusImage.setVisibility(View.VISIBLE);
                loadingImage.setVisibility(View.GONE);
                loadingImage.clearAnimation();
            }
        });
    }

    /**
     * The single failure state for every path: timeout text, both buttons visible and enabled,
     * spinner stopped. It returns quietly when the fragment is detached.
     */
    private void showLoginFailed() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                SkinViews.setText(messageText, loginTimeoutText, 0);
                updateButtons(true, true);
                hideLoading();
            }
        });
    }

    /**
     * Sets visibility and enabled state together. startLogin passes false, false so the user
     * cannot start a second attempt while one is running. The next button's label uses the same
     * version rule as its click handler, so the label always matches what the click does.
     */
    private void updateButtons(boolean makevisible, boolean enable) {
        prevButton.setVisibility(makevisible?View.VISIBLE:View.INVISIBLE);
        nextButton.setVisibility(makevisible?View.VISIBLE:View.INVISIBLE);
        boolean shownext = false;
        if(dataInfo!=null&&dataInfo.deviceItem!=null&&dataInfo.deviceItem.devStatus!=null) {
            if (StringUtils.isNumeric(dataInfo.deviceItem.devStatus.alexa_ver)) {
                int ver = Integer.parseInt(dataInfo.deviceItem.devStatus.alexa_ver);
                if(AppConfig.alexaSkipAllowed && ver >= 20180604) {
                    shownext = true;
                }
            }
        }
        if(shownext) {
            SkinViews.setText(nextButton, SkinStrings.getString("alexa_Skip"), 0);
        } else {
            SkinViews.setText(nextButton, SkinStrings.getString("adddevice_Retry"), 0);
        }
        prevButton.setEnabled(enable);
        nextButton.setEnabled(enable);
    }

    /**
     * TokenCallback calls this again on each retry, which is why the required data is checked on
     * every call and not only on the first.
     */
    private void sendAccessToken() {
        if (getActivity() == null) return;
        if (dataInfo == null || dataInfo.deviceItem == null || tokenInfo == null || profileInfo == null) {
            showLoginFailed();
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AmazonActions.setAmazonAccessToken(dataInfo.deviceItem, tokenInfo.accessToken, tokenInfo.refreshToken, tokenCallback);
            }
        });
    }

    /**
     * showLogging is false on CodeCallback retries, so the logging message and spinner are not
     * restarted in the middle of an attempt.
     */
    private void startLogin(final boolean showLogging) {
        if (getActivity() == null) return;
        if (dataInfo == null || dataInfo.deviceItem == null || tokenInfo == null || profileInfo == null) {
            showLoginFailed();
            return;
        }

        if(showLogging) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    SkinViews.setText(messageText, loggingInText, 0);
                    updateButtons(false, false);
                    showLoading();
                }
            });
        }

        // isNewAlexa is true only when alexa_ver is all digits and its value is at least 20180604;
        // anything else takes the code-exchange path.
        DeviceItem dev = dataInfo.deviceItem;
        boolean isNewAlexa = false;
        if(dev!=null&&dev.devStatus!=null) {
            if (StringUtils.isNumeric(dev.devStatus.alexa_ver)) {
                int ver = Integer.parseInt(dev.devStatus.alexa_ver);
                if(ver >= 20180604) {
                    isNewAlexa = true;
                }
            }
        }
        // Devices that may skip and qualify on version receive the raw code and the profile url
        // directly. All others first get tokens through getAmazonTokenByCode, and CodeCallback
        // then continues with sendAccessToken.
        if(AppConfig.alexaSkipAllowed && isNewAlexa) {
            setTokenOnDevice();
        } else {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    AmazonActions.getAmazonTokenByCode(profileInfo, tokenInfo.code, codeCallback);
                }
            });
        }
    }

    /**
     * This path has no retry counter. A reply body exactly equal to "OK" counts as success; any
     * other body, including an empty one, or an onFailure ends in showLoginFailed. A null result
     * returns without changing the page.
     */
    private void setTokenOnDevice() {
        AmazonActions.setCodeForSpeaker(dataInfo.deviceItem, tokenInfo.code, profileInfo.url,
        new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                if (result == null) return;
                HttpResponse resultHttpResponse = (HttpResponse) result;
                if (resultHttpResponse == null) return;
                String myResult = resultHttpResponse.body;
                AppLogger.log("AMAZON-ALEXA", "setAmazonAccessToken onSuccess:" + myResult);
                if (!StringUtils.isEmpty(myResult) && myResult.equals("OK")) {
                    openNextPage();
                } else {
                    showLoginFailed();
                }
            }
            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                AppLogger.log("AMAZON-ALEXA", "setAmazonAccessToken failure   " + error.getLocalizedMessage());
                WAApplication.instance.showToast(getActivity(), true, "Code = -1000");
                showLoginFailed();
            }
        });
    }

    /**
     * The chain applySkin, refreshUI, updateSkin ends in applyColors, which is the only step that
     * does work.
     */
    public void applySkin()
    {
        refreshUI();
    }

    private void refreshUI()
    {
        updateSkin();
    }

    /**
     * Both button backgrounds are wrapped and tinted with a state list built from colorActive and
     * colorSelected, and the next button's text uses colorActive.
     */
    private void applyColors() {
        if (messageText != null)
            messageText.setTextColor(ThemeColors.colorOverlay);
        Drawable backDrawable = SkinStrings.wrapDrawable(resources.getDrawable(R.drawable.alexa_button1));
        backDrawable = SkinStrings.applyTintList(backDrawable, SkinStrings.createStateList(ThemeColors.colorActive, ThemeColors.colorSelected));
        if (prevButton != null)
            prevButton.setBackground(backDrawable);
        Drawable nextDrawable = SkinStrings.wrapDrawable(resources.getDrawable(R.drawable.alexa_button2));
        nextDrawable = SkinStrings.applyTintList(nextDrawable, SkinStrings.createStateList(ThemeColors.colorActive, ThemeColors.colorSelected));
        nextButton.setBackground(nextDrawable);
        nextButton.setTextColor(ThemeColors.colorActive);
    }

    private void updateSkin() {
        applyColors();
    }

    // Jump to next activity. If continue from add device, finish add device
    private void skipLogin() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (isFromSetup()) {
                    if(getActivity() instanceof LinkDeviceAddActivity) {
                        if (WAApplication.instance.networkAvailable) {
                            getActivity().finish();
                        } else {
                            FragDirectSwitchNetwork_Android_O fragment = new FragDirectSwitchNetwork_Android_O();
                            ((LinkDeviceAddActivity) getActivity()).replaceFragment(fragment, false);
                        }
                    }
                } else {
                    if(getActivity() instanceof MusicContentPagersActivity) {
                        MusicContentPagersActivity pager = (MusicContentPagersActivity) getActivity();
                        pager.showBrowse(true);
                    } else {
                        getActivity().finish();
                    }
                }
            }
        });
    }

    // Retries up to three times before reporting the failure.
    class TokenCallback extends ResultCallback {
        private int retryCount = 0;
        public void resetRetryCount() { retryCount = 0; }

        /**
         * Any success resets the counter and moves on without looking at the payload.
         */
        @Override public void onSuccess(Object o) {
            AppLogger.log("AMAZON-ALEXA", "setTokenCallback success");
            retryCount = 0;
            System.gc();
            openNextPage();
        }
        /**
         * retryCount counts retries, so failures one to three each resend the tokens, and the
         * fourth failure shows the toast and the failed state, giving four sends in total.
         */
        @Override public void onFailure(Exception error) {
            AppLogger.log("AMAZON-ALEXA", "setAmazonAccessToken failure   " + error.getLocalizedMessage());
            if(retryCount<3) {
                retryCount++;
                sendAccessToken();
            } else {
                WAApplication.instance.showToast(getActivity(), true, "Code = -1000");
                showLoginFailed();
            }
        }
    }

    // Retries up to three times before reporting the failure.
    class CodeCallback implements AmazonActions.AmazonCallback {
        private int retryCount = 0;
        public void resetRetryCount() { retryCount = 0; }
        /**
         * Only a tokenType of "access_token" continues to sendAccessToken; any other successful
         * reply leaves the page as it is and the counter unchanged.
         */
        @Override public void onSuccess(AlexaAuthCode authCode) {
            AppLogger.log("AMAZON-ALEXA", "getAmazonTokenByCode onSuccess");
            if(authCode.tokenType.equals("access_token")) {
                retryCount = 0;
                tokenInfo.accessToken = authCode.accessToken;
                tokenInfo.refreshToken = authCode.refreshToken;
                sendAccessToken();
            }
        }
        /**
         * With the same counting as TokenCallback, the fourth consecutive failure ends the
         * attempt, and the toast carries the error code from the last failure.
         */
        @Override public void onFailure(int errorCode, Exception error) {
            AppLogger.log("AMAZON-ALEXA", "getAmazonTokenByCode onFailed "+ errorCode +" "+ error.getLocalizedMessage());
            if(retryCount<3) {
                retryCount++;
                // startLogin repeats the version check, and this callback is only used on the code
                // exchange path, so this calls getAmazonTokenByCode again.
                startLogin(false);
            } else {
                WAApplication.instance.showToast(getActivity(), true, "Code = "+ errorCode);
                showLoginFailed();
            }
        }
    }

    /**
     * Navigation is posted through the handler, so it runs after the current callback returns.
     * From setup, the activity is cast to LinkDeviceAddActivity and the language chooser replaces
     * this page. Otherwise the device's hint mode chooses the page: 3 or 4 opens the far-field
     * success page, 1 or 2 the standard success page, and 0 FragAmazonAlexa. Any other mode leaves
     * this page showing.
     */
    private void openNextPage() {
        handler.post(new Runnable() {
            public void run() {
                if(isFromSetup()) {
                    AlexaLanguageChooseFragment fragment = new AlexaLanguageChooseFragment();
                    fragment.setDataInfo(dataInfo);
                    fragment.setFromSetup(isFromSetup());
                    ((LinkDeviceAddActivity) getActivity()).replaceFragment(fragment, false);
                } else {
                    int mode = AlexaDeviceResources.getHintMode(dataInfo.deviceItem);
                    Log.d("MYAlexaMode","mode="+mode);
                    if(mode==4 || mode==3) {
                        FragAmazonAlexaLoginSuccess_FarField fragment = new FragAmazonAlexaLoginSuccess_FarField();
                        fragment.setDeviceData(dataInfo);
                        fragment.setFromSetup(isFromSetup());
                        FragmentSwitcher.addFragment(getActivity(), dataInfo.frameId, fragment, false);
                    } else if(mode==2 || mode==1) {
                        FragAmazonAlexaLoginSuccess fragment = new FragAmazonAlexaLoginSuccess();
                        fragment.setDeviceData(dataInfo);
                        fragment.setFromSetup(isFromSetup());
                        FragmentSwitcher.addFragment(getActivity(), dataInfo.frameId, fragment, false);
                    } else if(mode==0) {
                        FragAmazonAlexa fragment = new FragAmazonAlexa();
                        fragment.setDataInfo(dataInfo);
                        fragment.setFromSetup(isFromSetup());
                        FragmentSwitcher.addFragment(getActivity(), dataInfo.frameId, fragment, false);
                    }
                }
            }
        });
    }
}
