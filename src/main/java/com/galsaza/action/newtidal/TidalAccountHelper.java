/*
 * Queries a speaker's Tidal login state through its DLNA service provider and turns the reply into
 * either a login URL or a decrypted user info, both reported through UserInfoCallback. The reply's
 * Result string is first parsed as login info; only when its msg equals "not login" in any case is
 * the client id decrypted and a login URL built. Any other reply is parsed as user info, and its
 * access token is decrypted and pushed to TidalAccountManager. The other static helpers send an
 * auth request to the device's base URL, classify the device's Tidal version, check the current
 * device's advertised Tidal service version and show a toast for play errors.
 */
package com.galsaza.action.newtidal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.baseui.RootFragment;
import com.zentalia.lpmdpkit.utils.CipherUtils;
import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.lpmdpkit.utils.LogDelegate;
import com.zentalia.lpmstidal.TidalManager;
import com.zentalia.lpmstidal.account.TidalAccountManager;
import com.zentalia.lpmstidal.callback.UserInfoCallback;
import com.zentalia.lpmstidal.bean.TidalLoginInfo;
import com.zentalia.lpmstidal.bean.TidalUserInfo;
import com.zentalia.lpmstidal.utils.TidalUrls;
import com.galsaza.action.log.LogHelper;
import com.galsaza.action.newtidal.bean.NewTidalPlayErrorInfo;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.ServiceManager;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.view.dlg.MessageDialog;

import java.util.Map;
import java.util.Objects;

public class TidalAccountHelper {

