package com.galsaza.view.iotaccountcontrol.model.callback;

/**
 * Reply of the IoT account cloud to a user check, with the user status (CONFIRMED or UNCONFIRMED).
 */
public class ConfirmUserInfo extends IotReply<ConfirmUserInfo.ResultBean> {

    /** Status of the user. */
    public static class ResultBean {
        private String userStatus;

        public String getUserStatus() {
            return userStatus;
        }
    }
}
