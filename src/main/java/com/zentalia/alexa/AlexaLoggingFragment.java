/*
 * Shows a spinning logo while an Alexa authorization code is handed to a speaker, then opens the
 * next setup page or a failure page. The setters must run before the fragment resumes. onResume
 * starts the animation and, only once, picks a login path in chooseLoginFlow: the speaker-code
 * path sends the code to the device, and the token path exchanges it for tokens and sends those,
 * retrying each call. Both paths end in onLoginSuccess or onLoginFailed. These record the result
 * in pendingResult and post the page change through a handler that exists only while resumed, so
 * the next onResume replays a result that arrived during a pause.
 */
package com.zentalia.alexa;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.font.LPFontUtils;
import com.galsaza.AudioCast.R;
import com.galsaza.action.amazon.AmazonActions;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.amazon.AlexaAuthCode;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.model.rightfrag_obervable.MessageDataItem;
import com.galsaza.model.rightfrag_obervable.RightFragObservable;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.amazon.DataInfo;

import config.AppConfig;
import config.ThemeColors;

public class AlexaLoggingFragment extends BaseAlexaFragment {
    
    // MARK: - UI Components
    private ImageView loggingImage;
    private TextView deviceNameText;
    private TextView loggingText;
    
    // MARK: - Data
    private AlexaAuthCode amazonAuth = null;
    /**
     * Together with amazonAuth, this must be set before onResume; while either is null, onResume
     * returns before animating or logging in. The code in amazonAuth is sent on both paths, and
     * the token path writes the exchanged access and refresh tokens back into amazonAuth for
     * sendAccessToken to read.
     */
    private AlexaProfileInfo profileInfo;
    /**
     * Result handling is posted to the main looper. The handler exists only between onResume and
     * onPause, and late results are held until the next onResume.
     */
    private Handler handler = null;
    /** True once the login request has been sent, so a resume does not send it again. */
    private boolean loginStarted = false;
    /** Result not yet shown: TRUE for success, FALSE for failure, null for none. */
    private volatile Boolean pendingResult = null;
    
    // MARK: - Setters
    public void setAmazonAuth(AlexaAuthCode auth) {
        this.amazonAuth = auth;
    }
    
    public void setProfileInfo(AlexaProfileInfo info) {
        this.profileInfo = info;
    }
    
    // MARK: - Fragment Lifecycle
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and set up only the first time; a later call after the view was
        // destroyed returns the same rootView with its text and fonts already applied.
        if (rootView == null) {
            // Inflated without a parent, so the root's layout parameters from the XML are not
            // taken from a container.
            rootView = inflater.inflate(R.layout.fragment_alexa_logging, null);
            
            // Initialize UI components
            loggingImage = rootView.findViewById(R.id.img_logging);
            deviceNameText = rootView.findViewById(R.id.tv_device_name);
            loggingText = rootView.findViewById(R.id.tv_logging);
            
            // Set text content
            loggingText.setText(SkinStrings.getString("alexa_Logging_into_Amazon"));
            
            // Apply fonts
            LPFontUtils.getInstance().applyTextStyle(loggingText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
            LPFontUtils.getInstance().applyTextStyle(deviceNameText, LPFontUtils.LP_Enum_Text_Type.Text_Title);
            
            // Update logo image
            updateLogo();
        }
        
        return rootView;
    }
    
