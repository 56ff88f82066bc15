package com.galsaza.amazon.account;

import android.text.TextUtils;

import com.galsaza.action.amazon.AmazonActions;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.amazon.AlexaAuthCode;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.ResultCallback;

/**
 * A speaker's Alexa account: whether it is linked, and if not the profile to link it with; and
 * signing it out. Answers come through an {@link AmazonAccountCallback}.
 */
public class AmazonAccountManager {

    /**
     * Asks the speaker for its Alexa account status. "login" is reported as linked; otherwise the
     * speaker's profile is fetched and handed on when it names the product, the client and the
     * redirect url, else the account is reported as not linked.
     */
    public static void linkAccount(final DeviceItem device, final AmazonAccountCallback callback) {
        callback.onStart();
        AmazonActions.getAccountStatus(device, "ALEXA", new AmazonActions.AmazonCallback() {
            @Override
            public void onSuccess(AlexaAuthCode status) {
                if ("login".equals(status.status)) {
                    callback.onLinked();
                    callback.onFinished();
                } else {
                    loadProfile(device, callback);
                }
            }

            @Override
            public void onFailure(int code, Exception error) {
                callback.onError(error);
                callback.onFinished();
            }
        });
    }

    /** Signs the speaker out of Alexa, then hands on the profile to sign in again with. */
    public static void logout(final DeviceItem device, final AmazonAccountCallback callback) {
        callback.onStart();
        ApiCallbacks.forDevice(device).request(ApiCallbacks.getBaseUrl(device) + "alexaLogout", new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                loadProfile(device, callback);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onError(e);
                callback.onFinished();
            }
        });
    }

    private static void loadProfile(DeviceItem device, final AmazonAccountCallback callback) {
        AmazonActions.getAlexaProfileV2(device, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                AlexaProfileInfo profile = (AlexaProfileInfo) result;
                if (profile == null || TextUtils.isEmpty(profile.name) || TextUtils.isEmpty(profile.client_id)
                        || TextUtils.isEmpty(profile.client_secert) || TextUtils.isEmpty(profile.url)) {
                    callback.onNotLinked();
                } else {
                    callback.onProfileLoaded(profile);
                }
                callback.onFinished();
            }

            @Override
            public void onFailure(Exception e) {
                callback.onError(e);
                callback.onFinished();
            }
        });
    }
}
