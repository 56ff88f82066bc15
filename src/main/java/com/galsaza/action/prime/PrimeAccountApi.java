package com.galsaza.action.prime;

import com.galsaza.model.DeviceItem;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.google.gson.Gson;
import com.zentalia.amazonmusic_library.bean.DeviceTokenBean;

/**
 * Asks a speaker which account of a service (such as "Prime") it is signed in to. The speaker
 * answers with JSON naming the user and its tokens, or without a user when it is signed out.
 */
public class PrimeAccountApi {

    /** Told the speaker's account ({@link DeviceTokenBean}), that it has none, or an error. */
    public interface UserInfoCallback {
        void onLoggedIn(Object userInfo);

        void onNotLoggedIn();

        void onError(int code, Exception error);
    }

    public static void getUserInfo(DeviceItem device, String service, final UserInfoCallback callback) {
        ApiCallbacks.forDevice(device).request(ApiCallbacks.getBaseUrl(device) + "getUserInfo:" + service, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                HttpResponse response = (HttpResponse) result;
                DeviceTokenBean userInfo;
                try {
                    userInfo = new Gson().fromJson(response.body, DeviceTokenBean.class);
                } catch (RuntimeException e) {
                    callback.onError(response.code, e);
                    return;
                }
                if (userInfo == null || userInfo.getUsername() == null || userInfo.getUsername().isEmpty()) {
                    callback.onNotLoggedIn();
                } else {
                    PrimeSession.loginChecked = true;
                    callback.onLoggedIn(userInfo);
                }
            }

            @Override
            public void onFailure(Exception e) {
                callback.onError(-1, e);
            }
        });
    }
}
