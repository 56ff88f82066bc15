package com.galsaza.view.iotaccountcontrol.model.callback;

/**
 * Reply of the IoT cloud to an exchange of an auth code: the tokens and the email of the user.
 */
public class ExchangeTokenResult {
    public String code;
    public ResultBean result;

    /** Tokens of the user and the email. */
    public static class ResultBean {
        public String access_token;
        public String refresh_token;
        public String email;
    }
}
