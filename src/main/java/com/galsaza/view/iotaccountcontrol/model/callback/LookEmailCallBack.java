package com.galsaza.view.iotaccountcontrol.model.callback;

/**
 * Reply of the IoT account cloud to a look-up of an email, with the user it names.
 */
public class LookEmailCallBack extends IotReply<LookEmailCallBack.ResultBean> {

    /** The user found by email. */
    public static class ResultBean {
        private String username;

        public String getUsername() {
            return username;
        }
    }
}
