package com.galsaza.view.iotaccountcontrol.model.callback;

/**
 * Reply that carries a verification code to show to the user; code 0 means success.
 */
public class VerifiedCodeBean {
    private int code;
    private String message;
    private ResultBean result;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public ResultBean getResult() {
        return result;
    }

    /** The code to show. */
    public static class ResultBean {
        private String code;

        public String getCode() {
            return code;
        }
    }
}
