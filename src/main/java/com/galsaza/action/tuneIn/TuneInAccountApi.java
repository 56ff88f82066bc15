package com.galsaza.action.tuneIn;

import com.galsaza.model.DeviceItem;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.view.iotaccountcontrol.registration.GsonUtil;
import com.zentalia.amazonmusic_library.bean.DeviceTokenBean;

/**
 * Whether a speaker is signed in to TuneIn: it is when it reports a token.
 */
public class TuneInAccountApi {
    /** Told the speaker's tokens (a DeviceTokenBean) when signed in, that it is not, or the error. */
    public interface Callback {
        void onLoggedIn(Object item);

        void onNotLoggedIn();

        void onError(int errorCode, Exception error);
    }

    /** Asks the speaker for its tokens of the source ("newTuneIn"). */
    public static void getUserInfo(DeviceItem device, String source, final Callback callback) {
        TuneInTokenRequest.getTokenFromDevice(device, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                DeviceTokenBean bean = null;
                try {
                    bean = GsonUtil.fromJson(((HttpResponse) result).body, DeviceTokenBean.class);
                } catch (Exception e) {
                    callback.onError(-1, e);
                    return;
                }
                if (bean != null && bean.getToken() != null && bean.getToken().length() > 0) {
                    callback.onLoggedIn(bean);
                } else {
                    callback.onNotLoggedIn();
                }
            }

            @Override
            public void onFailure(Exception e) {
                callback.onError(-1, e);
            }
        });
    }
}
