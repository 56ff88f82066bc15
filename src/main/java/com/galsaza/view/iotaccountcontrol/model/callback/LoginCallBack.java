package com.galsaza.view.iotaccountcontrol.model.callback;

/**
 * Reply of the IoT account cloud to a sign-in, with the tokens.
 */
public class LoginCallBack extends IotReply<LoginCallBack.ResultBean> {

    /** Tokens handed out by a sign-in. */
    public static class ResultBean {
        private String accessToken;
        private String refreshToken;

        public String getAccessToken() {
            return accessToken;
        }

        public String getRefreshToken() {
            return refreshToken;
        }
    }
}