    @SuppressLint("StaticFieldLeak")
    private static MessageDialog loadingDialog;
    public static RootFragment loginFragment;
    public static RootFragment authFragment;
    /**
     * A null item returns silently without touching the callback, while a missing provider reports
     * onError at once. Every other outcome arrives asynchronously through the ServiceCallback
     * below, and a null callback simply drops every result.
     */
    public static void fetchUserInfo(Context context, DeviceItem item, UserInfoCallback callback) {
        if (item == null) {
            LogHelper.AppLogger.log("MUZO-UI", "device item is null");
            return;
        }

        DlnaServiceProvider serviceProvider = ServiceManager.getInstance().getProvider(item.uuid);
        if (serviceProvider == null) {
            if (callback != null) {
                callback.onError(new Exception("DlnaServiceProvider is null"));
            }
            return;
        }
        serviceProvider.setPlayQueueInfo("Tidal", "2", new ServiceCallback() {
            @Override
            public void onSuccess(Map map) {
                String result = Objects.requireNonNull(Objects.requireNonNull(map).get("Result")).toString();
                LogHelper.AppLogger.log("MUZO-UI", "result = " + result);
                try {
                    if (!TextUtils.isEmpty(result)) {
                        // The first 16 characters of the device uuid are the key for the encrypted values
                        String uid1 = item.devStatus.uuid.substring(0, 16);
                        TidalLoginInfo loginInfo = GsonUtils.fromJson(result, TidalLoginInfo.class);
                        // Login info takes precedence: a reply whose msg is "not login" is treated
                        // as logged out even if it also carries a token.
                        if (loginInfo != null && "not login".equalsIgnoreCase(loginInfo.getMsg())) {
                            // Client id and redirect URI must both be non-empty; if either is
                            // empty the caller gets "login info incomplete" instead of a URL.
                            if (!TextUtils.isEmpty(loginInfo.getClientId())
                                    && !TextUtils.isEmpty(loginInfo.getRedirectURI())) {
                                if (callback != null) {
                                    // Decryption runs only when a callback exists, so without one
                                    // nothing is decrypted and nothing is stored.
                                    String clientId = CipherUtils.decrypt(loginInfo.getClientId(), uid1, context);
                                    Log.e("getUserInfo","clientId = " + clientId);
                                    // Written to the shared static field before the URL is built,
                                    // so the value outlives this callback.
                                    TidalUrls.redirectUri = loginInfo.getRedirectURI();
                                    String url = TidalUrls.getLoginUrl(clientId, loginInfo.getRedirectURI());
                                    callback.onTokenReceived(url);
                                }
                            } else if (callback != null) {
                                callback.onError(new Exception("login info incomplete"));
                            }
                        } else {
                            // Any reply that is not a not-login message is parsed again as user
                            // info; a null result or an empty access_token yields "error data".
                            TidalUserInfo tidalUserInfo = GsonUtils.fromJson(result, TidalUserInfo.class);
                            if (tidalUserInfo != null && !TextUtils.isEmpty(tidalUserInfo.getAccess_token())) {
                                if (callback != null) {
                                    String accessToken = tidalUserInfo.getAccess_token();
                                    String token = CipherUtils.decrypt(accessToken, uid1, context);
                                    Log.e("getUserInfo","access token received");
                                    // The decrypted token overwrites the encrypted one on the same
                                    // object before it reaches TidalAccountManager.refreshUserInfo
                                    // and the callback, so both receive plaintext.
                                    tidalUserInfo.setAccess_token(token);
                                    TidalAccountManager.refreshUserInfo(tidalUserInfo);
                                    callback.onUserInfoReceived(tidalUserInfo);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(new Exception("error data"));
                                }
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(new Exception("get user info result error"));
                        }
                    }
                } catch (Exception e) {
                    // Parsing, decryption and substring failures all land here and go to onError
                    // unchanged.
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                LogHelper.AppLogger.log("MUZO-UI", "getUserInfo  onFailure: " + throwable.getLocalizedMessage());
                if (callback != null) {
                    // The Throwable is rewrapped in a new Exception carrying only its localized
                    // message, so its cause and stack trace are not passed on.
                    callback.onError(new Exception(throwable.getLocalizedMessage()));
                }
            }
        });
    }

    /**
     * Appends path to the device's base URL without adding a separator, and hands the request
     * result straight to callback.
     */
    public static void openAuthPage(DeviceItem item, String path, ResultCallback callback) {
        ApiCallbacks api = ApiCallbacks.getInstance(item);
        String authUrl = ApiCallbacks.getBaseUrl(item) + path;
        LogDelegate.info("LPMSTidalUI", "auth url=" + authUrl);
        api.request(authUrl, callback);
    }

    /**
     * Returns true only when tidal_version parses to a number in [2, 3); for example "2.5" gives
     * true and "3" gives false. A null field or a parse failure gives false. When
     * refreshAccountManager is set, it also logs the item as JSON and sets TidalManager's
     * logged-in flag.
     */
    public static boolean isTidal2Device(DeviceItem item, boolean refreshAccountManager) {
        boolean isTidal2 = false;
        try {
            if (refreshAccountManager) {
                CipherUtils.logLong("LPMSTidalUI", "isTidal2 = " + GsonUtils.toJson3(item));
                try {
                    // release is compared as text, character by character. A release that sorts
                    // before "20201222" sets logged-in to true and any other sets it to false. An
                    // exception here is swallowed and the version check still runs.
                    TidalManager.getInstance().setLoggedIn(item.devStatus.release.compareTo("20201222") < 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            double version = Double.parseDouble(item.devStatus.tidal_version);
            if (version >= 2 && version < 3) {
                isTidal2 = true;
            }
        } catch (Exception e) {
            isTidal2 = false;
        }

        return isTidal2;
    }

    /**
     * Reads the Tidal stream service version advertised by the current device; 1.1 or higher
     * returns true, so "1.0" gives false and "1.1" gives true. A missing device or capability, or
     * an unparsable version, falls into the catch and returns false.
     */
    public static boolean isTidalServiceSupported() {
        boolean isTidalSupported = false;
        try {
            Log.e("xxxx","banben = " + Double.parseDouble(WAApplication.instance.currentDevice.getServicesCapability().getStreamServiceVersion("Tidal")));
            double version = Double.parseDouble(WAApplication.instance.currentDevice.getServicesCapability().getStreamServiceVersion("Tidal"));
            if (version >= 1.1) {
                isTidalSupported = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            isTidalSupported = false;
        }
        return isTidalSupported;
    }

    /**
     * Nothing is shown when the activity, the error info or its payload is null.
     */
    public static void showPlayError(Activity activity, NewTidalPlayErrorInfo playErrorInfo) {
        if (activity == null || playErrorInfo == null || playErrorInfo.getPlayLoad() == null) {
            return;
        }

        String msg = "";
        // Substatus 4006 gets a fixed message, 4001 shows nothing, and every other substatus shows
        // the server-supplied user message as is.
        if (playErrorInfo.getPlayLoad().getSubStatus() == 4006) {
            msg = "This account is playing on other devices";
        } else if (playErrorInfo.getPlayLoad().getSubStatus() == 4001) {
            return;
        } else {
            msg = playErrorInfo.getPlayLoad().getUserMessage();
        }

        WAApplication.instance.showToast(activity, true, msg);
    }
}
