/*
 * Finishes linking an Alexa skill once an Amazon authorization code is available. When its view is
 * first built, it trades the code for Amazon access and refresh tokens, retrying failed attempts.
 * It then asks the IoT account service for an account auth code and passes both to the
 * enable-skill call. On success it reports an event and opens FragLinkAlexaSkillSuccess; each
 * failure path instead shows a failure toast and finishes the activity. Token, skill and data info
 * are set before the view is created, and setSkillInfo also fills the profile used in the
 * exchange.
 */
package com.galsaza.view.iotaccountcontrol.autoenable;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.amazon.AmazonActions;
import com.galsaza.action.iotaccountcontrol.IOTLocalPreference;
import com.galsaza.action.iotaccountcontrol.IotAccountService;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.amazon.AlexaAuthCode;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.utils.CircularProgressBar.developer.SimpleProgressBar;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.iotaccountcontrol.FragIOTAccountLoginBase;
import com.galsaza.view.iotaccountcontrol.model.callback.NormalCallBack;
import com.galsaza.view.pagesmsccontent.amazon.DataInfo;

import config.ThemeColors;

public class FragIOTAmazonToken extends FragIOTAccountLoginBase {

    private View rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole exchange starts from initViews, so caching the view means it runs once for
        // each instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_iot_amazon_token, null);
            initViews();
            setupListeners();
            initContent();
            bindClickListeners(rootView);
        }
        return rootView;
    }

    SimpleProgressBar progressBar;
    private TextView labelText;

    LPIoTSkillInfo skillInfo = null;
    DataInfo dataInfo = null;
    private AlexaAuthCode tokenInfo = null;

    /**
     * Bound to the thread that creates the fragment, and used to bring failure handling back from
     * network callbacks onto that thread.
     */
    Handler mainHandler = new Handler();

    public void setTokenInfo(AlexaAuthCode tokenInfo) {
        this.tokenInfo = tokenInfo;
    }

    public void initViews() {

        progressBar = rootView.findViewById(R.id.anim_load);
        labelText = rootView.findViewById(R.id.tv_label1);
        labelText.setText(SkinStrings.get("Logging into Amazon"));

        setBackVisible(rootView, false);
        setButtonVisible(rootView, true);
        setTitleText(rootView, SkinStrings.get("Link alexa skill"));
        setButtonText(rootView, SkinStrings.get("Cancel"));
        ColorStateList textColor = SkinStrings.get(ThemeColors.colorSubText, ThemeColors.colorGray);
        setButtonTextColor(rootView, textColor);
        // Clears the header button's background so only the recolored Cancel text shows.
        setButtonBackground(rootView, (Drawable) null);

        // With no data or no device this returns without making any request, and the waiting
        // screen stays up.
        if (dataInfo == null || dataInfo.deviceItem == null) return;
        handleDevice(dataInfo.deviceItem);
    }


    public void setupListeners() {

    }

    public void initContent() {
        initHeader();
    }

    private void initHeader() {
        applyTheme(rootView);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops any pending callbacks and then the handler itself when the fragment pauses.
        if(timeoutHandler != null){
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
    }

    private AlexaProfileInfo profileInfo;

    @Override
    public void onResume() {
        super.onResume();
    }

    private void handleDevice(DeviceItem deviceItem) {
        // Both the device and the skill are needed, and if either is missing the flow ends in the
        // failure toast.
        if (deviceItem != null && skillInfo != null) {
            requestAmazonToken(deviceItem);
            return;
        }
        showFailure("");
    }

    private void requestAmazonToken(final DeviceItem deviceItem) {
        if (deviceItem != null && skillInfo != null) {
            AmazonActions.getAmazonTokenByCode(profileInfo, tokenInfo.code, new AmazonActions.AmazonCallback() {
                // The counter lives in this callback object, which is passed again as this on each
                // retry, so it counts across attempts. Three failures retry and the fourth shows
                // the failure with its code, which makes four attempts in all.
                private int failureCount = 0;

                @Override
                public void onSuccess(AlexaAuthCode info) {
                    LogHelper.appLogger.info(IOT_SERVICE, "FragIOTAmazonToken getAmazonTokenByCode onSuccess");
                    // Only a token type of exactly "access_token" counts as success; any other
                    // type ends the flow with a failure.
                    if (info.tokenType.equals("access_token")){
                        failureCount = 0;
                        // The Amazon tokens are stored on the shared tokenInfo, and enableSkills
                        // later sends its accessToken.
                        tokenInfo.accessToken = info.accessToken;
                        tokenInfo.refreshToken = info.refreshToken;
                        fetchAuthCode();
                    } else {
                        showFailure("");
                    }
                }

                @Override
                public void onFailure(int code, Exception e) {
                    LogHelper.appLogger.info(IOT_SERVICE, "FragIOTAmazonToken getAmazonTokenByCode onFailed " + code + " " + e.getLocalizedMessage());
                    if (failureCount < 3) {
                        failureCount++;
                        AmazonActions.getAmazonTokenByCode(profileInfo, tokenInfo.code, this);
                        return;
                    }
                    showFailure("" + code);
                }
            });
        } else {
            showFailure("");
        }
    }

    private void fetchAuthCode() {
        // Requests the account auth code with the stored IoT account access token, not the Amazon
        // one.
        IotAccountService.Companion.getInstance().getAuthCode(IOTLocalPreference.Companion.getAccessToken(), new ApiCallbacks.Callback2<Object>() {
            @Override
            public void onSuccess(Object o) {
                HttpResponse httpResponse = (HttpResponse) o;
                LogHelper.appLogger.info(IOT_SERVICE, "FragIOTAmazonToken getAuthCode received");
                Gson gson = new Gson();
                // The response body is parsed as JSON into a NormalCallBack, and the check below
                // handles a body that parses to null.
                NormalCallBack normalCallBack = gson.fromJson(httpResponse.body, NormalCallBack.class);
                // An empty result code shows the failure toast and finishes the activity.
                // Code "0" means success, and the result content is then used as the auth code.
                if (normalCallBack == null || StringUtils.isEmpty(normalCallBack.getCode())) {
                    showFailure("");
                    return;
                }
                if (normalCallBack.getCode().equals("0")) {
                    enableSkills(normalCallBack.getResult().getContent());
                } else {
                    showFailure("");
                }
            }

            @Override
            public void onFailure(Exception e) {
                LogHelper.appLogger.error(IOT_SERVICE, "FragIOTAmazonToken getAuthCode, failed:" + e.getMessage());
                showFailure("");
            }
        });
    }

    private void showFailure(final String error) {
        // Posted to mainHandler so the toast and finish run on that thread even when called from a
        // network callback. The activity check skips both once the fragment is detached.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    // The error text is added after a space, so an empty error leaves only the
                    // localized failure message and a trailing space.
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.get("homenetwerks_iot_Fail") + " " + error);
                    getActivity().finish();
                }
            }
        });
    }

    private void enableSkills(String authCode) {
        // Before the enable call, profileInfo.url is replaced with a fixed cloud user-code
        // address, which overrides the redirect URI set in fillProfile.
        profileInfo.url = "https://cloud-us.audiocloud.example/user/code";
        IotAccountService.Companion.getInstance().enableSkill(tokenInfo.accessToken, authCode, skillInfo.skillId, skillInfo.stage, profileInfo, new PageCallback() {
            @Override
            public void onResult(int code, String message) {
                LogHelper.appLogger.info(IOT_SERVICE, "FragIOTAmazonToken enableSkills, result:" + code);
                // Result code 0 means success, and any other code shows the failure.
                if (code == 0) {
                    // The event report runs without being waited on: its result is only logged, a
                    // failure is ignored, and the success screen opens straight away.
                    IotAccountService.Companion.getInstance().reportEvent(IOTLocalPreference.Companion.getAccessToken(),new ApiCallbacks.Callback2<Object>() {
                        @Override
                        public void onSuccess(Object o) {
                            HttpResponse httpResponse = (HttpResponse) o;
                            LogHelper.appLogger.info(IOT_SERVICE, "FragIOTAmazonToken iotDiscoverReoprtEvent, result: " + httpResponse.body);
                        }

                        @Override
                        public void onFailure(Exception e) {

                        }
                    });
                    // The success screen receives the same skill and data info.
                    FragLinkAlexaSkillSuccess fragLinkAlexaSkillSuccess = new FragLinkAlexaSkillSuccess();
                    fragLinkAlexaSkillSuccess.setSkillInfo(skillInfo);
                    fragLinkAlexaSkillSuccess.setDataInfo(dataInfo);
                    if (getActivity() != null) ((AccountLoginActivity) getActivity()).showFragment(fragLinkAlexaSkillSuccess, true);
                } else {
                    showFailure("");
                }
            }
        });
    }

    public void setDataInfo(DataInfo dataInfo) {
        this.dataInfo = dataInfo;
    }


    public void setSkillInfo(LPIoTSkillInfo skillInfo) {
        this.skillInfo = skillInfo;
        // Setting the skill also rebuilds the Amazon profile, so setSkillInfo has to run before
        // the view is created for the exchange to have client credentials.
        fillProfile();
    }

    private void fillProfile() {
        // Once setSkillInfo has run, profileInfo is non-null even if the skill is null, though its
        // credentials may then be empty.
        if (profileInfo == null) {
            profileInfo = new AlexaProfileInfo();
        }
        if (skillInfo == null) return;
        if (skillInfo.skillAuth == null || skillInfo.skillAuth.size() <= 0) return;
        // Only the first auth entry supplies the client id, the secret and the redirect URI.
        profileInfo.client_id = skillInfo.skillAuth.get(0).clientId;
        profileInfo.client_secert = skillInfo.skillAuth.get(0).clientSecret;
        profileInfo.url = skillInfo.skillAuth.get(0).linkRedirectUri;
    }

    private static final String IOT_SERVICE = "IOT_SERVICE";
    private Handler timeoutHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onMoreAction() {
        super.onMoreAction();
        // Like back, this action finishes the whole activity instead of popping a fragment.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onBackAction() {
        super.onBackAction();
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

}
