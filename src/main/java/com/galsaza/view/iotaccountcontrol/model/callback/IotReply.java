package com.galsaza.view.iotaccountcontrol.model.callback;

/**
 * A reply of the IoT account cloud: a code ("0" means success), a message and a result of type R.
 */
public class IotReply<R> {
    private String code;
    private String message;
    private R result;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public R getResult() {
        return result;
    }
}