    private void updateLogo() {
        // The named skin drawable is tinted with the accent colour; if that yields null, the image
        // keeps what the layout set.
        Drawable drawable = SkinStrings.tintDrawable(SkinStrings.getDrawableByName("sourcemanage_amazon_alexa_003"),
                ThemeColors.colorAccent);
        if (drawable != null) {
            loggingImage.setImageDrawable(drawable);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Only an AlexaActivity can supply the device, so any other host leaves the page idle.
        if (getActivity() == null || !(getActivity() instanceof AlexaActivity)) {
            return;
        }
        
        AlexaActivity activity = (AlexaActivity) getActivity();
        DeviceItem device = activity.getDevice();
        if (device == null) {
            return;
        }
        
        // With auth data missing, the page keeps its text but gets no device name, no animation
        // and no login.
        if (amazonAuth == null || profileInfo == null) {
            return;
        }
        
        // Device name
        deviceNameText.setText(device.getSpeakerName());
        
        // Handler
        if (handler == null) {
            // Recreated on each resume after onPause nulls it. Its presence is what lets the
            // result methods post their page change, so it is set up before the login starts.
            handler = new Handler(Looper.getMainLooper());
        }
        
        // Start animation
        startLoadingAnimation();
        
        // Do login once; a result that came while paused is shown now
        if (!loginStarted) {
            // Set before the request goes out, so a pause and resume while the request is in
            // flight does not send a second login.
            loginStarted = true;
            chooseLoginFlow(device);
        } else if (pendingResult != null) {
            // Replays a result stored while paused. For example, a success that arrives while
            // paused stores TRUE and returns; this onResume then calls onLoginSuccess, which
            // stores TRUE again and now posts the page change.
            if (pendingResult) onLoginSuccess(); else onLoginFailed();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The rotation is cleared on every pause and restarted by the next onResume.
        stopLoadingAnimation();
        // Clearing and nulling the handler makes onLoginSuccess and onLoginFailed return early. A
        // response that arrives while paused is kept and shown on resume.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
    
    // MARK: - Animation
    
    private void startLoadingAnimation() {
        if (loggingImage == null || getActivity() == null) return;
        
        // Run through runOnUiThread so the call also works off the main thread; on the main thread
        // it runs at once.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // One full turn around the image centre every 3000 ms, with a repeat count so
                // large that the spin lasts until stopLoadingAnimation clears it.
                RotateAnimation rotate = new RotateAnimation(0, 360, 
                    Animation.RELATIVE_TO_SELF, 0.5f, 
                    Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setRepeatMode(Animation.RESTART);
                rotate.setRepeatCount(Integer.MAX_VALUE);
                rotate.setDuration(3000);
                rotate.setInterpolator(new AccelerateDecelerateInterpolator());
                loggingImage.startAnimation(rotate);
            }
        });
    }
    
    private void stopLoadingAnimation() {
        if (loggingImage == null || getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loggingImage.clearAnimation();
            }
        });
    }
    
    // MARK: - Login Flow
    
    private void onLoginSuccess() {
        // A null handler means the fragment is paused, so the result is kept for resume and no
        // page is added.
        pendingResult = Boolean.TRUE;
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared inside the runnable rather than before posting. If onPause removes this
                // runnable before it runs, the stored TRUE survives and the next onResume shows
                // it.
                pendingResult = null;
                AlexaActivity activity = (AlexaActivity) getActivity();
                DeviceItem device = activity.getDevice();
                
                // Update device login status
                if (device != null) {
                    // Records the login on the shared device object and notifies observers with
                    // the device UUID so that other views can refresh its state.
                    device.bAlexaLogin = true;
                    MessageDataItem item = new MessageDataItem();
                    item.strDevUUID = device.devInfoExt.getDeviceUUID();
                    RightFragObservable.getInstance().sendMessage(item);
                }
                
                DataInfo info = new DataInfo();
                info.deviceItem = device;
                // The next page receives the device to configure and the container it is placed
                // in.
                info.frameId = R.id.rl_alexa_container;
                
                // Far-field options page
                if (AppConfig.alexaFarField && AppConfig.alexaFarFieldOptions) {
                    // The options page needs both far-field flags to be on; otherwise the language
                    // page opens in switch mode.
                    AlexaOptions_Far fragment = new AlexaOptions_Far();
                    fragment.setDataInfo(info);
                    addFragment(fragment, false);
                } else {
                    AlexaLanguageChooseFragment fragment = new AlexaLanguageChooseFragment();
                    fragment.setDataInfo(info);
                    fragment.setSwitchMode(true);
                    addFragment(fragment, false);
                }
            }
        });
    }
    
    private void onLoginFailed() {
        pendingResult = Boolean.FALSE;
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                pendingResult = null;
                AlexaActivity activity = (AlexaActivity) getActivity();
                DeviceItem device = activity.getDevice();
                
                // Update device login status
                if (device != null) {
                    // Sends the same notification as on success, but with the login flag cleared.
                    device.bAlexaLogin = false;
                    MessageDataItem item = new MessageDataItem();
                    item.strDevUUID = device.devInfoExt.getDeviceUUID();
                    RightFragObservable.getInstance().sendMessage(item);
                }
                
                // Show failure fragment
                AlexaLoginFailedFragment fragment = new AlexaLoginFailedFragment();
                // Unlike the success pages, this page gets no DataInfo and reads the device from
                // the activity in its own onResume.
                addFragment(fragment, true);
            }
        });
    }
    
    private void chooseLoginFlow(DeviceItem device) {
        if (device == null || profileInfo == null || amazonAuth == null) {
            return;
        }
        
        // Speaker-code login needs a devStatus with an all-digit alexa_ver whose integer value is
        // at least 20180604. For example, "20180101" takes the token path.
        boolean useNewMethod = (device != null && 
                                device.devStatus != null && 
                                StringUtils.isNumeric(device.devStatus.alexa_ver) &&
                                Integer.parseInt(device.devStatus.alexa_ver) >= 20180604);
        
        // Speaker-code login also needs the app-wide flag. With either condition false the token
        // exchange is used; for example, alexa_ver "20190101" with the flag off still takes the
        // token path.
        if (AppConfig.alexaSpeakerCodeLogin && useNewMethod) {
            requestSpeakerCode(device);
        } else {
            fetchAmazonToken(device);
        }
    }
    
    private void requestSpeakerCode(DeviceItem device) {
        if (device == null || profileInfo == null || amazonAuth == null) {
            return;
        }
        
        // Sends the authorization code and the profile URL to the speaker, which completes the
        // login itself.
        AmazonActions.setCodeForSpeaker(device, amazonAuth.code, profileInfo.url, 
                new ResultCallback() {
                    @Override
                    public void onSuccess(Object obj) {
                        super.onSuccess(obj);
                        if (obj == null) return;
                        HttpResponse response = (HttpResponse) obj;
                        if (response == null) return;
                        
                        String result = response.body;
                        LogHelper.AppLogger.log("AMAZON-ALEXA", "setCodeForSpeaker onSuccess:" + result);
                        
                        // Only a body of exactly "OK" counts as success; an empty body or any
                        // other text goes to onLoginFailed.
                        if (!StringUtils.isEmpty(result) && result.equals("OK")) {
                            onLoginSuccess();
                        } else {
                            onLoginFailed();
                        }
                    }
                    
                    @Override
                    public void onFailure(Exception e) {
                        super.onFailure(e);
                        LogHelper.AppLogger.log("AMAZON-ALEXA", "setCodeForSpeaker failure   " + e.getLocalizedMessage());
                        // On this path a request failure is not retried; it fails at once.
                        onLoginFailed();
                    }
                });
    }
    
    private void fetchAmazonToken(DeviceItem device) {
        if (device == null || profileInfo == null || amazonAuth == null) {
            return;
        }
        
        AmazonActions.getAmazonTokenByCode(profileInfo, amazonAuth.code, new AmazonActions.AmazonCallback() {
            // The count lives in the callback object, and the callback passes itself to the retry,
            // so the count carries across attempts. Failures one to three each trigger another
            // request, and the fourth shows the code and fails, making four requests in all.
            private int retryCount = 0;
            
            @Override
            public void onSuccess(AlexaAuthCode auth) {
                LogHelper.AppLogger.log("AMAZON-ALEXA", "getAmazonTokenByCode onSuccess");
                // Only an access_token response moves on. Its tokens are copied into amazonAuth
                // because sendAccessToken reads them from there.
                if (auth.tokenType.equals("access_token")) {
                    retryCount = 0;
                    amazonAuth.accessToken = auth.accessToken;
                    amazonAuth.refreshToken = auth.refreshToken;
                    sendAccessToken(device);
                }
            }
            
            @Override
            public void onFailure(int code, Exception e) {
                LogHelper.AppLogger.log("AMAZON-ALEXA", "getAmazonTokenByCode onFailed " + code + " " + e.getLocalizedMessage());
                if (retryCount < 3) {
                    retryCount++;
                    AmazonActions.getAmazonTokenByCode(profileInfo, amazonAuth.code, this);
                } else {
                    // The toast shows the last failure code before the failure page opens.
                    WAApplication.instance.showToast(getActivity(), true, "Code = " + code);
                    onLoginFailed();
                }
            }
        });
    }
    
    private void sendAccessToken(DeviceItem device) {
        if (device == null || profileInfo == null || amazonAuth == null) {
            return;
        }
        
        AmazonActions.setAmazonAccessToken(device, amazonAuth.accessToken, amazonAuth.refreshToken, new ResultCallback() {
            // Uses the same retry scheme as the token exchange: the same tokens are sent up to
            // three more times, then onLoginFailed runs.
            private int retryCount = 0;
            
            @Override
            public void onSuccess(Object obj) {
                LogHelper.AppLogger.log("AMAZON-ALEXA", "setTokenCallback success");
                retryCount = 0;
                // Any successful response counts, whatever its body.
                onLoginSuccess();
            }
            
            @Override
            public void onFailure(Exception e) {
                LogHelper.AppLogger.log("AMAZON-ALEXA", "setAmazonAccessToken failure   " + e.getLocalizedMessage());
                if (retryCount < 3) {
                    retryCount++;
                    AmazonActions.setAmazonAccessToken(device, amazonAuth.accessToken, amazonAuth.refreshToken, this);
                } else {
                    onLoginFailed();
                }
            }
        });
    }
}
