package com.galsaza.view.iotaccountcontrol.model.callback;

/**
 * Reply of a speaker with an auth code of the IoT cloud (in result.content).
 */
public class LPAuthCodeBean {
    public String code;
    public ResultBean result;

    /** The auth code. */
    public static class ResultBean {
        public String content;
    }
}
